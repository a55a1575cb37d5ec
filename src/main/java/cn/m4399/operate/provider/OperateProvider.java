/*
 * Holds the SDK's runtime state in one process-wide instance: the game's activity, a fresh
 * Settings, the floating-button controller, the anti-addiction session and the signed-in user.
 * init() must run first, since getContext() and getFabController() rely on what it stores. It also
 * registers lifecycle callbacks that keep the suspended flag in step with whether that activity is
 * started or stopped.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import cn.m4399.operate.antiaddiction.anti.AntiManager;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.support.component.ActivityLifecycle;

/**
 * The SDK's runtime state: the game's activity, the settings, the signed-in user and the
 * anti-addiction session.
 */
public class OperateProvider {
    private static final String SDK_VERSION = "1.0.0";
    private static final OperateProvider instance = new OperateProvider();
    /**
     * Empty uid and token make isValid() false, so callers can test this placeholder like any user
     * instead of checking for null.
     */
    private static final UserModel NO_USER = new UserModel("", "", "");

    private Activity activity;
    private Settings settings;
    private FabController fabController;
    private AntiManager session;
    private UserModel user = NO_USER;
    private boolean suspended;

    public static OperateProvider getInstance() {
        return instance;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public void init(Activity activity) {
        this.activity = activity;
        this.settings = new Settings();
        this.fabController = new FabController(activity);
        this.user = NO_USER;
        this.suspended = false;
        // Each callback compares against the stored activity by identity, so other activities of
        // the app starting or stopping leave the flag untouched; each call to init() registers one
        // more callback.
        activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycle() {
            @Override
            public void onActivityStarted(Activity started) {
                if (started == OperateProvider.this.activity) {
                    suspended = false;
                }
            }

            @Override
            public void onActivityStopped(Activity stopped) {
                if (stopped == OperateProvider.this.activity) {
                    suspended = true;
                }
            }
        });
    }

    public void setSession(AntiManager session) {
        this.session = session;
    }

    public AntiManager getSession() {
        return this.session;
    }

    /**
     * True while the game's activity is in the background.
     */
    public boolean isSuspended() {
        return this.suspended;
    }

    public FabController getFabController() {
        return this.fabController;
    }

    public Settings getSettings() {
        return this.settings;
    }

    /**
     * Never null: before login, and after the session quits, an invalid user.
     */
    public UserModel getUser() {
        return this.user;
    }

    public void setUser(UserModel user) {
        // A null user falls back to the placeholder, which keeps getUser() non-null.
        this.user = user == null ? NO_USER : user;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public Activity getActivity() {
        return this.activity;
    }

    /**
     * Needs init() first; before it, activity is null and this throws.
     */
    public Context getContext() {
        return this.activity.getApplicationContext();
    }
}
