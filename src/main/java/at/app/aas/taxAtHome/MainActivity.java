/*
 * Runs the app's main screen. It shows tax years grouped by state, sends drawer, bottom-bar and
 * button clicks to other screens, and saves the receipts and year records those screens hand back.
 * onCreate loads the preferences, the item repository and the analytics tracker, runs one-shot
 * startup flags, schedules reminder alarms, builds the year list, wires the navigation views,
 * handles the launching intent and starts loading an interstitial ad. Child screens are started
 * for a result under request codes 6, 75, 81, 104 and 120, and onActivityResult stores what they
 * return, then calls refreshYearList or recreate. Several SharedPreferences booleans act as
 * one-shot triggers, each cleared before the screen it opens is started.
 */
package at.app.aas.taxAtHome;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import at.app.aas.taxAtHome.receiver.ANVNotificationReceiver;
import at.app.aas.taxAtHome.receiver.TakeImageNotificationReceiver;
import at.app.aas.taxAtHome.webViewActivities.CheckDataBoxActivity;
import at.app.aas.taxAtHome.webViewActivities.InformationActivity;

import app.tax.TaxData;
import app.tax.TaxEntry;
import analytics.AnalyticsTracker;
import report.ItemRepository;
import report.LocaleContextWrapper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Objects;

/**
 * The activity is its own listener for the drawer; the bottom bar is routed to
 * onBottomNavItemSelected through a method reference set in onCreate.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "MainActivity";
    private static final String[] STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    ///////////////////////////// Google Ads
    private InterstitialAd interstitialAd;

    /**
     * Created in onCreate and shared by result saves, year loads and the year list;
     * handleIncomingIntent saves shared text through a separate repository instance instead.
     */
    private ItemRepository recordStore;
    /**
     * Cached from recordStore in onCreate, replaced by a fixed default when empty, and passed to
     * exportEntry with every item saved from the editor result.
     */
    private String occupation;

    /**
     * Must be assigned before handleStartupFlags and handleIncomingIntent run in onCreate, because
     * openNews and the other tracked paths call it.
     */
    private AnalyticsTracker eventTracker;
    ///////////////////////////// Other stuff

    private SharedPreferences prefs;

    /**
     * Opens the URL held in a string resource in whichever app handles ACTION_VIEW; startActivity
     * throws ActivityNotFoundException if no app can handle it.
     */
    private void openImprint() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(getString(R.string.ImpUrl)));
        startActivity(i);
    }

    private void openTermsOfUse() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(getString(R.string.AgbUrl)));
        startActivity(i);
    }

    private void openAppIntro() {
        Intent i = new Intent(this, AppIntroActivity.class);
        startActivity(i);
    }

    private void openHomepage() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://site.vendor.example/home"));
        startActivity(i);
    }

    private void showInfoSite() {
        // One-shot: the flag is cleared before the page opens, so it opens once each time it is
        // set. Without a stored "Site", the R.string.blog_main page is used.
        if (prefs.getBoolean("showInfo", false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("showInfo", false);
            editor.apply();
            Intent i = new Intent(this, InformationActivity.class);
            // The flag is already cleared at this point, but the Site value itself stays stored
            // and is reused the next time showInfo is set.
            i.putExtra("Site", prefs.getString("Site", getString(R.string.blog_main)));
            startActivity(i);
        }
    }

    /**
     * The two flags are independent one-shots. If both are true, both screens start in this order,
     * so the friends screen ends up above the maps screen.
     */
    private void openPendingScreens() {
        if (prefs.getBoolean("showMaps", false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("showMaps", false);
            editor.apply();
            Intent maps = new Intent(MainActivity.this, MapsActivity.class);
            startActivity(maps);
        }

        if (prefs.getBoolean("showFriends", false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("showFriends", false);
            editor.apply();
            Intent friends = new Intent(MainActivity.this, ShareScreenActivity.class);
            startActivity(friends);
        }
    }

    /**
     * Expects occupation to be loaded from recordStore already. An empty value is replaced by a
     * fixed default and written back, so later exports and launches see the same value.
     */
    private void ensureOccupationSet() {
        if (occupation.isEmpty()) {
            occupation = "Angestellt*";
            recordStore.setOccupation(occupation);
        }
    }

    /**
     * A start_id below 2, which is 0 on a fresh install, opens the year chooser once. Storing 2
     * first stops it from reopening on later launches, and the chosen year returns to
     * onActivityResult under request code 75.
     */
    private void handleStartupFlags() {
        if (2 > prefs.getInt("start_id", 0)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("start_id", 2);
            editor.apply();
            openWelcome();
        }
        // Same one-shot pattern: the news screen opens once per time gotNews is set to true.
        if (prefs.getBoolean("gotNews", false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("gotNews", false);
            editor.apply();
            openNews();
        }
    }

    /**
     * Each of the four flags defaults to true, so all four alarms are set on the first run, and
     * clearing each flag first makes later onCreate calls skip it. The delays are elapsed-time
     * offsets from now: 2 h, 72 h (3 days), 168 h (7 days) and 408 h (17 days); 1000*60*60*408 =
     * 1,468,800,000 ms still fits in an int.
     */
    private void scheduleYearReminders() {
        AlarmManager alarmMgr;
        PendingIntent alarmIntent;
        int flags = 0;
        // FLAG_IMMUTABLE exists from API 23 (M) on; older versions pass no flags.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_IMMUTABLE;
        }
        // Each reminder uses its own request code so the alarms do not replace each other
        if (prefs.getBoolean("show2020", true)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("show2020", false);
            editor.apply();
            // This first alarm carries no Title or Content extras, unlike the three that follow.
            Intent intent = new Intent(MainActivity.this, ANVNotificationReceiver.class);
            alarmIntent = PendingIntent.getBroadcast(MainActivity.this, 0, intent, flags);
            alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if(alarmMgr != null) {
                // ELAPSED_REALTIME_WAKEUP counts time since boot and wakes the device; alarms set
                // through AlarmManager are dropped on reboot.
                alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (1000 * 60 * 60 * 2), alarmIntent);
            }
        }
        if (prefs.getBoolean("show2019", true)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("show2019", false);
            editor.apply();
            Intent intent = new Intent(MainActivity.this, ANVNotificationReceiver.class);
            intent.putExtra("Title", "Steuererklärung 2019 einreichen");
            intent.putExtra("Content", "Du kannst mit deiner Steuerapp die Steuererklärungen von 2019 abschließen. Ob du es glauben willst oder nicht, aber die Steuererklärung bringt dir richtig viel Geld!");
            alarmIntent = PendingIntent.getBroadcast(MainActivity.this, 1, intent, flags);
            alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if(alarmMgr != null) {
                alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (1000 * 60 * 60 * 72), alarmIntent);
            }
        }
        if (prefs.getBoolean("show2018", true)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("show2018", false);
            editor.apply();
            Intent intent = new Intent(MainActivity.this, ANVNotificationReceiver.class);
            intent.putExtra("Title", "Steuererklärung 2018 einreichen");
            intent.putExtra("Content", "Du kannst mit deiner Steuerapp die Steuererklärungen von 2018 abschließen. Ob du es glauben willst oder nicht, aber die Steuererklärung bringt dir richtig viel Geld!");
            alarmIntent = PendingIntent.getBroadcast(MainActivity.this, 2, intent, flags);
            alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if(alarmMgr != null) {
                alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (1000 * 60 * 60 * 168), alarmIntent);
            }
        }
        if (prefs.getBoolean("show2017", true)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("show2017", false);
            editor.apply();
            Intent intent = new Intent(MainActivity.this, ANVNotificationReceiver.class);
            intent.putExtra("Title", "Steuererklärung 2017 einreichen");
            intent.putExtra("Content", "Du kannst mit deiner Steuerapp die Steuererklärungen von 2017 abschließen. Ob du es glauben willst oder nicht, aber die Steuererklärung bringt dir richtig viel Geld!");
            alarmIntent = PendingIntent.getBroadcast(MainActivity.this, 3, intent, flags);
            alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if(alarmMgr != null) {
                alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (1000 * 60 * 60 * 408), alarmIntent);
            }
        }
    }

    /**
     * Runs on every onCreate, including the recreate after settings. The PendingIntent matches the
     * earlier one (same receiver, request code 0), so setRepeating replaces the old alarm: the
     * first fire moves to 24 h after the latest start and then repeats every 264 h (11 days).
     * Request code 0 does not collide with the first year reminder because the target receiver
     * class differs.
     */
    private void scheduleDailyReminder() {
        int flags = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_IMMUTABLE;
        }
        Intent intent = new Intent(MainActivity.this, TakeImageNotificationReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(MainActivity.this, 0, intent, flags);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if(alarmMgr != null) {
            alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (1000 * 60 * 60 * 24),
                    1000 * 60 * 60 * 264, alarmIntent);
        }
    }

    /**
     * The tracking event is sent before the toast and the screen start, so it is counted even if
     * the screen fails to open.
     */
    private void showChecklistInfo() {
        eventTracker.trackChecklist();
        Toast.makeText(MainActivity.this, "Bitte um ein wenig Geduld, bis die Checkliste erscheint. Die Geschwindigkeit der Homepage ist bei vielen zugriffen begrenzt.", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(MainActivity.this, InfoActivity.class);
        startActivity(intent);
    }

    // Inflates one year row for the given parent and returns it
    private View createYearRow(LinearLayout parent, TaxData year) {
        // The parent is passed only for layout params (attachToRoot false); the caller must
        // addView the returned row itself.
        View row = LayoutInflater.from(this).inflate(R.layout.list_item_year_container, parent, false);
        TextView title = row.findViewById(R.id.title);
        title.setText(String.format(getString(R.string.listitem_title_main), year.getYear()));
        TextView note = row.findViewById(R.id.note);
        // Status 0 leaves the note as inflated. Any other status of 1 or lower gets the
        // in-progress label and berry color, and anything above 1 keeps the finished label; for
        // example, status 2 shows R.string.fertig and status 1 shows R.string.in_arbeit.
        if (year.getStatus() != 0) {
            int label = R.string.fertig;
            int color = R.color.inArbeitTXT;
            if (year.getStatus() <= 1) {
                label = R.string.in_arbeit;
                color = R.color.ND_berry_dark;
            }

            note.setText(getString(label));
            note.setTextColor(getResources().getColor(color));
        }

        return row;
    }

    private void openNews() {
        eventTracker.trackNews();
        Intent intent = new Intent(MainActivity.this, NewsActivity.class);
        startActivity(intent);
    }

    // Process supported sending intents. To register manually in the AndroidManifest, the according
    // attributes need to be added as intent-filter for this Activity.
    @SuppressLint("SimpleDateFormat")
    private void handleIncomingIntent(Intent sendIntent) {

        // A null intent is ignored entirely, including the one-shot info and pending screens at
        // the end.
        if (sendIntent != null) {
            String action = sendIntent.getAction();
            String type = sendIntent.getType();

            // Send image
            if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("image/")) {
                // Only one branch of the image/PDF pair runs. A MIME type such as application/pdf
                // matches the endsWith("pdf") test in the next branch.
                Uri imageUri = sendIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                openImageShare(sendIntent, imageUri);
            }
            // Send PDF
            else if (Intent.ACTION_SEND.equals(action) && type != null && type.endsWith("pdf")) {
                Uri pdfUri = sendIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                openPdfShare(sendIntent, pdfUri);
            }
            // Action intent
            if (sendIntent.getStringExtra("Action") != null) {
                // The null check is needed because a switch on a null String throws
                // NullPointerException. The Action extra is checked separately from the send
                // branches, so an intent carrying both runs both. Unknown actions are ignored.
                switch (sendIntent.getStringExtra("Action")) {
                    case "TakeImage":
                        openNewItem();
                        break;
                    case "CMessage":
                        // Open message center here
                        openNews();
                        break;
                    default:
                        break;
                }
            }
            // Send text
            if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("text/plain")) {

                // Shared plain text becomes a receipt entry without an image, saved through a new
                // repository on the base context rather than recordStore.
                Context context = this.getBaseContext();
                ItemRepository repository = new ItemRepository(context);

                String sharedText = sendIntent.getStringExtra(Intent.EXTRA_TEXT);
                // Text with fewer than five semicolon-separated parts is ignored. Field 0 is a
                // yyyy-MM-dd date, fields 1 and 4 are stored as given, and field 2 is the amount.
                // For example, '2021-03-15;A;-12.50;B;C' splits into 5 parts and gives the date
                // 15.03.2021 and the amount 12.5.
                String[] contentArray = sharedText != null ? sharedText.split(";") : new String[0];
                if (contentArray.length > 4) {
                    SimpleDateFormat formatAndroid = new SimpleDateFormat("yyyy-MM-dd");
                    SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");

                    // When field 0 does not parse, the entry keeps the current time as its date;
                    // the stack trace is printed and the save still happens.
                    Date dt = Calendar.getInstance().getTime();
                    try {
                        dt = formatAndroid.parse(contentArray[0]);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    double price;
                    try {
                        // Surrounding spaces are trimmed, and Math.abs stores a negative amount as
                        // positive, so -12.50 becomes 12.5.
                        price = Math.abs(Double.parseDouble(contentArray[2].trim()));
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "Shared text contains no valid amount", e);
                        // Returning here also skips showInfoSite and openPendingScreens at the end
                        // of this method, and the same holds for the return below.
                        return;
                    }
                    // Double.parseDouble accepts 'NaN' and 'Infinity', so those values are
                    // rejected separately.
                    if (Double.isNaN(price) || Double.isInfinite(price)) {
                        return;
                    }

                    // Both date fields receive the same dd.MM.yyyy string, and the id comes from
                    // getNextId on this same repository right before the save.
                    repository.saveEntry(new TaxEntry(
                            repository.getNextId(),
                            "/KeinBeleg",
                            contentArray[1],
                            format.format(dt),
                            contentArray[4],
                            price,
                            0, 0, true,
                            format.format(dt)
                    ));
                    Toast.makeText(MainActivity.this, "Neuen Beleg hinzugefügt!", Toast.LENGTH_LONG).show();
                }

            }

            // These run for every non-null intent, after any save or screen start above, so their
            // screens open on top.
            showInfoSite();

            openPendingScreens();
        }
    }

    /**
     * A null stream URI is ignored. Otherwise the item editor receives the URI under item_share,
     * and its result comes back as request code 6.
     */
    private void openImageShare(Intent sendIntent, Uri imageUri) {
        if (imageUri != null) {
            Intent share = new Intent(MainActivity.this, DetailsItemActivity.class);
            share.putExtra("item_share", imageUri);
            startActivityForResult(share, 6);
        }
    }

    /**
     * Same target screen, extra key and request code as openImageShare, so onActivityResult
     * handles both alike.
     */
    private void openPdfShare(Intent sendIntent, Uri fileUri) {
        if (fileUri != null) {
            Intent share = new Intent(MainActivity.this, DetailsItemActivity.class);
            share.putExtra("item_share", fileUri);
            startActivityForResult(share, 6);
        }
    }

    /**
     * A linear scan that returns true at the first record with a matching year, and false for an
     * empty list.
     */
    private boolean containsYear(ArrayList<TaxData> years, int year) {
        for (TaxData record : years) {
            if (record.getYear() == year) {
                return true;
            }
        }
        return false;
    }

    // Click handling for BOTTOM Navigation menu elements
    private boolean onBottomNavItemSelected(MenuItem item) {
        // Returning true for every id, including ids not listed, marks the tapped item as
        // selected. action_verwalten only logs an event.
        boolean res = true;

        switch (item.getItemId()) {
            case R.id.action_verwalten:
                eventTracker.logEvent("start_overview", "MainScreen");
                break;
            case R.id.action_all: // open receipt browser
                eventTracker.logEvent("start_all_items", "MainScreen");
                openAllReceipts();
                break;
            case R.id.action_news:
                eventTracker.logEvent("start_news", "MainScreen");
                openNews();
                break;
            case R.id.action_info:
                eventTracker.logEvent("start_information", "MainScreen");
                showChecklistInfo();
                break;
        }

        return res;
    }

    /**
     * Request code 6: a result code of 14 with an item_info parcel makes onActivityResult save and
     * export the item; other result codes leave the data unchanged.
     */
    private void openNewItem() {
        Intent intent = new Intent(MainActivity.this, DetailsItemActivity.class);
        startActivityForResult(intent, 6);
    }

    public void openAllReceipts(){
        Intent intent = new Intent(MainActivity.this, AlleBelegeListActivity.class);
        startActivity(intent);
    }

    /**
     * The record travels as the "record" extra. On result code 81, onActivityResult reads it back
     * under the same key, stores it and rebuilds the year list.
     */
    public void openStepByStep(TaxData data) {
        // start new intent for step by step activity
        Intent stepByStep = new Intent(MainActivity.this, ANVStepByStepActivity.class);
        stepByStep.putExtra("record", data);
        startActivityForResult(stepByStep, 81);
    }

    // Click handling for drawer menu items
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        boolean res = true;
        // Returns true for every item. If the drawer view is missing, no branch runs. Most
        // branches close the drawer after starting their screen; nav_web and the ad branch leave
        // it open.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        int id = item.getItemId();

        if (drawer != null) {
            if (id == R.id.nav_find_stb) {
                // When an ad is loaded, it is shown instead of the maps screen, and maps is not
                // started on that tap. The dismiss and show-failure callbacks clear
                // interstitialAd, and loading happens only in onCreate, so later taps take the
                // else branch and open maps.
                if (interstitialAd != null) {
                    interstitialAd.show(MainActivity.this);
                } else {
                    Log.d("TAG", "The interstitial ad wasn't ready yet.");
                    eventTracker.logEvent("start_maps", "MainScreen");
                    Intent intent = new Intent(MainActivity.this, MapsActivity.class);
                    startActivity(intent);
                    drawer.closeDrawer(GravityCompat.START);
                }
            } else if (id == R.id.nav_backup) {
                eventTracker.logEvent("start_backup", "MainScreen");
                Intent intent = new Intent(MainActivity.this, BackupActivity.class);
                // Request code 104: RESULT_OK carrying both the activity and action extras makes
                // onActivityResult rebuild the year list.
                startActivityForResult(intent, 104);
                drawer.closeDrawer(GravityCompat.START);
            } else if (id == R.id.nav_privacy) {
                eventTracker.logEvent("start_privacy", "MainScreen");
                openTermsOfUse();
                drawer.closeDrawer(GravityCompat.START);
            } else if (id == R.id.nav_imp) {
                eventTracker.logEvent("start_impressum", "MainScreen");
                openImprint();
                drawer.closeDrawer(GravityCompat.START);
            } else if (id == R.id.nav_tutorial) {
                eventTracker.logEvent("start_tutorial", "MainScreen");
                openAppIntro();
                drawer.closeDrawer(GravityCompat.START);
            } else if (id == R.id.action_data_box) {
                eventTracker.logEvent("start_check_databox_fon", "MainScreen");
                Intent intent = new Intent(this, CheckDataBoxActivity.class);
                startActivity(intent);
                drawer.closeDrawer(GravityCompat.START);
            } else if (id == R.id.action_lohnsteuer) {
                startActivity(new Intent(this, Z_SteuervorteilActivity.class));
                drawer.closeDrawer(GravityCompat.START);
            } else if (id == R.id.nav_set) {
                eventTracker.logEvent("start_settings", "MainScreen");
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                // Request code 120 makes onActivityResult recreate the activity whatever the
                // result code is.
                startActivityForResult(intent, 120);
                drawer.closeDrawer(GravityCompat.START);
            } else if (id == R.id.nav_web) {
                eventTracker.logEvent("start_website", "MainScreen");
                openHomepage();
            } else {
                drawer.closeDrawer(GravityCompat.START);
                res = true;
            }
        }

        return res;
    }

    /**
     * The request codes 120, 6, 75, 81 and 104 differ, so at most one block runs per call. Apart
     * from 120, each block reads data and expects a non-null intent; the editor block additionally
     * needs extras, because requireNonNull throws without them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refresh activity when settings have been changed
        if (requestCode == 120) {
            // recreate runs onCreate again with a saved state, so changed settings such as the
            // wrapped locale take effect, while the launching intent is not handled a second time.
            this.recreate();
        }
        // Handle data for a single item
        if (requestCode == 6 && resultCode == 14) {
            Bundle bundle = Objects.requireNonNull(data.getExtras());

            TaxEntry item = bundle.getParcelable("item_info");

            if (item != null) {

                // The item is saved before the export, so an IOException from exportEntry only
                // prints its stack trace and the entry stays stored.
                recordStore.saveEntry(item);

                // Export the item upon change.
                try {
                    eventTracker.exportEntry(item, occupation);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Start the tax year chosen on the selection screen
        if (requestCode == 75 && resultCode == 75) {
            if (data.hasExtra("extra")) {
                int year = data.getIntExtra("extra", -1);
                // Accepts 2016 through 2029; the -1 default for a missing or non-int value is
                // rejected.
                if (year > 2015 && year < 2030) {
                    startTaxYear(year);
                }
            }
        }

        if (requestCode == 81 && resultCode == 81) {
            if (data.hasExtra("record")) {
                TaxData record = data.getParcelableExtra("record");
                // requireNonNull throws if the extra key is present but holds null. The year list
                // is rebuilt so the new status moves the row between sections.
                recordStore.updateRecord(Objects.requireNonNull(record));
                refreshYearList();
            }
        }

        if (requestCode == 104 && resultCode == RESULT_OK) {
            if (data.hasExtra("activity") && data.hasExtra("action")) {
                refreshYearList();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An open drawer is closed first; otherwise the activity finishes without calling super.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            finish();
        }
    }

    // Lifecycle functions
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: each helper reads fields assigned before it, and
        // refreshYearList and the navigation setup need the content view.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Must be assigned before handleStartupFlags and the reminder methods, which all read it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // recordStore and occupation are ready before refreshYearList and before any incoming
        // intent or child result can save an entry.
        recordStore = new ItemRepository(this);
        occupation = recordStore.getOccupation();
        ensureOccupationSet();

        eventTracker = new AnalyticsTracker(this);

        // Startup flags
        handleStartupFlags();

        // Set up reminders
        scheduleDailyReminder();
        scheduleYearReminders();

        // Update the main activities year-list
        refreshYearList();

        // UI-related setup
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's drawer button to the drawer; syncState sets the icon to
        // the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        BottomNavigationView navView = findViewById(R.id.navigationBottom);
        navView.setOnNavigationItemSelectedListener(this::onBottomNavItemSelected);

        // Handle initial passed intent
        Intent sendIntent = getIntent();
        // getIntent() is the launching intent; later intents to a running instance arrive in
        // onNewIntent. A re-created activity (rotation, settings) does not handle it again.
        if (savedInstanceState == null) handleIncomingIntent(sendIntent);

        ///////////////////////////// Google Ads: ///////////////////////////////////////////////////
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // The ad load starts right away without waiting for initialization to finish; the empty
        // completion listener ignores the status.
        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad unit id comes from a string resource. The callbacks write interstitialAd, which
        // the nav_find_stb branch of the drawer handler reads.
        InterstitialAd.load(MainActivity.this, getString(R.string.inter_map_key_admob), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error
                        Log.d(TAG, loadAdError.toString());
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        // The full-screen callback is attached right after loading, so dismissal
                        // or a failed show clears the field and the next tap opens maps directly.
                        interstitialAd = ad;
                        Log.i(TAG, "onAdLoaded");


                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                Log.d(TAG, "Ad dismissed fullscreen content.");
                                interstitialAd = null;
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                Log.e(TAG, "Ad failed to show fullscreen content.");
                                interstitialAd = null;
                            }

                            @Override
                            public void onAdClicked() {
                                // Called when the ad is clicked.
                                Log.d(TAG, "Ad was clicked.");
                            }

                            @Override
                            public void onAdImpression() {
                                // Called when an impression is recorded.
                                Log.d(TAG, "Ad recorded an impression.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                Log.d(TAG, "Ad showed fullscreen content.");
                            }
                        });
                    }
                });
        /////////////////////////// Google Ads Ende /////////////////////////////////
    }

    /**
     * Used when the running activity receives a new intent. setIntent is not called, so
     * getIntent() keeps returning the launching one.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        handleIncomingIntent(newIntent);
    }

    // Click handling for FAB
    public void openFabMenu(View v) {
        // Public with a single View parameter, the shape a layout android:onClick handler needs;
        // the editor result returns under request code 6.
        eventTracker.logEvent("add_invoice", "MainScreen");
        openNewItem();
    }

    // Startup, call or click callbacks

    // Starts the Arbeit STK or Fertige STK
    public void steuerStart(View view) {
        // Expects a RelativeLayout whose first child is a TextView holding a word, a space and the
        // year. For example, 'X 2021' splits into ['X', '2021'] and starts 2021; other text throws
        // ArrayIndexOutOfBoundsException or NumberFormatException.
        RelativeLayout rel = (RelativeLayout) view;
        TextView year = (TextView) rel.getChildAt(0);
        String[] parts = year.getText().toString().split(" ");
        startTaxYear(Integer.parseInt(parts[1]));
    }

    // Starts the Fertige STK or To-Dos
    public void steuerStartLastYear(View view) {
        // Reads the year that refreshYearList writes into the content description. That is the
        // previous year, or the current year once the previous one is finished.
        TextView bottomButton = (TextView) view;
        String year = (String) bottomButton.getContentDescription();
        startTaxYear(Integer.parseInt(year));
    }

    /**
     * The view's visible text must be exactly the year digits, or parseInt throws
     * NumberFormatException.
     */
    public void steuerStartTV(View view) {
        TextView bottomButton = (TextView) view;
        startTaxYear(Integer.parseInt(bottomButton.getText().toString()));
    }

    // Refreshes the year-list of the main screen
    public void refreshYearList() {
        // latestYear starts as the previous calendar year, and the head and start button are reset
        // to the 'starten' state before the stored years can change them below.
        TextView head = findViewById(R.id.body_0);
        int latestYear = Calendar.getInstance().get(Calendar.YEAR) - 1;
        head.setText(String.format(getString(R.string.titel_hi_main), latestYear, "starten"));
        head.setContentDescription(String.valueOf(latestYear));

        TextView steuerStartButton = findViewById(R.id.action_0);
        steuerStartButton.setContentDescription(String.valueOf(latestYear));

        RelativeLayout arbeitHeader = findViewById(R.id.mainRL2);
        LinearLayout arbeitContainer = findViewById(R.id.other_years_inArbeit);
        // Both containers are cleared and their sections reset first so repeated refreshes do
        // not stack duplicate rows or keep a section's old visibility.
        arbeitContainer.removeAllViews();
        arbeitContainer.setVisibility(View.VISIBLE);
        arbeitHeader.setVisibility(View.VISIBLE);

        RelativeLayout fertigHeader = findViewById(R.id.mainRL4);
        LinearLayout fertigContainer = findViewById(R.id.fertig_years);
        fertigContainer.removeAllViews();
        fertigHeader.setVisibility(View.GONE);

        ArrayList<TaxData> years = recordStore.getAllYears();

        // Make sure empty entries until latest are loaded
        int currYear = Calendar.getInstance().get(Calendar.YEAR);
        // Example: in 2024 with years_back 5, limitYear is 2019, and the loop adds status-0
        // records for any of 2019 to 2023 that are missing, so each recent year shows up before it
        // is started.
        int limitYear = currYear - getResources().getInteger(R.integer.years_back);
        for (int i = limitYear; i < currYear; i++) {
            if (!containsYear(years, i)) {
                // insert empty entry here
                recordStore.updateRecord(new TaxData(MainActivity.this, i, 0));
            }
        }

        // Reload years
        years = recordStore.getAllYears();
        // Reverses the reloaded list in place, flipping whatever order getAllYears returns before
        // the rows are added.
        Collections.reverse(years);

        for (TaxData d : years) {
            Log.i("YEAR", String.valueOf(d.getYear()));
            // The previous calendar year only changes the head and the start button. Status 1
            // marks it in progress and a status above 1 marks it finished. Years at or after the
            // current year match neither branch and are not shown.
            if (d.getYear() == currYear - 1) {
                // Show clean entry on this year
                if (d.getStatus() >= 1) head.setText(String.format(getString(R.string.titel_hi_main), latestYear, "fortsetzen"));
                if (d.getStatus() == 1) {
                    steuerStartButton.setText(getString(R.string.stb_arbeit));
                    steuerStartButton.setTextColor(getResources().getColor(R.color.ND_berry_dark));
                }

                // Write finished years in the timeline
                if (d.getStatus() > 1) {
                    fertigHeader.setVisibility(View.VISIBLE);
                    steuerStartButton.setText("Fertig");
                    View row = createYearRow(fertigContainer, d);
                    fertigContainer.addView(row);

                    // This repeats the outer year check, so a finished previous year moves the
                    // head and both content descriptions to the current year, and the start
                    // button's 'Fertig' text set above is replaced.
                    if (d.getYear() == Calendar.getInstance().get(Calendar.YEAR) - 1) {
                        // Show clean entry on current year
                        latestYear = Calendar.getInstance().get(Calendar.YEAR);
                        head.setText(String.format(getString(R.string.titel_hi_main),
                                latestYear, "optimieren"));
                        head.setContentDescription(String.valueOf(latestYear));
                        steuerStartButton.setContentDescription(String.valueOf(latestYear));
                        steuerStartButton.setText("Steuern sparen");
                    }
                }
            } else if (d.getYear() < currYear - 1) {
                // Years from limitYear to two years back appear in the in-progress list with
                // status 0 or 1. Finished years go to the finished list with no lower bound, and
                // other statuses are not shown.
                Log.i(TAG, String.valueOf(d.getYear()));

                // Show up to limit years that are open or have work in progress
                if (d.getYear() >= limitYear) {
                    // A status-0 row and a status-1 row look the same except for the note set in
                    // createYearRow.
                    if (d.getStatus() == 0) {
                        View row = createYearRow(arbeitContainer, d);
                        if (d.getYear() >= limitYear) {
                            arbeitContainer.addView(row);
                        }
                    }
                    if (d.getStatus() == 1) {
                        View row = createYearRow(arbeitContainer, d);
                        if (d.getYear() >= limitYear) {
                            arbeitContainer.addView(row);
                        }
                    }
                }

                // Write finished years in the timeline
                if (d.getStatus() > 1) {
                    // The finished header starts hidden on each refresh and becomes visible only
                    // when some row is added here or for the previous year.
                    fertigHeader.setVisibility(View.VISIBLE);
                    View row = createYearRow(fertigContainer, d);
                    fertigContainer.addView(row);
                }
            }
        }

        // Hide the in-progress section when it has no entries
        Log.i(TAG, String.valueOf(arbeitContainer.getChildCount()));
        // Checked after the loop because the container and its header were made visible at the
        // start of this method.
        if (arbeitContainer.getChildCount() == 0) {
            arbeitContainer.setVisibility(View.GONE);
            arbeitHeader.setVisibility(View.GONE);
        }
    }

    // Opens the step-by-step flow for the given tax year
    public void startTaxYear(int year) {
        // load the record of the year
        TaxData selected = recordStore.loadYear(year, this);
        // The year is logged before the step-by-step screen opens; its result returns under
        // request code 81.
        eventTracker.trackValue("steuer_start", year);
        openStepByStep(selected);
    }

    // Opens the screen for choosing the tax year
    private void openWelcome() {
        Intent intent = new Intent(MainActivity.this, WelcheSTKActivity.class);
        startActivityForResult(intent, 75);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping happens before super, so the activity's resources and strings come from the
        // wrapped context.
        Context context = LocaleContextWrapper.wrap(base);
        super.attachBaseContext(context);
    }


    /**
     * Opens the same screen that the showFriends flag opens in openPendingScreens.
     */
    public void inviteFriends(View view) {
        Intent friends = new Intent(MainActivity.this, ShareScreenActivity.class);
        startActivity(friends);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Same intent and request code 75 as openWelcome, so the chosen year is handled by the same
     * onActivityResult block.
     */
    public void welcheSTK(View view) {
        // Start choice activity for first/last supported year
        Intent intent = new Intent(MainActivity.this, WelcheSTKActivity.class);
        startActivityForResult(intent, 75);
    }
}
