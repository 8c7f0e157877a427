package com.pelvonia.sdk.chat.db.agent;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.pelvonia.sdk.chat.db.contentvaluesop.UserContentValuesOp;
import com.pelvonia.sdk.chat.db.contract.UsersContract;
import com.pelvonia.sdk.chat.model.ChatMember;
import com.pelvonia.sdk.chat.model.User;
import com.pelvonia.sdk.chat.utils.ContactsHelper;
import com.pelvonia.sdk.db.agent.DBAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Abstraction to manage User in DB
 * 
 */
public final class UsersDBAgent extends DBAgent {
	
	private UserContentValuesOp userContentValuesOp;
	
	private static UsersDBAgent instance;


	/**
	 * UserDBAgent constructor
	 * 
	 * @param context
	 */
	private UsersDBAgent(final Context context) {
		super(context, new UserContentValuesOp());
		// The cast relies on index 0 holding the UserContentValuesOp passed to super just above;
		// passing more or reordered operators would break it.
		userContentValuesOp = (UserContentValuesOp) contentValuesOperators[0];
	}

	/**
	 * Get instance for UserDBAgent.
	 * 
	 * @param context
	 */
	public synchronized static UsersDBAgent getInstance(final Context context) {
		// Only the first caller's context is kept; later calls return the same instance and ignore
		// their argument.
		if (instance == null) {
			instance = new UsersDBAgent(context);
		}
		return instance;
	}

	/**
	 * Creates a user into the database.
	 * 
	 * @param user
	 * @return The user {@link User}
	 */
	public synchronized User createUser(User user) {
		// Inserts only when no row has this jid. Otherwise the stored row is returned as is,
		// without the fields of the given user, so the result may be a different object.
		User userCreated = findUserByJid(user.getJid());
		if (!userExists(userCreated)) {
			userCreated = createUser(contentResolver, user);
		}
		return userCreated;
	}

	/**
	 * Find user in database by jid.
	 * 
	 * @param userJid
	 */
	private synchronized User findUserByJid(final String userJid) {
		// String.valueOf turns a null jid into the text "null", which is then matched literally.
		return getUserByCriteria("jid=?", new String[] { String.valueOf(userJid) });
	}

	/**
	 * Checks is user exists into the database.
	 * 
	 * @param user
	 */
	private synchronized boolean userExists(final User user) {
		return user != null;
	}

	/**
	 * Insert a single user into the database.
	 * 
	 * @param resolver
	 * @param user
	 */
	private synchronized User createUser(final ContentResolver resolver,
			final User user) {
		// Inserts with no jid check and writes the new row id back into the given user, so the
		// argument is changed.
		final Uri uri = resolver.insert(
				UsersContract.User.CONTENT_URI, userContentValuesOp.toContentValues(user));
		user.setId(ContentUris.parseId(uri));
		return user;
	}

	/**
	 * Get cursor by criteria.
	 * 
	 * @param criteria
	 * @param criteriaArgs
	 */
	private synchronized Cursor getUserCursorByCriteria(final String criteria,
			final String[] criteriaArgs) {
		return contentResolver.query(
				UsersContract.User.CONTENT_URI,
				UsersContract.User.ALL_COLUMNS, criteria, criteriaArgs, null);
	}

	/**
	 * Get user used a cursor.
	 * 
	 * @param criteria
	 * @param criteriaArgs
	 */
	private synchronized User getUserByCriteria(final String criteria,
			final String[] criteriaArgs) {

		// Only the first matching row is used. Null means no row matched.
		User user = null;

		final Cursor cursor = getUserCursorByCriteria(criteria, criteriaArgs);

		if (cursor.moveToNext()) {
			user = userContentValuesOp.buildFromCursor(cursor);
		}

		cursor.close();
		return user;

	}

	/*
	 * Given an array of Users, returns an array of users, with their id in
	 * database.
	 * 
	 * @param users
	 * 
	 * @return Array of Users.
	 */
	public synchronized User[] createUsers(final User[] users) {
		// Unlike createUser(User), every element is inserted without a jid lookup. A null or empty
		// array returns null, not an empty array.
		if (users != null && users.length > 0) {
			final User[] newUsers = new User[users.length];
			for (int i = 0; i < users.length; i++) {
				newUsers[i] = createUser(contentResolver, users[i]);
			}
			return newUsers;
		}
		return null;
	}

	/**
	 * Given an array of string phones, returns an array of users, finding the
	 * user by phone in Contacts and creating it into database.
	 * 
	 * @param context
	 * @param phoneNumbers
	 */
	public synchronized User[] createUsers(final Context context,
			final String[] phoneNumbers) {
		if (phoneNumbers != null && phoneNumbers.length > 0) {
			final User[] newUsers = new User[phoneNumbers.length];
			for (int i = 0; i < phoneNumbers.length; i++) {
				// Each phone number goes through the contacts lookup and the result is inserted in
				// the same position.
				final User user = getContactByPhone(context, phoneNumbers[i]);
				// A number that matches no contact is not inserted and leaves its position null.
				if (user != null) {
					newUsers[i] = createUser(contentResolver, user);
				}
			}
			return newUsers;
		}
		return null;
	}

	/**
	 * Gets the user contact by phone number.
	 * 
	 * @param context
	 * @param phone
	 */
	private synchronized User getContactByPhone(final Context context,
			final String phone) {
		// The phone number is encoded so characters such as '+' or spaces stay inside a single
		// path segment of the lookup URI.
		final Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phone));

		if (contactUri != null) {
			final Cursor cur = context.getContentResolver()
					.query(contactUri,
							new String[] { "_id",
                                    "lookup",
                                    "display_name"}, null,
							null, null);
			if (cur.moveToFirst()) {
				final User user = new User();
				// Indexes follow the projection order: 0 is "_id" and 2 is "display_name".
				user.setPhoneBookName(cur.getString(2));
				user.setContactId(Integer.parseInt(cur.getString(0)));
				user.setPhone(phone);
				cur.close();
				return user;
			} else {
				cur.close();
			}
		}
		return null;
	}

	/**
	 * Create users by using by ChatMember
	 * 
	 * @param context
	 * @param chatMembers
	 */
	public synchronized User[] createUsers(final Context context,
			final ChatMember[] chatMembers) {
		if (chatMembers != null && chatMembers.length > 0) {
			// The phone number array is read by the same index as chatMembers, so the two must
			// stay in the same order.
			final String[] usersPhoneNumbers = ContactsHelper
					.getPhoneNumbers(chatMembers);
			final User[] newUsers = new User[chatMembers.length];
			for (int i = 0; i < chatMembers.length; i++) {
				final ChatMember chatMember = chatMembers[i];
				// When no contact matches, an empty User is used, so every member still gets a
				// row.
				User user = getContactByPhone(context, usersPhoneNumbers[i]);
				if (user == null) {
					user = new User();
				}
				// The display alias falls back to the member's phone number when the name is null
				// or empty.
				String alias = chatMember.getName();
				if (TextUtils.isEmpty(alias)) {
					alias = chatMember.getPhoneNumber();
				}
				user.setAliasName(alias);
				user.setCallingCode(chatMember.getCallingCode());
				user.setJid(chatMember.getJid());
				user.setAvatarUrl(chatMember.getAvatarPicture());
				user.setAvatarThumbnailUrl(chatMember.getAvatarIcon());
				newUsers[i] = createUser(contentResolver, user);
			}
			return newUsers;
		}
		return null;
	}

	/**
	 * Get a cursor with all users in database.
	 */
	public synchronized Cursor getAllUsersCursor() {
		return contentResolver.query(
                UsersContract.User.CONTENT_URI,
                UsersContract.User.ALL_COLUMNS,
				null, null, null);
	}
	
	public synchronized Cursor getCursorUsersWithoutChat() {
		return contentResolver.query(
                UsersContract.User.CONTENT_URI_NEW,
                UsersContract.User.ALL_COLUMNS,
				null, null, null);
	}

	/**
	 * Get an array of all the users from database.
	 */
	public synchronized User[] getAllUsers() {
		final Cursor cursor = getAllUsersCursor();

		final List<User> users = new ArrayList<User>();
		while (cursor.moveToNext()) {
			users.add(userContentValuesOp.buildFromCursor(cursor));
		}
		cursor.close();
		return users.toArray(new User[users.size()]);
	}

	/**
	 * Get all the users that does not have a chat associated.
	 */
	public synchronized User[] getUsersWithoutChat() {

		// Runs one chat lookup per stored user and keeps only users whose jid has no chat.
		final Cursor cursor = getAllUsersCursor();
		final List<User> nonChatUsers = new ArrayList<User>();

		while (cursor.moveToNext()) {
			String jid = cursor.getString(cursor.getColumnIndex("jid"));
			if (ChatsDBAgent.getInstance(context).findChatByJid(jid) == null) {
				nonChatUsers.add(userContentValuesOp.buildFromCursor(cursor));
			}
		}

		cursor.close();
		return nonChatUsers.toArray(new User[nonChatUsers.size()]);
	}


	/**
	 * Find user in database by the jid of the given user.
	 * 
	 * @param user
	 */
	public synchronized User findUser(final User user) {
		return findUserByJid(user.getJid());
	}

	/**
	 * Find user in database by jid.
	 * 
	 * @param jid
	 */
	public synchronized User findUser(final String jid) {
		return findUserByJid(jid);
	}

	/**
	 * Each user is updated on its own. The boolean results are dropped, so users with no stored
	 * row have no effect.
	 */
	public synchronized void updateUsers(final User users[]) {
		for (int i = 0; i < users.length; i++) {
			updateUser(users[i]);
		}
	}

	/**
	 * Updates Users
	 * 
	 * @param user
	 * @return true if the update was succeeded, otherwise false.
	 */
	public synchronized boolean updateUser(final User user) {
		// The stored row is found by jid and then updated through its _id URI. The cursor is
		// closed before the update.
		final Cursor cursor = contentResolver.query(
                UsersContract.User.CONTENT_URI,
                UsersContract.User.ALL_COLUMNS,
                "jid=?", new String[] { user.getJid() }, null);
		if (cursor.moveToNext()) {
			final Uri itemUri = ContentUris.withAppendedId(
					UsersContract.User.CONTENT_URI,
					cursor.getLong(cursor.getColumnIndex("_id")));
			cursor.close();
			return contentResolver.update(itemUri, userContentValuesOp.toContentValues(user),
                    null, null) > 0;
		} else {
			cursor.close();
			// No row with this jid: nothing is inserted and false is returned.
			return false;
		}
	}

	/**
	 * Delete the user if exists in the database.
	 * 
	 * @param user
	 */
	public synchronized int deleteUser(final User user) {
		return deleteUser(user.getJid());
	}

	/**
	 * Delete the user if exists in the database.
	 * 
	 * @param jid
	 */
	public synchronized int deleteUser(final String jid) {
		// Returns the number of rows removed, which is 0 when the jid is not stored.
		return contentResolver.delete(UsersContract.User.CONTENT_URI,
                "jid=?",
				new String[] { jid });
	}

	/**
	 * Delete all users by jid.
	 * 
	 * @param usersJid
	 */
	public synchronized int deleteUsersByJid(final String[] usersJid) {
		// The total of rows removed across all jids; 0 for a null or empty array.
		int deletedUsers = 0;
		if (usersJid != null && usersJid.length > 0) {
			for (int i = 0; i < usersJid.length; i++) {
				deletedUsers += deleteUser(usersJid[i]);
			}
		}
		return deletedUsers;
	}

	/**
	 * Delete the given users from database.
	 * 
	 * @param users
	 */
	public synchronized int deleteUsers(final User users[]) {
		int deletedUsers = 0;
		if (users != null && users.length > 0) {
			for (int i = 0; i < users.length; i++) {
				deletedUsers += deleteUser(users[i].getJid());
			}
		}
		return deletedUsers;
	}

	public synchronized int deleteAllUsers() {
		return contentResolver.delete(UsersContract.User.CONTENT_URI, null, null);
	}

	/**
	 * Finds an user using a phone.
	 * 
	 * @param phone
	 */
	public synchronized User findUserByPhone(final String phone) {
		return getUserByCriteria("phone=?", new String[] { String.valueOf(phone) });
	}

public void removeTable() {
		this.contentResolver.delete(UsersContract.User.CONTENT_URI_REMOVE_TABLE,null,null);
		
	}

}
