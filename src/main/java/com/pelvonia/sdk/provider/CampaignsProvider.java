package com.pelvonia.sdk.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.pelvonia.sdk.db.DatabaseOpenHelper;
import com.pelvonia.sdk.db.contract.CampaignDeliveryContract;

/**
 * Content provider over the campaigns table. Subclasses supply the authority.
 */
public abstract class CampaignsProvider extends ContentProvider {

	private static final String TAG = CampaignsProvider.class.getSimpleName();

	private DatabaseOpenHelper mDatabaseHelper;

	public CampaignsProvider() {
    }

	@Override
	public boolean onCreate() {

		// Hands this subclass's authority to the contract before any request is matched.
		CampaignDeliveryContract.setAuthority(getAuthority());
		this.mDatabaseHelper = DatabaseOpenHelper.getInstance(getContext());
		return true;
	}

	@Override
	public Cursor query(
			Uri uri, String[] projectionIn, String selection,
			String[] selectionArgs, String sortOrder) {

		// Constructs a new query builder and sets its table name
		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();


		// PATH_CODE is the whole table. PATH_FOR_ID_CODE is one row, whose id is the second path segment.
		switch (CampaignDeliveryContract.URI_MATCHER.match(uri)) {

			//get all campaigns
			case CampaignDeliveryContract.Campaigns.PATH_CODE:
				qb.setTables("campaigns");
				break;

			case CampaignDeliveryContract.Campaigns.PATH_FOR_ID_CODE:
				qb.setTables("campaigns");
				qb.appendWhere(BaseColumns._ID + "=");
				// The id is escaped and quoted, so a non-numeric segment stays a literal value.
				qb.appendWhereEscapeString(uri.getPathSegments().get(1));
				break;

			default:
				// Unknown URIs give a null cursor here, whereas getType, insert, delete and update
				// throw.
				return null;
		}

		if (TextUtils.isEmpty(sortOrder)) {
			// Newest campaigns come first when the caller gives no order.
			sortOrder = "received_date DESC";
		}
		// If no sort order is specified uses the default
		String orderBy = sortOrder;

		Cursor c = qb.query(db, projectionIn, selection, selectionArgs, null, null, orderBy);

		// Registers the cursor for change notifications on this URI, so observers requery after
		// insert, update or delete.
		if (c != null) c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public String getType(Uri uri) {

		switch (CampaignDeliveryContract.URI_MATCHER.match(uri)) {
			case CampaignDeliveryContract.Campaigns.PATH_CODE:
				return "vnd.android.cursor.dir/vnd.com.pustech.sdk.campaign";

			case CampaignDeliveryContract.Campaigns.PATH_FOR_ID_CODE:
				return "vnd.android.cursor.item/vnd.com.pustech.sdk.campaign";
			default:
				throw new UnsupportedOperationException("URI " + uri + " is not supported.");
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {

		// Validates the incoming URI. Only the full provider URI is allowed for inserts.
		if (CampaignDeliveryContract.URI_MATCHER.match(uri) != CampaignDeliveryContract.Campaigns.PATH_CODE) {
			throw new IllegalArgumentException("Cannot insert into URI: " + uri);
		}
		ContentValues values;

		if (initialValues != null) {
			// Copied so the required-column check and the insert never alter the caller's object.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		// Each required column must be present. A key explicitly set to null still counts as
		// present.
		for (String colName : CampaignDeliveryContract.Campaigns.getRequiredColumns()) {
			if (values.containsKey(colName) == false) {
				throw new IllegalArgumentException("Missing column: " + colName);
			}
		}

		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

		// received_date is the column SQLite receives a NULL for if values ends up empty.
		long rowId = db.insert("campaigns", "received_date", values);

		// If the insert succeeded, then the rowId exists.
		if (rowId >= 0) {
			// Creates a URI with the campaign ID pattern and the new row ID appended to it.
			Uri campaignUri = ContentUris.withAppendedId(CampaignDeliveryContract.Campaigns.CONTENT_URI, rowId);
			// Notifies on the new row's URI, e.g. the content URI with /12 appended for row 12.
			getContext().getContentResolver().notifyChange(campaignUri, null);
			return campaignUri;
		}

		// If the insert didn't succeed, then the rowId is < 0. Throws an exception.
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {

		// Decodes the content URI and maps it to a code.
		int code = CampaignDeliveryContract.URI_MATCHER.match(uri);

		// Gets a writeable database instance
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

		// Constructs the selection clause
		String selection;

		// Decodes the content URI and choose which delete to use.
		switch (code) {

			// If the incoming pattern is for the full provider, delete the rows matching the where clause
			case CampaignDeliveryContract.Campaigns.PATH_CODE:
				selection = where;
				break;

			case CampaignDeliveryContract.Campaigns.PATH_FOR_ID_CODE:
				// If the incoming URI is for a single row, you get the row ID
				// from the URI directly and build the selection criteria from it.
				String rowId = uri.getPathSegments().get(1);
				// The row id is bound as the first argument, ahead of any caller whereArgs,
				// matching the placeholder order.
				selection = BaseColumns._ID + "=?";
				if (TextUtils.isEmpty(where) == false) {
					selection += " AND (" + where + ")";
				}
				// For example, id 7 with whereArgs {"x"} becomes {"7", "x"}.
				whereArgs = prependArg(rowId, whereArgs);
				break;

			default:
				throw new IllegalArgumentException("Cannot delete from URI: " + uri);
		}

		// Deletes the given rows
		int rows = db.delete("campaigns", selection, whereArgs);

		// Observers are notified even when zero rows were deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return rows;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {

		// Decodes the incoming URI and choose which update to use.
		int code = CampaignDeliveryContract.URI_MATCHER.match(uri);

		int rowsAffected;

		// Gets a writeable database instance
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

		switch (code) {

			case CampaignDeliveryContract.Campaigns.PATH_CODE:
				rowsAffected = db.update("campaigns", values, where, whereArgs);
				break;

			case CampaignDeliveryContract.Campaigns.PATH_FOR_ID_CODE:
				String rowId = uri.getPathSegments().get(1);

				// The caller's where clause is kept beside the row id, as in delete.
				rowsAffected = db.update("campaigns", values, BaseColumns._ID + "=?"
						+ (TextUtils.isEmpty(where) ? "" : " AND (" + where + ")"), prependArg(rowId, whereArgs));
				// Returns the number of rows updated.
				getContext().getContentResolver().notifyChange(uri, null);
				return rowsAffected;

			default:
				throw new IllegalArgumentException("Cannot update from URI: " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return rowsAffected;
	}

	/**
	 * Returns a new array with arg first and then args. Null or empty args give {arg}, e.g. ("7",
	 * null) becomes {"7"}.
	 */
	private static String[] prependArg(String arg, String[] args) {
		int length = args == null ? 0 : args.length;
		String[] result = new String[length + 1];
		result[0] = arg;
		if (length > 0) {
			System.arraycopy(args, 0, result, 1, length);
		}
		return result;
	}

	/**
	 * Authority of the concrete provider, pushed into the contract in onCreate.
	 */
	protected abstract String getAuthority();

}
