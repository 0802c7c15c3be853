/*
 * Posts a notification with a given ID, message, tap target and optional sound, but only when the
 * notifications preference is on. The icon, title and text are set only while the app is not in
 * the foreground, so in the foreground the notification is built without them.
 */
package me.banter.android.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import me.banter.android.R;
import me.banter.android.util.Prefs;
import me.banter.android.util.Util;

public class NotificationUtil {
    /**
     * Used as notification IDs; notifying with an ID that is already shown replaces that
     * notification.
     */
    public static final int ALERT_NOTIFICATION = 1;
    public static final int INTERNAL_MSG_NOTIFICATION = 2;

    public static void sendNotification(Context context, int notificationId, String message,
            Intent redirectIntent) {
        sendNotification(context, notificationId, message, redirectIntent, null);
    }

    public static void sendNotification(Context context, int notificationId, String message,
            Intent redirectIntent, Uri soundFileUri) {
        if (Prefs.notificationsEnabled()) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            if (!Util.isInTheForeground()) {
                mBuilder.setSmallIcon(R.drawable.ic_action_logo).setAutoCancel(true)
                        .setLights(context.getResources().getColor(R.color.purple), 500, 1000)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setContentText(message);
            }
            // Request code 0 with FLAG_UPDATE_CURRENT means redirect intents that differ only in
            // extras share one PendingIntent, whose extras take the latest values.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, redirectIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
            // Without a URI no sound is set on the builder.
            if (soundFileUri != null) {
                mBuilder.setSound(soundFileUri);
            }
            NotificationManager mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(notificationId, mBuilder.build());
        }
    }
}
