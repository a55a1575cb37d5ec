/*
 * Resolves resource ids by name and reads strings and colors through the application context.
 */
package cn.m4399.operate.support;

import android.content.Context;

/**
 * Looks resources up by name in the host app's package, where the SDK's resources are merged.
 */
public class Res {
    private static int identifier(String name, String type) {
        Context context = AlContext.appContext();
        // getIdentifier returns 0 for an unknown name, and getString(0) or getColor(0) then throws
        // Resources.NotFoundException.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int id(String name) {
        return identifier(name, "id");
    }

    public static int string(String name) {
        return identifier(name, "string");
    }

    public static int color(String name) {
        return identifier(name, "color");
    }

    public static int dimen(String name) {
        return identifier(name, "dimen");
    }

    public static int layout(String name) {
        return identifier(name, "layout");
    }

    public static int drawable(String name) {
        return identifier(name, "drawable");
    }

    public static String getString(int resId) {
        return AlContext.appContext().getString(resId);
    }

    public static String getString(int resId, Object[] args) {
        // The args fill the format specifiers in the resource string.
        return AlContext.appContext().getString(resId, args);
    }

    public static int getColor(int resId) {
        // Resolves the color with no theme.
        return AlContext.appContext().getResources().getColor(resId, null);
    }
}
