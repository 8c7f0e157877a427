package com.pelvonia.sdk.chat.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvonia.sdk.chat.db.tables.ChatMessageTable;
import com.pelvonia.sdk.chat.db.tables.ChatTable;
import com.pelvonia.sdk.chat.db.tables.UserTable;

/**
 * Handles the database creation and updates. Instantiate this helper
 * only via the getInstance method. The specific-table create and delete in the DB is
 * managed by the onCreate and onUpgrade methods delegating to the specific DB tables.
 */
public final class DatabaseOpenHelper extends SQLiteOpenHelper {

    //region Const

    private static final String DATABASE_NAME = "pushtechchat.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on databases created with a lower
     * version, and each table handler receives both numbers.
     */
    private static final int DATABASE_VERSION = 1;

    //endregion

    //region Fields

    private static DatabaseOpenHelper instance;
    /**
     * Static, so every caller shares one open connection; it is reopened once it has been closed.
     */
    private static SQLiteDatabase mWritableDb;

    //endregion

    //region Constructors

    /**
     * Returns a new instance of this class for accessing/creating the database.
     *
     * @param context to use for accessing/creating the database
     */
    private DatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    //endregion

    //region Public methods

    /**
     * Return a cached instance of this class.
     *
     * @param context used to open or create the database
     */
    public static synchronized DatabaseOpenHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseOpenHelper(context);
        }
        return instance;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        if (mWritableDb == null || !mWritableDb.isOpen()) {
            mWritableDb = super.getWritableDatabase();
        }
        return mWritableDb;
    }

    @Override
    public void close() {
        // The cached handle is closed and cleared after the helper, so the next
        // getWritableDatabase opens a new connection.
        super.close();
        if (mWritableDb != null) {
            mWritableDb.close();
            mWritableDb = null;
        }
    }

    //endregion

    //region Overrides of SQLiteOpenHelper

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Called only when the database file does not exist yet; each table creates its own
        // schema.
        UserTable.onCreate(db);
        ChatTable.onCreate(db);
        ChatMessageTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        UserTable.onUpgrade(db, oldVersion, newVersion);
        ChatTable.onUpgrade(db, oldVersion, newVersion);
        ChatMessageTable.onUpgrade(db, oldVersion, newVersion);
    }

    //endregion

}
