/*
 * Defines the content-provider contract for the campaigns table: the authority, a UriMatcher
 * mapping the list path to code 1 and the single-row path to code 2, and the column set, MIME
 * types and sort order. The base URI, the matcher and CONTENT_URI are all built from AUTHORITY.
 * setAuthority rebuilds all three together; without that call they keep the built-in authority.
 */
package com.pelvonia.sdk.db.contract;

import android.content.UriMatcher;
import android.net.Uri;
import android.provider.BaseColumns;

import com.pelvonia.sdk.db.tables.PushDeliveriesTable;

import java.util.Arrays;
import java.util.List;

public final class CampaignDeliveryContract {

	private CampaignDeliveryContract() {
	}

	public static String AUTHORITY = "com.pelvonia.sdk.CampaignsProvider";
	private static Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

	public static void setAuthority(String authority) {
		AUTHORITY = authority;
		BASE_URI = Uri.parse("content://" + AUTHORITY);
		URI_MATCHER = buildUriMatcher();
		Campaigns.CONTENT_URI = BASE_URI.buildUpon().appendPath(Campaigns.PATH)
				.build();
	}

	/**
	 * Declared after AUTHORITY, so static initialisation has the authority set by the time
	 * buildUriMatcher runs.
	 */
	public static UriMatcher URI_MATCHER = buildUriMatcher();

	private static UriMatcher buildUriMatcher() {
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(AUTHORITY, Campaigns.PATH, Campaigns.PATH_CODE);
		matcher.addURI(AUTHORITY, Campaigns.PATH_FOR_ID,
				Campaigns.PATH_FOR_ID_CODE);
		return matcher;
	}

	public static final class Campaigns implements BaseColumns,
			PushDeliveriesTable.Columns {

		public static final String TABLE_NAME = "campaigns";
		
		public static final String PATH = "campaigns";
		public static final String PATH_FOR_ID = "campaigns/#";

		public static final int PATH_CODE = 1;
		public static final int PATH_FOR_ID_CODE = 2;

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.pustech.sdk.campaign";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.pustech.sdk.campaign";

		public static Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(PATH).build();

		/**
		 * Newest first; received dates are stored as TEXT, so they are ordered as strings.
		 */
		public static final String DEFAULT_SORT_ORDER = RECEIVED_DATE + " DESC";

		public static final String[] ALL_COLUMNS = { _ID, CAMPAIGN_ID, TYPE,
				TITLE, TEXT, THUMBNAIL_URL, URL, RECEIVED_DATE };

		/**
		 * Returns a fixed-size list; reading works, but adding or removing throws
		 * UnsupportedOperationException.
		 */
		public static List<String> getRequiredColumns() {
			return Arrays.asList(URL);
		}

	}

}
