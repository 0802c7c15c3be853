/*
 * Receives content shared from other apps and lets a signed-in user pick where it goes. Two tabs
 * hold the saved topics, sorted by name, and the joined conversations, and each list is filled
 * when its BanterCache request answers. Shared plain text is stored in message during onCreate,
 * before any click can happen, and every click handler forwards it as "extra_message" to the
 * chosen screen and then closes this one. A user id of zero or less sends the user to the wizard
 * instead.
 */
package me.banter.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import me.banter.android.BanterApplication;
import me.banter.android.R;
import me.banter.android.adapters.SimpleConversationsAdapter;
import me.banter.android.adapters.TopicsAdapter;
import me.banter.android.models.BanterCache;
import me.banter.android.models.Conversation;
import me.banter.android.models.Topic;

public class ShareWithBanterActivity extends BanterActivity {

    /**
     * Holds EXTRA_TEXT from a text/plain ACTION_SEND; it stays null for image shares or when no
     * text came, and that null is then forwarded as is.
     */
    private String message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the platform rejects window features requested
        // after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_share);

        // Set up the tab widget
        TabHost tabs = (TabHost) findViewById(R.id.tabhost);
        // setup() is needed before addTab when the TabHost is looked up by id rather than hosted
        // by a TabActivity.
        tabs.setup();
        TabHost.TabSpec spec = tabs.newTabSpec("tag1");
        spec.setContent(R.id.tab1);
        spec.setIndicator(getString(R.string.chat_rooms));
        tabs.addTab(spec);
        spec = tabs.newTabSpec("tag2");
        spec.setContent(R.id.tab2);
        spec.setIndicator(getString(R.string.conversations));
        tabs.addTab(spec);
        // The child tab views at index 0 and 1 exist only after both addTab calls above.
        tabs.getTabWidget().getChildTabViewAt(0).setBackgroundResource(R.drawable.tab_indicator_share_dialog);
        tabs.getTabWidget().getChildTabViewAt(1).setBackgroundResource(R.drawable.tab_indicator_share_dialog);

        // A positive id counts as signed in; zero or negative takes the wizard branch at the end.
        if (BanterApplication.getInstance().getUserId() > 0) {
            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();

            // The type null check keeps startsWith from throwing when an intent carries no MIME
            // type.
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if ("text/plain".equals(type)) {
                    handleSendText(intent); // Handle text being sent
                } else if (type.startsWith("image/")) {
                    handleSendImage(intent); // Handle single image being sent
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                if (type.startsWith("image/")) {
                    handleSendMultipleImages(intent); // Handle multiple images being sent
                }
            }

            final ListView publicRooms = (ListView) findViewById(R.id.share_chat_rooms_list);
            final ListView privateRooms = (ListView) findViewById(R.id.share_conversations_list);

            BanterCache.getInstance().requestSavedTopics(new BanterCache.RequestSavedTopicsResponse() {
                @Override
                public void onError() {

                }

                @Override
                public void onResult(List<Topic> topicsList) {
                    // Child 2 is shown for a null or empty result and child 1 for a non-empty one;
                    // onError changes nothing, so child 0 stays visible then.
                    if (topicsList == null || topicsList.size() == 0) {
                        ((ViewFlipper) findViewById(R.id.tab1)).setDisplayedChild(2);
                    } else {
                        ((ViewFlipper) findViewById(R.id.tab1)).setDisplayedChild(1);
                        // A TreeSet keeps only one entry per name: two topics both named "Music"
                        // collapse to the first one added. Null topics sort after all others.
                        TreeSet<Topic> topicsByName = new TreeSet<Topic>(new Comparator<Topic>() {
                            @Override
                            public int compare(Topic lhs, Topic rhs) {
                                if (lhs == null) {
                                    return rhs == null ? 0 : 1;
                                } else {
                                    if (rhs == null) {
                                        return -1;
                                    }
                                    return lhs.getName().compareTo(rhs.getName());
                                }
                            }
                        });
                        topicsByName.addAll(topicsList);
                        // The sorted set is copied into a list in name order for the adapter.
                        publicRooms.setAdapter(new TopicsAdapter(new ArrayList<Topic>(topicsByName)));
                    }
                }
            });

            BanterCache.getInstance().requestJoinedConversations(new BanterCache.RequestJoinedConversationsResponse() {
                @Override
                public void onError() {

                }

                @Override
                public void onResult(List<Conversation> conversationList) {
                    // Same flipper rule as the topics tab: child 2 when empty, child 1 with
                    // results; this list keeps the cache's order.
                    if (conversationList == null || conversationList.size() == 0) {
                        ((ViewFlipper) findViewById(R.id.tab2)).setDisplayedChild(2);
                    } else {
                        ((ViewFlipper) findViewById(R.id.tab2)).setDisplayedChild(1);
                        privateRooms.setAdapter(new SimpleConversationsAdapter(conversationList));
                    }
                }
            });

            // The row id from the adapter is taken as the topic id, narrowed to int, and sent both
            // alone and as a one-element array.
            publicRooms.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent inIntent = new Intent(ShareWithBanterActivity.this, ChatRoomsActivity.class);
                    inIntent.putExtra("extra_topic_id", (int) id);
                    int[] topics = {(int) id};
                    inIntent.putExtra("EXTRA_TOPIC_IDS_LISTY", topics);
                    inIntent.putExtra("extra_message", message);
                    startActivity(inIntent);
                    // Finishing removes the share screen so Back does not return to it.
                    finish();
                }
            });

            privateRooms.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent inIntent = new Intent(ShareWithBanterActivity.this, ConversationsActivity.class);
                    inIntent.putExtra("extra_room_id", (int) id);
                    inIntent.putExtra("extra_message", message);
                    // Marks the conversation screen as opened from an outside share.
                    inIntent.putExtra("extra_launched_externally", true);
                    startActivity(inIntent);

                    finish();
                }
            });

            // Both buttons go through shareMessageAfterJoiningRoom, so the message and fragment
            // index 0 ride along.
            findViewById(R.id.join_room_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent inIntent = new Intent(ShareWithBanterActivity.this, MainActivity.class);
                    shareMessageAfterJoiningRoom(inIntent, message);
                }
            });

            findViewById(R.id.invite_chat_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent inIntent = new Intent(ShareWithBanterActivity.this, InviteUsersToConversationActivity.class);
                    shareMessageAfterJoiningRoom(inIntent, message);
                }
            });
        } else {
            // show_splash false makes WizardActivity skip its SplashFragment; NEW_TASK starts it
            // in its own task.
            Intent i = new Intent(this, WizardActivity.class);
            i.putExtra("show_splash", false);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
        }
    }

    /**
     * Adds the message and selectedFragment 0 to the given intent, starts it and closes this
     * activity.
     */
    private void shareMessageAfterJoiningRoom(Intent inIntent, String message) {
        inIntent.putExtra("extra_message", message);
        inIntent.putExtra("selectedFragment", 0);
        startActivity(inIntent);
        finish();
    }

    /**
     * A missing EXTRA_TEXT leaves message as it was, null on first entry.
     */
    private void handleSendText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            message = sharedText;
        }
    }

    private void handleSendImage(Intent intent) {
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    private void handleSendMultipleImages(Intent intent) {
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }
}
