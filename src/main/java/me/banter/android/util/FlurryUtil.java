/*
 * Sends analytics events to Flurry through FlurryAgent. Each public helper builds a string map of
 * details for one kind of event (a layout inflate failure, a video played or shared in a room, an
 * out-of-memory error) and hands the name and map to the private two-argument logEvent. The
 * single-argument logEvent sends an event with no details. The public event-name constants are
 * names callers can pass to it.
 */
package me.banter.android.util;

import android.view.InflateException;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryUtil {
	private static final String FLURRY_LOG_TAG = "Banter Flurry";

	public static final String VIEW_SPLASH_EVENT = "View Splash";
	public static final String ADD_EMAIL_SCREEN_EVENT = "Add Email Screen";
	public static final String HAVE_AN_ACCOUNT_EVENT = "Have Account";
	public static final String EMAIL_ADDED_EVENT = "Email Added";
	public static final String CONFIRM_PASSWORD_EVENT = "Confirm Password";
	public static final String ENTER_PASSWORD_EVENT = "Enter Password";

	public static void logInflateException(String file, InflateException e) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("File", file);
		// getMessage can return null, and HashMap then stores null under "Message".
		params.put("Message", e.getMessage());
		logEvent("InflateException", params);
	}

	public static void logYouTubePlayEvent(String roomName) {
		Map<String, String> roomMap = new HashMap<String, String>();
		roomMap.put("room", roomName);
		logEvent("play video", roomMap);
	}

	public static void logYouTubeShareEvent(String roomName) {
		Map<String, String> roomMap = new HashMap<String, String>();
		roomMap.put("room", roomName);
		logEvent("share video", roomMap);
	}

	public static void logOutOfMemoryEvent(OutOfMemoryError e) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("Message", e.getMessage());
		logEvent("Out Of Memory Error", params);
	}

	/**
	 * Private, so outside code can attach details only through the helpers above.
	 */
	private static void logEvent(final String event, final Map<String, String> params) {
		FlurryAgent.logEvent(event, params);
	}

	public static void logEvent(final String event) {
		FlurryAgent.logEvent(event);
	}

}
