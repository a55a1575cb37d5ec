package cn.m4399.operate.provider;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Ticks on the main thread every interval; each callback learns the seconds past since it was
 * added.
 */
public class TimeMachine {
    private final long intervalSeconds;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Callback> callbacks = new ArrayList<>();
    private long elapsed;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            elapsed += intervalSeconds;
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.past += intervalSeconds;
                callback.onTick(callback.past >= callback.duration, intervalSeconds, callback.past, elapsed);
            }
            if (running) {
                handler.postDelayed(this, intervalSeconds * 1000L);
            }
        }
    };

    public TimeMachine(long intervalSeconds) {
        this.intervalSeconds = intervalSeconds;
    }

    public void start() {
        this.running = true;
        this.elapsed = 0;
        this.handler.removeCallbacks(this.tick);
        this.handler.postDelayed(this.tick, this.intervalSeconds * 1000L);
    }

    public void stop() {
        this.running = false;
        this.handler.removeCallbacks(this.tick);
    }

    public void addCallback(Callback callback) {
        callback.past = 0;
        this.callbacks.add(callback);
    }

    public void removeCallback(Callback callback) {
        this.callbacks.remove(callback);
    }

    public abstract static class Callback {
        protected final long duration;
        private long past;

        public Callback(long duration) {
            this.duration = duration;
        }

        /**
         * @param isFinished the duration has passed
         * @param interval   seconds between two ticks
         * @param past       seconds since this callback was added
         * @param elapsed    seconds since the time machine started
         */
        public abstract void onTick(boolean isFinished, long interval, long past, long elapsed);
    }
}
