/*
 * Shows a progress dialog that counts down config.duration and reports AlResult.OK to the listener
 * once a tick's past value reaches that duration. The countdown starts in the constructor, before
 * the dialog is shown. The timer and its callback are shared state: stopTimer clears them both
 * when the countdown finishes and in the delayed dismiss. initViews binds the progress image,
 * applies the configured dim amount and attaches the floating-button controller, and onTouchEvent
 * forwards every touch to that controller.
 */
package cn.m4399.operate.antiaddiction.anti;

import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.progress.CircleProgressController;
import cn.m4399.operate.CountdownConfig;

class CountdownDialog extends ProgressDialog {
    private final CountdownConfig config;
    private TimeMachine timer;

    CountdownDialog(
            Activity activity, CountdownConfig config, AlListener<Void> listener) {
        super(activity, config.content);
        this.config = config;

        // With a duration of 0, startCountdown returns at once, so this dialog never calls the
        // listener.
        startCountdown(listener);
    }

    private void stopTimer() {
        // Both references must be set, so a second call after the countdown has already finished
        // does nothing.
        if (this.timer != null && this.timerCallback != null) {
            this.timer.stop();
            this.timer.removeCallback(this.timerCallback);

            this.timer = null;
            this.timerCallback = null;
        }
    }

    private TimeMachine.Callback timerCallback;

    @Override
    public void dismiss() {
        // The close is deferred 800 ms on the calling thread's Looper, and the timer is stopped
        // only then. If the duration is reached inside that window, the listener can still be
        // called.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopTimer();
                CountdownDialog.super.dismiss();
            }
        }, 800L);
    }

    private ImageView progressView;

    @Override
    protected void initViews() {
        progressView = findViewById(Res.id("m4399_id_iv_cpb"));

        setDimAmount(this.config.dimAmount);

        OperateProvider.getInstance().getFabController().attach(FabController.ShowSource.ANTI);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        OperateProvider.getInstance().getFabController().dispatchTouch(ev);
        return super.onTouchEvent(ev);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Reapplies the circle progress styling with the configured colour and 0 on every focus
        // change, including focus loss.
        CircleProgressController.apply(progressView, Res.getColor(Res.color("m4399_color_progress")), 0);
    }

    private void setDimAmount(float dimAmount) {
        Window window = getWindow();
        WindowManager.LayoutParams lpParams = window.getAttributes();
        lpParams.dimAmount = dimAmount;
        window.setAttributes(lpParams);
    }

    private void startCountdown(final AlListener<Void> listener) {
        // A running timer is never replaced, and a duration of 0 means no countdown at all.
        if (this.timer != null || this.config.duration == 0) {
            return;
        }
        this.timer = new TimeMachine(1L);

        this.timerCallback = new TimeMachine.Callback(this.config.duration) {
            @Override
            public void onTick(boolean isFinished, long interval, long past, long elapsed) {
                // With a duration of 5000, the first tick whose past value is 5000 or more stops
                // the timer and then reports success once. stopTimer nulls the callback, so later
                // ticks are not delivered to it.
                if (past >= this.duration) {
                    stopTimer();
                    listener.onFinished(AlResult.OK);
                }
            }
        };
        this.timer.addCallback(this.timerCallback);
        this.timer.start();
    }
}
