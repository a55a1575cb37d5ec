/*
 * Queues a check task 5 seconds ahead on a MainThreadScheduler. When the task runs, it tells the
 * host whether the provider is not suspended; cancelCheck drops whatever the scheduler holds.
 */
package cn.m4399.operate.antiaddiction.anti;

import cn.m4399.operate.provider.OperateProvider;

class AntiCheckScheduler {
    static final int CHECK_INTERVAL = 5;
    private final MainThreadScheduler scheduler = new MainThreadScheduler();
    private final HeartbeatHost host;
    private final Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            AntiCheckScheduler.this.host.onCheck(!OperateProvider.getInstance().isSuspended());
        }
    };

    AntiCheckScheduler(HeartbeatHost host) {
        this.host = host;
    }

    void scheduleCheck() {
        // CHECK_INTERVAL is in seconds, so 5 * 1000L gives 5000 ms, and the arithmetic is done in
        // long.
        this.scheduler.schedule(this.checkTask, CHECK_INTERVAL * 1000L);
    }

    void cancelCheck() {
        this.scheduler.cancel();
    }
}
