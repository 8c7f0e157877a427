package com.pelvonia.sdk.chat.db.contract;

import android.content.UriMatcher;
import android.net.Uri;
import android.provider.BaseColumns;

import com.pelvonia.sdk.chat.db.tables.UserTable;

import java.util.Arrays;
import java.util.List;

/**
 * A contracts class for interacting with the user table
 */

public class UsersContract {


    /**
     * The authority for the users contracts
     */
    public static String AUTHORITY = "UsersProvider";

    /**
     * The content:// style URL for this provider.
     * Inicially has a default value but should be replaced
     * for the specific authority of an host application
     * through setAuthority()
     */
    private static Uri BASE_URI = Uri.parse("content://" + AUTHORITY);



    /**
     * Must stay below AUTHORITY. Static fields initialise in textual order, and the non-constant
     * AUTHORITY would still be null if read earlier.
     */
    public static UriMatcher URI_MATCHER = buildUriMatcher();

    private UsersContract() {
    }


    /**
     * AUTHORITY is assigned before buildUriMatcher runs because the matcher reads it. BASE_URI is
     * rebuilt before the User URIs that derive from it.
     */
    public static void setAuthority(String authority){
        AUTHORITY = authority;
        BASE_URI = Uri.parse("content://" + authority);
        URI_MATCHER = buildUriMatcher();

        User.CONTENT_URI = BASE_URI.buildUpon().appendPath(User.PATH).build();
        User.CONTENT_URI_NEW = BASE_URI.buildUpon().appendPath(User.PATH_FOR_NEW).build();
        User.CONTENT_URI_REMOVE_TABLE = BASE_URI.buildUpon().appendPath(User.PATH_REMOVE_TABLE).build();

    }

    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI(AUTHORITY, User.PATH, User.PATH_CODE);
        matcher.addURI(AUTHORITY, User.PATH_FOR_ID, User.PATH_FOR_ID_CODE);
        matcher.addURI(AUTHORITY, User.PATH_FOR_NEW, User.PATH_FOR_NEW_CODE);
        matcher.addURI(AUTHORITY, User.PATH_REMOVE_TABLE, User.PATH_REMOVE_TABLE_CODE);

        return matcher;
    }





    public static final class User implements BaseColumns, UserTable.Columns {

        public static final String TABLE_NAME = "user";

        public static final String PATH = "users";
        /**
         * The # wildcard matches a numeric segment only, e.g. users/42.
         */
        public static final String PATH_FOR_ID = "users/#";
        public static final String PATH_FOR_NEW = "usersnew";
        public static final String PATH_REMOVE_TABLE = "removeTableUser";


        /**
         * These codes repeat Chat's 1 to 4. That works only because this contract builds its own
         * matcher under its own authority.
         */
        public static final int PATH_CODE = 1;
        public static final int PATH_FOR_ID_CODE = 2;
        public static final int PATH_FOR_NEW_CODE = 3;
        public static final int PATH_REMOVE_TABLE_CODE = 4;



        /**
         * Not final, so setAuthority can replace them.
         */
        public static Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(PATH).build();
        public static Uri CONTENT_URI_NEW = BASE_URI.buildUpon().appendPath(PATH_FOR_NEW).build();
        public static Uri CONTENT_URI_REMOVE_TABLE = BASE_URI.buildUpon().appendPath(PATH_REMOVE_TABLE).build();

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of users.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.pelvonia.sdk.user";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single user.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.pelvonia.sdk.user";


        /**
         * The default sort order
         */
        public static final String DEFAULT_SORT_ORDER = PHONEBOOK_NAME + " ASC";


        /**
         * A projection of all columns
         * in the user table.
         */
        public static final String[] ALL_COLUMNS = new String[]{
                User._ID,
                User.CONTACT_ID,
                User.RAW_CONTACT_ID,
                User.PHONEBOOK_NAME,
                User.CALLING_CODE,
                User.ALIAS_NAME,
                User.PHONE,
                User.JID,
                User.AVATAR_URL,
                User.AVATAR_THUMBNAIL_URL,
                User.MODIFIED_DATE,
                User.CREATED_DATE,
        };



        /**
         *
         * @return a list of all columns that cannot be null for create new records
         */
        public static List<String> getRequiredColumns(){
            // UserTable has no NOT NULL on phone or jid, so the database accepts rows without
            // them.
            return Arrays.asList(UserTable.Columns.PHONE, UserTable.Columns.JID);
        }


    }

}
