/*
 * Exposes the metrics table name, _ID plus the MetricsTable column names, and an oldest-first date
 * order for queries.
 */
package com.pelvonia.sdk.db.contract;

import android.provider.BaseColumns;

import com.pelvonia.sdk.db.tables.MetricsTable;

public class MetricsContract {
	
	private MetricsContract() {}

	public static final class Metrics implements BaseColumns, MetricsTable.Columns {
		
		public static final String TABLE_NAME = "metrics";
		
		
		public static final String DEFAULT_SORT_ORDER = DATE + " ASC";
		
		/**
		 * Leaves out LATITUDE and LONGITUDE even though the table has those columns.
		 */
		public static final String[] ALL_COLUMNS = {
			_ID, DATE, CATEGORY, TYPE, SUBTYPE, VALUE
		};
	}
}
