/*
 * Builds, validates, stores and queues outgoing chat messages of several kinds, and reads a chat's
 * stored messages back for a listener. A builder is created per message through the new…Message
 * factories, filled through its setters, then sent: send() collects validation errors in
 * errorMessage, writes the stamped message through ChatsDBAgent, and asks CommunicationService to
 * deliver pending messages. Messages with an attachment or map position are stored first as
 * UPLOADING, uploaded by a REST task, then rewritten as PENDING with the returned URLs before
 * delivery. Failed uploads are retried on the main thread every RETRY_CONNECTION_TIME_IN_MILLIS
 * until one succeeds.
 */
package com.pelvonia.sdk.chat.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.pelvonia.sdk.chat.db.agent.ChatsDBAgent;
import com.pelvonia.sdk.chat.exception.SendMessageException;
import com.pelvonia.sdk.chat.exception.UnregisteredUserException;
import com.pelvonia.sdk.chat.model.message.ChatMessage;
import com.pelvonia.sdk.chat.model.message.ContactVCardChatMessage;
import com.pelvonia.sdk.chat.model.message.CustomChatMessage;
import com.pelvonia.sdk.chat.model.message.LocationChatMessage;
import com.pelvonia.sdk.chat.model.message.PictureChatMessage;
import com.pelvonia.sdk.chat.model.message.TextChatMessage;
import com.pelvonia.sdk.chat.model.message.VideoChatMessage;
import com.pelvonia.sdk.chat.restclient.bean.UploadMediaResponse;
import com.pelvonia.sdk.chat.restclient.bean.UploadPositionResponse;
import com.pelvonia.sdk.chat.service.CommunicationService;
import com.pelvonia.sdk.chat.task.rest.attachment.UploadMapPositionTask;
import com.pelvonia.sdk.chat.task.rest.attachment.UploadPictureTask;
import com.pelvonia.sdk.chat.task.rest.attachment.UploadVideoTask;
import com.pelvonia.sdk.chat.utils.SendChatMessagesHelper;
import com.pelvonia.sdk.utils.PushLog;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class MessagingManager extends BaseManager {

    public interface OnMessagesRetrievedListener extends BaseManagerCallback {
        public void gotMessagesFromChat(String chatJid, Cursor chatMessagesCursor);

    }

    /**
     * Handler on the main looper; listener callbacks and upload retries are posted through it, so
     * they run on the UI thread.
     */
    private static final Handler MAIN_THREAD = new Handler(Looper.getMainLooper());

    /**
     * Delay between upload retry attempts, 6120 ms; retryConnection() reschedules itself with it
     * while the network is down.
     */
    public static final long RETRY_CONNECTION_TIME_IN_MILLIS = 6120;

    private static MessagingManager instance;
    /**
     * Context kept by the singleton; used here only for the connectivity lookup, while the
     * database and content resolver use mContext from BaseManager.
     */
    private Context context;

    private MessagingManager(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Counts a network that is still connecting as active, so a retry may start an upload before
     * the link is fully up; a null active network means offline.
     */
    private boolean isInternetActive() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        return isConnected;
    }

    /**
     * Lazily creates the single instance with the first context passed; later calls return that
     * instance and ignore their argument.
     */
    public static MessagingManager getInstance(Context context) {
        if (instance == null) {
            instance = new MessagingManager(context);
        }
        return instance;
    }

    public TextMessage newTextMessage(String chatJid) {
        return new TextMessage(chatJid);
    }

    public VideoMessage newVideoMessage(String chatJid) {
        return new VideoMessage(chatJid);
    }


    public PictureMessage newPictureMessage(String chatJid) {
        return new PictureMessage(chatJid);
    }

    public LocationMessage newLocationMessage(String chatJid) {
        return new LocationMessage(chatJid);
    }

    public ContactVCardMessage newContactMessage(String chatJid) {
        return new ContactVCardMessage(chatJid);
    }

    public CustomMessage newCustomMessage(String chatJid) {
        return new CustomMessage(chatJid);
    }


    /**
     * The database query runs in doInBackground, off the main thread, and its cursor is handed to
     * the listener on the main thread; when hasCallback rejects the listener no query is made.
     */
    public void getMessagesFromChat(final String chatJid, final OnMessagesRetrievedListener onMessagesRetrievedListener) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (hasCallback(onMessagesRetrievedListener)) {
                    notifyMessagesRetrieved(onMessagesRetrievedListener, chatJid, ChatsDBAgent.getInstance(mContext).getChatMessagesFromChat(chatJid));
                }
                return null;
            }
        }.execute();
    }

    /**
     * The cursor is passed on as is and not closed here, so the listener receives it open.
     */
    private void notifyMessagesRetrieved(final OnMessagesRetrievedListener listener, final String chatJid, final Cursor chatMessagesCursor) {
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                listener.gotMessagesFromChat(chatJid, chatMessagesCursor);
            }
        });
    }

    /**
     * Contract shared by every message builder; Message implements it and MessageWithUpload
     * replaces the send flow.
     */
    private interface Shippable {
        void send() throws SendMessageException;
    }

    /**
     * Base builder: subclasses supply createMessageToSend(), and send() turns its result into a
     * stored outgoing message. Errors are kept as text in errorMessage rather than thrown, so
     * every check runs and the last one recorded is the one reported.
     */
    private abstract class Message implements Shippable {

        private String chatJid;
        private ChatMessage.ChatType chatType;
        /**
         * Stays empty while input is valid; any non-empty value blocks storing and sending.
         * Nothing in this class clears it.
         */
        protected String errorMessage = "";

        protected Message(String chatJid) {
            this.chatJid = chatJid;
            // Group chat identifiers contain an underscore
            chatType = (chatJid.contains("_")) ? ChatMessage.ChatType.GROUP : ChatMessage.ChatType.SINGLE;
        }

        @Override
        public void send() {

            String apiToken = userData.getApiToken();

            // The token and chatJid checks do not return; they only record an error, and later
            // checks may overwrite it. If the token and the text of a TextMessage are both empty,
            // the text error is the one reported.
            if (TextUtils.isEmpty(apiToken)) {
                notifySendMessageError(new UnregisteredUserException().toString());
            }
            if (TextUtils.isEmpty(chatJid)) {
                notifySendMessageError("You must specify the chat identifier (chatJid) to which you want to send this message");
            }

            // Called after the checks so its own validation error can still be recorded before
            // errorMessage is tested.
            final ChatMessage chatMessage = createMessageToSend();

            if (!TextUtils.isEmpty(errorMessage)) {
                // Validation failures go to CommunicationService as a SendMessageException instead
                // of being thrown to the caller, and nothing is written to the database.
                CommunicationService
                        .notifySendMessageError(new SendMessageException(errorMessage));
            } else {

                if (chatMessage != null) {
                    // Stamps the fields the caller never sets: outgoing direction, already read,
                    // sender JID from userData, a generated message id, the chat type and the
                    // current time as sent date.
                    chatMessage.setDirection(ChatMessage.Direction.OUTGOING);
                    chatMessage.setReaded(true);
                    chatMessage.setChatJid(chatJid);
                    chatMessage.setFromJid(userData.getJid());
                    chatMessage.setMessageId(SendChatMessagesHelper.generateMessageId(chatJid));
                    chatMessage.setChatType(chatType);
                    chatMessage.setSentDate(Calendar.getInstance(Locale.getDefault()).getTime());
                }

                // The insert runs on a background thread; the delivery pass is started in
                // onPostExecute, so it only begins after the row exists.
                new AsyncTask<Void, Void, ChatMessage>() {

                    @Override
                    protected ChatMessage doInBackground(Void... params) {
                        return ChatsDBAgent.getInstance(mContext)
                                .createChatMessage(chatMessage);
                    }

                    @Override
                    protected void onPostExecute(ChatMessage chatMessage) {
                        CommunicationService.sendNewMessages(mContext);
                    }

                }.execute();
            }
        }

        /**
         * Records the error instead of throwing; it is read later by send() or saveInDatabase().
         */
        protected void notifySendMessageError(String exceptionDescription) {
            errorMessage = exceptionDescription;
        }

        protected abstract ChatMessage createMessageToSend();

    }

    public final class TextMessage extends Message {

        private String text;

        protected TextMessage(String chatJid) {
            super(chatJid);
        }

        public TextMessage setText(String text) {
            this.text = text;
            return this;
        }

        @Override
        protected ChatMessage createMessageToSend() {

            // An empty or null text records an error, yet a TextChatMessage is still built; send()
            // then discards it because errorMessage is set.
            if (TextUtils.isEmpty(text)) {
                notifySendMessageError("You cannot send empty text messages");
            }

            TextChatMessage message = new TextChatMessage();
            message.setText(text);
            return message;
        }

    }

    /**
     * Two-phase builder for messages whose content must be uploaded before delivery. The first
     * send() stores the row as UPLOADING and starts the upload; the subclass calls uploadDone() on
     * success, which re-enters send() to mark the row PENDING and start delivery.
     */
    private abstract class MessageWithUpload extends Message {

        /**
         * Own copies of the chat id and type, because those fields in Message are private and
         * saveInDatabase() needs them.
         */
        private String chatJid;
        private ChatMessage.ChatType chatType;
        /**
         * Row returned by the first database insert; its id, dates and JIDs are copied into every
         * later status update.
         */
        private ChatMessage currentMessage;
        /**
         * Selects which phase send() runs; set only by uploadDone().
         */
        private boolean uploadDone = false;
        private String thumbnailUrl;
        private String url;

        protected MessageWithUpload(String chatJid) {
            super(chatJid);
            this.chatJid = chatJid;
            chatType = (chatJid.contains("_")) ? ChatMessage.ChatType.GROUP : ChatMessage.ChatType.SINGLE;
        }

        /**
         * Must be called after the subclass has stored the upload result, since send() rebuilds
         * the message from those fields.
         */
        protected void uploadDone() {
            uploadDone = true;
            send();
        }

        // First call stores the message and starts the upload; after the upload it is queued for delivery
        @Override
        public void send() {
            if (uploadDone) {
                // Rewrites the row with the upload URLs and PENDING status before asking
                // CommunicationService to deliver it.
                updateChatMessage(currentMessage, ChatMessage.DeliveryStatus.PENDING);
                CommunicationService.sendNewMessages(mContext);
            } else {
                currentMessage = saveInDatabase();
                // A refused message is not stored; its error goes to CommunicationService, as in
                // Message.send().
                if (currentMessage == null) {
                    CommunicationService.notifySendMessageError(new SendMessageException(errorMessage));
                    return;
                }
                updateChatMessage(currentMessage, ChatMessage.DeliveryStatus.UPLOADING);
                startUpload();
            }
        }

        protected abstract void startUpload();

        /**
         * Each attempt is posted 6120 ms later on the main thread. Offline attempts mark the row
         * UPLOADING again and reschedule, with no limit on their number; an online attempt
         * restarts the whole upload.
         */
        public void retryConnection() {
            MAIN_THREAD.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isInternetActive()) {
                        updateChatMessage(currentMessage, ChatMessage.DeliveryStatus.UPLOADING);
                        startUpload();
                    } else {
                        updateChatMessage(currentMessage, ChatMessage.DeliveryStatus.UPLOADING);
                        retryConnection();
                    }
                }
            }, RETRY_CONNECTION_TIME_IN_MILLIS);
        }

        /**
         * Builds a fresh message from the builder's current fields, which after an upload include
         * the returned URLs, and copies identity and timing from the stored row. Reusing the
         * message id lets ChatsDBAgent update the existing row instead of adding one.
         */
        private void updateChatMessage(ChatMessage chatMessage, ChatMessage.DeliveryStatus deliveryStatus) {
            ChatMessage chatMessageTmp = createMessageToSend();
            chatMessageTmp.setChatJid(chatMessage.getChatJid());
            chatMessageTmp.setChatType(chatMessage.getChatType());
            chatMessageTmp.setDeliveredDate(chatMessage.getDeliveredDate());
            chatMessageTmp.setDirection(chatMessage.getDirection());
            chatMessageTmp.setDeliveryStatus(deliveryStatus);
            chatMessageTmp.setFromJid(chatMessage.getFromJid());
            chatMessageTmp.setMessageId(chatMessage.getMessageId());
            chatMessageTmp.setSentDate(chatMessage.getSentDate());
            ChatsDBAgent.getInstance(mContext).updateChatMessage(chatMessageTmp);
        }

        /**
         * Applies the same chat identifier and token checks as Message.send(), stamps the outgoing
         * fields, and returns the stored message, or null without storing when an error was
         * recorded.
         */
        protected ChatMessage saveInDatabase() {

            // As in Message.send(), each check only records its error and the last one recorded
            // wins.
            String apiToken = userData.getApiToken();

            if (TextUtils.isEmpty(apiToken)) {
                notifySendMessageError(new UnregisteredUserException().toString());
            }
            if (TextUtils.isEmpty(chatJid)) {
                notifySendMessageError("You must specify the chat identifier (chatJid) to which you want to send this message");
            }

            ChatMessage chatMessage = createMessageToSend();

            // Returning null here is what makes send() report the error and skip the upload.
            if (!TextUtils.isEmpty(errorMessage)) {
                return null;
            }

            if (chatMessage != null) {
                chatMessage.setDirection(ChatMessage.Direction.OUTGOING);
                chatMessage.setChatJid(chatJid);
                chatMessage.setFromJid(userData.getJid());
                // Stored as UPLOADING so the row is not delivered before its content URL exists.
                chatMessage.setDeliveryStatus(ChatMessage.DeliveryStatus.UPLOADING);
                chatMessage.setMessageId(SendChatMessagesHelper.generateMessageId(chatJid));
                chatMessage.setChatType(chatType);
                chatMessage.setSentDate(Calendar.getInstance(Locale.getDefault()).getTime());
            }

            return ChatsDBAgent.getInstance(mContext).createChatMessage(chatMessage);
        }
    }

    /**
     * Adds a local file to the upload flow; url and thumbnailUrl are filled by the upload
     * callbacks and read by createMessageToSend() when the row is rewritten.
     */
    private abstract class MediaMessage extends MessageWithUpload {

        protected String url;
        protected String thumbnailUrl;
        protected File file;

        protected String localFileUrl;

        protected MediaMessage(String chatJid) {
            super(chatJid);
        }

        protected abstract File getRealPathFromUri(Uri uri);

        /**
         * A null file makes createMessageToSend() record an error, so send() stores nothing and no
         * upload starts.
         */
        protected boolean fileEmpty() {
            return file == null;
        }

    }

    public final class VideoMessage extends MediaMessage {

        /**
         * Set when the content resolver reports a video longer than the limit; the URI is then
         * rejected.
         */
        private boolean videoFileDurationExceeded = false;

        protected VideoMessage(String chatJid) {
            super(chatJid);
        }

        @Override
        protected void startUpload() {
            // Uploads the file with the current API token; the callback decides between completion
            // and retry.
            UploadVideoTask task = new UploadVideoTask(userData.getApiToken(), file);

            execute(task,
                    new CommunicationService.OnRequestFinishedListener<UploadMediaResponse>() {
                        @Override
                        public void onSuccess(UploadMediaResponse result) {
                            // A null response or an empty URL still completes the upload, leaving
                            // url and thumbnailUrl unchanged, so the message is queued without a
                            // content URL.
                            if (result != null) {
                                if (!TextUtils.isEmpty(result.getInfo().getUrl())) {
                                    url = result.getInfo().getUrl();
                                    thumbnailUrl = result.getInfo().getThumbnail();
                                }
                            }
                            uploadDone();
                        }

                        @Override
                        public void onError(Exception e) {
                            // Any request error starts the timed retry loop.
                            retryConnection();
                        }
                    });

        }

        /**
         * 18874368 bytes is 18 × 1024 × 1024. A file of exactly 18874368 bytes is accepted and one
         * byte more throws; a null file throws "Invalid file".
         */
        public VideoMessage setVideo(File file) {
            if (file == null) {
                throw new RuntimeException("Invalid file");
            } else if (file != null && file.length() > 18874368L) {
                throw new RuntimeException("File too large, MAX 18 MB");
            }
            this.file = file;
            return this;
        }

        /**
         * getRealPathFromUri() returns null for an unreadable or too long video, which setVideo()
         * turns into a RuntimeException.
         */
        public VideoMessage setVideoUri(Uri uri) {
            setVideo(getRealPathFromUri(uri));
            return this;
        }

        @Override
        protected File getRealPathFromUri(Uri uri) {
            // Reads the file path and duration from the first row of the content resolver query.
            String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DURATION};
            Cursor cursor = mContext.getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null) {
                return null;
            } else {
                cursor.moveToFirst();
                final int durationColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DURATION);
                int duration = cursor.getInt(durationColumn);

                // Videos longer than 20 seconds are rejected
                if (duration > 20000) {
                    videoFileDurationExceeded = true;
                    cursor.close();
                    return null;
                }

                int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // Builds the File from the DATA column path; the file itself is not opened or
                // checked here.
                File video = new File(cursor.getString(columnIndex));
                cursor.close();
                return video;
            }
        }

        private boolean isVideoFileDurationExceeded() {
            return videoFileDurationExceeded;
        }


        @Override
        protected ChatMessage createMessageToSend() {

            // A missing file only records an error; the message is still built and then discarded
            // by saveInDatabase().
            if (fileEmpty())
                notifySendMessageError("You cannot send an empty picture message");

            VideoChatMessage videoChatMessage = new VideoChatMessage();
            // thumbnailUrl and url are null on the first call and hold the upload results on later
            // calls through updateChatMessage().
            videoChatMessage.setThumbnailUrl(thumbnailUrl);
            videoChatMessage.setLocalContentPath(fileEmpty() ? null : file.getPath());
            videoChatMessage.setContentUrl(url);
            return videoChatMessage;
        }
    }

    public final class PictureMessage extends MediaMessage {

        /**
         * Last message built by createMessageToSend(); startUpload() falls back to its local path
         * when file is null.
         */
        private PictureChatMessage pictureChatMessage;

        protected PictureMessage(String chatJid) {
            super(chatJid);
        }

        /**
         * Uses the same 18874368-byte limit as setVideo(); a null file throws.
         */
        public PictureMessage setPicture(File file) {
            if (file == null) {
                throw new RuntimeException("Invalid file");
            } else if (file != null && file.length() > 18874368L) {
                throw new RuntimeException("File too large, MAX 18 MB");
            }
            this.file = file;
            return this;
        }

        @Override
        protected void startUpload() {
            PushLog.d("SENDFOTOS", "startUpload execute");

            // saveInDatabase() calls createMessageToSend() before startUpload(), so
            // pictureChatMessage is already set when this fallback runs.
            if(file == null){
                PushLog.d("SENDFOTOS",pictureChatMessage.getLocalContentPath());
                file = new File(pictureChatMessage.getLocalContentPath());
            }

            UploadPictureTask task = new UploadPictureTask(userData.getApiToken(), file);
            execute(task,
                    new CommunicationService.OnRequestFinishedListener<UploadMediaResponse>() {
                        @Override
                        public void onSuccess(UploadMediaResponse result) {
                            // A null response neither completes the upload nor retries it, so the
                            // row stays UPLOADING.
                            if (result != null) {
                                // uploadDone() is reached only when the response carries a
                                // non-empty URL; otherwise the upload is retried.
                                if (!TextUtils.isEmpty(result.getInfo().getUrl())) {
                                    url = result.getInfo().getUrl();
                                    thumbnailUrl = result.getInfo().getThumbnail();
                                    PushLog.d("SENDFOTOS", "startUpload Picture: -> " + url);
                                    uploadDone();
                                } else {
                                    // An upload without a URL is tried again, as a failed one.
                                    retryConnection();
                                }
                            }

                        }

                        @Override
                        public void onError(Exception e) {
                            // Request errors go through the same delayed retry as an empty URL.
                            retryConnection();
                        }
                    });

        }

        /**
         * A URI that the content resolver cannot query gives a null file, which setPicture()
         * rejects with a RuntimeException.
         */
        public PictureMessage setPictureUri(Uri uri) {
            setPicture(getRealPathFromUri(uri));
            return this;
        }

        @Override
        protected File getRealPathFromUri(Uri contentUri) {
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = mContext.getContentResolver().query(contentUri,
                    filePathColumn, null, null, null);
            if (cursor == null)
                return null;
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();

            String picturePath = cursor.getString(columnIndex);
            cursor.close();
            return new File(picturePath);
        }

        @Override
        protected ChatMessage createMessageToSend() {

            if (fileEmpty())
                notifySendMessageError("You cannot send an empty picture message");

            // Rebuilt on every call so status updates carry the latest url and thumbnailUrl; the
            // field is replaced each time.
            pictureChatMessage = new PictureChatMessage();
            pictureChatMessage.setThumbnailUrl(thumbnailUrl);
            pictureChatMessage.setLocalContentPath(fileEmpty() ? null : file.getPath());
            pictureChatMessage.setContentUrl(url);
            return pictureChatMessage;
        }
    }

    public final class LocationMessage extends MessageWithUpload {

        /**
         * Null until setLocation() is called; a null location records an error, so startUpload()
         * is never reached for it.
         */
        private Location location;
        /**
         * Separate from MessageWithUpload's thumbnail field; only this one is set by the upload
         * and read by createMessageToSend().
         */
        private String thumbnailUrl;

        protected LocationMessage(String chatJid) {
            super(chatJid);
        }

        public LocationMessage setLocation(double latitude, double longitude) {
            location = new Location(latitude, longitude);
            return this;
        }

        @Override
        protected void startUpload() {
            // Sends the coordinates to the server, which replies with a map thumbnail.
            UploadMapPositionTask task = new UploadMapPositionTask(userData.getApiToken(), location.latitude, location.longitude);

            execute(task,
                    new CommunicationService.OnRequestFinishedListener<UploadPositionResponse>() {
                        @Override
                        public void onSuccess(UploadPositionResponse result) {
                            // Only a non-empty thumbnail is kept; the upload completes either way,
                            // so a location may be queued without a thumbnail.
                            if (result != null) {
                                if (!TextUtils.isEmpty(result.getInfo().getThumbnail())) {
                                    thumbnailUrl = result.getInfo().getThumbnail();
                                }
                            }
                            uploadDone();
                        }

                        @Override
                        public void onError(Exception e) {
                            retryConnection();

                        }
                    });
        }

        /**
         * Holds the coordinates set by setLocation() until the upload and message build read them.
         */
        private class Location {
            private double latitude;
            private double longitude;

            private Location(double latitude, double longitude) {
                this.latitude = latitude;
                this.longitude = longitude;
            }
        }

        @Override
        protected ChatMessage createMessageToSend() {

            if (location == null)
                notifySendMessageError("You cannot send an empty location message");

            LocationChatMessage locationChatMessage = new LocationChatMessage();
            // The guard keeps the builder from failing on a null location; send() discards the
            // result because an error was recorded.
            if (location != null)
                locationChatMessage.setLocation(location.latitude, location.longitude);
            locationChatMessage.setThumbnailUrl(thumbnailUrl);
            return locationChatMessage;
        }
    }

    public final class ContactVCardMessage extends Message {

        private String vCardString;
        private String displayName;

        protected ContactVCardMessage(String chatJid) {
            super(chatJid);
        }

        /**
         * Sets only the vCard text; the display name stays unset, so createMessageToSend() will
         * record a missing-name error unless setVCardUri() supplied one.
         */
        public ContactVCardMessage setVCard(String vCardFormattedAsString) {
            this.vCardString = vCardFormattedAsString;
            return this;
        }

        /**
         * Reads the first contact row's lookup key and display name, then reads the contact's
         * vCard through CONTENT_VCARD_URI. Failures are recorded through notifySendMessageError()
         * and only show up when send() is called.
         */
        public ContactVCardMessage setVCardUri(Uri uri) {

            ContentResolver cr = mContext.getContentResolver();
            Cursor cur = cr.query(uri, null, null, null, null);
            if (cur.moveToFirst()) {
                String lookupKey = cur.getString(cur.
                        getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                displayName = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                Uri uriVCard = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI,
                        lookupKey);

                AssetFileDescriptor fd = null;
                try {
                    fd = mContext.getContentResolver().
                            openAssetFileDescriptor(uriVCard, "r");
                    FileInputStream fis = fd.createInputStream();
                    // The buffer is sized from the descriptor's declared length, and the bytes are
                    // decoded with the platform default charset.
                    byte[] b = new byte[(int) fd.getDeclaredLength()];
                    fis.read(b);
                    vCardString = new String(b);
                    // Closing the stream also closes the descriptor it was created from.
                    fis.close();
                } catch (Exception e) {
                    // Any failure while opening or reading the vCard, including a null descriptor,
                    // is kept as the error text.
                    notifySendMessageError(e.toString());
                }

            } else {
                notifySendMessageError("There is no contact card in this uri");
            }
            cur.close();
            return this;
        }

        @Override
        protected ChatMessage createMessageToSend() {
            // Both checks run; when the vCard and name are both empty, the name error is the one
            // reported.
            if (TextUtils.isEmpty(vCardString))
                notifySendMessageError("You cannot send and empty contact VCard message");

            ContactVCardChatMessage vCardChatMessage = new ContactVCardChatMessage();
            vCardChatMessage.setVCard(vCardString);

            if (TextUtils.isEmpty(displayName))
                notifySendMessageError("You cannot send a contact card message without specifying the contact name");

            vCardChatMessage.setName(displayName);
            return vCardChatMessage;
        }
    }

    /**
     * Free-form message: it counts as empty only when title, description, web, file and custom
     * data are all unset. The file is sent as a file URI in the thumbnail field, not uploaded.
     */
    public final class CustomMessage extends Message {

        private String title;
        private String description;
        private String web;
        private File file;
        /**
         * Custom data keyed by its class, so at most one value per type is kept.
         */
        private Map<Class<?>, Object> map = new HashMap<>();

        protected CustomMessage(String chatJid) {
            super(chatJid);
        }

        /**
         * Returns null when no value was stored for the type; the cast matches the class used as
         * key.
         */
        private <T> T getCustomData(Class<T> typeDefinition) {
            return typeDefinition.cast(map.get(typeDefinition));
        }

        /**
         * Setting the same class twice keeps only the later value.
         */
        public <T> CustomMessage setCustomData(Class<T> typeDefinition, T customData) {
            map.put(typeDefinition, customData);
            return this;
        }

        public CustomMessage setTitle(String title) {
            this.title = title;
            return this;
        }

        public CustomMessage setDescription(String description) {
            this.description = description;
            return this;
        }

        public CustomMessage setFile(File file) {
            this.file = file;
            return this;
        }

        public CustomMessage setWeb(String web) {
            this.web = web;
            return this;
        }

        private boolean fileEmpty() {
            return file == null;
        }

        private boolean customDataEmpty() {
            return map.size() == 0;
        }


        @Override
        protected ChatMessage createMessageToSend() {

            // A single non-empty field is enough; for example a message with only a web link
            // passes.
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(description) &&
                    TextUtils.isEmpty(web) && fileEmpty() && customDataEmpty())
                notifySendMessageError("You cannot send and empty custom message");

            CustomChatMessage customChatMessage = new CustomChatMessage();
            customChatMessage.setTitle(title);
            customChatMessage.setDescription(description);
            customChatMessage.setSharingUrl(web);
            // The file is turned into a file: URI string; no upload happens for custom messages.
            customChatMessage.setThumbnailUrl(fileEmpty() ? null : Uri.fromFile(file).toString());
            // Passes the map's value collection, so the class keys are not sent; an empty map
            // becomes null.
            customChatMessage.setCustomData(customDataEmpty() ? null : map.values());
            return customChatMessage;
        }
    }
}
