/*
 * Turns incoming GCM push messages into user notifications. onHandleIntent accepts only "gcm"
 * messages that carry extras, and only while the notifications preference is on, then hands the
 * raw string to parseMessage. parseMessage decodes the JSON into a "message" text and an optional
 * "data" map. A conversation payload opens ConversationsActivity, and a topic mention opens
 * ChatRoomsActivity; every other payload opens MainActivity. Mentions also flag the cached room on
 * the main thread and post a NewMentionEvent. A raw message identical to the last one recorded
 * within one second is dropped; the record lives in the application's prefs.
 */
package me.banter.android.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.HashMap;

import me.banter.android.BanterApplication;
import me.banter.android.R;
import me.banter.android.activities.ChatRoomsActivity;
import me.banter.android.activities.ConversationsActivity;
import me.banter.android.activities.MainActivity;
import me.banter.android.events.NewMentionEvent;
import me.banter.android.models.BanterCache;
import me.banter.android.models.Conversation;
import me.banter.android.models.RoomInfo;
import me.banter.android.net.BusProvider;
import me.banter.android.notification.NotificationUtil;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * This {@link android.app.IntentService} is started whenever a GCM message
 * is received. It handles constructing the relevant notification.
 */
public class GcmIntentService extends IntentService {

    /**
     * Pref key holding the last raw message that produced a notification, compared in parseMessage
     * to drop repeats.
     */
    private static final String LAST_NOTIFICATION = "lastNotification";
    /**
     * Pref key holding the time in milliseconds when LAST_NOTIFICATION was stored; repeats count
     * only within 1000 ms of it.
     */
    private static final String LAST_NOTIFICATION_TIME = "lastNotificationTime";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * Called whenever the application receives a GCM broadcast
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Deleted or send-error messages, and intents with no extras, fall through to the wakeful
        // completion below without notifying.
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (extras != null && !extras.isEmpty() && "gcm".equals(messageType)) {
            final String message = intent.getStringExtra("message");

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The preference defaults to true, so notifications are shown until the user turns
            // them off.
            if (prefs.getBoolean(this.getString(R.string.pref_key_notifications), true))
                parseMessage(message);
        }

        // Releases the wake lock taken by the receiver that started this service; it runs whether
        // or not a notification was built.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void parseMessage(String msg) {
        final SharedPreferences prefs = BanterApplication.getInstance().getPrefs();

        // An empty stored value with time 0 never matches a real repeat, so the first message
        // always passes.
        if (prefs.getString(LAST_NOTIFICATION, "").equals(msg)
                && System.currentTimeMillis() - prefs.getLong(LAST_NOTIFICATION_TIME, 0) < 1000) {
            return;
        }

        ObjectMapper mapper = new ObjectMapper();
        TypeReference<HashMap<String,Object>> typeRef
                = new TypeReference<HashMap<String,Object>>() {};
        HashMap<String,Object> pushdata;
        try {
            pushdata = mapper.readValue(msg, typeRef);
        } catch (IOException ioe) {
            // A payload that is not valid JSON is dropped and leaves the stored last-message
            // record unchanged.
            return;
        }
        final String message = (String)pushdata.get("message");
        HashMap<String,Object> data = (HashMap<String,Object>)pushdata.get("data");
        Handler h;
        if (data != null) {
            if (data.containsKey("conversation_id")) {
                final int conversationId = (Integer) data.get("conversation_id");
                // Returns before the record below is written, so a suppressed message does not
                // restart the one-second repeat window.
                if (userIsViewingConversation(conversationId)) return; //user is already looking at this conversation
                final Intent redirectIntent = new Intent(this, ConversationsActivity.class);
                redirectIntent.putExtra("extra_room_id", conversationId);
                redirectIntent.putExtra("extra_up_title", getString(R.string.conversations));
                redirectIntent.putExtra("extra_launched_externally", true);
                //see if it's a mention
                String username = BanterApplication.getInstance().getUserName();
                // Case-insensitive substring test, e.g. username "Bob" matches "hi @bob"; it also
                // matches "@bobby".
                if (message.toLowerCase().contains("@"+username.toLowerCase()))
                {
                    //flag the cached conversation as having mentions
                    h = new Handler(this.getMainLooper());
                    // The cache update and bus event run on the main thread rather than this
                    // service's worker thread; the flag is set only if the conversation is already
                    // cached.
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            BanterCache cache = BanterCache.getInstance();
                            Conversation c = cache.getConversationFromId(conversationId);
                            if (c != null) {
                                //was already in cache so just set mention flag
                                BanterCache.getInstance().getConversationFromId(conversationId).setHasMentions(true);
                                BusProvider.getBus().post(new NewMentionEvent(conversationId, NewMentionEvent.RoomType.PrivateRoom, parseOutSendersNameFromMention(message)));
                            }
                        }
                    });
                    // The notification is sent immediately, without waiting for the posted
                    // runnable.
                    sendNotification(message, redirectIntent, getSoundUri(R.raw.notify_mention));
                }
                else
                {
                    sendNotification(message, redirectIntent, getSoundUri(R.raw.notify_privatemessage));
                }
            }
            else if (data.containsKey("topic_id")) {
                // Topic notifications are shown only when the first @-word in the text names this
                // user.
                if (!userMentionedIsLoggedIn(message)) return;
                final int topicId = (Integer) data.get("topic_id");
                final int roomId = (Integer) data.get("room_id");
                RoomInfo room = BanterCache.getInstance().getCurrentChatRoom();
                // No notification while the user has this chat room open.
                if (room != null && room.getRoomId() == roomId) return;
                final Intent redirectIntent = new Intent(this, ChatRoomsActivity.class);
                redirectIntent.putExtra(ChatRoomsActivity.EXTRA_TOPIC_ID, topicId);
                int [] topicIdInList = {topicId};
                // Passed as a one-element array so ChatRoomsActivity receives a list holding only
                // this topic.
                redirectIntent.putExtra(ChatRoomsActivity.EXTRA_TOPIC_IDS_LIST, topicIdInList);
                redirectIntent.putExtra("extra_launched_externally", true);
                //flag the cached chat room as having mentions
                h = new Handler(this.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        BanterCache cache = BanterCache.getInstance();
                        RoomInfo r = cache.getChatRoomInfoFromId(roomId);
                        if (r != null) {
                            //was already in cache so just set mention flag
                            BanterCache.getInstance().getChatRoomInfoFromId(roomId).setHasMentions(true);
                            BusProvider.getBus().post(new NewMentionEvent(roomId, NewMentionEvent.RoomType.PublicRoom, parseOutSendersNameFromMention(message)));
                        }
                    }
                });
                sendNotification(message, redirectIntent, getSoundUri(R.raw.notify_mention));
            }
            else {
                sendNotification(message, new Intent(this, MainActivity.class), null);
            }
        }
        else {
            sendNotification(message, new Intent(this, MainActivity.class), null);
        }
        //add message to shared prefs
        prefs.edit().putString(LAST_NOTIFICATION, msg).putLong(LAST_NOTIFICATION_TIME, System.currentTimeMillis()).commit();
    }

    private boolean userIsViewingConversation(int conversationId) {
        RoomInfo ri = BanterCache.getInstance().getCurrentPrivateRoom();
        return ri != null && ri.getRoomId() == conversationId;
    }

    private boolean userMentionedIsLoggedIn(String message) {
        // With no '@', indexOf gives -1 and the whole message is used. Example: "hey @Bob you
        // there" gives "Bob you there", then "Bob", which is compared case-insensitively to the
        // username.
        String atMentionName = message.substring(message.indexOf("@") + 1);
        int endingIndex = atMentionName.indexOf(" ");
        // keep only the first word following the '@'
        if (endingIndex != -1) atMentionName = atMentionName.substring(0, endingIndex);

        String username = BanterApplication.getInstance().getUserName();
        if(username.toLowerCase().equals(atMentionName.toLowerCase())){
            return true;
        }
        return false;
    }

    private String parseOutSendersNameFromMention(String message) {
        // the sender's name starts two characters after the ']' (or at the start if there is none)
        int indexForFirstLetterOfSender = message.indexOf("]");
        // Example: "[room] alice: hi" has ']' at 5, so the name starts at 7, and splitting "alice:
        // hi" on the first space or colon gives "alice".
        if (indexForFirstLetterOfSender == -1) indexForFirstLetterOfSender = 0; else indexForFirstLetterOfSender += 2;
        String subStringStartingWithSender = message.substring(indexForFirstLetterOfSender);

        // the name ends at the first space or colon, or with the text when it has neither
        return subStringStartingWithSender.split("[ :]", 2)[0];
    }

    private void sendNotification(String msg, Intent redirectIntent, Uri soundFileUri)
    {
        // Uses the fixed alert notification id, so each new notification replaces the previous one.
        NotificationUtil.sendNotification(this, NotificationUtil.ALERT_NOTIFICATION, msg, redirectIntent, soundFileUri);
    }

    private Uri getSoundUri(int soundFileResId){
        return Uri.parse(String.format("android.resource://%s/%s", getPackageName(), soundFileResId));
    }
}
