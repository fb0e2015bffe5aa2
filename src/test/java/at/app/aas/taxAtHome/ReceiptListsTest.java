/*
 * Tests the receipt list screens under Robolectric against an ItemRepository that setUp seeds with
 * three entries and tearDown closes. One entry is dated 2021 and two are dated 2022. Rows are read
 * by title through TaxEntry.toString and the store by id plus name, so each test can check the
 * list and the repository separately. Deleting and copying go through the dialog tagged "delete",
 * which is opened by a long press or by the bottom navigation. Searching filters on a background
 * thread, and waitForCount waits for it. The year list is checked for showing only its own year
 * and for the record and flags it hands back.
 */
package at.app.aas.taxAtHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

import app.tax.TaxData;
import app.tax.TaxEntry;
import app.tax.list.DocumentListAdapter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import report.ItemRepository;

@RunWith(RobolectricTestRunner.class)
public class ReceiptListsTest {
    private Context context;
    /**
     * Shared by setUp, the store assertions and tearDown; setUp creates a new one before each
     * test.
     */
    private ItemRepository repository;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        repository = new ItemRepository(context);
        // The list is expected in the reverse of this order, lampe, fahrrad, laptop, which here is
        // both descending date and descending id.
        repository.saveEntry(entry(1, "laptop", "03.09.2021"));
        repository.saveEntry(entry(2, "fahrrad", "10.02.2022"));
        repository.saveEntry(entry(3, "lampe", "05.05.2022"));
    }

    @After
    public void tearDown() {
        repository.close();
    }

    private static TaxEntry entry(int id, String title, String date) {
        // The receipt path is the entry's name, so idsAndNames gives "1/receipts/1.jpg" for id 1.
        // The same date fills both date arguments.
        return new TaxEntry(id, "/receipts/" + id + ".jpg", title, date, "Werbungskosten - Fachliteratur", 50, 0, 0, false, date);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // toString yields the title here, as the expected lists show.
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(((TaxEntry) list.getAdapter().getItem(i)).toString());
        return titles;
    }

    private static List<String> idsAndNames(List<TaxEntry> entries) {
        List<String> names = new ArrayList<>();
        for (TaxEntry e : entries) names.add(e.getId() + e.getName());
        return names;
    }

    private static void waitForCount(ListView list, int count) throws InterruptedException {
        // Waits up to 100 rounds of 20 ms and stops silently if the count is never reached,
        // leaving the caller's assertion to fail.
        for (int i = 0; i < 100 && list.getAdapter().getCount() != count; i++) {
            Thread.sleep(20);  // the filter runs on its own thread and posts back to the main looper
            idle();
        }
    }

    /** Long-presses the row with this title and answers the dialog with the given button. */
    private static void longPressAndAnswer(androidx.appcompat.app.AppCompatActivity activity, String title, int button) {
        ListView list = activity.findViewById(R.id.image_list);
        // indexOf returns -1 for a missing title, and that -1 would be passed on as the position.
        int position = titles(list).indexOf(title);
        // Calls the listener directly with no row view, using the position as the row id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("delete");
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void allReceiptsListShowsEveryYearSearchNarrowsItAndDeletedEntriesStayGone() throws InterruptedException {
        AlleBelegeListActivity activity = Robolectric.buildActivity(AlleBelegeListActivity.class).setup().get();
        idle();
        ListView list = activity.findViewById(R.id.image_list);
        assertEquals(List.of("lampe", "fahrrad", "laptop"), titles(list));

        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // Selects the search item as a tap on the toolbar would.
        activity.onOptionsItemSelected(search);
        SearchView searchView = (SearchView) search.getActionView();
        // Sets the query without submitting it; "LAM" matches "lampe", so the filter ignores case.
        searchView.setQuery("LAM", false);
        waitForCount(list, 1);
        assertEquals(List.of("lampe"), titles(list));

        // An entry deleted while the search is on does not come back when the search is cleared.
        longPressAndAnswer(activity, "lampe", AlertDialog.BUTTON_POSITIVE);
        searchView.setQuery("", false);
        // Two rows remain, because clearing the search goes back to the list without the deleted
        // entry.
        waitForCount(list, 2);
        assertEquals(List.of("fahrrad", "laptop"), titles(list));
    }

    @Test
    public void deleteRemovesOneEntryFromListAndStore() {
        AlleBelegeListActivity activity = Robolectric.buildActivity(AlleBelegeListActivity.class).setup().get();
        longPressAndAnswer(activity, "fahrrad", AlertDialog.BUTTON_POSITIVE);

        assertEquals(List.of("lampe", "laptop"), titles(activity.findViewById(R.id.image_list)));
        // Only ids 1 and 3 remain in the store.
        assertEquals(List.of("1/receipts/1.jpg", "3/receipts/3.jpg"), idsAndNames(repository.getAllEntries()));
    }

    @Test
    public void deleteAllEmptiesListAndStore() {
        AlleBelegeListActivity activity = Robolectric.buildActivity(AlleBelegeListActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.navigationBottom)).setSelectedItemId(R.id.action_2);
        // action_2 opens the same "delete" dialog, this time for all entries.
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("delete");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(0, ((ListView) activity.findViewById(R.id.image_list)).getAdapter().getCount());
        assertTrue(repository.getAllEntries().isEmpty());
    }

    @Test
    public void copyWithoutReceiptAddsSecondEntryAndKeepsTheFirst() {
        AlleBelegeListActivity activity = Robolectric.buildActivity(AlleBelegeListActivity.class).setup().get();
        longPressAndAnswer(activity, "laptop", AlertDialog.BUTTON_NEUTRAL);

        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailsItemActivity.class.getName(), editor.getComponent().getClassName());
        TaxEntry copy = editor.getParcelableExtra("item_info");
        assertEquals("/KeinBeleg", copy.getName());
        // The copy is named /KeinBeleg and gets an id of its own.
        assertNotEquals(1, copy.getId());

        // The receipt editor hands the copy back as a new entry.
        shadowOf(activity).receiveResult(editor, 14, new Intent().putExtra("item_info", copy));
        // Result 14 with the copy under item_info is the editor's answer that adds the copy, the
        // same pair the info screen stores.
        idle();

        ListView list = activity.findViewById(R.id.image_list);
        assertEquals(List.of("lampe", "fahrrad", "laptop", "laptop"), titles(list));
        // The original entry, with its receipt, stays in the adapter alongside the copy.
        assertTrue(idsAndNames(((DocumentListAdapter) list.getAdapter()).getItems()).contains("1/receipts/1.jpg"));
        // The store lists the copy last, after ids 1 to 3.
        assertEquals(List.of("1/receipts/1.jpg", "2/receipts/2.jpg", "3/receipts/3.jpg", copy.getId() + "/KeinBeleg"),
                idsAndNames(repository.getAllEntries()));
    }

    @Test
    public void yearListShowsThatYearAndReturnsTheRecordWith81() {
        // A 2022 record, so the list shows only that year's two entries.
        Intent intent = new Intent(context, BelegeListActivity.class).putExtra("record", new TaxData(context, 2022, 0));
        BelegeListActivity activity = Robolectric.buildActivity(BelegeListActivity.class, intent).setup().get();
        assertEquals(List.of("lampe", "fahrrad"), titles(activity.findViewById(R.id.image_list)));

        ((BottomNavigationView) activity.findViewById(R.id.navigationBottom)).setSelectedItemId(R.id.sel);
        // After sel is selected, back returns result 81 with the record's year kept and its status
        // 1.
        activity.onBackPressed();

        assertEquals(81, shadowOf(activity).getResultCode());
        TaxData record = shadowOf(activity).getResultIntent().getParcelableExtra("record");
        assertEquals(2022, record.getYear());
        assertEquals(1, record.getStatus());
        // Each 2022 entry (ids 2 and 3) must be flagged and the 2021 entry must not be; the title
        // is the failure message.
        for (TaxEntry e : repository.getAllEntries()) assertEquals(e.toString(), e.getId() != 1, e.isFlagged());
        assertTrue(activity.isFinishing());
    }
}
