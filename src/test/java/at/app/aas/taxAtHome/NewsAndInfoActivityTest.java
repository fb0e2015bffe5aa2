/*
 * Checks the news and info screens under Robolectric. For the news screen it checks which list
 * groups appear and in what order; for both it checks which screens the bottom navigation and the
 * buttons start; and it checks that an entry returned to the info screen is saved. Data goes in
 * and is checked through ItemRepository, opened in try-with-resources so it is closed after each
 * use. Started activities are read one at a time, in order, by nextStarted.
 */
package at.app.aas.taxAtHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.tax.CategoryLabel;
import app.tax.TaxEntry;
import report.ItemRepository;

@RunWith(RobolectricTestRunner.class)
public class NewsAndInfoActivityTest {

    @Test
    public void newsScreenListsStoredNewsFirstAndOpensTheOtherScreens() {
        try (ItemRepository repository = new ItemRepository(RuntimeEnvironment.getApplication())) {
            // The news item is saved and the repository closed before the activity is built, so
            // the screen finds the item when it is created.
            repository.saveNews(new CategoryLabel(repository.nextNewsId(), "Neue Frist", "Text", "Kurz",
                    "Fristen", "TaxAtHome", "", ""));
        }
        NewsActivity activity = Robolectric.buildActivity(NewsActivity.class).setup().get();

        ExpandableListView list = activity.findViewById(R.id.info_list);
        int builtIn = activity.getResources().getStringArray(R.array.title_news).length;
        // There is one group per built-in title, plus the stored item, which comes first.
        assertEquals(builtIn + 1, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Neue Frist", ((CategoryLabel) list.getExpandableListAdapter().getGroup(0)).getTitle());
        // Compares each group with the one before it across all builtIn + 1 groups, so ids never
        // rise down the list.
        for (int i = 1; i <= builtIn; i++) {
            assertTrue(((CategoryLabel) list.getExpandableListAdapter().getGroup(i - 1)).getId()
                    >= ((CategoryLabel) list.getExpandableListAdapter().getGroup(i)).getId());
        }
        assertTrue(list.isGroupExpanded(0));

        BottomNavigationView navigation = activity.findViewById(R.id.navigationBottom);
        navigation.setSelectedItemId(R.id.action_all);
        assertEquals(AlleBelegeListActivity.class.getName(), nextStarted(activity));
        navigation.setSelectedItemId(R.id.action_info);
        assertEquals(InfoActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void infoScreenOpensItsScreensAndStoresANewEntry() {
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();

        // The click handlers are called directly with a null view; each started intent names the
        // screen that handler opens.
        activity.steuerberaterSuchen(null);
        assertEquals(MapsActivity.class.getName(), nextStarted(activity));
        activity.inviteFriends(null);
        assertEquals(ShareScreenActivity.class.getName(), nextStarted(activity));
        ((BottomNavigationView) activity.findViewById(R.id.navigationBottom)).setSelectedItemId(R.id.action_news);
        assertEquals(NewsActivity.class.getName(), nextStarted(activity));

        TaxEntry entry = new TaxEntry(7, "/KeinBeleg", "Laptoptasche", "03.04.2023",
                "Werbungskosten - Arbeitsmittel", 49.9, 0, 1, true, "03.04.2023");
        // Request 6 with result 14 and the entry under item_info is the answer that makes the info
        // screen store it.
        activity.onActivityResult(6, 14, new Intent().putExtra("item_info", entry));
        try (ItemRepository repository = new ItemRepository(activity)) {
            List<TaxEntry> stored = repository.getAllEntries();
            // Expects exactly one entry, so the store must start empty in this test.
            assertEquals(1, stored.size());
            assertEquals("Laptoptasche", stored.get(0).getCapitalizedTitle());
        }
    }

    private static String nextStarted(Activity activity) {
        // getNextStartedActivity takes the intent off the queue, so each call returns the next
        // activity in the order they were started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
