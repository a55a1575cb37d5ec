package cn.m4399.operate;

import org.json.JSONObject;

/**
 * A countdown of the anti-addiction: its text, how dark the game behind it gets, and its length
 * in seconds.
 */
public class CountdownConfig {
    public final String content;
    public final float dimAmount;
    public final int duration;

    CountdownConfig(JSONObject json) {
        this.content = json.optString("content");
        this.dimAmount = (float) json.optDouble("dim_amount", 0.5);
        this.duration = json.optInt("duration");
    }
}
