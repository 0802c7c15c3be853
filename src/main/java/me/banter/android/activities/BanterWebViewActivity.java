/*
 * Hosts a single WebViewFragment and passes it the launching intent's extras as arguments. The
 * title comes from the activity_title extra. A new intent replaces the stored one, its extras
 * replace those in the fragment's arguments, and then the fragment is asked to reprocess them.
 * Leaving through the menu or through finish plays a slide-down exit animation.
 */
package me.banter.android.activities;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import me.banter.android.R;
import me.banter.android.fragments.WebViewFragment;

public class BanterWebViewActivity extends BanterActivity {

    public static final String ACTION = "action";
    public static final String URL = "url";
    public static final String ACTIVITY_TITLE = "activity_title";
    public static final String ROOM_ID = "room_id";

    public static enum Action {
        LOAD_URL,
        LOAD_ROOM_SETTINGS
    }

    protected WebViewFragment mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.single_fragment_container);

        // The transaction commits asynchronously, so the fragment gets its arguments in
        // handleIntent before it is attached.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        mWebView = new WebViewFragment();
        ft.replace(R.id.container, mWebView);
        ft.commit();

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest launch.
        setIntent(intent);
        handleIntent(intent);

        // The fragment is already running at this point, so it is told explicitly to read the new
        // arguments.
        mWebView.handleArguments();
    }

    private void handleIntent(Intent intent) {
        String title = intent.getStringExtra(ACTIVITY_TITLE);
        setTitle(title);
        // An added fragment's arguments can't be replaced, so a new intent's extras go into the
        // bundle it already holds.
        if (mWebView.getArguments() == null) {
            mWebView.setArguments(intent.getExtras());
        } else {
            mWebView.getArguments().clear();
            mWebView.getArguments().putAll(intent.getExtras());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = super.onOptionsItemSelected(item);
        // Applies the exit animation after whatever navigation the superclass performed.
        overridePendingTransition(R.anim.medium_delay, R.anim.slide_out_down);
        return result;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.medium_delay, R.anim.slide_out_down);
    }
}
