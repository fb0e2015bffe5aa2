/*
 * Information screen whose buttons open the maps screen, web pages from string resources, the
 * tax-office helper, sharing and a new entry form, each logged through AnalyticsTracker with the
 * "InfoScreen" label. Results come back in onActivityResult: a new entry, result 14 from request
 * 6, is saved through ItemRepository and exported, and helper answer 1, result 75 from request 75,
 * opens the maps screen. The bottom bar opens news or all receipts, or closes this screen to
 * return to the overview.
 */
package at.app.aas.taxAtHome;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import analytics.AnalyticsTracker;
import report.ItemRepository;
import report.LocaleContextWrapper;
import app.tax.TaxEntry;

import java.io.IOException;
import java.util.Objects;

public class InfoActivity extends AppCompatActivity {
    private AnalyticsTracker tracker;
    private ItemRepository db;
    private SharedPreferences preferences;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context goes through LocaleContextWrapper.wrap before the activity reads any
        // resources from it.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        tracker = new AnalyticsTracker(this);
        db = new ItemRepository(this);
        Toolbar toolbar = findViewById(R.id.add_toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(getString(R.string.nd_action_info));
            ab.setDisplayHomeAsUpEnabled(true);
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        BottomNavigationView navigation = findViewById(R.id.navigationBottom);
        navigation.setOnNavigationItemSelectedListener(item -> onBottomNavItemSelected(item));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Home closes the screen, yet the item is still passed to the superclass afterwards.
        if (id == android.R.id.home) {
            closeScreen();
        }
        return super.onOptionsItemSelected(item);
    }


    public void openFabMenu(View view) {
        tracker.logEvent("add_invoice", "InfoScreen");
        // Starts the entry form with no year or item, and only its result 14 is stored in
        // onActivityResult.
        openAddInvoice();
    }

    public void steuerberaterSuchen(View view) {
        tracker.logEvent("start_maps", "InfoScreen");
        Intent intent = new Intent(this, MapsActivity.class);
        startActivityForResult(intent, 8);
    }

    public void webpage(View view) {
        tracker.logEvent("start_blog_page_steuer", "InfoScreen");
        String url = getString(R.string.info_main);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Request 9 is shared by the three web buttons, and onActivityResult does nothing with it.
        startActivityForResult(intent, 9);
    }

    public void welcheSTK(View view) {
        tracker.logEvent("start_stammdaten", "InfoScreen");
        Intent intent = new Intent(this, WelcheSTKActivity.class);
        // The helper answers with result 75 and an "extra" int; only 1 leads on to the maps
        // screen.
        startActivityForResult(intent, 75);
    }

    public void blog(View view) {
        tracker.logEvent("start_blog", "InfoScreen");
        String url = getString(R.string.blog_main);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivityForResult(intent, 9);
    }

    public void bot(View view) {
        tracker.logEvent("start_bot", "InfoScreen");
        String url = getString(R.string.bot_main);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivityForResult(intent, 9);
    }

    public void inviteFriends(View view) {
        tracker.logEvent("start_invite", "InfoScreen");
        Intent shareIntent = new Intent(this, ShareScreenActivity.class);
        startActivityForResult(shareIntent, 11);
    }

    public void openAllReceipts() {
        Intent intent = new Intent(this, AlleBelegeListActivity.class);
        // Started without a request code, so no result returns here.
        startActivity(intent);
    }

    /**
     * The news-opened event is logged before the news screen takes over.
     */
    private void openNewsScreen() {
        tracker.trackNews();
        Intent intent = new Intent(this, NewsActivity.class);
        startActivity(intent);
    }

    private void closeScreen() {
        finish();
    }

    private boolean onBottomNavItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_news:
                tracker.logEvent("start_news", "InfoScreen");
                openNewsScreen();
                break;
            case R.id.action_verwalten:
                tracker.logEvent("start_overview", "InfoScreen");
                // Closing this screen is how the overview is reached.
                finish();
                break;
            case R.id.action_all:
                tracker.logEvent("start_all_items", "InfoScreen");
                openAllReceipts();
                break;
            case R.id.action_info:
                tracker.logEvent("start_information", "InfoScreen");
                // Already on this screen, so only the event is logged.
                break;
            default:
                break;
        }
        return true;
    }

    private void openAddInvoice() {
        Intent openNewItem = new Intent(this, DetailsItemActivity.class);
        startActivityForResult(openNewItem, 6);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        if (requestCode == 75 && (resultCode == 75)) {
            if (returnIntent.hasExtra("extra")) {
                // A missing or non-int value falls back to -1 and is ignored like any answer other
                // than 1.
                int choice = returnIntent.getIntExtra("extra", -1);
                if (choice == 1) {
                    Intent intent = new Intent(this, MapsActivity.class);
                    startActivity(intent);
                }
            }
        }
        // Only new entries (result 14) are handled; an entry that is not null is stored first and
        // then exported with the occupation from the repository.
        if (requestCode == 6 && (resultCode == 14)) {
            Bundle bundle = returnIntent.getExtras();
            Objects.requireNonNull(bundle);
            TaxEntry item = returnIntent.getExtras().getParcelable("item_info");
            if (item != null) {
                db.saveEntry(item);

                try {
                    tracker.exportEntry(item, db.getOccupation());
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, returnIntent);
    }

}
