/*
 * An AsyncTask that, on a background thread, lists the .crash files in the directory given as
 * params[0] and POSTs each file's raw bytes to the HTTPS URL in params[1]. Each file whose upload
 * gets HTTP 200 is published as progress, and onProgressUpdate deletes it on the main thread.
 * Files that fail stay on disk for a later run.
 */
package cn.m4399.operate.support.crash;

import android.os.AsyncTask;

import cn.m4399.operate.support.AlContext;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

class CrashUploadTask extends AsyncTask<String, File, Void> {
    /**
     * The file is copied to the request body in 16 KiB chunks.
     */
    private final static int BUFFER_SIZE = 16 * 1024;

    private boolean uploadFile(String url, File file) {
        boolean success = false;
        HttpURLConnection conn = null;
        OutputStream os = null;
        DataInputStream dis = null;
        try {
            conn = openConnection(url);
            os = conn.getOutputStream();
            dis = new DataInputStream(new FileInputStream(file));
            byte[] data = new byte[BUFFER_SIZE];
            int size;
            while ((size = dis.read(data)) != -1) {
                os.write(data, 0, size);
            }
            // Reading the input stream sends the request and waits for the response; for error
            // statuses it throws IOException, so the upload counts as failed.
            conn.getInputStream();

            int code = conn.getResponseCode();
            // Only an exact 200 counts as success; any other code leaves the file in place.
            success = code == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            AlContext.supportLog.v("Upload exception failed: {0}, {1}", url, e.getMessage());
        } finally {
            // Errors while closing are logged and do not change the success result already
            // computed.
            try {
                if (dis != null) {
                    dis.close();
                }
                if (os != null) {
                    try {
                        os.flush();
                    } finally {
                        os.close();
                    }
                }
            } catch (IOException e) {
                AlContext.supportLog.e("Close stream failed: {0}, {1}", url, e.getMessage());
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return success;
    }

    private HttpsURLConnection openConnection(String link) throws IOException {
        URL url = new URL(link);
        // The connection is cast to HTTPS, so the URL is expected to use https.
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        // Connect and read timeouts are each 45 s (45 × 1000 ms).
        conn.setConnectTimeout(45 * 1000);
        conn.setReadTimeout(45 * 1000);
        conn.setRequestProperty("Charset", "UTF-8");
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "text/html");
        conn.setRequestProperty("Cache-Control", "no-cache");
        return conn;
    }

    @Override
    protected Void doInBackground(String... params) {
        File[] files = listCrashFiles(params[0]);
        // listFiles returns null when the directory cannot be read; a missing directory gives an
        // empty array instead.
        if (files == null) return null;

        for (File f : files) {
            if (uploadFile(params[1], f)) {
                // Deletion goes through publishProgress so that it runs in onProgressUpdate rather
                // than on the worker thread.
                publishProgress(f);
            }
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(File... values) {
        // A failed delete is only logged, so that file would be uploaded again on the next run.
        boolean ok = values[0].delete();
        AlContext.supportLog.v("Delete exception record file {0} {1}",
                values[0].getAbsoluteFile(), ok ? "success" : "failed");
    }

    private File[] listCrashFiles(final String crashDir) {
        File dir = new File(crashDir);
        if (!dir.exists()) {
            AlContext.supportLog.v("Parent of exception files not exists: {0}", crashDir);
            return new File[0];
        }

        return dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(CrashInterceptor.CRASH_SUFFIX);
            }
        });
    }
}
