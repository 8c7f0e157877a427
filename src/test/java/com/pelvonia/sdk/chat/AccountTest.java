/*
 * Registers chat users through TestHost.run, compares the responses with the records the Backend's
 * chat side keeps, and checks what UserPreferences stores. A second TestHost.start within a test
 * clears the SDK's singletons as a new process would, so whatever is read after it must come from
 * stored preferences. Each test first sets up the device, which stores the chat URL the tasks
 * call.
 */
package com.pelvonia.sdk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelvonia.sdk.TestHost;
import com.pelvonia.sdk.chat.exception.UnregisteredUserException;
import com.pelvonia.sdk.chat.manager.UserManager;
import com.pelvonia.sdk.chat.model.Event;
import com.pelvonia.sdk.chat.model.UserData;
import com.pelvonia.sdk.chat.restclient.bean.EventResponse;
import com.pelvonia.sdk.chat.restclient.bean.GCMUnregisterResponse;
import com.pelvonia.sdk.chat.restclient.bean.UserDataResponse;
import com.pelvonia.sdk.chat.task.rest.event.ShowEventTask;
import com.pelvonia.sdk.chat.task.rest.invite.InviteFriendsTask;
import com.pelvonia.sdk.chat.task.rest.user.RemoveGCMRegistrationTask;
import com.pelvonia.sdk.chat.task.rest.user.RequestUserSecretTask;
import com.pelvonia.sdk.chat.task.rest.user.ShowUserDataTask;
import com.pelvonia.sdk.chat.task.rest.user.StoreGCMRegistrationTask;
import com.pelvonia.sdk.chat.task.rest.user.UpdateProfileUpdateTask;
import com.pelvonia.sdk.chat.task.rest.user.UpdateWebPasswordTask;
import com.pelvonia.sdk.chat.task.rest.user.UserRegistrationExternalIdTask;
import com.pelvonia.sdk.chat.task.rest.user.UserRegistrationTask;
import com.pelvonia.sdk.chat.utils.preferences.UserPreferences;
import com.pelvonia.sdk.exception.GenPushApiException;
import com.pelvonia.sdk.restclient.bean.BaseApiResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import standin.Backend;
import standin.ChatBackend;

/**
 * Chat account: the account tasks through CommunicationService.addNewTask against the
 * stand-in, and the user kept by UserPreferences.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private Context context;
	private Backend backend;

	@Before
	public void startHost() throws Exception {
		context = TestHost.start();
		backend = new Backend().start();
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/**
	 * A small file in the cache directory used as the avatar upload; its bytes are fixed and only
	 * its arrival is checked.
	 */
	private File avatar(String name) throws Exception {
		File file = new File(context.getCacheDir(), name);
		Files.write(file.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
		return file;
	}

	/**
	 * A user registered by phone is kept encrypted and read back by the next process.
	 */
	@Test
	public void registeredUserIsKeptAndReadBackByANewProcess() throws Exception {
		TestHost.setUpDevice(context, backend);
		// Registers with name, phone, web password, calling code, country code, country name and
		// avatar; the calling code and phone are what the Backend looks the user up by below.
		UserData user = ((UserDataResponse) TestHost.run(new UserRegistrationTask(
				"Ana Belen", "600111222", "web-secret", 34, "ES", "Spain", avatar("ana.png")))).getUserData();
		UserPreferences.storeUserData(user, context);

		ChatBackend.User kept = backend.chat().userByPhone(34, "600111222");
		assertEquals(kept.jid, user.getJid());
		assertEquals(kept.apiToken, user.getApiToken());
		assertEquals("web-secret", kept.webPassword);
		// The uploaded avatar is served by the Backend at the path the record holds.
		assertNotNull(backend.mediaAt(kept.avatarPicture));
		// The raw preference file is not empty, yet neither its keys nor its values contain the
		// token, the jid, the name or the key name userToken in plain text.
		Map<String, ?> raw = context.getSharedPreferences("pustechUserPreferences", Context.MODE_PRIVATE).getAll();
		assertFalse(raw.isEmpty());
		for (String secret : new String[]{user.getApiToken(), user.getJid(), "Ana Belen", "userToken"}) {
			assertFalse(raw.toString(), raw.toString().contains(secret));
		}

		// A fresh start clears UserPreferences' cached state, so everything below is read back
		// from storage.
		context = TestHost.start();
		assertTrue(UserPreferences.isUserRegistered(context));
		assertTrue(UserPreferences.userHasPassword(context));
		UserData read = UserPreferences.getUserData(context);
		assertEquals(user.getJid(), read.getJid());
		assertEquals(user.getApiToken(), read.getApiToken());
		assertEquals(user.getPassword(), read.getPassword());
		assertEquals("Ana Belen", read.getName());
		assertEquals(kept.avatarPicture, read.getAvatarPicture());
		assertEquals(kept.avatarIcon, read.getAvatarIcon());
		assertEquals("600111222", read.getPhoneNumber());
		assertEquals(34, read.getCallingCode());
	}

	/**
	 * Registration by external id, the secret, another user's data, a new name, avatar and web
	 * password, the GCM registration id stored and removed, invites and an event; the next
	 * process reads back the custom data and the registration id.
	 */
	@Test
	public void accountCallsReachTheStandIn() throws Exception {
		TestHost.setUpDevice(context, backend);
		// Registered by external id with custom JSON, which the Backend keeps verbatim.
		UserData user = ((UserDataResponse) TestHost.run(new UserRegistrationExternalIdTask(
				"Eva", "crm-7", "pw", null, "{\"tier\":1}"))).getUserData();
		ChatBackend.User kept = backend.chat().userByExternalId("crm-7");
		assertEquals(kept.apiToken, user.getApiToken());
		assertEquals("{\"tier\":1}", kept.custom);
		UserPreferences.storeUserData(user, context);

		// Asking for a secret makes the Backend issue one for that calling code and phone.
		TestHost.run(new RequestUserSecretTask("600333444", 34));
		assertNotNull(backend.chat().secretFor(34, "600333444"));
		ChatBackend.User bob = backend.chat().registerUser("Bob", 34, "600555666");
		// Another user's data comes back with the name but no API token.
		UserData shown = ((UserDataResponse) TestHost.run(new ShowUserDataTask(user.getApiToken(), bob.jid))).getUserData();
		assertEquals("Bob", shown.getName());
		assertNull(shown.getApiToken());
		// Renames the user and uploads a new avatar; the Backend's record and the response agree.
		UserData updated = ((UserDataResponse) TestHost.run(new UpdateProfileUpdateTask(
				user.getApiToken(), "Eva M", avatar("eva.png")))).getUserData();
		assertEquals("Eva M", kept.name);
		assertEquals(kept.avatarPicture, updated.getAvatarPicture());
		// The web password call answers only with a base response.
		assertTrue(TestHost.run(new UpdateWebPasswordTask(user.getApiToken(), "new-pw")) instanceof BaseApiResponse);
		assertEquals("new-pw", kept.webPassword);

		// The registration flag follows setGCMRegistration, not the store task: the task records
		// the id at the Backend and the local call marks it.
		assertFalse(UserPreferences.isUserRegisteredIntoGCM(context));
		TestHost.run(new StoreGCMRegistrationTask(user.getApiToken(), "reg-1", "Android 15"));
		UserPreferences.setGCMRegistration(context, "reg-1");
		assertTrue(UserPreferences.isUserRegisteredIntoGCM(context));
		assertEquals(Collections.singletonList("reg-1"), backend.chat().registrationIdsOf(user.getJid()));
		// Removal answers with an empty registration id and leaves the user with none at the
		// Backend.
		assertTrue(((GCMUnregisterResponse) TestHost.run(new RemoveGCMRegistrationTask(
				user.getApiToken(), "reg-1"))).getRegistrationId().isEmpty());
		assertTrue(backend.chat().registrationIdsOf(user.getJid()).isEmpty());

		// The invite list goes as one comma-separated string and is kept as a single entry.
		TestHost.run(new InviteFriendsTask(user.getApiToken(), "+34600999888,600777666"));
		assertEquals(Collections.singletonList("+34600999888,600777666"), backend.chat().invitesFrom(user.getJid()));
		backend.chat().sendText(bob.jid, user.getJid(), "hola");
		// A text from the other user creates an event whose id the Backend gives as a string,
		// parsed to long for ShowEventTask.
		String eventId = (String) backend.chat().eventsFor(user.getJid()).get(0).get("event_id");
		Event<?> event = ((EventResponse) TestHost.run(new ShowEventTask(user.getApiToken(), Long.parseLong(eventId)))).getEvent();
		assertEquals(bob.jid, event.getSourceJid());
		assertEquals("hola", event.getMessage());

		// After a new start the stored custom data and registration id read back; the id was
		// removed at the Backend, but the local copy still holds it.
		context = TestHost.start();
		UserData read = UserPreferences.getUserData(context);
		assertEquals("{\"tier\":1}", read.getCustom());
		assertEquals("reg-1", read.getRegistrationId());
		assertEquals("1.0", read.getApplicationVersion());
	}

	/**
	 * Logout leaves nothing of the user to read, in this process or the next.
	 */
	@Test
	public void logoutClearsTheUser() throws Exception {
		TestHost.registerUser(context, backend, "Ana", "600111222");
		assertTrue(UserManager.getInstance(context).isUserRegistered());

		// Clearing all user preferences also makes UserManager report no user in the same process,
		// and leaves the preference file empty.
		UserPreferences.removeALlPreferences(context);
		assertFalse(UserPreferences.isUserRegistered(context));
		assertFalse(UserPreferences.userHasPassword(context));
		assertNull(UserPreferences.getUserData(context));
		assertFalse(UserManager.getInstance(context).isUserRegistered());
		assertTrue(context.getSharedPreferences("pustechUserPreferences", Context.MODE_PRIVATE).getAll().isEmpty());
		context = TestHost.start();
		assertNull(UserPreferences.getUserData(context));
	}

	/**
	 * Without a token the profile and web password tasks refuse before any call; an unknown
	 * token is refused by the stand-in. Both reach onError and change nothing.
	 */
	@Test
	public void refusalsReachOnError() throws Exception {
		TestHost.setUpDevice(context, backend);
		ChatBackend.User bob = backend.chat().registerUser("Bob", 34, "600555666");

		// A null token and an empty one are both refused before any call: onError gets a
		// GenPushApiException caused by UnregisteredUserException.
		Object noToken = TestHost.run(new UpdateProfileUpdateTask(null, "Mallory", null));
		assertTrue(noToken instanceof GenPushApiException);
		assertTrue(((Exception) noToken).getCause() instanceof UnregisteredUserException);
		noToken = TestHost.run(new UpdateWebPasswordTask("", "pw"));
		assertTrue(((Exception) noToken).getCause() instanceof UnregisteredUserException);

		// A token the Backend does not know comes back as a GenPushApiException carrying the
		// Backend's message, and the other user's name is unchanged.
		Object unknown = TestHost.run(new UpdateProfileUpdateTask("not-a-token", "Mallory", null));
		assertTrue(unknown instanceof GenPushApiException);
		assertEquals("invalid api token", ((Exception) unknown).getMessage());
		assertEquals("Bob", bob.name);
	}
}
