package me.banter.android;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import me.banter.android.activities.ChatRoomsActivity;
import me.banter.android.adapters.MessageAdapter;
import me.banter.android.models.BanterCache;
import me.banter.android.models.ChatRoomInfo;
import me.banter.android.models.Message;
import me.banter.android.models.Topic;
import me.banter.android.net.API;
import me.banter.android.net.TopicsFindRequest;
import me.banter.android.net.TopicsFindSearchRequest;

/** Helpers for the stream and media tests: join a room, open it as a room list does, find a row. */
public abstract class MediaTestCase extends AppTestCase {

    /** Finds the room by name and joins it through the app's requests. */
    protected static ChatRoomInfo join(String name) {
        final Topic[] topic = new Topic[1];
        new TopicsFindSearchRequest(name, new TopicsFindRequest.Response() {
            @Override
            public void onTopicsReady(List<Topic> topics) {
                topic[0] = topics.get(0);
            }

            @Override
            public void onError(String error) {
            }
        }).execute();
        waitFor(() -> topic[0] != null);
        API.getInstance().joinTopic(topic[0].getId());
        waitFor(() -> BanterCache.getInstance().getChatRoomFromTopicId(topic[0].getId()) != null);
        return BanterCache.getInstance().getChatRoomFromTopicId(topic[0].getId());
    }

    /** Opens the joined room as BanterActivity.showTopic does and waits for its history. */
    protected static ActivityController<ChatRoomsActivity> open(ChatRoomInfo room) {
        Intent intent = new Intent().putExtra(ChatRoomsActivity.EXTRA_TOPIC_ID, room.getTopic().getId())
                .putExtra(ChatRoomsActivity.EXTRA_TOPIC_IDS_LIST, new int[] {room.getTopic().getId()});
        ActivityController<ChatRoomsActivity> c = Robolectric.buildActivity(ChatRoomsActivity.class, intent).setup();
        waitFor(() -> messages((ListView) c.get().findViewById(R.id.messages_list)) != null);
        return c;
    }

    /** Lays the list out and gives the row showing the message, or null. */
    protected static View row(ListView list, Message message) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getTag(R.integer.message_key) == message) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The message adapter the list shows, or null before it has one. */
    protected static MessageAdapter messages(ListView list) {
        return list.getAdapter() == null ? null : (MessageAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The newest message the list shows once it is sent (no longer pending), or null. */
    protected static Message sent(ListView list) {
        MessageAdapter a = messages(list);
        Message m = a == null || a.getCount() == 0 ? null : (Message) a.getItem(a.getCount() - 1);
        return m == null || m.getPending() ? null : m;
    }
}
