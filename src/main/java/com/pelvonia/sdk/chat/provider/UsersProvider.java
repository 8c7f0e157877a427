/*
 * Serves the user table to content resolvers: onCreate registers the subclass's authority and
 * takes the database helper, then every call matches its URI through UsersContract.URI_MATCHER and
 * takes a table-wide, single-row or special branch. Reads return cursors that watch the request
 * URI, and every write calls notifyChange so those cursors can reload. The helper is set only in
 * onCreate, so onCreate must run before any request reaches the provider.
 */
package com.pelvonia.sdk.chat.provider;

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

import com.pelvonia.sdk.chat.db.DatabaseOpenHelper;
import com.pelvonia.sdk.chat.db.contract.ChatsContract;
import com.pelvonia.sdk.chat.db.contract.UsersContract;
import com.pelvonia.sdk.chat.db.contract.UsersContract.User;

/**
 * Content provider over the user table. Subclasses supply the authority.
 */
public abstract class UsersProvider extends ContentProvider {

	/**
	 * Set in onCreate and used by every request to open the readable or writable database.
	 */
	private DatabaseOpenHelper mDatabaseHelper;

	public UsersProvider() {
	}

	@Override
	public boolean onCreate() {

		// Hands this subclass's authority to the contract before any request is matched.
		UsersContract.setAuthority(getAuthority());
		this.mDatabaseHelper = DatabaseOpenHelper.getInstance(getContext());
		return true;
	}

	@Override
	public Cursor query(
			Uri uri, String[] projectionIn, String selection,
			String[] selectionArgs, String sortOrder) {

		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// Every branch reads the user table only; the new-users branch reaches the chat table
		// through a subquery.
		qb.setTables(User.TABLE_NAME);

		switch (UsersContract.URI_MATCHER.match(uri)) {

			case User.PATH_CODE:
				break;

			case User.PATH_FOR_ID_CODE:
				// SQLiteQueryBuilder ANDs appendWhere text with the caller's selection, so a row
				// id and a selection both apply. The second path segment is quoted as a string
				// literal, for example _id='42'.
				qb.appendWhere(BaseColumns._ID + "=");
				qb.appendWhereEscapeString(uri.getPathSegments().get(1));
				break;

			case User.PATH_FOR_NEW_CODE:
				// Users whose jid names no chat.
				qb.appendWhere(User.JID + " NOT IN (SELECT " + ChatsContract.Chat.JID + " FROM "
						+ ChatsContract.Chat.TABLE_NAME + ")");
				break;

			default:
				// Unknown URIs give a null cursor, as in CampaignsProvider.
				return null;
		}

		if (TextUtils.isEmpty(sortOrder)) {
			sortOrder = User.DEFAULT_SORT_ORDER;
		}

		Cursor c = qb.query(db, projectionIn, selection, selectionArgs, null, null, sortOrder);

		// Registers the cursor for change notifications on this URI.
		if (c != null) c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public String getType(Uri uri) {

		switch (UsersContract.URI_MATCHER.match(uri)) {
			case User.PATH_CODE:
			case User.PATH_FOR_NEW_CODE:
				// The new-users path is a filtered set of rows, so it reports the directory type,
				// not the item type.
				return User.CONTENT_TYPE;

			case User.PATH_FOR_ID_CODE:
				return User.CONTENT_ITEM_TYPE;

			default:
				// getType throws on unknown URIs, while query returns null for them.
				throw new UnsupportedOperationException("URI " + uri + " is not supported.");
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {

		// Only the full users URI is allowed for inserts.
		if (UsersContract.URI_MATCHER.match(uri) != User.PATH_CODE) {
			throw new IllegalArgumentException("Cannot insert into URI: " + uri);
		}

		ContentValues values = ChatsProvider.checkedValues(initialValues, User.getRequiredColumns());
		// SQLiteDatabase.insert returns -1 on failure, which falls through to the SQLException
		// below.
		long rowId = mDatabaseHelper.getWritableDatabase().insert(User.TABLE_NAME, null, values);

		if (rowId >= 0) {
			// Observers are told about the new row's URI, for example CONTENT_URI followed by /7
			// for row 7.
			Uri userUri = ContentUris.withAppendedId(User.CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(userUri, null);
			return userUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {

		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		String selection;

		switch (UsersContract.URI_MATCHER.match(uri)) {

			case User.PATH_CODE:
				// A null where deletes every row of the table, as SQLiteDatabase.delete does.
				selection = where;
				break;

			case User.PATH_FOR_ID_CODE:
				// The row id is bound as the first argument, ahead of any caller whereArgs.
				selection = BaseColumns._ID + "=?";
				if (TextUtils.isEmpty(where) == false) {
					// With where "x=?" the selection becomes "_id=? AND (x=?)"; the parentheses
					// keep an OR inside where from escaping the id test.
					selection += " AND (" + where + ")";
				}
				whereArgs = ChatsProvider.prependArg(uri.getPathSegments().get(1), whereArgs);
				break;

			case User.PATH_REMOVE_TABLE_CODE:
				// Empties the user table (logout).
				int removed = db.delete(User.TABLE_NAME, null, null);
				getContext().getContentResolver().notifyChange(User.CONTENT_URI, null);
				return removed;

			default:
				throw new IllegalArgumentException("Cannot delete from URI: " + uri);
		}

		int rows = db.delete(User.TABLE_NAME, selection, whereArgs);

		// Observers are notified even when zero rows were deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return rows;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {

		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		int rowsAffected;

		switch (UsersContract.URI_MATCHER.match(uri)) {

			case User.PATH_CODE:
				rowsAffected = db.update(User.TABLE_NAME, values, where, whereArgs);
				break;

			case User.PATH_FOR_ID_CODE:
				// Row-id updates go through ChatsProvider.updateById with the request URI and the
				// caller's where and whereArgs.
				rowsAffected = ChatsProvider.updateById(db, User.TABLE_NAME, uri, values, where, whereArgs);
				break;

			default:
				// Only the table and single-row URIs can be updated; the new-users and
				// remove-table URIs throw here.
				throw new IllegalArgumentException("Cannot update from URI: " + uri);
		}

		// Observers are notified even when no row changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsAffected;
	}

	/**
	 * Authority of the concrete provider, pushed into the contract in onCreate.
	 */
	protected abstract String getAuthority();

}
