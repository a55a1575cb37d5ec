/*
 * Shows a short toast through the app context, from text or a string resource.
 */
package cn.m4399.operate.support;

import android.widget.Toast;

public class ActivityExt {
    public static void toast(int resId) {
        toast(Res.getString(resId));
    }

    public static void toast(CharSequence text) {
        Toast.makeText(AlContext.appContext(), text, Toast.LENGTH_SHORT).show();
    }
}
