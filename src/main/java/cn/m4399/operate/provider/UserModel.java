package cn.m4399.operate.provider;

import android.text.TextUtils;

/**
 * The signed-in user, as the maker's sign-in gave it to the game.
 */
public class UserModel {
    public final String uid;
    public final String name;
    public final String accessToken;

    public UserModel(String uid, String name, String accessToken) {
        this.uid = uid;
        this.name = name;
        this.accessToken = accessToken;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(this.uid) && !TextUtils.isEmpty(this.accessToken);
    }
}
