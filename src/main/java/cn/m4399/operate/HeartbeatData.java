/*
 * Parses the "result" object of a heartbeat answer into public fields. Plain values take
 * org.json's defaults. The optional texts stay null when absent. The popup, countdown and outcome
 * objects stay null when they are missing or are not JSON objects.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The "result" of one heartbeat answer.
 */
public class HeartbeatData {
    public String token;
    public int interval;
    public String tag;
    public String detail;
    public String remark;
    public AntiPopup popup;
    public AntiPopup notice;
    public AntiPopup tip;
    public AntiPopup floatNotice;
    public AntiPopup floatBanner;
    public AntiPopup secondaryPopup;
    public CountdownConfig countdown;
    public AntiOutcome outcome;

    public void parse(JSONObject result) {
        this.token = result.optString("token");
        // A missing interval parses as 0.
        this.interval = result.optInt("interval");
        this.tag = result.optString("tag");
        this.detail = text(result, "detail");
        this.remark = text(result, "remark");
        this.popup = popup(result, "popup");
        this.notice = popup(result, "notice");
        this.tip = popup(result, "tip");
        this.floatNotice = popup(result, "float_notice");
        this.floatBanner = popup(result, "float_banner");
        this.secondaryPopup = popup(result, "secondary_popup");
        JSONObject countdown = result.optJSONObject("countdown");
        // Only a real JSON object builds a CountdownConfig; a missing key or a non-object value
        // leaves the field null.
        this.countdown = countdown == null ? null : new CountdownConfig(countdown);
        JSONObject outcome = result.optJSONObject("outcome");
        this.outcome = outcome == null ? null : new AntiOutcome(outcome);
    }

    private static String text(JSONObject json, String key) {
        // isNull is true both for a missing key and for JSON null, so both give null rather than a
        // string.
        return json.isNull(key) ? null : json.optString(key);
    }

    private static AntiPopup popup(JSONObject json, String key) {
        // optJSONObject gives null for a missing key or a non-object value, and the popup then
        // stays null.
        JSONObject popup = json.optJSONObject(key);
        return popup == null ? null : new AntiPopup(popup);
    }
}
