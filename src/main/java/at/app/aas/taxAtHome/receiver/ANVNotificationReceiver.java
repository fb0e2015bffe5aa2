/*
 * Posts a reminder notification on the "taxanv" channel when its broadcast arrives, unless the
 * user turned notifications off in preferences. The title and text come from string resources but
 * are replaced by the "Title" and "Content" extras of the incoming intent when present. A tap
 * opens the home screen.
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

public class ANVNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // From API 23 the flag is FLAG_IMMUTABLE alone, so the app that sends the pending intent
        // cannot change the wrapped intent.
        int flag = android.app.PendingIntent.FLAG_CANCEL_CURRENT;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            flag = PendingIntent.FLAG_IMMUTABLE;
        }
        // A tap on the notification opens the home screen.
        Intent intentAction = new Intent("at.app.aas.taxAtHome.receiver.ACTION_ANV").setClassName(context, "at.app.aas.taxAtHome.MainActivity");
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intentAction, flag);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // ID 2 keeps this reminder apart from the image reminder, which uses ID 1, and lets a
        // repeat broadcast replace the notification already shown.
        int NOTIFICATION_ID = 2;
        // Defaults to true, so notifications are shown until the user switches this preference
        // off.
        boolean notification = sharedPrefs.getBoolean("pref_key_notification_get", true);
        String channel = "taxanv";
        String notificationColor = sharedPrefs.getString("pref_key_notification_color", "0");
        // Uses the same colour preference as the other notifications. The default "0" gives colour
        // 0, and a non-numeric value throws here before anything is posted.
        int color = Integer.parseInt(Objects.requireNonNull(notificationColor));
        String contentTitle = context.getString(R.string.ANV_notification);
        String contentText = context.getString(R.string.ANV_notification_text);
        // hasExtra is checked first, so an intent without these keys keeps the resource texts.
        if (intent.hasExtra("Title")) {
            contentTitle = intent.getStringExtra("Title");
        }
        if (intent.hasExtra("Content")) {
            contentText = intent.getStringExtra("Content");
        }
        if (notification) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                    .setTicker(contentTitle)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSmallIcon(R.drawable.intent_camera)
                    .setColor(ContextCompat.getColor(context, R.color.inArbeitTXT))
                    .setAutoCancel(true)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                    .setContentIntent(contentIntent)
                    .setLights(color, 500, 500)
                    .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION);
            // On API 26 and up the channel is created before notify; earlier versions ignore the
            // channel ID.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Uses default importance, which is lower than the push channel's. The builder's
                // high priority only affects versions without channels.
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
