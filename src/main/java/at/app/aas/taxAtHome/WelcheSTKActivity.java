/*
 * Runs a step-by-step onboarding questionnaire in one scroll view. Each answer handler marks its
 * button selected and the other unselected, logs an analytics event, and shows the next step
 * layout while hiding every step listed after it in the onboarding_layout array. It then posts a
 * delayed scroll to the bottom. Answers are stored in default preferences (the country under
 * "locale") and in ItemRepository (occupation and a complexity value of 0 to 2). The screen ends
 * with setResult code 75 and an int "extra": a year from a year button, or 0 on back, up, or when
 * the calling activity's class name contains "ANVStepBy".
 */
package at.app.aas.taxAtHome;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import model.Suggestion;
import app.tax.list.HighlightingArrayAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import analytics.AnalyticsTracker;
import report.ItemRepository;
import report.LocaleContextWrapper;

public class WelcheSTKActivity extends AppCompatActivity {

    private SharedPreferences preferences;
    /**
     * One editor is kept for every preference write; each put is followed by apply to commit it.
     */
    private SharedPreferences.Editor preferencesEditor;
    private AnalyticsTracker analytics;
    /**
     * Ordered step layout ids from R.array.onboarding_layout; this order decides which steps count
     * as "after" a shown step.
     */
    private TypedArray layouts;
    ScrollView scrollView;
    private ItemRepository dataStore;
    private List<Suggestion> jobs;
    private MultiAutoCompleteTextView jobInput;
    /**
     * Occupation loaded from the repository in onCreate and replaced in jobDone; while it is
     * empty, focusing the input opens the suggestion list.
     */
    private String savedJob;

    /**
     * Wraps the base context before the activity attaches, so every resource lookup of this
     * activity goes through the wrapped context.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleContextWrapper.wrap(base));
    }

    /**
     * Runs when focus is gained and also when it is lost, since hasFocus is not checked.
     */
    private void onJobInputFocusChanged(View view, boolean hasFocus) {
        if (savedJob.isEmpty()) {
            jobInput.showDropDown();
        }
    }

    /**
     * Each name is trimmed and used for both text fields, with its array index as the third
     * argument. For example, " Lehrer " at index 3 gives Suggestion("Lehrer", "Lehrer", 3). A null
     * array gives an empty list.
     */
    private List<Suggestion> createJobList(String[] jobNames) {
        List<Suggestion> jobs = new ArrayList<>();
        if (jobNames != null) {
            for (int i = 0; i < jobNames.length; i++) {
                jobs.add(new Suggestion(jobNames[i].trim(), jobNames[i].trim(), i));
            }
        }
        return jobs;
    }

    private void setButtonSelected(int buttonId) {
        Button button = findViewById(buttonId);
        button.setBackground(getDrawable(R.drawable.answer_background));
        button.setTextColor(ContextCompat.getColor(this, R.color.white));
    }

    private void setButtonUnselected(int buttonId) {
        Button button = findViewById(buttonId);
        button.setBackground(getDrawable(R.drawable.text_button_border));
        button.setTextColor(ContextCompat.getColor(this, R.color.fertigTXT));
    }

    /**
     * Builds a German locale for the given country (for example "AT" gives de_AT) and makes it the
     * JVM default before applying it to the configuration.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private void updateLocaleConfiguration(String country) {
        Locale locale = new Locale("de", country);
        Locale.setDefault(locale);

        Configuration config = getResources().getConfiguration();
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        createConfigurationContext(config);
    }

    /**
     * Path for all API levels: it writes the deprecated locale field and pushes the configuration
     * into this activity's Resources, so later string lookups use the new locale.
     */
    @SuppressWarnings("deprecation")
    private void updateLocaleResources(String country) {
        Locale locale = new Locale("de", country);
        Locale.setDefault(locale);
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        config.setLayoutDirection(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    // Shows the given step and hides every step listed after it
    private void showOnboardingLayout(int layoutId) {
        RelativeLayout layout = findViewById(layoutId);
        layout.setVisibility(View.VISIBLE);
        // Because indexOfLayout returns the position after layoutId, the loop starts at the next
        // step. For array [F1, F2, F3], showing F2 gives startIndex 2 and hides only F3. An id not
        // in the array gives the length, and nothing is hidden.
        int startIndex = indexOfLayout(layouts, layoutId);
        for (int i = startIndex; i < layouts.length(); i++) {
            RelativeLayout nextLayout = findViewById(layouts.getResourceId(i, 0));
            // An id may have no view in this content layout; findViewById then returns null and
            // the step is skipped.
            if (nextLayout != null) nextLayout.setVisibility(View.GONE);
        }
    }

    // Index after the given layout in the array, or the array length if it is not listed
    private int indexOfLayout(TypedArray layouts, int layoutId) {
        int i = 0;
        for (int index = 0; index < layouts.length(); index++) {
            // i and index advance together, so i always equals the current position. An entry that
            // is not a resource reference reads as 0 and is not matched by a generated view id.
            if (layoutId == layouts.getResourceId(i, 0)) return i + 1;
            i++;
        }
        return layouts.length();
    }

    private boolean containsJob(List<Suggestion> jobs, String jobName) {
        for (Suggestion job : jobs) {
            // The comparison is exact and case-sensitive, and the input is not trimmed. For
            // example, "Lehrer " does not match the suggestion "Lehrer".
            if (jobName.equals(job.getName())) return true;
        }
        return false;
    }

    private void finishWithDefaultResult() {
        Intent result = new Intent();
        // Uses the same result code as finishWithYear. The caller can tell this exit apart only by
        // the extra being 0 instead of a year.
        result.putExtra("extra", 0);
        setResult(75, result);
        finish();
    }

    private Locale getLocale(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and above, the first entry of the locale list is taken as the primary
            // locale.
            return context.getResources().getConfiguration().getLocales().get(0);
        } else {
            return context.getResources().getConfiguration().locale;
        }
    }

    public void setAppLocale(String country) {
        // On API 24 and above, both update paths run. Below that, only the Resources update is
        // applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            updateLocaleConfiguration(country);
        }
        updateLocaleResources(country);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welche_steuererklaerung);

        Toolbar toolbar = findViewById(R.id.add_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.action_welche_steuer2));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor = preferences.edit();
        String country = getLocale(this).getCountry();
        // The first run is detected by the "setLocal" marker rather than by "locale". A country
        // chosen later through at_stk or de_stk is therefore never reset here. A device country of
        // "DE" is kept; anything else becomes "AT".
        if (!preferences.contains("setLocal")) {
            if (country.equals("DE")) {
                preferencesEditor.putString("locale", country);
            } else {
                preferencesEditor.putString("locale", "AT");
            }
            preferencesEditor.apply();
            preferencesEditor.putString("setLocal", "isSet");
            preferencesEditor.apply();
        }

        scrollView = findViewById(R.id.xml_SV);
        // Written as false each time this screen is created.
        preferencesEditor.putBoolean("welche_steuer", false);
        preferencesEditor.apply();
        dataStore = new ItemRepository(this);
        analytics = new AnalyticsTracker(this);
        layouts = getResources().obtainTypedArray(R.array.onboarding_layout);

        // Initialize AutoCompleteTextView
        savedJob = dataStore.getOccupation();
        jobs = createJobList(getResources().getStringArray(R.array.jobs_sorted));
        HighlightingArrayAdapter adapter = new HighlightingArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, 0, jobs);

        jobInput = findViewById(R.id.subject);
        jobInput.setAdapter(adapter);
        // Tokens are separated by spaces, so suggestions are filtered on the word under the
        // cursor. For example, in "Bau Ing" with the cursor at 7, the start walks back to 4 and
        // the token is "Ing". jobDone still checks the whole field text.
        jobInput.setTokenizer(new MultiAutoCompleteTextView.Tokenizer() {
            @Override
            public int findTokenStart(CharSequence text, int cursor) {
                int i = cursor;
                while (i > 0 && text.charAt(i - 1) != ' ') i--;
                return i;
            }

            @Override
            public int findTokenEnd(CharSequence text, int cursor) {
                int i = cursor;
                int len = text.length();
                while (i < len) {
                    if (text.charAt(i) == ' ') return i;
                    i++;
                }
                return len;
            }

            @Override
            public CharSequence terminateToken(CharSequence text) {
                return text;
            }
        });
        jobInput.setOnFocusChangeListener(this::onJobInputFocusChanged);
        jobInput.setText(savedJob);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow ends the screen the same way as back, with extra 0.
        if (item.getItemId() == android.R.id.home) {
            finishWithDefaultResult();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finishWithDefaultResult();
    }

    /**
     * Reads the stored country, defaulting to "AT". For "DE" the j2017 button is hidden before the
     * year step is shown.
     */
    void continueOnboarding() {
        String country = preferences.getString("locale", "AT");
        Objects.requireNonNull(country);
        if (country.equals("DE")) {
            findViewById(R.id.j2017).setVisibility(View.GONE);
        }

        showOnboardingLayout(R.id.onboard_F12);
        // The short delay lets the layout pass after the visibility change run first, so
        // fullScroll reaches the newly shown step.
        scrollView.postDelayed(this::scrollToYearChoice, 100);
    }

    /**
     * Each handler passes the year one above the number in its name. For example, j2019 returns
     * 2019 + 1 = 2020 as the extra.
     */
    public void j2017(View view) { finishWithYear(2018); }
    public void j2018(View view) { finishWithYear(2019); }
    public void j2019(View view) { finishWithYear(2020); }
    public void j2020(View view) { finishWithYear(2021); }
    public void j2021(View view) { finishWithYear(2022); }

    void finishWithYear(int year) {
        // The year is appended to the event name, for example "click_year_stk_start_2020".
        analytics.logEvent("click_year_stk_start_" + year, "Onboarding");
        Intent result = new Intent();
        result.putExtra("extra", year);
        setResult(75, result);
        finish();
    }

    /**
     * Both the yes and no answers reveal step F1. They differ only in the event name and the
     * scroll callback.
     */
    public void ja_stk(View view) {
        setButtonSelected(R.id.B001);
        setButtonUnselected(R.id.B002);
        analytics.logEvent("click_JA_STK_Gemacht", "Onboarding");
        showOnboardingLayout(R.id.onboard_F1);
        scrollView.postDelayed(this::scrollToJaStk, 250);
    }

    public void nein_stk(View view) {
        setButtonSelected(R.id.B002);
        setButtonUnselected(R.id.B001);
        analytics.logEvent("click_NEIN_STK_Gemacht", "Onboarding");
        showOnboardingLayout(R.id.onboard_F1);
        scrollView.postDelayed(this::scrollAfterNeinStk, 250);
    }

    /**
     * The country is stored and applied to the locale before the next step is shown. AT leads to
     * step F2, while de_stk leads to F_DE.
     */
    public void at_stk(View view) {
        preferencesEditor.putString("locale", "AT");
        preferencesEditor.apply();
        setAppLocale("AT");
        setButtonSelected(R.id.B01);
        setButtonUnselected(R.id.B02);
        analytics.logEvent("click_AT", "Onboarding");
        showOnboardingLayout(R.id.onboard_F2);
        scrollView.postDelayed(this::scrollToAtStk, 250);
    }

    public void de_stk(View view) {
        preferencesEditor.putString("locale", "DE");
        preferencesEditor.apply();
        setAppLocale("DE");
        setButtonSelected(R.id.B02);
        setButtonUnselected(R.id.B01);
        analytics.logEvent("click_DE", "Onboarding");
        showOnboardingLayout(R.id.onboard_F_DE);
        scrollView.postDelayed(this::scrollToDeStk, 250);
    }

    /**
     * getCallingActivity must be non-null, so this screen must be started for a result or
     * requireNonNull throws. Callers whose class name contains "ANVStepBy" get extra 0; every
     * other caller moves on to the year choice.
     */
    public void tutorialStart(View view) {
        analytics.logEvent("click_onboarding_done_0", "Onboarding");
        if (Objects.requireNonNull(getCallingActivity()).getClassName().contains("ANVStepBy")) {
            finishWithDefaultResult();
        } else {
            continueOnboarding();
        }
    }

    public void angestellt(View view) {
        setButtonSelected(R.id.B11);
        setButtonUnselected(R.id.B12);
        analytics.logEvent("click_Angestellt", "Onboarding");
        showOnboardingLayout(R.id.onboard_F3);
        scrollView.postDelayed(this::scrollToEmployed, 250);
    }

    public void selbststaendig(View view) {
        setButtonSelected(R.id.B12);
        setButtonUnselected(R.id.B11);
        analytics.logEvent("click_Selbstständig", "Onboarding");
        // F3 is hidden directly, whatever its array position, because showOnboardingLayout hides
        // only the steps listed after F4.
        findViewById(R.id.onboard_F3).setVisibility(View.GONE);
        showOnboardingLayout(R.id.onboard_F4);
        scrollView.postDelayed(this::scrollAfterSelfEmployed, 250);
        dataStore.setComplexity(2);
    }

    /**
     * Reads the same R.id.subject view as jobInput.
     */
    public void jobDone(View view) {
        analytics.logEvent("click_set_job", "Onboarding");
        EditText input = findViewById(R.id.subject);
        String userInput = input.getText().toString();
        if (containsJob(jobs, userInput)) {
            savedJob = userInput;
            dataStore.setOccupation(userInput);
            setButtonSelected(R.id.Bjob);
            // These steps do the same as showOnboardingLayout(R.id.onboard_F5): show F5 and hide
            // each step listed after it.
            findViewById(R.id.onboard_F5).setVisibility(View.VISIBLE);
            int startIndex = indexOfLayout(layouts, R.id.onboard_F5);
            for (int i = startIndex; i < layouts.length(); i++) {
                RelativeLayout nextLayout = findViewById(layouts.getResourceId(i, 0));
                if (nextLayout != null) nextLayout.setVisibility(View.GONE);
            }
            scrollView.postDelayed(this::scrollAfterJobDone, 250);
        } else {
            // On a miss the field is cleared and a toast asks the user to pick a listed
            // occupation, so nothing is stored.
            input.setText("");
            Toast.makeText(this, "Bitte wähle deinen Beruf aus oder einen verwandten Beruf.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Selects B22 and hides F6 directly before revealing F7. mehrAls730 does the opposite and
     * reveals F6.
     */
    public void wenigerAls730(View view) {
        setButtonSelected(R.id.B22);
        setButtonUnselected(R.id.B21);
        analytics.logEvent("click_unter730", "Onboarding");
        findViewById(R.id.onboard_F6).setVisibility(View.GONE);
        showOnboardingLayout(R.id.onboard_F7);
        scrollView.postDelayed(this::scrollAfterUnder730, 100);
    }

    public void mehrAls730(View view) {
        setButtonSelected(R.id.B21);
        setButtonUnselected(R.id.B22);
        analytics.logEvent("click_mehr730", "Onboarding");
        showOnboardingLayout(R.id.onboard_F6);
        scrollView.postDelayed(this::scrollAfterOver730, 100);
        // Each answer handler passes its own complexity value to setComplexity, with no comparison
        // against an earlier value here.
        dataStore.setComplexity(2);
    }

    public void keinNebenjob(View view) {
        setButtonSelected(R.id.B32);
        setButtonUnselected(R.id.B31);
        analytics.logEvent("click_kein_Nebenjob", "Onboarding");
        findViewById(R.id.onboard_F8).setVisibility(View.GONE);
        showOnboardingLayout(R.id.onboard_F9);

        // The visibility of B56 is set again on every call from the stored country: shown for
        // "DE", hidden for anything else.
        String country = preferences.getString("locale", "AT");
        Objects.requireNonNull(country);
        if (country.equals("DE")) {
            findViewById(R.id.B56).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.B56).setVisibility(View.GONE);
        }
        scrollView.postDelayed(this::scrollAfterNoSideJob, 100);
    }

    public void nebenjob(View view) {
        setButtonSelected(R.id.B31);
        setButtonUnselected(R.id.B32);
        analytics.logEvent("click_Nebenjob", "Onboarding");
        showOnboardingLayout(R.id.onboard_F8);
        scrollView.postDelayed(this::scrollAfterSideJob, 100);
        // A side job records complexity 1; no side job records none.
        dataStore.setComplexity(1);
    }

    public void keineLeistung(View view) {
        // All seven benefit buttons are cleared and then the pressed view is selected, so this
        // handler and leistung can be wired to any of B50 to B56.
        setButtonUnselected(R.id.B50);
        setButtonUnselected(R.id.B51);
        setButtonUnselected(R.id.B52);
        setButtonUnselected(R.id.B53);
        setButtonUnselected(R.id.B54);
        setButtonUnselected(R.id.B55);
        setButtonUnselected(R.id.B56);
        setButtonSelected(view.getId());

        analytics.logEvent("click_keine_Leistungen", "Onboarding");
        findViewById(R.id.onboard_F10).setVisibility(View.GONE);
        showOnboardingLayout(R.id.onboard_F11);
        scrollView.postDelayed(this::scrollAfterNoBenefit, 100);
        // Choosing no benefit records complexity 0 and jumps to step F11, hiding F10.
        dataStore.setComplexity(0);
    }

    public void leistung(View view) {
        setButtonUnselected(R.id.B50);
        setButtonUnselected(R.id.B51);
        setButtonUnselected(R.id.B52);
        setButtonUnselected(R.id.B53);
        setButtonUnselected(R.id.B54);
        setButtonUnselected(R.id.B55);
        setButtonUnselected(R.id.B56);
        setButtonSelected(view.getId());

        analytics.logEvent("click_weitere_Leistung", "Onboarding");
        showOnboardingLayout(R.id.onboard_F10);
        scrollView.postDelayed(this::scrollAfterBenefit, 100);
        // A benefit records complexity 1 and opens step F10 for follow-up questions.
        dataStore.setComplexity(1);
    }

    public void taxbilly(View view) {
        // Tries the store app's URI scheme first. If no activity handles it, the https store page
        // is opened instead. An exception from that second start is not caught.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=at.app.aas.taxBilly")));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=at.app.aas.taxBilly")));
        }
    }

    /**
     * Behaves like tutorialStart but logs suffix 2. finish() does not return from this method, so
     * setComplexity(2) still runs after it.
     */
    public void steuerberaterSuchen(View view) {
        analytics.logEvent("click_onboarding_done_2", "Onboarding");
        if (Objects.requireNonNull(getCallingActivity()).getClassName().contains("ANVStepBy")) {
            finishWithDefaultResult();
            dataStore.setComplexity(2);
        } else {
            continueOnboarding();
        }
    }

    /**
     * Each scroll helper below does the same fullScroll to the bottom. The separate names only tie
     * each posted callback to the handler that schedules it.
     */
    private void scrollToEmployed() {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    private void scrollToAtStk() {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    private void scrollToDeStk() {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    private void scrollToJaStk() {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    private void scrollAfterJobDone() {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    private void scrollAfterNoSideJob() {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    private void scrollAfterNoBenefit() {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    private void scrollAfterBenefit() {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    private void scrollAfterOver730() {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    private void scrollAfterSideJob() {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    private void scrollAfterNeinStk() {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    private void scrollAfterSelfEmployed() {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * Posted by continueOnboarding after 100 ms, once the year step F12 is visible.
     */
    private void scrollToYearChoice() {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * Posted by wenigerAls730 after 100 ms, once step F7 is visible.
     */
    private void scrollAfterUnder730() {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }
}
