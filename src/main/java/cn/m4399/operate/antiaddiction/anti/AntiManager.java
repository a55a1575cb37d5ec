/*
 * Hosts the anti-addiction for HeartbeatManager and AntiCheckScheduler. login() sends a heartbeat,
 * forced when the uid changed, answers the game's listener and starts the check chain. The
 * scheduler then calls onCheck repeatedly; each foreground check adds to the stored duration and
 * can trigger a heartbeat. Heartbeat answers come back as show() and deliver() calls. Each dialog
 * shown is tracked in views, and dismissing it reports its tag to the heartbeat through
 * completeWithExtras. The checking and exempt flags let at most one chain run; onExempt, onQuit,
 * refresh and onIntervalChanged stop or restart it.
 */
package cn.m4399.operate.antiaddiction.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import cn.m4399.operate.AntiOutcome;
import cn.m4399.operate.AntiPopup;
import cn.m4399.operate.CountdownConfig;
import cn.m4399.operate.HeartbeatData;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Hosts the anti-addiction: the check at login, the periodic heartbeat, the popups and the
 * countdown, and the outcomes for the game.
 */
public class AntiManager implements HeartbeatHost {
    /**
     * Both collaborators get this host at construction and call back into it.
     */
    private final HeartbeatManager heartbeat = new HeartbeatManager(this);
    private final AntiCheckScheduler scheduler = new AntiCheckScheduler(this);
    /**
     * Dialogs shown through showView that are still open; each one is removed from the list when
     * it is dismissed.
     */
    private final List<Dialog> views = new ArrayList<>();
    /**
     * Set by login; it gets both the login answer and every later outcome.
     */
    private AlListener<AntiOutcome> listener;
    private CountdownDialog countdown;
    /**
     * True while a check chain is scheduled, so startChecks won't start a second one.
     */
    private boolean checking;
    /**
     * Set by onExempt and cleared on each login.
     */
    private boolean exempt;
    /**
     * Seconds in the foreground since the last heartbeat.
     */
    private int sinceHeartbeat;

    public void login(final AlListener<AntiOutcome> listener) {
        this.listener = listener;
        this.exempt = false;
        UserModel user = OperateProvider.getInstance().getUser();
        AlListener<HeartbeatData> answer = new AlListener<HeartbeatData>() {
            @Override
            public void onFinished(AlResult<HeartbeatData> result) {
                if (result.success()) {
                    // On success the game first gets the heartbeat's outcome, which may be null,
                    // and then the checks start; on failure only the listener hears, and no checks
                    // start.
                    answerLogin(new AlResult<>(result, result.data().outcome));
                } else {
                    listener.onFinished(new AlResult<AntiOutcome>(result, null));
                }
            }
        };
        // A changed uid forces the heartbeat; otherwise requestHeartbeat is asked with both flags
        // true.
        if (this.heartbeat.uidChanged()) {
            this.heartbeat.requestHeartbeatForced(user, answer);
        } else {
            this.heartbeat.requestHeartbeat(user, true, true, answer);
        }
    }

    /**
     * Lets the pending login go on without the check.
     */
    public void proceed() {
        // Answers the listener with success and a null outcome, then starts the checks just as a
        // passed login does.
        answerLogin(new AlResult<AntiOutcome>(AlResult.OK, null));
    }

    private void answerLogin(AlResult<AntiOutcome> result) {
        if (this.listener != null) {
            this.listener.onFinished(result);
        }
        // startChecks runs after the listener, so a listener that calls onExempt keeps the checks
        // from starting.
        startChecks();
    }

    private void startChecks() {
        // Needs no running chain, no exemption and a valid user; if any of these fails, the checks
        // stay off without notice.
        if (!this.checking && !this.exempt && OperateProvider.getInstance().getUser().isValid()) {
            this.checking = true;
            this.scheduler.scheduleCheck();
        }
    }

    /**
     * This user needs no anti-addiction checks.
     */
    public void onExempt() {
        this.exempt = true;
        stopChecks();
    }

    /**
     * The session ends: the checks stop and the user is cleared.
     */
    public void onQuit() {
        // The checks stop first; then the heartbeat state is reset and the user cleared.
        stopChecks();
        this.heartbeat.reset();
        OperateProvider.getInstance().setUser(null);
    }

    private void stopChecks() {
        this.checking = false;
        this.scheduler.cancelCheck();
    }

    @Override
    public void onCheck(boolean active) {
        if (active) {
            // Only foreground checks count. Each one adds CHECK_INTERVAL seconds to the stored
            // duration for this uid and to sinceHeartbeat. Example: with an interval of 60 and a
            // heartbeat interval of 300, the fifth foreground check reaches 300 and sends a
            // heartbeat. sinceHeartbeat returns to 0 only through onRequest or refresh.
            String uid = this.heartbeat.getUid();
            DurationStore.put(uid, DurationStore.get(uid) + AntiCheckScheduler.CHECK_INTERVAL);
            this.sinceHeartbeat += AntiCheckScheduler.CHECK_INTERVAL;
            if (this.sinceHeartbeat >= this.heartbeat.heartbeatInterval) {
                this.heartbeat.sendHeartbeat();
            }
        }
        // The next check is scheduled in the background too, so the chain runs until stopChecks.
        this.scheduler.scheduleCheck();
    }

    @Override
    public void onRequest(boolean silent) {
        // Any request, silent or not, restarts the count toward the next heartbeat.
        this.sinceHeartbeat = 0;
    }

    @Override
    public int getDuration() {
        return DurationStore.get(this.heartbeat.getUid());
    }

    @Override
    public void clearSession() {
        // Only the countdown is dismissed here; other popups stay open. The countdown's dismiss
        // listener still reports its tag.
        if (this.countdown != null) {
            this.countdown.dismiss();
            this.countdown = null;
        }
    }

    @Override
    public void deliver(AntiOutcome outcome, Map<String, Object> extras) {
        // The extras are written onto the outcome object itself, so delivering the same object
        // again overwrites them.
        outcome.extras = extras;
        if (this.listener != null) {
            // The result takes the outcome's code and message, and success is always true here.
            this.listener.onFinished(new AlResult<>(outcome.code, true, outcome.message, outcome));
        }
    }

    @Override
    public void show(AntiPopup popup, String tag) {
        showPopup(popup, tag, popup.content);
    }

    @Override
    public void show(AntiPopup popup, String tag, String detail, String remark) {
        // Example: content "A", detail "B" and remark null give "A\nB"; with remark "C" the text
        // is "A\nB\nC".
        showPopup(popup, tag, popup.content + "\n" + detail + (remark == null ? "" : "\n" + remark));
    }

    /**
     * A blocking popup can only quit the game.
     */
    private void showPopup(AntiPopup popup, String tag, String message) {
        final Activity activity = OperateProvider.getInstance().getActivity();
        // Cancelable is the opposite of blocking, so a blocking popup's only way out is the quit
        // button.
        AbsDialog.Builder builder = new AbsDialog.Builder().title(popup.title).cancelable(!popup.blocking);
        if (popup.blocking) {
            builder.positiveButton(Res.string("m4399_ope_quit_game"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    App.forceQuit(activity);
                }
            });
        } else {
            builder.positiveButton(Res.string("m4399_action_confirm"), null);
        }
        showView(new ConfirmDialog(activity, builder, message), tag);
    }

    @Override
    public void show(CountdownConfig config, String tag) {
        // A countdown already kept in the field is dismissed first, so at most one is held there.
        clearSession();
        this.countdown = new CountdownDialog(OperateProvider.getInstance().getActivity(), config,
                new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {
                        // When the countdown ends it is dismissed, which also fires showView's
                        // dismiss listener.
                        clearSession();
                    }
                });
        showView(this.countdown, tag);
    }

    @Override
    public void show(AntiOutcome outcome, String tag) {
        // An outcome shown directly goes to the game at once, with its tag as the only extra.
        deliver(outcome, Collections.<String, Object>singletonMap("tag", tag));
    }

    /**
     * Closing the view delivers the outcome that waited for it.
     */
    private void showView(final Dialog view, final String tag) {
        // Every dismissal, whether by button, cancel, countdown end or closeViews, removes the
        // view and reports its tag to the heartbeat.
        this.views.add(view);
        view.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                views.remove(view);
                heartbeat.completeWithExtras(Collections.<String, Object>singletonMap("tag", tag));
            }
        });
        view.show();
    }

    @Override
    public void onIntervalChanged() {
        // The chain restarts only if it was running, so a new interval takes effect without
        // starting checks that were off.
        if (this.checking) {
            stopChecks();
            startChecks();
        }
    }

    @Override
    public void closeViews() {
        // Iterates over a copy, so removals made by the dismiss listeners can't disturb the loop.
        for (Dialog view : new ArrayList<>(this.views)) {
            view.dismiss();
        }
        // The countdown reference is dropped without clearSession, because a countdown that was
        // shown is in views and was just dismissed.
        this.countdown = null;
    }

    /**
     * The periodic checks start again from now.
     */
    @Override
    public void refresh() {
        // The foreground count restarts at 0 in any case; the chain is then stopped and started
        // again under startChecks' conditions.
        this.sinceHeartbeat = 0;
        stopChecks();
        startChecks();
    }

    @Override
    public boolean isAntiViewShowing() {
        // True if any tracked dialog is showing; an empty list gives false.
        for (Dialog view : this.views) {
            if (view.isShowing()) {
                return true;
            }
        }
        return false;
    }
}
