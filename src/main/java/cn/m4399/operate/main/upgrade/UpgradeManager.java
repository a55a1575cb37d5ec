/*
 * Runs the game's upgrade path in three steps that the caller drives. check() asks the upgrade
 * endpoint and builds a GameUpgradeInfo. download() streams the APK into the file that info names.
 * install() copies that file into a PackageInstaller session and commits it. download() and
 * install() do their disk and network work on AsyncTask's thread pool and post their later
 * callbacks to the main handler; check() answers from the request callback, and install()'s first
 * callbacks run on the calling thread. The session's status comes back as a broadcast, which
 * ConfirmReceiver handles by starting the system's confirmation screen.
 */
package cn.m4399.operate.main.upgrade;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateLog;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.support.persist.SdkIO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Checks for an upgrade of the game, downloads its APK and hands it to the system installer.
 * Progress is answered on the main thread.
 */
public class UpgradeManager {
    private static final String UPGRADE_URL = "https://apps.example/upgrade/check";
    private static final String ACTION_INSTALL_STATUS = "cn.m4399.operate.action.INSTALL_STATUS";
    /**
     * Code used for a missing response, a broken transfer or a broken or mismatched file.
     */
    private static final int FAILURE = 3;
    /**
     * A 16 KiB buffer used for both the download copy and the install copy.
     */
    private static final int BUFFER_SIZE = 16 * 1024;
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set by OperateCenter.checkUpgrade; checkAndPrompt calls it for up-to-date answers, so it
     * must be set before that.
     */
    public static Listener listener;

    public interface Listener {
        /**
         * The game is at the newest version.
         */
        void onLatest(String message);
    }

    /**
     * Asks for an upgrade and, when there is one, prompts for it.
     */
    public static void checkAndPrompt(final Activity activity) {
        check(new UpgradeProgress<UpgradeInfo>() {
            @Override
            public void onFinished(int code, String msg, UpgradeInfo result) {
                // Both 10501 and 610 mean the game is up to date. 200 opens the dialog with the
                // info cast to its game type. Any other code, including FAILURE, shows the message
                // as a toast.
                if (code == 10501 || code == 610) {
                    listener.onLatest(msg);
                } else if (code == 200) {
                    new UpgradeDialog(activity, (GameUpgradeInfo) result).show();
                } else {
                    ActivityExt.toast(msg);
                }
            }
        });
    }

    /**
     * Answers 200 with a GameUpgradeInfo, 10501 or 610 when the game is up to date, another code
     * on failure.
     */
    public static void check(final UpgradeProgress<UpgradeInfo> progress) {
        // onStart runs on the caller's thread before the request goes out.
        progress.onStart();
        Request.get().api(UPGRADE_URL).loggable(OperateLog.logger)
                .params("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .params("version_code", String.valueOf(App.versionCode()))
                .params("sdk_version", OperateProvider.getSdkVersion())
                .execute(new AlListener<Response>() {
                    @Override
                    public void onFinished(AlResult<Response> result) {
                        JSONObject json = result.data() == null ? null : result.data().json();
                        // With no response or no JSON body, the answer is FAILURE with the
                        // request-error text and no info.
                        if (json == null) {
                            progress.onFinished(FAILURE, Res.getString(Res.string("m4399_ope_request_error")), null);
                            return;
                        }
                        int code = json.optInt("code");
                        JSONObject info = json.optJSONObject("result");
                        // The server's code and message pass through unchanged; the info is null
                        // whenever "result" is not an object, whatever the code.
                        progress.onFinished(code, json.optString("message"), info == null ? null : new GameUpgradeInfo(info));
                    }
                });
    }

    /**
     * Writes the APK into the SDK's directory, answering onProgress(count, total) as it goes, then
     * onFinished(0) or an error code (the HTTP status, or 3 when the transfer broke).
     */
    public static void download(final GameUpgradeInfo info, final UpgradeProgress<Void> progress) {
        progress.onStart();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                InputStream in = null;
                OutputStream out = null;
                // Holds the outcome: 0 for success, the HTTP status for any answer other than 200,
                // or FAILURE after an exception.
                int code = 0;
                try {
                    File file = info.apkFile();
                    // Creates the upgrade directory under the SDK's main directory before the file
                    // is opened.
                    SdkFileIO.mkdirsIfNeed(file.getParent());
                    conn = (HttpURLConnection) new URL(info.apkUrl()).openConnection();
                    code = conn.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        // 200 maps to 0, so the finish code is 0 only when the whole body was
                        // read.
                        code = 0;
                        // Falls back to the size from the check when the server gives no length;
                        // for example, a reported length of -1 uses apkSizeByte.
                        final long total = conn.getContentLengthLong() > 0 ? conn.getContentLengthLong() : info.apkSizeByte();
                        in = conn.getInputStream();
                        // FileOutputStream truncates an earlier partial file, so each download
                        // starts from byte 0.
                        out = new FileOutputStream(file);
                        byte[] buffer = new byte[BUFFER_SIZE];
                        long count = 0;
                        int size;
                        while ((size = in.read(buffer)) != -1) {
                            out.write(buffer, 0, size);
                            count += size;
                            // Each read takes a fresh final copy for the posted runnable, and
                            // posts one progress update to the main thread.
                            final long written = count;
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    progress.onProgress(written, total);
                                }
                            });
                        }
                    }
                } catch (IOException e) {
                    OperateLog.logger.e("Download {0} failed: {1}", info.apkUrl(), e.getMessage());
                    // Any I/O error, from connecting to writing, ends the download with FAILURE
                    // after the streams are closed.
                    code = FAILURE;
                } finally {
                    SdkIO.close(in);
                    SdkIO.close(out);
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                // finish posts to the main thread. For a non-200 answer the code is that status,
                // for example 404, and the message is the download-failed text.
                finish(progress, code, code == 0 ? "" : Res.getString(Res.string("m4399_ope_upd_download_failed")));
            }
        });
    }

    /**
     * Stage 4 while the APK is checked and written into an install session, stage 5 once the
     * system installer has it.
     */
    public static void install(final GameUpgradeInfo info, final UpgradeProgress<Void> progress) {
        progress.onStart();
        // Stage 4 is reported on the calling thread before the size check.
        progress.onProgress(4L);
        final File file = info.apkFile();
        // The file must match apkSizeByte exactly. For example, with 52428800 expected, a file of
        // 52428000 bytes fails here before any session is created.
        if (file.length() != info.apkSizeByte()) {
            progress.onFinished(FAILURE, Res.getString(Res.string("m4399_ope_upd_install_file_broken")), null);
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Context context = AlContext.appContext();
                PackageInstaller installer = context.getPackageManager().getPackageInstaller();
                InputStream in = null;
                OutputStream out = null;
                try {
                    // A full-install session, so the session carries the whole APK.
                    int sessionId = installer.createSession(
                            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
                    PackageInstaller.Session session = installer.openSession(sessionId);
                    in = new FileInputStream(file);
                    // Writes the whole file under its own name, declaring its length in advance.
                    out = session.openWrite(file.getName(), 0, file.length());
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int size;
                    while ((size = in.read(buffer)) != -1) {
                        out.write(buffer, 0, size);
                    }
                    // fsync makes sure the written bytes are on storage before the session is
                    // committed.
                    session.fsync(out);
                    // The write stream has to be closed before commit; the close in finally then
                    // meets an already closed stream.
                    out.close();
                    // The receiver is registered before commit, so it is already in place for the
                    // status broadcast. RECEIVER_NOT_EXPORTED keeps other apps from sending to it.
                    context.registerReceiver(new ConfirmReceiver(), new IntentFilter(ACTION_INSTALL_STATUS),
                            Context.RECEIVER_NOT_EXPORTED);
                    // Setting this package makes the status intent explicit, so only this app
                    // receives it.
                    Intent status = new Intent(ACTION_INSTALL_STATUS).setPackage(context.getPackageName());
                    // Using the session id as the request code gives each session its own
                    // PendingIntent; FLAG_MUTABLE lets the installer add its status extras.
                    session.commit(PendingIntent.getBroadcast(context, sessionId, status,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
                    session.close();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            progress.onProgress(5L);
                        }
                    });
                    // finish is posted after the stage-5 post, so on the main thread onProgress(5)
                    // comes before onFinished.
                    finish(progress, 0, "");
                } catch (IOException e) {
                    OperateLog.logger.e("Install {0} failed: {1}", file, e.getMessage());
                    // Errors from creating, opening or writing the session end with FAILURE and
                    // the broken-file text.
                    finish(progress, FAILURE, Res.getString(Res.string("m4399_ope_upd_install_file_broken")));
                } finally {
                    SdkIO.close(in);
                    SdkIO.close(out);
                }
            }
        });
    }

    /**
     * Every finish from the worker threads reaches the listener on the main thread with a null
     * result.
     */
    private static void finish(final UpgradeProgress<Void> progress, final int code, final String msg) {
        main.post(new Runnable() {
            @Override
            public void run() {
                progress.onFinished(code, msg, null);
            }
        });
    }

    /**
     * The system asks the user to confirm an install through the intent it sends back.
     */
    private static class ConfirmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregisters on the first status it gets, so each registration handles one broadcast.
            context.unregisterReceiver(this);
            // A missing status reads as STATUS_FAILURE. Only STATUS_PENDING_USER_ACTION is acted
            // on; every other status, success included, is ignored here.
            if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                    == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                // NEW_TASK is added because the intent is started from a receiver's context, not
                // from an activity.
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }
}
