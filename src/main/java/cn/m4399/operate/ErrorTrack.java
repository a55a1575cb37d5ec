/*
 * Collects the data of one named error event in a JSON object and sends it through Monitor.send as
 * a named event. Set the name with event() and the data with put() before calling send().
 */
package cn.m4399.operate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One error event, sent as a named statistics event.
 */
public class ErrorTrack {
    private String event;
    private final JSONObject data = new JSONObject();

    public void event(String event) {
        this.event = event;
    }

    public void put(String key, String value) {
        try {
            this.data.put(key, value);
        } catch (JSONException e) {
            // A key that can't be put is logged and skipped, so the other keys are still sent.
            OperateLog.logger.e("Track {0} failed: {1}", key, e.getMessage());
        }
    }

    public void send() {
        Monitor.send("event", this.event, this.data.toString());
    }
}
