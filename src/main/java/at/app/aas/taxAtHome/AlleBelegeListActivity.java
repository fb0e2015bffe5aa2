/*
 * Lists the stored tax entries, loaded from ItemRepository into a DocumentListAdapter, with a
 * search filter, and carries edits, additions and deletions back into both the adapter and the
 * repository. A tap or the add button opens DetailsItemActivity under request code 6, and
 * editItemWithoutReceipt opens it under 611. onActivityResult takes result codes 13 and 14 from
 * either, updates the list, saves the entry and exports it through AnalyticsTracker. A long press
 * or the bottom bar opens a delete dialog that is handed this activity. deleteItemAt and
 * deleteAllItems remove receipt files, records and rows, and after each change the add button
 * blinks only while the list is empty.
 */
package at.app.aas.taxAtHome;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import app.tax.TaxEntry;
import app.tax.list.DocumentListAdapter;
import analytics.AnalyticsTracker;
import dialogs.DeleteAllDialogFragment;
import dialogs.DeleteItemDialogFragment;
import report.ItemRepository;
import report.LocaleContextWrapper;

public class AlleBelegeListActivity extends AppCompatActivity implements DeleteItemDialogFragment.ItemActions {

    private DocumentListAdapter itemAdapter;
    private ItemRepository itemRepository;
    private AnalyticsTracker analyticsTracker;

    private ImageView blinkingFab;

    private SharedPreferences preferences;







    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_beleg_list_alle);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        ActionBar abar = getSupportActionBar();

        if (abar != null) {
            abar.setDisplayHomeAsUpEnabled(true);
            abar.setTitle(R.string.titel_belegansicht);
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        ListView lvItem = findViewById(R.id.image_list);

        // The adapter starts empty and is filled by reloadItems.
        itemAdapter = new DocumentListAdapter(getApplicationContext(), 0, 0);

        itemRepository = new ItemRepository(this);
        analyticsTracker = new AnalyticsTracker(this);


        // Loading before setAdapter lets the list view bind to an adapter that already holds the
        // stored entries.
        reloadItems();


        lvItem.setAdapter(itemAdapter);

        // The same name-then-date pair runs after every addition, so the list order is built the
        // same way however entries arrived.
        itemAdapter.sortByName();
        itemAdapter.sortByDate();

        lvItem.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));

        lvItem.setOnItemLongClickListener((parent, view, position, id) -> onItemLongClick(
                parent, view, position, id));



        blinkingFab = findViewById(R.id.blinking_fab);
        // Runs after the first load, so an empty list starts blinking at once.
        updateBlinkingFab(blinkingFab);

        // Bottom navigation bar
        BottomNavigationView navigation = findViewById(R.id.navigationBottom);
        navigation.setOnNavigationItemSelectedListener(item -> onBottomNavItemSelected(item));

    }


    /**
     * A count of 0 starts the blink animation and any other count stops it. For example, after
     * deleteAllItems the count is 0 and blinking starts. A null view is skipped.
     */
    private void updateBlinkingFab(ImageView blinkingFab) {

        if (blinkingFab != null){

            if (itemAdapter.getCount() == 0) {
                Animation blinkfab = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blinking_fab);
                blinkingFab.startAnimation(blinkfab);
            }
            else
                blinkingFab.clearAnimation(); // Stop the animation

        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_search) {

            // The query listener is only attached once the search item is selected; from then on
            // every change of the text filters the adapter.
            SearchView searchView = (SearchView) item.getActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String s) {

                    searchView.clearFocus();

                    // Returning true marks the submit as handled, so SearchView runs no default
                    // action; the only effect is that the keyboard focus is dropped.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s) {

                    itemAdapter.getFilter().filter(s);
                    // Returning false lets SearchView also run its own default handling of the
                    // change.
                    return false;
                }



            }

            );
        }
        else if (id == android.R.id.home) {

            closeScreen();
            return true;
        }


        // The search item also reaches this call, so super still sees it.
        return super.onOptionsItemSelected(item);

    }


    @Override
    public void onResume(){
        super.onResume();

        // Reloading only when the adapter is empty keeps a return from another screen from passing
        // the stored entries to addItems again while rows are listed.
        if (itemAdapter.getCount() == 0) {

            reloadItems();

        }
        itemAdapter.notifyDataSetChanged();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_search_only, menu);
        return true;

    }



    private void onItemClick(AdapterView adapter, View view, int index, long id) {

        TaxEntry item = itemAdapter.getItem(index);

        openItemDetails(item);

    }


    private boolean onBottomNavItemSelected(MenuItem item) {

        // action_1 logs and closes the screen, and action_2 shows the delete-all dialog with this
        // activity set on it. Returning true for any item keeps the tapped item shown as selected.
        switch (item.getItemId()) {
            case R.id.action_1:

                analyticsTracker.logEvent("start_overview", "AllItemsScreen");
                closeScreen();
                break;
            case R.id.action_2:

                DeleteAllDialogFragment newFragment = new DeleteAllDialogFragment();
                newFragment.setActivity(this);
                newFragment.show(getSupportFragmentManager(), "delete");

                break;
        }
        return true;

    }




    private void openNewItemScreen() {

        Intent intent = new Intent(this, DetailsItemActivity.class);
        // No entry extra is passed, so the details screen opens without data; its result comes
        // back under code 6.
        startActivityForResult(intent, 6);

    }


    private void openItemDetails(TaxEntry item) {

        Intent intent = new Intent(this, DetailsItemActivity.class);
        intent.putExtra("item_info", item);
        startActivityForResult(intent, 6);

    }

    private void confirmDeleteItem(int position) {

        // A negative position, such as the ListView value -1 for no position, opens no dialog.
        if (position >= 0) {

            DeleteItemDialogFragment fragment = new DeleteItemDialogFragment();
            fragment.setActivity(this);
            Bundle args = new Bundle();
            // The position goes into the fragment arguments, which the fragment keeps if it is
            // recreated.
            args.putInt("position", position);

            fragment.setArguments(args);

            fragment.show(getSupportFragmentManager(), "delete");

        }

    }


    private void reloadItems() {
        // This only shows the help text when nothing is listed; handleItemResult hides it again
        // once an entry exists.
        itemAdapter.addItems(itemRepository.getAllEntries());

        if (itemAdapter.isEmpty()) {
            findViewById(R.id.tvHelp).setVisibility(View.VISIBLE);
        }
    }


    /**
     * This is public and takes an index into the adapter's items. A copy of the entry gets the fixed name
     * "/KeinBeleg" and a fresh id from the repository, then opens under code 611, whose result is
     * added as a new list item.
     */
    public void editItemWithoutReceipt(int index){


        // The index must lie within getItems().
        TaxEntry shown = itemAdapter.getItems().get(index);
        // A copy is changed, so the listed entry keeps its own name and id.
        TaxEntry taxEntry = new TaxEntry(shown.getId(), shown.getName(), shown.toString(), shown.getStartDate(),
                shown.getCategoryPath(), shown.getAmount(), shown.getPercent(), shown.getUsefulLife(), shown.isFlagged(), shown.getEndDate());

        taxEntry.setName("/KeinBeleg");

        taxEntry.setId(itemRepository.getNextId());


        Intent intent = new Intent(this, DetailsItemActivity.class);
        intent.putExtra("item_info", taxEntry);

        startActivityForResult(intent, 611);

    }



    public void openFabMenu(View view) {

        analyticsTracker.logEvent("add_invoice", "AllItemsScreen");

        openNewItemScreen();
    }






    /**
     * Handles code 6 results. requireNonNull throws when the result carries no extras, and a
     * missing entry is ignored. Result 13 replaces the row with the same id, and any other code
     * (here 14) appends it. The list is then sorted, the entry saved and exported. An IOException
     * from the export is only printed, and the saved entry stays.
     */
    private void handleItemResult(Intent data, int resultCode) {

        Bundle itemData = data.getExtras();

        Objects.requireNonNull(itemData);
        TaxEntry taxEntry = itemData.getParcelable("item_info");


        if (taxEntry != null){

            // 13: an existing item was edited
            if (resultCode == 13){

                itemAdapter.replaceById(taxEntry.getId(), taxEntry);

            }
            else {
                itemAdapter.addItem(taxEntry);
            }

            itemAdapter.sortByName();
            itemAdapter.sortByDate();

            itemRepository.saveEntry(taxEntry);

            try {
                analyticsTracker.exportEntry(taxEntry, itemRepository.getOccupation());
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The help text shown by reloadItems is hidden again once the list has rows.
            if (!itemAdapter.isEmpty()){
                findViewById(R.id.tvHelp).setVisibility(View.GONE);
            }
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // DetailsItemActivity beendet
        if (requestCode == 6) {

            // Other result codes, such as a cancel, leave list and repository unchanged.
            if (resultCode == 13 || resultCode == 14) {
                handleItemResult(data, resultCode);
            }
        }

        // DetailsItemActivity beendet

        if (requestCode == 611) {

            if (resultCode == 13 || resultCode == 14) {

                Bundle itemInfos = data.getExtras();

                Objects.requireNonNull(itemInfos);
                TaxEntry taxEntry = itemInfos.getParcelable("item_info");

                if (taxEntry != null) {

                    // On this path the entry is stored before it is added to the list; the code
                    // 6 path stores it after sorting.
                    itemRepository.saveEntry(taxEntry);
                    itemAdapter.addItem(taxEntry);

                    itemAdapter.sortByName();
                    itemAdapter.sortByDate();

                    try {
                        analyticsTracker.exportEntry(taxEntry, itemRepository.getOccupation());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }

        // Runs for every request and result code, so the blink state follows the list after any
        // addition.
        updateBlinkingFab(blinkingFab);

        super.onActivityResult(requestCode, resultCode, data);
    }




    /**
     * The entry's name holds its receipt file paths. File.delete only returns false when nothing is
     * deleted, and that result is ignored, so the record is still removed. The entry is read
     * before removeAt shifts the positions.
     */
    public void deleteItemAt(int position) {

        TaxEntry item = itemAdapter.getItems().get(position);

        for (String path : item.getName().split(",#!#,")) new File(path).delete();

        itemRepository.delete(item);

        itemAdapter.removeAt(position);
        updateBlinkingFab(blinkingFab);

        Toast.makeText(getApplicationContext(), getString(R.string.delete_toast_text_selection), Toast.LENGTH_SHORT).show();

    }

    public void deleteAllItems(boolean result){

        if(result) {
            // Each entry's receipt files and record go before clearItems empties the adapter; a
            // false result changes nothing.
            for (TaxEntry item : itemAdapter.getItems()) {

                for (String path : item.getName().split(",#!#,")) new File(path).delete();

                itemRepository.delete(item);

            }

            itemAdapter.clearItems();

            updateBlinkingFab(blinkingFab);

            Toast.makeText(getApplicationContext(), getString(R.string.delete_toast_text), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Ends the screen without setting a result; the home button, back and bottom action_1 all come
     * here.
     */
    private void closeScreen() {
        finish();
    }




    private boolean onItemLongClick(AdapterView adapter, android.view.View view, int index, long id) {

        // Returning true consumes the long press, so no click is delivered after it.
        confirmDeleteItem(index);

        return true;

    }


    @Override
    protected void attachBaseContext(android.content.Context context) {

        // The context is wrapped before super attaches it, so this screen's resources resolve
        // through the wrapped context.
        super.attachBaseContext(LocaleContextWrapper.wrap(context));

    }


    @Override
    public void onBackPressed() {

        closeScreen();

    }




}
