package cn.m4399.operate;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TestSupport {
    public static final String GAME_KEY = "game-key-1";
    /**
     * Drives the lifecycle of the activity that startSdk started.
     */
    public static ActivityController<Activity> game;

    public interface Condition {
        boolean met() throws Exception;
    }

    /**
     * A game's activity with the SDK started on it.
     */
    public static Activity startSdk() {
        game = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = game.get();
        OperateCenter.getInstance().init(activity, new OperateConfig(GAME_KEY));
        return activity;
    }

    /**
     * Runs the main looper, without moving its clock, until the condition is met.
     */
    public static void await(Condition condition) throws Exception {
        await(condition, 0);
    }

    /**
     * Runs the main looper, moving its clock a second at a time, until the condition is met.
     */
    public static void awaitAdvancing(Condition condition) throws Exception {
        await(condition, 1);
    }

    private static void await(Condition condition, int stepSeconds) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(stepSeconds));
            if (condition.met()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met in time");
    }

    /**
     * Keeps every result it is given.
     */
    public static class Results<T> implements AlListener<T> {
        public final List<AlResult<T>> all = new CopyOnWriteArrayList<>();

        @Override
        public void onFinished(AlResult<T> result) {
            this.all.add(result);
        }

        /**
         * The n-th result (from 1), once it has come.
         */
        public AlResult<T> await(final int n) throws Exception {
            TestSupport.await(new Condition() {
                @Override
                public boolean met() {
                    return all.size() >= n;
                }
            });
            return this.all.get(n - 1);
        }
    }
}
