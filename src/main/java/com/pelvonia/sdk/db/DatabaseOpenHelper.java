/*
 * Provides one shared SQLite helper for the SDK database and caches its writable handle in a
 * static field, so every caller reuses one open connection until close() runs. Table setup and
 * migration are handed to PushDeliveriesTable and MetricsTable, in that order.
 */
package com.pelvonia.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvonia.sdk.db.tables.MetricsTable;
import com.pelvonia.sdk.db.tables.PushDeliveriesTable;

public final class DatabaseOpenHelper extends SQLiteOpenHelper {

    private static DatabaseOpenHelper instance;
    private static final String DATABASE_NAME = "pelvonia.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on databases that already exist,
     * with the old and new numbers.
     */
    private static final int DATABASE_VERSION =2;

    private DatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Only the first call builds the helper, so the context passed by any later call is ignored.
     */
    public static synchronized DatabaseOpenHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseOpenHelper(context);
        }
        return instance;
    }

    private static SQLiteDatabase mWritableDb;

	@Override
	public SQLiteDatabase getWritableDatabase() {
		// Asks SQLiteOpenHelper for a fresh handle when there is none yet or the cached one was
		// closed elsewhere.
		if (mWritableDb == null || !mWritableDb.isOpen()) {
			mWritableDb = super.getWritableDatabase();
		}
		return mWritableDb;
	}
	
	@Override
	public void close() {
		// After closing, the cached field is set back to null so the next getWritableDatabase call
		// opens a new handle.
		super.close();
		if (mWritableDb != null) {
			mWritableDb.close();
			mWritableDb = null;
		}
	}

    @Override
    public void onCreate(SQLiteDatabase db) {
    	PushDeliveriesTable.onCreate(db);
        MetricsTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	PushDeliveriesTable.onUpgrade(db, oldVersion, newVersion);
        MetricsTable.onUpgrade(db, oldVersion, newVersion);
    }

}
