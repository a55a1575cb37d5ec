/*
 * Posts delayed tasks to the main looper. cancel() removes every pending task and message of this
 * handler, not just one task.
 */
package cn.m4399.operate.antiaddiction.anti;

import android.os.Handler;
import android.os.Looper;

class MainThreadScheduler {
    private final Handler handler = new Handler(Looper.getMainLooper());

    void schedule(Runnable task, long delayMs) {
        this.handler.postDelayed(task, delayMs);
    }

    void cancel() {
        this.handler.removeCallbacksAndMessages(null);
    }
}
