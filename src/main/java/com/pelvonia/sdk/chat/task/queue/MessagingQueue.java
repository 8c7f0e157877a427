package com.pelvonia.sdk.chat.task.queue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.pelvonia.sdk.chat.db.agent.ChatsDBAgent;
import com.pelvonia.sdk.chat.exception.SendMessageException;
import com.pelvonia.sdk.chat.model.message.ChatMessage;
import com.pelvonia.sdk.chat.model.message.ChatMessage.DeliveryStatus;
import com.pelvonia.sdk.chat.model.message.LocationChatMessage;
import com.pelvonia.sdk.chat.model.message.MediaChatMessage;
import com.pelvonia.sdk.chat.restclient.bean.SentMessageResponse;
import com.pelvonia.sdk.chat.restclient.bean.UploadMediaResponse;
import com.pelvonia.sdk.chat.task.rest.attachment.UploadMapPositionTask;
import com.pelvonia.sdk.chat.task.rest.attachment.UploadPictureTask;
import com.pelvonia.sdk.chat.task.rest.attachment.UploadVideoTask;
import com.pelvonia.sdk.chat.task.rest.message.SendMessagesTask;
import com.pelvonia.sdk.chat.utils.preferences.UserPreferences;
import com.pelvonia.sdk.restclient.RestClient;
import com.pelvonia.sdk.restclient.bean.BaseApiResponse;
import com.pelvonia.sdk.task.RestServiceTask;
import com.pelvonia.sdk.utils.PushLog;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

/**
 * Single shared sender that drains the unsent messages stored in the chat database on a background
 * thread. The taskRunning flag allows only one drain pass at a time.
 */
public final class MessagingQueue {
	private static final long RETRY_CONNECTION_TIME_IN_MILLIS = 6120L;
	private static final Handler MAIN_THREAD = new Handler(
			Looper.getMainLooper());
	private static OnMessagesSentListener listener;
	private static MessagingQueue instance;
	private static Context context;
	private boolean taskRunning = false;
	private static String apiToken;

	private MessagingQueue(OnMessagesSentListener listener) {
		MessagingQueue.listener = listener;
	}

	/**
	 * The listener only takes effect on the first call that creates the instance. Later calls get
	 * the same instance and their listener is ignored.
	 */
	public static synchronized MessagingQueue getInstance(
			OnMessagesSentListener listener) {
		if (instance == null) {
			instance = new MessagingQueue(listener);
		}

		return instance;
	}

	/**
	 * The context is kept in a static field and reused by later passes, so this overload has to
	 * run before the no-arg one.
	 */
	public synchronized void sendNewMessages(Context context) {
		MessagingQueue.context = context;

		sendNewMessages();
	}
	
	public synchronized void sendNewMessages() {
		// A call made while a pass is running is dropped, not queued.
		if (taskRunning == false) {
			taskRunning = true;
			getUnsentMessagesAndSend();
		}
	}

	private void getUnsentMessagesAndSend() {
		Runnable unsentMessagesTask = new Runnable() {
			@Override
			public void run() {
				sendMessages();
			}
		};
		Thread thread = new Thread(unsentMessagesTask);
		thread.start();
	}

	@SuppressWarnings("unused")
	private boolean anyTaskRunning() {
		return taskRunning;
	}

	/**
	 * Runs on the drain thread and holds the instance lock for the whole pass, so sendNewMessages
	 * callers wait until the pass ends.
	 */
	private synchronized void sendMessages() {
		ChatMessage[] messages = ChatsDBAgent.getInstance(context)
				.getUnsentMessages();

		apiToken = UserPreferences.getUserData(context).getApiToken();
		RestAdapter restAdapter = RestClient.getRestAdapter();

		for (int i = 0; i < messages.length; i++) {
			try {
				// An UPLOADING message is only uploaded in this pass. On success it is stored as
				// PENDING and is sent in a later pass.
				if (messages[i].getDeliveryStatus().equals(
						DeliveryStatus.UPLOADING)) {
					if(messages[i] instanceof MediaChatMessage) {
						MediaChatMessage mediaMessage = (MediaChatMessage) messages[i];
						PushLog.d("sendMessages", "Upload this file->" + mediaMessage.getLocalContentPath());
						uploadAttachments(mediaMessage);
					}
				} else {
					SendMessagesTask task = new SendMessagesTask(apiToken,
							messages[i]);
					SentMessageResponse response = executeTask(task,
							restAdapter);

					if (response.isSuccessful()) {
						ChatMessage msg = task.getMessage();
						msg.setDeliveryStatus(DeliveryStatus.SENT);
						msg.setDeliveredDate(Calendar.getInstance(
								Locale.getDefault()).getTime());

						// update on db
						msg = ChatsDBAgent.getInstance(context)
								.updateChatMessage(msg);

						if (hasCallback()) {
							listener.messageSent(msg);
						}
						// Clears the flag and starts a new pass after every message sent. The new
						// thread blocks on this pass's lock until the loop finishes. A refused
						// message starts none; it stays stored and goes again with a later pass.
						messagesSent();
					} else {
						if (hasCallback()) {
							listener.sendingMessageError(new SendMessageException(
									response.getMessage()));
						}
					}
				}
			} catch (Exception e) {
				if (hasCallback() && e != null) {
					// Retrofit errors are not reported to the listener; they only start the retry
					// timer below.
					if (!(e instanceof RetrofitError)) {
						listener.sendingMessageError(new SendMessageException(
								e.toString()));
					}
				}
				// The loop continues with the next message. Failing messages share one retry chain.
				retryConnection(RETRY_CONNECTION_TIME_IN_MILLIS);
			}
		} 
		// With an empty list the flag is cleared straight away and nothing is scheduled.
		taskRunning = false;
	}

	private void uploadAttachments(final MediaChatMessage mediaChatMessage) {
		RestServiceTask task;
		// check task to perform
		if(mediaChatMessage.isPictureMessage()) {
			task = new UploadPictureTask(apiToken, new File(mediaChatMessage.getLocalContentPath()));
			uploadMedia(mediaChatMessage, task);
		} else if(mediaChatMessage.isLocationMessage()) {
			// Throws ClassCastException if the message is not a LocationChatMessage. The catch in
			// sendMessages reports it and schedules a retry.
			LocationChatMessage locChatMsg = ((LocationChatMessage) (ChatMessage) mediaChatMessage);
			task = new UploadMapPositionTask(apiToken, locChatMsg.getLocation().getLatitude(), locChatMsg.getLocation().getLongitude());
			uploadMedia(mediaChatMessage, task);
		} else if(mediaChatMessage.isVideoMessage()) {
			task = new UploadVideoTask(apiToken, new File(mediaChatMessage.getLocalContentPath()));
			uploadMedia(mediaChatMessage, task);
		}
		
	}
	
	/**
	 * On success the message is stored as PENDING and a new pass sends it. On failure it stays
	 * UPLOADING and is tried again in the pass that the retry timer starts.
	 */
	private void uploadMedia(final MediaChatMessage mediaChatMessage, RestServiceTask task) {
		try {	
			RestAdapter adapter = RestClient.getRestAdapter();
			UploadMediaResponse response = executeTask(task, adapter);
			
			if(response.isSuccessful()) {
				mediaChatMessage.setContentUrl(response.getInfo().getUrl());
				mediaChatMessage.setThumbnailUrl(response.getInfo().getThumbnail());
				mediaChatMessage.setDeliveryStatus(DeliveryStatus.PENDING);
				
				ChatsDBAgent.getInstance(context).updateChatMessage(mediaChatMessage);
				messagesSent();
			}
		} catch(Exception e) {
			// Reported and retried like a failed send
			if (hasCallback() && !(e instanceof RetrofitError)) {
				listener.sendingMessageError(new SendMessageException(e.toString()));
			}
			retryConnection(RETRY_CONNECTION_TIME_IN_MILLIS);
		}	
	}

	/**
	 * Re-posts itself on the main thread every 6120 ms until a network is available, then starts a
	 * new pass on its own thread, so the main thread never waits for a running pass. A retry still
	 * waiting is replaced by this one, so failures share one retry chain.
	 */
	private void retryConnection(final long timeInMillis) {
		MAIN_THREAD.removeCallbacksAndMessages(null);
		MAIN_THREAD.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (isInternetActive()) {
					getUnsentMessagesAndSend();
				} else {
					retryConnection(timeInMillis);
				}
			}

		}, timeInMillis);
	}

	@SuppressWarnings("deprecation")
	private boolean isInternetActive() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as active.
		return net != null && net.isConnectedOrConnecting();
	}

	private synchronized void messagesSent() {
		taskRunning = false;
		
		sendNewMessages();
	}

	private boolean hasCallback() {
		return listener != null;
	}

	/**
	 * The caller's target type picks T. If the response is of another type, the cast fails with
	 * ClassCastException at the caller's assignment.
	 */
	@SuppressWarnings("unchecked")
	private <T extends BaseApiResponse> T executeTask(RestServiceTask task,
			RestAdapter restAdapter) throws Exception {
		return (T) task.execute(restAdapter.create(task.getServiceClass()));
	}

	public interface OnMessagesSentListener {
		public void messageSent(ChatMessage sentMessage);

		public void sendingMessageError(SendMessageException error);
	}
}
