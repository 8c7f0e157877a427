/*
 * Builds one CREATE TABLE statement for the chat_message table from the column-name constants in
 * the nested Columns interface, and runs it when onCreate is called. ChatsContract.ChatMessage
 * implements Columns, so the same names serve as its projection, sort order and required-column
 * list. onUpgrade does nothing, so a version change leaves the existing table as it is.
 */
package com.pelvonia.sdk.chat.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public final class ChatMessageTable {

    public static final String TABLE_CHAT_MESSAGE = "chat_message";



    /**
     * Only MESSAGE_ID carries a constraint (UNIQUE), so SQLite rejects a second row with the same
     * message id. The NOT NULL rule that the contract lists for type, direction and chat jid is
     * not enforced here. Dates are TEXT and sort as text, so "9" sorts after "10".
     */
    private static final String DATABASE_CREATE = "CREATE TABLE "
            + TABLE_CHAT_MESSAGE + "("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + Columns.READED + " INTEGER, "
            + Columns.TYPE + " TEXT, "
            + Columns.CHAT_TYPE + " TEXT, "
            + Columns.DIRECTION + " TEXT, "
            + Columns.CHAT_JID + " TEXT, "
            + Columns.FROM_JID + " TEXT, "
            + Columns.MESSAGE_ID + " TEXT UNIQUE, "
            + Columns.BODY + " TEXT, "
            + Columns.DELIVERY_STATUS + " INTEGER, "

            // local path to Image
            + Columns.LOCAL_IMAGE_PATH + " TEXT, "


            // remote url to the thumbnail of the content
            + Columns.REMOTE_THUMBNAIL_URL + " TEXT, "

            // Thumbnail Image
            + Columns.THUMBNAIL_IMAGE + " TEXT, "

            // remote url to the resource that contains the content
            + Columns.REMOTE_CONTENT_URL + " TEXT, "

            + Columns.SENT_DATE + " TEXT, "
            + Columns.DELIVERED_DATE + " TEXT, "

            + Columns.LATITUDE + " TEXT, "
            + Columns.LONGITUDE + " TEXT, "

            + Columns.CONTACT_NAME + " TEXT, "

            // vCard in simple String format
            + Columns.VCARD + " TEXT  "
            + ");";


    /**
     * Plain CREATE TABLE without IF NOT EXISTS, so running this on a database that already has the
     * table throws.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Empty, so no columns are added or changed when the version goes up.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    /**
     * Every name starts with "message_", which keeps them distinct from ChatTable names such as
     * type and chat_jid when both tables are used in one query.
     */
    public interface Columns {

        public static final String READED = "message_readed";

        public static final String TYPE = "message_type";

        public static final String CHAT_TYPE = "message_chat_type";

        public static final String DIRECTION = "message_direction";

        public static final String CHAT_JID = "message_chat_jid";

        public static final String FROM_JID = "message_from_jid";

        public static final String MESSAGE_ID = "message_id";

        public static final String BODY = "message_body";

        public static final String DELIVERY_STATUS = "message_delivery_status";

        public static final String LOCAL_IMAGE_PATH = "message_image_path";

        public static final String REMOTE_CONTENT_URL = "message_remote_url";

        public static final String REMOTE_THUMBNAIL_URL = "message_remote_thumbnail_url";

        public static final String THUMBNAIL_IMAGE = "message_thumbnail_image";

        public static final String SENT_DATE = "message_sent_date";

        public static final String DELIVERED_DATE = "message_delivered_date";


        /**
         * Latitude and longitude are stored as TEXT, so callers parse them back into numbers
         * themselves.
         */
        public static final String LATITUDE = "message_latitude";
        public static final String LONGITUDE = "message_longitude";
        public static final String CONTACT_NAME = "message_contact_name";
        public static final String VCARD = "message_vcard";

    }




}
