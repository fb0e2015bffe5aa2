/*
 * Shows the calculated refund for one tax record and sells three per-year actions: an upload of
 * the return, a report, and a data export. onCreate takes the record from the intent, rebuilds it
 * from the year's stored entries, counts entries, shows the refund, connects to Play Billing and
 * requests store prices. Each action button first requires the AGB checkbox, then looks up a
 * per-year ownership flag in shared preferences and either proceeds, proceeds for free below the
 * entry threshold, or starts a purchase. New purchases, and owned ones returned when billing
 * connects, go through handlePurchase, which verifies, stores the flag, acknowledges, books an
 * expense and continues the action. Leaving by back, up or completion returns the record with
 * RESULT_OK.
 */
package at.app.aas.taxAtHome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import at.app.aas.taxAtHome.webViewActivities.Upload2FonActivity;

import app.tax.TaxData;
import app.tax.TaxEntry;
import app.tax.export.TaxReturnBuilder;
import analytics.AnalyticsTracker;
import calculation.TaxCalculator;
import report.ItemRepository;
import report.LocaleContextWrapper;
import report.ReportGenerator;
import security.KeyDecoder;
import security.PurchaseVerifier;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own PurchasesUpdatedListener, so purchases started by launchBillingFlow are reported
 * to onPurchasesUpdated on this activity.
 */
public class SummaryActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    private static final String TAG = "SummaryActivity";
    /**
     * Static, so the key decoded in setupBilling is shared by every instance and is null until
     * setupBilling has run; verifySignature reads it.
     */
    private static String licenseKey;
    /**
     * The upload's result carries the record as submitted.
     */
    final int REQUEST_CODE_UPLOAD = 15;  // onActivityResult request
    private TaxCalculator taxCalculator;
    /**
     * Display prices for report, upload and data export; store prices from applyPriceDetails or
     * launchBillingFlow replace them, and onCreate sets lower defaults for years before 2021.
     */
    private String berichtPrice = "6,99 Euro";
    private String erklaerungPrice = "16,99 Euro";
    private String dataPrice = "25,99 Euro";
    private TaxData taxRecord;
    /**
     * Year of the record, set in onCreate and used to build per-year product ids such as
     * steuerdata.2021.
     */
    private int taxYear = 0;
    private ItemRepository database;
    private AnalyticsTracker analyticsTracker;
    SharedPreferences prefs;
    private BillingClient billingClient;
    private final int freeLimit = 9;
    /**
     * Subtracted from the invited_friends_count preference by completeRecord when invitationsPaid
     * is true; a count of 7 becomes 4.
     */
    private final int friendsPerCredit = 3;
    /**
     * Number of stored entries for the year plus supplement weights from updateTaxDisplay; report
     * and upload stay free while it is below entryThreshold.
     */
    private int entryCount = 0;
    private int entryThreshold = 5;
    ScrollView scrollView;
    CheckBox agbCheckBox;
    /**
     * Callback for acknowledgePurchase, set in the constructor so it can reach this activity and
     * show the thanks toast.
     */
    private final AcknowledgePurchaseResponseListener purchaseListener;

    public SummaryActivity() {
        this.purchaseListener = (billingResult) -> {
            this.showThanksToast(billingResult);
        };
    }

    /**
     * Builds dd.mm.yyyy from Calendar fields; month arrives zero-based as from Calendar.MONTH, so
     * it is incremented first: ddmmyy(2021, 2, 5) gives 05.03.2021.
     */
    private String ddmmyy(int year, int month, int day) {
        month++;
        String dd = "" + day;
        String mm = "" + month;
        String yy = "" + year;
        // Only the day and month parts get a leading zero, not the year.
        if (month < 10)
            mm = "0" + month;
        if (day < 10)
            dd = "0" + day;
        return dd + "." + mm + "." + yy;
    }

    /**
     * Today's date in the ddmmyy form, used for both dates of the expense entries written by
     * addExpense.
     */
    private String getToday() {
        Date currentTime = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentTime);
        return ddmmyy(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Adds supplement weights to entryCount and shows the refund. It must run after onCreate sets
     * entryCount to the entry total, or the weights would be overwritten; e.g. 3 entries with the
     * main and first supplements give 3 + 2 + 1 = 6, which reaches entryThreshold 5.
     */
    private void updateTaxDisplay() {
        double[] categoryTotals = taxRecord.getAmounts();
        analyticsTracker.trackRecord(taxRecord);
        if (taxRecord.hasMainSupplement())
            entryCount = entryCount + 2;
        if (taxRecord.hasFirstSupplement())
            entryCount = entryCount + 1;
        if (taxRecord.hasSecondSupplement())
            entryCount = entryCount + 1;
        if (taxRecord.hasThirdSupplement())
            entryCount = entryCount + 1;
        if (taxRecord.hasFourthSupplement())
            entryCount = entryCount + 1;

        taxCalculator = new TaxCalculator();
        // The refund comes from the record's category totals and is shown in note9 through
        // formatPrice.
        double refund = taxCalculator.calculate(categoryTotals, taxRecord);
        ((TextView) findViewById(R.id.note9)).setText(formatPrice(refund));
        String locale = prefs.getString("locale", "AT");
        Objects.requireNonNull(locale);
        // Only the DE locale hides zus_ll; any other value, including the AT default, leaves it
        // visible.
        if (locale.equals("DE")) {
            findViewById(R.id.zus_ll).setVisibility(View.GONE);
        }
    }

    /**
     * Marks the record with status 2 and saves it, optionally spends friend credits, starts the
     * report and closes the screen returning the record. isZip is passed through to
     * generatePdfReport.
     */
    private void completeRecord(boolean invitationsPaid, boolean isZip) {
        taxRecord.setStatus(2);
        database.updateRecord(taxRecord);
        if (invitationsPaid) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            // A missing count reads as 0; the subtraction has no lower bound, so 0 becomes -3.
            int currentCount = sharedPref.getInt("invited_friends_count", 0);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("invited_friends_count", currentCount - friendsPerCredit);
            editor.apply();
        }
        // The report is started before finishWithResult, and the returned record carries its new
        // status.
        generatePdfReport(taxRecord.getYear(), isZip);
        finishWithResult();
    }

    /**
     * Opens the upload screen with the record under the SteuerAPI extra; onActivityResult takes
     * back the returned record for REQUEST_CODE_UPLOAD.
     */
    private void startUpload() {
        Intent upload = new Intent(this, Upload2FonActivity.class);
        upload.putExtra("SteuerAPI", taxRecord);
        startActivityForResult(upload, REQUEST_CODE_UPLOAD);
    }

    /**
     * Gate for all three action buttons: an unchecked AGB box gets an error, the ScrollView
     * scrolls to the top after 250 ms, and the action does nothing.
     */
    private boolean checkAgbAccepted() {
        if (!this.agbCheckBox.isChecked()) {
            this.agbCheckBox.setError(getString(R.string.xml_agb_error));
            scrollView.postDelayed(
                    this::scrollToTop,
                    250L);
            return false;
        }
        return true;
    }

    /**
     * Checks the purchase JSON against its signature with the key from setupBilling. A key
     * containing CONSTRUCT_YOUR throws a RuntimeException; an IOException is logged and counts as
     * invalid, so handlePurchase skips the purchase.
     */
    private boolean verifySignature(String signedData, String signature) {
        if (licenseKey.contains("CONSTRUCT_YOUR")) {
            throw new RuntimeException("Please update your app's public key at: BASE_64_ENCODED_PUBLIC_KEY");

        } else {
            try {
                return PurchaseVerifier.verifyPurchase(licenseKey, signedData, signature);
            } catch (IOException e) {
                Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
                return false;
            }
        }
    }

    /**
     * Only completed purchases not yet acknowledged are acknowledged; pending ones are left alone.
     * The answer goes to purchaseListener, which shows the thanks toast.
     */
    private void acknowledgePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, purchaseListener);
            }
        }
    }

    /**
     * Returns the current record under the record extra with RESULT_OK; back, up navigation and
     * completeRecord all end here.
     */
    private void finishWithResult() {
        Intent result = new Intent();
        result.putExtra("record", taxRecord);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * Uses exactly two decimals in the device locale and appends the currency string; e.g. 1234.5
     * under a German locale becomes 1.234,50 followed by the currency.
     */
    private String formatPrice(double price) {
        NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);
        return nf.format(price) + " " + getString(R.string.currency);
    }

    /**
     * The signature is verified first; then each product id in the purchase sets its ownership
     * flag, is acknowledged, is booked as an expense and leads to its action. Ids outside the
     * listed cases are ignored.
     */
    private void handlePurchase(Purchase purchase) {
        if (!verifySignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Log.i(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }

        SharedPreferences.Editor editor;
        List<String> productIds = purchase.getSkus();

        // Each id gets a fresh editor; apply() writes to disk later, but the in-memory preferences
        // hold the flag at once for the next button press.
        for (String productId : productIds) {
            Log.d(TAG, "Got a verified purchase: " + purchase);
            editor = prefs.edit();
            switch (productId) {
                // Upload purchases for years up to 2020 are booked at 9.99 and then open the
                // upload screen.
                case "steuererklaerung.2014":
                case "steuererklaerung.2015":
                case "steuererklaerung.2016":
                case "steuererklaerung.2017":
                case "steuererklaerung.2018":
                case "steuererklaerung.2019":
                case "steuererklaerung.2020":
                    editor.putBoolean(productId, true);
                    editor.apply();
                    acknowledgePurchase(purchase);
                    addExpense(9.99, productId);
                    startUpload();
                    break;
                // Report flags are stored without neu, e.g. berichtneu.2021 is saved as
                // bericht.2021, the key bericht() checks.
                case "berichtneu.2014":
                case "berichtneu.2015":
                case "berichtneu.2016":
                case "berichtneu.2017":
                case "berichtneu.2018":
                case "berichtneu.2019":
                case "berichtneu.2020":
                    editor.putBoolean(productId.replace("neu", ""), true);
                    editor.apply();
                    acknowledgePurchase(purchase);
                    addExpense(2.99, productId);
                    completeRecord(true, false);
                    break;
                // Data-export purchases complete the record with isZip true.
                case "steuerdata.2016":
                case "steuerdata.2017":
                case "steuerdata.2018":
                case "steuerdata.2019":
                case "steuerdata.2020":
                    editor.putBoolean(productId, true);
                    editor.apply();
                    acknowledgePurchase(purchase);
                    addExpense(9.99, productId);
                    completeRecord(true, true);
                    break;
                // From 2021 the booked amounts are 16.99, 6.99 and 25.99, equal to the default
                // display prices.
                case "steuererklaerung.2021":
                case "steuererklaerung.2022":
                    editor.putBoolean(productId, true);
                    editor.apply();
                    acknowledgePurchase(purchase);
                    addExpense(16.99, productId);
                    startUpload();
                    break;
                case "berichtneu.2021":
                case "berichtneu.2022":
                    editor.putBoolean(productId.replace("neu", ""), true);
                    editor.apply();
                    acknowledgePurchase(purchase);
                    addExpense(6.99, productId);
                    completeRecord(true, false);
                    break;
                case "steuerdata.2021":
                case "steuerdata.2022":
                    editor.putBoolean(productId, true);
                    editor.apply();
                    acknowledgePurchase(purchase);
                    addExpense(25.99, productId);
                    completeRecord(true, true);
                    break;
            }
        }
    }

    /**
     * Decodes the license key from four string resources with KeyDecoder, then builds the billing
     * client with this activity as listener and connects. The key must be set before any purchase
     * reaches verifySignature.
     */
    private void setupBilling() {
        String _ky = getString(R.string._ky);
        String _tsh = getString(R.string._tsh);
        String _one = getString(R.string._one);
        String _two = getString(R.string._two);
        KeyDecoder keyBuilder = new KeyDecoder();
        licenseKey = keyBuilder.decode(_one, _ky + "+" + _tsh) + keyBuilder.decode(_two, _tsh + "-" + _ky);
        billingClient =
                BillingClient.newBuilder(this)
                        .setListener(this)
                        .enablePendingPurchases()
                        .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Once connected, each owned in-app purchase returned by queryPurchases goes
                // through handlePurchase, the same path as a new purchase.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    List<Purchase> purchases = purchasesResult.getPurchasesList();
                    if (purchases != null) {
                        for (Purchase purchase : purchases) {
                            handlePurchase(purchase);
                        }
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // On disconnection the user is only asked to retry; no reconnect happens here.
                Toast.makeText(SummaryActivity.this, "Retry your purchase!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Asks the store for details of one product id and passes the answer to launchBillingFlow,
     * which opens the purchase dialog.
     */
    private void launchPurchaseFlow(String productId) {
        List<String> skuList = new ArrayList<>();
        skuList.add(productId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {
                    launchBillingFlow(productId, billingResult, skuDetailsList);
                });
    }

    /**
     * Store prices replace the default strings. The bericht label is only shown once entryCount
     * reaches entryThreshold.
     */
    private void applyPriceDetails(
            BillingResult billingResult,
            List<SkuDetails> skuDetailsList) {

        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
            for (SkuDetails skuDetails : skuDetailsList) {
                String sku = skuDetails.getSku();
                if (sku.contains("bericht")) {
                    berichtPrice = skuDetails.getPrice();
                    if (entryCount >= entryThreshold)
                        ((TextView) findViewById(R.id.kosten_2)).setText(berichtPrice);
                }
                // Matching is by substring, so steuerer covers the steuererklaerung ids and
                // steuerda the steuerdata ids.
                if (sku.contains("steuerer")) {
                    erklaerungPrice = skuDetails.getPrice();
                    ((TextView) findViewById(R.id.kosten_0)).setText(erklaerungPrice);
                }
                if (sku.contains("steuerda")) {
                    dataPrice = skuDetails.getPrice();
                    ((TextView) findViewById(R.id.kosten_1)).setText(dataPrice);
                }
            }
        }
    }

    /**
     * Refreshes the stored price strings from the answer and, when a returned id equals productId,
     * launches the flow with the first details in the list.
     */
    private void launchBillingFlow(String productId,
                                   BillingResult billingResult,
                                   List<SkuDetails> skuDetailsList) {

        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
            for (SkuDetails skuDetails : skuDetailsList) {
                String sku = skuDetails.getSku();
                if (sku.contains("bericht"))
                    berichtPrice = skuDetails.getPrice();
                if (sku.contains("steuerer"))
                    erklaerungPrice = skuDetails.getPrice();
                if (sku.contains("steuerdata"))
                    dataPrice = skuDetails.getPrice();

                if (productId.equals(sku)) {
                    BillingFlowParams billingFlowParams =
                            BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetailsList.get(0))
                                    .build();
                    billingClient.launchBillingFlow(this, billingFlowParams);
                }
            }
        }
    }

    /**
     * Books the paid amount as a Werbungskosten - Sonstige entry dated today, with the app name
     * and product id as its text, stored with the year's other entries.
     */
    private void addExpense(double amount, String productId) {
        TaxEntry e = new TaxEntry(database.getNextId(), "/KeinBeleg", getString(R.string.app_name) + productId, getToday(), "Werbungskosten - Sonstige", amount, 0, 0, true, getToday());  //update db
        database.saveEntry(e);
    }

    /**
     * Report button: an owned bericht flag completes without spending credits; with entryCount at
     * or above entryThreshold the report is bought; below it the record is completed with
     * invitationsPaid true.
     */
    public void bericht(View view) {
        if (checkAgbAccepted()) {
            String actonBerichtNeu = String.format("berichtneu.%s", taxYear);
            if (prefs.getBoolean(actonBerichtNeu.replace("neu", ""), false)) {
                Log.i(TAG, "entere4");
                completeRecord(false, false);
            } else if (entryCount >= entryThreshold) {
                Log.i(TAG, "enteres");
                launchPurchaseFlow(actonBerichtNeu);
            } else {
                Log.i(TAG, "enteres2");
                completeRecord(true, false);
            }
        }
    }

    /**
     * Data export has no free path: it completes with isZip when steuerdata for the year is owned
     * and otherwise starts a purchase.
     */
    public void data(View view) {
        if (checkAgbAccepted()) {
            String actionData = String.format("steuerdata.%s", taxYear);
            if (prefs.getBoolean(actionData, false)) {
                Log.i(TAG, "entere4");
                completeRecord(false, true);
            } else {
                Log.i(TAG, "enteres");
                launchPurchaseFlow(actionData);
            }
        }
    }

    /**
     * Upload button: opens the upload screen when owned or when entryCount is below
     * entryThreshold; otherwise it is bought and handlePurchase opens the screen after payment.
     */
    public void einreichen(View view) {
        if (checkAgbAccepted()) {
            String actonSteuer = String.format("steuererklaerung.%s", taxYear);
            if (prefs.getBoolean(actonSteuer, false)) {
                Log.i(TAG, "entere4");
                startUpload();
            } else if (entryCount >= entryThreshold) {
                Log.i(TAG, "enteres");
                launchPurchaseFlow(actonSteuer);
            } else {
                Log.i(TAG, "enteres2");
                startUpload();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
        // The record is replaced only for this request code, RESULT_OK and a present SteuerAPI
        // extra; otherwise the current record stays.
        if (requestCode == REQUEST_CODE_UPLOAD && resultCode == RESULT_OK && intent != null && intent.hasExtra("SteuerAPI"))
            taxRecord = intent.getParcelableExtra("SteuerAPI");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TaxData record;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary);

        Toolbar toolbar = findViewById(R.id.add_toolbar);
        setSupportActionBar(toolbar);

        // Without a record extra the screen closes at once, before billing or views are set up.
        if (getIntent().hasExtra("record")) {
            record = getIntent().getParcelableExtra("record");
            Objects.requireNonNull(record);
            taxRecord = record;
            taxYear = record.getYear();
        } else {
            finish();  //record missing
            return;
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(String.format("Erklärung %s", taxYear));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        analyticsTracker = new AnalyticsTracker(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        database = new ItemRepository(this);
        List<TaxEntry> entries = database.getEntries(taxYear);
        // The intent's record is the base that TaxReturnBuilder rebuilds from the year's entries;
        // the file name uses the year, e.g. Arbeitnehmerveranlagung_2021.xml.
        TaxData recordBackup = taxRecord;
        String filename = String.format("Arbeitnehmerveranlagung_%s.xml", recordBackup.getYear());
        taxRecord = new TaxReturnBuilder(this, entries, recordBackup, false, filename).getTaxData();
        // Must come before updateTaxDisplay, which adds supplement weights to this count.
        entryCount = entries.size();

        updateTaxDisplay();
        setupBilling();
        // The price query answers asynchronously, so store prices may overwrite the labels set
        // below after onCreate returns.
        queryPrices();

        // Years before 2021 get lower default prices before the labels are filled.
        if(taxRecord.getYear()<2021) {
            berichtPrice ="2,99 Euro";
            erklaerungPrice = "9,99 Euro";
            dataPrice = "9,99 Euro";
        }

        // The report price label is filled only at or above the threshold; below it the layout's
        // own text stays.
        if (entryCount >= entryThreshold)
            ((TextView) findViewById(R.id.kosten_2)).setText(berichtPrice);
        ((TextView) findViewById(R.id.kosten_1)).setText(dataPrice);
        ((TextView) findViewById(R.id.kosten_0)).setText(erklaerungPrice);

        String locale = prefs.getString("locale", "AT");
        Objects.requireNonNull(locale);
        if (locale.equals("DE")) {
            findViewById(R.id.online).setVisibility(View.GONE);
        }

        agbCheckBox = findViewById(R.id.xml_checkBoxAGB);
        scrollView = findViewById(R.id.xml_SV);

        // Every AGB in the checkbox text becomes a link; the transform ignores the match and
        // returns the AgbUrl string.
        Pattern agbPattern = Pattern.compile("AGB");
        Linkify.addLinks(agbCheckBox, agbPattern, "", null, (match, url) -> agbUrlTransform(match, url));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finishWithResult();
        return true;
    }

    /**
     * Results of launchBillingFlow: purchases in an OK answer go through handlePurchase;
     * cancellations and other codes are only logged, and ITEM_ALREADY_OWNED is passed over
     * silently.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED)
            Log.d(TAG, "User Canceled" + billingResult.getResponseCode());
        else if (responseCode != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
            Log.d(TAG, "Other code" + billingResult.getResponseCode());
    }

    /**
     * Requests the 2021 ids of the three products to fill the price labels; applyPriceDetails
     * handles the answer.
     */
    public void queryPrices() {
        List<String> skuList = new ArrayList<>();
        skuList.add("steuererklaerung.2021");
        skuList.add("berichtneu.2021");
        skuList.add("steuerdata.2021");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {
                    applyPriceDetails(billingResult, skuDetailsList);
                });
    }

    /**
     * With no entries for the year only the DE locale stops with a message; other locales go on
     * and build the report from the empty list.
     */
    public void generatePdfReport(int taxyear, boolean isZip) {
        List<TaxEntry> entries = database.getEntries(taxyear);
        if (entries.isEmpty()) {
            String locale = prefs.getString("locale", "AT");
            Objects.requireNonNull(locale);
            if (locale.equals("DE")) {
                Toast.makeText(this, String.format(getString(R.string.pdf_no_data), taxyear), Toast.LENGTH_LONG).show();
                return;
            }
        }
        Toast.makeText(this, String.format("Der PDF-Bericht für das Jahr %s wird erstellt! Das kann einige Zeit dauern.", taxyear), Toast.LENGTH_LONG).show();
        new ReportGenerator(this, entries, taxyear, isZip);
    }

    private void showThanksToast(BillingResult billingResult) {
        Toast.makeText(this, "Danke für deinen Einkauf!", Toast.LENGTH_LONG).show();
    }

    private String agbUrlTransform(Matcher matcher, String it) {
        return getString(R.string.AgbUrl);
    }

    private void scrollToTop() {
        this.scrollView.fullScroll(View.FOCUS_UP);
    }

    /**
     * Wraps the base context with LocaleContextWrapper before the activity uses it, so resources
     * are read through the wrapped context.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleContextWrapper.wrap(base));
    }

    /**
     * Back returns the record with RESULT_OK, the same as the up button, instead of cancelling.
     */
    @Override
    public void onBackPressed() {
        finishWithResult();
    }
}
