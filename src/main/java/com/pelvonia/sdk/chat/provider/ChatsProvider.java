/*
 * Serves the chat and chat_message tables through URIs matched by ChatsContract.URI_MATCHER, whose
 * authority the subclass sets in onCreate, so onCreate must run before any request. Queries take
 * their table, optional id filter and default sort from the matched code, and one code joins each
 * chat with its newest message. Inserts check a copy of the values, and message inserts skip a
 * message_id that is already stored. Every write notifies observers, so cursors registered in
 * query reload. Static helpers build the id selection and its argument array.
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
import com.pelvonia.sdk.chat.db.contract.ChatsContract.Chat;
import com.pelvonia.sdk.chat.db.contract.ChatsContract.ChatMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Content provider over the chat and chat_message tables. Subclasses supply the authority.
 */
public abstract class ChatsProvider extends ContentProvider {

	/**
	 * Each chat (alias c) joined with its newest message (alias m), the last row in the
	 * messages' default order, so the ones stored from history pages count too.
	 */
	private static final String CHATS_WITH_LAST_MESSAGE = Chat.TABLE_NAME + " c LEFT OUTER JOIN "
			+ ChatMessage.TABLE_NAME + " m ON m." + BaseColumns._ID + " = (SELECT "
			+ BaseColumns._ID + " FROM " + ChatMessage.TABLE_NAME + " WHERE "
			+ ChatMessage.CHAT_JID + " = c." + Chat.JID + " ORDER BY " + ChatMessage.SENT_DATE
			+ " DESC, " + BaseColumns._ID + " DESC LIMIT 1)";

	/**
	 * Qualifies the columns of the join, where _id is in both tables.
	 */
	private static final Map<String, String> CHATS_WITH_LAST_MESSAGE_PROJECTION = new HashMap<>();

	static {
		// Every chat column is taken from c, so a projection of _id gives the chat's id, not the
		// message's.
		for (String column : Chat.ALL_COLUMNS) {
			CHATS_WITH_LAST_MESSAGE_PROJECTION.put(column, "c." + column + " AS " + column);
		}
		// Only the body and sent date of the last message are mapped. A null projection therefore
		// selects all chat columns plus these two.
		for (String column : new String[]{ChatMessage.BODY, ChatMessage.SENT_DATE}) {
			CHATS_WITH_LAST_MESSAGE_PROJECTION.put(column, "m." + column + " AS " + column);
		}
	}

	/**
	 * Shared helper from DatabaseOpenHelper.getInstance; it is null until onCreate runs.
	 */
	private DatabaseOpenHelper mDatabaseHelper;

	public ChatsProvider() {
	}

	@Override
	public boolean onCreate() {

		// Hands this subclass's authority to the contract before any request is matched.
		ChatsContract.setAuthority(getAuthority());
		this.mDatabaseHelper = DatabaseOpenHelper.getInstance(getContext());
		return true;
	}

	@Override
	public Cursor query(
			Uri uri, String[] projectionIn, String selection,
			String[] selectionArgs, String sortOrder) {

		// A readable database is enough here, while the write methods use getWritableDatabase.
		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String defaultSortOrder;

		switch (ChatsContract.URI_MATCHER.match(uri)) {

			case Chat.PATH_CODE:
				qb.setTables(Chat.TABLE_NAME);
				defaultSortOrder = Chat.DEFAULT_SORT_ORDER;
				break;

			case Chat.PATH_FOR_ID_CODE:
				qb.setTables(Chat.TABLE_NAME);
				qb.appendWhere(BaseColumns._ID + "=");
				// The second path segment is the id, and it is quoted by appendWhereEscapeString,
				// so id 7 adds _id='7'. This is ANDed with any caller selection.
				qb.appendWhereEscapeString(uri.getPathSegments().get(1));
				defaultSortOrder = Chat.DEFAULT_SORT_ORDER;
				break;

			case Chat.PATH_WITH_MESSAGES_INFO_CODE:
				// Selections name the chat table c, e.g. "c.name LIKE '%ann%'".
				qb.setTables(CHATS_WITH_LAST_MESSAGE);
				qb.setProjectionMap(CHATS_WITH_LAST_MESSAGE_PROJECTION);
				// Chats with the newest message first; chats without messages last.
				defaultSortOrder = ChatMessage.SENT_DATE + " DESC";
				break;

			case ChatMessage.PATH_CODE:
				qb.setTables(ChatMessage.TABLE_NAME);
				defaultSortOrder = ChatMessage.DEFAULT_SORT_ORDER;
				break;

			case ChatMessage.PATH_FOR_ID_CODE:
				qb.setTables(ChatMessage.TABLE_NAME);
				qb.appendWhere(BaseColumns._ID + "=");
				qb.appendWhereEscapeString(uri.getPathSegments().get(1));
				defaultSortOrder = ChatMessage.DEFAULT_SORT_ORDER;
				break;

			default:
				// Unknown URIs give a null cursor, as in CampaignsProvider.
				return null;
		}

		// A null or empty sortOrder falls back to the default of the matched table.
		if (TextUtils.isEmpty(sortOrder)) {
			sortOrder = defaultSortOrder;
		}

		// No group by or having is used, and the caller's selection is combined with any id filter
		// appended above.
		Cursor c = qb.query(db, projectionIn, selection, selectionArgs, null, null, sortOrder);

		// Registers the cursor for change notifications on this URI.
		if (c != null) c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public String getType(Uri uri) {

		// Unknown URIs throw here, while query returns null for them.
		switch (ChatsContract.URI_MATCHER.match(uri)) {
			case Chat.PATH_CODE:
			// The join's rows are chats, so it reports the chat directory type.
			case Chat.PATH_WITH_MESSAGES_INFO_CODE:
				return Chat.CONTENT_TYPE;

			case Chat.PATH_FOR_ID_CODE:
				return Chat.CONTENT_ITEM_TYPE;

			case ChatMessage.PATH_CODE:
				return ChatMessage.CONTENT_TYPE;

			case ChatMessage.PATH_FOR_ID_CODE:
				return ChatMessage.CONTENT_ITEM_TYPE;

			default:
				throw new UnsupportedOperationException("URI " + uri + " is not supported.");
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {

		// Only the full chats and chat_messages URIs are allowed for inserts.
		switch (ChatsContract.URI_MATCHER.match(uri)) {

			case Chat.PATH_CODE:
				// The required columns are checked on a copy first, so a missing one throws
				// IllegalArgumentException and nothing is written.
				ContentValues values = checkedValues(initialValues, Chat.getRequiredColumns());
				long rowId = mDatabaseHelper.getWritableDatabase().insert(Chat.TABLE_NAME, null, values);

				// SQLiteDatabase.insert returns -1 on failure instead of throwing, so this check
				// turns that into an SQLException.
				if (rowId >= 0) {
					Uri chatUri = ContentUris.withAppendedId(Chat.CONTENT_URI, rowId);
					getContext().getContentResolver().notifyChange(chatUri, null);
					return chatUri;
				}
				throw new SQLException("Failed to insert row into " + uri);

			case ChatMessage.PATH_CODE:
				// A message whose message_id is already stored is not inserted and gives null,
				// which ChatsDBAgent.createChatMessage checks for.
				long messageRowId = insertMessage(mDatabaseHelper.getWritableDatabase(), initialValues);
				if (messageRowId < 0) {
					return null;
				}
				// Observers are notified only when a row was really inserted.
				Uri messageUri = ContentUris.withAppendedId(ChatMessage.CONTENT_URI, messageRowId);
				getContext().getContentResolver().notifyChange(messageUri, null);
				return messageUri;

			default:
				throw new IllegalArgumentException("Cannot insert into URI: " + uri);
		}
	}

	/**
	 * Inserts a page of messages in one transaction and returns how many rows were really
	 * inserted: messages whose message_id is already stored are skipped.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {

		if (ChatsContract.URI_MATCHER.match(uri) != ChatMessage.PATH_CODE) {
			// For other URIs, ContentProvider's default calls insert once for each value and
			// counts them.
			return super.bulkInsert(uri, values);
		}

		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		int inserted = 0;

		// One transaction covers the whole page. A throw from any row, such as a missing required
		// column, skips setTransactionSuccessful, so every row of the page is rolled back.
		db.beginTransaction();
		try {
			for (ContentValues messageValues : values) {
				if (insertMessage(db, messageValues) >= 0) {
					inserted++;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		// Notifies even when inserted is 0, for example for a page made only of messages already
		// stored.
		getContext().getContentResolver().notifyChange(uri, null);
		return inserted;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {

		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		String selection;

		switch (ChatsContract.URI_MATCHER.match(uri)) {

			case Chat.PATH_CODE:
				// The caller's where is used as given, so a null where deletes every chat row.
				selection = where;
				break;

			case Chat.PATH_FOR_ID_CODE:
				// The row id is bound as the first argument, ahead of any caller whereArgs.
				selection = BaseColumns._ID + "=?";
				if (TextUtils.isEmpty(where) == false) {
					selection += " AND (" + where + ")";
				}
				// For example, id 7 with where "name=?" and {"x"} gives "_id=? AND (name=?)" with
				// {"7","x"}.
				whereArgs = prependArg(uri.getPathSegments().get(1), whereArgs);
				break;

			case Chat.PATH_REMOVE_TABLE_CODE:
				// Empties the chat table (logout).
				int removed = db.delete(Chat.TABLE_NAME, null, null);
				// Notifies the chats content URI rather than the remove URI that was called, so
				// chat cursors reload.
				getContext().getContentResolver().notifyChange(Chat.CONTENT_URI, null);
				return removed;

			default:
				throw new IllegalArgumentException("Cannot delete from URI: " + uri);
		}

		// Only the chat table is deleted from; message URIs never reach this line.
		int rows = db.delete(Chat.TABLE_NAME, selection, whereArgs);

		// Observers are notified even when zero rows were deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return rows;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {

		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		int rowsAffected;

		switch (ChatsContract.URI_MATCHER.match(uri)) {

			case Chat.PATH_CODE:
				rowsAffected = db.update(Chat.TABLE_NAME, values, where, whereArgs);
				break;

			case Chat.PATH_FOR_ID_CODE:
				// updateById binds the id from the path ahead of the caller's arguments.
				rowsAffected = updateById(db, Chat.TABLE_NAME, uri, values, where, whereArgs);
				break;

			case ChatMessage.PATH_FOR_ID_CODE:
				rowsAffected = updateById(db, ChatMessage.TABLE_NAME, uri, values, where, whereArgs);
				break;

			case ChatMessage.PATH_FOR_FLAG_AS_READ_CODE:
				// Called with no values: marks the selected messages read.
				ContentValues readed = new ContentValues();
				// The values passed in are not used; only readed=1 is written.
				readed.put(ChatMessage.READED, 1);
				rowsAffected = db.update(ChatMessage.TABLE_NAME, readed, where, whereArgs);
				// Notifies the messages content URI rather than the flag URI, then returns, so the
				// notify below is skipped.
				getContext().getContentResolver().notifyChange(ChatMessage.CONTENT_URI, null);
				return rowsAffected;

			default:
				throw new IllegalArgumentException("Cannot update from URI: " + uri);
		}

		// Notifies the URI that was called, even when zero rows were changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsAffected;
	}

	/**
	 * Inserts one message, skipping it when its message_id is already stored. Returns the new row
	 * id, or -1 when nothing was inserted.
	 */
	private static long insertMessage(SQLiteDatabase db, ContentValues initialValues) {
		// A missing required column throws, and inside bulkInsert that ends the transaction
		// without success.
		ContentValues values = checkedValues(initialValues, ChatMessage.getRequiredColumns());
		// With CONFLICT_IGNORE, a row that breaks a constraint returns -1 instead of throwing, and
		// the row already stored is left as it was.
		return db.insertWithOnConflict(ChatMessage.TABLE_NAME, null, values,
				SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * Updates the row whose id is the second path segment, within the caller's where clause.
	 */
	static int updateById(SQLiteDatabase db, String table, Uri uri, ContentValues values,
			String where, String[] whereArgs) {
		// Same id-first pattern as the delete case: the id is bound as "?" and the caller's where
		// is ANDed in parentheses.
		String selection = BaseColumns._ID + "=?";
		if (TextUtils.isEmpty(where) == false) {
			selection += " AND (" + where + ")";
		}
		return db.update(table, values, selection, prependArg(uri.getPathSegments().get(1), whereArgs));
	}

	/**
	 * Copies the values, so the caller's object is never altered, and refuses them when a required
	 * column is missing. A key explicitly set to null still counts as present.
	 */
	static ContentValues checkedValues(ContentValues initialValues, Iterable<String> requiredColumns) {
		// A null initialValues becomes an empty set, which passes only when no column is required.
		ContentValues values = initialValues != null ? new ContentValues(initialValues) : new ContentValues();
		for (String colName : requiredColumns) {
			if (values.containsKey(colName) == false) {
				throw new IllegalArgumentException("Missing column: " + colName);
			}
		}
		return values;
	}

	/**
	 * Returns a new array with arg first and then args, e.g. ("7", null) becomes {"7"}.
	 */
	static String[] prependArg(String arg, String[] args) {
		// A null args array counts as empty, so the result always has at least the one id
		// argument.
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
