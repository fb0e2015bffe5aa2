/*
 * Turns incoming push messages into stored news entries and a system notification.
 * onMessageReceived hands each message to showNotification, which does nothing unless the message
 * carries a notification payload. When the message also has data, a news record is built from the
 * title, the body and the data keys and saved through the repository. A notification is then
 * posted on the "taxpush" channel, with a light colour read from shared preferences and a tap
 * action that opens the home screen.
 */
package at.app.aas.taxAtHome.modules;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import at.app.aas.taxAtHome.R;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.tax.CategoryLabel;

import java.util.Objects;

import report.ItemRepository;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Only logs that a token arrived; the token value is neither logged nor stored here.
        Log.e("NEW_TOKEN", "Neues Token erhalten");
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        showNotification(message);
    }

    /**
     * Erstellt eine Notification für PUSH-Nachrichten
     *
     * @param remoteMessage PUSH Nachricht
     */
    private void showNotification(RemoteMessage remoteMessage) {

        // Data-only messages have no notification payload, so they are dropped entirely: nothing
        // is saved and nothing is shown.
        if (remoteMessage.getNotification() != null) {

            // A fixed ID means each new push replaces the previous one in the tray instead of
            // stacking.
            int notificationID = 33;
            String channel = "taxpush";
            int priority = NotificationCompat.PRIORITY_HIGH;

            int lightOffMs = 500;

            // On API 23 and up the flag becomes FLAG_IMMUTABLE alone, replacing
            // FLAG_CANCEL_CURRENT rather than being combined with it.
            int flag = android.app.PendingIntent.FLAG_CANCEL_CURRENT;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                flag = PendingIntent.FLAG_IMMUTABLE;
            }

            // The news record is stored only when the data map is non-empty. A missing title,
            // category, company, link or link name falls back to a default; for example, a message
            // without "Kategorie" is filed under "Allgemein". The body fills two fields.
            if (remoteMessage.getData().size() > 0) {
                // The ID comes from nextNewsId on the same repository instance that then saves the
                // record.
                ItemRepository db = new ItemRepository(getBaseContext());
                CategoryLabel news;
                news = new CategoryLabel(
                        db.nextNewsId(),
                        (remoteMessage.getNotification().getTitle() == null) ? "Steuernachricht" : remoteMessage.getNotification().getTitle(),
                        remoteMessage.getNotification().getBody(),
                        remoteMessage.getNotification().getBody(),
                        (remoteMessage.getData().get("Kategorie") == null) ? "Allgemein" : remoteMessage.getData().get("Kategorie"),
                        (remoteMessage.getData().get("Firma") == null) ? getResources().getString(R.string.app_name) : remoteMessage.getData().get("Firma"),
                        (remoteMessage.getData().get("Link") == null) ? "" : remoteMessage.getData().get("Link"),
                        (remoteMessage.getData().get("Linkname") == null) ? "" : remoteMessage.getData().get("Linkname")
                );
                db.saveNews(news);
            }

            // A tap opens the home screen, which shows the news for "CMessage"; request code 0
            // makes all pushes share one pending intent.
            Intent intentAction = new Intent("at.app.aas.taxAtHome.receiver.ACTION_CM").setClassName(getBaseContext(), "at.app.aas.taxAtHome.MainActivity").putExtra("Action", "CMessage");
            PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0, intentAction, flag);
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
            // The colour is stored as a decimal string. The default "0" gives colour 0, and a
            // non-numeric value makes parseInt throw, so no notification is posted.
            String notificationColor = sharedPrefs.getString("pref_key_notification_color", "0");
            int color = Integer.parseInt(Objects.requireNonNull(notificationColor));
            // From API 26 a notification must belong to a channel, so this branch creates it
            // before notify. The else branch builds the same notification without a channel.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext(), channel)
                        .setPriority(priority)
                        .setSmallIcon(R.drawable.intent_camera)
                        .setColor(ContextCompat.getColor(getBaseContext(), R.color.inArbeitTXT))
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent)
                        .setLights(color, 500, lightOffMs)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setContentTitle((remoteMessage.getNotification().getTitle() == null) ? getResources().getString(R.string.app_name) : remoteMessage.getNotification().getTitle())
                        .setContentText(remoteMessage.getNotification().getBody())
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(remoteMessage.getNotification().getBody()))
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

                // Creating channel
                NotificationManager notificationManager =
                        (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                // Re-creating a channel with an existing ID keeps the importance it was first
                // created with, so a change here reaches only devices that do not have the channel
                // yet.
                NotificationChannel chan = new NotificationChannel(channel, "Tax@Home", NotificationManager.IMPORTANCE_HIGH);
                String description = "Steuernachricht";
                chan.setDescription(description);
                chan.enableLights(true);
                chan.setLightColor(color);
                Objects.requireNonNull(notificationManager);
                notificationManager.createNotificationChannel(chan);
                notificationManager.notify(notificationID, builder.build());
            } else {
                // Before API 26 the channel ID given to the builder is ignored, so no channel is
                // set up.
                NotificationManager mNotificationManager =
                        (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext(), channel)
                        .setPriority(priority)
                        .setSmallIcon(R.drawable.intent_camera)
                        .setColor(ContextCompat.getColor(getBaseContext(), R.color.inArbeitTXT))
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent)
                        .setLights(color, 500, lightOffMs)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setContentTitle((remoteMessage.getNotification().getTitle() == null) ? getResources().getString(R.string.app_name) : remoteMessage.getNotification().getTitle())
                        .setContentText(remoteMessage.getNotification().getBody())
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(remoteMessage.getNotification().getBody()))
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                Objects.requireNonNull(mNotificationManager);
                mNotificationManager.notify(notificationID, builder.build());
            }
        }
    }
}
