/*
 * Wraps android.util.Log with a per-instance tag and MessageFormat patterns.
 */
package cn.m4399.operate.support;

import android.util.Log;

import java.text.MessageFormat;

/**
 * Logs to android.util.Log. Instances take MessageFormat patterns ("{0}"), the static e() takes
 * String.format patterns.
 */
public class AlLog {
    private static final String TAG = "m4399";
    private final String tag;

    public AlLog(String tag) {
        this.tag = tag;
    }

    /**
     * Always uses the shared "m4399" tag and a String.format pattern, and passes the throwable on
     * to Log.e.
     */
    public static void e(Throwable e, String fmt, Object... args) {
        Log.e(TAG, String.format(fmt, args), e);
    }

    /**
     * In MessageFormat patterns a single quote starts quoted text, so a literal apostrophe must be
     * written twice.
     */
    public void d(String pattern, Object... args) {
        Log.d(this.tag, MessageFormat.format(pattern, args));
    }

    public void v(String pattern, Object... args) {
        Log.v(this.tag, MessageFormat.format(pattern, args));
    }

    public void e(String pattern, Object... args) {
        Log.e(this.tag, MessageFormat.format(pattern, args));
    }
}
