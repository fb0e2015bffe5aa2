/*
 * Shows the receipt entries of one tax year in a filterable list and keeps the list, the database
 * and the caller's year record in step. The year record arrives as the "record" extra; its year
 * picks which entries ItemRepository loads into BelegListAdapter. Entries come back from
 * DetailsItemActivity through onActivityResult, where they are saved, exported through
 * AnalyticsTracker and re-sorted in the list. A long press opens DeleteItemDialogFragment, which
 * can call back into deleteItemAt or editItemWithoutReceipt. Leaving by back, home or the bottom
 * bar writes every listed item to the database and returns the record with result code 81.
 */
package at.app.aas.taxAtHome;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import analytics.AnalyticsTracker;
import dialogs.DeleteItemDialogFragment;
import app.tax.list.BelegListAdapter;
import report.ItemRepository;
import report.LocaleContextWrapper;
import app.tax.TaxData;
import app.tax.TaxEntry;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

public class BelegeListActivity extends AppCompatActivity implements DeleteItemDialogFragment.ItemActions {

    private final String donateSku = "donate.medium";
    private final String notDonatedKey = "notDonated";
    private final String noAdSku = "noad.medium";
    private final String noAdKey = "noad";
    private ImageView blinkingFab;
    private BelegListAdapter adapter;
    /**
     * Year taken from the record; 0 or less makes reloadItems load entries of every year.
     */
    private int current_year = 0;
    /**
     * Year record handed in by the caller and returned to it in saveAndFinish; results 77 and 78
     * replace it.
     */
    private TaxData record;
    private ItemRepository db;
    private SharedPreferences preferences;
    private AnalyticsTracker tracker;

    private void animateFab(ImageView blinkingFab) {
        // The else belongs to the inner if, so a null view does nothing, an empty list starts the
        // blink and a list with entries stops it.
        if (blinkingFab != null) if (adapter.getCount() == 0) {
            Animation myAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blinking_fab);
            blinkingFab.startAnimation(myAnim);
        } else blinkingFab.clearAnimation();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context goes through LocaleContextWrapper.wrap before the activity reads any
        // resources from it.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beleg_list);
        tracker = new AnalyticsTracker(this);
        // Without a "record" extra the activity closes at once and returns before any view,
        // adapter or repository is set up.
        if (getIntent().hasExtra("record")) {
            record = getIntent().getParcelableExtra("record");
            // Throws if the extra exists but holds null, since the year is read from it on the
            // next line.
            Objects.requireNonNull(record);

            current_year = record.getYear();

        } else {
            finish();
            return;
        }
        // Opening a year with status 0 raises it to 1; the changed record reaches the caller only
        // through saveAndFinish.
        if (record.getStatus() == 0) {
            record.setStatus(1);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            String nt = String.format("Jahr %s", current_year);
            ab.setTitle(nt);
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        ListView mainListView = findViewById(R.id.image_list);
        adapter = new BelegListAdapter(getApplicationContext(), 0, current_year);
        db = new ItemRepository(this);
        // The adapter must be filled before it is attached, and before animateFab, which reads its
        // count.
        reloadItems();
        mainListView.setAdapter(adapter);

        adapter.sortByName();
        adapter.sortByDate();

        mainListView.setOnItemClickListener((parent, view, position, id) -> onListItemClick(parent, view, position, id));
        mainListView.setOnItemLongClickListener((parent, view, position, id) -> onListItemLongClick(parent, view, position, id));
        blinkingFab = findViewById(R.id.blinking_fab);
        animateFab(blinkingFab);
        BottomNavigationView navigation = findViewById(R.id.navigationBottom);
        navigation.setOnNavigationItemSelectedListener(item -> onBottomNavItemSelected(item));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_only, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_search) {
            final SearchView searchView = (SearchView) item.getActionView();
            // The listener is set when the search item is selected, so filtering starts only after
            // that first tap.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextChange(String query) {
                    // Each text change filters the list; returning false leaves the default
                    // handling in place.
                    adapter.getFilter().filter(query);
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String newText) {
                    // Submitting only hides the keyboard, since the list is already filtered while
                    // typing.
                    searchView.clearFocus();
                    return true;
                }
            });
        } else {
            if (id == android.R.id.home) {
                saveAndFinish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back does not finish directly, so the list is saved and the record returned on this path
        // too.
        saveAndFinish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Items are reloaded only when the list is empty, so an empty year is queried again on
        // each resume while a filled list is kept as is.
        if (adapter.getCount() == 0) {
            reloadItems();
        }
        adapter.notifyDataSetChanged();
    }

    private void reloadItems() {
        // For example, a record of year 2 loads db.getEntries(2), and year 0 loads
        // db.getAllEntries().
        if (current_year > 0) {
            adapter.addItems(db.getEntries(current_year));
        } else {
            adapter.addItems(db.getAllEntries());
        }
        // The help text is only shown here; handleItemResult hides it again once an entry exists.
        if (adapter.isEmpty()) {
            TextView tv = findViewById(R.id.tvHelp);
            tv.setVisibility(View.VISIBLE);
        }
    }

    public void openFabMenu(View view) {
        openNewItemDetails();
    }

    private void onListItemClick(AdapterView<?> parent, View v,
                                 int position, long id) {
        openItemDetails(adapter.getItem(position));
    }

    private boolean onListItemLongClick(AdapterView<?> parent, View v,
                                        int position, long id) {
        // Returning true consumes the long press, so it does not also count as a click.
        showDeleteDialog(position);
        return true;
    }

    /**
     * Result 14 comes from a new entry and adds it first. Both 13 and 14 then replace the entry
     * with the same id. The id is read before db.saveEntry receives the item.
     */
    private void handleItemResult(Intent returnIntent, int resultCode) {
        Bundle bundle = returnIntent.getExtras();
        Objects.requireNonNull(bundle);
        TaxEntry item = returnIntent.getExtras().getParcelable("item_info");
        if (item == null) return;
        int oldId = item.getId();
        if (resultCode == 14) adapter.add(item);
        adapter.replaceItem(oldId, item);
        adapter.sortByName();
        adapter.sortByDate();
        db.saveEntry(item);

        // An export failure is only printed; the entry is already saved and listed by then.
        try {
            tracker.exportEntry(item, db.getOccupation());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (!adapter.isEmpty()) {
            TextView tv = findViewById(R.id.tvHelp);
            tv.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        // Request 6 comes from both openNewItemDetails and openItemDetails; result 13 and result
        // 14 both go to handleItemResult.
        if (requestCode == 6 && (resultCode == 13 || resultCode == 14)) {
            handleItemResult(returnIntent, resultCode);
        }
        // Request 611 is the copy made in editItemWithoutReceipt, which already carries a fresh
        // id, so it is added as a new list entry rather than replacing one.
        if (requestCode == 611 && (resultCode == 13 || resultCode == 14)) {
            Bundle bundle = returnIntent.getExtras();
            Objects.requireNonNull(bundle);
            TaxEntry item = returnIntent.getExtras().getParcelable("item_info");
            if (item != null) {
                // The copy is stored in the database before it is added to the list and
                // exported.
                db.saveEntry(item);
                adapter.add(item);
                adapter.sortByName();
                adapter.sortByDate();

                try {
                    tracker.exportEntry(item, db.getOccupation());
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Result 77 from the details form started from the bottom bar replaces the record, which
        // saveAndFinish then returns.
        if (requestCode == 77 && (resultCode == 77)) if (returnIntent.hasExtra("record"))
            record = returnIntent.getParcelableExtra("record");
        if (requestCode == 78 && (resultCode == RESULT_OK)) if (returnIntent.hasExtra("record"))
            record = returnIntent.getParcelableExtra("record");
        if (requestCode == 104 && (resultCode == RESULT_OK)) {
            if (returnIntent.hasExtra("activity") && returnIntent.hasExtra("action")) {
                // reloadItems only hands entries to addItems and never clears, so the list is
                // emptied first to rebuild it from the database.
                adapter.getItems().clear();
                reloadItems();
                adapter.sortByName();
                adapter.sortByDate();
            }
        }
        // Runs after every result, so the blinking follows whatever was added or reloaded.
        animateFab(blinkingFab);
        super.onActivityResult(requestCode, resultCode, returnIntent);
    }

    private boolean onBottomNavItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.back:
                saveAndFinish();
                break;
            case R.id.sel:
                adapter.selectAll(true);
                break;
            case R.id.details:
                startActivityForResult(new Intent(this, Z_DetailsANVFormActivity.class).putExtra("record", record), 77);
                break;
        }
        // Returning true marks every bottom item as handled, including ones no case matches.
        return true;
    }

    private void saveAndFinish() {
        // Every item still in the adapter is written back before the record goes to the caller
        // under result code 81.
        db.saveItems(adapter.getItems());
        Intent resultIntent = new Intent();
        resultIntent.putExtra("record", record);
        setResult(81, resultIntent);
        finish();
    }

    private void openNewItemDetails() {
        Intent openNewItem = new Intent(this, DetailsItemActivity.class);
        // Only the year is sent, with no item, so the details screen starts a new entry, which is
        // expected back as result 14.
        openNewItem.putExtra("YEAR", this.current_year);
        startActivityForResult(openNewItem, 6);
    }

    private void openItemDetails(TaxEntry item) {
        Intent openDetails = new Intent(this, DetailsItemActivity.class);
        openDetails.putExtra("item_info", item);
        startActivityForResult(openDetails, 6);
    }

    private void showDeleteDialog(int position) {
        // A negative position, as adapter views can report, opens no dialog.
        if (position >= 0) {
            DeleteItemDialogFragment dialog = new DeleteItemDialogFragment();
            // The dialog gets this activity for its callbacks and the list position under the key
            // "position".
            dialog.setActivity(this);
            Bundle args = new Bundle();
            args.putInt("position", position);
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "delete");
        }
    }

    /**
     * position indexes adapter.getItems(). The item name holds the receipt file paths: the files are
     * deleted first, then the database row, then the list entry.
     */
    public void deleteItemAt(int position) {
        TaxEntry item = adapter.getItems().get(position);
        // The name is split on ",#!#,", so "a.jpg,#!#,b.jpg" deletes two files; a failed delete
        // returns false and is ignored.
        for (String path : item.getName().split(",#!#,")) new File(path).delete();
        db.delete(item);
        adapter.removeAt(position);
        // Restarts the blink when this removal leaves the list empty.
        animateFab(blinkingFab);
        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.delete_toast_text_selection), Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Marks a copy of the entry as "/KeinBeleg" and gives it a fresh id before opening details. The result
     * arrives under request 611.
     */
    public void editItemWithoutReceipt(int position) {
        TaxEntry shown = adapter.getItems().get(position);
        // A copy is changed, so the listed entry keeps its own name and id.
        TaxEntry item = new TaxEntry(shown.getId(), shown.getName(), shown.toString(), shown.getStartDate(),
                shown.getCategoryPath(), shown.getAmount(), shown.getPercent(), shown.getUsefulLife(), shown.isFlagged(), shown.getEndDate());
        item.setName("/KeinBeleg");
        // The fresh id comes from the database, so saving the copy under request 611 does not
        // overwrite the shown entry's row.
        item.setId(db.getNextId());
        Intent openDetails = new Intent(this, DetailsItemActivity.class);
        openDetails.putExtra("item_info", item);
        startActivityForResult(openDetails, 611);
    }
}
