/*
 * Tests ChatsDBAgent and UsersDBAgent on a fresh host for each test. chat() creates a chat through
 * the agent, text() builds an incoming, received single-chat text, messagesOf reads a chat's
 * messages back through ChatMessageFactory, and column collects one column's strings. Every cursor
 * read is closed after use. The tests cover duplicate chats, messages and users, unread counters,
 * the last message, the joined chat cursor, read flags, history pages and emptying tables.
 */
package com.pelvonia.sdk.chat.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.pelvonia.sdk.TestHost;
import com.pelvonia.sdk.chat.db.agent.ChatsDBAgent;
import com.pelvonia.sdk.chat.db.agent.UsersDBAgent;
import com.pelvonia.sdk.chat.model.Chat;
import com.pelvonia.sdk.chat.model.GroupChat;
import com.pelvonia.sdk.chat.model.SingleChat;
import com.pelvonia.sdk.chat.model.User;
import com.pelvonia.sdk.chat.model.UserData;
import com.pelvonia.sdk.chat.model.factory.ChatMessageFactory;
import com.pelvonia.sdk.chat.model.message.ChatMessage;
import com.pelvonia.sdk.chat.model.message.TextChatMessage;
import com.pelvonia.sdk.chat.restclient.bean.ChatHistoryResponse;
import com.pelvonia.sdk.chat.utils.preferences.UserPreferences;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Chat storage: chats, messages and users through ChatsDBAgent and UsersDBAgent over the host's
 * ChatsProvider and UsersProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatStorageTest {

	private Context context;
	private ChatsDBAgent chats;
	private UsersDBAgent users;

	@Before
	public void startHost() throws Exception {
		context = TestHost.start();
		chats = ChatsDBAgent.getInstance(context);
		users = UsersDBAgent.getInstance(context);
	}

	private Chat chat(Chat chat, String jid, String name) {
		chat.setJid(jid);
		chat.setName(name);
		// createChat returns the stored chat; for a jid already stored it returns the existing row
		// unchanged.
		return chats.createChat(chat);
	}

	private static TextChatMessage text(String id, String chatJid, String from, String text, long sentMillis) {
		TextChatMessage message = new TextChatMessage();
		message.setMessageId(id);
		message.setChatJid(chatJid);
		message.setFromJid(from);
		message.setText(text);
		message.setChatType(ChatMessage.ChatType.SINGLE);
		message.setDirection(ChatMessage.Direction.INCOMING);
		message.setDeliveryStatus(ChatMessage.DeliveryStatus.RECEIVED);
		message.setSentDate(new Date(sentMillis));
		return message;
	}

	private List<ChatMessage> messagesOf(String chatJid) {
		List<ChatMessage> messages = new ArrayList<>();
		Cursor c = chats.getChatMessagesFromChat(chatJid);
		// A new cursor starts before the first row, so moveToNext visits every row.
		while (c.moveToNext()) {
			messages.add(ChatMessageFactory.createFromCursor(c));
		}
		c.close();
		return messages;
	}

	private static List<String> column(Cursor c, String name) {
		List<String> values = new ArrayList<>();
		while (c.moveToNext()) {
			values.add(c.getString(c.getColumnIndexOrThrow(name)));
		}
		c.close();
		return values;
	}

	@Test
	public void storesChatWithMessagesUnreadCounterAndLastMessage() {
		Chat ann = chat(new SingleChat(), "ann@x", "Ann");
		// Creating a chat again with the same jid returns the first chat's id and keeps its name
		// Ann.
		assertEquals(ann.getId(), chat(new SingleChat(), "ann@x", "Other").getId());

		chats.createChatMessage(text("m1", "ann@x", "ann@x", "hello", 1_000_000L));
		chats.createChatMessage(text("m2", "ann@x", "ann@x", "again", 2_000_000L));
		// A repeated message id is stored once, so unread stays at 2 and the chat holds two
		// messages.
		chats.createChatMessage(text("m2", "ann@x", "ann@x", "again", 2_000_000L));

		Chat stored = chats.findChatByJid("ann@x");
		assertEquals(1, chats.getAllChats().size());
		assertEquals("Ann", stored.getName());
		assertEquals(2, stored.getUnreadMessages());
		// The chat's last message holds the newest message's id; getLastMessageById returns its
		// content, or null for an unknown id.
		assertEquals("m2", stored.getLastMessage());
		assertTrue(chats.getLastMessageById("m2").contains("again"));
		assertNull(chats.getLastMessageById("none"));
		List<ChatMessage> messages = messagesOf("ann@x");
		assertEquals(2, messages.size());
		// Messages come back oldest first by sent date.
		assertEquals("hello", ((TextChatMessage) messages.get(0)).getText());
		assertEquals(new Date(2_000_000L), messages.get(1).getSentDate());
	}

	@Test
	public void lastMessageCursorJoinsNewestMessageAndFiltersByName() {
		Chat ann = chat(new SingleChat(), "ann@x", "Ann");
		Chat group = chat(new GroupChat(), "g_1@x", "Bob's group");
		chat(new SingleChat(), "carl@x", "Carl");
		// a2 is inserted before a1 but is newer, so the join must pick by date, not by insert
		// order.
		chats.createChatMessage(text("a2", "ann@x", "ann@x", "newer", 2_000_000L));
		chats.createChatMessage(text("a1", "ann@x", "ann@x", "older", 1_000_000L));
		chats.createChatMessage(text("g1", "g_1@x", "bob@x", "group", 3_000_000L));

		Cursor all = chats.getAllChatsCursorWithMessageInfo();
		// Chats are ordered by their newest message: the group (3,000,000) first, Ann (2,000,000)
		// next, Carl with no messages last with a null sent date.
		assertEquals(3, all.getCount());
		all.moveToFirst();
		assertEquals(group.getId(), all.getLong(all.getColumnIndexOrThrow("_id")));
		all.moveToNext();
		assertEquals(ann.getId(), all.getLong(all.getColumnIndexOrThrow("_id")));
		String body = all.getString(all.getColumnIndexOrThrow("message_body"));
		assertTrue(body, body.contains("newer"));
		all.moveToNext();
		assertEquals("Carl", all.getString(all.getColumnIndexOrThrow("name")));
		assertNull(all.getString(all.getColumnIndexOrThrow("message_sent_date")));
		all.close();

		// "b's G" matches "Bob's group" despite the case difference and the apostrophe, so the
		// match ignores case and takes the quote literally.
		Cursor filtered = chats.getChatsFilterByName("b's G");
		assertEquals(1, filtered.getCount());
		filtered.moveToFirst();
		assertEquals("g_1@x", filtered.getString(filtered.getColumnIndexOrThrow("chat_jid")));
		assertTrue(filtered.getString(filtered.getColumnIndexOrThrow("message_body")).contains("group"));
		filtered.close();
	}

	@Test
	public void flagsOneChatReadAndResetsItsCounter() {
		chat(new SingleChat(), "ann@x", "Ann");
		chat(new SingleChat(), "bob@x", "Bob");
		chats.createChatMessage(text("a1", "ann@x", "ann@x", "one", 1_000_000L));
		chats.createChatMessage(text("a2", "ann@x", "ann@x", "two", 2_000_000L));
		chats.createChatMessage(text("b1", "bob@x", "bob@x", "three", 3_000_000L));

		// Two rows are flagged, only in Ann's chat; Bob's message stays unread.
		assertEquals(2, chats.flagMessagesAsReadFromChat("ann@x"));
		for (ChatMessage message : messagesOf("ann@x")) {
			assertTrue(message.getMessageId(), message.isReaded());
		}
		assertFalse(messagesOf("bob@x").get(0).isReaded());

		assertEquals(0, chats.resetUnreadMessagesCounter("ann@x"));
		Chat ann = chats.findChatByJid("ann@x");
		assertEquals(0, ann.getUnreadMessages());
		// Resetting the counter keeps the last message id.
		assertEquals("a2", ann.getLastMessage());
		assertEquals(1, chats.findChatByJid("bob@x").getUnreadMessages());
	}

	@Test
	public void historyPageCountsRepeatedIdsOnceAndKeepsTheChatType() {
		// The device user's jid decides direction: messages from me@x are stored as outgoing.
		UserPreferences.storeUserData(new UserData.Builder().jid("me@x").build(), context);
		chat(new GroupChat(), "g_1@x", "Group");
		chat(new SingleChat(), "ann@x", "Ann");

		ChatMessage[] page = {
				text("h1", null, "bob@x", "one", 1_000_000L),
				text("h2", null, "me@x", "two", 2_000_000L),
				text("h1", null, "bob@x", "one", 1_000_000L)};
		// A page with h1 twice counts 2 new messages; the next page repeats h2 and adds only h3,
		// so unread ends at 3.
		assertEquals(2, chats.createChatMessagesWithArray("g_1@x", page, "groupchat"));
		ChatMessage[] next = {
				text("h2", null, "me@x", "two", 2_000_000L),
				text("h3", null, "bob@x", "three", 3_000_000L)};
		assertEquals(1, chats.createChatMessagesWithArray("g_1@x", next, "groupchat"));
		assertEquals(3, chats.findChatByJid("g_1@x").getUnreadMessages());

		List<ChatMessage> stored = messagesOf("g_1@x");
		assertEquals(3, stored.size());
		for (ChatMessage message : stored) {
			// The type argument groupchat makes every message a group message, and the chat jid
			// comes from the argument.
			assertEquals(ChatMessage.ChatType.GROUP, message.getChatType());
		}
		assertEquals(ChatMessage.Direction.INCOMING, stored.get(0).getDirection());
		assertEquals(ChatMessage.Direction.OUTGOING, stored.get(1).getDirection());

		// A page holding a message of a kind this SDK does not know keeps the others
		ChatMessage[] mixed = new Gson().fromJson("{\"messages\": [{\"id\": \"h4\", \"type\": \"sticker\"},"
				+ " {\"id\": \"h5\", \"from\": \"bob@x\", \"type\": \"text\", \"text\": \"five\"}]}",
				ChatHistoryResponse.class).getChatMessages();
		// The sticker entry is skipped and the text stored, so the page counts 1.
		assertEquals(1, chats.createChatMessagesWithArray("g_1@x", mixed, "groupchat"));
		assertEquals("five", ((TextChatMessage) chats.findMessageById("h5")).getText());

		ChatMessage[] single = {text("s1", null, "ann@x", "hi", 4_000_000L)};
		// The type argument chat stores the message as single, in the given chat.
		assertEquals(1, chats.createChatMessagesWithArray("ann@x", single, "chat"));
		assertEquals(ChatMessage.ChatType.SINGLE, chats.findMessageById("s1").getChatType());
		assertEquals("ann@x", chats.findMessageById("s1").getChatJid());
	}

	@Test
	public void listsUsersWithoutChatAndEmptiesTablesOnLogout() {
		// ann is created twice but stored once, so three users exist.
		for (String name : new String[]{"ann", "bob", "carl", "ann"}) {
			User user = new User();
			user.setJid(name + "@x");
			user.setPhone("+49" + name.length());
			user.setPhoneBookName(name);
			users.createUser(user);
		}
		chat(new SingleChat(), "ann@x", "Ann");

		assertEquals(3, users.getAllUsers().length);
		User[] withoutChat = users.getUsersWithoutChat();
		assertEquals(2, withoutChat.length);
		// Users without a chat are bob and carl, in that order, both from the array and from the
		// cursor.
		assertEquals("bob@x", withoutChat[0].getJid());
		assertEquals("carl@x", withoutChat[1].getJid());
		List<String> cursorJids = column(users.getCursorUsersWithoutChat(), "jid");
		assertEquals(List.of("bob@x", "carl@x"), cursorJids);

		// After the chats table is emptied every user is again without a chat; emptying the users
		// table leaves none.
		chats.removeTable();
		assertTrue(chats.getAllChats().isEmpty());
		assertEquals(3, column(users.getCursorUsersWithoutChat(), "jid").size());
		users.removeTable();
		assertEquals(0, users.getAllUsers().length);
		assertEquals(0, column(users.getCursorUsersWithoutChat(), "jid").size());
	}
}
