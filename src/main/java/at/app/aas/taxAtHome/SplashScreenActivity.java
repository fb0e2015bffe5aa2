/*
 * Shows a splash screen with a blinking skip control, then opens MainActivity after a short wait
 * or on skip. Before that wait starts, onCreate checks the launching intent. Notification extras
 * are saved as a news item. Shared plain text in a semicolon-separated form is saved as a new tax
 * entry. Links with certain prefixes set flags in the default preferences. Whatever branch runs,
 * the splash thread is started at the end of onCreate.
 */
package at.app.aas.taxAtHome;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import app.tax.CategoryLabel;
import app.tax.TaxEntry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import report.ItemRepository;

/**
 * Splash screen that opens the main activity after a short delay and handles
 * incoming notification extras, shared text and links.
 */
public class SplashScreenActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds before the main activity is opened.
     */
    private final int splashDelayMs = 400;
    /**
     * Waits {@link #splashDelayMs}, or until woken by {@link #skipSplash(View)},
     * and then opens the main activity.
     */
    private final Thread splashThread =
            new Thread() {
                // Waits on the thread's own monitor for at most splashDelayMs. notifyAll from
                // wakeSplashThread or an interrupt ends the wait early, and then the main activity
                // starts and the splash finishes.
                @Override
                public void run() {
                    try {
                        synchronized (this) {
                            wait(splashDelayMs);
                        }
                    } catch (InterruptedException ignored) {
                    }
                    Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            };

    /**
     * The lock must be the same thread object that run waits on, or notifyAll would throw
     * IllegalMonitorStateException.
     */
    private void wakeSplashThread() {
        synchronized (splashThread) {
            splashThread.notifyAll();
        }
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setContentView(R.layout.activity_splashscreen);

        // All the branches below share this one editor.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        final View view = findViewById(R.id.skip);
        final Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blinking_icon);
        view.startAnimation(animation);

        Intent intent = getIntent();

        if (intent != null && intent.getExtras() != null) {

            Context context = getBaseContext();
            ItemRepository repository = new ItemRepository(context);

            Bundle extras = intent.getExtras();
            Log.i("FCM background", String.valueOf(extras.get("Nachricht")));

            // An intent whose extras carry a "Nachricht" entry is stored as a news item.
            if (extras.get("Nachricht") != null) {

                // message may be split over "Nachricht", "Nachricht1", "Nachricht2", ...
                StringBuilder message = new StringBuilder(String.valueOf(extras.get("Nachricht")));
                // With Nachricht "A", Nachricht1 "B" and Nachricht2 "C" the text becomes "A B C".
                // The loop stops at the first missing index, so a gap ends the message.
                int counter = 1;
                while (extras.get("Nachricht" + counter) != null) {
                    message.append(" ").append(extras.get("Nachricht" + counter));
                    counter++;
                }

                int newsid = repository.nextNewsId();
                // Missing extras fall back to defaults: a fixed title and category, the app name
                // as the company, and empty link fields.
                String title = extras.get("Titel") == null ? "Steuernachricht" : String.valueOf(extras.get("Titel"));
                String text = message.toString();
                String briefText = message.toString();
                String category = extras.get("Kategorie") == null ? "Allgemein" : String.valueOf(extras.get("Kategorie"));
                String company = extras.get("Firma") == null ? getString(R.string.app_name) : String.valueOf(extras.get("Firma"));
                String link = extras.get("Link") == null ? "" : String.valueOf(extras.get("Link"));
                String linkName = extras.get("Linkname") == null ? "" : String.valueOf(extras.get("Linkname"));

                CategoryLabel news = new CategoryLabel(newsid, title, text, briefText, category, company, link, linkName);

                repository.saveNews(news); // save notification

                // After the news is saved, gotNews is set to true.
                editor.putBoolean("gotNews", true);
                editor.apply();

                // finish does not leave onCreate, so the checks below and the splash thread still
                // run.
                finish();

            }

        }

        if (intent != null) {
            String action = intent.getAction();
            String type = intent.getType();
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if (type.startsWith("text/plain")) {

                    Context context = getBaseContext();
                    ItemRepository repository = new ItemRepository(context);

                    String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                    // The text is split on semicolons, and more than four pieces are needed
                    // because index 4 is read.
                    String[] pieces = text != null ? text.split(";") : new String[0];

                    if (pieces.length > 4) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
                        Date date = Calendar.getInstance().getTime();
                        try {
                            // A date not in yyyy-MM-dd form keeps the current date. Either way it
                            // is stored as dd.MM.yyyy, so "2021-03-15" becomes "15.03.2021".
                            date = sdf.parse(pieces[0]);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // An amount that is no plain number stores nothing, and the splash goes on.
                        try {
                            // The amount is stored as its absolute value, so "-12.50" becomes
                            // 12.5.
                            double amount = Math.abs(Double.parseDouble(pieces[2]));
                            int id = repository.getNextId();
                            repository.saveEntry(new TaxEntry(

                                    id,
                                    "/KeinBeleg",
                                    pieces[1],
                                    formatter.format(Objects.requireNonNull(date)),
                                    pieces[4],
                                    amount,
                                    0,
                                    0,
                                    true,
                                    formatter.format(date)
                            ));
                            Toast.makeText(this,"Neuen Beleg hinzugefügt!", Toast.LENGTH_LONG).show();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (intent.getData() != null) {

                // Links under the blog or post prefixes store the trimmed URL under Site and set
                // showInfo. Two other prefixes set showMaps or showFriends instead, and any other
                // link sets nothing.
                if (intent.getData().toString().startsWith("https://www.company.example/blog")
                        || intent.getData().toString().startsWith("https://www.company.example/post")
                        || intent.getData().toString().startsWith("https://pages.company.example/website/blog")
                        || intent.getData().toString().startsWith("https://pages.company.example/website/post")) {
                    editor.putString("Site",intent.getData().toString().trim());
                    editor.apply();
                    editor.putBoolean("showInfo", true);
                    editor.commit();
                    finish();
                } else if (intent.getData().toString().startsWith("https://www.company.example/business")) {
                    editor.putBoolean("showMaps", true);
                    editor.commit();
                    finish();
                } else if (intent.getData().toString().startsWith("https://www.company.example/steuer")) {
                    editor.putBoolean("showFriends", true);
                    editor.commit();
                    finish();
                }

            }
        }


        // The thread is started on every path, including those that called finish above.
        splashThread.start();
    }

    public void skipSplash(View view){
        // Wakes the waiting thread so the main activity opens without the full delay.
        wakeSplashThread();
    }

}
