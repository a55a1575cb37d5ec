/*
 * Exercises VideoStorage's list of recordings. prepareVideoFile gives an mp4 path, and
 * generateThumbnail reads that file's duration and first frame through MediaMetadataRetriever,
 * shadowed here with per-path metadata. The tests then check that a row is stored and a thumbnail
 * is written, and read them back by type, by path and as the newest video. setUp makes AsyncTask
 * work run inline, so the row exists by the time generateThumbnail returns. The clock is advanced
 * between steps so each recording, and each deletion, gets a later time than the one before.
 */
package cn.m4399.operate.video.record.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import cn.m4399.operate.TestSupport;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class VideoStorageTest {
    private VideoStorage storage;

    @Before
    public void setUp() {
        TestSupport.startSdk();
        OperateProvider.getInstance().setUser(new UserModel("1001", "Player", "access-1"));
        // The thumbnail task runs at once, in the test's thread.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        this.storage = new VideoStorage();
    }

    /**
     * Records a new file that the device's decoder reads with this duration and, when given, a
     * first frame; then has its thumbnail made.
     */
    private String record(String durationMs, boolean frame, int quality) {
        // Five milliseconds per recording gives each file a later time than the previous one,
        // which the newest-first checks rely on.
        ShadowSystemClock.advanceBy(Duration.ofMillis(5));
        String mp4 = this.storage.prepareVideoFile(true);
        // The shadow answers by path, so this duration belongs to this file only.
        ShadowMediaMetadataRetriever.addMetadata(mp4, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        if (frame) {
            // A 4x4 bitmap at time 0 serves as the first frame; without it the decoder has no
            // frame to give.
            ShadowMediaMetadataRetriever.addFrame(mp4, 0, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        }
        this.storage.generateThumbnail(mp4, quality);
        return mp4;
    }

    @Test
    public void recordedVideoIsListedWithItsThumbnail() {
        // Records an 8000 ms video at quality 1 with a first frame.
        String mp4 = record("8000", true, 1);

        VideoModel[] videos = this.storage.getVideosOfType1();
        assertEquals(1, videos.length);
        VideoModel video = videos[0];
        assertEquals(mp4, video.mp4);
        assertEquals(8000, video.duration);
        assertEquals("1001", video.uid);
        // The test expects a 32-character key, the recording user's id, and a thumbnail path that
        // is the mp4 path with "-thumbnail.jpg" in place of ".mp4".
        assertEquals(32, video.key.length());
        assertEquals(mp4.replace(".mp4", "-thumbnail.jpg"), video.thumbnail);
        assertTrue(new File(video.thumbnail).length() > 0);
        assertEquals(video.key, this.storage.getVideoByPath(mp4).key);
        assertEquals(video.key, this.storage.getFirstVideo().key);
    }

    @Test
    public void quality2TakesTheRecordingLengthAndIsStoredAsType0() {
        record("9000", true, 2);

        VideoModel[] videos = this.storage.getVideosOfType0();
        assertEquals(1, videos.length);
        // At quality 2 the stored duration is expected to be 15000 rather than the decoded 9000,
        // and the row is expected under type 0 rather than type 1.
        assertEquals(15000, videos[0].duration);
        assertEquals(0, this.storage.getVideosOfType1().length);
    }

    @Test
    public void zeroDurationStoresNothingAndNoFrameStoresNoThumbnail() {
        // A decoded duration of 0 leaves no row at all.
        record("0", true, 1);
        assertNull(this.storage.getFirstVideo());

        String mp4 = record("3000", false, 1);
        // Without a frame the row is still stored, but its thumbnail is an empty string.
        assertEquals("", this.storage.getVideoByPath(mp4).thumbnail);
    }

    @Test
    public void deletedVideoTurnsType0AndNewest() {
        String older = record("1000", true, 1);
        String newer = record("2000", true, 1);
        assertEquals(newer, this.storage.getFirstVideo().mp4);

        // Advancing the clock first puts the deletion after the newer recording, so the deleted
        // video is expected to become the first one and move to type 0.
        ShadowSystemClock.advanceBy(Duration.ofMillis(5));
        this.storage.markVideoDeleted(older);

        assertEquals(older, this.storage.getFirstVideo().mp4);
        assertEquals(older, this.storage.getVideosOfType0()[0].mp4);
        assertEquals(newer, this.storage.getVideosOfType1()[0].mp4);
    }

    @Test
    public void removeDropsTheRowAndTheFilesOnlyWithRm() {
        VideoModel kept = this.storage.getVideoByPath(record("1000", true, 1));
        VideoModel removed = this.storage.getVideoByPath(record("2000", true, 1));

        // Both rows go, but only the call with true deletes the mp4 and its thumbnail file.
        this.storage.removeVideo(kept, false);
        this.storage.removeVideo(removed, true);

        assertNull(this.storage.getFirstVideo());
        assertTrue(this.storage.fileExists(kept));
        assertTrue(new File(kept.thumbnail).exists());
        assertFalse(this.storage.fileExists(removed));
        assertFalse(new File(removed.thumbnail).exists());
    }

    @Test
    public void durationIsRoundedToSecondsAndShowsHoursOnlyWhenThereAreAny() {
        // 59500 ms rounds to 60 s, which gives "01:00"; 3725000 ms is 3725 s, that is 1 h 2 min 5
        // s, which gives "1:02:05" with the hour shown.
        assertEquals("01:00", this.storage.formatDuration(59500));
        assertEquals("1:02:05", this.storage.formatDuration(3725000));
    }
}
