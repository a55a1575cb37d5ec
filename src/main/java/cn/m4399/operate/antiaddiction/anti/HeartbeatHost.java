package cn.m4399.operate.antiaddiction.anti;

import cn.m4399.operate.AntiOutcome;
import cn.m4399.operate.AntiPopup;
import cn.m4399.operate.CountdownConfig;

import java.util.Map;

/**
 * What HeartbeatManager and AntiCheckScheduler ask of the one who hosts them.
 */
interface HeartbeatHost {
    /**
     * @param active the game is in the foreground
     */
    void onCheck(boolean active);

    void onRequest(boolean silent);

    /**
     * Online seconds not yet reported.
     */
    int getDuration();

    void clearSession();

    void deliver(AntiOutcome outcome, Map<String, Object> extras);

    void show(AntiPopup popup, String tag);

    void show(AntiPopup popup, String tag, String detail, String remark);

    void show(CountdownConfig countdown, String tag);

    void show(AntiOutcome outcome, String tag);

    void onIntervalChanged();

    void closeViews();

    void refresh();

    boolean isAntiViewShowing();
}
