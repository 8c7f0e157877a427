/*
 * Brings the local chat store in line with the server in one queued pass. executeTask fetches the
 * roster, creates chats that are not yet stored, refreshes stored group chats, deletes chats the
 * roster no longer lists, then fetches events since the stored sync marker and turns them into
 * listener notifications and stored messages. Each result reaches the listener through a post to
 * TASK_QUEUE_HANDLER. The static context is shared by all instances and must be set before a task
 * runs, through the public constructor or the four-argument add, because getInstance builds the
 * queue without one.
 */
package com.pelvonia.sdk.chat.task.queue;

import android.content.Context;
import android.os.Handler;

import com.pelvonia.sdk.chat.db.agent.ChatsDBAgent;
import com.pelvonia.sdk.chat.db.agent.UsersDBAgent;
import com.pelvonia.sdk.chat.manager.ChatsManager;
import com.pelvonia.sdk.chat.model.Chat;
import com.pelvonia.sdk.chat.model.ChatMember;
import com.pelvonia.sdk.chat.model.Event;
import com.pelvonia.sdk.chat.model.GroupChat;
import com.pelvonia.sdk.chat.model.User;
import com.pelvonia.sdk.chat.model.UserData;
import com.pelvonia.sdk.chat.model.factory.ChatFactory;
import com.pelvonia.sdk.chat.model.factory.ChatMessageFactory;
import com.pelvonia.sdk.chat.model.message.ChatMessage;
import com.pelvonia.sdk.chat.restclient.bean.ChatListResponse;
import com.pelvonia.sdk.chat.restclient.bean.EventsResponse;
import com.pelvonia.sdk.chat.restclient.services.EventServices;
import com.pelvonia.sdk.chat.restclient.services.RosterServices;
import com.pelvonia.sdk.chat.task.rest.event.GetEventsTask;
import com.pelvonia.sdk.chat.task.rest.roster.GetUserRosterTask;
import com.pelvonia.sdk.chat.utils.preferences.UserPreferences;
import com.pelvonia.sdk.events.ApiRequestErrorEvent;
import com.pelvonia.sdk.events.ApiRequestResponseEvent;
import com.pelvonia.sdk.exception.GenPushApiException;
import com.pelvonia.sdk.restclient.RestClient;
import com.pelvonia.sdk.restclient.bean.BaseApiResponse;
import com.pelvonia.sdk.utils.PushLog;
import com.pelvonia.sdk.utils.task.TaskFinishedListener;
import com.pelvonia.sdk.utils.task.TaskQueue;

import java.util.ArrayList;
import java.util.List;

import retrofit.RestAdapter;

public class SyncTaskQueue extends
		TaskQueue<GetUserRosterTask, SyncTaskQueue.OnSyncFinishedListener> {

	private static SyncTaskQueue instance;
	/**
	 * Static and shared by every instance; all DB agent, preference and chat manager calls below
	 * read it, and the most recent constructor or four-argument add call sets it.
	 */
	private static Context context;

	private SyncTaskQueue() {

	}

	/**
	 * Sets only the shared context; the object built here is not the instance that getInstance
	 * returns.
	 */
	public SyncTaskQueue(Context context) {
		SyncTaskQueue.context = context;
	}

	public static synchronized SyncTaskQueue getInstance() {
		if (instance == null) {
			instance = new SyncTaskQueue();
		}
		return instance;
	}

	/**
	 * Stores the context before queuing, so executeTask reads it from the static field when the
	 * task runs.
	 */
	public void add(GetUserRosterTask entry,
			OnSyncFinishedListener taskFinishedListener, Handler threadHandler,
			Context context) {
		SyncTaskQueue.context = context;
		add(entry, taskFinishedListener, threadHandler);
	}

	@Override
	protected void executeTask(GetUserRosterTask nextTask,
			OnSyncFinishedListener taskListener, Handler threadCallback) {

		RestAdapter adapter = RestClient.getRestAdapter();

		try {
			// The roster request interface is fixed here rather than taken from the task.
			BaseApiResponse response = nextTask
					.execute(adapter
							.create(RosterServices.GetUserRosterRequest.class));
			if (!response.isSuccessful()) {
				// An unsuccessful response without errors is not passed to onError, though
				// syncFinished is still posted below.
				if (response.hasErrors()) {
					GenPushApiException error = new GenPushApiException(
							response.getMessage());
					ApiRequestErrorEvent errorEvent = new ApiRequestErrorEvent(
							error);
					notifyError(errorEvent, taskListener, threadCallback);
				}
			} else {
				ChatListResponse rosterResponse = (ChatListResponse) response;
				UserData userData = UserPreferences.getUserData(context);
				boolean firstTime = false;

				// A missing sync marker marks the first sync; during it, each newly created chat
				// also gets a getChatHistory call with 20.
				if (userData.getLastEventSync() == null) {
					firstTime = true;
				}

				createNewChats(rosterResponse, firstTime, taskListener,
						threadCallback);

				deleteOldChats(rosterResponse, taskListener, threadCallback);

				GetEventsTask getEventsTask;

				// With no marker the task also gets a third argument of 1; otherwise it gets only
				// the marker.
				if (userData.getLastEventSync() == null) {
					getEventsTask = new GetEventsTask(userData.getApiToken(),
							userData.getLastEventSync(), 1);
				} else {
					getEventsTask = new GetEventsTask(userData.getApiToken(),
							userData.getLastEventSync());
				}

				EventsResponse eventsResponse = getEventsTask
						.execute(adapter
								.create(EventServices.GetUserEventsRequest.class));

				if (eventsResponse.isSuccessful()) {
					handleEventsResponse(eventsResponse, taskListener,
							threadCallback);
				} else {
					GenPushApiException error = new GenPushApiException(
							eventsResponse.getMessage());
					ApiRequestErrorEvent errorEvent = new ApiRequestErrorEvent(
							error);
					notifyError(errorEvent, taskListener, threadCallback);
				}
			}

		} catch (Exception ex) {
			// An exception from the roster or events call, deleteOldChats or handleEventsResponse
			// puts the same task and listener back in the queue.
			ex.printStackTrace();
			PushLog.d("TASK", "catch exception");
			add(nextTask, taskListener, threadCallback);
		}
		// Reached on every path, so syncFinished is posted after reported errors and after
		// re-queuing as well.
		notifyFinished(taskListener, threadCallback);
	}

	private void createNewChats(ChatListResponse rosterResponse,
			boolean isFirstTime, OnSyncFinishedListener taskListener,
			Handler threadCallback) {
		if (rosterResponse != null && rosterResponse.getRoster() != null) {
			for (ChatListResponse.ApiChat apiChat : rosterResponse.getRoster()) {
				// Each roster entry has its own try, so a failing entry is printed and skipped
				// while the others are still processed.
				try {
					Chat chat = ChatsDBAgent.getInstance(context)
							.findChatByJid(apiChat.getInfo().getJid());

					if (chat == null) {
						chat = ChatFactory
								.createChatFromApiChat(apiChat, context);

						Chat createdChat = ChatsDBAgent.getInstance(context)
								.createChat(chat);

						if (isFirstTime) {
							ChatsManager.getInstance(context).getChatHistory(
									chat, 20, null);
						}

						// The listener gets the chat as returned by createChat, not the one built
						// by the factory.
						notifyNewChat(createdChat, taskListener, threadCallback);
					} else {
						// Stored one-to-one chats are left untouched; only group chats are
						// refreshed from the roster data.
						if (chat.getType() == Chat.Type.GROUPCHAT) {
							GroupChat groupChat = ((GroupChat) chat);
							ChatListResponse.ApiChatInfo groupChatInfo = apiChat.getInfo();
							groupChat.setJid(groupChatInfo.getJid());
							groupChat.setName(groupChatInfo.getGroupName());
							groupChat.setAvatarThumbnailUrl(groupChatInfo.getGroupIcon());
							groupChat.setAvatarUrl(groupChatInfo
									.getGroupPicture());

							// A null or empty member list keeps the stored users and occupant
							// count; otherwise both are replaced. For example, three members give
							// three Users that hold only a jid, and an occupant count of 3.
							if (groupChatInfo.getMembers() != null
									&& groupChatInfo.getMembers().size() > 0) {
								List<User> users = new ArrayList<User>();

								for (ChatMember member : groupChatInfo
										.getMembers()) {
									User u = new User();
									u.setJid(member.getJid());
									users.add(u);
								}

								groupChat.setUsers(users);
								groupChat.setOccupants(groupChatInfo
										.getMembers().size());
							}

							ChatsDBAgent.getInstance(context).updateChat(
									groupChat);
						}
					}
				} catch (Exception ex) {
					if (ex != null) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	private void deleteOldChats(ChatListResponse rosterResponse,
			OnSyncFinishedListener taskListener, Handler threadCallback) {
		// found is reset after each stored chat. Example: stored A and B, roster A; A matches and
		// breaks the inner loop, while B finds no match and is deleted and reported. A null roster
		// deletes nothing, but an empty roster deletes every stored chat.
		boolean found = false;

		if (rosterResponse != null && rosterResponse.getRoster() != null) {
			for (Chat chat : ChatsDBAgent.getInstance(context).getAllChats()) {
				for (ChatListResponse.ApiChat apiChat : rosterResponse.getRoster()) {
					if (apiChat.getInfo().getJid().equals(chat.getJid())) {
						found = true;
						break;
					}
				}

				if (!found) {
					ChatsDBAgent.getInstance(context).deleteChatByJid(
							chat.getJid());

					notifyDeletedChat(chat, taskListener, threadCallback);
				}
				found = false;
			}
		}
	}

	private void handleEventsResponse(EventsResponse eventsResponse,
			OnSyncFinishedListener taskListener, Handler threadCallback) {
		Event event, lastEvent = null;
		ChatMessage msg;

		if (eventsResponse != null) {
			if (eventsResponse.getEvents() != null) {
				// Events are handled from the last element to the first; the marker stored below
				// comes from element 0, which is handled last.
				for (int i = eventsResponse.getEvents().size() - 1; i >= 0; --i) {
					event = eventsResponse.getEvents().get(i);

					if (event.getEventType().equals("group_join")) {
						User user = UsersDBAgent.getInstance(context)
								.findUser(event.getSourceJid());
						GroupChat chat = (GroupChat) ChatsDBAgent.getInstance(
								context).findChatByJid(event.getTargetJid());

						// A join is reported only when both the user and the chat are found in the
						// local store.
						if (user != null && chat != null) {
							notifyFriendJoinedGroup(user, chat, taskListener,
									threadCallback);
						}
					} else if (event.getEventType().equals("group_leave")) {
						User user = UsersDBAgent.getInstance(context)
								.findUser(event.getSourceJid());

						// A leave is reported even when the user is not found, in which case the
						// user passed is null.
						notifyFriendLeftGroup(user, event.getTargetJid(),
								taskListener, threadCallback);
					} else if (event.getEventType().equals("group_invite")) {
						// invitations are not handled here
					} else {
						// Any other event type is treated as a chat message: one instance goes to
						// the listener, and handleReceivedChatMessage builds a second one from the
						// same event and stores it.
						lastEvent = event;
						msg = ChatMessageFactory.createFromEvent(lastEvent);

						notifyNewMessage(msg, taskListener, threadCallback);
						handleReceivedChatMessage(event);
					}
				}

				// The marker is written only after the whole loop has run. An exception partway
				// through leaves it unchanged, so the re-queued task fetches from the old marker
				// again. An empty event list also keeps the old marker.
				if (eventsResponse.getEvents().size() > 0) {
					lastEvent = eventsResponse.getEvents().get(0);
					String lastEventId = lastEvent.getEventId();

					UserData userData = UserPreferences.getUserData(context);
					userData.setLastEventSync(lastEventId);

					UserPreferences.storeUserData(userData, context);
				}
			}
		}
	}

	private void handleReceivedChatMessage(Event event) {
		ChatMessage chatMessage = ChatMessageFactory.createFromEvent(event);

		ChatsDBAgent.getInstance(context).createChatMessage(chatMessage);
	}

	/**
	 * Each notify method posts its callback to TASK_QUEUE_HANDLER from TaskQueue and does nothing
	 * when the listener is null.
	 */
	private void notifySuccess(
			final ApiRequestResponseEvent successResponseEvent,
			final OnSyncFinishedListener taskListener,
			final Handler threadCallback) {
		if (taskListener != null) {
			TASK_QUEUE_HANDLER.post(new Runnable() {

				@Override
				public void run() {
					taskListener.onSuccess(successResponseEvent);
				}
			});
		}
	}

	private void notifyError(final ApiRequestErrorEvent errorEvent,
			final OnSyncFinishedListener taskListener,
			final Handler threadCallback) {
		if (taskListener != null) {
			TASK_QUEUE_HANDLER.post(new Runnable() {

				@Override
				public void run() {
					taskListener.onError(errorEvent);
				}
			});
		}
	}

	private void notifyNewChat(final Chat chat,
			final OnSyncFinishedListener taskListener,
			final Handler threadCallback) {
		if (taskListener != null) {
			TASK_QUEUE_HANDLER.post(new Runnable() {

				@Override
				public void run() {
					taskListener.newChat(chat);
				}
			});
		}
	}

	private void notifyFriendJoinedGroup(final User user, final GroupChat chat,
			final OnSyncFinishedListener taskListener,
			final Handler threadCallback) {
		if (taskListener != null) {
			TASK_QUEUE_HANDLER.post(new Runnable() {

				@Override
				public void run() {
					taskListener.friendJoinedGroup(user, chat);
				}
			});
		}
	}

	private void notifyFriendLeftGroup(final User user, final String groupJid,
			final OnSyncFinishedListener taskListener,
			final Handler threadCallback) {
		if (taskListener != null) {
			TASK_QUEUE_HANDLER.post(new Runnable() {

				@Override
				public void run() {
					taskListener.friendLeftGroup(user, groupJid);
				}
			});
		}
	}

	private void notifyDeletedChat(final Chat chat,
			final OnSyncFinishedListener taskListener,
			final Handler threadCallback) {
		if (taskListener != null) {
			TASK_QUEUE_HANDLER.post(new Runnable() {

				@Override
				public void run() {
					taskListener.deletedChat(chat);
				}
			});
		}
	}

	private void notifyNewMessage(final ChatMessage message,
			final OnSyncFinishedListener taskListener,
			final Handler threadCallback) {
		if (taskListener != null) {
			TASK_QUEUE_HANDLER.post(new Runnable() {

				@Override
				public void run() {
					taskListener.newMessage(message);
				}
			});
		}
	}

	private void notifyFinished(final OnSyncFinishedListener taskListener,
			final Handler threadCallback) {
		if (taskListener != null) {
			TASK_QUEUE_HANDLER.post(new Runnable() {

				@Override
				public void run() {
					taskListener.syncFinished();
				}
			});
		}
	}

	/**
	 * Adds one callback for each sync outcome to the success and error callbacks; each is invoked
	 * from a Runnable posted to TASK_QUEUE_HANDLER.
	 */
	public interface OnSyncFinishedListener extends
			TaskFinishedListener<ApiRequestResponseEvent, ApiRequestErrorEvent> {

		public void newChat(Chat chat);

		public void friendJoinedGroup(User user, GroupChat chat);

		public void friendLeftGroup(User user, String groupJid);

		public void deletedChat(Chat chat);

		public void newMessage(ChatMessage message);

		public void syncFinished();
	}
}
