/*
 * Shows the news list in an expandable list with search filtering, bottom navigation to the other
 * screens and a button for adding an entry. NewsAdapter loads and sorts the items, and the first
 * group is opened. An entry added on the details screen returns through onActivityResult, is
 * stored in ItemRepository and is then exported through AnalyticsTracker with the stored
 * occupation.
 */
package at.app.aas.taxAtHome;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.IOException;
import java.util.Objects;

import analytics.AnalyticsTracker;

import app.news.NewsAdapter;

import app.tax.TaxEntry;

import report.ItemRepository;
import report.LocaleContextWrapper;

public class NewsActivity extends AppCompatActivity {

    private NewsAdapter listAdapter;
    private SharedPreferences preferences;
    private ItemRepository itemStore;
    private AnalyticsTracker analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        analytics = new AnalyticsTracker(this);
        itemStore = new ItemRepository(this);

        Toolbar toolbar = findViewById(R.id.add_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.nd_action_news));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        ExpandableListView listView = findViewById(R.id.info_list);

        // place the group indicator at the right edge
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int startFromRight = dpToPx(50);
        int endFromRight = dpToPx(10);
        // Example: on a 1080 px wide screen at density 2 the indicator spans from 1080 - 100 = 980
        // to 1080 - 20 = 1060 px.
        listView.setIndicatorBoundsRelative(width - startFromRight, width - endFromRight);


        listAdapter = new NewsAdapter(this);
        listAdapter.loadNews();

        listView.setAdapter(listAdapter);

        // Items are loaded before the adapter is attached and sorted after; group 0 is expanded
        // only when the adapter is non-empty, since an empty list has no such group.
        listAdapter.sortItems();
        if (!listAdapter.isEmpty()) {
            // first item expanded
            listView.expandGroup(0);
        }

        BottomNavigationView navigation = findViewById(R.id.navigationBottom);
        navigation.setOnNavigationItemSelectedListener(menuItem -> {
            switch (menuItem.getItemId()) {
                // Overview closes this screen to reveal the previous one, while the news item only
                // logs because this is already that screen; returning true marks the item
                // selected.
                case R.id.action_verwalten:
                    analytics.logEvent("start_overview", "NewsScreen");
                    closeActivity();
                    return true;
                case R.id.action_news:
                    analytics.logEvent("start_news", "NewsScreen");
                    return true;
                case R.id.action_info:
                    analytics.logEvent("start_information", "NewsScreen");
                    showChecklistInfo();
                    return true;
                case R.id.action_all:
                    analytics.logEvent("start_all_items", "NewsScreen");
                    openAllItems();
                    return true;
            }

            return true;
        });
    }

    public void openAllItems() {
        Intent intent = new Intent(this, AlleBelegeListActivity.class);
        startActivity(intent);
    }

    private void showChecklistInfo() {
        analytics.trackChecklist();
        Toast.makeText(this,
                "Bitte um ein wenig Geduld, bis die Checkliste erscheint. Die Geschwindigkeit der Homepage ist bei vielen zugriffen begrenzt.",
                Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, InfoActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search_only, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The query listener is attached when the search item is selected; each text change
        // filters the adapter, and submit only clears the focus.
        if (id == R.id.action_search) {
            SearchView searchView = (SearchView) item.getActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    listAdapter.getFilter().filter(newText);
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    searchView.clearFocus();
                    return true;
                }
            });
        } else if (id == android.R.id.home) {
            closeActivity();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context before the activity uses it, so resources resolve in the locale
        // LocaleContextWrapper applies.
        Context context = LocaleContextWrapper.wrap(base);
        super.attachBaseContext(context);
    }

    // fab button click starts the details screen
    public void openFabMenu(View view) {
        analytics.logEvent("add_invoice", "NewsScreen");
        openDetailsScreen();
    }

    private void openDetailsScreen() {
        Intent intent = new Intent(this, DetailsItemActivity.class);

        // Request code 6 is the one matched in onActivityResult.
        startActivityForResult(intent, 6);
    }

    private int dpToPx(float dp) {
        float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.625 gives
        // 26.25 + 0.5, truncated to 26.
        return (int) ((dp * scale) + 0.5f);
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    private void closeActivity() {
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a details result with result code 14 is handled; requireNonNull throws if that
        // result has no extras, and a missing item_info parcel is ignored.
        if (requestCode == 6 && resultCode == 14) {

            Bundle extras = data.getExtras();
            Objects.requireNonNull(extras);

            TaxEntry taxEntry = extras.getParcelable("item_info");
            if (taxEntry != null) {

                // The entry is stored before the export, so an IOException from the export leaves
                // it saved and is only logged.
                itemStore.saveEntry(taxEntry);

                try {
                    analytics.exportEntry(taxEntry, itemStore.getOccupation());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
