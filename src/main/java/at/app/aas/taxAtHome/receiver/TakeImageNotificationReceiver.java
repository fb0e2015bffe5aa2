/*
 * Posts a fixed notification on the "taximage" channel when its broadcast arrives, unless
 * notifications are turned off in preferences. All texts come from string resources. A tap opens
 * the home screen with the "TakeImage" action extra.
 */
package at.app.aas.taxAtHome.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import at.app.aas.taxAtHome.R;

import java.util.Objects;

public class TakeImageNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // From API 23 only FLAG_IMMUTABLE is used, so the wrapped intent cannot be altered by the
        // sender of the pending intent.
        int flag = android.app.PendingIntent.FLAG_CANCEL_CURRENT;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            flag = PendingIntent.FLAG_IMMUTABLE;
        }
        // A tap on the notification opens the home screen, which starts a new item for "TakeImage".
        Intent intentAction = new Intent("at.app.aas.taxAtHome.receiver.ACTION_IMAGE").setClassName(context, "at.app.aas.taxAtHome.MainActivity").putExtra("Action", "TakeImage");
        // Request code 0 and the target class match the other receivers. The distinct action
        // string keeps this pending intent separate, because pending intents are matched on the
        // action but not on extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intentAction, flag);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // ID 1 separates this notification from the reminder that uses ID 2; a repeat broadcast
        // replaces the one already shown.
        int NOTIFICATION_ID = 1;
        // Shares the on/off preference with the other reminder and also defaults to true.
        boolean notification = sharedPrefs.getBoolean("pref_key_notification_get", true);
        String channel = "taximage";
        String notificationColor = sharedPrefs.getString("pref_key_notification_color", "0");
        // The default "0" yields colour 0, and a non-numeric stored value throws before the
        // notification is built.
        int color = Integer.parseInt(Objects.requireNonNull(notificationColor));
        if (notification) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                    .setTicker(context.getString(R.string.take_image_notification))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSmallIcon(R.drawable.intent_camera)
                    .setColor(ContextCompat.getColor(context, R.color.inArbeitTXT))
                    .setAutoCancel(true)
                    .setContentTitle(context.getString(R.string.app_vision))
                    .setContentText(context.getString(R.string.take_image_notification_text))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.take_image_notification_text)))
                    .setContentIntent(contentIntent)
                    .setLights(color, 500, 500)
                    .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION);
            // API 26 and up need the channel to exist before notify; older versions skip channel
            // creation.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Default importance, with the same visible name as the other channels, so in
                // system settings they differ only by ID.
                NotificationChannel chan = new NotificationChannel(channel, "Tax@Home", NotificationManager.IMPORTANCE_DEFAULT);
                String description = "Steuernachricht";
                chan.setDescription(description);
                chan.enableLights(true);
                chan.setLightColor(color);
                Objects.requireNonNull(mNotificationManager);
                mNotificationManager.createNotificationChannel(chan);
                mNotificationManager.notify(NOTIFICATION_ID, builder.build());
            } else {
                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Objects.requireNonNull(mNotificationManager);
                mNotificationManager.notify(NOTIFICATION_ID, builder.build());
            }
        }
    }
}
