/*
 * An immutable record of one recording that moves between memory and SQLite. The public
 * constructor stamps a fresh entry, toBindArgs flattens it into statement arguments, and
 * fromCursor rebuilds it from a query row by column name. Both conversions carry the same ten
 * values, and toBindArgs relies on the table's columns being in its own order.
 */
package cn.m4399.operate.video.record.storage;

import android.database.Cursor;

import java.util.UUID;

/**
 * One recorded video: a row of the table VideoDatabase creates.
 */
public class VideoModel {
    /**
     * For new records, 32 hex characters: a random UUID with its four dashes removed.
     */
    public final String key;
    public final int type;
    public final String uid;
    public final String mp4;
    public final long duration;
    public final String thumbnail;
    public final long createdAt;
    public final long updatedAt;
    public final boolean published;
    public final String origin;

    private VideoModel(String key, int type, String uid, String mp4, long duration, String thumbnail,
                       long createdAt, long updatedAt, boolean published, String origin) {
        this.key = key;
        this.type = type;
        this.uid = uid;
        this.mp4 = mp4;
        this.duration = duration;
        this.thumbnail = thumbnail;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.published = published;
        this.origin = origin;
    }

    /**
     * A new, unpublished video recorded now.
     *
     * @param duration milliseconds
     */
    public VideoModel(String mp4, String thumbnail, long duration, int type, String uid) {
        // The two timestamps read the clock separately, so createdAt and updatedAt can differ by a
        // millisecond. New records start unpublished with an empty origin.
        this(UUID.randomUUID().toString().replace("-", ""), type, uid, mp4, duration, thumbnail,
                System.currentTimeMillis(), System.currentTimeMillis(), false, "");
    }

    /**
     * The values in the table's column order.
     */
    Object[] toBindArgs() {
        // published is written as 1 or 0 because SQLite has no boolean type; fromCursor maps any
        // non-zero value back to true.
        return new Object[]{this.key, this.type, this.uid, this.mp4, this.duration, this.thumbnail,
                this.createdAt, this.updatedAt, this.published ? 1 : 0, this.origin};
    }

    static VideoModel fromCursor(Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException for a missing column, so a query
        // must select all ten columns by these names.
        return new VideoModel(
                cursor.getString(cursor.getColumnIndexOrThrow("key")),
                cursor.getInt(cursor.getColumnIndexOrThrow("type")),
                cursor.getString(cursor.getColumnIndexOrThrow("uid")),
                cursor.getString(cursor.getColumnIndexOrThrow("mp4")),
                cursor.getLong(cursor.getColumnIndexOrThrow("duration")),
                cursor.getString(cursor.getColumnIndexOrThrow("thumbnail")),
                cursor.getLong(cursor.getColumnIndexOrThrow("createdAt")),
                cursor.getLong(cursor.getColumnIndexOrThrow("updatedAt")),
                cursor.getInt(cursor.getColumnIndexOrThrow("published")) != 0,
                cursor.getString(cursor.getColumnIndexOrThrow("origin")));
    }

    @Override
    public String toString() {
        return "VideoModel{key=" + this.key + ", type=" + this.type + ", uid=" + this.uid + ", mp4=" + this.mp4
                + ", duration=" + this.duration + ", thumbnail=" + this.thumbnail + ", createdAt=" + this.createdAt
                + ", updatedAt=" + this.updatedAt + ", published=" + this.published + ", origin=" + this.origin + "}";
    }
}
