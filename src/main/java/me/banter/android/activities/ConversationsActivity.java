/*
 * Shows the user's joined conversations as pages of an inherited pager, built from the list
 * BanterCache returns asynchronously, and keeps the cache's current private room in step with the
 * page on screen. An intent carrying a room id, at launch or re-delivered, rebuilds the adapter,
 * brings that conversation into view and pre-fills any message extra into it. Bus subscriptions
 * send image option requests for the current page's room and show a rate-limit dialog. The current
 * private room is cleared on pause and set again by updateCurrentRoomInCache.
 */
package me.banter.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import me.banter.android.adapters.ConversationsPagerAdapter;
import me.banter.android.adapters.RoomsPagerAdapter;
import me.banter.android.events.PresentImageOptionsEvent;
import me.banter.android.events.RateLimitErrorEvent;
import me.banter.android.models.BanterCache;
import me.banter.android.models.Conversation;

public class ConversationsActivity extends RoomsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent is handled only after the inherited setup has run; an intent
        // without a room id changes nothing here.
        handleIntent(getIntent());
    }

    @Override
    public void onPause() {
        super.onPause();
        // No conversation is current while the activity is paused
        BanterCache.getInstance().setCurrentPrivateRoom(null);
    }

    protected void handleIntent(Intent intent) {
        // getIntExtra returns -1 when the extra is absent, so -1 means no conversation was
        // requested.
        final int conversationId = intent.getIntExtra("extra_room_id", -1);
        if (conversationId != -1) {
            // Each such intent fetches the joined conversations again and builds a fresh adapter;
            // the error callback does nothing, so the pager keeps whatever it showed before.
            BanterCache.getInstance().requestJoinedConversations(new BanterCache.RequestJoinedConversationsResponse() {
                @Override
                public void onResult(List<Conversation> conversationList) {
                    setUpAdapter(new ConversationsPagerAdapter(getFragmentManager(), conversationList));
                    // Example: if room 7 is requested and the first page is room 7, no scroll is
                    // needed and only the cache and title are updated; otherwise scrollToRoom gets
                    // a new list holding the same conversations.
                    if (conversationId == ((RoomsPagerAdapter)mAdapter).getRoomIdForPosition(0)) {
                        // The requested conversation is already on the first page, so only the cache needs updating
                        updateCurrentRoomInCache(0);
                    } else {
                        scrollToRoom(new ArrayList<>(conversationList), conversationId);
                    }
                }
                @Override
                public void onError() {
                }
            });


        }
    }

    @Override
    protected void createRoomsPagerAdapter(final PagerAdapterResponse pagerAdapterResponse) {
        // The response is called only on success; on error it is never called and no adapter is
        // produced.
        BanterCache.getInstance().requestJoinedConversations(new BanterCache.RequestJoinedConversationsResponse() {
            @Override
            public void onResult(List<Conversation> conversationList) {
                pagerAdapterResponse.onSuccess(new ConversationsPagerAdapter(getFragmentManager(), conversationList));
            }

            @Override
            public void onError() {
            }
        });

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come before handleIntent, because setUpAdapter reads getIntent() and
        // would otherwise pre-fill the message of the intent that first started the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected int getParentActivityFragmentIndex() {
        return 1;
    }

    @Subscribe
    public void onPresentImageOptions(PresentImageOptionsEvent event) {
        // Events that arrive before any adapter exists are dropped; the room id comes from the
        // pager's current item.
        if (mAdapter != null) {
            presentImageOptions(event.imageWidth, event.imageHeight, ((RoomsPagerAdapter)mAdapter).getRoomIdForPosition(mViewPager.getCurrentItem()));
        }
    }

    @Subscribe
    public void onRateLimitError(RateLimitErrorEvent event) {
        showRateLimitDialog();
    }

    @Override
    protected void setUpAdapter(FragmentStatePagerAdapter roomsPagerAdapter) {
        super.setUpAdapter(roomsPagerAdapter);
        // Pre-populate the message passed in the intent, if any, after creating the adapter
        Intent intent = getIntent();
        if (intent != null) {
            String message = intent.getStringExtra("extra_message");
            // The room id falls back to -1 when absent and is passed on as is; a null or empty
            // message is never pre-filled.
            int roomId = intent.getIntExtra("extra_room_id", -1);
            if (message != null && !message.isEmpty()) {
                ((RoomsPagerAdapter) mAdapter).setPrePopulatedMessage(message, roomId);
            }
        }
    }

    @Override
    protected void updateCurrentRoomInCache(int fragmentPosition) {
        // Sets the title from the page, records its room id, makes that conversation current in
        // the cache and clears its new-messages flag, so showing a page marks its conversation as
        // seen.
        getActionBar().setTitle(mAdapter.getPageTitle(fragmentPosition));
        mCurrentRoomId = ((RoomsPagerAdapter) mAdapter).getRoomIdForPosition(fragmentPosition);
        BanterCache cache = BanterCache.getInstance();
        cache.setCurrentPrivateRoom(cache.getConversationFromId(mCurrentRoomId));
        cache.getConversationFromId(mCurrentRoomId).setHasNewMessages(false);
    }
}
