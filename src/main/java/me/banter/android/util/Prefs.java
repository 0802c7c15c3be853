/*
 * Reads and writes small app settings in the application's SharedPreferences: the emoticon
 * last-modified time and manifest text, a first-run flag, and a notifications switch whose key
 * comes from a string resource. getPrefs fetches the preferences from BanterApplication on first
 * use and caches them, so the application instance must exist before any accessor runs. Writes use
 * commit, which saves synchronously.
 */
package me.banter.android.util;

import android.content.SharedPreferences;

import java.util.Date;

import me.banter.android.BanterApplication;
import me.banter.android.R;

public class Prefs {
	private static final String PREF_EMOTICONS_LAST_MODIFIED = "emoticonsLastModified";
	private static final String PREF_FIRST_RUN = "firstRun";
	private static final String PREF_EMOTICONS_MANIFEST = "emoticonsManifest";

	private static SharedPreferences sPrefs;

	public static Date getEmoticonsLastModifiedDate() {
		// With nothing stored this returns new Date(0), the start of the epoch.
		long time = getPrefs().getLong(PREF_EMOTICONS_LAST_MODIFIED, 0);
		return new Date(time);
	}

	public static void setEmoticonsLastModifiedDate(Date date) {
		getPrefs().edit().putLong(PREF_EMOTICONS_LAST_MODIFIED, date.getTime()).commit();
	}

	public static String getEmoticonsManifest() {
		return getPrefs().getString(PREF_EMOTICONS_MANIFEST, "");
	}

	public static void setEmoticonsManifest(String manifest) {
		getPrefs().edit().putString(PREF_EMOTICONS_MANIFEST, manifest).commit();
	}

	public static boolean isFirstRun() {
		// On the first call the default true is read, false is stored, and true is returned; every
		// later call reads false, so callers should check this once.
		boolean isFirstRun = getPrefs().getBoolean(PREF_FIRST_RUN, true);
		// If it is first run, set the pref to false so we don't
		// return true again
		if (isFirstRun) {
			getPrefs().edit().putBoolean(PREF_FIRST_RUN, false).commit();
		}
		return isFirstRun;
	}

	public static boolean notificationsEnabled() {
		// Notifications count as on until the user turns them off.
		return getPrefs().getBoolean(BanterApplication.getInstance().getString(R.string.pref_key_notifications), true);
	}

	private static SharedPreferences getPrefs() {
		if (sPrefs == null) {
			sPrefs = BanterApplication.getInstance().getPrefs();
		}
		return sPrefs;
	}
}
