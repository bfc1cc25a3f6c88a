/*
 * Wraps the database from DBAdapter in a process-wide singleton and offers the insert, update,
 * delete and query calls for the upload and attention tables. getInstance builds the single
 * instance on first use and opens a writable handle at once, and every method then works through
 * the shared db field. close releases the helper and clears the singleton, so callers must fetch a
 * new instance through getInstance before using the database again.
 */
package com.velbevel.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.velbevel.data.UploadData;

public class DBHelper {

    private DBAdapter dbAdapter;
    private SQLiteDatabase db;
    private Context context;
    private static DBHelper adapterInstance;

    private DBHelper(Context ctx) {
        this.context = ctx;
        this.dbAdapter = new DBAdapter(context);
    }

    /**
     * Synchronized so two threads cannot both see null and build two helpers. The context is used
     * only on the first call; later calls ignore it.
     */
    public static synchronized DBHelper getInstance(Context ctx) {
        if (adapterInstance == null) {
            adapterInstance = new DBHelper(ctx);
            adapterInstance.openWriteable();
        }
        return adapterInstance;
    }

    /**
     * Both open methods overwrite the shared db field that every query below uses.
     */
    public void openWriteable() throws SQLException {
        db = dbAdapter.getWritableDatabase();
    }

    public void openReadable() throws SQLException {
        db = dbAdapter.getReadableDatabase();
    }

    /**
     * dbAdapter is nulled, so a second close on the same object does nothing.
     */
    public void close() {
        if (dbAdapter != null) {
            dbAdapter.close();
            dbAdapter = null;
            adapterInstance = null;
        }
    }

    /**
     * Returns the new row's _id, or -1 if SQLite rejects the insert, e.g. when a not-null text
     * column such as title or file_path is given null.
     */
    public long insertUpload(String title, long time, String file_path, String remote_file_path, String remote_file_name,
                             int progress, int attach_type, int state) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(DBAdapter.UPLOAD_TITLE, title);
        initialValues.put(DBAdapter.UPLOAD_TIME, time);
        initialValues.put(DBAdapter.UPLOAD_FILE_PATH, file_path);
        initialValues.put(DBAdapter.UPLOAD_REMOTE_FILE_PATH, remote_file_path);
        initialValues.put(DBAdapter.UPLOAD_REMOTE_FILE_NAME, remote_file_name);
        initialValues.put(DBAdapter.UPLOAD_PROGRESS, progress);
        initialValues.put(DBAdapter.UPLOAD_ATTACH_TYPE, attach_type);
        initialValues.put(DBAdapter.UPLOAD_STATE, state);
        return db.insert(DBAdapter.UPLOAD_TABLE_NAME, null, initialValues);
    }

    /**
     * Copies eight UploadData fields in schema order; id, fileSize and uploadTask are not stored.
     */
    public long insertUpload(UploadData uploadData) {
        return insertUpload(uploadData.title, uploadData.time, uploadData.filePath, uploadData.remoteFilePath,
                uploadData.remoteFileName, uploadData.progress, uploadData.attachType, uploadData.state);
    }

    /**
     * An upload counts as finished only when progress is exactly 100; returns true when at least
     * one row was removed.
     */
    public boolean clearFinishUpload() {
        String where = DBAdapter.UPLOAD_PROGRESS + "=100";
        return db.delete(DBAdapter.UPLOAD_TABLE_NAME, where, null) > 0;
    }

    public boolean deleteUpload(long id) {
        // id is a long, so concatenation gives a plain clause such as "_id=42" that needs no bound
        // arguments.
        String where = DBAdapter.UPLOAD_KEY + "=" + id;
        return db.delete(DBAdapter.UPLOAD_TABLE_NAME, where, null) > 0;
    }

    /**
     * Writes state and progress together; the affected-row count is not returned, so an unknown id
     * has no visible effect.
     */
    public void updateState(long id, int state, int progress) {
        ContentValues updateValue = new ContentValues();
        updateValue.put(DBAdapter.UPLOAD_STATE, state);
        updateValue.put(DBAdapter.UPLOAD_PROGRESS, progress);
        String where = DBAdapter.UPLOAD_KEY + "=" + id;
        db.update(DBAdapter.UPLOAD_TABLE_NAME, updateValue, where, null);
    }

    /**
     * Selects only rows with state = STATE_STOP (the clause is "state=1"). Column indexes in the
     * cursor are _id 0 through remote_file_name 5, then progress 6, attach_type 7 and state 8. The
     * caller must close the cursor.
     */
    public Cursor getNotFinish() {
        return db.query(DBAdapter.UPLOAD_TABLE_NAME, new String[]{DBAdapter.UPLOAD_KEY, DBAdapter.UPLOAD_TITLE,
                DBAdapter.UPLOAD_TIME, DBAdapter.UPLOAD_FILE_PATH, DBAdapter.UPLOAD_REMOTE_FILE_PATH,
                DBAdapter.UPLOAD_REMOTE_FILE_NAME, DBAdapter.UPLOAD_PROGRESS, DBAdapter.UPLOAD_ATTACH_TYPE,
                DBAdapter.UPLOAD_STATE}, DBAdapter.UPLOAD_STATE + "=" + DBAdapter.STATE_STOP, null, null, null, null);
    }

    public long insertAttention(String user_id, String att_id) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(DBAdapter.ATTENTION_USER_ID, user_id);
        initialValues.put(DBAdapter.ATTENTION_ATT_ID, att_id);
        return db.insert(DBAdapter.ATTENTION_TABLE_NAME, null, initialValues);
    }

    /**
     * Removes every row matching both ids, so duplicate inserts all go; String.valueOf turns a
     * null id into the text "null".
     */
    public boolean deleteAttention(String user_id, String att_id) {
        String where = DBAdapter.ATTENTION_USER_ID + "=? and " + DBAdapter.ATTENTION_ATT_ID + "=?";
        return db.delete(DBAdapter.ATTENTION_TABLE_NAME, where,
                new String[]{String.valueOf(user_id), String.valueOf(att_id)}) > 0;
    }

    /**
     * Removes every attention row for one user; true when any existed.
     */
    public boolean clearAttention(String user_id) {
        String where = DBAdapter.ATTENTION_USER_ID + "=?";
        return db.delete(DBAdapter.ATTENTION_TABLE_NAME, where, new String[]{String.valueOf(user_id)}) > 0;
    }

    public boolean isAttention(String user_id, String att_id) {
        // _id is unique, so the distinct query returns one row per match and getCount is the
        // number of matching pairs.
        Cursor mCursor = db.query(true, DBAdapter.ATTENTION_TABLE_NAME, new String[]{DBAdapter.ATTENTION_KEY},
                DBAdapter.ATTENTION_USER_ID + "=? and " + DBAdapter.ATTENTION_ATT_ID + "=?",
                new String[]{String.valueOf(user_id), String.valueOf(att_id)}, null, null, null, null);

        // Starting at -1 makes a null cursor report false.
        int count = -1;
        if (mCursor != null) {
            count = mCursor.getCount();
            mCursor.close();
        }
        return count > 0;
    }
}
