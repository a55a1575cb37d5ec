/*
 * Caches whether the signed-in user passed real-name verification. prepare() clears the flag and
 * starts a request whose success sets it. verify() answers at once when the flag is true and
 * otherwise sends a fresh request. Both paths go through ask(), which sends the game key, uid and
 * access token. The answer counts as verified only when its code is 200 and its result object has
 * verified true.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;

import org.json.JSONObject;

/**
 * Client of the real-name service: whether the signed-in user has verified their identity.
 */
public class RealNameHelper {
    private static final String REAL_NAME_URL = "https://apps.example/online/realname";
    private static boolean verified;

    /**
     * Starts asking, so that verify() can answer at once.
     */
    public static void prepare() {
        // The flag is cleared first, so a verify() made while this request runs asks again instead
        // of using an older answer.
        verified = false;
        ask(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                verified = result.success();
            }
        });
    }

    /**
     * Succeeds when the user is verified; asks again unless an earlier answer said so.
     */
    public static void verify(AlListener<Void> listener) {
        // Only a positive answer is cached; a false flag always leads to a new request, even while
        // prepare()'s request is still pending.
        if (verified) {
            listener.onFinished(AlResult.OK);
        } else {
            ask(listener);
        }
    }

    private static void ask(final AlListener<Void> listener) {
        UserModel user = OperateProvider.getInstance().getUser();
        // getConfig() is null before OperateCenter.init, so asking needs init first.
        Request.get().api(REAL_NAME_URL).loggable(OperateLog.logger)
                .params("gid", OperateCenter.getInstance().getConfig().getGameKey())
                .params("uid", user.uid)
                .params("access_token", user.accessToken)
                .execute(new AlListener<Response>() {
                    @Override
                    public void onFinished(AlResult<Response> result) {
                        // With no response or no JSON body, the transport's code and message go to
                        // the listener as a failure.
                        JSONObject json = result.data() == null ? null : result.data().json();
                        if (json == null) {
                            listener.onFinished(new AlResult<Void>(result.code(), false, result.message()));
                            return;
                        }
                        JSONObject answer = json.optJSONObject("result");
                        // Example: {code:200, result:{verified:false}} gives code 200 with success
                        // false, and a missing result object also fails.
                        boolean ok = json.optInt("code") == 200 && answer != null && answer.optBoolean("verified");
                        listener.onFinished(new AlResult<Void>(json.optInt("code"), ok, json.optString("message")));
                    }
                });
    }
}
