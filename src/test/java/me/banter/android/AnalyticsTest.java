/*
 * Checks the exact order of analytics calls the screens make, read back from the log lines written
 * under two tags. The wizard is started and stopped, then a user signs up, MainActivity opens with
 * selectedFragment 1, and the profile tab is clicked. The expected lists hold one start and end
 * pair for the wizard session, one start for main, the named events in between, and one app
 * activation per screen started.
 */
package me.banter.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import me.banter.android.activities.MainActivity;
import me.banter.android.activities.WizardActivity;

/** Screens report sessions and events to the Flurry and Facebook stand-ins, which log them (K4). */
public class AnalyticsTest extends AppTestCase {

    @Test
    public void screensReportSessionsAndEvents() {
        // Pausing and stopping the wizard ends its session, which produces the onEndSession line
        // before MainActivity's entries.
        Robolectric.buildActivity(WizardActivity.class).setup().pause().stop();
        signUp("alice", "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MainActivity.class).putExtra("selectedFragment", 1)).setup().get();
        main.findViewById(R.id.tabProfile).performClick();
        assertEquals(Arrays.asList("onStartSession " + WizardActivity.class.getName() + " key=" + Configuration.FLURRY_API_KEY,
                "logEvent View Splash", "onEndSession " + WizardActivity.class.getName(),
                "logEvent Private", "onStartSession " + MainActivity.class.getName() + " key=" + Configuration.FLURRY_API_KEY,
                "logEvent Profile"), logs("FlurryAgent"));
        assertEquals(Arrays.asList("activateApp me.banter.android appId=" + BanterApplication.FACEBOOK_APP_ID,
                "activateApp me.banter.android appId=" + BanterApplication.FACEBOOK_APP_ID), logs("AppEventsLogger"));
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        // Keeps only the message text of each log item for the tag, in the order logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
