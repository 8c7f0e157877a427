/*
 * Holds the metrics table's SQLite schema: the column names, the CREATE statement, and drop and
 * upgrade helpers that run on a caller-supplied open database. The schema upgrade discards data
 * rather than migrating it.
 */
package com.pelvonia.sdk.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class MetricsTable {

	public static final String TABLE_METRICS = "metrics";

	public interface Columns {

		public static final String DATE = "date";

		public static final String LATITUDE = "latitude";

		public static final String LONGITUDE = "longitude";

		public static final String CATEGORY = "category";

		public static final String TYPE = "type";

		public static final String SUBTYPE = "subtype";

		public static final String VALUE = "value";
	}

	/**
	 * _ID autoincrements, the date and the category fields are TEXT, and latitude and longitude
	 * are REAL.
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE "
			+ TABLE_METRICS + "(" + BaseColumns._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + Columns.DATE + " TEXT, "
			+ Columns.LATITUDE + " REAL, " + Columns.LONGITUDE + " REAL, "
			+ Columns.CATEGORY + " TEXT, " + Columns.TYPE + " TEXT, "
			+ Columns.SUBTYPE + " TEXT, " + Columns.VALUE + " TEXT  " + ");";

	/**
	 * IF EXISTS lets the drop run even when the table was never created.
	 */
	private static final String TABLE_DROP = "DROP TABLE " + "IF EXISTS "
			+ TABLE_METRICS;

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	public static void dropTable(SQLiteDatabase database) {
		database.execSQL(TABLE_DROP);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {

		// newVersion is not consulted. An old version of 1 drops and recreates the table, losing
		// every stored row. An old version of 2 or more changes nothing.
		if (oldVersion < 2) {
			// versions before 2: recreate the table

			dropTable(database);
			onCreate(database);

		}
	}
}
