package cn.m4399.operate.support.network;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {
    private final String content;

    Response(String content) {
        this.content = content;
    }

    public String content() {
        return this.content;
    }

    /**
     * The body as a JSON object, or null when it is not one.
     */
    public JSONObject json() {
        try {
            return new JSONObject(this.content);
        } catch (JSONException e) {
            return null;
        }
    }
}
