/*
 * Checks that ContactsManager turns phone-book numbers into stored friend users. PhoneBook is
 * registered as the contacts provider, and a Backend holds the registered users. Ana is the
 * signed-in user, and Bob and Carl are registered remotely. The phone book names Bob, Carl and
 * Dani locally. sync runs one updatedContacts call and returns the two callback results in order:
 * the users already stored, then the updated users or an exception. Users are compared as
 * "alias/phone book name" strings, and the users table and first-sync preference are also checked
 * directly.
 */
package com.pelvonia.sdk.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import com.pelvonia.sdk.TestHost;
import com.pelvonia.sdk.chat.db.agent.ChatsDBAgent;
import com.pelvonia.sdk.chat.db.agent.UsersDBAgent;
import com.pelvonia.sdk.chat.manager.ContactsManager;
import com.pelvonia.sdk.chat.model.SingleChat;
import com.pelvonia.sdk.chat.model.User;
import com.pelvonia.sdk.chat.model.UserData;
import com.pelvonia.sdk.chat.task.rest.user.GetUserContactsTask;
import com.pelvonia.sdk.chat.task.rest.user.ShowUserDataTask;
import com.pelvonia.sdk.chat.utils.preferences.UserPreferences;
import com.pelvonia.sdk.utils.preferences.PelvoniaPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import standin.Backend;
import standin.ChatBackend;

/**
 * Contacts: ContactsManager reads the host's phone book and rebuilds the users table with
 * the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	/**
	 * The device's phone book: numbers with names, as the contacts provider gives them.
	 */
	public static final class PhoneBook extends ContentProvider {
		/**
		 * The map is static, so the provider instance Robolectric builds and the test share it.
		 * TreeMap key order fixes each row's id and the order of the joined numbers.
		 */
		static final Map<String, String> NAMES = new TreeMap<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// A phone_lookup Uri asks about one number, so only rows whose number
			// PhoneNumberUtils.compare matches the last path segment are kept. Any other Uri
			// returns every row.
			boolean lookup = uri.getPathSegments().get(0).equals("phone_lookup");
			int id = 0;
			for (Map.Entry<String, String> entry : NAMES.entrySet()) {
				// The id is counted before the skip, so a contact keeps the same id, and the same
				// lookup key "key<id>", in both kinds of query.
				id++;
				if (lookup && !PhoneNumberUtils.compare(entry.getKey(), uri.getLastPathSegment())) {
					continue;
				}
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					String column = projection[i];
					// Any requested column is filled. Number, display_name and lookup get their
					// values, and any other column gets the id as text.
					row[i] = column.equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? entry.getKey()
							: column.equals("display_name") ? entry.getValue()
							: column.equals("lookup") ? "key" + id : Integer.toString(id);
				}
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) { return null; }

		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }

		@Override
		public int delete(Uri uri, String selection, String[] args) { return 0; }

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private Context context;
	private Backend backend;
	private UserData ana;
	private ChatBackend.User bob;
	private ChatBackend.User carl;

	@Before
	public void startHost() throws Exception {
		context = TestHost.start();
		backend = new Backend().start();
		ProviderInfo info = new ProviderInfo();
		info.authority = ContactsContract.AUTHORITY;
		// Registered under ContactsContract.AUTHORITY, so the SDK's contact queries reach
		// PhoneBook.
		Robolectric.buildContentProvider(PhoneBook.class).create(info);
		// Cleared because the static map would otherwise carry entries into the next test.
		PhoneBook.NAMES.clear();
		// Bob's number here has a country code and spaces, but he registers as 600555666. He still
		// ends up as Bob/Bobby, so the two forms are matched.
		PhoneBook.NAMES.put("+34 600 555 666", "Bobby");
		PhoneBook.NAMES.put("600777888", "Carlos");
		// Dani has no registered user until Dan registers with this number in a later test.
		PhoneBook.NAMES.put("600999000", "Dani");
		ana = TestHost.registerUser(context, backend, "Ana", "600111222");
		bob = backend.chat().registerUser("Bob", 34, "600555666");
		carl = backend.chat().registerUser("Carl", 34, "600777888");
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/**
	 * What reached the callback: "db" with the stored users, then "updated" with the new ones or
	 * the exception.
	 */
	private List<Object> sync(String phones) throws InterruptedException {
		// The callbacks may run on other threads. Callers read entries by position: index 0 holds
		// the stored users, index 1 the update or the exception.
		final List<Object> heard = Collections.synchronizedList(new ArrayList<>());
		ContactsManager.getInstance(context).updatedContacts(phones, false, new ContactsManager.ContactListUpdateCallback() {
			@Override
			public void gotContactsFromDB(User[] contacts) {
				heard.add(names(contacts));
			}

			@Override
			public void gotContactsUpdated(User[] contactsUpdated) {
				heard.add(names(contactsUpdated));
			}

			@Override
			public void onError(Exception exception) {
				heard.add(exception);
			}
		});
		TestHost.await(() -> heard.size() == 2);
		return heard;
	}

	/**
	 * The users' "alias/phone book name", sorted.
	 */
	private static List<String> names(User[] users) {
		List<String> names = new ArrayList<>();
		for (User user : users) {
			names.add(user.getAliasName() + "/" + user.getPhoneBookName());
		}
		// Sorting makes the checks independent of array order. A missing phone-book name prints as
		// "null", as in "Eve/null".
		Collections.sort(names);
		return names;
	}

	/**
	 * The phone book's numbers go to the stand-in; the friends found are stored with their phone
	 * book names, and those without a chat are listed.
	 */
	@Test
	public void phoneBookContactsBecomeStoredFriends() throws Exception {
		ContactsManager contacts = ContactsManager.getInstance(context);
		String phones = contacts.getNumbersFromPhoneBookAsString();
		// In TreeMap order "+" sorts before "6", so "+34 600 555 666" comes first, joined exactly
		// as written.
		assertEquals("+34 600 555 666,600777888,600999000", phones);
		assertArrayEquals(phones.split(","), contacts.getNumbersFromPhoneBookAsArray());

		List<Object> heard = sync(phones);
		// Nothing is stored yet, so the first list is empty. Dani's number matches no registered
		// user and is not returned.
		assertEquals(Collections.emptyList(), heard.get(0));
		assertEquals(Arrays.asList("Bob/Bobby", "Carl/Carlos"), heard.get(1));
		assertFalse(PelvoniaPreferences.isFirstContactSync(context));

		SingleChat chat = new SingleChat();
		chat.setJid(carl.jid);
		// Carl now has a stored chat, so showCurrentContacts lists only Bob.
		ChatsDBAgent.getInstance(context).createChat(chat);
		final AtomicReference<List<String>> current = new AtomicReference<>();
		contacts.showCurrentContacts(new ContactsManager.ContactListCallback() {
			@Override
			public void gotContactsFromDB(User[] stored) {
				current.set(names(stored));
			}

			@Override
			public void onError(Exception exception) {
			}
		});
		// The result is read without waiting, so the callback must have run before
		// showCurrentContacts returned.
		assertEquals(Collections.singletonList("Bob/Bobby"), current.get());

		// Users made from phone numbers: one not in the phone book is left out
		User[] created = UsersDBAgent.getInstance(context).createUsers(context, new String[]{"600999000", "600000404"});
		// Results keep the input positions: index 0 is Dani with her phone-book name, and index 1
		// stays null.
		assertEquals("Dani", created[0].getPhoneBookName());
		assertNull(created[1]);
	}

	/**
	 * On the first sync the whole list is sent and the friends the back end already knew are
	 * created; later syncs apply deleted, new and changed friends; showContactData gives the
	 * stored contact, then the fresh one.
	 */
	@Test
	public void firstSyncCreatesCurrentFriendsAndLaterSyncsApplyTheDiff() throws Exception {
		TestHost.run(new GetUserContactsTask(ana.getApiToken(), "600555666,600777888"));
		// Running the task on its own leaves the flag set, so the next sync is still the first
		// one.
		assertTrue(PelvoniaPreferences.isFirstContactSync(context));
		assertEquals(Arrays.asList("Bob/Bobby", "Carl/Carlos"), sync("600555666,600777888").get(1));
		assertFalse(PelvoniaPreferences.isFirstContactSync(context));

		// Changing the public field renames Bob at the back end for the next sync.
		bob.name = "Robert";
		backend.chat().registerUser("Dan", 34, "600999000");
		// The number list drops Carl and adds Dan. The update holds two users, Dan among them, and
		// Carl is removed from the users table.
		List<Object> heard = sync("600555666,600999000");
		assertEquals(Arrays.asList("Bob/Bobby", "Carl/Carlos"), heard.get(0));
		assertEquals(2, ((List<?>) heard.get(1)).size());
		assertTrue(((List<?>) heard.get(1)).contains("Dan/Dani"));
		// The alias follows the back end, while the phone-book name Bobby is kept.
		assertEquals("Robert", UsersDBAgent.getInstance(context).findUser(bob.jid).getAliasName());
		assertEquals("Bobby", UsersDBAgent.getInstance(context).findUser(bob.jid).getPhoneBookName());
		assertNull(UsersDBAgent.getInstance(context).findUser(carl.jid));

		bob.name = "Rob";
		final List<String> shown = Collections.synchronizedList(new ArrayList<>());
		ContactsManager.ShowContactDataCallback showing = new ContactsManager.ShowContactDataCallback() {
			@Override
			public void gotContactDataFromDB(User user) {
				shown.add(user.getAliasName());
			}

			@Override
			public void gotUserDataUpdated(User user) {
				shown.add(user.getAliasName());
			}

			@Override
			public void onError(Exception exception) {
				shown.add(exception.toString());
			}
		};
		// Two answers come: the stored alias Robert, then the fresh Rob, which is also written
		// back to the table.
		ContactsManager.getInstance(context).showContactData(bob.jid, showing);
		TestHost.await(() -> shown.size() == 2);
		assertEquals(Arrays.asList("Robert", "Rob"), shown);
		assertEquals("Rob", UsersDBAgent.getInstance(context).findUser(bob.jid).getAliasName());

		// A contact that is not stored: only the fresh data, and nothing stored
		ContactsManager.getInstance(context).showContactData(carl.jid, showing);
		TestHost.await(() -> shown.size() == 3);
		// Carl was removed by the previous sync, so only the fresh answer arrives, the third
		// entry.
		assertEquals("Carl", shown.get(2));
		assertNull(UsersDBAgent.getInstance(context).findUser(carl.jid));
	}

	/**
	 * External ids: an empty list sends nothing, a listed one becomes a friend. An unknown token
	 * reaches onError after the stored users and changes nothing.
	 */
	@Test
	public void externalIdsAndRefusal() throws Exception {
		ContactsManager contacts = ContactsManager.getInstance(context);
		contacts.updatedContactsExternalId(Collections.<String>emptyList());
		TestHost.run(new ShowUserDataTask(ana.getApiToken(), ana.getJid()));
		// The flag is still set, so the empty call completed no sync.
		assertTrue(PelvoniaPreferences.isFirstContactSync(context));

		// Eve is known by external id only, with no phone number, so her phone-book name stays
		// null.
		final ChatBackend.User eve = backend.chat().registerExternalUser("Eve", "crm-9");
		contacts.updatedContactsExternalId(Collections.singletonList("crm-9"));
		// updatedContactsExternalId takes no callback, so the test polls the users table.
		TestHost.await(() -> UsersDBAgent.getInstance(context).findUser(eve.jid) != null);
		assertEquals("Eve", UsersDBAgent.getInstance(context).findUser(eve.jid).getAliasName());

		ana.setApiToken("not-a-token");
		// Stored so the next sync uses the changed token.
		UserPreferences.storeUserData(ana, context);
		List<Object> heard = sync("600555666");
		// The stored users still come first, then the back end's error. Bob is not added.
		assertEquals(Collections.singletonList("Eve/null"), heard.get(0));
		assertEquals("invalid api token", ((Exception) heard.get(1)).getMessage());
		assertNull(UsersDBAgent.getInstance(context).findUser(bob.jid));
	}
}
