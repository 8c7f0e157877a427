/*
 * Tests ChatCommunication's real-time socket against a Backend started for each test, with Bob
 * registered on it and Ann registered through TestHost inside each test. Each test registers Ann,
 * starts communication and waits in awaitOpen until both ends see the socket open. The Listener
 * records chat events into heard with a main or other marker, so assertions also check the thread.
 * Socket closes go through closeAndSettle so that close callbacks finish before anything is
 * asserted. advance moves the paused main looper's clock to fire retry, typing and reconnect
 * timers. The listener is static, so stopHost clears it and stops communication before stopping
 * the backend.
 */
package com.pelvonia.sdk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import com.pelvonia.sdk.TestHost;
import com.pelvonia.sdk.chat.db.agent.ChatsDBAgent;
import com.pelvonia.sdk.chat.exception.SendMessageException;
import com.pelvonia.sdk.chat.model.Chat;
import com.pelvonia.sdk.chat.model.GroupChat;
import com.pelvonia.sdk.chat.model.User;
import com.pelvonia.sdk.chat.model.UserData;
import com.pelvonia.sdk.chat.model.message.ChatMessage;
import com.pelvonia.sdk.chat.model.message.TextChatMessage;
import com.pelvonia.sdk.chat.receiver.RtcSocketAlarmBroadcastReceiver;
import com.pelvonia.sdk.chat.service.CommunicationService;
import com.pelvonia.sdk.chat.utils.preferences.UserPreferences;
import com.pelvonia.sdk.chat.websocket.RtcSocketHandler;
import com.pelvonia.sdk.chat.websocket.SSLWebSocketClient;

import org.java_websocket.client.WebSocketClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.Backend;
import standin.ChatBackend;
import standin.Peer;

/**
 * ChatCommunication's presence socket against the stand-in, with typing events
 * both ways, pokes that sync, reconnects, and the background alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class RealTimeTest {

	private Backend backend;
	private ChatBackend chat;
	private Context context;
	private UserData ann;
	private ChatBackend.User bob;
	/** What the chat listener heard, each marked with whether it came on the main thread. */
	private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void startHost() throws Exception {
		// A one-hour heartbeat keeps the backend from heartbeating on its own during a test, which
		// would add unplanned hb-ack entries to the lists the tests compare exactly.
		backend = new Backend().setHeartbeatSeconds(3600).start();
		chat = backend.chat();
		context = TestHost.start();
		bob = chat.registerUser("Bob", 34, "600000002");
		// The listener is registered statically on CommunicationService, so it outlives the test
		// unless stopHost clears it.
		CommunicationService.setOnChatEventsListener(new Listener());
	}

	@After
	public void stopHost() {
		ChatCommunication.stop(context);
		CommunicationService.setOnChatEventsListener(null);
		backend.stop();
	}

	private void registerAnn() throws Exception {
		ann = TestHost.registerUser(context, backend, "Ann", "600000001");
	}

	private void startOnline() throws Exception {
		ChatCommunication.start(context);
		awaitOpen();
	}

	/** Waits until the socket is open at both ends (one closed while connecting stays open there). */
	private void awaitOpen() throws InterruptedException {
		// socket() is checked for null before getConnection, because no socket exists until the
		// connecting thread has made one.
		TestHost.await(() -> chat.isOnline(ann.getJid()) && socket() != null && socket().getConnection().isOpen());
	}

	private static SSLWebSocketClient socket() {
		// A new handler still returns the current socket, so the socket is held beyond any one
		// handler instance; null means none exists.
		return new RtcSocketHandler().getSocket();
	}

	/** Runs the main looper for the given time of its clock. */
	private static void advance(long millis) {
		// idleFor moves the paused looper clock forward and runs every task that falls due within
		// that time, in order.
		ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Closes the client socket by the given action and waits for the socket's thread, which makes
	 * its close callbacks, to end (its ready state can't tell: Java-WebSocket 1.3.0 may set CLOSING
	 * after CLOSED when both ends close at once).
	 */
	private static void closeAndSettle(Runnable close) throws Exception {
		// The write thread is read before closing, while the socket still exists, so that its end
		// can be awaited after the close.
		Field field = WebSocketClient.class.getDeclaredField("writethread");
		field.setAccessible(true);
		Thread thread = (Thread) field.get(socket());
		close.run();
		TestHost.await(() -> !thread.isAlive());
	}

	/** Heartbeats the user and waits for the ack, so every text the user sent before is in. */
	private List<String> sentAfterHeartbeat(String jid) throws InterruptedException {
		// The ack count is taken before sending, so a rise proves this heartbeat's ack arrived;
		// the socket is ordered, so everything sent earlier is in. The returned list holds all
		// texts so far, which is why later assertions grow cumulatively.
		int acks = chat.heartbeatAcks(jid);
		chat.sendHeartbeat(jid);
		TestHost.await(() -> chat.heartbeatAcks(jid) > acks);
		return chat.socketMessagesFrom(jid);
	}

	@Test
	public void socketCarriesHeartbeatsTypingAndPokesUntilStopped() throws Exception {
		registerAnn();
		chat.createChat(bob.jid, ann.getJid());
		startOnline();

		// Right after opening, the client has sent nothing but the ack to this heartbeat.
		assertEquals(Arrays.asList("hb-ack"), sentAfterHeartbeat(ann.getJid()));

		// Bob connects as a second socket peer, so his typing events reach Ann's socket and her
		// listener, which must hear them on the main thread.
		Peer peer = backend.connect(bob.jid, bob.apiToken);
		peer.typingBegin(ann.getJid());
		peer.typingEnd(ann.getJid());
		TestHost.await(() -> heard.size() == 2);
		assertEquals(Arrays.asList("main typing " + bob.jid, "main stopped " + bob.jid), heard);

		// A message from Bob pokes Ann's socket, which triggers a sync; the listener hears the
		// text and lastEventSync is set once that sync ends.
		chat.sendText(bob.jid, ann.getJid(), "hello");
		TestHost.await(() -> heard.contains("main message hello"));
		TestHost.await(() -> UserPreferences.getUserData(context).getLastEventSync() != null);
		Cursor stored = ChatsDBAgent.getInstance(context).getChatMessagesFromChat(bob.jid);
		assertEquals(1, stored.getCount());
		stored.close();

		// Stopping closes the socket, and afterwards the backend no longer counts Ann as online.
		closeAndSettle(() -> ChatCommunication.stop(context));
		assertFalse(chat.isOnline(ann.getJid()));
		peer.close();
	}

	@Test
	public void serverCloseReopensAfterRetryDelayButStopStaysClosed() throws Exception {
		registerAnn();
		startOnline();

		// After a server close, a reconnect is posted to the main looper exactly
		// RETRY_CONNECTION_TIME_IN_MILLIS after now.
		closeAndSettle(() -> chat.closeSockets(ann.getJid()));
		assertEquals(SystemClock.uptimeMillis() + RtcSocketHandler.RETRY_CONNECTION_TIME_IN_MILLIS,
				ShadowLooper.shadowMainLooper().getNextScheduledTaskTime().toMillis());
		// Advancing by the retry delay fires that reconnect, and the socket opens again.
		advance(RtcSocketHandler.RETRY_CONNECTION_TIME_IN_MILLIS);
		awaitOpen();

		closeAndSettle(() -> ChatCommunication.stop(context));
		// After stop, even the longest retry delay brings no socket back.
		advance(RtcSocketHandler.MAX_CONNECTION_RETRY_DELAY);
		assertNull(socket());
		assertFalse(chat.isOnline(ann.getJid()));
	}

	@Test
	public void typingSendsBeginOnceAndEndAfterTheLastCall() throws Exception {
		registerAnn();
		startOnline();
		Peer peer = backend.connect(bob.jid, bob.apiToken);
		String begin = "typing:begin:" + bob.jid;
		String end = "typing:end:" + bob.jid;

		// The first call sends begin; the second, 1000 ms later, sends nothing new but restarts
		// the end timer. At 2000 ms only begin is out; 500 ms more (1500 ms after the last call)
		// brings end, so end follows the last call by more than 1000 and at most 1500 ms.
		CommunicationService.sendUserIsTypingToUser(context, bob.jid);
		advance(1000);
		CommunicationService.sendUserIsTypingToUser(context, bob.jid);
		advance(1000);
		assertEquals(Arrays.asList(begin, "hb-ack"), sentAfterHeartbeat(ann.getJid()));
		advance(500);
		assertEquals(Arrays.asList(begin, "hb-ack", end, "hb-ack"), sentAfterHeartbeat(ann.getJid()));
		// The backend relays each typing event to Bob with Ann's jid as the sender.
		assertTrue(peer.await("typing:end:" + ann.getJid(), 5000));
		assertTrue(peer.received().contains("typing:begin:" + ann.getJid()));

		// An explicit stop sends end again, even though the timer already sent one.
		CommunicationService.sendUserStoppedTypingToUser(context, bob.jid);
		assertEquals(Arrays.asList(begin, "hb-ack", end, "hb-ack", end, "hb-ack"),
				sentAfterHeartbeat(ann.getJid()));
		peer.close();
	}

	@Test
	public void alarmClosesSocketUnlessCancelledAndOnlyWhenOnline() throws Exception {
		registerAnn();
		startOnline();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

		// before and the current time bound the alarm, which must be set for about 60 seconds
		// ahead as an RTC_WAKEUP alarm.
		long before = System.currentTimeMillis();
		CommunicationService.stopRtcCommunication(context);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertTrue(alarm.getTriggerAtMs() >= before + 60000
				&& alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);
		assertTrue(CommunicationService.appWasInBackground(context));

		// Cancelling removes the alarm and clears the background flag, and the socket stays open.
		new RtcSocketAlarmBroadcastReceiver().cancelAlarm(context);
		assertNull(alarms.peekNextScheduledAlarm());
		assertFalse(CommunicationService.appWasInBackground(context));
		assertTrue(chat.isOnline(ann.getJid()));

		CommunicationService.stopRtcCommunication(context);
		// Android fills in the alarm count when it fires the alarm's broadcast.
		PendingIntent operation = alarms.peekNextScheduledAlarm().operation;
		closeAndSettle(() -> {
			try {
				// The alarm count extra is added by hand; firing the alarm's intent makes its
				// receiver close the socket, and no reconnect follows even after the longest retry
				// delay.
				operation.send(context, 0, new Intent().putExtra(Intent.EXTRA_ALARM_COUNT, 1));
			} catch (PendingIntent.CanceledException e) {
				throw new AssertionError(e);
			}
		});
		advance(RtcSocketHandler.MAX_CONNECTION_RETRY_DELAY);
		assertNull(socket());
		assertFalse(chat.isOnline(ann.getJid()));

		new RtcSocketAlarmBroadcastReceiver().cancelAlarm(context);
		// With no active network, stopRtcCommunication sets no alarm and leaves the background
		// flag clear.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		CommunicationService.stopRtcCommunication(context);
		assertNull(alarms.peekNextScheduledAlarm());
		assertFalse(CommunicationService.appWasInBackground(context));
	}

	@Test
	public void unregisteredUserOpensNoSocketAndNothingFails() throws Exception {
		// The device is set up but no user is registered, so starting communication has no user to
		// connect as.
		TestHost.setUpDevice(context, backend);
		List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Every uncaught exception on any thread is collected, so a failure on a background thread
		// fails this test.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		try {
			ChatCommunication.start(context);
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				// Threads whose classes are nested in ChatCommunication are joined, so their work
				// is done before asserting; the old handler is restored in finally.
				if (t.getClass().getEnclosingClass() == ChatCommunication.class) {
					t.join();
				}
			}
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertEquals(Collections.emptyList(), uncaught);
		assertNull(socket());
	}

	/** Records the chat events, each marked "main" when heard on the main thread. */
	private final class Listener implements CommunicationService.ChatEventsListener {

		private void heard(String event) {
			// Events are marked main only when the calling thread's looper is the main looper.
			heard.add((Looper.myLooper() == Looper.getMainLooper() ? "main " : "other ") + event);
		}

		@Override
		public void contactIsTyping(String contactJid) {
			heard("typing " + contactJid);
		}

		@Override
		public void contactStoppedTyping(String contactJid) {
			heard("stopped " + contactJid);
		}

		@Override
		public void messageReceived(ChatMessage chatMessage) {
			// The cast assumes a text message; any other kind would throw ClassCastException.
			heard("message " + ((TextChatMessage) chatMessage).getText());
		}

		@Override
		public void newChat(Chat newChat) {
		}

		@Override
		public void messageSent(ChatMessage chatMessage) {
		}

		@Override
		public void sendingMessageError(SendMessageException sendMessageException) {
		}

		@Override
		public void friendHasJoinedGroup(User friendWhoJoined, GroupChat group) {
		}

		@Override
		public void friendHasLeftGroup(User friendWhoLeft, String groupJid) {
		}

		@Override
		public void deletedChat(Chat deletedChat) {
		}
	}
}
