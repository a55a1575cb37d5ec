/*
 * Sends statistics events to the stats endpoint, one request per event. Each request carries the
 * event key, the game key, the current user's uid, the SDK version and the JSON data. report()
 * handles numbered events, and ErrorTrack and GameBoxTracker call send() for named ones. Failures
 * are only logged.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;

/**
 * Sends statistics events.
 */
public class Monitor {
    private static final String STATS_URL = "https://stats.example/stats/event";

    public static void report(int eventId, String json) {
        send("event_id", String.valueOf(eventId), json);
    }

    /**
     * @param key  "event_id" for a numbered event, "event" for a named one
     * @param json the event's data
     */
    static void send(String key, final String event, String json) {
        // The config is null before OperateCenter.init, so the game key then falls back to an
        // empty string.
        OperateConfig config = OperateCenter.getInstance().getConfig();
        Request.get().api(STATS_URL).loggable(OperateLog.logger)
                .params(key, event)
                .params("game_key", config == null ? "" : config.getGameKey())
                .params("uid", OperateProvider.getInstance().getUser().uid)
                .params("sdk_version", OperateProvider.getSdkVersion())
                .params("data", json)
                .execute(new AlListener<Response>() {
                    @Override
                    public void onFinished(AlResult<Response> result) {
                        // A failed event is neither retried nor passed back to the caller; only
                        // this log line remains.
                        if (!result.success()) {
                            OperateLog.logger.e("Report {0} failed: {1}", event, result.message());
                        }
                    }
                });
    }
}
