package cn.m4399.operate;

/**
 * The game's settings for the SDK.
 */
public class OperateConfig {
    private final String gameKey;

    public OperateConfig(String gameKey) {
        this.gameKey = gameKey;
    }

    public String getGameKey() {
        return this.gameKey;
    }
}
