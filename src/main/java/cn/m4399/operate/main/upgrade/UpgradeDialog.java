/*
 * Shows an upgrade prompt that moves through a check stage, then a download stage or an install
 * stage, all reusing one dialog layout and one positive button. Each Stage's enter() resets the
 * title, texts, progress container and button listener, so entering a stage replaces whatever the
 * previous stage or callback left there. Download and install run through UpgradeManager with
 * UpgradeProgress callbacks that update the views and, on failure, turn the positive button into a
 * retry. The upgradeInfo field is shared by every stage and listener and is replaced by a
 * successful check result, so later steps read the refreshed data. Most clicks also send a JSON
 * report through Monitor, and any error while reporting is logged and ignored.
 */
package cn.m4399.operate.main.upgrade;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.GameBoxBuilder;
import cn.m4399.operate.GameBoxTracker;
import cn.m4399.operate.Monitor;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.progress.CircleProgressController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Prompt dialog that guides the user through checking, downloading and
 * installing an upgrade.
 */
class UpgradeDialog extends AbsDialog {
    /**
     * Largest gap between two BACK presses, in a compulsory upgrade, that still counts as the
     * double press that quits the app.
     */
    private static final long BACK_PRESS_INTERVAL_MS = 2000;
    /**
     * Set by the InstallStage constructor and never reset, so from then on every focus change
     * rewrites the install size hint.
     */
    private boolean installStarted = false;
    /**
     * One counter shared by the download and install failure callbacks; only the download failure
     * path increments it, while the install path only reads it.
     */
    private final RetryCounter retryCounter = new RetryCounter();

    /**
     * Not final: the check callback replaces it with the server result, so listeners created
     * earlier still read the newest info through this field.
     */
    private GameUpgradeInfo upgradeInfo;
    /**
     * Zero means no earlier press; since currentTimeMillis is far above 2000, the first press
     * never counts as a double press.
     */
    private long lastBackPressTime = 0;

    /**
     * canRetry is true while fewer than five retries are recorded, so retries one to five are
     * allowed and the next failure switches to a toast-only button.
     */
    private static class RetryCounter {
        private static final int MAX_RETRY_COUNT = 5;

        private int retryTimes = 0;

        public boolean canRetry() {
            return retryTimes < MAX_RETRY_COUNT;
        }

        public void recordRetry() {
            retryTimes++;
        }
    }

    /**
     * The builder makes the dialog cancelable only when the upgrade is not compulsory;
     * setOwnerActivity is required because the listeners open the confirm dialog and
     * GameBoxBuilder through getOwnerActivity().
     */
    public UpgradeDialog(Activity context, GameUpgradeInfo upgradeInfo) {
        super(context, new AbsDialog.Builder()
                //是否强制更新，强制则不允许取消
                .cancelable(!upgradeInfo.isCompel())
                .width(Res.dimen("m4399_dialog_width_medium"))
                .layout(Res.layout("m4399_ope_upgrade_dialog_native")));

        setOwnerActivity(context);

        this.upgradeInfo = upgradeInfo;
    }

    /**
     * Listener behind the download button and every download retry: it reports the click with the
     * button's own text, then downloads either directly or after a confirm dialog. The cast
     * assumes it is only attached to the positive TextView.
     */
    private final View.OnClickListener onDownloadClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // 升级弹窗-点击开始更新（下载）-上报
            try {
                // A failure while building or sending the report is caught below so it can never
                // stop the download from starting.
                Monitor.report(265,
                        new JSONObject()
                                .put("pop_type",
                                        Res.getString(Res.string("m4399_ope_report_udp_type_inner")))
                                .put("function_state",
                                        Res.getString(upgradeInfo.isCompel()
                                                ? Res.string("m4399_ope_report_udp_function_update")
                                                : Res.string("m4399_ope_report_udp_function_not_update")))
                                .put("elements_name", ((TextView) v).getText())
                                .toString()
                );
            } catch (Throwable e) {
                AlLog.e(e, " exception: %s", e.getMessage());
            }
            // On a mobile connection the download waits for the user to accept in a confirm
            // dialog; cancelling there leaves this dialog unchanged so the button can be pressed
            // again.
            if (Device.networkTypeIsMobile()) {
                // Using mobile, ask for confirm.
                new ConfirmDialog(getOwnerActivity(), new AbsDialog.Builder()
                        .title(Res.string("m4399_ope_warning"))
                        // Disagree.
                        .negativeButton(Res.string("m4399_action_cancel"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        // Agree.
                        .positiveButton(Res.string("m4399_action_goon"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // The confirm dialog is closed before startDownload
                                        // switches this dialog into its progress and loading
                                        // state.
                                        dialog.dismiss();
                                        startDownload();
                                    }
                                }),
                        Res.string("")
                ).show();
            } else {
                // Non mobile network, download directly.
                startDownload();
            }
        }
    };

    /**
     * Download callbacks; the tracker is created lazily on the first progress report so it starts
     * from the byte counts actually reported.
     */
    private final UpgradeProgress<Void> downloadProgress = new UpgradeProgress<Void>() {
        private ProgressTracker tracker;

        @Override
        public void onProgress(long... values) {
            // Read as downloaded bytes and total bytes, matching how ProgressTracker uses them.
            final long count = values[0];
            final long total = values[1];
            // Only the first call builds the tracker and starts its ticker, so the total is fixed
            // by that call; later calls just store the byte count for the next tick to show.
            if (tracker == null) {
                tracker = new ProgressTracker(count, total);
                tracker.startTicker();
            }
            tracker.setCurrentBytes(count);
        }

        @Override
        public void onStart() {
            setViewVisible(Res.id(""), false);
        }

        @Override
        public void onFinished(int code, String msg, Void result) {
            // Codes 0 and -1 both go straight to the install stage with automatic installation;
            // any other code is treated as a failure.
            if (code == 0 || code == -1) {
                // Ok, start to install.
                runStage(new InstallStage(true));
                return;
            }

            //显示loading的dialog要先隐藏掉
            setLoading(false);

            // Shows the failure message before the button is replaced.
            ActivityExt.toast(msg);
            // Show retry button, hint user to retry.
            if (retryCounter.canRetry()) {
                retryCounter.recordRetry();
                // Continue to retry.
                setPositiveButton(Res.string("m4399_action_retry"), onDownloadClickListener);
            } else {
                // Retry count exceeded, only tell the user.
                setPositiveButton(Res.string("m4399_action_retry"), new View.OnClickListener() {
                    // Replaces the download action, so pressing retry after the limit never calls
                    // startDownload again.
                    @Override
                    public void onClick(View v) {
                        ActivityExt.toast(Res.string("m4399_ope_upd_retry_exceed"));
                        // 升级弹窗-重试失败-上报
                        try {
                            Monitor.report(265,
                                    new JSONObject()
                                            .put("pop_type",
                                                    Res.getString(Res.string("m4399_ope_report_udp_type_inner")))
                                            .put("function_state",
                                                    Res.getString(upgradeInfo.isCompel()
                                                            ? Res.string("m4399_ope_report_udp_function_update")
                                                            : Res.string("m4399_ope_report_udp_function_not_update")))
                                            .put("elements_name", ((TextView) v).getText())
                                            .toString()
                            );
                        } catch (Throwable e) {
                            AlLog.e(e, " exception: %s", e.getMessage());
                        }
                    }
                });
            }
        }
    };

    /**
     * Listener for installing.
     */
    private final View.OnClickListener onInstallClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // 升级弹窗-立即安装-上报
            try {
                Monitor.report(265,
                        new JSONObject()
                                .put("pop_type",
                                        Res.getString(Res.string("m4399_ope_report_udp_type_inner")))
                                .put("function_state",
                                        Res.getString(upgradeInfo.isCompel()
                                                ? Res.string("m4399_ope_report_udp_function_update")
                                                : Res.string("m4399_ope_report_udp_function_not_update")))
                                .put("elements_name",
                                        Res.getString(Res.string("m4399_ope_report_udp_element_install_now")))
                                .toString()
                );
            } catch (Throwable e) {
                AlLog.e(e, " exception: %s", e.getMessage());
            }
            // Uses the same installProgress callbacks as the automatic install, so manual and
            // automatic installs update the dialog the same way.
            UpgradeManager.install(upgradeInfo, installProgress);
        }
    };

    /**
     * Install callbacks; in onProgress values[0] carries a stage number rather than a byte count.
     */
    private final UpgradeProgress<Void> installProgress = new UpgradeProgress<Void>() {

        @Override
        public void onStart() {
            // Preparing for installation.
            setViewTextRes(Res.id(""),
                    Res.string("m4399_ope_upd_install_state_preparing"));
        }

        @Override
        public void onProgress(long... values) {
            final long stage = values[0];
            // Stage 4 only updates a status text; stage 5 leaves the loading state and puts the
            // install listener on the button so the user can start the install again.
            if (stage == 4L) {
                setViewTextRes(Res.id(""),
                        Res.string(""));
                return;
            }
            if (stage == 5L) {
                setLoading(false);
                setViewText(Res.id(""), "");
                setPositiveButton(Res.string(""), onInstallClickListener);
            }
        }

        @Override
        public void onFinished(int code, String msg, Void result) {
            // Success needs no dialog change here.
            if (code == 0) {
                return;
            }

            // On failure the message is shown and loading is hidden; the install button comes back
            // only while the shared counter allows, and this path does not record a retry, so it
            // depends on earlier download failures.
            ActivityExt.toast(msg);
            // 需要重新显示确定按钮
            setLoading(false);
            // Show retry button, hint user to retry.
            if (retryCounter.canRetry()) {
                setPositiveButton(Res.string(""), onInstallClickListener);
            }
        }
    };

    @Override
    protected void initViews() {
        // Visibility follows upgradeInfo; a click tracks the event, opens GameBoxBuilder in
        // upgrade mode from the owner activity, then reports the click.
        View gameBoxButton = findViewById(Res.id("m4399_ope_id_ll_box_upgrade"));
        gameBoxButton.setVisibility(upgradeInfo.gameBoxButtonVisibility() ? View.VISIBLE : View.GONE);
        gameBoxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 统计-点击工具箱按钮
                GameBoxTracker.track(1);

                new GameBoxBuilder()
                        .trace(Res.string("m4399_ope_upd_check_external_update_trace"))
                        .upgradeMode().open(getOwnerActivity());
                try {
                    Monitor.report(265,
                            new JSONObject()
                                    .put("pop_type",
                                            Res.getString(Res.string("m4399_ope_report_udp_type_inner")))
                                    .put("function_state",
                                            Res.getString(upgradeInfo.isCompel()
                                                    ? Res.string("m4399_ope_report_udp_function_update")
                                                    : Res.string("m4399_ope_report_udp_function_not_update")))
                                    .put("elements_name",
                                            Res.getString(Res.string("m4399_ope_report_udp_element_use_box")))
                                    .toString()
                    );
                } catch (Throwable e) {
                    AlLog.e(e, " exception: %s", e.getMessage());
                }
            }
        });

        // Remove CRLF line breaks.
        ((TextView) findViewById(Res.id(""))).setText(Html
                .fromHtml(upgradeInfo.upgradeMsg()
                        .replaceAll("\r\n", "")));
        ((TextView) findViewById(Res.id("")))
                .setText(Res.getString(Res.string(""),
                        new Object[]{new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                                .format(new Date(upgradeInfo.dateline()))}));

        // initViews always ends in the check stage, so the first positive button press runs
        // checkUpdate.
        runStage(new CheckStage());
    }

    @Override
    public void onBackPressed() {
        // Compulsory upgrades cannot be cancelled by BACK; instead a first press shows a toast and
        // records the time, and a second press inside the interval quits. Example: presses at
        // 10000 and 11500 ms differ by 1500, below 2000, so the app quits; a second press at 12500
        // would only show the toast again and reset the time.
        if (upgradeInfo.isCompel()) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastBackPressTime < BACK_PRESS_INTERVAL_MS) {
                // Quit immediately.
                dismiss();
                // The dialog is dismissed first so it is not left showing while the app is
                // force-quit.
                App.forceQuit(OperateProvider.getInstance().getContext());
                return;
            }
            ActivityExt.toast(Res.string(""));
            lastBackPressTime = currentTime;
            return;
        }

        // Optional upgrades use the default handling, which cancels because the builder made the
        // dialog cancelable.
        super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The spinner animation is reapplied when focus returns, but only while the loading image
        // exists and is visible.
        ImageView loading = findViewById(Res.id(""));
        if (loading != null && loading.getVisibility() == View.VISIBLE) {
            CircleProgressController.apply(loading);
        }

        // Ensure the installing info updates properly.
        if (installStarted) {
            // Rebuilds the install size hint with both parts drawn in the primary color, matching
            // what InstallStage.enter sets.
            final int color = Res.getColor(Res.color("m4399_ope_color_primary"));
            setViewText(Res.id(""),
                    AlText.spanFormat(Res.string("m4399_ope_upd_fmt_apk_size_downloaded"), new Pair[]{
                            new Pair<>(
                                    formatString(""),
                                    new CharacterStyle[]{new ForegroundColorSpan(color)}
                            ),
                            new Pair<>(
                                    Res.getString(Res.string("")),
                                    new CharacterStyle[]{new ForegroundColorSpan(color)}
                            )
                    }));
        }
    }

    @Override
    public void show() {
        // The dialog is shown before the report is sent, so a report failure cannot keep it
        // hidden; this report carries no element name, unlike the click reports.
        super.show();
        try {
            Monitor.report(264,
                    new JSONObject()
                            .put("pop_type", Res.getString(Res.string("m4399_ope_report_udp_type_inner")))
                            .put("function_state", Res.getString(upgradeInfo.isCompel()
                                    ? Res.string("m4399_ope_report_udp_function_update")
                                    : Res.string("m4399_ope_report_udp_function_not_update")))
                            .toString()
            );
        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
        }
    }

    /**
     * A compulsory upgrade gets only the positive button with a single-button background;
     * otherwise a negative "next time" button and a divider are shown too.
     */
    @Override
    protected void setupButtons() {
        // Set not cancelable by touching other area. Only When user press the system
        // BACK button can cancel this dialog.
        setCanceledOnTouchOutside(false);

        // Show positive button by default.
        showStub(Res.id("m4399_id_stub_positive_container"));

        if (!upgradeInfo.isCompel()) {
            showStub(Res.id("m4399_id_stub_negative_container"));
            showStub(Res.id("m4399_id_stub_vertical_divider"));
            TextView negative = findViewById(Res.id("m4399_id_tv_negative"));
            // "Next time"
            negative.setText(Res.string("m4399_ope_upd_action_next_time"));
            negative.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Dismissing comes before the report, so the dialog closes even if building
                    // the report throws.
                    dismiss();

                    try {
                        Monitor.report(265,
                                new JSONObject()
                                        .put("pop_type", Res.getString(Res.string("m4399_ope_report_udp_type_inner")))
                                        .put("function_state", Res.getString(upgradeInfo.isCompel()
                                                ? Res.string("m4399_ope_report_udp_function_update")
                                                : Res.string("m4399_ope_report_udp_function_not_update")))
                                        .put("elements_name", Res.getString(Res.string("m4399_ope_report_udp_element_next_time")))
                                        .toString()
                        );
                    } catch (Throwable e) {
                        AlLog.e(e, " exception: %s", e.getMessage());
                    }
                }
            });
        } else {
            View positiveButton = findViewById(Res.id("m4399_id_tv_positive"));
            positiveButton.setBackgroundResource(Res.drawable("m4399_ope_support_dialog_btn_single_bg"));
        }
    }

    /**
     * Set the dialog in loading state or not.
     *
     * @param loading True if in loading state.
     */
    private void setLoading(boolean loading) {
        // The positive button and the loading indicator are kept mutually exclusive: one is hidden
        // whenever the other is shown.
        setViewVisible(Res.id("m4399_id_tv_positive"), !loading);

        ImageView loadingImage = findViewById(Res.id(""));
        if (loading) {
            CircleProgressController.apply(loadingImage);
            setViewVisible(Res.id(""), true);
        } else {
            setViewVisible(Res.id(""), false);
            // Clearing the drawable after hiding the indicator releases the spinner set by
            // CircleProgressController.
            loadingImage.setImageDrawable(null);
        }
    }

    /**
     * The single place where stages and callbacks swap the button's action; it re-enables the
     * button, sets new text and replaces the previous listener.
     */
    private void setPositiveButton(int resTextId, View.OnClickListener listener) {
        TextView positiveButton = findViewById(Res.id("m4399_id_tv_positive"));
        positiveButton.setEnabled(true);
        positiveButton.setText(resTextId);
        positiveButton.setOnClickListener(listener);
    }

    /**
     * Polls the latest byte count every UPDATE_INTERVAL_MS on the UI thread, posting through
     * speedText, and redraws speed, size and progress bar.
     */
    private class ProgressTracker {
        public static final int UPDATE_INTERVAL_MS = 600;
        /**
         * Kept as a float so the percentage and megabyte math below use floating-point division.
         */
        private final float totalBytes;
        private TextView speedText;
        private TextView sizeText;
        private ProgressBar progressBar;

        /**
         * Byte count at the previous tick; the difference to currentBytes is what one interval
         * downloaded.
         */
        private long lastBytes;
        private long currentBytes;

        public ProgressTracker(long downloaded, float total) {
            totalBytes = total;
            speedText = findViewById(Res.id(""));
            sizeText = findViewById(Res.id(""));
            progressBar = findViewById(Res.id(""));

            lastBytes = downloaded;
            currentBytes = downloaded;
        }

        private void refreshViews() {
            speedText.setText(formatSpeed());

            sizeText.setText(formatString("",
                    currentBytes / 1024.f / 1024.f,
                    totalBytes / 1024.f / 1024.f));

            // Example: 31457280 of 125829120 bytes gives 0.25 times 100, so the bar shows 25.
            progressBar.setProgress((int) (currentBytes / totalBytes * 100));
        }

        void startTicker() {
            // The first run is posted with no delay; each run reschedules itself until
            // currentBytes reaches totalBytes.
            speedText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshViews();

                    // Updated after the refresh so the next tick's speed covers only the latest
                    // interval.
                    lastBytes = currentBytes;
                    if (currentBytes < totalBytes) {
                        speedText.postDelayed(this, UPDATE_INTERVAL_MS);
                    }
                }
            }, 0);
        }

        /**
         * Only stores the value; the views change on the next tick.
         */
        void setCurrentBytes(long currentBytes) {
            this.currentBytes = currentBytes;
        }

        private String formatSpeed() {
            final float KB = 1024f;
            // Bytes per interval divided by 0.6 s times 1024 gives KB/s. Example: a delta of
            // 614400 bytes gives 1000, below 1024, so the first pattern is used; 1258291 bytes
            // gives 2048, so the second pattern gets 2.0.
            float speed = (currentBytes - lastBytes)
                    / (((float) UPDATE_INTERVAL_MS / 1000) * KB);
            if (speed < 1024)
                return formatString(
                        "",
                        speed);

            return formatString(
                    "",
                    speed / 1024.0f);
        }
    }

    /**
     * Each stage reconfigures the shared views when entered; runStage simply calls enter.
     */
    private interface Stage {
        void enter();
    }

    /**
     * Install screen; autoInstall chooses between starting the install after a delay and waiting
     * for the user's button press.
     */
    private class InstallStage implements Stage {
        private final boolean autoInstall;

        public InstallStage(boolean autoInstall) {
            this.autoInstall = autoInstall;
            // Using for keeping updating ui when on window focused.
            installStarted = true;
        }

        @Override
        public void enter() {
            setTitle(Res.getString(Res.string("m4399_ope_upd_install_title"),
                    new Object[]{upgradeInfo.apkVersionName()}));

            // The info area is shown and the download progress container hidden, so this stage
            // shows only size text and status.
            setViewVisible(Res.id(""), true);
            setViewVisible(Res.id("m4399_ope_upd_ll_container_progress"), false);

            TextView speed = findViewById(Res.id(""));

            // Size comes from upgradeSize in megabytes, the value shown in the highlighted hint.
            String sizeText = formatString("",
                    upgradeInfo.upgradeSize() / 1024f / 1024f);
            final int colorPrimary = Res.getColor(Res.color("m4399_ope_color_primary"));

            int hintStringId = Res.string("m4399_ope_upd_fmt_apk_size_downloaded");
            speed.setText(AlText.spanFormat(
                    hintStringId, new Pair[]{
                            new Pair<>(
                                    sizeText,
                                    new CharacterStyle[]{new ForegroundColorSpan(colorPrimary)}
                            ),
                            new Pair<>(
                                    Res.getString(Res.string("")),
                                    new CharacterStyle[]{new ForegroundColorSpan(colorPrimary)}
                            )
                    }
            ));

            // Start installing after a 1 second delay.
            if (autoInstall) {
                // Posted on the main looper one second later, so the install stage is visible
                // before UpgradeManager.install starts.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UpgradeManager.install(upgradeInfo, installProgress);
                    }
                }, 1000);
            } else {
                // Manual path, used when a prepared file already exists: loading is hidden and the
                // button installs on click, reporting first just as onInstallClickListener does.
                setLoading(false);
                setPositiveButton(Res.string(""), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 升级弹窗-立即安装-上报
                        try {
                            Monitor.report(265,
                                    new JSONObject()
                                            .put("pop_type",
                                                    Res.getString(Res.string("m4399_ope_report_udp_type_inner")))
                                            .put("function_state",
                                                    Res.getString(upgradeInfo.isCompel()
                                                            ? Res.string("m4399_ope_report_udp_function_update")
                                                            : Res.string("m4399_ope_report_udp_function_not_update")))
                                            .put("elements_name",
                                                    Res.getString(Res.string("m4399_ope_report_udp_element_install_now")))
                                            .toString()
                            );
                        } catch (Throwable e) {
                            AlLog.e(e, " exception: %s", e.getMessage());
                        }
                        UpgradeManager.install(upgradeInfo, installProgress);
                    }
                });
            }
        }
    }

    /**
     * Download screen; shows the download size and wires the button to onDownloadClickListener.
     */
    private class DownloadStage implements Stage {

        /**
         * Sizes are shown in megabytes, bytes divided by 1024 twice; with a patch, both patch and
         * full size are highlighted and the full size is struck through.
         */
        private CharSequence buildSizeText() {
            final String fullMsg = formatString(
                    "",
                    upgradeInfo.apkSizeByte() / 1024f / 1024f);

            final int colorPrimary = Res.getColor(Res.color("m4399_ope_color_primary"));

            // With a patch, show the patch size and strike through the full size.
            if (upgradeInfo.hasPatch()) {
                // The patch size fills the first slot of the hint; the full size follows in the
                // second slot.
                String patchMsg = formatString(
                        "",
                        upgradeInfo.patchSizeByte() / 1024f / 1024f);
                int hintStringId = Res.string("");

                return AlText.spanFormat(hintStringId, new Pair[]{
                        new Pair<>(
                                patchMsg,
                                new CharacterStyle[]{new ForegroundColorSpan(colorPrimary)}
                        ),
                        new Pair<>(
                                fullMsg,
                                new CharacterStyle[]{new ForegroundColorSpan(colorPrimary),
                                        new StrikethroughSpan()}
                        )
                });
            } else {
                int hintStringId = Res.string("");
                return AlText.spanFormat(hintStringId, new Pair[]{
                        new Pair<>(
                                fullMsg,
                                new CharacterStyle[]{new ForegroundColorSpan(colorPrimary)}
                        )
                });
            }
        }

        @Override
        public void enter() {
            // The title is formatted with the new version name from the current upgradeInfo.
            setTitle(Res.getString(Res.string(""),
                    new Object[]{upgradeInfo.apkVersionName()}));
            setViewVisible(Res.id(""), true);
            setViewVisible(Res.id("m4399_ope_upd_ll_container_progress"), false);

            // The size text is built again each time the stage is entered, so it reflects the info
            // set by the last check.
            TextView delta = findViewById(Res.id(""));
            delta.setText(buildSizeText());

            // 这里一开始不用显示loading窗
            setLoading(false);
            // Positive button starts the download.
            setPositiveButton(Res.string("m4399_ope_upd_action_download"), onDownloadClickListener);
        }
    }

    /**
     * Initial screen; its button runs checkUpdate and then reports the click.
     */
    private class CheckStage implements Stage {
        @Override
        public void enter() {
            setViewVisible(Res.id(""), true);
            setViewText(Res.id(""), "");
            setViewVisible(Res.id("m4399_ope_upd_ll_container_progress"), false);

            setTitle(Res.getString(Res.string(""),
                    new Object[]{upgradeInfo.apkVersionName()}));
            setPositiveButton(Res.string(""), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkUpdate();
                    try {
                        Monitor.report(265,
                                new JSONObject()
                                        .put("pop_type",
                                                Res.getString(Res.string("m4399_ope_report_udp_type_inner")))
                                        .put("function_state",
                                                Res.getString(upgradeInfo.isCompel()
                                                        ? Res.string("m4399_ope_report_udp_function_update")
                                                        : Res.string("m4399_ope_report_udp_function_not_update")))
                                        .put("elements_name",
                                                Res.getString(Res.string("m4399_ope_report_udp_element_update_now")))
                                        .toString()
                        );
                    } catch (Throwable e) {
                        AlLog.e(e, " exception: %s", e.getMessage());
                    }
                }
            });
        }

        /**
         * Asks UpgradeManager for upgrade info; onStart enters the loading state and onFinished
         * chooses the next step from the result code.
         */
        private void checkUpdate() {
            UpgradeManager.check(new UpgradeProgress<UpgradeInfo>() {

                @Override
                public void onStart() {
                    setLoading(true);
                    // Retry to check for update.
                    setViewTextRes(Res.id(""),
                            Res.string(""));
                }

                @Override
                public void onFinished(int code, String msg, UpgradeInfo result) {
                    // Codes 10501 and 610 are passed to UpgradeManager.listener.onLatest with the
                    // message; the dialog views are left unchanged.
                    if (code == 10501 || code == 610) {
                        UpgradeManager.listener.onLatest(msg);
                    } else if (code == 200) {
                        // The result is cast to GameUpgradeInfo and replaces the field; a prepared
                        // file leads to the manual install stage, otherwise to the download stage.
                        upgradeInfo = (GameUpgradeInfo) result;
                        // If there is a package had been download(even only part of it), the APK ready
                        // for downloading will display the information of installing instead of
                        // downloading.
                        runStage(upgradeInfo.havePreparedFile()
                                ? new InstallStage(false)
                                : new DownloadStage());
                    } else {
                        // Any other code shows a toast and only changes the button text; the
                        // listener is unchanged, so pressing it checks again.
                        ActivityExt.toast(msg);

                        // Show retry button, hint user to retry.
                        setViewTextRes(Res.id("m4399_id_tv_positive"), Res.string("m4399_action_retry"));
                        setLoading(false);
                    }
                }
            });
        }
    }

    /**
     * Formats with the default locale, so decimal separators follow the device language.
     */
    private String formatString(String pattern, Object... args) {
        return String.format(Locale.getDefault(), pattern, args);
    }

    /**
     * The download is requested first, then the progress container and loading state are shown;
     * downloadProgress fills them in.
     */
    private void startDownload() {
        UpgradeManager.download(upgradeInfo, downloadProgress);
        setViewVisible(Res.id("m4399_ope_upd_ll_container_progress"), true);
        setLoading(true);
    }

    /**
     * Single entry point for switching stages.
     */
    private void runStage(Stage stage) {
        stage.enter();
    }
}
