/*
 * Sends one push message through the messaging service and checks both results of that single
 * call: a news row in the repository and a posted notification. The message is built from the raw
 * bundle form, where "gcm.n." keys carry the notification part and the other keys arrive as data.
 */
package at.app.aas.taxAtHome.modules;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.tax.CategoryLabel;
import report.ItemRepository;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void pushedMessageIsStoredAsNewsAndNotified() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // the wire form in which the messaging host hands a message with notification and data over
        Bundle wire = new Bundle();
        // Besides title and body, this key is part of the notification section the message is
        // parsed with.
        wire.putString("gcm.n.e", "1");
        wire.putString("gcm.n.title", "Neue Frist");
        wire.putString("gcm.n.body", "Die Frist endet am 30. Juni.");
        // The category is stored and read back in upper case as "FRISTEN".
        wire.putString("Kategorie", "Fristen");
        wire.putString("Link", "https://www.vendor.example/frist");
        wire.putString("Linkname", "Frist");

        // One call both stores the news item and posts the notification.
        service.onMessageReceived(new RemoteMessage(wire));

        List<CategoryLabel> news;
        // A repository opened on the service context reads the same store the service wrote to.
        try (ItemRepository repository = new ItemRepository(service)) {
            news = repository.loadNews();
        }
        assertEquals(1, news.size());
        assertEquals("Neue Frist", news.get(0).getTitle());
        assertEquals("Die Frist endet am 30. Juni.", news.get(0).getText());
        assertEquals("FRISTEN", news.get(0).getCategoryUpper());
        assertEquals("https://www.vendor.example/frist", news.get(0).getLink());

        // The push notification is posted under id 33.
        Notification n = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(33);
        assertEquals("Neue Frist", n.extras.getString(Notification.EXTRA_TITLE));
        // A tap carries the action "CMessage" for the screen it opens.
        assertEquals("CMessage", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("Action"));
    }
}
