/*
 * Drives ChatsManager against a Backend started for each test. Ana is registered as the device
 * user, and Bea, Cai and Dan are other chat users. Manager callbacks are written into heard by
 * note. await blocks until one exact entry appears and then empties the list. Each test checks the
 * local view through getChatWithId and getActiveChats, and the remote view through rosterOf and
 * membersOf.
 */
package com.pelvonia.sdk.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.os.Looper;

import com.pelvonia.sdk.TestHost;
import com.pelvonia.sdk.chat.db.agent.ChatsDBAgent;
import com.pelvonia.sdk.chat.exception.ChatCreationException;
import com.pelvonia.sdk.chat.exception.UnregisteredUserException;
import com.pelvonia.sdk.chat.manager.ChatsManager;
import com.pelvonia.sdk.chat.model.Chat;
import com.pelvonia.sdk.chat.model.GroupChat;
import com.pelvonia.sdk.chat.model.User;
import com.pelvonia.sdk.chat.model.UserData;
import com.pelvonia.sdk.chat.model.message.ChatMessage;
import com.pelvonia.sdk.chat.utils.preferences.UserPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import standin.Backend;
import standin.ChatBackend;

/**
 * ChatsManager creates, lists, changes and deletes single and group chats and fetches
 * history pages, against the stand-in with other registered users.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatsTest {

	private Context context;
	private Backend backend;
	private ChatBackend chat;
	private UserData me;
	private String bea, cai, dan;
	private ChatsManager manager;
	/**
	 * Callbacks add to this list from other threads while the test thread polls it. An entry
	 * reads, for example, "created <jid>", or "off main: created <jid>".
	 */
	private final List<String> heard = new CopyOnWriteArrayList<>();

	@Before
	public void startHost() throws Exception {
		context = TestHost.start();
		backend = new Backend().start();
		chat = backend.chat();
		me = TestHost.registerUser(context, backend, "Ana", "600000001");
		// Bea, Cai and Dan are registered only through ChatBackend, which takes no context. Only
		// Ana goes through TestHost.registerUser.
		bea = chat.registerUser("Bea", 34, "600000002").jid;
		cai = chat.registerUser("Cai", 34, "600000003").jid;
		dan = chat.registerUser("Dan", 34, "600000004").jid;
		manager = ChatsManager.getInstance(context);
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/**
	 * An off-main call gets a prefix, so an exact-match await never accepts it and times out
	 * instead.
	 */
	private void note(String call) {
		heard.add(Looper.myLooper() == Looper.getMainLooper() ? call : "off main: " + call);
	}

	private final ChatsManager.CreateChatListener created = new ChatsManager.CreateChatListener() {
		public void onCreate(Chat chat) { note("created " + chat.getJid()); }
		public void onError() { note("error"); }
	};

	private final ChatsManager.OnMessageHistoryReceiver history = new ChatsManager.OnMessageHistoryReceiver() {
		public void OnSuccessHistory(int saved) { note("saved " + saved); }
		public void onError() { note("error"); }
		public void onNoMoreMessages() { note("no more"); }
	};

	/**
	 * Clearing after the match also drops anything heard before it, such as an earlier error, so
	 * each await starts fresh.
	 */
	private void await(String call) throws InterruptedException {
		TestHost.await(() -> heard.contains(call));
		heard.clear();
	}


	/**
	 * Every element must be a Chat or a User. The jids are sorted so the result does not depend on
	 * list order.
	 */
	private static List<String> jids(List<? extends Object> chatsOrUsers) {
		return chatsOrUsers.stream().map(o -> o instanceof Chat ? ((Chat) o).getJid() : ((User) o).getJid())
				.sorted().collect(Collectors.toList());
	}

	@Test
	public void aSingleChatIsCreatedStoredAndListed() throws Exception {
		manager.newSingleChat().setChatJid(bea).create(created);
		await("created " + bea);

		// Bea's registered name becomes the chat name, and she is added to Ana's roster at the
		// back end.
		assertEquals(List.of(bea), jids(manager.getActiveChats()));
		assertEquals("Bea", manager.getChatWithId(bea).getName());
		assertNull(manager.getChatWithId(cai));
		assertEquals(List.of(bea), chat.rosterOf(me.getJid()));
	}

	@Test
	public void aGroupIsCreatedWithPictureAndMembersShownFreshAndGetsAMember() throws Exception {
		// Dan gets a chat but stays out of the group, so he is the one non-member found later.
		manager.newSingleChat().setChatJid(dan).create(created);
		await("created " + dan);
		File picture = new File(context.getCacheDir(), "trip.png");
		Files.write(picture.toPath(), new byte[]{1, 2, 3});
		// addMember and setMembers both count: the group holds Ana, Bea and Cai, three occupants.
		manager.newGroupChat().setGroupName("Trip").setPicture(picture).addMember(bea)
				.setMembers(new String[]{cai}).create(created);
		// The group jid is only known from the callback, so it is cut out of the single "created
		// ..." entry.
		TestHost.await(() -> heard.size() == 1);
		String group = heard.get(0).substring("created ".length());
		heard.clear();

		GroupChat stored = (GroupChat) manager.getChatWithId(group);
		assertEquals("Trip", stored.getName());
		assertEquals(3, stored.getOccupants());
		assertArrayEquals(new byte[]{1, 2, 3}, backend.mediaAt(stored.getAvatarUrl()));
		assertEquals(List.of(me.getJid(), bea, cai), chat.membersOf(group));

		List<GroupChat> shown = new CopyOnWriteArrayList<>();
		// Two answers come in order: the stored group with no user list, then a refreshed one
		// whose users carry aliases.
		manager.showGroupInfoUpdated(group, new ChatsManager.GroupInfoUpdatedCallback() {
			public void onGroupInfoFromDB(GroupChat groupChat) { shown.add(groupChat); }
			public void onGroupInfoUpdated(GroupChat groupChat) { shown.add(groupChat); }
			public void onError(Exception exception) { note("error"); }
		});
		TestHost.await(() -> shown.size() == 2);
		assertNull(shown.get(0).getUsers());
		assertEquals(List.of(me.getJid(), bea, cai), jids(shown.get(1).getUsers()));
		assertEquals("Bea", shown.get(1).getUsers().stream().filter(u -> u.getJid().equals(bea))
				.findFirst().get().getAliasName());
		assertEquals(3, ((GroupChat) manager.getChatWithId(group)).getUsers().size());
		assertEquals(List.of(dan), jids(manager.obtainUserThatNoParticipateInGroupChat(group)));

		// addMemberToGroupChat returns before the change is stored, so the test polls until there
		// are four occupants.
		manager.addMemberToGroupChat(group, dan);
		TestHost.await(() -> ((GroupChat) manager.getChatWithId(group)).getOccupants() == 4);
		assertEquals(List.of(), jids(manager.obtainUserThatNoParticipateInGroupChat(group)));
	}

	@Test
	public void deletingASingleChatDeletesItAndDeletingAGroupLeavesIt() throws Exception {
		String group = chat.createGroup(bea, "Trip", me.getJid());
		manager.newSingleChat().setChatJid(bea).create(created);
		await("created " + bea);
		assertEquals(List.of(bea, group), jids(manager.getActiveChats()));

		// The single chat is removed locally and from the roster. Leaving the group by jid and
		// type only takes Ana out, so Bea stays a member.
		manager.deleteChat(manager.getChatWithId(bea));
		TestHost.await(() -> manager.getChatWithId(bea) == null);
		manager.deleteChat(group, Chat.Type.GROUPCHAT);
		TestHost.await(() -> manager.getActiveChats().isEmpty());
		assertEquals(List.of(), chat.rosterOf(me.getJid()));
		assertEquals(List.of(bea), chat.membersOf(group));
	}

	@Test
	public void historyPagesAreStoredByDirectionAndEndWhenFewerCome() throws Exception {
		manager.newSingleChat().setChatJid(bea).create(created);
		await("created " + bea);
		// Answered after the creating sync's own history request, which goes first in the queue.
		manager.getChatHistory(bea, false, null, history);
		await("no more");
		chat.sendText(bea, me.getJid(), "one");
		chat.sendText(me.getJid(), bea, "two");
		chat.sendText(bea, me.getJid(), "three");
		chat.sendText(bea, me.getJid(), "four");

		// Four messages wait and the page size is 2, so a full page is saved and no end is
		// reported.
		manager.getChatHistory(manager.getChatWithId(bea), 2, history);
		await("saved 2");
		// Paging on from the first stored message's id reaches onNoMoreMessages, with all four
		// messages stored by then.
		manager.getChatHistory(bea, false, TestHost.storedMessages(context, bea).get(0).getMessageId(), history);
		await("no more");
		List<ChatMessage> stored = TestHost.storedMessages(context, bea);
		assertEquals(4, stored.size());
		// Bea sent three and Ana one. Sorted by enum order, the list gives three INCOMING then one
		// OUTGOING.
		assertEquals(List.of(ChatMessage.Direction.INCOMING, ChatMessage.Direction.INCOMING,
				ChatMessage.Direction.INCOMING, ChatMessage.Direction.OUTGOING),
				stored.stream().map(ChatMessage::getDirection).sorted().collect(Collectors.toList()));
		assertEquals(4, manager.getChatWithId(bea).getUnreadMessages());

		String group = chat.createGroup(bea, "Trip", me.getJid());
		chat.sendText(bea, group, "to all");
		// Only one message is waiting, fewer than the page size of 25, so the answer ends with no
		// more.
		manager.getChatHistory(true, group, 25, null, history);
		await("no more");
		assertEquals(ChatMessage.ChatType.GROUP, TestHost.storedMessages(context, group).get(0).getChatType());

		chat.leaveGroup(me.getJid(), group);
		manager.getChatHistory(true, group, 25, null, history);
		// After Ana has left the group, the same request reaches onError.
		await("error");
	}

	@Test
	public void creatingWithoutTokenFriendOrGroupNameIsRefused() {
		// A missing chat jid, or a group with no name, throws straight from create.
		assertThrows(ChatCreationException.class, () -> manager.newSingleChat().create(created));
		assertThrows(ChatCreationException.class, () -> manager.newGroupChat().addMember(bea).create(created));

		// An empty UserData leaves no registered user, so create throws before anything reaches
		// Ana's roster.
		UserPreferences.storeUserData(new UserData(), context);
		assertThrows(UnregisteredUserException.class, () -> manager.newSingleChat().setChatJid(bea).create(created));
		assertEquals(List.of(), chat.rosterOf(me.getJid()));
	}
}
