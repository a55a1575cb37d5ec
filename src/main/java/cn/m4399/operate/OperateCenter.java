/*
 * Holds the SDK's single entry object. init() stores the config and sets up the shared context
 * with a files directory, the game key and a user view that reads the provider's current user on
 * every call. It then initializes the provider and the crash interceptor, and creates an
 * AntiManager that the provider keeps as its session. login() needs that AntiManager, so init()
 * must come first. checkUpgrade() stores its listener statically before asking.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.antiaddiction.anti.AntiManager;
import cn.m4399.operate.main.upgrade.UpgradeManager;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.crash.CrashInterceptor;
import cn.m4399.operate.support.persist.SdkFileIO;

/**
 * The SDK's start, as a game calls it.
 */
public class OperateCenter {
    private static final String SDK_DISPLAY_NAME = "Operate SDK";
    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static final OperateCenter instance = new OperateCenter();
    private OperateConfig config;
    private AntiManager antiManager;

    public static OperateCenter getInstance() {
        return instance;
    }

    /**
     * Null before init.
     */
    public OperateConfig getConfig() {
        return this.config;
    }

    public void init(Activity activity, OperateConfig config) {
        this.config = config;
        // The main directory is <filesDir>/m4399; the upgrade APKs are written under its "upgrade"
        // subdirectory.
        String mainDir = SdkFileIO.join(activity.getFilesDir().getAbsolutePath(), "m4399");
        AlContext.init(activity, new AlContext.Options(mainDir, config.getGameKey(), SDK_DISPLAY_NAME,
                OperateProvider.getSdkVersion()), new AlContext.UserContainer() {
            // Each accessor asks the provider again, so a later setUser shows here without another
            // init.
            @Override
            public String id() {
                return OperateProvider.getInstance().getUser().uid;
            }

            @Override
            public String name() {
                return OperateProvider.getInstance().getUser().name;
            }

            @Override
            public String state() {
                return OperateProvider.getInstance().getUser().isValid() ? "login" : "logout";
            }
        });
        OperateProvider.getInstance().init(activity);
        CrashInterceptor.init();
        // Each init creates a new AntiManager and sets it as the provider's session, replacing any
        // earlier one.
        this.antiManager = new AntiManager();
        OperateProvider.getInstance().setSession(this.antiManager);
    }

    /**
     * Hands over the user that the maker's sign-in gave the game and runs the anti-addiction check.
     * The listener gets the check's answer, then each outcome the anti-addiction delivers.
     */
    public void login(UserModel user, AlListener<AntiOutcome> listener) {
        // The user is set before antiManager.login, which reads it back from the provider;
        // antiManager exists only after init.
        OperateProvider.getInstance().setUser(user);
        this.antiManager.login(listener);
    }

    public void checkUpgrade(Activity activity, UpgradeManager.Listener listener) {
        // The listener is a static field, so the listener of the latest call is the one that gets
        // onLatest.
        UpgradeManager.listener = listener;
        UpgradeManager.checkAndPrompt(activity);
    }
}
