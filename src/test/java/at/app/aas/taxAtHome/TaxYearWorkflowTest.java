/*
 * Drives the questionnaire and the summary screen for tax year 2021 against a real repository.
 * storeEntries seeds five (or count) expense items of 100 each and one donation of 200. click taps
 * a view and advances the main looper so delayed card changes run. currency builds the text the
 * screens are expected to show. The questionnaire test answers every card, checks the totals and
 * estimate, and reads the record returned on back press. It then stores and reloads that record to
 * see the answers restored. The summary tests check that paid actions stay blocked without the
 * terms box and the "bericht.2021" flag, and that a purchase whose signature fails is refused.
 */
package at.app.aas.taxAtHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.text.NumberFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

import app.tax.TaxData;
import app.tax.TaxEntry;
import calculation.TaxCalculator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import report.ItemRepository;

/** Questionnaire and the summary with its checkout for one tax year. */
@RunWith(RobolectricTestRunner.class)
public class TaxYearWorkflowTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // idleFor rather than idle also runs tasks posted with a delay of up to 300 ms, such as
        // card transitions started by the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * Each call adds to the repository, so a test calls it once. With count 0 only the donation is
     * stored.
     */
    private void storeEntries(int count) {
        try (ItemRepository repository = new ItemRepository(context)) {
            for (int i = 0; i < count; i++) {
                // Each expense is 100, so five of them give the 500 shown in note7.
                repository.saveEntry(new TaxEntry(repository.getNextId(), "/KeinBeleg", "Laptop " + i, "10.03.2021",
                        "Werbungskosten - Arbeitsmittel", 100, 0, 0, false, "10.03.2021"));
            }
            // The single donation gives the 200 shown in note8.
            repository.saveEntry(new TaxEntry(repository.getNextId(), "/KeinBeleg", "Spende", "10.05.2021",
                    "Sonderausgaben - Spenden", 200, 0, 0, false, "10.05.2021"));
        }
    }

    /**
     * Two fixed fraction digits in the default locale, then a space and the currency string. For
     * example, 500 becomes "500.00" plus the currency text under an English locale.
     */
    private String currency(Activity activity, double amount) {
        NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        return nf.format(amount) + " " + activity.getString(R.string.currency);
    }

    @Test
    public void questionnaireShowsTheEstimateReturnsTheRecordWithItsAnswersAndBringsThemBack() {
        storeEntries(5);
        // The record travels to the questionnaire as a parcelable extra named "record".
        Intent intent = new Intent(context, ANVStepByStepActivity.class).putExtra("record", new TaxData(context, 2021, 0));
        ANVStepByStepActivity activity = Robolectric.buildActivity(ANVStepByStepActivity.class, intent).setup().get();

        click(activity, R.id.click1B);
        click(activity, R.id.click2A);           // entries already made: the last card, "Übersicht"
        ViewGroup card = activity.findViewById(R.id.xml_b2).findViewById(R.id.QB_flex1);
        card.getChildAt(card.getChildCount() - 1).performClick();   // "Weiter": past the last card
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The third card is visible only after the tap moved past the last entry card.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.anv_F3).getVisibility());
        click(activity, R.id.click3B);
        click(activity, R.id.click4B);
        ((EditText) activity.findViewById(R.id.xml_PP)).setText("696");
        ((EditText) activity.findViewById(R.id.xml_PE)).setText("58");
        click(activity, R.id.click5A);
        click(activity, R.id.click6A);
        click(activity, R.id.click7B);
        ((Spinner) activity.findViewById(R.id.xml_kinder_anz)).setSelection(1);
        click(activity, R.id.click8A);
        click(activity, R.id.click9A);
        click(activity, R.id.click10B);
        click(activity, R.id.click11A);
        click(activity, R.id.click11_uA);
        click(activity, R.id.clickKryptoNein);

        // Reaching card 12 means every answer above was accepted.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.anv_F12).getVisibility());
        assertEquals(currency(activity, 500), ((TextView) activity.findViewById(R.id.note7)).getText().toString());
        assertEquals(currency(activity, 200), ((TextView) activity.findViewById(R.id.note8)).getText().toString());
        // Back press ends the questionnaire and hands the record back.
        activity.onBackPressed();

        // The questionnaire reports its result with code 81, not RESULT_OK.
        assertEquals(81, shadowOf(activity).getResultCode());
        TaxData record = shadowOf(activity).getResultIntent().getParcelableExtra("record");
        assertTrue(record.hasQuestion3());
        assertTrue(record.isCommuter());
        // The travel amount comes from the value typed into xml_PP.
        assertEquals(696.0, record.getTravelAmount(), 0.001);
        // Spinner position 1 is stored as the child count "2".
        assertEquals("2", record.getChildCount());
        assertTrue(record.hasQuestion10());
        assertFalse(record.hasQuestion9());
        // The estimate is recomputed here from the record's own amounts and flags, so note9 must
        // match the calculator exactly.
        double estimate = new TaxCalculator().calculate(record.getAmounts(), record);
        assertTrue(estimate > 0);
        assertEquals(currency(activity, estimate), ((TextView) activity.findViewById(R.id.note9)).getText().toString());

        // Home stores the record; opening the year again shows its own answers.
        try (ItemRepository repository = new ItemRepository(context)) {
            // Saves and reloads the record, so the second screen sees what the repository kept,
            // not the object in memory.
            repository.updateRecord(record);
            record = repository.loadYear(2021, context);
        }
        intent = new Intent(context, ANVStepByStepActivity.class).putExtra("record", record);
        activity = Robolectric.buildActivity(ANVStepByStepActivity.class, intent).setup().get();
        // The stored amounts return as doubles and show as "696.0" and "58.0", not as typed.
        assertEquals("696.0", ((EditText) activity.findViewById(R.id.xml_PP)).getText().toString());
        assertEquals("58.0", ((EditText) activity.findViewById(R.id.xml_PE)).getText().toString());
        assertEquals(1, ((Spinner) activity.findViewById(R.id.xml_kinder_anz)).getSelectedItemPosition());
    }

    /**
     * Starts the summary with a 2021 record and idles so its loading on start has run before the
     * test acts.
     */
    private SummaryActivity startSummary() {
        Intent intent = new Intent(context, SummaryActivity.class).putExtra("record", new TaxData(context, 2021, 1));
        SummaryActivity activity = Robolectric.buildActivity(SummaryActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void summaryRefusesPaidActionsUntilTheYearIsPaid() {
        storeEntries(5);
        SummaryActivity activity = startSummary();
        CheckBox terms = activity.findViewById(R.id.xml_checkBoxAGB);

        // Without the terms box checked, the report action only flags the checkbox with an error.
        activity.bericht(null);
        assertNotNull(terms.getError());
        assertFalse(activity.isFinishing());

        terms.setChecked(true);
        // With terms accepted but the year unpaid, none of the three actions may finish the screen
        // or start another activity.
        activity.bericht(null);
        activity.data(null);
        activity.einreichen(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // paid only by code among the tests
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("bericht.2021", true).apply();
        // Once the paid flag is set, the report action finishes with RESULT_OK and a record whose
        // status is 2.
        activity.bericht(null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        TaxData record = shadowOf(activity).getResultIntent().getParcelableExtra("record");
        assertEquals(2, record.getStatus());
    }

    @Test
    public void purchaseWithABadSignatureIsRefused() throws Exception {
        storeEntries(0);
        SummaryActivity activity = startSummary();
        // A purchase for this year's product whose signature does not verify.
        Purchase purchase = new Purchase("{\"productId\":\"berichtneu.2021\",\"purchaseToken\":\"token\",\"purchaseState\":0}",
                "c2lnbmF0dXJl");
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // Reported with an OK billing response, so only the signature check can refuse it.
        activity.onPurchasesUpdated(ok, Collections.singletonList(purchase));

        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("bericht.2021", false));
        assertFalse(activity.isFinishing());
        try (ItemRepository repository = new ItemRepository(context)) {
            // storeEntries(0) stored only the donation, and it must still be there after the
            // refused purchase.
            assertEquals(1, repository.getEntries(2021).size());
        }
    }
}
