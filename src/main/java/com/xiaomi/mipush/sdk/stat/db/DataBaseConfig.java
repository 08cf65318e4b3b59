/*
 * Constants shared by the stat database jobs: the message table's name and schema, its row status
 * values and the database size cap.
 */
package com.xiaomi.mipush.sdk.stat.db;

public class DataBaseConfig {

    /** Database file size in bytes above which DbSizeControlJob cleans up. */
    public static final long MAX_DB_SIZE = 5 * 1024 * 1024;

    public static final String TABLE_NAME = "message";

    /**
     * New rows start at 0 through the column default, MessageQueryJob moves them to 1 while
     * sending and to 2 once the upload succeeds.
     */
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_UPLOADING = 1;
    public static final int STATUS_UPLOADED = 2;

    /**
     * DbManager runs this before every job, so each job can assume the table exists, and IF NOT
     * EXISTS makes the repeat harmless.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT, status INTEGER DEFAULT 0,"
        + " uploadTimestamp INTEGER DEFAULT 0)";
}
