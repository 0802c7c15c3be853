/*
 * Shows the app's settings from res/xml/preferences.xml; they are kept in the default shared
 * preferences, which BanterApplication.getPrefs and GcmIntentService read.
 */
package me.banter.android.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import me.banter.android.R;

public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
