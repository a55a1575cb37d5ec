/*
 * Keeps static state that the support classes read: the application context, options and user
 * container, all null until init() runs. Res, Device, App and ActivityExt all go through
 * appContext(), so init() must come before any of them.
 */
package cn.m4399.operate.support;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;

/**
 * The support layer's context: the app, the SDK's options and the signed-in user. Set once by the
 * SDK's start.
 */
public class AlContext {
    public static final AlLog supportLog = new AlLog("m4399.support");
    private static Context appContext;
    private static Options options;
    private static UserContainer user;
    private static final Properties properties = new Properties();

    public static void init(Context context, Options options, UserContainer user) {
        // Only the application context is kept, so this static field does not hold on to the
        // activity passed in.
        AlContext.appContext = context.getApplicationContext();
        AlContext.options = options;
        AlContext.user = user;
    }

    public static Context appContext() {
        return appContext;
    }

    public static Options options() {
        return options;
    }

    public static UserContainer user() {
        return user;
    }

    public static Properties properties() {
        return properties;
    }

    /**
     * Tests the debuggable bit of the app's flags, which follows the build's manifest rather than
     * this SDK.
     */
    public static boolean isDebugBuildType() {
        return (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static class Options {
        private final String mainDir;
        public final String appId;
        public final String sdkDisplayName;
        public final String sdkVersion;

        public Options(String mainDir, String appId, String sdkDisplayName, String sdkVersion) {
            this.mainDir = mainDir;
            this.appId = appId;
            this.sdkDisplayName = sdkDisplayName;
            this.sdkVersion = sdkVersion;
        }

        /**
         * The SDK's own directory, where it keeps its files.
         */
        public String mainDir() {
            return this.mainDir;
        }
    }

    public interface UserContainer {
        String id();

        String name();

        String state();
    }

    public static class Properties {
        public String deviceId() {
            // Reads the secure ANDROID_ID setting on each call, with no caching.
            return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }
}
