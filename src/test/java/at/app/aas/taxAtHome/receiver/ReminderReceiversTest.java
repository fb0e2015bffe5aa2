/*
 * Tests the two reminder receivers and how their taps are routed. The year reminder posts id 2 on
 * channel "taxanv" with the given title and text. The image reminder posts id 1 with the
 * app_vision title and a "TakeImage" action. Every tap intent targets MainActivity, which decides
 * from the "Action" extra which screen to start. One test posts both reminders and a push (id 33)
 * together and checks that each keeps its own tap target. Another checks that turning off
 * "pref_key_notification_get" silences both receivers.
 */
package at.app.aas.taxAtHome.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import at.app.aas.taxAtHome.DetailsItemActivity;
import at.app.aas.taxAtHome.MainActivity;
import at.app.aas.taxAtHome.NewsActivity;
import at.app.aas.taxAtHome.modules.MyFirebaseMessagingService;

@RunWith(RobolectricTestRunner.class)
public class ReminderReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built per test instance from the application's notification manager. Robolectric starts each
     * test with a fresh application, so earlier notifications do not carry over.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /** The intent a tap on the notification starts. */
    private static Intent tapIntent(Notification n) {
        // The shadow keeps the intent the pending intent was created with, which is what a tap
        // would start.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void yearReminderShowsGivenTextAndTapOpensHomeScreen() {
        // Title and text are taken from the "Title" and "Content" extras unchanged.
        new ANVNotificationReceiver().onReceive(app, new Intent(app, ANVNotificationReceiver.class)
                .putExtra("Title", "Steuererklärung 2019 einreichen").putExtra("Content", "Noch bis Jahresende"));

        Notification n = notifications.getNotification(2);
        assertEquals("Steuererklärung 2019 einreichen", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Noch bis Jahresende", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("taxanv", n.getChannelId());
        assertEquals("at.app.aas.taxAtHome.MainActivity", tapIntent(n).getComponent().getClassName());
        // No action extra, so a tap opens home and nothing further.
        assertNull(tapIntent(n).getStringExtra("Action"));
    }

    @Test
    public void imageReminderTapAsksHomeScreenForANewItem() {
        // Called without extras: the title comes from a string resource, not the intent.
        new TakeImageNotificationReceiver().onReceive(app, new Intent(app, TakeImageNotificationReceiver.class));

        Notification n = notifications.getNotification(1);
        assertEquals(app.getString(at.app.aas.taxAtHome.R.string.app_vision), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("at.app.aas.taxAtHome.MainActivity", tapIntent(n).getComponent().getClassName());
        assertEquals("TakeImage", tapIntent(n).getStringExtra("Action"));
    }

    /** The screen home opens for a tap on the notification, or null for home itself. */
    private String screenOpenedByTap(int notificationId) {
        // Starting home with the tap intent lets its own routing run. The first activity it
        // starts, or none, is the answer.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, tapIntent(notifications.getNotification(notificationId))).setup().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void whileAllThreeShowEachTapOpensItsOwnScreen() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("start_id", 2).commit();
        Bundle push = new Bundle();
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.body", "Die Frist endet am 30. Juni.");
        // A push with only a body and no title still posts notification 33.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(push));
        // Both receivers also post when given empty intents.
        new TakeImageNotificationReceiver().onReceive(app, new Intent());
        new ANVNotificationReceiver().onReceive(app, new Intent());

        // The three ids coexist, and each tap intent keeps its own target: news for 33, item
        // details for 1, home itself for 2.
        assertEquals(NewsActivity.class.getName(), screenOpenedByTap(33));
        assertEquals(DetailsItemActivity.class.getName(), screenOpenedByTap(1));
        assertNull(screenOpenedByTap(2));
    }

    @Test
    public void remindersStaySilentWhenNotificationsAreOff() {
        // commit writes synchronously, so the receivers already read false.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_notification_get", false).commit();

        new ANVNotificationReceiver().onReceive(app, new Intent());
        new TakeImageNotificationReceiver().onReceive(app, new Intent());

        // Neither receiver posted anything.
        assertEquals(0, notifications.size());
    }
}
