package me.banter.android.activities;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import me.banter.android.BanterApplication;
import me.banter.android.R;
import me.banter.android.fragments.BanterFragment;
import me.banter.android.fragments.ChatRoomsFiltersFragment;
import me.banter.android.fragments.ConversationsFragment;
import me.banter.android.fragments.ProfileFragment;
import me.banter.android.fragments.SplashFragment;
import me.banter.android.fragments.StreamFragment;
import me.banter.android.net.DeviceCreateRequest;
import me.banter.android.util.FlurryUtil;
import me.banter.android.util.Util;

/**
 * The main screen: a tab bar over the public rooms (index 0), the conversations (1), the stream
 * (2) and the profile (3). The extra selectedFragment picks the tab shown first, show_splash asks
 * for the splash, and extra_message is kept for the first room opened from the rooms tab. It also
 * registers the device for push messages once per app version.
 */
public class MainActivity extends BanterActivity {

    private static final int[] TAB_IDS = {R.id.tabRooms, R.id.tabConversations, R.id.tabStream, R.id.tabProfile};

    private BanterFragment[] mFragments;
    private int mSelectedFragment = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (getIntent().getBooleanExtra("show_splash", false)) {
            new SplashFragment().show(getFragmentManager(), null);
        }

        ProfileFragment profileFragment = new ProfileFragment();
        ((Button) findViewById(R.id.tabProfile)).setCompoundDrawablesWithIntrinsicBounds(0, profileFragment.getIcon(), 0, 0);
        mFragments = new BanterFragment[] {
                ChatRoomsFiltersFragment.newInstance(getIntent().getStringExtra("extra_message")),
                new ConversationsFragment(),
                new StreamFragment(),
                profileFragment
        };
        for (int i = 0; i < TAB_IDS.length; i++) {
            final int index = i;
            findViewById(TAB_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectFragment(index);
                }
            });
        }
        selectFragment(getIntent().getIntExtra("selectedFragment", 0));

        registerForPush();
    }

    /**
     * Shows the fragment at index in place of the one shown; only the rooms tab uses the action
     * bar's tabs, which it adds itself each time its view is made.
     */
    private void selectFragment(int index) {
        if (index == mSelectedFragment) {
            return;
        }
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (mSelectedFragment >= 0) {
            ft.detach(mFragments[mSelectedFragment]);
        }
        if (mFragments[index].isDetached()) {
            ft.attach(mFragments[index]);
        } else {
            ft.add(R.id.container, mFragments[index]);
        }
        ft.commit();
        if (index != 0) {
            getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
        for (int i = 0; i < TAB_IDS.length; i++) {
            findViewById(TAB_IDS[i]).setSelected(i == index);
        }
        mSelectedFragment = index;
        FlurryUtil.logEvent(mFragments[index].getFlurryEventName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_friends:
                startActivity(new Intent(this, FriendsActivity.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_logout:
                BanterApplication.getInstance().logout();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Gets a push registration id when none is kept for this app version, keeps it with the version
     * and sends it to the server; a kept id is sent once for each account signed in after it.
     */
    private void registerForPush() {
        final SharedPreferences prefs = BanterApplication.getInstance().getPrefs();
        final String appVersion = Util.getAppVersionName();
        final int userId = BanterApplication.getInstance().getUserId();
        String keptId = prefs.getString(BanterApplication.PROPERTY_REG_ID, "");
        if (!keptId.isEmpty() && appVersion.equals(prefs.getString(BanterApplication.PROPERTY_APP_VERSION, null))) {
            if (prefs.getInt(BanterApplication.PROPERTY_REG_USER_ID, -1) != userId) {
                prefs.edit().putInt(BanterApplication.PROPERTY_REG_USER_ID, userId).commit();
                new DeviceCreateRequest(keptId).execute();
            }
            return;
        }
        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return gcm.register(BanterApplication.GOOGLE_SENDER_ID);
                } catch (IOException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String regId) {
                if (regId != null) {
                    prefs.edit().putString(BanterApplication.PROPERTY_REG_ID, regId)
                            .putString(BanterApplication.PROPERTY_APP_VERSION, appVersion)
                            .putInt(BanterApplication.PROPERTY_REG_USER_ID, userId).commit();
                    new DeviceCreateRequest(regId).execute();
                }
            }
        }.execute();
    }
}
