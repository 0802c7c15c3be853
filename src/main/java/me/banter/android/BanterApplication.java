/*
 * Application singleton that sets up process-wide state at startup and holds the current user's
 * stored session. onCreate publishes the instance and loads emoticons. It then adjusts the
 * menu-key setting and preloads the error sound. On a first run with no stored user it also
 * schedules reminder alarms. The preference getters, logout and the API field all go through the
 * instance published in onCreate, so they depend on onCreate having run.
 */
package me.banter.android;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.lang.reflect.Field;

import me.banter.android.emoticons.EmoticonManager;
import me.banter.android.events.UserLoggedOutEvent;
import me.banter.android.models.BanterCache;
import me.banter.android.net.API;
import me.banter.android.net.BusProvider;
import me.banter.android.net.DeleteSessionRequest;
import me.banter.android.notification.LocalNotificationReceiver;
import me.banter.android.util.Prefs;

public class BanterApplication extends Application {

    public static final String PROPERTY_REG_ID = "prop_regid";
    public static final String PROPERTY_APP_VERSION = "prop_app_version";
    public static final String PROPERTY_REG_USER_ID = "prop_reg_user_id";

    public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
    public static final String GOOGLE_API_KEY = "YOUR_GOOGLE_API_KEY";
    public static final String GOOGLE_SENDER_ID = "YOUR_GOOGLE_SENDER_ID";

    /**
     * Set in onCreate and null before that, so every static accessor here relies on the platform
     * having created the application first.
     */
    public static BanterApplication sInstance;

    public static final String PREF_USER_ID = "pref_id";
    public static final String PREF_TOKEN = "pref_token";
    public static final String PREF_USERNAME = "pref_username";

    /**
     * SoundPool.load returns a sound id, and mSoundPoolMap maps each raw resource id to it; a
     * missing key reads as 0.
     */
    private SoundPool mSoundPool;
    private SparseIntArray mSoundPoolMap;

    /**
     * Created lazily by initializeAPI and replaced by switchServerEndpoints; it stays null until
     * one of them runs.
     */
    private API mApi;

    @Override
    public void onCreate() {
        // Must come first: getInstance and getPrefs read this field, and the first-run check below
        // calls both.
        sInstance = this;
        EmoticonManager.initEmoticons(this);

        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Clears a private platform flag through reflection so this configuration reports no
            // permanent menu key. Any failure, such as the field being absent, is swallowed and
            // startup continues.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ignored) {}

        initializeSounds();

        // Reminders are scheduled only on a first run while no user id is stored (-1 means none),
        // with a base unit of one day.
        if (Prefs.isFirstRun() && getInstance().getUserId() == -1) {
            initLocalPushNotifs(AlarmManager.INTERVAL_DAY);
        }
    }

    public void initializeAPI() {
        if (mApi == null) {
            mApi = API.getInstance();
        }
    }

    public static BanterApplication getInstance() {
        return sInstance;
    }

    public SharedPreferences getPrefs() {
        // Reads the default preferences through the published instance, so it needs onCreate to
        // have run.
        return PreferenceManager.getDefaultSharedPreferences(getInstance());
    }

    public String getToken() {
        return getPrefs().getString(PREF_TOKEN, null);
    }

    public int getUserId() {
        // -1 is the no-user marker; clearLastUser writes it back.
        return getPrefs().getInt(PREF_USER_ID, -1);
    }

    public String getUserName() {
        return getPrefs().getString(PREF_USERNAME, "");
    }

    public void switchServerEndpoints() {
        // Swaps the held API for whatever API.reconnect returns.
        mApi = API.reconnect();
    }

    /**
     * Deletes the session on the server and clears the current user,
     * whether or not the request succeeds.
     */
    public void logout() {
        new DeleteSessionRequest(new DeleteSessionRequest.Response() {
            @Override
            public void onSuccess() {
                clearLastUser();
            }

            @Override
            public void onError() {
                clearLastUser();
            }
        }).execute();
    }


    public void clearLastUser() {
        // Only the user id is reset; the token and username stay stored. commit writes
        // synchronously, before the cache is cleared and the logout event is posted to the bus.
        getPrefs().edit().putInt(PREF_USER_ID, -1).commit();
        BanterCache.getInstance().clearCache();
        BusProvider.getBus().post(new UserLoggedOutEvent());
    }

    public void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public void showKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void onTrimMemory(int level) {
        // Only TRIM_MEMORY_UI_HIDDEN is handled; every other trim level is ignored.
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                // App is no longer visible on UI, so disconnect from our API
                API.getInstance().disconnect();
                break;
        }
    }

    public boolean isDebugPreferenceSet() {
        return false;
    }

    public void debugInitLocalPushNotifs() {
        // Same schedule with a 10000 ms unit: alarms fire at 10 s, 30 s and 70 s instead of 1, 3
        // and 7 days.
        initLocalPushNotifs(10000);
    }

    private void initLocalPushNotifs(long baseUnit) {
        Log.d("LMT-E", "local push notifs inited");

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Three one-shot RTC alarms at 1, 3 and 7 base units from now, each with its own pending
        // intent. RTC alarms do not wake a sleeping device.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + baseUnit,
                LocalNotificationReceiver.getOneDayPendingIntent(this));
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 3 * baseUnit,
                LocalNotificationReceiver.getThreeDaysPendingIntent(this));
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 7 * baseUnit,
                LocalNotificationReceiver.getSevenDaysPendingIntent(this));
    }

    private void initializeSounds() {
        // At most one sound plays at a time, on the notification audio stream.
        mSoundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 100);
        mSoundPoolMap = new SparseIntArray();
        mSoundPoolMap.put(R.raw.notify_error, mSoundPool.load(this, R.raw.notify_error, 1));
    }

    private void playSound(int sound) {
        // SparseIntArray.get yields 0 for ids never registered in initializeSounds, so those are
        // skipped silently. Playback uses full left and right volume, priority 1, no loop and
        // normal rate.
        if (mSoundPoolMap.get(sound) != 0) {
            // Only play the sound after verifying it's loaded.
            mSoundPool.play(mSoundPoolMap.get(sound), 1, 1, 1, 0, 1f);
        }
    }

    public void playErrorSound() {
        playSound(R.raw.notify_error);
    }

}
