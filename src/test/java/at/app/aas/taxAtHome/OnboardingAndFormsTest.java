/*
 * Tests the onboarding questions, the details form, the tax-advantage calculator and the upload
 * guidance under Robolectric. Each test calls the screen's click handlers directly and then reads
 * back the result the screen sets. The forms exchange a TaxData record under the "record" extra
 * and return it with a result code: 75 for onboarding and 77 for the details form. The upload
 * screen takes the record and returns it under "SteuerAPI". Answers that outlive a screen are
 * checked in the default shared preferences and in ItemRepository. Each form test sets its views
 * first and then calls the finishing handler, whose result reflects those views.
 */
package at.app.aas.taxAtHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import at.app.aas.taxAtHome.webViewActivities.Upload2FonActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.text.NumberFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.tax.TaxData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import report.ItemRepository;

/** Onboarding, the commuter and family form, the tax-advantage calculator and the upload guidance. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingAndFormsTest {

    private static void click(View view) {
        view.performClick();
        // Idles 300 ms of looper time after the click, so delayed posts have run before the next
        // view is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void onboardingStoresTheAnswersAndReturnsTheYear() {
        WelcheSTKActivity activity = Robolectric.buildActivity(WelcheSTKActivity.class).setup().get();
        // Marks MainActivity as the activity that started this screen for a result.
        shadowOf(activity).setCallingActivity(new ComponentName(activity.getPackageName(), "at.app.aas.taxAtHome.MainActivity"));
        click(activity.findViewById(R.id.B001));
        click(activity.findViewById(R.id.B01));
        click(activity.findViewById(R.id.B11));
        EditText job = activity.findViewById(R.id.subject);
        // This freely typed job is not accepted: the field is cleared and step F5 stays hidden.
        job.setText("Lehrerin");
        click(activity.findViewById(R.id.Bjob));
        assertEquals("", job.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.onboard_F5).getVisibility());
        // This value is accepted, so step F5 appears.
        job.setText("Lehrer/in");
        click(activity.findViewById(R.id.Bjob));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.onboard_F5).getVisibility());
        click(activity.findViewById(R.id.B22));
        click(activity.findViewById(R.id.B31));
        activity.tutorialStart(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.onboard_F12).getVisibility());
        activity.j2020(null);

        assertTrue(activity.isFinishing());
        assertEquals(75, shadowOf(activity).getResultCode());
        assertEquals(2021, shadowOf(activity).getResultIntent().getIntExtra("extra", 0));
        // Besides the result, onboarding stores the locale "AT" and, through the repository, the
        // accepted occupation and income type 1.
        assertEquals("AT", PreferenceManager.getDefaultSharedPreferences(activity).getString("locale", ""));
        try (ItemRepository repository = new ItemRepository(activity)) {
            assertEquals("Lehrer/in", repository.getOccupation());
            assertEquals(1, repository.getIncomeType());
        }
    }

    @Test
    public void formOpenedFromTheYearListReturns77WithItsAnswers() {
        Context context = RuntimeEnvironment.getApplication();
        // The list screen is opened with a 2021 record under "record".
        Intent listIntent = new Intent(context, BelegeListActivity.class).putExtra("record", new TaxData(context, 2021, 1));
        BelegeListActivity list = Robolectric.buildActivity(BelegeListActivity.class, listIntent).setup().get();
        ((BottomNavigationView) list.findViewById(R.id.navigationBottom)).setSelectedItemId(R.id.details);
        // Selecting details starts the form for a result with request code 77. The form is built
        // from that same intent, so it sees the list's record.
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(77, started.requestCode);
        Z_DetailsANVFormActivity activity = Robolectric.buildActivity(Z_DetailsANVFormActivity.class, started.intent).setup().get();
        ((Switch) activity.findViewById(R.id.xml_pendler)).setChecked(true);
        activity.finishDetails(null);
        assertFalse(activity.isFinishing());
        assertNotNull(((EditText) activity.findViewById(R.id.xml_PP)).getError());

        ((EditText) activity.findViewById(R.id.xml_PP)).setText("696");
        ((EditText) activity.findViewById(R.id.xml_PE)).setText("58");
        ((Switch) activity.findViewById(R.id.xml_familie)).setChecked(true);
        ((Switch) activity.findViewById(R.id.xml_alleinverdiener)).setChecked(true);
        ((Spinner) activity.findViewById(R.id.xml_kinder_anz)).setSelection(2);
        // Spinner position 2 comes back below as child count "3".
        activity.finishDetails(null);

        assertEquals(77, shadowOf(activity).getResultCode());
        TaxData result = shadowOf(activity).getResultIntent().getParcelableExtra("record");
        assertTrue(result.isCommuter());
        assertEquals(696.0, result.getTravelAmount(), 0.001);
        assertEquals(58.0, result.getCommuterAmount(), 0.001);
        assertTrue(result.isSoleEarner());
        assertEquals("3", result.getChildCount());
        assertTrue(result.isFamily());
        assertTrue(result.isComplete());

        // Feeds the form's result back to the list as the answer to request 77; the list then
        // hands the updated record back when closed with back.
        shadowOf(list).receiveResult(started.intent, 77, shadowOf(activity).getResultIntent());
        list.onBackPressed();
        assertTrue(((TaxData) shadowOf(list).getResultIntent().getParcelableExtra("record")).isCommuter());
    }

    @Test
    public void formSavedWithoutACountReopensAndKeepsASoleEarnersFamilyFieldsShown() {
        Z_DetailsANVFormActivity form = openForm(new TaxData(RuntimeEnvironment.getApplication(), 2021, 1));
        ((Switch) form.findViewById(R.id.xml_familie)).setChecked(true);
        form.finishDetails(null);
        TaxData saved = shadowOf(form).getResultIntent().getParcelableExtra("record");
        // With family on and the spinner left untouched, the saved child count is "0".
        assertEquals("0", saved.getChildCount());

        form = openForm(saved);
        ((Switch) form.findViewById(R.id.xml_familie)).setChecked(true);
        ((Switch) form.findViewById(R.id.xml_alleinverdiener)).setChecked(true);
        // Adding the sole-earner switch on the reopened record raises the saved count to "1", with
        // the spinner still untouched.
        form.finishDetails(null);
        saved = shadowOf(form).getResultIntent().getParcelableExtra("record");
        assertTrue(saved.isSoleEarner());
        assertEquals("1", saved.getChildCount());

        // A third opening must restore the family switch and keep the sole-earner switch visible.
        form = openForm(saved);
        assertTrue(((Switch) form.findViewById(R.id.xml_familie)).isChecked());
        assertEquals(View.VISIBLE, form.findViewById(R.id.xml_alleinverdiener).getVisibility());
    }

    @Test
    public void formSavedWithALowEarnerButNoEarnerSwitchReopensWithItShown() {
        Z_DetailsANVFormActivity form = openForm(new TaxData(RuntimeEnvironment.getApplication(), 2021, 1));
        ((Switch) form.findViewById(R.id.xml_familie)).setChecked(true);
        ((Switch) form.findViewById(R.id.xml_geringverdiener)).setChecked(true);
        form.finishDetails(null);
        TaxData saved = shadowOf(form).getResultIntent().getParcelableExtra("record");
        assertTrue(saved.isLowEarner());

        // Reopening must show the low-earner switch both checked and visible, even though the
        // sole-earner switch was never set.
        form = openForm(saved);
        assertTrue(((Switch) form.findViewById(R.id.xml_familie)).isChecked());
        Switch lowEarner = form.findViewById(R.id.xml_geringverdiener);
        assertTrue(lowEarner.isChecked());
        assertEquals(View.VISIBLE, lowEarner.getVisibility());
    }

    private static Z_DetailsANVFormActivity openForm(TaxData record) {
        // Opens the form straight from an intent with no caller; its result can still be read from
        // the shadow.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Z_DetailsANVFormActivity.class).putExtra("record", record);
        return Robolectric.buildActivity(Z_DetailsANVFormActivity.class, intent).setup().get();
    }

    @Test
    public void calculatorShowsTheWageTaxOfAKnownSalary() {
        Z_SteuervorteilActivity activity = Robolectric.buildActivity(Z_SteuervorteilActivity.class).setup().get();
        // Uses the default locale with exactly two decimals, so the expected strings match the
        // screen's text character for character.
        NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        EditText salary = activity.findViewById(R.id.value);
        TextView calculation = activity.findViewById(R.id.tvEG1);

        // 3000 a month: social security 6523.20 + 1027.20, wage tax 5615.85
        salary.setText("42000");
        // 42000 a year is 14 payments of 3000. The first value in the text is the social security
        // sum, 6523.20 + 1027.20 = 7550.40.
        activity.steuerBerechnen(null);
        assertEquals(activity.getString(R.string.eg_berechnung, nf.format(7550.40), nf.format(5615.85)),
                calculation.getText().toString());

        // 1648.50 a month lies in the top band below the ceiling, not at the ceiling
        salary.setText("23079");
        // 23079 is 14 × 1648.50; the expected social security is 4148.94 and the wage tax 1033.13.
        activity.steuerBerechnen(null);
        assertEquals(activity.getString(R.string.eg_berechnung, nf.format(4148.94), nf.format(1033.13)),
                calculation.getText().toString());
    }

    @Test
    public void uploadGuidanceShowsTheHintForEachPageAndReturnsTheRecordSubmitted() {
        Context context = RuntimeEnvironment.getApplication();
        TaxData record = new TaxData(context, 2021, 1);
        // Codes and amounts pair by index: 719 with 250.0 and 458 with 100.0.
        record.setFieldCodes(new String[]{"719", "458"});
        record.setFieldAmounts(new double[]{250.0, 100.0});
        record.setQuestion6(true);
        record.setHasChildren(true);
        record.setChildCount("2");
        Intent intent = new Intent(context, Upload2FonActivity.class).putExtra("SteuerAPI", record);
        Upload2FonActivity activity = Robolectric.buildActivity(Upload2FonActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        TextView help = activity.findViewById(R.id.tv_help);

        // Calls the page-start callback directly with the login address, which begins the
        // guidance.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://finanzonline.bmf.gv.at/fon/login.do", null);
        List<String> hints = new ArrayList<>();
        hints.add(help.getText().toString());
        String title = null;
        // Steps 40 times, which is enough to reach the summary page. Every hint is kept, and the
        // action bar title is read while the Werbungskosten hint is showing.
        for (int i = 0; i < 40; i++) {
            activity.goOn(null);
            hints.add(help.getText().toString());
            if (help.getText().toString().equals("Du befindest dich auf der Seite: Werbungskosten.")) {
                title = String.valueOf(activity.getSupportActionBar().getTitle());
            }
        }
        assertEquals("Werbungskosten", title);
        // Amounts appear with a decimal comma, so 250.0 becomes "250,00 EUR", and code 458 shows
        // its amount under Kirchenbeitrag.
        assertTrue(hints.contains("Bei Nummer 719 den Betrag 250,00 EUR eingeben"));
        assertTrue(hints.contains("Unter Kirchenbeitrag den Betrag 100,00 EUR überprüfen"));
        assertTrue(hints.contains("Familienbonus Plus angeben."));
        assertTrue(hints.contains("Unterhaltsabsetzbetrag angeben."));
        assertTrue(hints.contains("Du befindest dich auf der Seite: Zusammenfassung."));

        // With the logout address loaded, back returns RESULT_OK and the record under "SteuerAPI"
        // with status 2.
        webView.loadUrl("https://finanzonline.bmf.gv.at/fon/logout.do");
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        TaxData submitted = shadowOf(activity).getResultIntent().getParcelableExtra("SteuerAPI");
        assertEquals(2, submitted.getStatus());
    }
}
