/*
 * Defines the SQLite schema of the local database: an upload table and an attention table, whose
 * column names are public constants that DBHelper uses to build its queries. SQLiteOpenHelper
 * calls onCreate the first time the database file is opened, running the two CREATE statements
 * produced by the private builders. onUpgrade drops both tables and recreates them, so raising
 * DATABASE_VERSION discards every stored upload and attention row.
 */
package com.velbevel.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBAdapter extends SQLiteOpenHelper {

    // Database Version && Name
    public final static int DATABASE_VERSION = 1;
    public final static String DATABASE_NAME = "1tie";

    // Table Name
    public final static String UPLOAD_TABLE_NAME = "upload";
    public final static String ATTENTION_TABLE_NAME = "attention";

    // State
    public final static int STATE_NORMAL = 0;
    /**
     * Both state values go into the upload state column, whose default of 0 equals STATE_NORMAL;
     * DBHelper.getNotFinish selects only rows equal to STATE_STOP.
     */
    public final static int STATE_STOP = 1;

    // Comon Column
    public final static String ATTENTION_KEY = "_id";

    // Upload Column
    public final static String UPLOAD_KEY = "_id";
    public final static String UPLOAD_TITLE = "title";
    public final static String UPLOAD_TIME = "time";
    public final static String UPLOAD_FILE_PATH = "file_path";
    public final static String UPLOAD_REMOTE_FILE_PATH = "remote_file_path";
    public final static String UPLOAD_REMOTE_FILE_NAME = "remote_file_name";
    public final static String UPLOAD_PROGRESS = "progress";
    public final static String UPLOAD_ATTACH_TYPE = "attach_type";
    public final static String UPLOAD_STATE = "state";

    public final static String ATTENTION_USER_ID = "user_id";
    public final static String ATTENTION_ATT_ID = "att_id";

    // Sqls
    public final static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS ";
    /**
     * Both prefixes end in a space so a table name can be appended directly, e.g. "DROP TABLE IF
     * EXISTS upload".
     */
    public final static String DROP_TABLE = "DROP TABLE IF EXISTS ";

    /**
     * No cursor factory is passed, so SQLite's default cursor is used; the file is only opened
     * when a readable or writable handle is requested.
     */
    public DBAdapter(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createUploadSQL());
        db.execSQL(createAttentionSQL());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops come first because both CREATE statements use IF NOT EXISTS and would otherwise
        // leave the old tables untouched; all existing rows are lost.
        db.execSQL(DROP_TABLE + UPLOAD_TABLE_NAME);
        db.execSQL(DROP_TABLE + ATTENTION_TABLE_NAME);
        onCreate(db);
    }

    private String createUploadSQL() {
        StringBuilder sql_builder = new StringBuilder();
        // Builds "CREATE TABLE IF NOT EXISTS upload(_id integer primary key autoincrement,title
        // text not null,...,attach_type integer default 0)"; every column but the last ends with a
        // comma.
        sql_builder.append(CREATE_TABLE).append(UPLOAD_TABLE_NAME).append("(");
        // With autoincrement SQLite never reuses an _id, so the value insertUpload returns keeps
        // naming that row for deleteUpload and updateState.
        sql_builder.append(UPLOAD_KEY).append(" integer primary key autoincrement,");
        sql_builder.append(UPLOAD_TITLE).append(" text not null,");
        sql_builder.append(UPLOAD_TIME).append(" integer default 0,");
        sql_builder.append(UPLOAD_FILE_PATH).append(" text not null,");
        sql_builder.append(UPLOAD_REMOTE_FILE_PATH).append(" text not null,");
        sql_builder.append(UPLOAD_REMOTE_FILE_NAME).append(" text not null,");
        sql_builder.append(UPLOAD_PROGRESS).append(" integer default 0,");
        sql_builder.append(UPLOAD_STATE).append(" integer default 0,");
        sql_builder.append(UPLOAD_ATTACH_TYPE).append(" integer default 0");
        sql_builder.append(")");
        return sql_builder.toString();
    }

    private String createAttentionSQL() {
        StringBuilder sql_builder = new StringBuilder();
        sql_builder.append(CREATE_TABLE).append(ATTENTION_TABLE_NAME).append("(");
        // No unique constraint covers user_id and att_id together, so inserting the same pair
        // twice stores two rows.
        sql_builder.append(ATTENTION_KEY).append(" integer primary key autoincrement,");
        sql_builder.append(ATTENTION_USER_ID).append(" text not null,");
        sql_builder.append(ATTENTION_ATT_ID).append(" text not null");
        sql_builder.append(")");
        return sql_builder.toString();
    }
}
