/*
 * Robolectric test that opens the settings screen and feeds three preferences through their own
 * change listeners, as a user edit would. It then reads the default shared preferences to check
 * the key and value form each choice is stored under.
 */
package at.app.aas.taxAtHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void changesAreStoredUnderTheKeysTheAppReads() {
        // as the system does at start: the provider merged from firebase-common starts FirebaseApp
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        // setup() runs create, start and resume, so the preference fragment is attached before it
        // is looked up.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Runs work still queued on the main thread, such as pending fragment transactions, so
        // findFragmentById below does not come back empty.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.pref_content);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        Preference country = fragment.findPreference("pref_key_country");
        // The listener is called directly, so the assertions below hold only if the listener
        // itself writes the value.
        country.getOnPreferenceChangeListener().onPreferenceChange(country, "DE");
        // The country is read back under "locale", not under its own preference key.
        assertEquals("DE", prefs.getString("locale", null));
        assertEquals("Deutschland", country.getSummary());

        Preference color = fragment.findPreference("pref_key_notification_color");
        // The colour arrives as a decimal string of a signed int, here -16711936, and is stored as
        // a string.
        color.getOnPreferenceChangeListener().onPreferenceChange(color, "-16711936");
        // the reminders parse this value as a colour
        assertEquals(-16711936, Integer.parseInt(prefs.getString("pref_key_notification_color", null)));

        Preference notify = fragment.findPreference("pref_key_notification_get");
        notify.getOnPreferenceChangeListener().onPreferenceChange(notify, false);
        // The default of true makes the assertion fail unless false was actually written.
        assertFalse(prefs.getBoolean("pref_key_notification_get", true));
    }
}
