package cn.m4399.operate.video.record.container;

/**
 * How the screen is recorded.
 */
public class RecordContainer {
    /**
     * A quality-2 recording is a clip of fixed length.
     */
    private static final int QUALITY_2_SECONDS = 15;

    /**
     * Length in seconds of a quality-2 recording.
     */
    public static int durationSeconds() {
        return QUALITY_2_SECONDS;
    }
}
