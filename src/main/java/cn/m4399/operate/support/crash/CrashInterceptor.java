/*
 * Installs itself as the process default uncaught-exception handler and writes a key=value report
 * file for any throwable whose stack trace mentions the SDK package prefix. It then passes the
 * throwable on to the handler that was installed before. init is meant to run at startup: it
 * creates the crash directory under the main directory, chains the previous handler, and outside
 * debug builds starts CrashUploadTask to send report files left from earlier runs. Each report is
 * named by its millisecond timestamp plus a suffix that the upload task also filters on.
 */
package cn.m4399.operate.support.crash;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.support.persist.SdkIO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

public class CrashInterceptor implements Thread.UncaughtExceptionHandler {
    /**
     * Shared with CrashUploadTask, which uploads only files ending in this suffix.
     */
    static final String CRASH_SUFFIX = ".crash";
    private static final String REPORT_URL = "https://api.example/openapiv2/report-index.html";
    private final String crashDir;
    /**
     * Handler that was active before init replaced it; it may be null.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Process-wide cache of the joined ABI list; an empty result is not treated as cached, so it
     * is rebuilt on the next call.
     */
    private static String cachedAbis;
    private static final String SDK_PACKAGE_PREFIX = "cn.m4399";

    private CrashInterceptor(String crashDir, Thread.UncaughtExceptionHandler defaultHandler) {
        this.crashDir = crashDir;
        this.defaultHandler = defaultHandler;
    }

    private String supportedAbis() {
        if (!TextUtils.isEmpty(cachedAbis)) return cachedAbis;

        StringBuilder builder = new StringBuilder();

        String[] abis = Build.SUPPORTED_ABIS;
        // Joins with single spaces and no trailing one: ["arm64-v8a", "armeabi-v7a"] becomes
        // "arm64-v8a armeabi-v7a".
        for (int i = 0; i < abis.length; i++) {
            if (i > 0) {
                builder.append(" ");
                builder.append(abis[i]);
            } else {
                builder.append(abis[i]);
            }
        }

        cachedAbis = builder.toString();
        return cachedAbis;
    }

    public static void init() {
        final String crashDir = AlContext.options().mainDir() +
                File.separator + "crash";

        // If the directory cannot be created, no handler is installed and no upload runs.
        if (!SdkFileIO.mkdirsIfNeed(crashDir)) return;

        CrashInterceptor crashHandler = new CrashInterceptor(
                crashDir,
                Thread.getDefaultUncaughtExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

        if (!AlContext.isDebugBuildType()) {
            // The argument order, directory then URL, matches params[0] and params[1] in
            // CrashUploadTask.doInBackground.
            new CrashUploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    crashDir, REPORT_URL);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The same text drives the SDK filter and becomes the error_msg value.
        String trace = stackTraceText(ex);
        if (containsSdkTrace(trace)) {
            try {
                long time = System.currentTimeMillis();

                AlContext.UserContainer u = AlContext.user();
                AlContext.Options opt = AlContext.options();

                ChainedMap cm = new ChainedMap()
                        // Phone info
                        .chain("device_id", AlContext.properties().deviceId())
                        .chain("device_model", Build.MODEL)
                        .chain("device_model_version", Build.VERSION.RELEASE)
                        .chain("device_plateform_type", "Android")
                        .chain("device_network_type", Device.networkType())
                        .chain("device_abi_list", supportedAbis())

                        // Host app info
                        .chain("app_game_key", opt.appId)
                        .chain("app_version", App.versionName() + "+" + App.versionCode())
                        .chain("app_pkg_name", AlContext.appContext().getPackageName())
                        .chain("app_runtime", App.runtime())

                        // SDK & user info
                        .chain("sdk_name", opt.sdkDisplayName)
                        .chain("sdk_version", opt.sdkVersion)
                        .chain("user_id", u.id())
                        .chain("user_name", u.name())
                        .chain("user_state", u.state())

                        // Error info
                        .chain("error_time", String.valueOf(time))
                        .chain("error_msg", trace);

                // The file name and error_time share one timestamp; false overwrites any file that
                // already has that name.
                FileWriter fw = new FileWriter(crashFilePath(time), false);
                try {
                    // Each entry is formatted with the "%s=%s" pattern and joined by newlines.
                    fw.write(cm.string("%s=%s", "\n"));
                } finally {
                    fw.close();
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                AlContext.supportLog.e("Write trace message failed, {0}", e.getMessage());
            }
        }

        // Forwarded whether or not a report was written, keeping the earlier handler's behaviour.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    private boolean containsSdkTrace(String trace) {
        // Also re-creates the crash directory in case it was removed after init; if that fails, no
        // report is written.
        return trace.contains(SDK_PACKAGE_PREFIX)
                && SdkFileIO.mkdirsIfNeed(crashDir);
    }

    private String crashFilePath(long time) {
        return crashDir + File.separator + time + CRASH_SUFFIX;
    }

    private String stackTraceText(Throwable ex) {
        // 捕获异常信息供缓存文件保存
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        PrintStream printStream = new PrintStream(byteStream);
        try {
            ex.printStackTrace(printStream);
        } finally {
            // The captured text is read from the byte buffer after printStackTrace has written
            // into it.
            SdkIO.close(byteStream);
        }

        return byteStream.toString();
    }
}
