/*
 * Manages the current user's chats. Builders create single or group chats over REST, and other
 * methods delete or leave chats, fetch message history into the local chats database, read chats
 * from that database, and refresh group info. Server calls go through the inherited execute with a
 * CommunicationService listener, each using the API token from userData. On success, several of
 * these calls start CommunicationService.syncNewEvents so the local data catches up, and their
 * errors are dropped. Chat creation does not build the chat from the response; it waits for the
 * sync to report a new chat with the matching jid and then posts onCreate to the main thread.
 */
package com.pelvonia.sdk.chat.manager;

import android.content.Context;
import android.text.TextUtils;

import com.pelvonia.sdk.chat.db.agent.ChatsDBAgent;
import com.pelvonia.sdk.chat.db.agent.UsersDBAgent;
import com.pelvonia.sdk.chat.exception.ChatCreationException;
import com.pelvonia.sdk.chat.exception.UnregisteredUserException;
import com.pelvonia.sdk.chat.model.Chat;
import com.pelvonia.sdk.chat.model.ChatMember;
import com.pelvonia.sdk.chat.model.GroupChat;
import com.pelvonia.sdk.chat.model.GroupInfo;
import com.pelvonia.sdk.chat.model.User;
import com.pelvonia.sdk.chat.model.message.ChatMessage;
import com.pelvonia.sdk.chat.restclient.bean.ChatHistoryResponse;
import com.pelvonia.sdk.chat.restclient.bean.CreateChatResponse;
import com.pelvonia.sdk.chat.restclient.bean.GroupInfoResponse;
import com.pelvonia.sdk.chat.service.CommunicationService;
import com.pelvonia.sdk.chat.task.queue.SyncTaskQueue;
import com.pelvonia.sdk.chat.task.rest.chat.CreateChatTask;
import com.pelvonia.sdk.chat.task.rest.chat.DeleteChatTask;
import com.pelvonia.sdk.chat.task.rest.group.AddMemberToGroupTask;
import com.pelvonia.sdk.chat.task.rest.group.CreateGroupTask;
import com.pelvonia.sdk.chat.task.rest.group.LeaveGroupTask;
import com.pelvonia.sdk.chat.task.rest.group.ShowGroupTask;
import com.pelvonia.sdk.chat.task.rest.message.GetMessageHistoryTask;
import com.pelvonia.sdk.events.ApiRequestErrorEvent;
import com.pelvonia.sdk.events.ApiRequestResponseEvent;
import com.pelvonia.sdk.restclient.bean.BaseApiResponse;
import com.pelvonia.sdk.utils.PushLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Single shared manager; most of its methods are synchronized on this one instance.
 */
public final class ChatsManager extends BaseManager {

	// ***********************************************************************************
	// ************* SINGLETON PATTERN CODE **********************************************
	// ***********************************************************************************

	private static ChatsManager instance = null;

	private ChatsManager(Context context) {
		super(context);
	}

	/**
	 * Created lazily, so the context given on the first call is the one kept; contexts passed on
	 * later calls are ignored.
	 */
	public static ChatsManager getInstance(Context context) {
		if (instance == null)
			instance = new ChatsManager(context);
		return instance;
	}

	// ***********************************************************************************
	// ***************** METHODS *********************************************************
	// ***********************************************************************************

	// --- PUBLIC METHODS ----------------------------------------------------------

	public SingleChat newSingleChat() {
		// Each call returns a new builder, and because the builder is an inner class it is bound
		// to this manager's userData and context.
		return new SingleChat();
	}

	public GroupChater newGroupChat() {
		return new GroupChater();
	}

	/**
	 *
	 * @param chat
	 *            : Returned chat instance from getActiveChats()
	 */
	public synchronized void deleteChat(Chat chat) {
		// The chat must not be null; its jid and type select the request.
		deleteChat(chat.getJid(), chat.getType());
	}

	/**
	 *
	 * @param chatJid
	 *            : retrieved from Chat.getJid()
	 * @param chatType
	 *            : @{Chat.Type}
	 */
	public synchronized void deleteChat(String chatJid, Chat.Type chatType) {
		// CHAT is deleted on the server and GROUPCHAT is left; any other type sends nothing.
		// chatType must not be null, since equals is called on it.
		if (chatType.equals(Chat.Type.CHAT)) {
			deleteSingleChat(chatJid);
		} else if (chatType.equals(Chat.Type.GROUPCHAT)) {
			leaveGroupChat(chatJid);
		}
	}

	private synchronized void deleteSingleChat(String chatJid) {
		// A successful delete starts a sync so local chats reflect it. Errors are ignored, and the
		// caller gets no result either way.
		CommunicationService.OnRequestFinishedListener callback = new CommunicationService.OnRequestFinishedListener<BaseApiResponse>() {

			@Override
			public void onSuccess(BaseApiResponse response) {
				CommunicationService.syncNewEvents(mContext);
			}

			@Override
			public void onError(Exception exception) {}

		};
		execute(new DeleteChatTask(userData.getApiToken(), chatJid), callback);
	}

	private synchronized void leaveGroupChat(String chatJid) {
		// Leaving is how a group chat is removed for this user; success also starts a sync, and
		// errors are ignored.
		CommunicationService.OnRequestFinishedListener callback = new CommunicationService.OnRequestFinishedListener<BaseApiResponse>() {

			@Override
			public void onSuccess(BaseApiResponse response) {
				CommunicationService.syncNewEvents(mContext);
			}

			@Override
			public void onError(Exception exception) {}

		};
		execute(new LeaveGroupTask(userData.getApiToken(), chatJid), callback);
	}

	/**
	 * Get history of a chat from the server. Each chat has their own id, which is stored in
	 * Chat.getJid(). Returns the last max 25 messages.
	 *
	 * @param chatJid
	 * @param isGroupChat
	 * @param onMessageHistoryReceiver
	 */
	public synchronized void getChatHistory(String chatJid, boolean isGroupChat, String fromMsgId, OnMessageHistoryReceiver onMessageHistoryReceiver) {
		// Maps the flag to the "chat" or "groupchat" string the request expects, with a fixed page
		// of 25 messages.
		String chatType = "chat";
		if (isGroupChat)
			chatType = "groupchat";
		getChatHistory(chatType, chatJid, 25, fromMsgId, onMessageHistoryReceiver);
	}

	public synchronized void getChatHistory(String chatJid, boolean isGroupChat) {
		// No start id and no receiver, so the fetched messages only reach the database.
		getChatHistory(chatJid, isGroupChat, null, null);
	}

	public synchronized void getChatHistory(Chat chat, String fromMsgId) {
		String chatType = "chat";
		if (chat.isGroupChat())
			chatType = "groupchat";
		// No receiver is passed, so the only effect is storing messages locally.
		getChatHistory(chatType, chat.getJid(), 25, fromMsgId, null);
	}

	public synchronized void getChatHistory(Chat chat) {
		getChatHistory(chat, null);
	}

	/**
	 *
	 * @param numOfMessages
	 *            : if -1 is sent the number of messages is left to the server
	 */
	public synchronized void getChatHistory(Chat chat, int numOfMessages,
			OnMessageHistoryReceiver onMessageHistoryReceiver) {
		String chatType = "chat";
		if (chat.isGroupChat())
			chatType = "groupchat";
		// Always starts from the newest page, since no fromMessageId is passed; -1 is passed
		// through to the core overload.
		getChatHistory(chatType, chat.getJid(), numOfMessages, null, onMessageHistoryReceiver);
	}

	public synchronized void getChatHistory(boolean isGroupChat, String chatJid, int numOfMessages,
			String fromMessageId, OnMessageHistoryReceiver onMessageHistoryReceiver) {
		String chatType = "chat";
		if (isGroupChat)
			chatType = "groupchat";
		getChatHistory(chatType, chatJid, numOfMessages, fromMessageId, onMessageHistoryReceiver);
	}

	/**
	 *
	 * @param chatJid
	 * @param chatType
	 *            : "chat" or "groupchat"
	 * @param numOfMessages
	 *            : num of messages to retrieve from server
	 */
	public synchronized void getChatHistory(String chatType, String chatJid, int numOfMessages, String fromMessageId, OnMessageHistoryReceiver onMessageHistoryReceiver) {

		// Built with an explicit count first and replaced below when -1 asks for the server's
		// default.
		GetMessageHistoryTask task = new GetMessageHistoryTask(userData.getApiToken(), chatType, chatJid, numOfMessages, fromMessageId);

		if (numOfMessages == -1)
			task = new GetMessageHistoryTask(userData.getApiToken(), chatType, chatJid, fromMessageId);

		execute(task, new CommunicationService.OnRequestFinishedListener<ChatHistoryResponse>() {

			@Override
			public void onSuccess(ChatHistoryResponse response) {

				ChatMessage[] messages = response.getChatMessages();
				if (messages != null) {

					// Stores the messages under this chatJid and chatType; the returned count is
					// what OnSuccessHistory reports.
					int numOfMessageSaved = ChatsDBAgent.getInstance(mContext).createChatMessagesWithArray(chatJid, messages, chatType);

					if (onMessageHistoryReceiver != null) {
						// A short page means the end was reached. For example, asking for 25 and
						// getting 10 calls onNoMoreMessages, not OnSuccessHistory, even though the
						// 10 were saved. With -1 the test is never true, so the result is always
						// reported as a success.
						if (numOfMessages > response.getMessages().size())
							onMessageHistoryReceiver.onNoMoreMessages();
						else
							onMessageHistoryReceiver.OnSuccessHistory(numOfMessageSaved);
					}

				} else {
					// A response without messages stores nothing and is treated as the end of
					// history.
					if (onMessageHistoryReceiver != null) {
						onMessageHistoryReceiver.onNoMoreMessages();
					}
				}
			}

			@Override
			public void onError(Exception exception) {

				// The receiver is optional, so a failed fetch with no receiver goes unreported.
				if (onMessageHistoryReceiver != null) {

					onMessageHistoryReceiver.onError();
				}
			}
		});
	}

	/**
	 * @return List of chat instances stored locally, each one a single chat or a group chat
	 */
	public synchronized List<Chat> getActiveChats() {
		// Reads only the local database; no request is made, so new chats appear only after a
		// sync.
		return ChatsDBAgent.getInstance(mContext).getAllChats();
	}

	public synchronized Chat getChatWithId(String chatJid) {
		// Linear scan over every stored chat, returning null if no jid matches. chatJid must not
		// be null because equals is called on it.
		List<Chat> chats = ChatsDBAgent.getInstance(mContext).getAllChats();

		for (Chat c : chats) {
			if (chatJid.equals(c.getJid())) {
				return c;
			}
		}

		return null;
	}

	private synchronized void forceChatsSynchronization() {
		CommunicationService.syncNewEvents(mContext);
	}

	public synchronized void showGroupInfoUpdated(Chat chat, GroupInfoUpdatedCallback groupInfoCallback) {
		// The chat must not be null; only its jid is used.
		showGroupInfoUpdated(chat.getJid(), groupInfoCallback);
	}

	public synchronized ArrayList<User> obtainUserThatNoParticipateInGroupChat(String chatJid) {
		// Returns the locally stored contacts that are not members of the given group; with no
		// contacts stored, the result is an empty list.
		User[] contacts = UsersDBAgent.getInstance(mContext).getAllUsers();

		if (contacts != null && contacts.length > 0) {

			ArrayList<User> userNoParticipate = new ArrayList<User>();

			List<User> users = Arrays.asList(contacts);

			// The cast requires the jid to belong to a group chat; a stored single chat would
			// throw ClassCastException.
			final GroupChat groupChat = (GroupChat) ChatsDBAgent.getInstance(mContext).findChatByJid(chatJid);
			// If the group is not stored or has no members, the loop is skipped and the returned
			// list is empty rather than holding every contact.
			if (groupChat != null && groupChat.getUsers() != null && groupChat.getUsers().size() > 0) {

				for (User contact : users) {

					boolean found = false;

					if (groupChat != null && groupChat.getUsers() != null && groupChat.getUsers().size() > 0) {
						for (User user : groupChat.getUsers()) {

							// Membership is matched through each member's stored user record, so a
							// member unknown locally never matches. Each contact costs one lookup
							// per member: 4 contacts and 3 members means up to 12 lookups.
							User storedUser = UsersDBAgent.getInstance(mContext).findUser(user.getJid());

							if (storedUser != null && storedUser.getJid() != null && storedUser.getJid().equals(contact.getJid())) {

								found = true;
								break;
							}
						}
					}

					if (!found) {
						userNoParticipate.add(contact);
					}

				}

			}

			return userNoParticipate;

		} else {
			return new ArrayList<>();
		}
	}

	/**
	 *
	 * @param chatJid
	 *            : retrieved from Chat.getJid()
	 */
	public synchronized void showGroupInfoUpdated(String chatJid, GroupInfoUpdatedCallback groupInfoCallback) {

		// Without a callback that hasCallback accepts, the method returns at once and no request
		// is sent.
		if (hasCallback(groupInfoCallback))
		{
			// The first answer comes from the database: members are replaced by their stored user
			// records, and those unknown locally are dropped. onGroupInfoFromDB receives null if
			// the jid is not stored.
			GroupChat groupChat = (GroupChat) ChatsDBAgent.getInstance(mContext).findChatByJid(chatJid);
			if(groupChat !=null && groupChat.getUsers() != null && groupChat.getUsers().size() > 0) {
				List<User> newUsers = new ArrayList<>();
				for (User user : groupChat.getUsers()) {
					PushLog.d("TESTUSER", user.getJid());
					User storedUser = UsersDBAgent.getInstance(mContext).findUser(user.getJid());
					if (storedUser != null) {
						newUsers.add(storedUser);
					}
				}
				groupChat.setUsers(newUsers);
			}
			groupInfoCallback.onGroupInfoFromDB(groupChat);
		}
		else
			return;

			// The server refresh starts only after onGroupInfoFromDB has run, so callers see the
			// local version first and onGroupInfoUpdated or onError later.
			CommunicationService.OnRequestFinishedListener callback = new CommunicationService.OnRequestFinishedListener<GroupInfoResponse>() {

				@Override
				public void onSuccess(GroupInfoResponse response) {
					if (response != null && response.getGroupInfo() != null) {
						// The server data is merged into the stored group; a group missing locally
						// is reported through onError even when the server answered.
						GroupChat groupChat = (GroupChat) ChatsDBAgent.getInstance(mContext).findChatByJid(chatJid);

						if (groupChat != null) {

							GroupInfo info = response.getGroupInfo();
							// Jid, name, thumbnail and picture always come from the server
							// response.
							groupChat.setJid(info.getJid());
							groupChat.setName(info.getGroupName());
							groupChat.setAvatarThumbnailUrl(info.getGroupIcon());
							groupChat.setAvatarUrl(info.getGroupPicture());

							// Members are rebuilt as users holding only a jid; an empty or missing
							// member list keeps the stored members.
							if (info.getMembers() != null && info.getMembers().size() > 0) {

								List<User> users = new ArrayList<User>();

								for (ChatMember member : info.getMembers()) {

									User user = new User();
									user.setJid(member.getJid());

									users.add(user);
								}

								groupChat.setUsers(users);
								groupChat.setOccupants(info.getMembers().size());
							}

							// After a successful update the group is re-read so the callback sees
							// the stored version. If the update fails or the re-read finds nothing,
							// the in-memory copy is used as is.
							if(ChatsDBAgent.getInstance(mContext).updateChat(groupChat)) {
								GroupChat storedGroupChat = (GroupChat) ChatsDBAgent.getInstance(mContext).findChatByJid(chatJid);
								if (storedGroupChat != null)
									groupChat = storedGroupChat;
							}

							// Resolves the members to stored user records, as in the database
							// path, dropping any not stored locally.
							if(groupChat !=null && groupChat.getUsers() != null && groupChat.getUsers().size() > 0) {
								List<User> newUsers = new ArrayList<>();
								for (User user : groupChat.getUsers()) {
									PushLog.d("TESTUSER", user.getJid());
									User storedUser = UsersDBAgent.getInstance(mContext).findUser(user.getJid());
									if (storedUser != null) {
										newUsers.add(storedUser);
									}
								}
								groupChat.setUsers(newUsers);
							}
							// Occupants reflects resolved members only. For example, 5 members
							// from the server with 3 known locally gives 3, and a group without
							// members gives 0.
							groupChat.setOccupants(groupChat.getUsers() != null ? groupChat.getUsers().size() : 0);
							groupInfoCallback.onGroupInfoUpdated(groupChat);
						} else {
							// A group not stored locally and an empty server response produce the
							// same generic error.
							groupInfoCallback.onError(new Exception("there was something wrong while executing the request. Please try again"));
						}
					} else {
						groupInfoCallback.onError(new Exception("there was something wrong while executing the request. Please try again"));
					}
				}

				@Override
				public void onError(Exception exception) {
					// The callback is checked again before reporting a request failure.
					if (hasCallback(groupInfoCallback))
						groupInfoCallback.onError(exception);
				}

			};
			execute(new ShowGroupTask(userData.getApiToken(), chatJid), callback);

	}

	/**
	 *
	 * @param chat
	 *            : @{GroupChat} retrieved from showGroupInfo
	 * @param user
	 *            : The user that will be added to the group
	 */
	public synchronized void addMemberToGroupChat(Chat chat, User user) {
		// The chat and user must not be null; every overload ends in the String, String version.
		addMemberToGroupChat(chat.getJid(), user.getJid());
	}

	/**
	 *
	 * @param chat
	 *            : @{GroupChat} retrieved from showGroupInfo
	 * @param userJid
	 *            : The user jid that will be added to the group
	 */
	public synchronized void addMemberToGroupChat(Chat chat, String userJid) {
		addMemberToGroupChat(chat.getJid(), userJid);
	}

	public synchronized void addMemberToGroupChat(String chatJid, User user) {
		addMemberToGroupChat(chatJid, user.getJid());
	}

	public synchronized void addMemberToGroupChat(String chatJid, String userJid) {
		// Success starts a sync so the new member appears locally; failures are ignored and not
		// reported.
		CommunicationService.OnRequestFinishedListener callback = new CommunicationService.OnRequestFinishedListener<BaseApiResponse>() {

			@Override
			public void onSuccess(BaseApiResponse response) {
				CommunicationService.syncNewEvents(mContext);
			}

			@Override
			public void onError(Exception exception) {}

		};
		execute(new AddMemberToGroupTask(userData.getApiToken(), chatJid, userJid), callback);
	}

	// --- CLASS METHODS -------------------------------------------------------------

	private interface ChatBuilder {
		/**
		 * May throw before any request is sent, so callers must handle ChatCreationException
		 * synchronously.
		 */
		void create(CreateChatListener chatCallback) throws ChatCreationException;
	}

	/**
	 * Shared creation step: a null or empty API token throws UnregisteredUserException, and
	 * otherwise the subclass runs with that token.
	 */
	private abstract class GenchatChat implements ChatBuilder {

		@Override
		public void create(CreateChatListener chatCallback) throws ChatCreationException {
			if (TextUtils.isEmpty(userData.getApiToken()))
				throw new UnregisteredUserException();
			createChatWithToken(userData.getApiToken(), chatCallback);
		}

		protected abstract void createChatWithToken(String apiToken, CreateChatListener chatCallback) throws ChatCreationException;
	}

	public final class SingleChat extends GenchatChat {

		/**
		 * Jid of the friend; it is also used to match the chat reported by the sync.
		 */
		private String jid;

		public SingleChat setChatJid(String friendJid) {
			jid = friendJid;
			return this;
		}

		@Override
		protected void createChatWithToken(String apiToken, final CreateChatListener chatCallback) throws ChatCreationException {
			// The friend jid must be set with setChatJid before create; the check runs before any
			// request.
			if (TextUtils.isEmpty(jid)) {
				throw new ChatCreationException("You must set the identifier of the friend you want to start a chat with");
			}

			CommunicationService.OnRequestFinishedListener callback = new CommunicationService.OnRequestFinishedListener<CreateChatResponse>() {

				@Override
				public void onSuccess(CreateChatResponse response) {
					if (response != null) {
						// The chat is not built from the response. A sync runs instead, and
						// onCreate fires on the main thread when the sync reports the new chat
						// with this friend. If the response is null, neither onCreate nor onError
						// is called.
						CommunicationService.syncNewEvents(mContext, new SyncTaskQueue.OnSyncFinishedListener() {
							@Override
							public void syncFinished() {}
							@Override
							public void newChat(final Chat chat) {
								// A new chat is accepted only when its jid equals the friend's
								// jid, so other chats arriving in the same sync are ignored.
								if (chatCallback != null && jid.equals(chat.getJid()))
									MAIN_THREAD.post(new Runnable() {
										@Override
										public void run() {
											chatCallback.onCreate(chat);
										}
									});
							}
							@Override
							public void friendLeftGroup(User user, String chatJid) {}
							@Override
							public void friendJoinedGroup(User user, GroupChat groupChat) {}
							@Override
							public void deletedChat(final Chat chat) {}
							@Override
							public void newMessage(ChatMessage chatMessage) {}
							@Override
							public void onSuccess(ApiRequestResponseEvent event) {}
							@Override
							public void onError(ApiRequestErrorEvent event) {}
						});
					}
				}

				@Override
				public void onError(Exception exception) {
					// A request failure reports onError; unlike the success path, it is not posted
					// to the main thread.
					if (chatCallback != null)
						chatCallback.onError();
				}
			};
			// The request runs after both checks have passed, with the token checked by create.
			execute(new CreateChatTask(apiToken, jid), callback);

		}
	}

	/**
	 * Collects a group name, an optional picture and a comma-separated list of member jids for one
	 * create request.
	 */
	public final class GroupChater extends GenchatChat {

		private String groupName;
		private File groupPicture;
		/**
		 * Holds "jid," per member. It is never cleared, so calling create again on the same
		 * builder sends the same members plus any added since.
		 */
		private final StringBuilder sb = new StringBuilder();

		public GroupChater setGroupName(String groupName) {
			this.groupName = groupName;
			return this;
		}

		public GroupChater setPicture(File groupPicture) {
			this.groupPicture = groupPicture;
			return this;
		}

		/**
		 *
		 * @param memberJid
		 *            : jid of the user to add to the group chat
		 */
		public GroupChater addMember(String memberJid) {
			// Members are not checked for emptiness or duplicates; each call appends one more
			// entry.
			sb.append(memberJid).append(",");
			return this;
		}

		/**
		 * Adds to the members already collected rather than replacing them: addMember("a") then
		 * setMembers({"b","c"}) gives "a,b,c,". A null or empty array adds nothing.
		 */
		public GroupChater setMembers(String[] memberJids) {

			if (memberJids != null && memberJids.length > 0) {

				for (int i = 0; i < memberJids.length; i++) {

					sb.append(memberJids[i]).append(",");

				}
			}

			return this;
		}

		@Override
		protected void createChatWithToken(String apiToken, final CreateChatListener chatCallback) throws ChatCreationException {

			// Only the name is required; the picture and members may be unset.
			if (TextUtils.isEmpty(groupName)) {
				throw new ChatCreationException("You must set a group name in order to create a new group chat");
			}

			CommunicationService.OnRequestFinishedListener callback = new CommunicationService.OnRequestFinishedListener<GroupInfoResponse>() {

				@Override
				public void onSuccess(GroupInfoResponse response) {
					if (response != null) {
						// As with single chats, onCreate is driven by the sync's newChat event
						// for the created group rather than by the response itself.
						CommunicationService.syncNewEvents(mContext, new SyncTaskQueue.OnSyncFinishedListener() {
							@Override
							public void syncFinished() {}
							@Override
							public void newChat(final Chat chat) {
								// The created chat is matched by the group jid in the response, so
								// onCreate never fires if the response has no group info.
								if (chatCallback != null && response.getGroupInfo() != null
										&& chat.getJid().equals(response.getGroupInfo().getJid()))
									MAIN_THREAD.post(new Runnable() {
										@Override
										public void run() {
											chatCallback.onCreate(chat);
										}
									});
							}
							@Override
							public void friendLeftGroup(User user, String chatJid) {}
							@Override
							public void friendJoinedGroup(User user, GroupChat groupChat) {}
							@Override
							public void deletedChat(final Chat chat) {}
							@Override
							public void newMessage(ChatMessage chatMessage) {}
							@Override
							public void onSuccess(ApiRequestResponseEvent event) {}
							@Override
							public void onError(ApiRequestErrorEvent event) {}
						});
					}

				}

				@Override
				public void onError(Exception exception) {
					if (chatCallback != null)
						chatCallback.onError();
				}
			};

			// drop the trailing separator of the member list, leaving the builder's list as it is
			String members = sb.length() > 0 ? sb.substring(0, sb.length() - 1) : sb.toString();

			// For example, "a,b,c," is sent as "a,b,c", and with no members an empty string is
			// sent.
			execute(new CreateGroupTask(apiToken, groupName, groupPicture, members), callback);

		}

	}

	/**
	 * Receives the locally stored version of a group, which may be null when the group is not
	 * stored.
	 */
	public interface GroupInfoCallback extends BaseManagerCallback {

		public void onGroupInfoFromDB(GroupChat groupChat);

	}

	public interface GroupNoUsersParticipate extends BaseManagerCallback {

		public void onGroupNoUsersParticipate(ArrayList<User> userThatNoParticipate);

	}

	/**
	 * Callers get onGroupInfoFromDB first and then either onGroupInfoUpdated or onError after the
	 * server request.
	 */
	public interface GroupInfoUpdatedCallback extends GroupInfoCallback {

		public void onGroupInfoUpdated(GroupChat groupChat);

	}

	/**
	 * onCreate runs on the main thread once a sync reports the new chat; onError runs when the
	 * create request fails.
	 */
	public static interface CreateChatListener {
		public void onCreate(Chat chat);

		public void onError();
	}

	/**
	 * OnSuccessHistory gets the count saved to the database, and onNoMoreMessages is sent when a
	 * page comes back short or empty.
	 */
	public interface OnMessageHistoryReceiver {
		public void OnSuccessHistory(int numOfMessagesSaved);

		public void onError();

		public void onNoMoreMessages();
	}

}
