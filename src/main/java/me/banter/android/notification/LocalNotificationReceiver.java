/*
 * Builds the alarm PendingIntents for three reminder notifications and shows the matching reminder
 * when an alarm fires. Each intent carries a flag extra, and onReceive reads it to choose the
 * message text and the screen the notification opens. All three reminders post under the same
 * internal-message notification ID, so a later one replaces an earlier one that is still shown.
 */
package me.banter.android.notification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.banter.android.R;
import me.banter.android.activities.ChatRoomsActivity;
import me.banter.android.activities.MainActivity;

public class LocalNotificationReceiver extends BroadcastReceiver {
    /**
     * These values also serve as PendingIntent request codes. Intents that differ only in extras
     * would otherwise match, so the three values must stay distinct to keep the alarms separate.
     */
    private static final int NOTIFICATION_ONE_DAY = 1;
    private static final int NOTIFICATION_THREE_DAYS = 2;
    private static final int NOTIFICATION_SEVEN_DAYS = 3;
    private static String EXTRA_NOTIFICATION_FLAG = "notificationFlag";

    public static PendingIntent getOneDayPendingIntent(Context context) {
        Intent alarmIntent = new Intent(context, LocalNotificationReceiver.class);
        alarmIntent.putExtra(EXTRA_NOTIFICATION_FLAG, NOTIFICATION_ONE_DAY);
        // With FLAG_UPDATE_CURRENT, an existing PendingIntent with this request code is reused and
        // its extras are refreshed. Calling this again therefore returns one matching an alarm
        // already set with it.
        return PendingIntent.getBroadcast(context, NOTIFICATION_ONE_DAY, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent getThreeDaysPendingIntent(Context context) {
        Intent alarmIntent = new Intent(context, LocalNotificationReceiver.class);
        alarmIntent.putExtra(EXTRA_NOTIFICATION_FLAG, NOTIFICATION_THREE_DAYS);
        return PendingIntent.getBroadcast(context, NOTIFICATION_THREE_DAYS, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent getSevenDaysPendingIntent(Context context) {
        Intent alarmIntent = new Intent(context, LocalNotificationReceiver.class);
        alarmIntent.putExtra(EXTRA_NOTIFICATION_FLAG, NOTIFICATION_SEVEN_DAYS);
        return PendingIntent.getBroadcast(context, NOTIFICATION_SEVEN_DAYS, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra defaults to the one-day flag, and any unknown value reaches the same
        // text through the default branch.
        int notification = intent.getIntExtra(EXTRA_NOTIFICATION_FLAG, NOTIFICATION_ONE_DAY);
        switch (notification) {
            case NOTIFICATION_THREE_DAYS:
                Intent aboutBanterIntent = new Intent(context, ChatRoomsActivity.class);
                // Opens the chat screen for the topic with this name instead of the main screen.
                aboutBanterIntent.putExtra(ChatRoomsActivity.EXTRA_TOPIC_NAME, "About Banter");
                NotificationUtil.sendNotification(context,
                                                  NotificationUtil.INTERNAL_MSG_NOTIFICATION,
                                                  context.getString(R.string.localnotif_three_days),
                                                  aboutBanterIntent);
                break;
            case NOTIFICATION_SEVEN_DAYS:
                NotificationUtil.sendNotification(context,
                                                  NotificationUtil.INTERNAL_MSG_NOTIFICATION,
                                                  context.getString(R.string.localnotif_seven_days),
                                                  new Intent(context, MainActivity.class));
                break;
            default:
                NotificationUtil.sendNotification(context,
                                                  NotificationUtil.INTERNAL_MSG_NOTIFICATION,
                                                  context.getString(R.string.localnotif_one_day),
                                                  new Intent(context, MainActivity.class));
                break;
        }
    }
}
