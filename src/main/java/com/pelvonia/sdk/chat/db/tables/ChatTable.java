/*
 * Builds and runs the CREATE TABLE statement for the chat table from the names in the nested
 * Columns interface. ChatsContract.Chat implements Columns, so its projection and URIs use these
 * same names. onUpgrade is empty.
 */
package com.pelvonia.sdk.chat.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public final class ChatTable {

    public static final String TABLE_CHAT = "chat";


    /**
     * DATABASE_CREATE is declared below this method, but it is set when the class loads, before
     * this method can run.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Only JID is NOT NULL, which matches the contract's required columns, so SQLite rejects an
     * insert without chat_jid.
     */
    private static final String DATABASE_CREATE = "CREATE TABLE "
            + TABLE_CHAT + "("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + Columns.TYPE + " TEXT, "
            + Columns.JID + " TEXT NOT NULL, "
            + Columns.NAME + " TEXT, "
            + Columns.AVATAR_URL + " TEXT, "
            + Columns.LAST_MESSAGE_ID + " INTEGER, "
            + Columns.OCCUPANTS + " INTEGER, "
            + Columns.MEMBERS_IDS + " TEXT, "
            + Columns.UNREAD_MESSAGES + " INTEGER, "
            + Columns.CREATED_DATE + " TEXT "
            + ");";

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }


    /**
     * Unlike the message columns, these names have no prefix. AVATAR_URL and CREATED_DATE share
     * their strings with UserTable.
     */
    public interface Columns {

         public static final String JID = "chat_jid";

        public static final String NAME = "name";

        public static final String AVATAR_URL = "avatar_url";

        public static final String TYPE = "type";

        public static final String LAST_MESSAGE_ID = "last_message_id";

        public static final String OCCUPANTS = "occupants";

        public static final String MEMBERS_IDS = "membersIds";

        public static final String UNREAD_MESSAGES = "unread_messages";

        public static final String CREATED_DATE = "created_date";


    }


}
