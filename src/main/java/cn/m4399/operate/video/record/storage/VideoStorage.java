/*
 * Manages recorded videos as files in an "op_video" folder under the app's external files
 * directory and as rows in VideoDatabase. A recorder gets a timestamp-named .mp4 path from
 * prepareVideoFile or createVideoPath. generateThumbnail then reads the duration and an early
 * frame on the AsyncTask thread pool, writes a JPEG beside the video and inserts the VideoModel
 * row. Every database call is serialized through the static storageLock, which all instances
 * share. markVideoDeleted moves a video to type 0, which getVideosOfType0 lists.
 */
package cn.m4399.operate.video.record.storage;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import cn.m4399.operate.OperateLog;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.video.record.container.RecordContainer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class VideoStorage {
    private static final String DEFAULT_DIR_NAME = "op_video";
    private static final String VIDEO_SUFFIX = ".mp4";
    private static final String tableName = DEFAULT_DIR_NAME;
    private static final String databaseName = "OpVideo.db";
    private static final Object storageLock = new Object();

    /**
     * Only the path is computed here; the directory is made later by ensureVideoDir or
     * prepareVideoFile(true).
     */
    private final String videoDir = SdkFileIO.join(
            AlContext.appContext().getExternalFilesDir(null).getAbsolutePath(),
            DEFAULT_DIR_NAME);
    /**
     * Construction throws SQLException when the database file cannot be created.
     */
    private final VideoDatabase recordDatabase = new VideoDatabase(databaseName, tableName);

    /**
     * Last path created by prepareVideoFile(true); prepareVideoFile(false) returns it, and it is
     * null until a file has been created.
     */
    private String currentVideoPath;

    public String createVideoPath() {
        // For current millis 123456 this gives ".../op_video/123456.mp4"; neither the directory
        // nor the file is created.
        return SdkFileIO.join(videoDir, System.currentTimeMillis() + VIDEO_SUFFIX);
    }

    public boolean fileExists(VideoModel video) {
        return new File(video.mp4).exists();
    }

    public VideoModel getFirstVideo() {
        synchronized (storageLock) {
            VideoModel[] videos = recordDatabase.queryAll();
            // The newest video, since queryAll orders by createdAt descending.
            return videos.length > 0 ? videos[0] : null;
        }
    }

    public VideoModel[] getVideosOfType0() {
        synchronized (storageLock) {
            return recordDatabase.queryByType(0);
        }
    }

    public String ensureVideoDir() {
        SdkFileIO.mkdirsIfNeed(videoDir);
        return videoDir;
    }

    public String prepareVideoFile(boolean create) {
        if (create) {
            if (SdkFileIO.mkdirs(videoDir)) {
                currentVideoPath = SdkFileIO.join(videoDir, System.currentTimeMillis() + VIDEO_SUFFIX);
                boolean created = true;
                try {
                    created = new File(currentVideoPath).createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (created) {
                    OperateLog.logger.v("use video file: {0}", currentVideoPath);
                    return currentVideoPath;
                }
            }
            return null;
        }
        return currentVideoPath;
    }

    public void markVideoDeleted(String mp4) {
        synchronized (storageLock) {
            recordDatabase.markDeleted(mp4);
        }
    }

    public VideoModel[] getVideosOfType1() {
        synchronized (storageLock) {
            return recordDatabase.queryByType(1);
        }
    }

    public void generateThumbnail(String mp4, int videoQuality) {
        // The quality travels as a String because the task's parameters are a String varargs
        // array; doInBackground parses it back.
        new ThumbnailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mp4, String.valueOf(videoQuality));
    }

    void insertVideo(VideoModel video) {
        synchronized (storageLock) {
            recordDatabase.insertVideo(video);
        }
    }

    public void removeVideo(VideoModel video, boolean rm) {
        // With rm true the video and thumbnail files are deleted first; the row is removed either
        // way.
        if (rm) {
            SdkFileIO.rm(video.mp4);
            SdkFileIO.rm(video.thumbnail);
        }
        synchronized (storageLock) {
            recordDatabase.deleteVideo(video.key);
        }
    }

    public VideoModel getVideoByPath(String mp4) {
        synchronized (storageLock) {
            return recordDatabase.findByPath(mp4);
        }
    }

    /**
     * Format duration of video, determine the display method by its length.
     *
     * <ul>
     *     <li>duration >= 3600000ms: return the format [x:xx:xx].</li>
     *     <li>duration < 3600000ms: return the format [xx:xx].</li>
     * </ul>
     */
    public String formatDuration(long millis) {
        // Rounds to whole seconds before splitting: 3725400 ms gives 3725 s, so h=1, m=2, s=5 and
        // "1:02:05"; 59600 ms rounds to 60 s and gives "01:00".
        long duration = Math.round(millis / 1000f);
        long s = duration % 60;
        long m = (duration % (60 * 60) / 60);
        long h = (duration / (60 * 60));

        return h <= 0 ?
                String.format(Locale.CHINA, "%02d:%02d", m, s) :
                String.format(Locale.CHINA, "%d:%02d:%02d", h, m, s);
    }

    private class ThumbnailTask extends AsyncTask<String, Void, Void> {
        private static final int MAX_FRAME_TRIES = 5;
        /**
         * Frame times are in microseconds, so the tries ask for frames at 0, 0.5, 1.0, 1.5 and 2.0
         * seconds.
         */
        private static final int FRAME_STEP_US = 500000;

        @Override
        protected Void doInBackground(String... args) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                String mp4 = args[0];
                retriever.setDataSource(mp4);
                int videoQuality = Integer.parseInt(args[1]);

                long duration = 0;
                // Quality 2 takes the duration from RecordContainer rather than from the file, and
                // the row is stored with type 0; any other quality value becomes the row's type
                // unchanged.
                if (videoQuality == 2) {
                    duration = RecordContainer.durationSeconds() * 1000L;
                    videoQuality = 0;
                } else {
                    String durationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // A missing or non-numeric duration throws; the catch below then skips the
                    // insert.
                    duration = Long.parseLong(durationString);
                }

                // A duration of zero or less inserts no row at all.
                if (duration > 0) {
                    Bitmap bitmap = null;
                    // Try up to MAX_FRAME_TRIES frames until one can be decoded.
                    for (int tries = 0; tries < MAX_FRAME_TRIES; tries++) {
                        bitmap = retriever.getFrameAtTime(tries * FRAME_STEP_US,
                                MediaMetadataRetriever.OPTION_CLOSEST);
                        if (bitmap != null) {
                            break;
                        }
                    }
                    // The bitmap may still be null after all five tries; the row is then saved
                    // without a thumbnail.
                    saveThumbnail(mp4, duration, videoQuality, bitmap);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        private void saveThumbnail(String mp4, long duration, int type, Bitmap bitmap) {
            String thumbnail = "";
            if (bitmap != null) {
                try {
                    // Every ".mp4" in the path is replaced, e.g. ".../123456.mp4" becomes
                    // ".../123456-thumbnail.jpg".
                    thumbnail = mp4.replace(VIDEO_SUFFIX, "-thumbnail.jpg");
                    File f = new File(thumbnail);

                    FileOutputStream fos = new FileOutputStream(f);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                    fos.flush();
                    fos.close();

                    OperateLog.logger.v("write thumbnail {0} success", thumbnail);
                } catch (IOException e) {
                    e.printStackTrace();
                    // An empty thumbnail is stored when writing fails, and the record is still
                    // inserted.
                    thumbnail = "";
                }
            }

            // Runs on the background thread and goes through storageLock; because the insert uses
            // OR IGNORE, a row with an existing key leaves the stored record unchanged.
            insertVideo(new VideoModel(mp4, thumbnail, duration, type,
                    OperateProvider.getInstance().getUser().uid));
        }
    }
}
