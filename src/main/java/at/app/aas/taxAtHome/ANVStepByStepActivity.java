/*
 * Runs a step-by-step questionnaire for one year's tax record, which arrives in the "record"
 * extra. Each answer handler restyles its button pair and shows the next question section after 20
 * ms. It hides the later sections at once and writes the answer into currentRecord. sectionIds
 * fixes the on-screen order; revealSections hides a range of it, scrolls, and rebuilds the summary
 * from stored entries when its end is the last index. Receipts are added through
 * DetailsItemActivity and listed in BelegeListActivity, and the record is finished in
 * SummaryActivity, with each result routed back by request code in onActivityResult. onCreate must
 * set preferences and repository before loadRecordView, which prefills answers from this record or
 * from another stored year.
 */
package at.app.aas.taxAtHome;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.flexbox.FlexboxLayout;

import app.tax.export.TaxReturnBuilder;

import app.tax.CryptoSummary;
import app.tax.TaxData;
import app.tax.TaxEntry;

import analytics.AnalyticsTracker;
import calculation.TaxCalculator;

import report.ItemRepository;
import report.LocaleContextWrapper;
import report.ReportGenerator;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

public class ANVStepByStepActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    private static final String TAG = "ANVStepByStepActivity";
    /**
     * The record being edited. The summary refreshes replace it with TaxReturnBuilder's result,
     * SummaryActivity's returned record replaces it, and returnResult passes it back to the
     * caller.
     */
    private TaxData currentRecord;
    private ItemRepository repository;
    /**
     * Tax year of the record, 0 until onCreate reads it. It picks the question arrays, the 2020
     * homeoffice branch and preference keys such as "bericht.<year>".
     */
    private int year = 0;
    /**
     * Assigned only in loadRecordView when the record status is above 0; applyRecord, click5A and
     * click8A read them.
     */
    Spinner childrenSpinner, commuterSpinner;
    /**
     * The seven crypto fields are looked up again in showKryptoFields and saveKryptoFields, so
     * they work even before the other fields are assigned.
     */
    EditText lumpSumEditText, commuterEuroEditText, homeofficeDaysEditText, employerAllowanceEditText,
            kryptoField1EditText, kryptoField2EditText, kryptoField3EditText, kryptoField4EditText,
            kryptoField5EditText, kryptoField6EditText, kryptoField7EditText;
    /**
     * Read for the "locale" key, where a missing value counts as "AT", and for per-year flags such
     * as "bericht.<year>" and "steuerdata.<year>".
     */
    private SharedPreferences preferences;
    private AnalyticsTracker analyticsTracker;
    // question sections in the order they appear on screen
    private final int[] sectionIds = {R.id.anv_F1, R.id.anv_F2, R.id.anv_F3, R.id.anv_F4, R.id.anv_F5,
            R.id.anv_F4_Home_2020, R.id.anv_F5_Home_2020, R.id.anv_F6_Home_2020, R.id.anv_F6, R.id.anv_F7, R.id.anv_F8,
            R.id.anv_F9, R.id.anv_F10, R.id.anv_F11, R.id.anv_F11_u, R.id.anv_F_krypto_1, R.id.anv_F_krypto_2, R.id.anv_F12};
    /**
     * Running id for the inflated answer and continue buttons. It starts at 0 and grows by one per
     * button, so the buttons of all shown cards get 0, 1, 2 and so on.
     */
    int nextButtonId = 0;
    private ScrollView scrollView;
    /**
     * questions, explanations and topics are parallel arrays indexed by topic index. Each
     * suggestions entry has the form "topic:label" and is matched to a topic by substring.
     */
    private String[] questions;
    private String[] explanations;
    private String[] suggestions;
    private String[] topics;

    /**
     * Restores earlier answers by marking the chosen button of each yes/no pair and refilling the
     * commute amounts and the child count. The spinner position is the count minus 1, so a stored
     * count of "2" selects position 1. The spinners and edit texts must already be assigned;
     * loadRecordView does that first.
     */
    private void applyRecord(TaxData record) {
        markButtonDone(record.isCommuter() ? R.id.click4B : R.id.click4A);
        if (record.isCommuter()) {
            lumpSumEditText.setText(String.valueOf(record.getTravelAmount()));
            commuterEuroEditText.setText(String.valueOf(record.getCommuterAmount()));
        }
        markButtonDone(record.hasQuestion6() ? R.id.click6B : R.id.click6A);
        markButtonDone(record.hasChildren() ? R.id.click7B : R.id.click7A);
        markButtonDone(record.hasQuestion9() ? R.id.click9B : R.id.click9A);
        markButtonDone(record.hasQuestion10() ? R.id.click10B : R.id.click10A);
        childrenSpinner.setSelection(Integer.parseInt(record.getChildCount()) - 1);
        markButtonDone(record.hasQuestion11() ? R.id.click11B : R.id.click11A);
    }

    /**
     * Fills the seven crypto fields from the summary stored for this year and shows RL_krypto_,
     * but only when that summary is enabled. Otherwise the fields keep their layout state.
     */
    private void showKryptoFields() {
        kryptoField1EditText = findViewById(R.id.xml_krypto_1_ET);
        kryptoField2EditText = findViewById(R.id.xml_krypto_2_ET);
        kryptoField3EditText = findViewById(R.id.xml_krypto_3_ET);
        kryptoField4EditText = findViewById(R.id.xml_krypto_4_ET);
        kryptoField5EditText = findViewById(R.id.xml_krypto_5_ET);
        kryptoField6EditText = findViewById(R.id.xml_krypto_6_ET);
        kryptoField7EditText = findViewById(R.id.xml_krypto_7_ET);

        CryptoSummary summary = repository.getCryptoSummary(year);
        if (summary.isEnabled()) {
            kryptoField1EditText.setText(summary.getField1());
            kryptoField2EditText.setText(summary.getField2());
            kryptoField3EditText.setText(summary.getField3());
            kryptoField4EditText.setText(summary.getField4());
            kryptoField5EditText.setText(summary.getField5());
            kryptoField6EditText.setText(summary.getField6());
            kryptoField7EditText.setText(summary.getField7());
            findViewById(R.id.RL_krypto_).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Style for answers restored from a stored record. selectAnswerButton marks a fresh choice and
     * resetButtonStyle marks the unchosen one.
     */
    private void markButtonDone(int buttonId) {
        Button button = findViewById(buttonId);
        button.setBackground(getDrawable(R.drawable.mark_background));
        button.setTextColor(ContextCompat.getColor(this, R.color.fertigTXT));
    }

    /**
     * Stores a receipt without an attachment ("/KeinBeleg") under "Werbungskosten - Sonstige",
     * dated 31 December of the record year, e.g. "31.12.2021". Its title names the number of days
     * and it carries the given amount.
     */
    private void createHomeofficeReceipt(double amount, int days) {
        TaxEntry entry = new TaxEntry(repository.getNextId(), "/KeinBeleg",
                String.format("Homeoffice Pauschale %d Tage", days), "31.12." + year,
                "Werbungskosten - Sonstige", amount, 0, 0, true, "31.12." + year);
        repository.saveEntry(entry);
    }

    /**
     * Splits a "category:name" string at its colons and opens DetailsItemActivity with request
     * code 6. onActivityResult stores the returned entry only when the result code is 14.
     */
    private void openDetailsItem(String detail) {
        String[] parts = detail.split(":");
        Intent intent = new Intent(this, DetailsItemActivity.class);
        intent.putExtra("YEAR", year);
        intent.putExtra("CATEGORY", parts[0].trim());
        intent.putExtra("NAME", parts[1].trim());
        startActivityForResult(intent, 6);
    }

    /**
     * Builds a fresh summary from the non-empty fields only, marks it enabled, saves it for the
     * year and shows RL_krypto. If all seven fields are empty, the repository is not called and
     * nothing is shown.
     */
    private void saveKryptoFields() {
        kryptoField1EditText = findViewById(R.id.xml_krypto_1_ET);
        kryptoField2EditText = findViewById(R.id.xml_krypto_2_ET);
        kryptoField3EditText = findViewById(R.id.xml_krypto_3_ET);
        kryptoField4EditText = findViewById(R.id.xml_krypto_4_ET);
        kryptoField5EditText = findViewById(R.id.xml_krypto_5_ET);
        kryptoField6EditText = findViewById(R.id.xml_krypto_6_ET);
        kryptoField7EditText = findViewById(R.id.xml_krypto_7_ET);

        CryptoSummary summary = new CryptoSummary();
        if (!kryptoField1EditText.getText().toString().isEmpty() || !kryptoField2EditText.getText().toString().isEmpty() ||
                !kryptoField3EditText.getText().toString().isEmpty() || !kryptoField4EditText.getText().toString().isEmpty() ||
                !kryptoField5EditText.getText().toString().isEmpty() || !kryptoField6EditText.getText().toString().isEmpty() ||
                !kryptoField7EditText.getText().toString().isEmpty()) {

            if (!kryptoField1EditText.getText().toString().isEmpty()) {
                summary.setEnabled(true);
                summary.setField1(kryptoField1EditText.getText().toString());
            }
            if (!kryptoField2EditText.getText().toString().isEmpty()) {
                summary.setEnabled(true);
                summary.setField2(kryptoField2EditText.getText().toString());
            }
            if (!kryptoField3EditText.getText().toString().isEmpty()) {
                summary.setEnabled(true);
                summary.setField3(kryptoField3EditText.getText().toString());
            }
            if (!kryptoField4EditText.getText().toString().isEmpty()) {
                summary.setEnabled(true);
                summary.setField4(kryptoField4EditText.getText().toString());
            }
            if (!kryptoField5EditText.getText().toString().isEmpty()) {
                summary.setEnabled(true);
                summary.setField5(kryptoField5EditText.getText().toString());
            }
            if (!kryptoField6EditText.getText().toString().isEmpty()) {
                summary.setEnabled(true);
                summary.setField6(kryptoField6EditText.getText().toString());
            }
            if (!kryptoField7EditText.getText().toString().isEmpty()) {
                summary.setEnabled(true);
                summary.setField7(kryptoField7EditText.getText().toString());
            }

            repository.saveCryptoSummary(summary, year);
            findViewById(R.id.RL_krypto).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the tapped answer with the filled background and white text.
     */
    private void selectAnswerButton(int buttonId) {
        Button button = findViewById(buttonId);
        button.setBackground(getDrawable(R.drawable.answer_background));
        button.setTextColor(ContextCompat.getColor(this, R.color.white));
    }

    /**
     * Inflates one question card for a topic index: the question, a collapsed explanation, one
     * button per suggestion whose topic part contains the topic, and a continue button. Cards are
     * appended to xml_b2, so earlier questions stay above the new one.
     */
    private void showQuestion(int index) {
        String topic = topics[index];
        String question = questions[index];
        String explanation = explanations[index];

        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout questionContainer = findViewById(R.id.xml_b2);

        View questionView = inflater.inflate(R.layout.question_beleg, null);

        TextView questionTextView = questionView.findViewById(R.id.QB_tv1);
        questionTextView.setText(question);

        TextView informationTextView = questionView.findViewById(R.id.QB_tv2);
        // The auto-link mask is cleared so only the Linkify rule below makes a link. Its transform
        // filter turns the matched word "kontaktieren" into the contact form page.
        informationTextView.setAutoLinkMask(0);
        informationTextView.setText("Weitere Information zur Frage ...\n" + explanation + "\n\nBei Fragen kannst du uns jederzeit kontaktieren.");
        Linkify.addLinks(informationTextView, Pattern.compile("kontaktieren"), "", null, (match, url) ->
                "https://www.formhelper.example/kontaktformular");
        // Starts collapsed to one line; focusInformation toggles the view between 1 and 99 lines.
        informationTextView.setMaxLines(1);

        FlexboxLayout flexboxLayout = questionView.findViewById(R.id.QB_flex1);

        // For a suggestion "A:B" and topic "A", the button shows "B" and carries the whole "A:B".
        // addInvoice can then hand it to openDetailsItem as category and name.
        for (String suggestion : suggestions) {
            String[] parts = suggestion.split(":");
            if (parts[0].contains(topic)) {
                View answerView = inflater.inflate(R.layout.question_answer, null);
                Button answerButton = answerView.findViewById(R.id.b1);
                answerButton.setContentDescription(suggestion);
                answerButton.setText(parts[1]);
                // Replaces the layout id with the running id so each inflated button is distinct.
                // The handlers read it back through view.getId() to restyle the tapped button.
                answerButton.setId(nextButtonId);
                nextButtonId++;
                flexboxLayout.addView(answerView);
            }
        }

        View continueView = inflater.inflate(R.layout.question_continue, null);
        Button continueButton = continueView.findViewById(R.id.QB_btn);
        // nextQuestion reads this description to find where the topic sits in topics.
        continueButton.setContentDescription(topic);
        continueButton.setId(nextButtonId);
        nextButtonId++;
        // Topics containing "überspringen" get the label "Eingabe starten" instead of the layout's
        // own text.
        if (topic.contains("überspringen")) {
            continueButton.setText("Eingabe starten");
        }
        flexboxLayout.addView(continueView);

        questionContainer.addView(questionView);
        // Hides every section from F3 (index 2) on, so the new card is the last visible content,
        // then scrolls to it.
        revealSections(2, sectionIds.length, true);
    }

    // hides the sections in [start, end) and scrolls afterwards
    private void revealSections(int start, int end, boolean scrollToBottom) {
        // Only an end of sectionIds.length - 1 (17 with these 18 ids) triggers a summary rebuild;
        // calls that pass sectionIds.length do not. clickKryptoFertig passes start 18 and end 17,
        // so nothing is hidden and only the refresh and scroll run.
        if (end == sectionIds.length - 1) {
            refreshSummary();
        }

        // When start is not below end the loop is skipped, as with click11A's range 15 to 14.
        for (int i = start; i < end; i++) {
            findViewById(sectionIds[i]).setVisibility(View.GONE);
        }

        // The 250 ms post lets the visibility changes lay out first, so the scroll reaches the new
        // bottom.
        if (scrollToBottom) {
            scrollView.postDelayed(this::scrollToBottomAfterDelay, 250);
        } else {
            // The offset is the content height minus the current scroll position, measured now.
            // The posted scroll moves by half of it: a height of 3000 and scrollY of 1000 give
            // offset 2000 and a move of 1000.
            int offset = scrollView.getChildAt(0).getHeight() - scrollView.getScrollY();
            scrollView.postDelayed(() -> smoothScrollDown(offset), 250);
        }
    }

    /**
     * Rebuilds currentRecord from every stored entry of the year via TaxReturnBuilder. It then
     * shows the summary rows whose answers are yes and fills the amount notes. It writes to the
     * views without a trailing underscore, unlike refreshSummaryAndScroll.
     */
    private void refreshSummary() {
        List<TaxEntry> list = new ItemRepository(this).getEntries(year);
        currentRecord = new TaxReturnBuilder(this, list,
                currentRecord, false,
                String.format("Arbeitnehmerveranlagung_%s.xml", currentRecord.getYear())
        ).getTaxData();

        if (currentRecord.hasQuestion3()) {
            findViewById(R.id.RL0).setVisibility(View.VISIBLE);
        }
        if (currentRecord.hasQuestion10()) {
            findViewById(R.id.RL1).setVisibility(View.VISIBLE);
        }
        if (currentRecord.hasQuestion9()) {
            findViewById(R.id.RL2).setVisibility(View.VISIBLE);
        }
        if (currentRecord.hasQuestion11()) {
            findViewById(R.id.RL3).setVisibility(View.VISIBLE);
        }
        if (currentRecord.isCommuter()) {
            findViewById(R.id.RL4).setVisibility(View.VISIBLE);
        }
        if (currentRecord.hasQuestion6()) {
            findViewById(R.id.RL5).setVisibility(View.VISIBLE);
        }

        // Total 2 goes to note6, 0 to note7 and 1 to note8. note9 shows TaxCalculator's result for
        // the same totals and record.
        double[] categoryTotals = currentRecord.getAmounts();
        ((TextView) findViewById(R.id.note6)).setText(formatCurrency(categoryTotals[2]));
        ((TextView) findViewById(R.id.note7)).setText(formatCurrency(categoryTotals[0]));
        ((TextView) findViewById(R.id.note8)).setText(formatCurrency(categoryTotals[1]));
        ((TextView) findViewById(R.id.note9)).setText(formatCurrency(new TaxCalculator().calculate(categoryTotals, currentRecord)));

        // With locale "DE" the RL9 row is hidden; a missing locale counts as "AT" and keeps it.
        if (Objects.requireNonNull(preferences.getString("locale", "AT")).equals("DE")) {
            findViewById(R.id.RL9).setVisibility(View.GONE);
        }
    }

    /**
     * Same rebuild as refreshSummary, but it fills the underscore-suffixed views (RL0_, note6_ and
     * so on) and then scrolls to the top. loadRecordView uses it for records that are finished or
     * already have a report.
     */
    private void refreshSummaryAndScroll() {
        List<TaxEntry> list = new ItemRepository(this).getEntries(year);
        currentRecord = new TaxReturnBuilder(this, list,
                currentRecord, false,
                String.format("Arbeitnehmerveranlagung_%s.xml",
                        currentRecord.getYear())
        ).getTaxData();

        if (currentRecord.hasQuestion3()) {
            findViewById(R.id.RL0_).setVisibility(View.VISIBLE);
        }
        if (currentRecord.hasQuestion10()) {
            findViewById(R.id.RL1_).setVisibility(View.VISIBLE);
        }
        if (currentRecord.hasQuestion9()) {
            findViewById(R.id.RL2_).setVisibility(View.VISIBLE);
        }
        if (currentRecord.hasQuestion11()) {
            findViewById(R.id.RL3_).setVisibility(View.VISIBLE);
        }
        if (currentRecord.isCommuter()) {
            findViewById(R.id.RL4_).setVisibility(View.VISIBLE);
        }
        if (currentRecord.hasQuestion6()) {
            findViewById(R.id.RL5_).setVisibility(View.VISIBLE);
        }

        double[] categoryTotals = currentRecord.getAmounts();
        ((TextView) findViewById(R.id.note6_)).setText(formatCurrency(categoryTotals[2]));
        ((TextView) findViewById(R.id.note7_)).setText(formatCurrency(categoryTotals[0]));
        ((TextView) findViewById(R.id.note8_)).setText(formatCurrency(categoryTotals[1]));
        ((TextView) findViewById(R.id.note9_)).setText(formatCurrency(new TaxCalculator().calculate(categoryTotals, currentRecord)));

        if (Objects.requireNonNull(preferences.getString("locale", "AT")).equals("DE")) {
            findViewById(R.id.RL9_).setVisibility(View.GONE);
        }
        scrollView.postDelayed(this::scrollToTop, 250);
    }

    /**
     * Prepares the screen for currentRecord: crypto prefill, the finished-summary view where it
     * applies, then the spinners, edit texts and restored answers. onCreate calls it, and
     * onActivityResult calls it again when SummaryActivity returns a record with status above 1.
     */
    private void loadRecordView() {
        showKryptoFields();
        // A status above 1 shows the xml_t0 block and hides the first question section.
        if (currentRecord.getStatus() > 1) {
            findViewById(R.id.xml_t0).setVisibility(View.VISIBLE);
            findViewById(R.id.anv_F1).setVisibility(View.GONE);
            refreshSummaryAndScroll();
            ((TextView) findViewById(R.id.body_1)).setText(String.format(getString(R.string.i1_finish), year));
        } else {
            // The key becomes "bericht.<year>", e.g. "bericht.2021"; click12F reads the same key.
            String key = String.format("berichtneu.%s", year).replace("neu", "");
            if (preferences.getBoolean(key, false)) {
                refreshSummaryAndScroll();
                ((TextView) findViewById(R.id.body_1)).setText(String.format(getString(R.string.i1_finish), year));
            }
        }

        // onCreate raises status 0 to 1 before calling this, so a new record takes this branch
        // too. The views must be assigned here before applyRecord touches them.
        if (currentRecord.getStatus() > 0) {
            childrenSpinner = findViewById(R.id.xml_kinder_anz);
            ArrayAdapter<CharSequence> childrenAdapter = ArrayAdapter.createFromResource(
                    this, R.array.xml_kinder_anz, R.layout.custom_simple_spinner_item);
            childrenSpinner.setAdapter(childrenAdapter);

            commuterSpinner = findViewById(R.id.xml_pendler_anz);
            ArrayAdapter<CharSequence> commuterAdapter = ArrayAdapter.createFromResource(
                    this, R.array.xml_pendler_anz, R.layout.custom_simple_spinner_item);
            commuterSpinner.setAdapter(commuterAdapter);

            lumpSumEditText = findViewById(R.id.xml_PP);
            commuterEuroEditText = findViewById(R.id.xml_PE);
            homeofficeDaysEditText = findViewById(R.id.xml_Tage);
            employerAllowanceEditText = findViewById(R.id.xml_AG);

            if (!currentRecord.hasInputs()) {
                // take over the inputs of another record that already has some
                for (TaxData taxData : repository.getAllYears()) {
                    // Loads each stored year in turn and applies the first one that has inputs to
                    // the buttons and fields only. currentRecord itself is not changed by this
                    // prefill.
                    TaxData loadedData = repository.loadYear(taxData.getYear(), this);
                    if (loadedData.hasInputs()) {
                        applyRecord(loadedData);
                        Toast.makeText(this, "Eingaben geladen, bitte überprüfen!", Toast.LENGTH_LONG).show();
                        break;
                    }
                }
            } else {
                applyRecord(currentRecord);
            }
        }
    }

    /**
     * Requires storage access. If the "steuerdata.<year>" flag is unset, the record goes to
     * SummaryActivity with report type 2; otherwise the ZIP variant of the PDF report is built
     * directly.
     */
    private void exportReport(View view) {
        if (ensureStoragePermission(this)) {
            String key = String.format("steuerdata.%s", year);
            if (!preferences.getBoolean(key, false)) {
                currentRecord.setReportType(2);
                publish(view);
            } else {
                generatePdfReport(year, true);
            }
        } else {
            Toast.makeText(this, "Bitte kontaktiere den Support.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the first index whose trimmed entry equals the trimmed value, or 0 when none
     * matches. An unknown topic is therefore treated as the first one, and nextQuestion moves on
     * to index 1.
     */
    private int indexOfTrimmed(String value, String[] array) {
        for (int i = 0; i < array.length; i++) {
            if (array[i].trim().equals(value.trim())) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns a button to the outlined, unchosen style.
     */
    private void resetButtonStyle(int buttonId) {
        Button button = findViewById(buttonId);
        button.setBackground(getDrawable(R.drawable.text_button_border));
        button.setTextColor(ContextCompat.getColor(this, R.color.fertigTXT));
    }

    /**
     * Sends the in-memory record back with result code 81 and closes the activity. The record is
     * not written to the repository here.
     */
    private void returnResult() {
        Intent intent = new Intent();
        intent.putExtra("record", currentRecord);
        setResult(81, intent);
        finish();
    }

    /**
     * Rejects fewer than 26 days, caps the days at 100 and allows 3 per day minus the employer's
     * daily refund. For example, 120 days with a refund of 1 give 100 × 2 = 200 and a stored
     * receipt. A refund of exactly 3 gives 0, so no receipt is stored, yet the method returns
     * true.
     */
    private boolean claimHomeofficeAllowance() {
        if (Integer.parseInt(homeofficeDaysEditText.getText().toString()) < 26) {
            Toast.makeText(this,
                    "Du hast weniger als 26 Tage im Homeoffice gearbeitet. Laut Verordnung hast du keinen Anspruch auf Kostenersatz.", Toast.LENGTH_LONG).show();
            return false;
        }

        int homeofficeDays = Integer.parseInt(homeofficeDaysEditText.getText().toString());
        if (homeofficeDays > 100) {
            homeofficeDays = 100;
        }

        double dailyAllowance = 3;
        if (!employerAllowanceEditText.getText().toString().isEmpty()) {
            dailyAllowance -= Double.parseDouble(employerAllowanceEditText.getText().toString());
            // A refund above 3 makes the daily rate negative, so the claim is refused and no
            // receipt is created.
            if (dailyAllowance < 0) {
                Toast.makeText(this,
                        "Deine Arbeitgeber*in hat dir mehr als 3 Euro Kostenersatz pro Homeoffice-Tag bezahlt. Laut Verordnung hast du keinen Anspruch auf weitere Steuererleichterung.", Toast.LENGTH_LONG).show();
                return false;
            }
        }

        double totalAmount = homeofficeDays * dailyAllowance;
        if (totalAmount > 0) {
            createHomeofficeReceipt(totalAmount, homeofficeDays);
            Toast.makeText(this,
                    String.format("Beleg erstellt, %d Tage Homeoffice ergibt eine für dich eine Pauschale von %.2f", homeofficeDays, totalAmount), Toast.LENGTH_LONG).show();
        }

        return true;
    }

    /**
     * Formats with the device locale and exactly two decimals, then appends the currency string.
     * For example, 1234.5 in a German locale gives "1.234,50 " followed by that string.
     */
    private String formatCurrency(double amount) {
        NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(2);
        return format.format(amount) + " " + getString(R.string.currency);
    }

    /**
     * Only checks for an empty field and flags it; the number itself is parsed later in
     * claimHomeofficeAllowance.
     */
    private boolean checkHomeofficeDays() {
        if (homeofficeDaysEditText.getText().toString().isEmpty()) {
            homeofficeDaysEditText.setError(getString(R.string.xml_HomeTage_error));
            return false;
        }
        return true;
    }

    /**
     * Stops at the first empty field, so at most one error is shown per tap.
     */
    private boolean checkCommuteInput() {
        if (lumpSumEditText.getText().toString().isEmpty()) {
            lumpSumEditText.setError(getString(R.string.xml_pp_error));
            return false;
        }
        if (commuterEuroEditText.getText().toString().isEmpty()) {
            commuterEuroEditText.setError(getString(R.string.xml_pe_error));
            return false;
        }
        return true;
    }

    /**
     * From Android 11 (API 30) on it returns true without checking. Below that, when write access
     * is missing, it requests both permissions with code 1 and returns false so the caller drops
     * this attempt.
     */
    private boolean ensureStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return true;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, 1);
            return false;
        }
        return true;
    }

    /**
     * Order matters: onRequestPermissionsResult reads index 0 as the read result and index 1 as
     * the write result.
     */
    private static final String[] STORAGE_PERMISSIONS = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Asks at start-up on any API level when write access is missing. Unlike
     * ensureStoragePermission it returns nothing to the caller.
     */
    private static void requestStoragePermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, 1);
        }
    }

    /**
     * Stops with a message only when the year has no entries and the locale is "DE". Otherwise it
     * announces the report and hands the entries, year and zip flag to ReportGenerator.
     */
    public void generatePdfReport(int year, boolean isZip) {
        List<TaxEntry> items = repository.getEntries(year);

        if (items.isEmpty() && Objects.requireNonNull(preferences.getString("locale", "AT")).equals("DE")) {
            String message = String.format(getString(R.string.pdf_no_data), year);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        String message = String.format("Der PDF-Bericht für das Jahr %s wird erstellt!Speicherort: DOKUMENTE. " +
                "Das kann einige Zeit dauern.", year);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

        new ReportGenerator(this, items, year, isZip);
    }

    /**
     * Shows the first section after 20 ms and hides everything from index 2 on, leaving section 1
     * as it was.
     */
    public void Neustart(View view) {
        View firstSection = findViewById(sectionIds[0]);
        firstSection.postDelayed(() -> revealNeustart(firstSection), 20);
        revealSections(2, sectionIds.length, true);
    }

    /**
     * Dispatches on the button's content description: "überspringen" moves to the next question
     * and "Fertig" opens the receipt list. Anything else is treated as "category:name" for a new
     * entry.
     */
    public void addInvoice(View view) {
        String description = (String) view.getContentDescription();
        Log.i(TAG, description);
        selectAnswerButton(view.getId());

        if (description.contains("überspringen")) {
            nextQuestion(view);
        } else if (description.contains("Fertig")) {
            startBelegeList(view);
        } else {
            openDetailsItem(description);
        }
    }

    /**
     * Like the other answer handlers, it restyles the pair, posts the reveal of the next section,
     * hides the later ones at once and records the answer. Here F11 (index 13) is shown and
     * everything from F11_u (index 14) on is hidden.
     */
    public void click10A(View view) {
        selectAnswerButton(R.id.click10A);
        resetButtonStyle(R.id.click10B);

        View section = findViewById(sectionIds[13]);
        section.postDelayed(() -> revealAfterClick10A(section), 20);
        revealSections(14, sectionIds.length, true);

        currentRecord.setQuestion10(false);
    }

    /**
     * Yes variant of question 10, with the same sections as click10A.
     */
    public void click10B(View view) {
        selectAnswerButton(R.id.click10B);
        resetButtonStyle(R.id.click10A);

        View section = findViewById(sectionIds[13]);
        section.postDelayed(() -> revealAfterClick10B(section), 20);
        revealSections(14, sectionIds.length, true);

        currentRecord.setQuestion10(true);
    }

    /**
     * Shows F11_u (index 14). The hide range 15 to 14 is empty, so only the scroll runs.
     */
    public void click11A(View view) {
        selectAnswerButton(R.id.click11A);
        resetButtonStyle(R.id.click11B);

        View section = findViewById(sectionIds[sectionIds.length - 4]);
        section.postDelayed(() -> revealAfterClick11A(section), 20);
        revealSections(15, sectionIds.length - 4, true);

        currentRecord.setQuestion11(false);
    }

    /**
     * Yes variant of question 11, with the same empty hide range as click11A.
     */
    public void click11B(View view) {
        selectAnswerButton(R.id.click11B);
        resetButtonStyle(R.id.click11A);

        View section = findViewById(sectionIds[sectionIds.length - 4]);
        section.postDelayed(() -> revealAfterClick11B(section), 20);
        revealSections(15, sectionIds.length - 4, true);

        currentRecord.setQuestion11(true);
    }

    /**
     * Shows F_krypto_1 (index 15). The hide range 16 to 15 is empty, so only the scroll runs.
     */
    public void click11_uA(View view) {
        selectAnswerButton(R.id.click11_uA);
        resetButtonStyle(R.id.click11_uB);

        View section = findViewById(sectionIds[sectionIds.length - 3]);
        section.postDelayed(() -> revealAfterClick11uA(section), 20);
        revealSections(16, sectionIds.length - 3, true);

        currentRecord.setQuestion11u(false);
    }

    public void click11_uB(View view) {
        selectAnswerButton(R.id.click11_uB);
        resetButtonStyle(R.id.click11_uA);

        View section = findViewById(sectionIds[sectionIds.length - 3]);
        section.postDelayed(() -> revealAfterClick11uB(section), 20);
        revealSections(16, sectionIds.length - 3, true);

        currentRecord.setQuestion11u(true);
    }

    /**
     * Each click12 variant sets a report type on the record (0, 10, 20, 30, 31, 1 or 32) and opens
     * SummaryActivity through publish.
     */
    public void click12A(View view) {
        currentRecord.setReportType(0);
        publish(view);
    }

    public void click12B(View view) {
        currentRecord.setReportType(10);
        publish(view);
    }

    public void click12C(View view) {
        currentRecord.setReportType(20);
        publish(view);
    }

    public void click12D(View view) {
        currentRecord.setReportType(30);
        publish(view);
    }

    public void click12E(View view) {
        currentRecord.setReportType(31);
        publish(view);
    }

    /**
     * When "bericht.<year>" is already set, it builds the plain, non-zip PDF directly; otherwise
     * it sends report type 1 to SummaryActivity.
     */
    public void click12F(View view) {
        String key = String.format("berichtneu.%s", year).replace("neu", "");

        if (preferences.getBoolean(key, false)) {
            generatePdfReport(year, false);
        } else {
            currentRecord.setReportType(1);
            publish(view);
        }
    }

    public void click12G(View view) {
        currentRecord.setReportType(32);
        publish(view);
    }

    /**
     * Opens WelcheSTKActivity with code 85 and hides everything after F1. onActivityResult then
     * updates info_1 and shows F2.
     */
    public void click1A(View view) {
        selectAnswerButton(R.id.click1A);
        resetButtonStyle(R.id.click1B);
        startActivityForResult(new Intent(this, WelcheSTKActivity.class), 85);
        revealSections(1, sectionIds.length, true);
    }

    /**
     * Shows F2 (index 1) and hides everything from F3 on.
     */
    public void click1B(View view) {
        selectAnswerButton(R.id.click1B);
        resetButtonStyle(R.id.click1A);

        View section = findViewById(sectionIds[1]);
        section.postDelayed(() -> revealAfterClick1B(section), 20);
        revealSections(2, sectionIds.length, true);
    }

    /**
     * Starts the question cards at the last topic; click2B starts at the first.
     */
    public void click2A(View view) {
        selectAnswerButton(R.id.click2A);
        resetButtonStyle(R.id.click2B);
        showQuestion(topics.length - 1);
    }

    public void click2B(View view) {
        selectAnswerButton(R.id.click2B);
        resetButtonStyle(R.id.click2A);
        showQuestion(0);
    }

    /**
     * A no answer skips straight to F_krypto_1 (index 15) and hides F4 through F11_u (indices 3 to
     * 14).
     */
    public void click3A(View view) {
        selectAnswerButton(R.id.click3A);
        resetButtonStyle(R.id.click3B);

        View section = findViewById(sectionIds[sectionIds.length - 3]);
        section.postDelayed(() -> revealAfterClick3A(section), 20);
        revealSections(3, sectionIds.length - 3, true);

        currentRecord.setQuestion3(false);
    }

    /**
     * A yes answer shows F4 (index 3) and hides everything from F5 on.
     */
    public void click3B(View view) {
        selectAnswerButton(R.id.click3B);
        resetButtonStyle(R.id.click3A);

        View section = findViewById(sectionIds[3]);
        section.postDelayed(() -> revealAfterClick3B(section), 20);
        revealSections(4, sectionIds.length, true);

        currentRecord.setQuestion3(true);
    }

    public void click4A(View view) {
        selectAnswerButton(R.id.click4A);
        resetButtonStyle(R.id.click4B);

        // For 2020 the next section is F4_Home_2020 (index 5); for any other year it is F6 (index
        // 8).
        int nextSectionIndex = year == 2020 ? 5 : 8;

        View section = findViewById(sectionIds[nextSectionIndex]);
        section.postDelayed(() -> revealAfterClick4A(section), 20);
        // Together with the second call below, this hides everything from index 4 on except the
        // chosen section, e.g. ranges 4 to 8 and 9 to 18 for 2021. click5A is reset because the
        // commute step no longer applies.
        revealSections(4, nextSectionIndex, true);

        resetButtonStyle(R.id.click5A);
        revealSections((nextSectionIndex + 1), sectionIds.length, true);

        currentRecord.setCommuter(false);
    }

    /**
     * Shows F6 (index 8) and hides everything from F7 on.
     */
    public void click4A_Home(View view) {
        selectAnswerButton(R.id.click4A_Home);
        resetButtonStyle(R.id.click4B_Home);

        View section = findViewById(sectionIds[8]);
        section.postDelayed(() -> revealAfterClick4AHome(section), 20);
        revealSections(9, sectionIds.length, true);
    }

    /**
     * Shows F5 (index 4), which holds the commute inputs, and hides everything after it.
     */
    public void click4B(View view) {
        selectAnswerButton(R.id.click4B);
        resetButtonStyle(R.id.click4A);

        View section = findViewById(sectionIds[4]);
        section.postDelayed(() -> revealAfterClick4B(section), 20);
        revealSections(5, sectionIds.length, true);

        currentRecord.setCommuter(true);
    }

    /**
     * Shows F5_Home_2020 (index 6) and hides everything from F6_Home_2020 on.
     */
    public void click4B_Home(View view) {
        selectAnswerButton(R.id.click4B_Home);
        resetButtonStyle(R.id.click4A_Home);

        View section = findViewById(sectionIds[6]);
        section.postDelayed(() -> revealAfterClick4BHome(section), 20);
        revealSections(7, sectionIds.length, true);
    }

    /**
     * Continues only when both commute amounts are filled, then moves on to the same section as
     * click4A and hides everything after it.
     */
    public void click5A(View view) {
        if (checkCommuteInput()) {
            selectAnswerButton(R.id.click5A);

            int nextSectionIndex = year == 2020 ? 5 : 8;

            View section = findViewById(sectionIds[nextSectionIndex]);
            section.postDelayed(() -> revealAfterClick5A(section), 20);
            revealSections(nextSectionIndex + 1, sectionIds.length, true);

            // Stores the first space-separated word of the selected commuter item, with the two
            // amounts as typed.
            currentRecord.setCommuter(true, commuterSpinner.getSelectedItem().toString().split(" ")[0].trim(),
                    lumpSumEditText.getText().toString(), commuterEuroEditText.getText().toString());
        }
    }

    /**
     * Empty days stop here with a field error. A granted allowance shows F6_Home_2020 (index 7); a
     * refused one skips to F6 (index 8). The button is marked chosen either way.
     */
    public void click5A_Home(View view) {
        if (checkHomeofficeDays()) {
            if (claimHomeofficeAllowance()) {
                selectAnswerButton(R.id.click5A_Home);
                View section = findViewById(sectionIds[7]);
                section.postDelayed(() -> revealAfterClick5AHome(section), 20);
                revealSections(8, sectionIds.length, true);
            } else {
                selectAnswerButton(R.id.click5A_Home);
                View section = findViewById(sectionIds[8]);
                section.postDelayed(() -> revealAfterClick5AHomeAlt(section), 20);
                revealSections(9, sectionIds.length, true);
            }
        }
    }

    /**
     * Shows F7 (index 9), hides everything after it, and clears both question 6 and its extra
     * flag.
     */
    public void click6A(View view) {
        selectAnswerButton(R.id.click6A);
        resetButtonStyle(R.id.click6B);

        View section = findViewById(sectionIds[9]);
        section.postDelayed(() -> revealAfterClick6A(section), 20);
        revealSections(10, sectionIds.length, true);

        currentRecord.setQuestion6(false);
        currentRecord.setQuestion6Extra(false);
    }

    /**
     * Restyles and reveals nothing. It opens DetailsItemActivity with the category "Werbungskosten
     * - Arbeitsmittel" and a name made of the button description plus the suffix.
     */
    public void click6A_Home(View view) {
        String description = (String) view.getContentDescription();
        Log.i(TAG, description);

        openDetailsItem("Werbungskosten - Arbeitsmittel:" + description + " Ergonomietopf max. 150 Euro");
    }

    /**
     * Sets question 6 to yes while its extra flag stays false.
     */
    public void click6B(View view) {
        selectAnswerButton(R.id.click6B);
        resetButtonStyle(R.id.click6A);

        View section = findViewById(sectionIds[9]);
        section.postDelayed(() -> revealAfterClick6B(section), 20);
        revealSections(10, sectionIds.length, true);

        currentRecord.setQuestion6(true);
        currentRecord.setQuestion6Extra(false);
    }

    /**
     * Shows F6 (index 8) and hides everything from F7 on.
     */
    public void click6B_Home(View view) {
        selectAnswerButton(R.id.click6B_Home);

        View section = findViewById(sectionIds[8]);
        section.postDelayed(() -> revealAfterClick6BHome(section), 20);
        revealSections(9, sectionIds.length, true);
    }

    /**
     * With no children it shows F11 (index 13) and hides only F8 to F10 (indices 10 to 12),
     * leaving later sections as they are. click8A is reset.
     */
    public void click7A(View view) {
        selectAnswerButton(R.id.click7A);
        resetButtonStyle(R.id.click7B);

        View section = findViewById(sectionIds[13]);
        section.postDelayed(() -> revealAfterClick7A(section), 20);
        revealSections(10, 13, true);

        resetButtonStyle(R.id.click8A);

        currentRecord.setHasChildren(false);
    }

    /**
     * Shows F8 (index 10), which holds the children spinner, and hides everything after it.
     */
    public void click7B(View view) {
        selectAnswerButton(R.id.click7B);
        resetButtonStyle(R.id.click7A);

        View section = findViewById(sectionIds[10]);
        section.postDelayed(() -> revealAfterClick7B(section), 20);
        revealSections(11, sectionIds.length, true);

        currentRecord.setHasChildren(true);
    }

    /**
     * Shows F9 (index 11) and hides everything after it.
     */
    public void click8A(View view) {
        selectAnswerButton(R.id.click8A);

        View section = findViewById(sectionIds[11]);
        section.postDelayed(() -> revealAfterClick8A(section), 20);
        revealSections(12, sectionIds.length, true);

        // The count is the first space-separated word of the spinner item. An item starting with
        // "3 " gives "3", and the record is marked as a family because 3 is above 2.
        String childrenCount = childrenSpinner.getSelectedItem().toString().split(" ")[0].trim();
        currentRecord.setChildCount(childrenCount);
        currentRecord.setFamily(Integer.parseInt(childrenCount) > 2);
    }

    /**
     * Shows F10 (index 12) and hides everything from F11 on.
     */
    public void click9A(View view) {
        selectAnswerButton(R.id.click9A);
        resetButtonStyle(R.id.click9B);

        View section = findViewById(sectionIds[12]);
        section.postDelayed(() -> revealAfterClick9A(section), 20);
        revealSections(13, sectionIds.length, true);

        currentRecord.setQuestion9(false);
    }

    /**
     * Shows F_krypto_1 (index 15) and hides F10, F11 and F11_u (indices 12 to 14).
     */
    public void click9B(View view) {
        selectAnswerButton(R.id.click9B);
        resetButtonStyle(R.id.click9A);

        View section = findViewById(sectionIds[sectionIds.length - 3]);
        section.postDelayed(() -> revealAfterClick9B(section), 20);
        revealSections(12, sectionIds.length - 3, true);

        currentRecord.setQuestion9(true);
    }

    /**
     * Shows F12 (index 17) and saves the non-empty crypto fields. revealSections then gets start
     * 18 and end 17, so nothing is hidden but the summary is rebuilt.
     */
    public void clickKryptoFertig(View view) {
        selectAnswerButton(R.id.clickKryptoFertig);

        View section = findViewById(sectionIds[sectionIds.length - 1]);
        section.postDelayed(() -> revealAfterClickKryptoFertig(section), 20);
        saveKryptoFields();
        revealSections(sectionIds.length, sectionIds.length - 1, true);
    }

    /**
     * Shows F_krypto_2 (index 16) and hides F12 (index 17). It scrolls smoothly by half the
     * remaining distance instead of jumping to the bottom.
     */
    public void clickKryptoJa(View view) {
        selectAnswerButton(R.id.clickKryptoJa);
        resetButtonStyle(R.id.clickKryptoNein);

        View section = findViewById(sectionIds[sectionIds.length - 2]);
        section.postDelayed(() -> revealAfterClickKryptoJa(section), 20);
        revealSections(sectionIds.length - 1, sectionIds.length, false);
    }

    /**
     * Shows F12 (index 17) and hides F_krypto_2 (index 16); the end of 17 triggers the summary
     * rebuild.
     */
    public void clickKryptoNein(View view) {
        selectAnswerButton(R.id.clickKryptoNein);
        resetButtonStyle(R.id.clickKryptoJa);

        View section = findViewById(sectionIds[sectionIds.length - 1]);
        section.postDelayed(() -> revealAfterClickKryptoNein(section), 20);
        revealSections(sectionIds.length - 2, sectionIds.length - 1, true);
    }

    /**
     * Opens the contact form page with an ACTION_VIEW intent.
     */
    public void feedback(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.formhelper.example/kontaktformular")));
    }

    /**
     * Toggles an explanation between one and 99 lines. On expanding, it scrolls to the bottom
     * after 250 ms so the longer text comes into view.
     */
    public void focusInformation(View view) {
        TextView textView = (TextView) view;
        if (textView.getMaxLines() == 1) {
            textView.setMaxLines(99);
            scrollView.postDelayed(this::scrollToBottomAfterFocus, 250);
        } else {
            textView.setMaxLines(1);
        }
    }

    /**
     * Opens a share chooser with the app text and counts every opening in "invited_friends_count",
     * whether or not anything is shared.
     */
    public void inviteFriends(View view) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.love_txt_3));
        startActivity(Intent.createChooser(intent, "App teilen"));

        int count = preferences.getInt("invited_friends_count", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("invited_friends_count", count + 1);
        editor.apply();
    }

    /**
     * Finds the topic index from the part of the description before the first colon and moves to
     * the following topic. After the last topic it continues with the fixed sections: F3 for
     * locale "AT", F_krypto_1 otherwise.
     */
    public void nextQuestion(View source) {
        String topicDescription = (String) source.getContentDescription();
        String buttonText = ((Button) source).getText().toString();
        int topicIndex = indexOfTrimmed(topicDescription.split(":")[0].trim(), topics);

        int nextIndex = topicIndex + 1;

        // jump to the next skippable topic, or to the last one if there is none
        if (buttonText.contains("überspringen")) {
            // With 5 topics and current index 1, i starts at 2. If topic 3 contains
            // "überspringen", nextIndex becomes 3; if none does, each pass sets nextIndex to 4. At
            // current index 4, nextIndex 5 skips the loop and leads to the fixed sections.
            int i = nextIndex;
            while (i < topics.length) {
                if (topics[i].contains("überspringen")) {
                    nextIndex = i;
                    break;
                }
                nextIndex = topics.length - 1;
                i++;
            }
        }

        if (nextIndex >= topics.length) {
            if (Objects.requireNonNull(preferences.getString("locale", "AT")).equals("AT")) {
                findViewById(sectionIds[2]).setVisibility(View.VISIBLE);
                revealSections(3, sectionIds.length, true);
            } else {
                findViewById(sectionIds[sectionIds.length - 3]).setVisibility(View.VISIBLE);
                revealSections(3, sectionIds.length - 3, true);
            }
        } else {
            showQuestion(nextIndex);
        }

        // The source button is restyled only after the next card or section has been set up.
        selectAnswerButton(source.getId());
    }

    /**
     * Routes results by request code: 2296 for storage management, 81 for the receipt list, 85 for
     * the income-type choice, 78 for the summary and 6 for a new entry. Each code is checked on
     * its own rather than as an else chain.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On API 30 and above it shows a hint when all-files access is still missing after that
        // request.
        if (requestCode == 2296 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            Toast.makeText(this, "Allow permission for storage management access, otherwise we cannot build the ZIP Report!", Toast.LENGTH_SHORT).show();
        }

        // Back from the receipt list, whatever the result code, it continues like nextQuestion
        // after the last topic: F3 for "AT", F_krypto_1 otherwise.
        if (requestCode == 81 && Objects.requireNonNull(preferences.getString("locale", "AT")).equals("AT")) {
            findViewById(sectionIds[2]).setVisibility(View.VISIBLE);
            revealSections(3, sectionIds.length, true);
        } else if (requestCode == 81) {
            findViewById(sectionIds[sectionIds.length - 3]).setVisibility(View.VISIBLE);
            revealSections(3, sectionIds.length - 3, true);
        }

        // The income-type text mirrors onCreate: values 2 and 1 get their own wording, and any
        // other value gets the single-employment wording.
        if (requestCode == 85) {
            TextView infoTextView = findViewById(R.id.info_1);
            if (repository.getIncomeType() == 2) {
                infoTextView.setText(String.format(getString(R.string.t1), "selbstständige Einkünfte erhältst"));
            } else if (repository.getIncomeType() == 1) {
                infoTextView.setText(String.format(getString(R.string.t1), "nicht-selbstständige Einkünfte aus einer oder mehreren Anstellungen oder Pensionen und weitere Leistungen erhältst"));
            } else {
                infoTextView.setText(String.format(getString(R.string.t1), "nicht-selbstständige Einkünfte aus einer Anstellung oder Pension erhältst"));
            }
            findViewById(sectionIds[1]).setVisibility(View.VISIBLE);
        }

        // Only a status above 1 is saved and reloads the view; otherwise the returned record just
        // replaces currentRecord in memory.
        if (requestCode == 78 && resultCode == RESULT_OK && data.hasExtra("record")) {
            currentRecord = Objects.requireNonNull(data.getParcelableExtra("record"));
            if (currentRecord.getStatus() > 1) {
                repository.updateRecord(currentRecord);
                loadRecordView();
            }
        }

        // Result code 14 carries the new entry under "item_info". It is saved and exported to
        // analytics along with the occupation, and an IOException from that export is only
        // printed.
        if (requestCode == 6 && resultCode == 14) {
            Bundle bundle = Objects.requireNonNull(data.getExtras());
            TaxEntry taxEntry = bundle.getParcelable("item_info");

            if (taxEntry != null) {
                Toast.makeText(this, "Eintrag " + taxEntry.getCapitalizedTitle() + " wurde erstellt!", Toast.LENGTH_LONG).show();
                repository.saveEntry(taxEntry);
                try {
                    analyticsTracker.exportEntry(taxEntry, repository.getOccupation());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Without a "record" extra the activity finishes at once, since everything below depends on
     * currentRecord and year.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anv_step_by_step);

        analyticsTracker = new AnalyticsTracker(this);
        if (getIntent().hasExtra("record")) {
            currentRecord = Objects.requireNonNull(getIntent().getParcelableExtra("record"));
            year = currentRecord.getYear();
        } else {
            finish();
            return;
        }

        scrollView = findViewById(R.id.xml_SV);
        ((TextView) findViewById(R.id.body_1)).setText(String.format(getString(R.string.i1), year));
        ((TextView) findViewById(R.id.xml_krypto_1_tv)).setText(String.format(getString(R.string.q_0), year));

        // Turns the word "Blockpit.io" in the referral text into a link taken from the string
        // resource.
        Linkify.addLinks((TextView) findViewById(R.id.referral_blockpit),
                Pattern.compile("Blockpit.io"), "", null,
                (match, url) -> getString(R.string.blockpit));

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        repository = new ItemRepository(this);
        TextView infoTextView = findViewById(R.id.info_1);

        // Besides the text, click12D is shown only in the single-employment case with locale "AT".
        if (repository.getIncomeType() == 2) {
            infoTextView.setText(String.format(getString(R.string.t1), "selbstständige Einkünfte erhältst"));
        } else if (repository.getIncomeType() == 1) {
            infoTextView.setText(String.format(getString(R.string.t1), "nicht-selbstständige Einkünfte aus einer oder mehreren Anstellungen oder Pensionen und weitere Leistungen erhältst"));
        } else {
            infoTextView.setText(String.format(getString(R.string.t1), "nicht-selbstständige Einkünfte aus einer Anstellung oder Pension erhältst"));
            if (Objects.requireNonNull(preferences.getString("locale", "AT")).equals("AT")) {
                findViewById(R.id.click12D).setVisibility(View.VISIBLE);
            }
        }

        // A new record (status 0) is raised to 1, so loadRecordView sets up the input views for
        // it.
        if (currentRecord.getStatus() == 0) {
            currentRecord.setStatus(1);
        }

        Toolbar toolbar = findViewById(R.id.add_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(String.format("Erklärung %s", year));
        }

        // Asked before loadRecordView; the answer arrives later in onRequestPermissionsResult.
        requestStoragePermission(this);
        // Runs before the question arrays below are loaded; none of the methods it reaches use
        // them, and showQuestion could not run this early.
        loadRecordView();

        // Every year from 2020 on uses the _2021 arrays, and earlier years use the _2020 arrays.
        if (year >= 2020) {
            questions = getResources().getStringArray(R.array.i_question_2021);
            explanations = getResources().getStringArray(R.array.i_explain_2021);
            suggestions = getResources().getStringArray(R.array.i_suggestions_2021);
            topics = getResources().getStringArray(R.array.i_topic_2021);
        } else {
            questions = getResources().getStringArray(R.array.i_question_2020);
            explanations = getResources().getStringArray(R.array.i_explain_2020);
            suggestions = getResources().getStringArray(R.array.i_suggestions_2020);
            topics = getResources().getStringArray(R.array.i_topic_2020);
        }

        // Jumps to the bottom once the restored sections have been laid out.
        scrollView.postDelayed(this::scrollToBottomOnStart, 250);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button returns the record like the back key.
        if (item.getItemId() == android.R.id.home) {
            returnResult();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Request code 1 comes from both permission helpers; a denied read or write shows a hint that
     * the PDF report cannot be built.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1 && grantResults.length > 0) {
            boolean readPermissionDenied = grantResults[0] != PackageManager.PERMISSION_GRANTED;
            boolean writePermissionDenied = grantResults[1] != PackageManager.PERMISSION_GRANTED;
            if (readPermissionDenied || writePermissionDenied) {
                Toast.makeText(this, "Allow permission for storage access, otherwise we cannot build the PDF Report!",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    }

    /**
     * Saves currentRecord before handing it to SummaryActivity (code 78), so the stored copy
     * matches what the summary starts from.
     */
    public void publish(View view) {
        saveRecord();

        Intent intent = new Intent(this, SummaryActivity.class);
        intent.putExtra("record", currentRecord);
        startActivityForResult(intent, 78);
    }

    /**
     * Opens the receipt list with code 81; onActivityResult continues the questionnaire when it
     * returns.
     */
    public void startBelegeList(View view) {
        Intent intent = new Intent(this, BelegeListActivity.class);
        intent.putExtra("record", currentRecord);
        startActivityForResult(intent, 81);
    }

    /**
     * Target of the 250 ms post at the end of refreshSummaryAndScroll.
     */
    private void scrollToTop() {
        scrollView.fullScroll(View.FOCUS_UP);
    }

    private void saveRecord() {
        repository.updateRecord(currentRecord);
    }

    /**
     * Each revealAfter helper only makes the given section visible. It runs 20 ms after the click,
     * after the same handler has already hidden the later sections.
     */
    private static void revealNeustart(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private static void revealAfterClick10A(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private static void revealAfterClick10B(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private static void revealAfterClick11A(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private static void revealAfterClick11B(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private static void revealAfterClick11uA(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private static void revealAfterClick11uB(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private static void revealAfterClick1B(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private static void revealAfterClick3A(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private static void revealAfterClick3B(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private static void revealAfterClick4A(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private static void revealAfterClick4AHome(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private static void revealAfterClick4B(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private static void revealAfterClick4BHome(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private static void revealAfterClick5A(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private static void revealAfterClick5AHome(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private static void revealAfterClick5AHomeAlt(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private static void revealAfterClick6A(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private static void revealAfterClick6B(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private static void revealAfterClick6BHome(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private static void revealAfterClick7A(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private static void revealAfterClick7B(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private static void revealAfterClick8A(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private static void revealAfterClick9A(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private static void revealAfterClick9B(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private static void revealAfterClickKryptoFertig(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private static void revealAfterClickKryptoJa(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private static void revealAfterClickKryptoNein(View view) {
        view.setVisibility(View.VISIBLE);
    }

    /**
     * The three fullScroll helpers are the 250 ms targets of focusInformation, onCreate and
     * revealSections.
     */
    private void scrollToBottomAfterFocus() {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    private void scrollToBottomOnStart() {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    private void scrollToBottomAfterDelay() {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * Adds half of the earlier offset to the scroll position as it stands when the post runs.
     */
    private void smoothScrollDown(int offset) {
        scrollView.smoothScrollTo(0, scrollView.getScrollY() + offset / 2);
    }

    /**
     * Wraps the base context before the activity is set up, so getString and every other resource
     * lookup here goes through the wrapped context.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleContextWrapper.wrap(base));
    }

    /**
     * Export entry point; it goes through exportReport's storage check and "steuerdata.<year>"
     * flag.
     */
    public void click12H(View view) {
        exportReport(view);
    }

    /**
     * Back returns the record with code 81 instead of just finishing.
     */
    @Override
    public void onBackPressed() {
        returnResult();
    }

    /**
     * Builds the plain, non-zip PDF directly, without the storage check in exportReport.
     */
    public void pdfDialog(View view) {
        generatePdfReport(year, false);
    }
}
