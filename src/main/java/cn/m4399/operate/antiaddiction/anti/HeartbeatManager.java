/*
 * Sends the anti-addiction heartbeat for a user and turns the server reply into actions on the
 * host. doHeartbeat builds the request from the stored token, the host's duration and the anti
 * settings. On reply it retries while offline, checks the optional signature, and passes the JSON
 * to handleResponse. handleResult then updates the token and interval and switches on the reply
 * code, while dispatchResult asks the host to show popups, notices, tips, banners or a countdown.
 * Failures go through notifyFailure and handleErrorCode, which can open a real-name confirm dialog
 * whose buttons retry, quit or close; an outcome held back behind a dialog is delivered later by
 * completeWithExtras.
 */
package cn.m4399.operate.antiaddiction.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;

import cn.m4399.operate.AntiGate;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.HeartbeatData;
import cn.m4399.operate.ErrorTrack;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.Settings;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.RealNameHelper;
import cn.m4399.operate.account.AccountHelper;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.ActivityLifecycle;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.support.security.Sign;
import cn.m4399.operate.AntiOutcome;

import java.util.Map;

import org.json.JSONObject;

public class HeartbeatManager {
    private static final String HEARTBEAT_URL = "https://apps.example/online/heartbeat";
    /**
     * 返实名认证弹框是否是已经弹出状态
     */
    boolean dialogShowing;
    /**
     * Set when dispatchResult or a blocking 202 popup shows a dialog-type view, and cleared by
     * completeWithExtras and reset. While it is true, dispatchResult holds the outcome in
     * pendingResult instead of showing it.
     */
    boolean dialogShown;
    /**
     * 暂存的结果数据，由 completeWithExtras 下发
     */
    private AntiOutcome pendingResult;
    /**
     * Limits the non-blocking branch of code 202 to one run until reset clears it.
     */
    private boolean retried;
    /**
     * Counts failures toward auth.maxRetries before the auth dialog appears for non-login
     * failures. It is reset to 0 by any handled code (100 and 200 to 203).
     */
    private int retryCount;
    private UserModel user;
    /**
     * The useToken of the latest request; offline retries and the dialog's retry action reuse it,
     * together with the user field.
     */
    boolean useToken;
    private DelayedDismissDialog confirmDialog;
    //存储错误码
    private String errorCode;
    //签名校验失败的描述
    private String errorDescription;
    /**
     * The code of the latest parsed reply, 3 when the reply has no code.
     */
    int resultCode;
    private ActivityLifecycle lifecycleCallback;
    /**
     * Counts consecutive replies received while the device has no network; any reply received
     * online resets it to 0.
     */
    private int networkRetryCount;
    /**
     * 心跳间隔，服务器没有返回时的值
     */
    int heartbeatInterval = OperateProvider.getInstance().getSettings().anti == null ? 75 : OperateProvider.getInstance().getSettings().anti.interval;
    /**
     * An empty string means no token is held. It is cleared by reset, by a uid change and by code
     * 402.
     */
    private String token = "";
    /**
     * -1 until uidChanged parses a real uid, and again after reset.
     */
    private long uid = -1;
    /**
     * Despite its name, this is set on pause. It holds the class name of the activity that paused
     * last, which onActivityStarted compares against.
     */
    private String lastResumedActivity = "";
    private final HeartbeatHost host;

    HeartbeatManager(HeartbeatHost host) {
        this.host = host;
    }

    /**
     * Only the per-user state is cleared. retryCount, networkRetryCount, the interval and the
     * lifecycle callback keep their values.
     */
    void reset() {
        this.token = "";

        this.uid = -1;
        this.dialogShown = false;
        this.pendingResult = null;
        this.retried = false;
    }

    String getUid() {
        // Returns "-1" before any uid is known. The result is the DurationStore key.
        return String.valueOf(this.uid);
    }

    /**
     * An empty provider uid leaves the stored one untouched and reports no change. A different uid
     * replaces the stored one and drops the token, so the next request goes out without a token.
     * Long.parseLong throws NumberFormatException on a non-numeric uid.
     */
    boolean uidChanged() {
        String newUid = OperateProvider.getInstance().getUser().uid;
        AntiLogHolder.logger.d("old uid={0},new uid={1}", this.uid, newUid);
        if (TextUtils.isEmpty(newUid)) {
            return false;
        }
        long uid = Long.parseLong(newUid);
        if (this.uid != uid) {
            this.uid = uid;
            this.token = "";
            return true;
        }
        return false;
    }

    private OperateProvider getProvider() {
        return OperateProvider.getInstance();
    }

    void dismissDialog() {
        // The dialog's own dismiss is delayed 800 ms, but the showing flag is cleared at once.
        if (confirmDialog != null) {
            this.confirmDialog.dismiss();
            dialogShowing = false;
        }
    }

    private void handleErrorCode(boolean login, boolean silent, int callbackCode, AlListener<HeartbeatData> listener) {
        // Any open confirm dialog is closed before deciding. Codes 100 and 200 to 203 count as
        // handled and zero retryCount. Every other code, such as 3 from notifyFailure or 401 and
        // 402, goes on to showAuthDialog.
        if (confirmDialog != null) {
            this.confirmDialog.dismiss();
            dialogShowing = false;
        }
        if (callbackCode != 100 && callbackCode != 200 && callbackCode != 201 && callbackCode != 202 && callbackCode != 203) {
            showAuthDialog(login, silent, listener);
        } else {
            this.retryCount = 0;
        }
    }

    /**
     * 防沉迷公有接口
     * 后台拉起 一次防沉迷的http通信
     */
    void sendHeartbeat() {
        // Uses the provider's current user with the token on, not silent, no dialog flag and no
        // listener.
        doHeartbeat(OperateProvider.getInstance().getUser(), true, false, false, null);
    }

    /**
     * 防沉迷公有接口
     * 指定某个活动节点发送http通信的请求
     */
    void requestHeartbeat(UserModel user, boolean useToken, boolean showDialog, AlListener<HeartbeatData> listener) {
        // Never silent. showDialog only marks failures as coming from login when the auth dialog
        // is decided.
        doHeartbeat(user, useToken, false, showDialog, listener);
    }

    void requestHeartbeatForced(UserModel user, AlListener<HeartbeatData> listener) {
        // Sent without the token, silent, and with failures treated as login failures, so the auth
        // dialog skips the retry count.
        doHeartbeat(user, false, true, true, listener);
    }

    /**
     * token 是保留在本地的身份标记
     *
     * @param useToken true: 请求时带上本地 token
     */
    private synchronized void doHeartbeat(
            final UserModel user, final boolean useToken, final boolean silent, final boolean showDialog, final AlListener<HeartbeatData> listener
    ) {

        // A missing config fails before the lifecycle callback is registered or the host is told
        // about a request.
        OperateConfig config = OperateCenter.getInstance().getConfig();
        if (config == null) {
            errorCode = "fcm.error.config";
            notifyFailure(showDialog, silent, Res.string("m4399_ope_request_error"), listener);
            return;
        }

        // Registration happens only while no callback exists. The listener captured is the one
        // from the call that registered it.
        registerLifecycle(listener);

        this.host.onRequest(silent);
        this.user = user;
        this.useToken = useToken;
        // The stored token goes out only when useToken is true; otherwise an empty value is sent.
        Request.get().api(HEARTBEAT_URL).loggable(AntiLogHolder.logger)
                .params("token", useToken ? token : "")
                .params("gid", config.getGameKey()).params("uid", user.uid).params("duration", this.host.getDuration() + "")
                .params("version", "2").params("sdk_version", OperateProvider.getSdkVersion()).params("ptid", getProvider().getSettings().anti.ptid)
                .params("rich_text_tip", "1")
                .params("device_model", OperateProvider.getInstance().getDeviceModel())
                .params("access_token", user.accessToken).execute(new AlListener<Response>() {
            @Override
            public void onFinished(AlResult<Response> result) {
                // The offline check runs before the result is looked at. While it schedules a
                // retry or reports giving up, this reply is ignored.
                if (HeartbeatManager.this.retryIfOffline(silent, listener)) {
                    return;
                }
                Response response = result.data();
                // A missing response or a body that is not JSON is reported with errorCode
                // fcm.error.retry.times.
                if (response == null) {
                    errorCode = "fcm.error.retry.times";
                    notifyFailure(showDialog, silent, Res.string("m4399_ope_anti_result_failure"), listener);
                    return;
                }
                JSONObject json = response.json();
                if (json == null) {
                    errorCode = "fcm.error.retry.times";
                    notifyFailure(showDialog, silent, Res.string("m4399_ope_anti_result_failure"), listener);
                    return;
                }
                // optString returns an empty string when sign is absent, which routes the reply to
                // handleUnsigned.
                String sign = json.optString("sign");
                if (TextUtils.isEmpty(sign)) {
                    HeartbeatManager.this.handleUnsigned(json, showDialog, silent, result, listener);
                    return;
                }
                HeartbeatManager.this.verifySign(response, json, showDialog, silent, sign, result, listener);
            }
        });
    }

    private void clearSession() {
        this.host.clearSession();
    }

    private void handleUnsigned(JSONObject json, boolean showAuthDialog, boolean silent, AlResult<Response> result, AlListener<HeartbeatData> listener) {
        // 配置要求签名时，缺少 sign 视为失败
        if (getProvider().getSettings().anti.signRequired) {
            // With signRequired set, an unsigned reply fails with fcm.error.sign, and the
            // description is later attached to the error track.
            this.errorCode = "fcm.error.sign";
            this.errorDescription = "sign is empty";
            notifyFailure(showAuthDialog, silent, Res.string("m4399_ope_anti_result_failure"), listener);
        } else {
            handleResponse(result.success(), silent, json, listener);
        }
    }

    private void verifySign(Response response, JSONObject json, boolean showAuthDialog, boolean silent, String sign, AlResult<Response> result, AlListener<HeartbeatData> listener) {
        // The signature covers the raw body with CR, LF and tab removed and with the sign member
        // cut out. When sign is the first member, the text from after the opening brace up to and
        // including the first comma is cut. Otherwise the text from ,"sign up to the closing quote
        // of the sign value is cut. For example, {"code":200,"sign":"abc"} loses ,"sign":"abc" and
        // leaves {"code":200}, which is hashed with md5 after appending signSecret.
        String origin = response.content().replace("\r", "").replaceAll("\n", "").replaceAll("\t", "");
        String signJson = origin.startsWith("{\"sign") ? origin.substring(1, origin.indexOf(",") + 1) : origin.substring(origin.indexOf(",\"sign"), origin.indexOf(sign + "\"") + (sign + "\"").length());
        String md5MainJson = Sign.md5(origin.replace(signJson, "") + getProvider().getSettings().anti.signSecret);
        if (sign.equals(md5MainJson)) {
            handleResponse(result.success(), silent, json, listener);
        } else {
            this.errorCode = "fcm.error.sign";
            this.errorDescription = "sign is:" + sign + ";signJson is:" + origin.replace(signJson, "");
            notifyFailure(showAuthDialog, silent, Res.string("m4399_ope_anti_result_failure"), listener);
        }
    }

    private boolean retryIfOffline(final boolean isSilent, final AlListener<HeartbeatData> listener) {
        // 1. When the network is off, retry is needed.
        // 2. The retry times is set to non-0.
        if (Device.noAvailableNetwork() && getProvider().getSettings().anti.retryTimes > 0 && !AntiGate.isActive()) {
            // Only counts while there is no network, retryTimes is positive and AntiGate is not
            // active. With retryTimes 3, the first three offline replies each schedule a retry
            // after retryDelay seconds, and the fourth reports failure with showDialog true.
            // errorCode is null then, so no error event is sent. Both branches return true so the
            // caller stops.
            this.networkRetryCount++;
            if (this.networkRetryCount > getProvider().getSettings().anti.retryTimes) {
                this.errorCode = null;
                notifyFailure(true, isSilent, Res.string("m4399_ope_request_error"), listener);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The retry reads the user and useToken fields, which hold the values of
                        // the latest doHeartbeat, and it passes showDialog false.
                        doHeartbeat(user, useToken, isSilent, false, listener);
                    }
                }, getProvider().getSettings().anti.retryDelay * 1000L);
            }
            return true;
        }
        this.networkRetryCount = 0;
        return false;
    }

    private void registerLifecycle(final AlListener<HeartbeatData> listener) {
        // One callback at a time. When the provider's activity class is destroyed, the callback is
        // unregistered and nulled, so the next doHeartbeat registers a new one.
        if (this.lifecycleCallback != null) {
            return;
        }

        this.lifecycleCallback = new ActivityLifecycle() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                super.onActivityDestroyed(activity);
                if (activity.getClass().getName()
                        .equals(getProvider().getActivity().getClass().getName())) {
                    activity.getApplication().unregisterActivityLifecycleCallbacks(
                            lifecycleCallback);
                    lifecycleCallback = null;
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                super.onActivityPaused(activity);
                lastResumedActivity = activity.getClass().getName();
            }

            @Override
            public void onActivityStarted(Activity activity) {
                super.onActivityStarted(activity);
                String startedActivity = activity.getClass().getName();
                // Sends a fresh, non-silent heartbeat with the token when the provider's activity
                // starts again and it was also the last activity to pause, for example on
                // returning to it from the background, as long as the user is valid.
                if (startedActivity.equals(getProvider().getActivity().getClass().getName())
                        && startedActivity.equals(lastResumedActivity)
                        && getProvider().getUser().isValid()) {
                    requestHeartbeat(getProvider().getUser(), true, true, listener);
                }
            }
        };
        getProvider().getActivity().getApplication()
                .registerActivityLifecycleCallbacks(lifecycleCallback);
    }

    private void handleResponse(
            boolean success, boolean isSilent, JSONObject json, final AlListener<HeartbeatData> listener
    ) {
        // A missing code counts as 3 and a missing message as "success".
        final HeartbeatData data = new HeartbeatData();
        JSONObject result = json.optJSONObject("result");
        final String cause = json.optString("message", "success");
        final int respCode = json.optInt("code", 3);
        resultCode = respCode;
        if (null == result) {
            // A reply with no result object skips handleResult, so the token, interval and session
            // stay as they were. AntiGate, asked with whether auth is disabled, decides between a
            // success of 200 with empty data and a failure carrying the server code.
            AntiGate.check(!getProvider().getSettings().auth.enabled, new AlListener<Boolean>() {
                @Override
                public void onFinished(AlResult<Boolean> result) {
                    AlResult<HeartbeatData> realResponse;
                    if (result.data()) {
                        realResponse = new AlResult<>(200, true, cause, data);
                    } else {
                        realResponse = new AlResult<>(respCode, false, cause);
                    }
                    if (listener != null) {
                        listener.onFinished(realResponse);
                    }
                }
            });
            return;
        }

        data.parse(result);

        AlResult<HeartbeatData> response = new AlResult<>(new AlResult<Void>(respCode, success, cause), data);

        // In silent mode, the result and error handling run before the listener hears of it;
        // otherwise the listener is told first. handleErrorCode gets login false here.
        if (isSilent) {
            handleResult(response);
            handleErrorCode(false, true, respCode, listener);

            if (listener != null) {
                listener.onFinished(response);
            }
        } else {
            if (listener != null) {
                listener.onFinished(response);
            }

            handleResult(response);
            handleErrorCode(false, false, respCode, listener);
        }
    }

    private void notifyFailure(
            final boolean showDialog, final boolean isSilent, final int errorMessage,
            final AlListener<HeartbeatData> listener
    ) {
        // When the gate answers true, the failure is replaced by a success of 200 with empty data
        // and no error handling runs. Otherwise code 3 is reported, and because 3 is not a handled
        // code, handleErrorCode goes to showAuthDialog.
        AntiGate.check(!getProvider().getSettings().auth.enabled, new AlListener<Boolean>() {
            @Override
            public void onFinished(AlResult<Boolean> result) {
                AlResult<HeartbeatData> response;
                if (result.data()) {
                    if (listener != null) {
                        listener.onFinished(new AlResult<>(200, true, "success", new HeartbeatData()));
                    }
                    return;
                } else {
                    response = new AlResult<>(3, false, errorMessage);
                    if (isSilent) {
                        handleErrorCode(showDialog, true, response.code(), listener);

                        if (listener != null) {
                            listener.onFinished(response);
                        }
                    } else {
                        if (listener != null) {
                            listener.onFinished(response);
                        }
                        handleErrorCode(showDialog, false, response.code(), listener);
                    }
                }
            }
        });
    }

    void completeWithExtras(Map<String, Object> extras) {
        // Delivers the held outcome at most once with the caller's extras, then drops it. The flag
        // is cleared even when nothing was held.
        dialogShown = false;
        if (this.pendingResult != null) {
            this.host.deliver(this.pendingResult, extras);
        }
        this.pendingResult = null;
    }

    private void dispatchResult(HeartbeatData data) {
        // Without a token, if any view and an outcome are present, only the first of popup,
        // notice, tip, float notice or countdown is shown and the outcome is held. The float
        // banner is skipped in this path, and a countdown shown here does not set dialogShown.
        // Otherwise every present view is shown in that order.
        boolean shouldShown = data.popup != null
                || data.notice != null
                || data.tip != null
                || data.countdown != null
                || data.floatNotice != null;
        //如果token是空的情况下代表没经过实名认证，但是结果里面直接有提示弹窗，就需要走实名认证流程
        if (shouldShown && data.outcome != null && this.token.isEmpty()) {
            this.pendingResult = data.outcome;
            if (data.popup != null) {
                dialogShown = true;
                this.host.show(data.popup, data.tag);
            } else if (data.notice != null) {
                dialogShown = true;
                this.host.show(data.notice, data.tag);
            } else if (data.tip != null) {
                dialogShown = true;
                this.host.show(data.tip, data.tag);
            } else if (data.floatNotice != null) {
                dialogShown = true;
                this.host.show(data.floatNotice, data.tag);
            } else {
                this.host.show(data.countdown, data.tag);
            }

            // The session is kept only when the reply carries a countdown, even if the countdown
            // was not the view shown.
            if (data.countdown == null) {
                this.clearSession();
            }
        } else {
            if (data.popup != null) {
                dialogShown = true;
                this.host.show(data.popup, data.tag);
            }
            if (data.notice != null) {
                dialogShown = true;
                this.host.show(data.notice, data.tag);
            }
            if (data.tip != null) {
                dialogShown = true;
                this.host.show(data.tip, data.tag);
            }
            if (data.floatNotice != null) {
                dialogShown = true;
                this.host.show(data.floatNotice, data.tag);
            }
            if (data.floatBanner != null) {
                this.host.show(data.floatBanner, data.tag);
            }
            if (data.countdown == null) {
                this.clearSession();
            } else {
                this.host.show(data.countdown, data.tag);
            }

            // dialogShown is not reset here, so an earlier uncompleted dialog also makes this
            // outcome wait for completeWithExtras. If data.outcome is null, it overwrites any
            // outcome already held.
            if (dialogShown) {
                pendingResult = data.outcome;
            } else {
                if (data.outcome != null) {
                    this.host.show(data.outcome, data.tag);
                }
            }
        }
    }

    /**
     * 上报在线时长
     */
    private void reportDuration(int times) {
        // Reports the stored duration for the uid as its own request, using the token field, which
        // handleResult has not filled yet, and the user from the latest doHeartbeat. The stored
        // duration is set to 0 when any reply arrives, success or failure; nothing else is read
        // from the reply.
        OperateConfig config = OperateCenter.getInstance().getConfig();
        if (null == config) {
            return;
        }

        Request.get().api(HEARTBEAT_URL)
                .params("token", this.token).params("gid", config.getGameKey()).params("uid", this.user.uid)
                .params("duration", times + "").params("version", "2").params("sdk_version", OperateProvider.getSdkVersion())
                .params("ptid", getProvider().getSettings().anti.ptid).params("access_token", this.user.accessToken)
                .execute(HeartbeatData.class, new AlListener<HeartbeatData>() {
                    @Override
                    public void onFinished(AlResult<HeartbeatData> result) {
                        DurationStore.put(getUid(), 0);
                    }
                });
    }

    private void handleResult(AlResult<HeartbeatData> response) {
        HeartbeatData data = response.data();
        // A reply token is stored only after any duration saved while no token was held has been
        // reported; for example, 120 stored and an empty token sends 120 first.
        if (null != data && !TextUtils.isEmpty(data.token)) {
            int times = DurationStore.get(getUid());
            /**
             * 如果token是空的情况下，而且times记录不为0需要上报时长
             */
            if (TextUtils.isEmpty(this.token) && times > 0) {
                reportDuration(times);
            }
            this.token = data.token;
        }
        if (data != null && data.interval > 0
                && (data.interval != this.heartbeatInterval)) {
            AntiLogHolder.logger.d("interval update ={0}", this.heartbeatInterval);
            // The host is notified before the field changes, so it still reads the old interval,
            // which is also the value logged.
            this.host.onIntervalChanged();
            this.heartbeatInterval = data.interval;
        }

        switch (response.code()) {
            // 100 clears the session and exempts it. 200 only clears it. 201 and 203 hand the data
            // to dispatchResult, and 203 also refreshes the host. 402 drops the token. Unknown
            // codes change nothing here.
            case 100:
                this.clearSession();
                getProvider().getSession().onExempt();
                break;
            case 200:
                this.clearSession();
                break;
            case 201:
                if (data == null) {
                    this.clearSession();
                    return;
                }
                this.dispatchResult(data);
                break;
            case 202:
                if (data == null) {
                    this.clearSession();
                    break;
                }
                // A blocking popup closes the host's views and ends the session on every 202. The
                // non-blocking path runs once per retried cycle and can show a secondary popup
                // first when detail is present.
                if (data.popup != null && data.popup.blocking) {
                    this.host.closeViews();
                    this.host.show(data.popup, data.tag);
                    this.dialogShown = true;
                    this.clearSession();
                } else if (!this.retried) {
                    if (data.secondaryPopup != null && data.detail != null) {
                        this.host.show(data.secondaryPopup, data.tag, data.detail, data.remark);
                    }
                    this.dispatchResult(data);
                    this.retried = true;
                }
                break;
            case 203:
                if (data == null) {
                    this.clearSession();
                    return;
                }
                this.dispatchResult(data);
                this.host.refresh();
                break;
            case 401:
                // 401 shows a warning whose quit button force-quits, and marks the session as quit
                // right away without waiting for the tap.
                new ConfirmDialog(getProvider().getActivity(),
                        new AbsDialog.Builder()
                                .title(Res.string("m4399_ope_warning"))
                                .positiveButton(Res.string("m4399_ope_quit_game"),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                App.forceQuit(getProvider().getActivity());
                                            }
                                        }), Res.string("m4399_ope_anti_params_error")).show();
                getProvider().getSession().onQuit();
                break;
            case 402:
                this.token = "";
                break;
            default:
                break;
        }

        // The stored duration is set to 0 for the uid after each reply, except codes 201 and 203
        // without data, which return early.
        DurationStore.put(getUid(), 0);
    }

    private void showAuthDialog(boolean isFromLogin, boolean isSilent, AlListener<HeartbeatData> listener
    ) {
        // An open anti view blocks the dialog. When auth is disabled, the account flow proceeds
        // instead.
        if (this.host.isAntiViewShowing()) {
            return;
        }
        Settings.AuthSettings auth = getProvider().getSettings().auth;
        if (!auth.enabled) {
            AccountHelper.proceed();
            return;
        }
        // retryCount rises up to auth.maxRetries and no further. With maxRetries 3, the first two
        // non-login failures return and the third shows the dialog; later failures stay at 3 and
        // show it again until a handled code resets the count. Login failures always continue.
        if (retryCount < getProvider().getSettings().auth.maxRetries) {
            retryCount++;
        }
        if (!isFromLogin && retryCount != auth.maxRetries) {
            return;
        }

        Settings.AuthSettings.Action[] confirmAction = auth.actions;
        // No actions gives a dialog with no button labels or actions. Two or more map index 0 to
        // the negative button and index 1 to the positive one, and extra entries are ignored. One
        // gives only a negative button. An empty array shows nothing.
        if (confirmAction == null) {
            showConfirmDialog(isFromLogin, isSilent, null, null, null,
                    null, listener
            );
            return;
        }
        if (confirmAction.length > 1) {
            Settings.AuthSettings.Action negativeAction = confirmAction[0];
            Settings.AuthSettings.Action positiveAction = confirmAction[1];
            showConfirmDialog(isFromLogin, isSilent, negativeAction == null ? null : negativeAction.label, positiveAction == null ? null : positiveAction.label, negativeAction == null ? null : negativeAction.action,
                    positiveAction == null ? null : positiveAction.action, listener
            );
        } else if (confirmAction.length > 0) {
            Settings.AuthSettings.Action firstAction = confirmAction[0];
            showConfirmDialog(isFromLogin, isSilent, firstAction == null ? null : firstAction.label, null, firstAction == null ? null : firstAction.action,
                    null, listener
            );
        }

    }

    private void showConfirmDialog(
            final boolean isFromLogin, final boolean isSilent, String negativeLabel, String positiveLabel,
            final String negativeAction, final String positiveAction, final AlListener<HeartbeatData> listener
    ) {
        //存在防沉迷界面 不再重复显示
        if (this.host.isAntiViewShowing() || this.dialogShowing) {
            // dialogShowing becomes true only in onShow, not when show is called.
            return;
        }
        Settings.AuthSettings auth = this.getProvider().getSettings().auth;
        RealNameHelper.prepare();
        confirmDialog = new DelayedDismissDialog(getProvider().getActivity(),
                new AbsDialog.Builder().title(auth.title)
                        .negativeButton(negativeLabel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onDialogAction(isFromLogin, isSilent, negativeAction, dialog, listener);
                            }
                        })
                        .positiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onDialogAction(isFromLogin, isSilent, positiveAction, dialog, listener);
                            }
                        }), auth.message);
        confirmDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                dialogShowing = true;
            }
        });
        confirmDialog.show();
        //请求失败错误日志适配防沉迷界面
        ErrorTrack track = new ErrorTrack();
        // An error event is sent only when errorCode is set. It is named fcm.error.login for login
        // failures and carries the sign description for signature errors. errorCode is not cleared
        // after sending.
        if (errorCode != null) {
            track.event(isFromLogin ? "fcm.error.login" : errorCode);
            if (errorCode.equals("fcm.error.sign")) {
                track.put("signDescription", errorDescription);
            }
            track.send();
        }
    }

    private void onDialogAction(
            final boolean isFromLogin, final boolean isSilent, String action,
            DialogInterface dialog, final AlListener<HeartbeatData> listener
    ) {
        // retry runs real-name verification and re-sends the heartbeat with the stored user and
        // useToken only when verification succeeds; isFromLogin is passed back as showDialog.
        // kill_process quits the session before force-quitting. exit_popup just closes the dialog,
        // and unknown actions leave it open.
        switch (action) {
            // Retry heartbeat
            case "retry":
                RealNameHelper.verify(new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> response) {
                        // Heartbeat is re-executed once the check passes.
                        if (response.success()) {
                            doHeartbeat(user, useToken, isSilent, isFromLogin, listener);
                        }
                    }
                });
                break;
            case "kill_process":
                this.getProvider().getSession().onQuit();
                App.forceQuit(this.getProvider().getActivity());
                break;
            case "exit_popup":
                dialog.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Delays the confirm dialog's close by 800 ms on the calling thread's Looper, the same delay
     * CountdownDialog uses.
     */
    private static class DelayedDismissDialog extends ConfirmDialog {
        public DelayedDismissDialog(
                Activity activity, AbsDialog.Builder builder, CharSequence cause) {
            super(activity, builder, cause);
        }

        @Override
        public void dismiss() {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    DelayedDismissDialog.super.dismiss();
                }
            }, 800L);
        }
    }
}
