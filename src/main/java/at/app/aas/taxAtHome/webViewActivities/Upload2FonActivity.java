/*
 * Guides the user through filing one year's tax return on the tax portal, shown in a WebView, with
 * a help line stepped through by arrow buttons. onCreate reads the TaxData record from the intent
 * and builds the full ordered list of help lines from its flags, field codes and amounts. The help
 * starts once the portal's login page begins loading. goOn and goBack then move an index through
 * that list and update the action bar title on page-announcement lines. Leaving through back or up
 * is decided by the current URL: the activity cancels, marks the return as submitted and saves it,
 * or asks the user to log out first.
 */
package at.app.aas.taxAtHome.webViewActivities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import at.app.aas.taxAtHome.R;

import app.tax.TaxData;

import report.ItemRepository;
import report.LocaleContextWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

/**
 * Holds the WebView, the help list and the TaxData record for one session; the record is passed
 * back as the "SteuerAPI" extra of the activity result.
 */
public class Upload2FonActivity extends AppCompatActivity {
    WebView webView;
    /**
     * Filled once by buildHelpTexts in onCreate and only read afterwards; its order is the order
     * in which the user walks the portal's pages.
     */
    ArrayList<String> helpTexts;
    /**
     * Stays false until a login page starts loading, so the arrow buttons do nothing before then.
     */
    boolean helpActive = false;
    /**
     * Index into helpTexts, kept between 0 and helpTexts.size(); at size() it points past the last
     * line, and the help view keeps the last text shown.
     */
    int helpPosition;
    TaxData steuerApi;
    TextView helpView;
    ActionBar ab;
    ItemRepository dataSaver;
    /**
     * URL of the last page start handled, so a repeated start of the same URL does not reset the
     * help position.
     */
    String lastUrl;


    /**
     * Appends lines page by page (personal data, general data, income-related costs, extraordinary
     * burdens, special expenses, children, summary), adding a line only when the matching TaxData
     * flag is set or a field amount is positive.
     */
    private void buildHelpTexts() {
        helpTexts = new ArrayList<>();

        helpTexts.add("Mit jedem Klick auf die Pfeile wirst du weiter durch die Erklärung geführt. Weiter mit >.");

        // The first line has no page title; the help starts at index 0 on it when the login page
        // loads.
        helpTexts.add(String.format("Steuererklärung für das Jahr %s, Bearbeiten anklicken", steuerApi.getYear()));
        helpTexts.add("Bitte alle Karten durchgehen, wir helfen dir in jedem Menü weiter!");

        helpTexts.add("Du befindest dich auf der Seite: Persönlichen Daten.");
        helpTexts.add("Überprüfe deine persönlichen Daten.");
        helpTexts.add("Speichern und weiter mit Allgemeine Daten.");

        helpTexts.add("Du befindest dich auf der Seite: Allgemeine Daten.");
        helpTexts.add("Anzahl der Arbeitgeberinnen, Arbeitgeber und Pensionsstellen angeben.");

        if (steuerApi.hasFamilyBonus()) {
            helpTexts.add("Familienbonus Plus überprüfen und anhaken.");
            helpTexts.add("Das ist wichtig wenn du von der Arbeitgeber den Familienbonus bekommen hast.");
        }

        if (steuerApi.isSoleEarner()) {
            helpTexts.add("Alleinverdienerabsetzbetrag überprüfen und anhaken.");
            helpTexts.add("Anzahl der Kinder eingeben");
        }

        if (steuerApi.isSingleParent()) {
            helpTexts.add("Alleinerzieherabsetzbetrag überprüfen und anhaken.");
            helpTexts.add("Anzahl der Kinder eingeben");
        }

        if (steuerApi.isLowEarner()) {
            helpTexts.add("Meine PartnerIn verdient weniger als 6.000 EUR anhaken.");
        }

        if (steuerApi.isPension()) {
            helpTexts.add("Erhöhter Pensionistenabsetzbetrag überprüfen und anhaken.");
        }

        // getChildCount is a String, so a value that is not a whole number makes parseInt throw
        // here and onCreate fails.
        if (Integer.parseInt(steuerApi.getChildCount()) > 2) {
            helpTexts.add("Mehrkindzuschlag überprüfen und anhaken.");
        }

        helpTexts.add("Speichern und weiter mit Werbungskosten.");

        helpTexts.add("Du befindest dich auf der Seite: Werbungskosten.");

        if (steuerApi.isCommuter()) {
            // A comma decimal, e.g. 12.5 becomes "12,50", like the field amounts.
            helpTexts.add("Pendlerpauschale Nummer 718 " + String.format(Locale.GERMAN, "%.2f", steuerApi.getTravelAmount()));
            helpTexts.add("Pendlereuro Nummer 916 " + String.format(Locale.GERMAN, "%.2f", steuerApi.getCommuterAmount()));
        }

        helpTexts.add("Gib deinen Beruf an.");

        // Code lists depend on the year: 2021 and later use wk_2021, and every earlier year uses
        // wk_2014.
        if (steuerApi.getYear() > 2020) {
            helpTexts.addAll(buildAmountEntries(steuerApi, R.array.wk_2021,
                    "Keine Einträge. Speichern und weiter zu Außergewöhnliche Belastungen.",
                    "Keine weiteren Einträge. Speichern und weiter zu Außergewöhnliche Belastungen."));
        } else {
            helpTexts.addAll(buildAmountEntries(steuerApi, R.array.wk_2014,
                    "Keine Einträge. Speichern und weiter zu Außergewöhnliche Belastungen.",
                    "Keine weiteren Einträge. Speichern und weiter zu Außergewöhnliche Belastungen."));
        }


        helpTexts.add("Du befindest dich auf der Seite: Außergewöhnliche Belastungen.");
        // Built before the general burden lines because its size decides which closing text the
        // general lines get and whether the disability page appears at all.
        ArrayList<String> disabilityHelpTexts = buildAmountEntries(steuerApi, R.array.b_agb_2014,
                "Keine Einträge. Details überprüfen dann speichern und weiter zu Sonderausgaben.",
                "Keine weiteren Einträge. Details überprüfen dann speichern und weiter zu Sonderausgaben.");

        // disabilityHelpTexts always ends with a closing line, so a size above 1 means at least one
        // disability amount. Only then is the disability page announced and its lines placed after
        // the general ones.
        if (disabilityHelpTexts.size() > 1) {
            helpTexts.addAll(buildAmountEntries(steuerApi, R.array.agb_2014,
                    "Keine Einträge. Speichern und weiter zu Außergew. Belastungen bei Behinderung.",
                    "Keine weiteren Einträge. Speichern und weiter zu Außergew. Belastungen bei Behinderung."));
            helpTexts.add("Du befindest dich auf der Seite: Außergew. Belastungen bei Behinderung.");
            helpTexts.addAll(disabilityHelpTexts);
        } else {
            helpTexts.addAll(buildAmountEntries(steuerApi, R.array.agb_2014,
                    "Keine Einträge. Speichern (gegebenenfalls außergew. Belastungen bei Behinderung überspringen) und weiter zu Sonderausgaben.",
                    "Keine weiteren Einträge. Speichern (gegebenenfalls außergew. Belastungen bei Behinderung überspringen) und weiter zu Sonderausgaben."));
        }

        helpTexts.add("Du befindest dich auf der Seite: Sonderausgaben.");


        // With at least one child, the special-expense closing line points on to the children
        // page; otherwise it tells the user to skip children and international.
        if (Integer.parseInt(steuerApi.getChildCount()) > 0) {
            if (steuerApi.getYear() >= 2017) {
                // Passing null closing texts adds only amount lines, so the single closing line
                // for the page comes from the subsection list that follows.
                helpTexts.addAll(buildAmountEntries(steuerApi, R.array.soa_2017, null, null));
                helpTexts.addAll(buildSubsectionEntries(steuerApi, R.array.b_soa_2017,
                        "Keine Einträge. Speichern und weiter zu Kinder.",
                        "Keine weiteren Einträge. Speichern und weiter zu Kinder."));
            } else if (steuerApi.getYear() == 2016) {
                helpTexts.addAll(buildAmountEntries(steuerApi, R.array.soa_2016,
                        "Keine Einträge. Speichern und weiter zu Kinder.",
                        "Keine weiteren Einträge. Speichern und weiter zu Kinder."));
            } else if (steuerApi.getYear() == 2015 || steuerApi.getYear() == 2014) {
                helpTexts.addAll(buildAmountEntries(steuerApi, R.array.soa_2014,
                        "Keine Einträge. Speichern und weiter zu Kinder.",
                        "Keine weiteren Einträge. Speichern und weiter zu Kinder."));
            }

            helpTexts.add("Du befindest dich auf der Seite: Kinder.");
            helpTexts.add("Gib hier für jedes deiner Kinder die Daten an.");
            if (steuerApi.hasFamilyBonus()) {
                helpTexts.add("Familienbonus Plus angeben.");
                helpTexts.add("Das musst du auch machen, wenn du den Familienbonus von der ArbeitgeberIn bekommst.");
            }
            if (steuerApi.hasMaintenance()){
                helpTexts.add("Unterhaltsabsetzbetrag angeben.");
            }
            helpTexts.add("Speichern (International überspringen) und weiter zur Zusammenfassung.");

        } else {
            // For years before 2014 neither branch matches, so the special-expense page gets only
            // its announcement line.
            if (steuerApi.getYear() >= 2017) {
                helpTexts.addAll(buildAmountEntries(steuerApi, R.array.soa_2017, null, null));
                helpTexts.addAll(buildSubsectionEntries(steuerApi, R.array.b_soa_2017,
                        "Keine Einträge. Speichern (Kinder und International überspringen) und weiter zur Zusammenfassung.",
                        "Keine weiteren Einträge. Speichern (Kinder und International überspringen) und weiter zur Zusammenfassung."));
            } else if (steuerApi.getYear() == 2016) {
                helpTexts.addAll(buildAmountEntries(steuerApi, R.array.soa_2016,
                        "Keine Einträge. Speichern (Kinder und International überspringen) und weiter zur Zusammenfassung.",
                        "Keine weiteren Einträge. Speichern (Kinder und International überspringen) und weiter zur Zusammenfassung."));
            } else if (steuerApi.getYear() == 2015 || steuerApi.getYear() == 2014) {
                helpTexts.addAll(buildAmountEntries(steuerApi, R.array.soa_2014,
                        "Keine Einträge. Speichern (Kinder und International überspringen) und weiter zur Zusammenfassung.",
                        "Keine weiteren Einträge. Speichern (Kinder und International überspringen) und weiter zur Zusammenfassung."));
            }
        }

        helpTexts.add("Du befindest dich auf der Seite: Zusammenfassung.");
        helpTexts.add("Mit Klick auf Vorberechnung wird deine voraussichtliche Erstattung berechnet.");
        helpTexts.add("Überprüfe nochmals die Daten deiner Steuererklärung.");
        helpTexts.add("Falls die Daten korrekt sind, kannst die Erklärung senden.");
        // The list ends on the finished message, which is the last text goOn can show.
        helpTexts.add("Fertig, du hast deine Steuererklärung erledigt. Bitte Abmelden.");
        helpTexts.add("Fertig, du hast deine Steuererklärung erledigt. Bitte Abmelden.");
    }

    @SuppressLint("DefaultLocale")
    @SuppressWarnings("ConstantConditions")
    private void leaveUpload() {
        // The null check comes first because getUrl can return null before any page has loaded,
        // and equals or contains on it would throw. Here the user leaves without submitting, so
        // the record goes back unchanged with RESULT_CANCELED.
        if (webView.getUrl() == null || webView.getUrl().equals("https://finanzonline.bmf.gv.at/fon/") ||
                webView.getUrl().contains("https://www.handy-signatur.at/mobile/https-security-layer-request/")){
            Intent intent = new Intent();
            intent.putExtra("SteuerAPI", steuerApi);
            setResult(RESULT_CANCELED, intent);
            finish();
        } else if(webView.getUrl().contains("https://finanzonline.bmf.gv.at/fon/logout.do") ||
                webView.getUrl().contains("https://finanzonline.bmf.gv.at/fon/login.do")){
            // One preference key per tax year, for example "steuererklaerung.2021"; the counter
            // below is only changed when that key is not set to true.
            String key = String.format("steuererklaerung.%d", steuerApi.getYear());
            SharedPreferences readConfig = PreferenceManager.getDefaultSharedPreferences(this);
            if (!readConfig.getBoolean(key, false)) {
                int invited = readConfig.getInt("invited_friends_count", 0);
                SharedPreferences.Editor writeConfig = readConfig.edit();
                writeConfig.putInt("invited_friends_count", invited - 9);
                writeConfig.apply();
            }
            steuerApi.setStatus(2);
            steuerApi.setSubmitted(true);
            dataSaver.updateRecord(steuerApi);
            Intent intent = new Intent();
            intent.putExtra("SteuerAPI", steuerApi);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // On any other portal page the activity stays open and only shows a toast; the user
            // must log out before back or up can close it.
            Log.d("WEB-VIEW", webView.getUrl());
            Toast.makeText(this, this.getString(R.string.upload_logout_info), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * For each code in the resource array, in array order, looks up its position in getFieldCodes
     * and uses the amount at the same position. For example, with codes {"718","724"}, amounts
     * {12.5, 0.0} and an array of {"724","718"}, only "Bei Nummer 718 den Betrag 12,50 EUR
     * eingeben" is added, followed by moreText. getFieldAmounts must be at least as long as
     * getFieldCodes.
     */
    private ArrayList<String> buildAmountEntries(TaxData steuerApi, int arrayName, String noMoreText, String moreText) {
        ArrayList<String> helpText = new ArrayList<>();

        String[] elements = getResources().getStringArray(arrayName);

        for (String entry : elements) {
            // indexOf returns the first match, so if a code appears twice among the field codes,
            // only its first amount is used.
            int index = Arrays.asList(steuerApi.getFieldCodes()).indexOf(entry);
            // Zero and negative amounts are skipped, so a code with no amount produces no line.
            if (index > -1 && steuerApi.getFieldAmounts()[index] > 0.0) {
                helpText.add("Bei Nummer " + entry + " den Betrag " + String.format(Locale.GERMAN, "%.2f", steuerApi.getFieldAmounts()[index]) + " EUR eingeben");
            }
        }
        // The closing line is added only when both texts are given: noMoreText when no amount line
        // was added, moreText otherwise. With either text null, the list can be empty.
        if (noMoreText != null && moreText != null) {
            if (helpText.isEmpty()) {
                helpText.add(noMoreText);
            } else {
                helpText.add(moreText);
            }
        }
        return helpText;
    }

    /**
     * Like buildAmountEntries, but each resource entry is "code:label"; the code is matched and
     * only the label after the first ':' is shown. An entry whose code matches a field code must
     * contain a ':', or details[1] throws.
     */
    private ArrayList<String> buildSubsectionEntries(TaxData steuerApi, int arrayName, String noMoreText, String moreText) {
        ArrayList<String> helpText = new ArrayList<>();

        String[] elements = getResources().getStringArray(arrayName);

        for (String entry : elements) {
            // A code with no ':' still matches on details[0], which is the whole entry.
            String[] details = entry.split(":");
            int index = Arrays.asList(steuerApi.getFieldCodes()).indexOf(details[0]);
            if (index > -1 && steuerApi.getFieldAmounts()[index] > 0.0) {
                helpText.add("Unter " + details[1] + " den Betrag " + String.format(Locale.GERMAN, "%.2f", steuerApi.getFieldAmounts()[index]) + " EUR überprüfen");
            }
        }
        if (noMoreText != null && moreText != null) {
            if (helpText.isEmpty()) {
                helpText.add(noMoreText);
            } else {
                helpText.add(moreText);
            }
        }
        return helpText;
    }

    /**
     * Shows s in the help view. Only the exact page-announcement strings from buildHelpTexts also
     * change the action bar title, so editing one of those strings in one place but not the other
     * leaves the title unchanged.
     */
    private void updateTitleForPage(String s) {
        if (s != null) {
            helpView.setText(s);
            if (s.equals("Du befindest dich auf der Seite: Persönlichen Daten.")) {
                if (ab != null)
                    ab.setTitle("Persönlichen Daten");
            }
            if (s.equals("Du befindest dich auf der Seite: Allgemeine Daten.")) {
                if (ab != null)
                    ab.setTitle("Allgemeine Daten");
            }
            if (s.equals("Du befindest dich auf der Seite: Werbungskosten.")) {
                if (ab != null)
                    ab.setTitle("Werbungskosten");
            }
            if (s.equals("Du befindest dich auf der Seite: Außergewöhnliche Belastungen.")) {
                if (ab != null)
                    ab.setTitle("Außergewöhnliche Belastungen");
            }
            if (s.equals("Du befindest dich auf der Seite: Außergew. Belastungen bei Behinderung.")) {
                if (ab != null)
                    ab.setTitle("AgB bei Behinderung");
            }
            if (s.equals("Du befindest dich auf der Seite: Sonderausgaben.")) {
                if (ab != null)
                    ab.setTitle("Sonderausgaben");
            }
            if (s.equals("Du befindest dich auf der Seite: Kinder.")) {
                if (ab != null)
                    ab.setTitle("Kinder");
            }
            if (s.equals("Du befindest dich auf der Seite: Zusammenfassung.")) {
                if (ab != null)
                    ab.setTitle("Zusammenfassung");
            }
        }
    }


    /**
     * Bound to the back-arrow view; it does nothing until help is active.
     */
    public void goBack(View view) {
        if (helpActive) {
            if (helpPosition > 0) {
                helpPosition -= 1;
            }
            // Moving back to index 0 changes only the position: the help view keeps its text, and
            // the first line is shown again only by a new login page start.
            if (helpPosition > 0) {
                updateTitleForPage(helpTexts.get(helpPosition));
            }
        }
    }

    /**
     * Bound to the forward-arrow view; each press advances one line.
     */
    public void goOn(View view) {
        if (helpActive) {
            // Position can reach helpTexts.size(), one past the last line. The check below then
            // skips the update, and a later goBack shows the last line again.
            if (helpPosition < helpTexts.size()) {
                helpPosition += 1;
            }
            if (helpTexts.size() > helpPosition) {
                updateTitleForPage(helpTexts.get(helpPosition));
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview_with_help);
        Intent intent = getIntent();
        // Without the extra there is no record to guide or save, so the activity finishes at once
        // and returns before any view or field is set up.
        if (getIntent().hasExtra("SteuerAPI")) {
            Bundle bundle = intent.getExtras();

            Objects.requireNonNull(bundle);
            steuerApi = bundle.getParcelable("SteuerAPI");
        } else {
            finish();
            return;
        }

        Toolbar mToolbar = findViewById(R.id.add_toolbar);
        setSupportActionBar(mToolbar);

        ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(String.format("Erklärung %s", steuerApi.getYear()));
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // dataSaver is created before any exit path that calls updateRecord on it.
        dataSaver = new ItemRepository(this);

        // Must run after steuerApi is read, because every line and branch reads from it; it also
        // runs before the WebView's callbacks can read helpTexts.
        buildHelpTexts();

        webView = findViewById(R.id.webView);
        // Always starts at the portal's start page; closing from that page counts as cancelling in
        // leaveUpload.
        webView.loadUrl("https://finanzonline.bmf.gv.at/fon/");

        helpView = findViewById(R.id.tv_help);

        // JavaScript and DOM storage are enabled, and zoom support is turned off.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i("Website++Started", url);
                // Start the guided help once the login page is reached
                if (!url.equals(lastUrl)) {
                    // Both login prefixes restart the help at its first line, so logging in again
                    // starts the walkthrough from the beginning.
                    lastUrl = url;
                    if (url.startsWith("https://finanzonline.bmf.gv.at/fon/login.do")
                            || url.startsWith("https://finanzonline.bmf.gv.at/fon/bklogin.do")) {
                        helpActive = true;
                        helpPosition = 0;
                        helpView.setText(helpTexts.get(helpPosition));
                    } else if (url.contains("https://finanzonline.bmf.gv.at/fon/logout.do")) {
                        helpView.setText(R.string.logout_msg);
                    }
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("Website++", url);
                // Every link is loaded in this WebView instead of an external browser; true keeps the
                // WebView from loading it a second time.
                view.loadUrl(url);
                return true;
            }

        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the ID of the up button in the toolbar
        if (item.getItemId() == android.R.id.home){
            // The up button goes through the same URL check as the system back key.
            leaveUpload();
        }
        // Returns true for every menu item, including ones other than home, so none is handled
        // further.
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources read by this activity, such as the help string arrays and toast text, come
        // from the context returned by LocaleContextWrapper.wrap.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        // The default back behaviour is replaced, so back never leaves the activity without the
        // URL check in leaveUpload.
        leaveUpload();
    }

}
