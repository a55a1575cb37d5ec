package cn.m4399.operate.main.upgrade;

import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.File;

import org.json.JSONObject;

/**
 * The upgrade the server offers this game.
 */
class GameUpgradeInfo extends UpgradeInfo {
    private final long versionCode;
    private final String versionName;
    private final String message;
    private final long dateline;
    private final long apkSize;
    private final String apkUrl;
    private final long patchSize;
    private final boolean compel;
    private final boolean gameBox;

    GameUpgradeInfo(JSONObject result) {
        this.versionCode = result.optLong("version_code");
        this.versionName = result.optString("version_name");
        this.message = result.optString("message");
        this.dateline = result.optLong("dateline");
        this.apkSize = result.optLong("size");
        this.apkUrl = result.optString("url");
        this.patchSize = result.optLong("patch_size");
        this.compel = result.optBoolean("compel");
        this.gameBox = result.optBoolean("game_box");
    }

    /**
     * A compelled upgrade can't be put off.
     */
    boolean isCompel() {
        return this.compel;
    }

    boolean gameBoxButtonVisibility() {
        return this.gameBox;
    }

    String upgradeMsg() {
        return this.message;
    }

    /**
     * The release time in milliseconds.
     */
    long dateline() {
        return this.dateline;
    }

    String apkVersionName() {
        return this.versionName;
    }

    /**
     * Bytes that the download writes: the whole APK (patches are not applied here).
     */
    long upgradeSize() {
        return this.apkSize;
    }

    long apkSizeByte() {
        return this.apkSize;
    }

    boolean hasPatch() {
        return this.patchSize > 0;
    }

    long patchSizeByte() {
        return this.patchSize;
    }

    String apkUrl() {
        return this.apkUrl;
    }

    File apkFile() {
        return new File(SdkFileIO.join(AlContext.options().mainDir(), "upgrade"), this.versionCode + ".apk");
    }

    /**
     * The APK, or a part of it, is already on disk.
     */
    boolean havePreparedFile() {
        return apkFile().length() > 0;
    }
}
