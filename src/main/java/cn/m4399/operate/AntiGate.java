package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

/**
 * The fallback when the anti-addiction check fails or gives no result. A passing check opens the
 * gate for the rest of the run; while it is open, offline heartbeats are not retried.
 */
public class AntiGate {
    private static boolean active;

    public static boolean isActive() {
        return active;
    }

    public static void check(boolean pass, AlListener<Boolean> listener) {
        if (pass) {
            active = true;
        }
        listener.onFinished(new AlResult<>(pass ? 200 : 3, pass, null, pass));
    }
}
