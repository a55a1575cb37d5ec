package cn.m4399.operate;

/**
 * Statistics of the game box entry.
 */
public class GameBoxTracker {
    public static void track(int action) {
        Monitor.send("event", "game_box", "{\"action\":" + action + "}");
    }
}
