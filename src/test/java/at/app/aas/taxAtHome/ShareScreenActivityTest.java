/*
 * Checks the shared-preference invite counter, which only a completed share sheet raises. Each
 * share() call builds a fresh share screen, clicks share, follows the started intent into
 * InvitesActivity and ends its chooser with the given result. The counter is read from the default
 * preferences, which persist across calls within one test. So cancel, OK, OK gives 0, 1, 2.
 */
package at.app.aas.taxAtHome;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import im.getsocial.sdk.ui.invites.InvitesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ShareScreenActivityTest {

    /** Taps "share", lets the share sheet end with the given result, and returns the invite count. */
    private static int share(int result) {
        ShareScreenActivity screen = Robolectric.buildActivity(ShareScreenActivity.class).setup().get();
        screen.findViewById(R.id.share_button).performClick();
        // The click starts the invites screen through the application, so its intent is taken from
        // the application shadow and used to build that activity.
        Intent invites = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity sheetHost = Robolectric.buildActivity(InvitesActivity.class, invites).setup().get();
        ShadowActivity.IntentForResult sheet = shadowOf(sheetHost).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, sheet.intent.getAction());
        // Delivers the result to the invites host as if the chooser had returned.
        shadowOf(sheetHost).receiveResult(sheet.intent, result, new Intent());
        return PreferenceManager.getDefaultSharedPreferences(screen).getInt("invited_friends_count", 0);
    }

    @Test
    public void completedShareCountsAnInviteAndCancelDoesNot() {
        // Order matters: the cancel runs first, so the later counts of 1 and 2 show that it added
        // nothing.
        assertEquals(0, share(Activity.RESULT_CANCELED));
        assertEquals(1, share(Activity.RESULT_OK));
        assertEquals(2, share(Activity.RESULT_OK));
    }
}
