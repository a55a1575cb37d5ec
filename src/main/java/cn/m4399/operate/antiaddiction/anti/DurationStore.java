/*
 * Keeps one int of seconds per uid in a private SharedPreferences file. AntiManager adds to it on
 * each foreground check and reads it for getDuration.
 */
package cn.m4399.operate.antiaddiction.anti;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.support.AlContext;

/**
 * Online seconds not yet reported, per uid, kept across restarts.
 */
class DurationStore {
    private static final String NAME = "m4399_anti_duration";

    private static SharedPreferences preferences() {
        return AlContext.appContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    static int get(String uid) {
        // A uid with no entry reads as 0.
        return preferences().getInt(uid, 0);
    }

    static void put(String uid, int seconds) {
        // apply() writes to disk in the background, but a read in the same process sees the new
        // value at once.
        preferences().edit().putInt(uid, seconds).apply();
    }
}
