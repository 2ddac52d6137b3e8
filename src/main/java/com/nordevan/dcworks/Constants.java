/*
 * Holds shared constant values: SQLite table and column names, activity request codes, storage
 * folder paths, JSON container keys, broadcast action strings and intent extra keys.
 */
package com.nordevan.dcworks;

public class Constants {

    public static final String STORED_TRANSACTIONS_TABLE_NAME = "DCWorksCachedTransactions";

    public static final String DEVICE_USERS_TABLE_NAME = "DCWorks_Users";

    /**
     * Request codes are consecutive and distinct, so results for taking a photo and picking a file
     * can be told apart.
     */
    public static final int TAKE_PHOTO_CODE = 46785543;
    public static final int PICK_FILE_CODE = 46785544;

    /**
     * Column names used for row update time and row status.
     */
    public static final String TABLE_UPDATE_COLUMN = "RTTime";
    public static final String TABLE_STATUS_COLUMN = "RTStatus";

    /**
     * Paths begin and end with a slash, so they can be joined between a base path and a file name
     * without adding separators.
     */
    public static final String APPS_JSON_DIRECTORY = "/suite/applets/";
    public static final String SUITE_DIRECTORY = "/suite/";
    public static final String SUITE_IMAGES_DIRECTORY = "/suite/images/";
    public static final String SUITE_AUDIO_DIRECTORY = "/suite/audio/";
    public static final String SUITE_VIDEOS_DIRECTORY = "/suite/videos/";
    public static final String APPS_JSON_CONTAINER = "apps";
    public static final String SUITES_JSON_CONTAINER = "appsuites";

    public static final String IMAGES_CONTAINER = "images";
    public static final String VIDEOS_CONTAINER = "videos";

    /**
     * Broadcast action strings are prefixed with the package name.
     */
    public static final String ACTION_DB_UPDATED = "com.nordevan.dcworks.DB_CHANGED";
    public static final String ACTION_DB_ADDED = "com.nordevan.dcworks.DB_ADDED";
    public static final String ACTION_DB_ROW_DELETED = "com.nordevan.dcworks.DB_ROW_DELETED";
    public static final String ACTION_DB_BATCH_DELETED = "com.nordevan.dcworks.DB_BATCH_DELETED";

    public static final String ACTION_DB_BATCH_DELETED_WITHKEY = "com.nordevan.dcworks.DB_BATCH_DELETED_WITHKEY";
    public static final String ACTION_SYNC_RECORDS = "com.nordevan.dcworks.ACTION_SYNC_RECORDS";
    public static final String ACTION_TABLES_CHANGED = "com.nordevan.dcworks.ACTION_TABLES_CHANGED";

    public static final String ACTION_UNENROLLED = "com.nordevan.dcworks.ACTION_UNENROLLED";
    public static final String ACTION_CHECK_FOR_UPDATES = "com.nordevan.dcworks.ACTION_CHECK_FOR_UPDATES";

    /**
     * Keys for the extras that go with the actions above.
     */
    public static final String EXTRA_TABLE_ROW = "TABLE_ROW";
    public static final String EXTRA_TABLE_KEY = "TABLE_KEY";
    public static final String EXTRA_TABLE_NAME = "TABLE_NAME";

    /**
     * Has the same value as BuildConfig.APPLICATION_ID.
     */
    public static final String PACKAGE_NAME = "com.nordevan.dcworks";
}
