/*
 * Runs the splash screen with different start intents and checks where it goes and what it stores.
 * runSplash skips the delay, then polls the main looper until a next activity appears. The tests
 * cover the launcher path to MainActivity, push-message extras saved as a news row with the
 * "gotNews" flag, and shared text that is rejected without storing an entry.
 */
package at.app.aas.taxAtHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.tax.CategoryLabel;
import report.ItemRepository;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    /** Runs the splash with the intent and returns the screen it opens (skipped, not waited for). */
    static Intent runSplash(Intent intent) throws InterruptedException {
        // setup() drives the activity to resumed, so its start intent has been handled before the
        // skip.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        ((SplashScreenActivity) splash).skipSplash(null);
        Intent next = null;
        // Polls at most 100 times with 20 ms sleeps, about two seconds in total, because the next
        // screen may start only after background work. If nothing starts within that time, the
        // loop returns null.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        // Whichever path is taken, the splash must finish itself rather than stay on the back
        // stack.
        assertTrue(splash.isFinishing());
        return next;
    }

    @Test
    public void launcherOpensTheHomeScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Uses the launcher intent resolved from the manifest, so the test also checks that the
        // splash is the launcher entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());
        Intent next = runSplash(launch);
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void pushMessageExtrasBecomeANewsRow() throws Exception {
        // The two message parts are joined with one space into the news text, giving "Frist endet
        // am 30. Juni", and "Titel" becomes the title.
        Intent tap = new Intent(Intent.ACTION_MAIN)
                .putExtra("Nachricht", "Frist endet")
                .putExtra("Nachricht1", "am 30. Juni")
                .putExtra("Titel", "Erinnerung");
        runSplash(tap);
        // try-with-resources closes the repository after reading.
        try (ItemRepository repo = new ItemRepository(RuntimeEnvironment.getApplication())) {
            List<CategoryLabel> news = repo.loadNews();
            assertEquals(1, news.size());
            assertEquals("Erinnerung", news.get(0).getTitle());
            assertEquals("Frist endet am 30. Juni", news.get(0).getText());
        }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("gotNews", false));
    }

    @Test
    public void sharedTextWithoutTextOrPlainAmountStoresNothingAndGoesHome() throws Exception {
        Intent noText = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // The amount field uses a decimal comma ("12,50"), which the test name marks as not a
        // plain amount.
        Intent commaAmount = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "2021-03-15;Fahrt;12,50;x;Werbungskosten");
        // Both shares must fall through to the home screen.
        for (Intent share : new Intent[] {noText, commaAmount}) {
            assertEquals(MainActivity.class.getName(), runSplash(share).getComponent().getClassName());
        }
        try (ItemRepository repo = new ItemRepository(RuntimeEnvironment.getApplication())) {
            // Neither rejected share may leave a stored entry.
            assertTrue(repo.getAllEntries().isEmpty());
        }
    }
}
