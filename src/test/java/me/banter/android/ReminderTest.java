/*
 * Robolectric tests of the three reminder alarms the app sets: 1, 3 and 7 days out on the first
 * start, or seconds apart from the wizard's debug menu. sorted orders the scheduled alarms by
 * trigger time. assertDueIn checks them against 1, 3 and 7 units from now within five seconds. The
 * first test fires each alarm in that order, collects each notification's text and the intent it
 * opens, and follows the three-day one into a room screen.
 */
package me.banter.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import me.banter.android.activities.ChatRoomsActivity;
import me.banter.android.activities.MainActivity;
import me.banter.android.activities.WizardActivity;

/** The 1, 3 and 7 day reminders set on the first start or from the wizard's debug menu (I4, K2). */
public class ReminderTest extends AppTestCase {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void theFirstStartSetsRemindersThatOpenTheMainScreenOrTheRoomTheyName() throws Exception {
        // The test opens no screen first: the three day-based alarms must already be scheduled.
        assertDueIn(AlarmManager.INTERVAL_DAY);
        PushTest.inBackground();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Intent> opens = new ArrayList<Intent>();
        List<String> texts = new ArrayList<String>();
        // Firing in trigger order keeps texts and opens in the same 1, 3, 7 day order as the
        // expected strings.
        for (ScheduledAlarm alarm : sorted()) {
            alarms.fireAlarm(alarm);
            shadowOf(Looper.getMainLooper()).idle();
            Notification n = shadowOf(nm).getAllNotifications().get(0);
            texts.add(shadowOf(n).getContentText().toString());
            opens.add(shadowOf(n.contentIntent).getSavedIntent());
        }
        assertEquals(Arrays.asList(app.getString(R.string.localnotif_one_day), app.getString(R.string.localnotif_three_days),
                app.getString(R.string.localnotif_seven_days)), texts);
        // The one- and seven-day reminders open the main screen; the three-day one is followed
        // below.
        assertEquals(MainActivity.class.getName(), opens.get(0).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), opens.get(2).getComponent().getClassName());

        signUp("alice", "secret1");
        // The room is created on the server only now, after sign-up, so the screen from the
        // three-day reminder must find it by name and show it as its title.
        new OtherUser(server.getWsUrl(), "bobby").call("topic.create", OtherUser.map("name", "About Banter"));
        Activity room = Robolectric.buildActivity(ChatRoomsActivity.class, opens.get(1)).setup().get();
        waitFor(() -> "About Banter".equals(room.getActionBar().getTitle()));
    }

    @Test
    public void theWizardsDebugMenuSetsTheRemindersAtSeconds() {
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        shadowOf(wizard).clickMenuItem(R.id.action_local_notifs);
        // The debug unit is 10000 ms, so the alarms fall due at 10, 30 and 70 seconds.
        assertDueIn(10000);
    }

    /** Asserts the three alarms are due at 1, 3 and 7 times the unit from now. */
    private void assertDueIn(long unit) {
        List<ScheduledAlarm> due = sorted();
        assertEquals(3, due.size());
        long now = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            // For a one-day unit the expected offsets are 86,400,000, 259,200,000 and 604,800,000
            // ms, each allowed to be off by 5000 ms.
            assertEquals(new int[] {1, 3, 7}[i] * unit, due.get(i).getTriggerAtMs() - now, 5000);
        }
    }

    private List<ScheduledAlarm> sorted() {
        // Copied so sorting does not touch the shadow's own list.
        List<ScheduledAlarm> due = new ArrayList<ScheduledAlarm>(alarms.getScheduledAlarms());
        due.sort(Comparator.comparingLong(ScheduledAlarm::getTriggerAtMs));
        return due;
    }
}
