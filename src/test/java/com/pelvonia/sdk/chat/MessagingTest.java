/*
 * Exercises MessagingManager's message builders from send to delivery. A send stores a row,
 * uploads any media to the Backend, and goes out through MessagingQueue. The result is reported to
 * the CommunicationService listener. A dynamic proxy implements that listener: it collects
 * messageSent payloads in sent and sendingMessageError texts in errors, and it notes any call made
 * off the main looper. DeviceProvider answers the media-store and contacts lookups that builders
 * make from a Uri. awaitSent waits for the next report, then checks both the stored row and the
 * last message ChatBackend received.
 */
package com.pelvonia.sdk.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.pelvonia.sdk.TestHost;
import com.pelvonia.sdk.chat.db.agent.ChatsDBAgent;
import com.pelvonia.sdk.chat.manager.MessagingManager;
import com.pelvonia.sdk.chat.model.UserData;
import com.pelvonia.sdk.chat.model.message.ChatMessage;
import com.pelvonia.sdk.chat.model.message.LocationChatMessage;
import com.pelvonia.sdk.chat.model.message.MediaChatMessage;
import com.pelvonia.sdk.chat.model.message.PictureChatMessage;
import com.pelvonia.sdk.chat.model.message.TextChatMessage;
import com.pelvonia.sdk.chat.service.CommunicationService;
import com.pelvonia.sdk.chat.task.queue.MessagingQueue;
import com.pelvonia.sdk.chat.utils.preferences.UserPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import standin.Backend;
import standin.ChatBackend;

/**
 * MessagingManager stores, uploads and sends every message kind through MessagingQueue to
 * the stand-in; refusals reach sendingMessageError.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

	private Context context;
	private Backend backend;
	private UserData ann;
	private ChatBackend.User bob;
	private DeviceProvider device;
	private MessagingManager messaging;
	private final List<ChatMessage> sent = new ArrayList<>();
	private final List<String> errors = new ArrayList<>();
	/**
	 * Set by any listener or retrieval callback that runs off the main looper, and never reset, so
	 * one stray call fails the final checks.
	 */
	private boolean offMainThread;

	/**
	 * The phone's media store and contacts as the SDK reads them: a row of columns, or a file, by
	 * Uri.
	 */
	public static class DeviceProvider extends ContentProvider {
		/**
		 * Rows and files are keyed by exact Uri, so a builder only finds what the test registered
		 * under that same Uri.
		 */
		private final Map<Uri, ContentValues> rows = new HashMap<>();
		private final Map<Uri, File> files = new HashMap<>();

		/**
		 * Takes alternating column names and values and stores every value as text. For example,
		 * DURATION 20000 is kept as "20000". Returns the parsed Uri for handing to a builder.
		 */
		Uri put(String uri, Object... columnsAndValues) {
			ContentValues row = new ContentValues();
			for (int i = 0; i < columnsAndValues.length; i += 2) {
				row.put((String) columnsAndValues[i], columnsAndValues[i + 1].toString());
			}
			rows.put(Uri.parse(uri), row);
			return Uri.parse(uri);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Ignores projection and selection, and returns one row with exactly the stored
			// columns. The Uri must have been put first.
			ContentValues row = rows.get(uri);
			MatrixCursor cursor = new MatrixCursor(row.keySet().toArray(new String[0]));
			MatrixCursor.RowBuilder values = cursor.newRow();
			for (String column : cursor.getColumnNames()) {
				values.add(row.get(column));
			}
			return cursor;
		}

		@Override
		public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
			// Serves the registered file read-only, from offset 0 to its full length. Used for the
			// contact's vCard.
			File file = files.get(uri);
			return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
		}

		// Nothing else is asked of it
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void startHost() throws Exception {
		context = TestHost.start();
		backend = new Backend().start();
		ann = TestHost.registerUser(context, backend, "Ann", "600000001");
		bob = backend.chat().registerUser("Bob", 34, "600000002");
		// Both authorities go in one string separated by ";", so this single instance answers
		// media and contacts Uris.
		device = Robolectric.setupContentProvider(DeviceProvider.class,
				MediaStore.AUTHORITY + ";" + ContactsContract.AUTHORITY);
		// The host's listener: what is sent or refused, and on which thread
		CommunicationService.setOnChatEventsListener((CommunicationService.ChatEventsListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[]{CommunicationService.ChatEventsListener.class},
				(proxy, method, args) -> {
					offMainThread |= Looper.myLooper() != Looper.getMainLooper();
					// Only these two listener methods are recorded. Every other method is
					// accepted, still checked for its thread, and returns null.
					if (method.getName().equals("messageSent")) {
						sent.add((ChatMessage) args[0]);
					} else if (method.getName().equals("sendingMessageError")) {
						errors.add(((Exception) args[0]).getMessage());
					}
					return null;
				}));
		messaging = MessagingManager.getInstance(context);
	}

	/**
	 * Each send starts a further MessagingQueue pass; none may outlive this test's host.
	 */
	@After
	public void stopBackend() throws Exception {
		backend.stop();
		// Checked twice, since a pass that ends can start a further one that the first check might
		// miss.
		for (int i = 0; i < 2; i++) {
			// Matches any live thread with a frame from MessagingQueue or its nested classes,
			// because the match is by class-name prefix.
			TestHost.await(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
					.anyMatch(frame -> frame.getClassName().startsWith(MessagingQueue.class.getName()))));
		}
	}

	private File file(String name, byte[] bytes) throws Exception {
		File file = new File(context.getCacheDir(), name);
		Files.write(file.toPath(), bytes);
		return file;
	}

	/**
	 * Waits for the next messageSent and checks what was stored and what reached the stand-in.
	 */
	private ChatMessage awaitSent(String type) throws Exception {
		// Indexing at the count taken before waiting returns the first message sent after the
		// call, even if more arrive meanwhile.
		int before = sent.size();
		TestHost.await(() -> sent.size() > before);
		ChatMessage message = sent.get(before);
		// The row is found by the reported message's id. It must be SENT and OUTGOING and have a
		// delivered date.
		ChatMessage row = ChatsDBAgent.getInstance(context).findMessageById(message.getMessageId());
		assertEquals(ChatMessage.DeliveryStatus.SENT, row.getDeliveryStatus());
		assertEquals(ChatMessage.Direction.OUTGOING, row.getDirection());
		assertNotNull(row.getDeliveredDate());
		// The sender and receiver are fixed as Ann and Bob, so this helper only fits messages sent
		// to Bob.
		ChatBackend.Message last = lastAtStandIn();
		assertEquals(ann.getJid(), last.fromJid);
		assertEquals(bob.jid, last.toJid);
		assertEquals(type, last.type);
		return message;
	}

	/**
	 * Requires at least one message at the back end.
	 */
	private ChatBackend.Message lastAtStandIn() {
		List<ChatBackend.Message> messages = backend.chat().messages();
		return messages.get(messages.size() - 1);
	}

	@Test
	public void textMessageIsStoredSentAndListed() throws Exception {
		messaging.newTextMessage(bob.jid).setText("Hello Bob").send();

		assertEquals("Hello Bob", ((TextChatMessage) awaitSent("text")).getText());
		assertEquals("Hello Bob", lastAtStandIn().data.get("text").getAsString());
		// The text also reaches Bob as his first event, under the key message.
		assertEquals("Hello Bob", backend.chat().eventsFor(bob.jid).get(0).get("message"));
		final AtomicReference<Cursor> cursor = new AtomicReference<>();
		// The messages arrive as a Cursor, which the caller must close.
		messaging.getMessagesFromChat(bob.jid, new MessagingManager.OnMessagesRetrievedListener() {
			@Override
			public void gotMessagesFromChat(String chatJid, Cursor messages) {
				offMainThread |= Looper.myLooper() != Looper.getMainLooper();
				cursor.set(messages);
			}

			@Override
			public void onError(Exception exception) {
			}
		});
		TestHost.await(() -> cursor.get() != null);
		assertEquals(1, cursor.get().getCount());
		cursor.get().close();

		// To a group the user belongs to: sent as a groupchat message to the group
		String groupJid = backend.chat().createGroup(bob.jid, "Team", ann.getJid());
		messaging.newTextMessage(groupJid).setText("I finished it!").send();
		TestHost.await(() -> sent.size() == 2);
		ChatMessage row = ChatsDBAgent.getInstance(context).findMessageById(sent.get(1).getMessageId());
		assertEquals(ChatMessage.DeliveryStatus.SENT, row.getDeliveryStatus());
		assertEquals(ChatMessage.ChatType.GROUP, row.getChatType());
		// The group send goes out as a groupchat to the group jid, and its stored row is marked
		// GROUP.
		assertEquals("groupchat", lastAtStandIn().chatType);
		assertEquals(groupJid, lastAtStandIn().toJid);
		// Every callback ran on the main looper, and nothing was refused.
		assertTrue(!offMainThread && errors.isEmpty());
	}

	/**
	 * Sends made while a MessagingQueue pass runs; ids are made of the millisecond and the chat,
	 * so each round goes to two chats and the next waits for the clock to move.
	 */
	@Test
	public void messagesSentWhileOthersAreSendingAreAllSent() throws Exception {
		ChatBackend.User carl = backend.chat().registerUser("Carl", 34, "600000003");
		for (int i = 0; i < 3; i++) {
			messaging.newTextMessage(bob.jid).setText("Bob " + i).send();
			messaging.newTextMessage(carl.jid).setText("Carl " + i).send();
			long now = System.currentTimeMillis();
			TestHost.await(() -> System.currentTimeMillis() > now);
		}
		// Six sends over three rounds. All must be reported and reach the back end, even those
		// made while a pass was running.
		TestHost.await(() -> sent.size() == 6);
		assertEquals(6, backend.chat().messages().size());
	}

	@Test
	public void picturesVideosAndLocationsAreUploadedFirst() throws Exception {
		// A 4 by 3 bitmap saved as PNG gives a readable image, from which a thumbnail is also
		// uploaded.
		Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		File picture = new File(context.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The DATA column maps the media Uri to the file path. The stored row shows that path was
		// used.
		Uri pictureUri = device.put("content://media/external/images/media/7", MediaStore.MediaColumns.DATA, picture.getPath());
		messaging.newPictureMessage(bob.jid).setPictureUri(pictureUri).send();
		// Stored before the upload, as UPLOADING with the local file
		Cursor uploading = ChatsDBAgent.getInstance(context).getChatMessagesFromChat(bob.jid);
		uploading.moveToFirst();
		assertEquals("UPLOADING", uploading.getString(uploading.getColumnIndexOrThrow("message_delivery_status")));
		assertEquals(picture.getPath(), uploading.getString(uploading.getColumnIndexOrThrow("message_image_path")));
		uploading.close();
		MediaChatMessage sentPicture = (MediaChatMessage) awaitSent("picture");
		assertArrayEquals(Files.readAllBytes(picture.toPath()), backend.mediaAt(sentPicture.getContentUrl()));
		assertNotNull(backend.mediaAt(sentPicture.getThumbnailUrl()));
		assertEquals(sentPicture.getContentUrl(), lastAtStandIn().data.get("url").getAsString());

		// The row's duration of 20000 is accepted; 20001 is refused in
		// refusalsReachSendingMessageError.
		File video = file("clip.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
		Uri videoUri = device.put("content://media/external/video/media/8",
				MediaStore.MediaColumns.DATA, video.getPath(), MediaStore.MediaColumns.DURATION, 20000);
		messaging.newVideoMessage(bob.jid).setVideoUri(videoUri).send();
		MediaChatMessage sentVideo = (MediaChatMessage) awaitSent("video");
		assertArrayEquals(Files.readAllBytes(video.toPath()), backend.mediaAt(sentVideo.getContentUrl()));
		// For a video, the uploaded thumbnail URL is sent under thumbnail, next to the content.
		assertEquals(sentVideo.getThumbnailUrl(), lastAtStandIn().data.get("thumbnail").getAsString());

		messaging.newLocationMessage(bob.jid).setLocation(40.4168, -3.7038).send();
		LocationChatMessage sentLocation = (LocationChatMessage) awaitSent("location");
		// A location has no file, but a thumbnail image is still uploaded for it. The longitude is
		// sent under position.lng.
		assertNotNull(backend.mediaAt(sentLocation.getThumbnailUrl()));
		assertEquals(-3.7038, lastAtStandIn().data.getAsJsonObject("position").get("lng").getAsDouble(), 0);
		// One back-end message per send: uploads do not count as messages.
		assertEquals(3, backend.chat().messages().size());
	}

	@Test
	public void contactCardsAndCustomMessagesAreSentAsBuilt() throws Exception {
		String vCard = "BEGIN:VCARD\nVERSION:3.0\nFN:Carl\nTEL:600000003\nEND:VCARD\n";
		// The contact row gives a lookup key and a display name. The card is read from
		// CONTENT_VCARD_URI with that key appended, which carl.vcf serves.
		Uri contactUri = device.put("content://com.android.contacts/contacts/3",
				ContactsContract.Contacts.LOOKUP_KEY, "carl-3", ContactsContract.Contacts.DISPLAY_NAME, "Carl");
		device.files.put(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, "carl-3"),
				file("carl.vcf", vCard.getBytes("UTF-8")));
		messaging.newContactMessage(bob.jid).setVCardUri(contactUri).send();
		awaitSent("contact");
		assertEquals("Carl", lastAtStandIn().data.get("name").getAsString());
		// The display name and the whole card text are sent unchanged.
		assertEquals(vCard, lastAtStandIn().data.get("vcard").getAsString());

		File brochure = file("brochure.pdf", new byte[]{'%', 'P', 'D', 'F'});
		messaging.newCustomMessage(bob.jid).setTitle("Webinar").setDescription("Our latest")
				.setWeb("http://example.org/webinar").setFile(brochure)
				.setCustomData(JSONObject.class, new JSONObject("{\"pages\":12}")).send();
		awaitSent("custom");
		// Index 1, since the contact card was Bob's first event. Custom fields arrive with a
		// custom_ prefix, the file as its file Uri, and the data object wrapped in a JSON array.
		Map<String, Object> event = backend.chat().eventsFor(bob.jid).get(1);
		assertEquals("Webinar", event.get("custom_title"));
		assertEquals("Our latest", event.get("custom_description"));
		assertEquals("http://example.org/webinar", event.get("custom_sharing_url"));
		assertEquals(Uri.fromFile(brochure).toString(), event.get("custom_thumbnail_url"));
		assertEquals("[{\"pages\":12}]", event.get("custom_data").toString());

		// Only a title: the absent fields are left out, the title still goes
		messaging.newCustomMessage(bob.jid).setTitle("Just a title").send();
		awaitSent("custom");
		assertEquals("Just a title", lastAtStandIn().data.get("title").getAsString());
		assertTrue(!offMainThread && errors.isEmpty());
	}

	/**
	 * A picture left UPLOADING by an earlier run, its file not there yet: the failed upload is
	 * retried after the retry time, and once uploaded the picture is sent.
	 */
	@Test
	public void storedUploadIsRetriedAndThenSent() throws Exception {
		// The file is named but not yet written, so the first upload attempt fails.
		File picture = new File(context.getCacheDir(), "later.png");
		PictureChatMessage left = new PictureChatMessage();
		left.setMessageId("left-1");
		left.setChatJid(bob.jid);
		left.setFromJid(ann.getJid());
		left.setChatType(ChatMessage.ChatType.SINGLE);
		left.setDirection(ChatMessage.Direction.OUTGOING);
		left.setDeliveryStatus(ChatMessage.DeliveryStatus.UPLOADING);
		left.setLocalContentPath(picture.getPath());
		left.setSentDate(new Date());
		// Written straight to the database, bypassing the builders, so only a sending pass can
		// pick it up.
		ChatsDBAgent.getInstance(context).createChatMessage(left);

		CommunicationService.sendNewMessages(context);
		// The failed upload schedules a retry on the main looper. The wait ends once a task is
		// pending.
		TestHost.await(() -> ShadowLooper.shadowMainLooper().getNextScheduledTaskTime().toMillis() > 0);
		// Written before the retry runs, so the second attempt finds the file.
		Files.write(picture.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
		// Advances the paused main looper by 6120 ms, past the scheduled retry, so it runs now.
		ShadowLooper.idleMainLooper(6120, TimeUnit.MILLISECONDS);
		MediaChatMessage sentPicture = (MediaChatMessage) awaitSent("picture");
		assertArrayEquals(Files.readAllBytes(picture.toPath()), backend.mediaAt(sentPicture.getContentUrl()));
		assertTrue(errors.isEmpty());
	}

	/**
	 * The setter must throw a RuntimeException with exactly this message. fail throws an
	 * AssertionError, which this catch does not take, so a setter that accepts still fails the
	 * test.
	 */
	private static void assertRefused(String expected, Runnable setter) {
		try {
			setter.run();
			fail("accepted: " + expected);
		} catch (RuntimeException e) {
			assertEquals(expected, e.getMessage());
		}
	}

	@Test
	public void refusalsReachSendingMessageError() throws Exception {
		// These sends do not throw; each refusal reaches sendingMessageError, in the order of the
		// calls.
		messaging.newTextMessage("").setText("Hello").send();
		messaging.newTextMessage(bob.jid).setText("").send();
		messaging.newContactMessage(bob.jid).setVCard("BEGIN:VCARD\nEND:VCARD\n").send();
		messaging.newCustomMessage(bob.jid).send();
		// An empty UserData signs Ann out, so the next two sends are refused whatever their
		// content.
		UserPreferences.storeUserData(new UserData(), context);
		messaging.newTextMessage(bob.jid).setText("Hello").send();
		messaging.newLocationMessage(bob.jid).setLocation(40.4168, -3.7038).send();
		TestHost.await(() -> errors.size() == 6);
		assertEquals("You must specify the chat identifier (chatJid) to which you want to send this message", errors.get(0));
		assertEquals("You cannot send empty text messages", errors.get(1));
		assertEquals("You cannot send a contact card message without specifying the contact name", errors.get(2));
		assertEquals("You cannot send and empty custom message", errors.get(3));
		assertTrue(errors.get(4).contains("User must be registered"));
		assertTrue(errors.get(5).contains("User must be registered"));

		File large = new File(context.getCacheDir(), "large.bin");
		try (RandomAccessFile sparse = new RandomAccessFile(large, "rw")) {
			// 18 × 1024 × 1024 + 1 = 18874369 bytes, one byte over the limit. setLength sizes the
			// file without writing its content.
			sparse.setLength(18L * 1024 * 1024 + 1);
		}
		// Size and duration are checked when the file or Uri is set, so the setter throws instead
		// of reaching the listener.
		assertRefused("File too large, MAX 18 MB", () -> messaging.newPictureMessage(bob.jid).setPicture(large));
		assertRefused("File too large, MAX 18 MB", () -> messaging.newVideoMessage(bob.jid).setVideo(large));
		// A duration of 20001, one more than the accepted video, makes the file invalid.
		Uri longVideo = device.put("content://media/external/video/media/9",
				MediaStore.MediaColumns.DATA, file("long.mp4", new byte[]{1, 2, 3}).getPath(), MediaStore.MediaColumns.DURATION, 20001);
		assertRefused("Invalid file", () -> messaging.newVideoMessage(bob.jid).setVideoUri(longVideo));

		// A message sent after the refusals is the only one stored and sent
		UserPreferences.storeUserData(ann, context);
		messaging.newTextMessage(bob.jid).setText("After").send();
		awaitSent("text");
		Cursor rows = ChatsDBAgent.getInstance(context).getChatMessagesFromChat(bob.jid);
		assertEquals(1, rows.getCount());
		rows.close();
		assertEquals(1, backend.chat().messages().size());
		assertTrue(!offMainThread && sent.size() == 1);

		// Refused by the stand-in, once: it is not sent again until a later pass
		messaging.newTextMessage("nobody@" + ChatBackend.DOMAIN).setText("Hello").send();
		TestHost.await(() -> errors.size() > 6);
		// The back end's refusal text becomes the exception message.
		assertEquals("no user nobody@" + ChatBackend.DOMAIN, errors.get(6));
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		// After a pause and a drained main looper, no new error and no further message appear.
		assertEquals(7, errors.size());
		assertEquals(1, backend.chat().messages().size());
	}
}
