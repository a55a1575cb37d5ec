package cn.m4399.operate;

import java.util.Map;

import org.json.JSONObject;

/**
 * What the anti-addiction asks the game to do, with the extras it was delivered with.
 */
public class AntiOutcome {
    public final int code;
    public final String message;
    public Map<String, Object> extras;

    AntiOutcome(JSONObject json) {
        this.code = json.optInt("code");
        this.message = json.optString("message");
    }
}
