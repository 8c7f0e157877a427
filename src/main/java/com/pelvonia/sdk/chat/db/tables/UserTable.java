/*
 * Holds the SQL that creates the user table, which onCreate runs, and the column names that
 * UsersContract.User takes in through Columns for its projection, sort order and required-column
 * list. onUpgrade is empty, so the schema stays as first created.
 */
package com.pelvonia.sdk.chat.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public final class UserTable {

    /**
     * The table has no NOT NULL or UNIQUE constraints. Phone and JID, listed as required by the
     * contract, are not enforced here, and the same jid can appear on many rows.
     */
    public static final String TABLE_USER = "user";

    /**
     * SQL Statement to create the "user" table.
     */
    private static final String DATABASE_CREATE = "CREATE TABLE "
            + TABLE_USER + "("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + Columns.CONTACT_ID + " INTEGER, "
            + Columns.RAW_CONTACT_ID + " INTEGER, "
            + Columns.PHONEBOOK_NAME + " TEXT, "
            + Columns.CALLING_CODE + " INTEGER, "
            + Columns.ALIAS_NAME + " TEXT, "
            + Columns.PHONE + " TEXT, "
            + Columns.JID + " TEXT, "
            + Columns.AVATAR_URL + " TEXT, "
            + Columns.AVATAR_THUMBNAIL_URL + " TEXT, "
            + Columns.MODIFIED_DATE + " TEXT, "
            + Columns.CREATED_DATE + " TEXT  "
            + ");";


    /**
     * Throws if the table already exists, since the statement has no IF NOT EXISTS.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }


    /**
     * No statements are run, whatever the old and new version numbers are.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }



    public interface Columns {

        public static final String CONTACT_ID = "contact_id";

        public static final String RAW_CONTACT_ID = "raw_contact_id";

        public static final String PHONEBOOK_NAME = "phonebook_name";

        public static final String ALIAS_NAME = "alias_name";

        public static final String PHONE = "phone";

        public static final String JID = "jid";

        public static final String AVATAR_URL = "avatar_url";

        /**
         * The column string is "avatar_thumbnail", not the constant's own name.
         */
        public static final String AVATAR_THUMBNAIL_URL = "avatar_thumbnail";

        public static final String MODIFIED_DATE = "modified_date";

        public static final String CREATED_DATE = "created_date";

        /**
         * Stored in an INTEGER column, so text such as "007" is kept as 7 and its leading zeros
         * are lost.
         */
        public static final String CALLING_CODE = "calling_code";

    }




}
