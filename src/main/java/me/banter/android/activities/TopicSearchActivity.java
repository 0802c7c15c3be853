package me.banter.android.activities;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import java.util.Timer;
import java.util.TimerTask;

import me.banter.android.R;
import me.banter.android.adapters.TopicsAdapter;
import me.banter.android.models.Topic;
import me.banter.android.net.TopicsFindSearchRequest;
import me.banter.android.ui.ViewFactory;

/**
 * Searches topics by the query from an ACTION_SEARCH intent and lists the matches, with a footer
 * cell for creating a room.
 */
public class TopicSearchActivity extends BanterListActivity {
    private SearchView mSearchView;
    private String mLastQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.chat_rooms_list);

        // footer cell that opens the create-room dialog
        View v = getLayoutInflater().inflate(R.layout.room_create_cell, null);
        // The footer is added before any adapter is set, so it stays below every search result
        // list.
        getListView().addFooterView(v);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewFactory.getInstance().showCreateRoomDialog(TopicSearchActivity.this, getLayoutInflater());
            }
        });

        handleIntent(getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The search view is expanded after the medium animation time has passed; the work hops
        // back to the UI thread because TimerTask runs on a background thread. This relies on the
        // options menu having set mSearchView by the time the delay ends, or the call throws. The
        // timer's thread ends once the task has run.
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                t.cancel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSearchView.onActionViewExpanded();
                    }
                });
            }
        }, getResources().getInteger(android.R.integer.config_mediumAnimTime));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent means getIntent() returns the newest search after a fresh
        // query reaches this activity while it is already running.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            //user has performed a search
            String query = intent.getStringExtra(SearchManager.QUERY);

            performSearch(query);
        }
    }

    /**
     * Perform the search in the background and update the list of topics that matches the search
     */
    void performSearch(final String query) {
        this.mLastQuery = query;

        // Each query replaces the adapter; the adapter is given the request itself to run.
        setListAdapter(new TopicsAdapter(new TopicsFindSearchRequest(mLastQuery)));


    }


    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Object obj = l.getItemAtPosition(position);

        // The footer row is not a Topic, so clicks on it are ignored here and handled by its own
        // listener.
        if (obj instanceof Topic) {
            Topic topic = (Topic) obj;

            showTopic(topic);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);

        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        this.mSearchView = (SearchView) searchItem.getActionView();

        // Assumes current activity is the searchable activity
        ComponentName cn = new ComponentName(getPackageName(), TopicSearchActivity.class.getName());

        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(cn));
        mSearchView.setIconifiedByDefault(false); // Do not iconify the widget; expand it by default

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = super.onOptionsItemSelected(item);

        // Applies the same exit animation as finish() for menu actions such as up navigation.
        overridePendingTransition(R.anim.medium_delay, R.anim.slide_out_right);

        return ret;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.medium_delay, R.anim.slide_out_right);
    }
}
