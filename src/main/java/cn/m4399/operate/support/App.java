/*
 * Host-app utilities: forced exit, version lookups and the runtime's name.
 */
package cn.m4399.operate.support;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * Facts about the host app.
 */
public class App {
    public static void forceQuit(Context context) {
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
        // The process is killed in every case; finishing an activity first only happens when one
        // is passed.
        Process.killProcess(Process.myPid());
    }

    private static PackageInfo packageInfo() {
        Context context = AlContext.appContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package yields an empty PackageInfo, so versionName() gives null and
            // versionCode() gives 0.
            return new PackageInfo();
        }
    }

    public static String versionName() {
        return packageInfo().versionName;
    }

    public static long versionCode() {
        return packageInfo().getLongVersionCode();
    }

    /**
     * The virtual machine the app runs on.
     */
    public static String runtime() {
        // Joins the two system properties with a space; a missing property appears as "null".
        return System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version");
    }
}
