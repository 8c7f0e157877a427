/*
 * Tests CommunicationService's sync of events that other users create at a Backend, with Ana
 * registered on the device and Bea (sometimes also Cai) acting through ChatBackend. sync() starts
 * syncNewEvents with heard as the sync listener, waits until the private static syncQueue is
 * empty, then idles the main looper so posted callbacks run. heard gets the sync listener calls
 * and listener is registered as the ChatEventsListener, and tests compare both lists. Heard
 * prefixes calls made off the main thread, so equality with plain strings also proves the thread.
 * A push test drives the same sync through the GCM receiver and intent service.
 */
package com.pelvonia.sdk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelvonia.sdk.TestHost;
import com.pelvonia.sdk.chat.db.agent.ChatsDBAgent;
import com.pelvonia.sdk.chat.db.agent.UsersDBAgent;
import com.pelvonia.sdk.chat.exception.SendMessageException;
import com.pelvonia.sdk.chat.gcm.GCMEventIntentService;
import com.pelvonia.sdk.chat.model.Chat;
import com.pelvonia.sdk.chat.model.GroupChat;
import com.pelvonia.sdk.chat.model.User;
import com.pelvonia.sdk.chat.model.UserData;
import com.pelvonia.sdk.chat.model.message.ChatMessage;
import com.pelvonia.sdk.chat.model.message.TextChatMessage;
import com.pelvonia.sdk.chat.receiver.ChatGcmBroadcastReceiver;
import com.pelvonia.sdk.chat.service.CommunicationService;
import com.pelvonia.sdk.chat.task.queue.SyncTaskQueue;
import com.pelvonia.sdk.chat.task.rest.user.StoreGCMRegistrationTask;
import com.pelvonia.sdk.chat.utils.preferences.UserPreferences;
import com.pelvonia.sdk.events.ApiRequestErrorEvent;
import com.pelvonia.sdk.events.ApiRequestResponseEvent;
import com.pelvonia.sdk.utils.task.TaskQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Backend;
import standin.ChatBackend;

/**
 * CommunicationService.syncNewEvents and a chat event push through ChatGcmBroadcastReceiver
 * and GCMEventIntentService bring the chats and messages that another user makes at the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	private Context context;
	private Backend backend;
	private ChatBackend chat;
	private UserData me;
	private String bea;
	private final Heard heard = new Heard();
	private final Heard listener = new Heard();

	@Before
	public void startHost() throws Exception {
		context = TestHost.start();
		backend = new Backend().start();
		chat = backend.chat();
		me = TestHost.registerUser(context, backend, "Ana", "600000001");
		bea = chat.registerUser("Bea", 34, "600000002").jid;
		// listener is static on CommunicationService, so stopBackend clears it.
		CommunicationService.setOnChatEventsListener(listener);
	}

	@After
	public void stopBackend() {
		CommunicationService.setOnChatEventsListener(null);
		backend.stop();
	}

	/** Syncs as the host does and runs the main looper until the sync queue is empty. */
	private void sync() throws Exception {
		CommunicationService.syncNewEvents(context, heard);
		// syncQueue is private and static, so it is read through reflection with a null target.
		Field field = CommunicationService.class.getDeclaredField("syncQueue");
		field.setAccessible(true);
		TaskQueue<?, ?> queue = (TaskQueue<?, ?>) field.get(null);
		TestHost.await(() -> queue.size() == 0);
		// An empty queue can still leave callbacks posted to the main looper; idling runs them
		// before assertions.
		ShadowLooper.idleMainLooper();
	}

	private Object lastEventIdOf(String jid) {
		List<Map<String, Object>> events = chat.eventsFor(jid);
		// The last event's id is the point the device should store as lastEventSync after syncing;
		// with no events, get(-1) throws.
		return events.get(events.size() - 1).get("event_id");
	}


	@Test
	public void aMessageFromAnotherUserArrivesThroughASync() throws Exception {
		String id = chat.sendText(bea, me.getJid(), "hola").id;
		sync();

		List<ChatMessage> messages = TestHost.storedMessages(context, bea);
		assertEquals(1, messages.size());
		ChatMessage message = messages.get(0);
		assertEquals("hola", ((TextChatMessage) message).getText());
		assertEquals(bea, message.getFromJid());
		assertEquals(ChatMessage.Direction.INCOMING, message.getDirection());
		assertEquals(ChatMessage.DeliveryStatus.RECEIVED, message.getDeliveryStatus());
		// A first message from a new user gives a new chat with one unread message, newChat heard
		// before the message.
		assertEquals(1, ChatsDBAgent.getInstance(context).findChatByJid(bea).getUnreadMessages());
		assertEquals(List.of("newChat " + bea, "message " + bea + " " + id), heard.calls);
		assertEquals(heard.calls, listener.calls);
	}

	@Test
	public void firstSyncStoresNewChatsWithHistoryAndLaterOnesBringNewerEventsAndDropGoneChats() throws Exception {
		// 22 texts are sent, but the first sync stores only the newest 20: text 3 through text 22
		// (22 − 20 + 1 = 3).
		for (int i = 1; i <= 22; i++) {
			chat.sendText(bea, me.getJid(), "text " + i);
		}
		String group = chat.createGroup(bea, "Trip", me.getJid());
		sync();
		// History is awaited because its storing can finish after the sync queue has emptied.
		TestHost.await(() -> TestHost.storedMessages(context, bea).size() == 20);
		assertEquals("text 3", ((TextChatMessage) TestHost.storedMessages(context, bea).get(0)).getText());
		assertEquals(20, ChatsDBAgent.getInstance(context).findChatByJid(bea).getUnreadMessages());
		// The user's alias comes from the backend's record of Bea.
		assertEquals("Bea", UsersDBAgent.getInstance(context).findUser(bea).getAliasName());
		assertEquals("Trip", ChatsDBAgent.getInstance(context).findChatByJid(group).getName());
		assertTrue(heard.calls.containsAll(List.of("newChat " + bea, "newChat " + group)));
		assertEquals(lastEventIdOf(me.getJid()), UserPreferences.getUserData(context).getLastEventSync());

		heard.calls.clear();
		// Leaving the group makes the next sync delete its chat; the new text is appended to the
		// 20, giving 21 stored and 21 unread.
		chat.leaveGroup(me.getJid(), group);
		String id = chat.sendText(bea, me.getJid(), "newer").id;
		sync();
		assertNull(ChatsDBAgent.getInstance(context).findChatByJid(group));
		// Events are told in the order they happened: the leave before the text.
		assertEquals(List.of("deletedChat " + group, "message " + bea + " " + id), heard.calls);
		assertEquals(21, TestHost.storedMessages(context, bea).size());
		assertEquals(21, ChatsDBAgent.getInstance(context).findChatByJid(bea).getUnreadMessages());
		assertEquals(lastEventIdOf(me.getJid()), UserPreferences.getUserData(context).getLastEventSync());
	}

	@Test
	public void groupChangesJoinsLeavesAndGroupMessagesAreTold() throws Exception {
		String cai = chat.registerUser("Cai", 34, "600000003").jid;
		chat.sendText(bea, me.getJid(), "hi");
		String group = chat.createGroup(cai, "Trip", me.getJid());
		sync();

		heard.calls.clear();
		listener.calls.clear();
		// The rename is written straight onto the backend's group; the sync stores the new name
		// but tells no event for it.
		chat.group(group).name = "Trip 2";
		chat.addMember(cai, group, bea);
		String id = chat.sendText(bea, group, "hello group").id;
		chat.leaveGroup(cai, group);
		sync();

		GroupChat stored = (GroupChat) ChatsDBAgent.getInstance(context).findChatByJid(group);
		assertEquals("Trip 2", stored.getName());
		// Ana and Cai, plus Bea added, minus Cai who left, leaves 2 occupants.
		assertEquals(2, stored.getOccupants());
		ChatMessage message = TestHost.storedMessages(context, group).get(0);
		assertEquals(bea, message.getFromJid());
		assertEquals(ChatMessage.ChatType.GROUP, message.getChatType());
		// The join, the group message and the leave are told in the order they happened.
		assertEquals(List.of("joined " + bea + " " + group, "message " + group + " " + id,
				"left " + cai + " " + group), heard.calls);
		assertEquals(heard.calls, listener.calls);
	}

	@Test
	public void aChatEventPushRunsTheEventServiceWhichSyncs() throws Exception {
		// Storing a registration id makes the backend push each event for Ana to "reg-1".
		TestHost.run(new StoreGCMRegistrationTask(me.getApiToken(), "reg-1", "Android 15"));
		String id = chat.sendText(bea, me.getJid(), "pushed").id;
		Map<String, String> extras = backend.pushesTo("reg-1").get(0);

		// The push's extras are copied onto an intent aimed at the receiver class, as a GCM
		// delivery would arrive.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.setClass(context, ChatGcmBroadcastReceiver.class);
		for (Map.Entry<String, String> extra : extras.entrySet()) {
			push.putExtra(extra.getKey(), extra.getValue());
		}
		context.sendBroadcast(push);
		ShadowLooper.idleMainLooper();
		// Robolectric only records started services, so the test builds the intent service and
		// runs handleIntent itself.
		Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GCMEventIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(GCMEventIntentService.class, started).create().handleIntent();

		TestHost.await(() -> listener.calls.contains("message " + bea + " " + id));
		assertEquals(1, TestHost.storedMessages(context, bea).size());
	}

	@Test
	public void anUnregisteredUserOrARefusedRosterChangesNothing() throws Exception {
		chat.sendText(bea, me.getJid(), "hi");
		sync();
		chat.sendText(bea, me.getJid(), "again");
		// More events wait at the backend: a second text, and a group created and left.
		chat.leaveGroup(bea, chat.createGroup(bea, "Gone", me.getJid()));

		// With a token the backend does not know, the sync is refused; nothing is stored and
		// lastEventSync stays where it was.
		me.setApiToken("unknown");
		UserPreferences.storeUserData(me, context);
		String point = UserPreferences.getUserData(context).getLastEventSync();
		heard.calls.clear();
		heard.ends.clear();
		sync();
		// The caller's listener hears the refusal and the end of the sync
		assertEquals(List.of("error invalid api token", "finished"), heard.ends);
		assertEquals(1, ChatsDBAgent.getInstance(context).getAllChats().size());
		assertEquals(1, TestHost.storedMessages(context, bea).size());
		assertEquals(point, UserPreferences.getUserData(context).getLastEventSync());

		// With all preferences removed there is no user; the sync does nothing, and heard.calls,
		// cleared before the refused sync, stays empty.
		UserPreferences.removeALlPreferences(context);
		sync();
		assertEquals(1, TestHost.storedMessages(context, bea).size());
		assertTrue(heard.calls.isEmpty());
	}

	/** Notes the calls of a sync listener or ChatEventsListener, marking those off the main thread. */
	private static final class Heard implements SyncTaskQueue.OnSyncFinishedListener,
			CommunicationService.ChatEventsListener {
		/**
		 * Copy-on-write lists let calls arrive from any thread while the test thread reads them.
		 */
		final List<String> calls = new CopyOnWriteArrayList<>();
		final List<String> ends = new CopyOnWriteArrayList<>();

		private void note(String call) {
			// Calls made off the main thread get a prefix, so any list compared with plain strings
			// fails for them.
			calls.add(Looper.myLooper() == Looper.getMainLooper() ? call : "off main: " + call);
		}

		public void newChat(Chat chat) { note("newChat " + chat.getJid()); }
		public void deletedChat(Chat chat) { note("deletedChat " + chat.getJid()); }
		public void newMessage(ChatMessage m) { note("message " + m.getChatJid() + " " + m.getMessageId()); }
		/**
		 * The ChatEventsListener methods forward to the sync-listener forms, so both Heard
		 * instances record the same strings for the same event.
		 */
		public void messageReceived(ChatMessage m) { newMessage(m); }
		public void friendJoinedGroup(User user, GroupChat group) { note("joined " + user.getJid() + " " + group.getJid()); }
		public void friendHasJoinedGroup(User user, GroupChat group) { friendJoinedGroup(user, group); }
		public void friendLeftGroup(User user, String group) { note("left " + user.getJid() + " " + group); }
		public void friendHasLeftGroup(User user, String group) { friendLeftGroup(user, group); }
		public void syncFinished() { ends.add("finished"); }
		public void onSuccess(ApiRequestResponseEvent event) { }
		/**
		 * A refused request adds its exception's message, e.g. "error invalid api token".
		 */
		public void onError(ApiRequestErrorEvent event) { ends.add("error " + event.getException().getMessage()); }
		public void messageSent(ChatMessage message) { }
		public void sendingMessageError(SendMessageException exception) { }
		public void contactIsTyping(String jid) { }
		public void contactStoppedTyping(String jid) { }
	}
}
