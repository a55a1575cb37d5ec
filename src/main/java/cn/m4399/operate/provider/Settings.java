package cn.m4399.operate.provider;

import cn.m4399.operate.support.Res;

/**
 * The SDK's settings, with their defaults.
 */
public class Settings {
    public final AntiSettings anti = new AntiSettings();
    public final AuthSettings auth = new AuthSettings();

    public static class AntiSettings {
        /**
         * Seconds between two heartbeats until the server gives its own.
         */
        public int interval = 75;
        public String ptid = "";
        public boolean signRequired = false;
        public String signSecret = "";
        /**
         * Heartbeats tried again while there is no network, each after retryDelay seconds.
         */
        public int retryTimes = 3;
        public int retryDelay = 5;
    }

    public static class AuthSettings {
        public boolean enabled = true;
        public int maxRetries = 3;
        public String title = Res.getString(Res.string("m4399_ope_anti_auth_title"));
        public String message = Res.getString(Res.string("m4399_ope_anti_auth_message"));
        /**
         * The auth dialog's buttons: the negative one first, then the positive one.
         */
        public Action[] actions = new Action[]{
                new Action(Res.getString(Res.string("m4399_ope_quit_game")), "kill_process"),
                new Action(Res.getString(Res.string("m4399_action_retry")), "retry")
        };

        public static class Action {
            public final String label;
            /**
             * "retry", "kill_process" or "exit_popup".
             */
            public final String action;

            public Action(String label, String action) {
                this.label = label;
                this.action = action;
            }
        }
    }
}
