/*
 * Runs the intro screen under Robolectric in the de-rDE locale and pages through it with the
 * single floating button. Each page's title is checked against the title_intro array, and the last
 * page's button must show last_button. One more click must finish the activity and store the
 * device country as the tax country.
 */
package at.app.aas.taxAtHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AppIntroActivityTest {

    @Test
    @Config(qualifiers = "de-rDE")
    public void buttonPagesThroughAllSevenPagesThenCloses() {
        AppIntroActivity activity = Robolectric.buildActivity(AppIntroActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.container);
        Button next = activity.findViewById(R.id.fab);
        String[] titles = activity.getResources().getStringArray(R.array.title_intro);

        // Pages 0 to 5 are checked inside the loop and each click advances one page, so after six
        // clicks the pager is on index 6, the seventh page.
        for (int page = 0; page < 6; page++) {
            assertEquals(page, pager.getCurrentItem());
            // The tag follows the "android:switcher:<container id>:<position>" pattern a fragment
            // pager adapter gives its pages, so this finds the fragment shown at the current
            // position.
            assertEquals(titles[page], ((TextView) activity.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.container + ":" + page).requireView().findViewById(R.id.title)).getText().toString());
            next.performClick();
        }
        assertEquals(6, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.last_button), next.getText().toString());

        next.performClick();
        assertTrue(activity.isFinishing());
        // first run: the device country becomes the tax country
        assertEquals("DE", PreferenceManager.getDefaultSharedPreferences(activity).getString("locale", null));
    }
}
