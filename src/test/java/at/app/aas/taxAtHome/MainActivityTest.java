/*
 * Tests the home screen. It covers the year overview built from stored records and the first-start
 * path from year choice through the questionnaire to a stored record. It also covers storing an
 * entry the editor returns, shared text and images, deep links and push extras passed through the
 * splash, and every drawer and bottom-navigation entry. Most tests go through home(), which marks
 * the first start as done. started() empties the shadow's queue of started activities, so each
 * check sees only the intents from its own action.
 */
package at.app.aas.taxAtHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.tax.TaxData;
import app.tax.TaxEntry;
import at.app.aas.taxAtHome.webViewActivities.CheckDataBoxActivity;
import at.app.aas.taxAtHome.webViewActivities.InformationActivity;
import report.ItemRepository;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Derived from the clock once per class load, so the expected texts follow the year the tests
     * run in.
     */
    private static final int LAST_YEAR = Calendar.getInstance().get(Calendar.YEAR) - 1;
    private final Context app = RuntimeEnvironment.getApplication();

    /** The home screen after the year-choice screen of the first start has been seen. */
    private MainActivity home(Intent intent) {
        // Without start_id 2 the home screen starts the year choice first, as the second test
        // relies on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("start_id", 2).commit();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static List<String> started(Activity activity) {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Intents without a component, such as links opened by URL, are recorded by their data
            // string, which is how the URL cases in the drawer table match.
            names.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getDataString());
        }
        return names;
    }

    @Test
    public void overviewListsPlaceholderYearsAndAFinishedYear() {
        try (ItemRepository repo = new ItemRepository(app)) {
            // One stored record for LAST_YEAR - 2 with status 2. The overview must then know 5
            // years: LAST_YEAR in the headline, three rows in progress and that record as the one
            // finished year, labelled Fertig.
            repo.updateRecord(new TaxData(app, LAST_YEAR - 2, 2));
            MainActivity main = home(null);
            assertEquals(5, repo.getAllYears().size());
            assertEquals("Steuererklärung " + LAST_YEAR + " starten", ((TextView) main.findViewById(R.id.body_0)).getText());
            LinearLayout open = main.findViewById(R.id.other_years_inArbeit);
            LinearLayout done = main.findViewById(R.id.fertig_years);
            assertEquals(3, open.getChildCount());
            assertEquals(1, done.getChildCount());
            assertEquals(View.VISIBLE, main.findViewById(R.id.mainRL4).getVisibility());
            assertEquals("Steuerjahr " + (LAST_YEAR - 2), ((TextView) done.getChildAt(0).findViewById(R.id.title)).getText());
            assertEquals("Fertig", ((TextView) done.getChildAt(0).findViewById(R.id.note)).getText());

            // A row starts the questionnaire on its year.
            open.getChildAt(0).performClick();
            ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
            // Request code 81, and the first open row belongs to LAST_YEAR - 1, the year before
            // the headline year.
            assertEquals(81, next.requestCode);
            assertEquals(LAST_YEAR - 1, ((TaxData) next.intent.getParcelableExtra("record")).getYear());
        }
    }

    @Test
    public void chosenYearOpensTheQuestionnaireAndItsRecordIsStored() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult choice = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(WelcheSTKActivity.class.getName(), choice.intent.getComponent().getClassName());
        // The year choice is answered with result code 75 and the year in "extra"; the home screen
        // must then start the questionnaire with a record for that year.
        shadowOf(main).receiveResult(choice.intent, 75, new Intent().putExtra("extra", LAST_YEAR));

        ShadowActivity.IntentForResult questionnaire = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ANVStepByStepActivity.class.getName(), questionnaire.intent.getComponent().getClassName());
        TaxData record = questionnaire.intent.getParcelableExtra("record");
        assertEquals(LAST_YEAR, record.getYear());
        record.setStatus(2);
        // Returning the record with code 81 and status 2 stores it, and the headline moves on to
        // the following year with "optimieren".
        shadowOf(main).receiveResult(questionnaire.intent, 81, new Intent().putExtra("record", record));

        try (ItemRepository repo = new ItemRepository(app)) {
            assertEquals(2, repo.loadYear(LAST_YEAR, app).getStatus());
        }
        assertEquals("Steuererklärung " + (LAST_YEAR + 1) + " optimieren",
                ((TextView) main.findViewById(R.id.body_0)).getText());
    }

    @Test
    public void editorResultFourteenStoresTheEntry() {
        MainActivity main = home(null);
        main.openFabMenu(null);
        ShadowActivity.IntentForResult editor = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DetailsItemActivity.class.getName(), editor.intent.getComponent().getClassName());
        TaxEntry entry = new TaxEntry(7, "/KeinBeleg", "Laptop", "15.03.2023", "Werbungskosten - Arbeitsmittel",
                899.9, 0, 3, false, "15.03.2023");
        // Result code 14 with the entry in item_info is what makes the home screen store it;
        // exactly one entry must exist afterwards.
        shadowOf(main).receiveResult(editor.intent, 14, new Intent().putExtra("item_info", entry));
        try (ItemRepository repo = new ItemRepository(app)) {
            assertEquals(1, repo.getAllEntries().size());
            assertEquals(899.9, repo.getAllEntries().get(0).getAmount(), 1e-9);
        }
    }

    @Test
    public void sharedTextBecomesOneReceiptAndASharedImageOpensTheEditor() {
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "2023-03-15;Fachbuch;-39.90;x;Werbungskosten - Fachliteratur");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("start_id", 2).commit();
        Robolectric.buildActivity(MainActivity.class, text).setup().recreate();
        try (ItemRepository repo = new ItemRepository(app)) {
            List<TaxEntry> entries = repo.getAllEntries();
            assertEquals(1, entries.size());
            assertEquals(39.9, entries.get(0).getAmount(), 1e-9);
            assertEquals("15.03.2023", entries.get(0).getStartDate());
        }

        Uri image = Uri.parse("content://media/external/images/1");
        MainActivity main = home(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, image));
        ShadowActivity.IntentForResult editor = shadowOf(main).getNextStartedActivityForResult();
        // A shared image opens the editor with request code 6 and the image URI in item_share.
        assertEquals(6, editor.requestCode);
        assertEquals(image, editor.intent.getParcelableExtra("item_share"));
    }

    @Test
    public void deepLinksAndPushMessagesOpenTheirPageOnce() throws Exception {
        String[][] cases = {
                {"https://www.company.example/blog/frist", InformationActivity.class.getName()},
                {"https://www.company.example/business", MapsActivity.class.getName()},
                {"https://www.company.example/steuer", ShareScreenActivity.class.getName()},
        };
        for (String[] c : cases) {
            // Each link goes through the splash, and the intent the splash passes on is given to
            // two home screens in turn: the page must open on the first start and not on the
            // second.
            Intent next = SplashScreenActivityTest.runSplash(new Intent(Intent.ACTION_VIEW, Uri.parse(c[0])));
            assertTrue(c[0], started(home(next)).contains(c[1]));
            assertFalse(c[0], started(home(next)).contains(c[1]));
        }
        // A push message arrives as a Nachricht extra and must open the news screen once in the
        // same way.
        Intent next = SplashScreenActivityTest.runSplash(new Intent().putExtra("Nachricht", "Neu"));
        assertTrue(started(home(next)).contains(NewsActivity.class.getName()));
        assertFalse(started(home(next)).contains(NewsActivity.class.getName()));
    }

    @Test
    public void drawerAndBottomNavigationEntriesStartTheirScreens() {
        MainActivity main = home(null);
        // Draining once first discards what the home screen started on its own, so each case below
        // sees only its own intent.
        started(main);
        NavigationView drawer = main.findViewById(R.id.nav_view);
        Object[][] drawerCases = {
                {R.id.nav_find_stb, MapsActivity.class.getName()},
                {R.id.nav_backup, BackupActivity.class.getName()},
                {R.id.nav_privacy, main.getString(R.string.AgbUrl)},
                {R.id.nav_imp, main.getString(R.string.ImpUrl)},
                {R.id.nav_tutorial, AppIntroActivity.class.getName()},
                {R.id.action_data_box, CheckDataBoxActivity.class.getName()},
                {R.id.action_lohnsteuer, Z_SteuervorteilActivity.class.getName()},
                {R.id.nav_set, SettingsActivity.class.getName()},
                {R.id.nav_web, "https://site.vendor.example/home"},
        };
        for (Object[] c : drawerCases) {
            // Each item must be reported as handled and start exactly one screen or URL, which
            // List.of checks.
            assertTrue(main.onNavigationItemSelected(drawer.getMenu().findItem((Integer) c[0])));
            assertEquals(List.of(c[1]), started(main));
        }
        BottomNavigationView bottom = main.findViewById(R.id.navigationBottom);
        Object[][] bottomCases = {
                {R.id.action_all, AlleBelegeListActivity.class.getName()},
                {R.id.action_news, NewsActivity.class.getName()},
                {R.id.action_info, InfoActivity.class.getName()},
        };
        for (Object[] c : bottomCases) {
            // setSelectedItemId fires the bottom bar's selection listener as a tap would.
            bottom.setSelectedItemId((Integer) c[0]);
            assertEquals(List.of(c[1]), started(main));
        }
        main.inviteFriends(null);
        assertEquals(List.of(ShareScreenActivity.class.getName()), started(main));
        bottom.setSelectedItemId(R.id.action_verwalten);
        // Selecting action_verwalten must start nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
