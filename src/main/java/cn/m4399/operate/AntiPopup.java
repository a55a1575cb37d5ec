package cn.m4399.operate;

import org.json.JSONObject;

/**
 * A popup of the anti-addiction: a title, a text, and whether it blocks the game.
 */
public class AntiPopup {
    public final String title;
    public final String content;
    public final boolean blocking;

    AntiPopup(JSONObject json) {
        this.title = json.optString("title");
        this.content = json.optString("content");
        this.blocking = json.optBoolean("blocking");
    }
}
