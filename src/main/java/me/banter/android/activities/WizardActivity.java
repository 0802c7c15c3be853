/*
 * Entry flow for users who are not signed in. onCreate may show a SplashFragment dialog. It then
 * either hands off to MainActivity at once when a user id exists or shows a ViewPager over the
 * fixed step fragments. A debug menu lets the API, room-admin and web-prefix endpoints be switched
 * together in shared preferences.
 */
package me.banter.android.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Set;

import me.banter.android.BanterApplication;
import me.banter.android.Configuration;
import me.banter.android.R;
import me.banter.android.fragments.SplashFragment;
import me.banter.android.fragments.WelcomeFragment;
import me.banter.android.net.API;

public class WizardActivity extends BanterActivity {
    private ViewPager mViewPager;

    /**
     * Set true only in the not-signed-in branch; launchMain sends its negation as "show_splash",
     * so the direct hand-off from onCreate asks MainActivity for the splash, while a hand-off
     * after the wizard was shown does not.
     */
    private boolean mShowedSplashScreen = false;

    /**
     * Opens the main screen and closes the wizard
     */
    public void launchMain() {
        Intent i = new Intent(WizardActivity.this, MainActivity.class);
        i.putExtra("show_splash", !mShowedSplashScreen);
        startActivity(i);
        finish();
    }

    /**
     * Created once per activity instance; the pager adapter returns these same objects, and
     * onBackPressed casts index 0 to WelcomeFragment.
     */
    private Fragment[] mSteps = {
            new WelcomeFragment()
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Missing extras or a missing key count as true, so the splash shows unless a caller
        // passed false.
        if (extras == null || extras.getBoolean("show_splash", true)) {
            SplashFragment sf = new SplashFragment();
            sf.show(getFragmentManager(), null);
        }

        // When signed in, the wizard layout is never set and mViewPager stays null.
        if (BanterApplication.getInstance().getUserId() > 0) {
            launchMain();
        } else {
            mShowedSplashScreen = true;
            setContentView(R.layout.wizard);

            mViewPager = (ViewPager) findViewById(R.id.viewPager);
            mViewPager.setAdapter(new FragmentPagerAdapter(getFragmentManager()) {
                @Override
                public Fragment getItem(int i) {
                    return mSteps[i];
                }

                @Override
                public int getCount() {
                    return mSteps.length;
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.debug, menu);

        final SharedPreferences prefs = BanterApplication.getInstance().getPrefs();
        String currentEndpoint = prefs.getString("API_ENDPOINT", Configuration.API_ENDPOINT.api);
        Set<CharSequence> keys = API.ENDPOINTS.keySet();
        String endpointTitle = "Server: ";
        // Linear search for the map entry whose api URL matches the stored one; with no match the
        // title stays "Server: ".
        for (CharSequence key : keys) {
            if (API.ENDPOINTS.get(key).api.equals(currentEndpoint)) {
                endpointTitle += key.toString();
                break;
            }
        }
        menu.findItem(R.id.action_server).setTitle(endpointTitle);


        return true;
    }

    /**
     * Kept in a field so the choice listener can dismiss the dialog that builder.show() returned.
     */
    AlertDialog debugOptionsDialog;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final SharedPreferences prefs = BanterApplication.getInstance().getPrefs();
        switch (item.getItemId()) {
            case R.id.action_local_notifs:
                BanterApplication.getInstance().debugInitLocalPushNotifs();
                break;
            case R.id.action_server:
                String currentEndpoint = prefs.getString("API_ENDPOINT", Configuration.API_ENDPOINT.api);
                Object[] keys = API.ENDPOINTS.keySet().toArray();
                final CharSequence[] endpointKeys = new CharSequence[keys.length];
                // Indexes in endpointKeys match those in keys, so which picks the same map entry;
                // with no match item 0 is preselected.
                int current = 0;
                for (int i = 0; i < keys.length; i++) {
                    endpointKeys[i] = (CharSequence) keys[i];
                    if (API.ENDPOINTS.get(endpointKeys[i]).api.equals(currentEndpoint))
                        current = i;
                }
                final MenuItem finalItem = item;

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setSingleChoiceItems(endpointKeys, current, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finalItem.setTitle("Server: " + endpointKeys[which].toString());
                                // commit writes synchronously, so all three values are stored
                                // before switchServerEndpoints is called.
                                prefs.edit().putString("API_ENDPOINT", API.ENDPOINTS.get(keys[which]).api)
                                        .putString("ROOM_ADMIN_ENDPOINT", API.ENDPOINTS.get(keys[which]).roomAdmin)
                                        .putString("WEB_URL_PREFIX_ENDPOINT_KEY", API.ENDPOINTS.get(keys[which]).webUrlPrefix)
                                        .commit();
                                BanterApplication.getInstance().switchServerEndpoints();
                                debugOptionsDialog.dismiss();
                            }
                        });
                debugOptionsDialog = builder.show();
                break;
        }
        // Both handled cases still fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Signal that a step in the wizard has occured
     */
    public void skipStep(int nSteps) {
        // Compares with the pager's child view count, not its adapter count: with one child view
        // and current item 0, 0 equals 1 - 1, so launchMain runs, and setCurrentItem below still
        // runs afterwards.
        if (mViewPager.getCurrentItem() == mViewPager.getChildCount() - 1) {
            launchMain();
        }

        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + nSteps);
    }

    @Override
    public void onBackPressed() {
        // Back is handled only on page 0, by the WelcomeFragment; on other pages it does nothing,
        // since super is not called.
        if (mViewPager.getCurrentItem() == 0) {
            WelcomeFragment wf = (WelcomeFragment) mSteps[0];

            wf.onBackPressed();
        }
    }
}
