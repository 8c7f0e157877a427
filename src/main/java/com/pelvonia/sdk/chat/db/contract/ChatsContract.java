package com.pelvonia.sdk.chat.db.contract;

import android.content.UriMatcher;
import android.net.Uri;
import android.provider.BaseColumns;

import com.pelvonia.sdk.chat.db.tables.ChatMessageTable;
import com.pelvonia.sdk.chat.db.tables.ChatTable;

import java.util.Arrays;
import java.util.List;

/**
 * Contract for the chat and chat message tables. It holds the provider authority, content URIs,
 * matcher codes, MIME types and projections that callers and the provider share.
 */
public class ChatsContract {


    /**
     * The authority for the chats contracts
     */
    public static String AUTHORITY = "ChatsProvider";


    /**
     * The content:// style URL for this provider.
     * Inicially has a default value but should be replaced
     * for the specific authority of an host application
     * through setAuthority()
     */
    private static Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Must stay below AUTHORITY. Static fields initialise in textual order and AUTHORITY is not a
     * constant, so if moved above it the matcher would be built with a null authority.
     */
    public static UriMatcher URI_MATCHER = buildUriMatcher();

    private ChatsContract() {
    }


    /**
     * Order matters here. AUTHORITY is assigned first because buildUriMatcher reads it, and
     * BASE_URI is rebuilt before the Chat URIs derived from it. URIs or matchers read before this
     * call carry the default authority.
     */
    public static void setAuthority(String authority) {
        AUTHORITY = authority;
        BASE_URI = Uri.parse("content://" + AUTHORITY);
        URI_MATCHER = buildUriMatcher();

        Chat.CONTENT_URI = BASE_URI.buildUpon().appendPath(Chat.PATH).build();
        Chat.CONTENT_URI_WITH_MESSAGES_INFO = BASE_URI.buildUpon().appendPath(Chat.PATH_WITH_MESSAGES_INFO).build();
        Chat.CONTENT_URI_REMOVE_TABLE = BASE_URI.buildUpon().appendPath(Chat.PATH_REMOVE_TABLE).build();
    }

    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);


        matcher.addURI(AUTHORITY, Chat.PATH, Chat.PATH_CODE);
        matcher.addURI(AUTHORITY, Chat.PATH_FOR_ID, Chat.PATH_FOR_ID_CODE);
        matcher.addURI(AUTHORITY, Chat.PATH_WITH_MESSAGES_INFO, Chat.PATH_WITH_MESSAGES_INFO_CODE);
        matcher.addURI(AUTHORITY, Chat.PATH_REMOVE_TABLE, Chat.PATH_REMOVE_TABLE_CODE);

        matcher.addURI(AUTHORITY, ChatMessage.PATH, ChatMessage.PATH_CODE);
        matcher.addURI(AUTHORITY, ChatMessage.PATH_FOR_ID, ChatMessage.PATH_FOR_ID_CODE);
        matcher.addURI(AUTHORITY, ChatMessage.PATH_FOR_FLAG_AS_READ, ChatMessage.PATH_FOR_FLAG_AS_READ_CODE);

        return matcher;
    }





    public static final class Chat implements BaseColumns, ChatTable.Columns {

        public static final String TABLE_NAME = "chat";

        public static final String PATH = "chats";
        /**
         * The # wildcard matches only a numeric path segment, so chats/abc does not match this
         * pattern.
         */
        public static final String PATH_FOR_ID = "chats/#";
        public static final String PATH_WITH_MESSAGES_INFO = "chatsAndMessages";
        public static final String PATH_REMOVE_TABLE = "removeChatTable";


        /**
         * Kept apart from ChatMessage's 11 to 13 because both sets share the matcher above.
         */
        public static final int PATH_CODE = 1;
        public static final int PATH_FOR_ID_CODE = 2;
        public static final int PATH_WITH_MESSAGES_INFO_CODE = 3;
        public static final int PATH_REMOVE_TABLE_CODE = 4;



        /**
         * The content:// style URL for this table.
         * Inicially has a default value but should be replaced
         * for the specific authority of an host application
         * through setAuthority()
         */
        public static Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(PATH).build();
        /**
         * Not final, so setAuthority can rebuild them with the host authority.
         */
        public static Uri CONTENT_URI_WITH_MESSAGES_INFO = BASE_URI.buildUpon().appendPath(PATH_WITH_MESSAGES_INFO).build();
        public static Uri CONTENT_URI_REMOVE_TABLE = BASE_URI.buildUpon().appendPath(PATH_REMOVE_TABLE).build();


        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of chats.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.pelvonia.sdk.chat";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single chat.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.pelvonia.sdk.chat";


        /**
         * The default sort order
         */
        public static final String DEFAULT_SORT_ORDER = _ID + " DESC";


        /**
         * A projection of all columns
         * in the chat table.
         */
        public static final String[] ALL_COLUMNS = new String[]{
                Chat._ID,
                ChatTable.Columns.JID,
                ChatTable.Columns.NAME,
                ChatTable.Columns.AVATAR_URL,
                ChatTable.Columns.TYPE,
                ChatTable.Columns.OCCUPANTS,
                ChatTable.Columns.MEMBERS_IDS,
                ChatTable.Columns.UNREAD_MESSAGES,
                ChatTable.Columns.LAST_MESSAGE_ID,
                ChatTable.Columns.CREATED_DATE
        };


        /**
         *
         * @return a list of all columns that cannot be null for create new records
         */
        public static List<String> getRequiredColumns(){
            // Matches the NOT NULL constraint on the chat_jid column in ChatTable.
            return Arrays.asList(ChatTable.Columns.JID);
        }

    }




    public static final class ChatMessage implements BaseColumns, ChatMessageTable.Columns {

        public static final String TABLE_NAME = "chat_message";

        public static final String PATH = "chat_messages";
        public static final String PATH_FOR_ID = "chat_messages/#";
        public static final String PATH_FOR_FLAG_AS_READ = "set_readed_messages";


        public static final int PATH_CODE = 11;
        public static final int PATH_FOR_ID_CODE = 12;
        public static final int PATH_FOR_FLAG_AS_READ_CODE = 13;



        /**
         * These are final and built from BASE_URI when this class is first loaded, so they carry
         * whatever authority was set at that moment.
         */
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(PATH).build();
        public static final Uri CONTENT_URI_FOR_FLAG_AS_READ = BASE_URI.buildUpon().appendPath(PATH_FOR_FLAG_AS_READ).build();


        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of chat messages.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.pelvonia.sdk.chat_message";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single chat message.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.pelvonia.sdk.chat_message";

        /**
         * The default sort order
         */
        public static final String DEFAULT_SORT_ORDER = SENT_DATE + " ASC";


        /**
         * A projection of all columns
         * in the chat message table.
         */
        public static final String[] ALL_COLUMNS = new String[]{
                ChatMessage._ID,
                ChatMessage.READED,
                ChatMessage.TYPE,
                ChatMessage.CHAT_TYPE,
                ChatMessage.DIRECTION,
                ChatMessage.CHAT_JID,
                ChatMessage.FROM_JID,
                ChatMessage.MESSAGE_ID,
                ChatMessage.BODY,
                ChatMessage.DELIVERY_STATUS,
                ChatMessage.LOCAL_IMAGE_PATH,
                ChatMessage.REMOTE_CONTENT_URL,
                ChatMessage.SENT_DATE,
                ChatMessage.REMOTE_THUMBNAIL_URL,
                ChatMessage.THUMBNAIL_IMAGE,
                ChatMessage.DELIVERED_DATE,
                ChatMessage.VCARD,
                ChatMessage.CONTACT_NAME,
                ChatMessage.LATITUDE,
                ChatMessage.LONGITUDE,
        };


        /**
         *
         * @return a list of all columns that cannot be null for create new records
         */
        public static List<String> getRequiredColumns(){
            // ChatMessageTable declares none of these columns NOT NULL, so the database itself
            // accepts rows without them.
            return Arrays.asList(ChatMessageTable.Columns.TYPE, ChatMessageTable.Columns.DIRECTION, ChatMessageTable.Columns.CHAT_JID);
        }


    }

}
