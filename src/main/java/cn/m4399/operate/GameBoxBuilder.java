package cn.m4399.operate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.Res;

/**
 * Opens the maker's game box app for this game.
 */
public class GameBoxBuilder {
    private static final String ACTION_GAME_BOX = "cn.m4399.operate.action.GAME_BOX";
    private final Intent intent = new Intent(ACTION_GAME_BOX);

    /**
     * @param resId a string resource telling the game box where the user came from
     */
    public GameBoxBuilder trace(int resId) {
        this.intent.putExtra("trace", Res.getString(resId));
        return this;
    }

    public GameBoxBuilder upgradeMode() {
        this.intent.putExtra("mode", "upgrade");
        return this;
    }

    public void open(Activity activity) {
        this.intent.putExtra("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .putExtra("package", activity.getPackageName());
        try {
            activity.startActivity(this.intent);
        } catch (ActivityNotFoundException e) {
            ActivityExt.toast(Res.string("m4399_ope_game_box_missing"));
        }
    }
}
