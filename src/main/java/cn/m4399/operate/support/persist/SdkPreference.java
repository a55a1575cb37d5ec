/*
 * Reads and writes boolean flags in one private SharedPreferences file, opened through the
 * application context on every call. set uses apply, so later reads see the value at once while
 * the disk write happens asynchronously.
 */
package cn.m4399.operate.support.persist;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.support.AlContext;

public class SdkPreference {
    private static final String NAME = "m4399_sdk_preference";

    private static SharedPreferences preferences() {
        return AlContext.appContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean get(String key, boolean defValue) {
        return preferences().getBoolean(key, defValue);
    }

    public static void set(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }
}
