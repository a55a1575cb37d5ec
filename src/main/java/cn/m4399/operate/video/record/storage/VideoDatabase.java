/*
 * Stores video records in one SQLite table inside the app's private "databases" directory,
 * creating the file and the table once in the constructor and keeping the outcome in available.
 * Each operation opens its own connection, runs one statement and closes it again. Writes wrap
 * their statement in a transaction, so a SQLException rolls the change back instead of committing
 * it. The read/write lock guards only the opening of a connection, not the statement that follows,
 * so VideoStorage adds its own lock around every database call. Queries return an empty array
 * rather than null when nothing can be read.
 */
package cn.m4399.operate.video.record.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.m4399.operate.OperateLog;
import cn.m4399.operate.support.AlContext;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class VideoDatabase {
    private final File dbFile;

    /**
     * Fair mode (true) hands the lock to waiting threads in arrival order; readers share it, while
     * a writer excludes everyone, but only while openOrCreateDatabase runs.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();

    private final String tableName;
    private final String orderClause; // Sorting rules of query.
    private final String selectSql;
    private final String insertSql;
    /**
     * False when initTable returned false or threw; every query and write then returns early with
     * no effect.
     */
    private final boolean available; // Database/table has init successfully.

    VideoDatabase(String databaseName, String tableName) {
        // A missing database file is fatal and throws, whereas a failed table setup below is only
        // logged and leaves the object unavailable.
        this.dbFile = createDbFile(databaseName);
        if (this.dbFile == null) {
            throw new SQLException("Create database failed!");
        }

        this.tableName = tableName;
        // The ten placeholders match the ten columns of buildCreateTableSql in declaration order,
        // filled from toBindArgs; OR IGNORE silently skips a row whose key already exists.
        this.insertSql = "INSERT OR IGNORE INTO " + tableName + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        this.selectSql = "SELECT * FROM " + tableName;
        // Newest videos first.
        this.orderClause = "ORDER BY createdAt DESC";

        boolean ok = false;

        try {
            // Catching here lets construction succeed even when the table cannot be created.
            ok = initTable();
        } catch (SQLException e) {
            e.printStackTrace();
            OperateLog.logger.e("Init database error: {0}", e.getMessage());
        }
        this.available = ok;
    }

    /**
     * Returns the existing file or a newly created empty one; returns null when the directory
     * cannot be made or createNewFile throws or returns false.
     */
    private File createDbFile(String filename) {
        File dir = AlContext.appContext().getDir("databases", Context.MODE_PRIVATE);
        boolean mkdir = dir.exists() || dir.mkdirs();
        boolean mkFile = false;
        if (mkdir) {
            File file = new File(dir.getAbsoluteFile() + File.separator + filename);
            if (!file.exists()) {
                try {
                    mkFile = file.createNewFile();
                } catch (IOException e) {
                    OperateLog.logger.e("create file failed {0}", e.getMessage());
                    return null;
                }
                if (mkFile) {
                    return file;
                }
            } else {
                return file;
            }
        }
        return null;
    }

    private boolean initTable() throws SQLException {
        SQLiteDatabase db = openForWrite();
        if (db == null || !db.isOpen() || db.isReadOnly()) {
            return false;
        }

        // Looks the table name up in sqlite_master; the CREATE runs only when no row matches or no
        // cursor comes back, so an existing table is kept as is and its columns are never checked.
        Cursor cursor = db.rawQuery("SELECT DISTINCT tbl_name from sqlite_master WHERE tbl_name = '" + tableName + "'", null);
        String createTableSql = buildCreateTableSql();
        if (cursor != null) {
            if (cursor.getCount() <= 0) {
                db.execSQL(createTableSql);
            }
            cursor.close();
        } else {
            db.execSQL(createTableSql);
        }
        db.close();
        // True whether the table was just created or already existed.
        return true;
    }

    private String buildCreateTableSql() {
        StringBuilder sql = new StringBuilder()
                .append("CREATE TABLE ")
                .append(tableName)
                .append(" (")
                .append("key VARCHAR(32) PRIMARY KEY")
                .append(", type INTEGER")
                .append(", uid VARCHAR(32)")
                .append(", mp4 VARCHAR(128)")
                .append(", duration INTEGER")
                .append(", thumbnail VARCHAR(128)")
                .append(", createdAt INTEGER")
                .append(", updatedAt INTEGER")
                .append(", published INTEGER")
                .append(", origin VARCHAR(32)")
                .append(")");
        return sql.toString();
    }

    VideoModel[] queryByType(int type) {
        // The int is written into the SQL text, e.g. type 1 gives "WHERE type=1".
        return queryVideos("WHERE type=" + type, null);
    }

    VideoModel[] queryAll() {
        // The empty WHERE yields "SELECT * FROM table  ORDER BY createdAt DESC", which is still
        // valid SQL.
        return queryVideos("", null);
    }

    VideoModel findByPath(String mp4) {
        // The path is bound through the placeholder; if several rows share it, the newest one is
        // returned because of the ordering.
        VideoModel[] result = queryVideos("WHERE mp4=?", new String[]{mp4});
        return result.length > 0 ? result[0] : null;
    }

    /**
     * Insert a new video into database.
     */
    void insertVideo(VideoModel video) {
        SQLiteDatabase db = openForWrite();
        if (!available || db == null || !db.isOpen()) {
            return;
        }

        db.beginTransaction();
        try {
            db.execSQL(insertSql, video.toBindArgs());
            OperateLog.logger.v("Add a new VideoModel {0} in TABLE {1}", video, tableName);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Query videos.
     */
    private VideoModel[] queryVideos(String where, String[] whereArgs) {
        VideoModel[] videos = new VideoModel[0];

        SQLiteDatabase db = openForRead();
        if (!available || db == null || !db.isOpen()) {
            return videos;
        }

        // The same array builds the SQL and supplies the three log arguments {0} {1} {2}.
        Object[] args = new Object[]{selectSql, where, orderClause};
        StringBuilder sql = new StringBuilder()
                .append(args[0])
                .append(" ")
                .append(args[1])
                .append(" ")
                .append(args[2]);
        Cursor cursor = db.rawQuery(sql.toString(), whereArgs);

        OperateLog.logger.v("Query Model: {0} {1} {2}", args);
        if (cursor != null) {
            // Sized to the row count and filled from row 0 as moveToNext advances.
            videos = new VideoModel[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); ++i) {
                videos[i] = VideoModel.fromCursor(cursor);
            }
            cursor.close();
        }

        db.close();

        return videos;
    }

    /**
     * Set the type of the video to 0 and refresh its createdAt.
     */
    void markDeleted(String mp4) {
        SQLiteDatabase db = openForWrite();
        if (!available || db == null || !db.isOpen()) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("type", 0);
        // A fresh createdAt moves the row to the front of every createdAt DESC query.
        values.put("createdAt", System.currentTimeMillis());

        db.beginTransaction();
        try {
            // Updates every row with this path; nothing happens if none match.
            db.update(tableName, values, "mp4=?", new String[]{mp4});
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Delete video by its key.
     */
    void deleteVideo(String key) {
        SQLiteDatabase db = openForWrite();
        if (!available || db == null || !db.isOpen()) {
            return;
        }

        db.beginTransaction();
        try {
            OperateLog.logger.v("Delete an VideoModel: {0}", key);
            // Deletes by primary key, so at most one row goes; an unknown key changes nothing.
            db.delete(tableName, "key=?", new String[]{key});
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    private SQLiteDatabase openForRead() {
        SQLiteDatabase db = null;
        readLock.lock();
        try {
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        } catch (SQLException e) {
            e.printStackTrace();
            OperateLog.logger.e("Open database error: {0}", e.getMessage());
        } finally {
            readLock.unlock();
        }
        return db;
    }

    private SQLiteDatabase openForWrite() {
        SQLiteDatabase db = null;
        writeLock.lock();
        try {
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        } catch (SQLException e) {
            OperateLog.logger.e("Open database error: {0}", e.getMessage());
            e.printStackTrace();
        } finally {
            writeLock.unlock();
        }
        return db;
    }
}
