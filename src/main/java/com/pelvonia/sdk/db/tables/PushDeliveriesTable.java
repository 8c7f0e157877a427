/*
 * Holds the SQLite schema for the campaigns table, where push deliveries are stored. It defines
 * the column names that CampaignDeliveryContract.Campaigns inherits, the CREATE statement, and the
 * create and upgrade hooks called with an open database.
 */
package com.pelvonia.sdk.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public final class PushDeliveriesTable {

	public static final String TABLE_CAMPAIGNS = "campaigns";

	public interface Columns {
		public static final String CAMPAIGN_ID = "campaign_id";

		public static final String TYPE = "type";

		public static final String TITLE = "title";

		public static final String TEXT = "text";

		public static final String URL = "url";
		
		public static final String RECEIVED_DATE = "received_date";

		public static final String THUMBNAIL_URL = "thumbnail_url";
	}

	/**
	 * Every column except _ID is TEXT, including received_date, so date ordering is by string
	 * comparison.
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE "
			+ TABLE_CAMPAIGNS + "(" + BaseColumns._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + Columns.CAMPAIGN_ID
			+ " TEXT, " + Columns.TYPE + " TEXT, " + Columns.TITLE + " TEXT, "
			+ Columns.TEXT + " TEXT, " + Columns.URL + " TEXT, " + Columns.RECEIVED_DATE + " TEXT, "
			+ Columns.THUMBNAIL_URL + " TEXT  " + ");";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * Makes no change for any version pair, so existing rows and columns stay as they are.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
	}
}
