package com.pelvonia.sdk.chat.manager;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.pelvonia.sdk.chat.db.agent.UsersDBAgent;
import com.pelvonia.sdk.chat.model.ChatMember;
import com.pelvonia.sdk.chat.model.User;
import com.pelvonia.sdk.chat.model.UserData;
import com.pelvonia.sdk.chat.restclient.bean.ContactListResponse;
import com.pelvonia.sdk.chat.restclient.bean.UserDataResponse;
import com.pelvonia.sdk.chat.service.CommunicationService;
import com.pelvonia.sdk.chat.task.rest.user.GetUserContactsTask;
import com.pelvonia.sdk.chat.task.rest.user.ShowUserDataTask;
import com.pelvonia.sdk.utils.preferences.PelvoniaPreferences;

import java.util.List;
import java.util.Set;

public final class ContactsManager extends BaseManager {

	private static ContactsManager instance;

	/**
	 * Created on first use. The context given on that first call is the one kept.
	 */
	public static ContactsManager getInstance(Context context) {
		if (instance == null)
			instance = new ContactsManager(context);
		return instance;
	}

	private ContactsManager(Context context) {
		super(context);
	}

	public String getNumbersFromPhoneBookAsString() {
		// This builder will save each phone number
		StringBuilder phones = new StringBuilder();

		Uri phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String[] projection = { ContactsContract.CommonDataKinds.Phone.NUMBER };
		Cursor phoneCursor = mContext.getContentResolver().query(phoneUri, projection, null, null, null);

		if (phoneCursor != null) {
			while (phoneCursor.moveToNext()) {
				phones.append(phoneCursor.getString(0)).append(",");
			}
			phoneCursor.close();
		}

		if (phones.length() > 0) {
			// Drops the trailing comma, e.g. "600,601," becomes "600,601". An empty phone book
			// returns "".
			phones.deleteCharAt(phones.length() - 1);
		}

		return phones.toString();
	}

	public void showCurrentContacts(ContactListCallback contactListCallback) {
		// Contacts stored in the database without a chat
		User[] contacts = UsersDBAgent.getInstance(mContext).getUsersWithoutChat();
		contactListCallback.gotContactsFromDB(contacts);
	}

	public void updatedContacts(String phones) {
		updatedContacts(phones, false, null);
	}
	
	/**
	 * External ids go through the same request as phone numbers, in its phones argument.
	 */
	public void updatedContactsExternalId(String externalIds) {
		updatedContacts(externalIds, false, null);
	}
	
	public void updatedContactsExternalId(List<String> externalIds) {
		String externalIdsSeparatedByCommas = "";
		for (int i = 0; i < externalIds.size(); i++) {
			externalIdsSeparatedByCommas += externalIds.get(i);
			if (i < externalIds.size() - 1) {
				externalIdsSeparatedByCommas += ",";
			}
		}
		// An empty list sends no request.
		if (!TextUtils.isEmpty(externalIdsSeparatedByCommas)) {
			updatedContacts(externalIdsSeparatedByCommas, false, null);
		}
	}

	public void updatedContacts(String phones, boolean fullListOfContacts,
			final ContactListUpdateCallback contactListUpdateCallback) {
		// Without user data no request is sent and no callback method is called.
		if (userData != null) {
			// Listens the users from PhoneBook which are registered in the chat.
			CommunicationService.OnRequestFinishedListener callback = new CommunicationService.OnRequestFinishedListener<ContactListResponse>() {
				@Override
				public void onSuccess(ContactListResponse result) {
					// Save users in Data Base and send new Users list to callback
					User[] contactsUpdated = updateContactsIntoDB(result);

					if (contactListUpdateCallback != null)
						contactListUpdateCallback.gotContactsUpdated(contactsUpdated);
				}

				@Override
				public void onError(Exception exception) {
					if (contactListUpdateCallback != null)
						contactListUpdateCallback.onError(exception);
				}
			};
			// Send the contacts stored in the database without a chat
			User[] contacts = UsersDBAgent.getInstance(mContext).getUsersWithoutChat();
			// The stored contacts reach the callback before the request starts, so
			// gotContactsFromDB always comes before gotContactsUpdated or onError.
			if (contacts != null && contactListUpdateCallback != null)
				contactListUpdateCallback.gotContactsFromDB(contacts);
			// listen new Contacts asynchronously
			boolean syncAllContacts = PelvoniaPreferences.isFirstContactSync(mContext) || fullListOfContacts;
			execute(new GetUserContactsTask(userData.getApiToken(), phones, syncAllContacts), callback);
		}
	}

	/**
	 * Applies the server diff in a fixed order: delete, create new, update current, then on first
	 * sync also create current friends. Returns the users without a chat as stored after these
	 * changes.
	 */
	private User[] updateContactsIntoDB(ContactListResponse contactListResponse) {

		// ---- Update DB
		// Delete Contacts
		Set<ChatMember> deletedFriends = contactListResponse.getDeletedFriends();
		if (!deletedFriends.isEmpty()) {
			String[] deletedUsersJids = contactListResponse.getDeletedFriendsJids();
			UsersDBAgent.getInstance(mContext).deleteUsersByJid(deletedUsersJids);
		}

		// Save new Contacts
		Set<ChatMember> newFriends = contactListResponse.getNewFriends();
		if (!newFriends.isEmpty()) {
			ChatMember[] users = contactListResponse.getNewFriendsAsArray();
			UsersDBAgent.getInstance(mContext).createUsers(mContext, users);
		}

		//Update Contacts
		Set<ChatMember> updatedFriends = contactListResponse.getCurrentFriends();
		if (!updatedFriends.isEmpty()) {
			ChatMember[] users = contactListResponse.getCurrentFriendsAsArray();
			UsersDBAgent.getInstance(mContext).updateUsers(convertChatMembersToUsersArray(users));
		}

		// On the first sync, the current friends are also stored as new users.
		if (PelvoniaPreferences.isFirstContactSync(mContext)) {
			updatedFriends = contactListResponse.getCurrentFriends();
			if (!updatedFriends.isEmpty()) {
				ChatMember[] users = contactListResponse.getCurrentFriendsAsArray();
				UsersDBAgent.getInstance(mContext).createUsers(mContext, users);
			}
			// The flag is cleared only after the current friends were created, so the next sync
			// sends a partial list and stores current friends as updates only.
			PelvoniaPreferences.endFirstContactSync(mContext);
		}
		//----
		
		// Return the current users without chat which are uploaded into the BD
		return UsersDBAgent.getInstance(mContext).getUsersWithoutChat();
	}

	// Converts ChatMember entries into User objects
	private User[] convertChatMembersToUsersArray(ChatMember[] contacts) {
		// The result has one User per ChatMember, in the same order. Only name, avatars, calling
		// code, jid and phone are copied, onto the stored user when there is one, so its phone
		// book name and ids are kept.
		User[] ret = new User[contacts.length];
		for (int i = 0; i < contacts.length; i++) {
			User stored = UsersDBAgent.getInstance(mContext).findUser(contacts[i].getJid());
			ret[i] = stored != null ? stored : new User();
			ret[i].setAliasName(contacts[i].getName());
			ret[i].setAvatarThumbnailUrl(contacts[i].getAvatarIcon());
			ret[i].setAvatarUrl(contacts[i].getAvatarPicture());
			ret[i].setCallingCode(contacts[i].getCallingCode());
			ret[i].setJid(contacts[i].getJid());
			ret[i].setPhone(contacts[i].getPhoneNumber());
		}
		
		return ret;
	}

	public void updateContacts(String phones, final ContactListUpdateCallback contactListUpdateCallback) {
		updatedContacts(phones, false, contactListUpdateCallback);
	}

	public void updatedContacts(String phones, boolean fullListOfContacts) {
		updatedContacts(phones, fullListOfContacts, null);
	}

	public String[] getNumbersFromPhoneBookAsArray() {
		// This array will save each phone number
		String[] phones;

		Uri phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String[] projection = { ContactsContract.CommonDataKinds.Phone.NUMBER };
		Cursor phoneCursor = mContext.getContentResolver().query(phoneUri, projection, null, null, null);

		// The array is sized from getCount, one slot per row returned by the cursor.
		if (phoneCursor != null && phoneCursor.getCount() > 0) {
			int count = 0;
			int numContacts = phoneCursor.getCount();

			// generate numbers array
			phones = new String[numContacts];

			// get the numbers in the array
			while (phoneCursor.moveToNext()) {
				phones[count] = phoneCursor.getString(0);
				count++;
			}
		} else {
			// there's no contacts in the phonebook
			phones = new String[0];
		}

		if (phoneCursor != null) {
			phoneCursor.close();
		}

		return phones;
	}

	public void showContactData(final String userToShowJid, final ShowContactDataCallback callback) {
		// This stored user is the object overwritten on success, so the callback gets cached data
		// first and fresh data later. A contact that is not stored gets a new User instead.
		final User storedUser = UsersDBAgent.getInstance(mContext).findUser(userToShowJid);
		// Send old data,if is available,to the callback
		if (storedUser != null)
			callback.gotContactDataFromDB(storedUser);
		final User user = storedUser != null ? storedUser : new User();
		// update user data
		CommunicationService.OnRequestFinishedListener callbackRequest = new CommunicationService.OnRequestFinishedListener<UserDataResponse>() {
			@Override
			public void onSuccess(UserDataResponse result) {
				UserData userData = result.getUserData();
				// Convert UserData into User
				user.setJid(userData.getJid());
				user.setAliasName(userData.getName());
				user.setPhone(userData.getPhoneNumber());
				user.setCallingCode(userData.getCallingCode());
				user.setAvatarUrl(userData.getAvatarPicture());
				user.setAvatarThumbnailUrl(userData.getAvatarIcon());
				// Update user data into DB
				UsersDBAgent.getInstance(mContext).updateUser(user);
				// Retrieve from DB; a contact that is not stored gets the data as received
				User userUploaded = UsersDBAgent.getInstance(mContext).findUser(userToShowJid);
				callback.gotUserDataUpdated(userUploaded != null ? userUploaded : user);
			}

			@Override
			public void onError(Exception exception) {
				callback.onError(exception);
			}
		};

		// The request is sent whether or not a stored user was found.
		execute(new ShowUserDataTask(userData.getApiToken(), userToShowJid), callbackRequest);
	}

	/** Classes and Interfaces **/

	public interface ContactListCallback extends BaseManagerCallback {

		void gotContactsFromDB(User[] contacts);

	}

	/**
	 * Extends ContactListCallback so it also gets the database snapshot before the server result.
	 */
	public interface ContactListUpdateCallback extends ContactListCallback {

		void gotContactsUpdated(User[] contactsUpdated);

	}

	public interface ShowContactDataCallback extends BaseManagerCallback {

		void gotUserDataUpdated(User user);

		void gotContactDataFromDB(User user);

	}

}
