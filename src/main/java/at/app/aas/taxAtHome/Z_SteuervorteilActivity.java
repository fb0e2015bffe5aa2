/*
 * Estimates a yearly wage tax from a gross salary typed by the user and shows how much lower it
 * becomes with deductions. steuerBerechnen requires an amount above 10000, logs an analytics event
 * and compares the tax at the base deductions 132 and 60 with an example set of deductions.
 * jahr2018 and jahr2019 sum the stored entries of that year per category and compare the base tax
 * with the tax using those sums. calculateIncomeTax relies on calculateSocialSecurity and
 * calculateInsuranceShare, and all three start from one fourteenth of the salary. Results appear
 * by switching views visible and scrolling down after a short delay.
 */
package at.app.aas.taxAtHome;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;
import java.util.Locale;

import app.tax.TaxEntry;
import report.ItemRepository;

public class Z_SteuervorteilActivity extends AppCompatActivity {
	private EditText salaryInput;
	TextView calculationText, advantageText, exampleNoteText, personalAdvantageText, personalAssumptionsText, footerText; // class level variables, accessed from multiple functions
	RelativeLayout resultLayout;
	ScrollView scrollView; // only here for scrolling
	
	private ItemRepository repository; // Database access for finding entries
	private FirebaseAnalytics analytics; // usage analytics
	
	// ------------------------------------------------------------------------
	// Lifecycle
	// ------------------------------------------------------------------------
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.z_activity_steuervorteil);
		
		// Toolbar & ActionBar
		Toolbar toolbar = findViewById(R.id.add_toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getString(R.string.action_lohnsteuer));
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		// assign variables and elements
		calculationText = findViewById(R.id.tvEG1);
		advantageText = findViewById(R.id.tvEG2);
		exampleNoteText = findViewById(R.id.tvEG3);
		personalAdvantageText = findViewById(R.id.tvEG4);
		personalAssumptionsText = findViewById(R.id.tvEG5);
		footerText = findViewById(R.id.tvFG2);
		salaryInput = findViewById(R.id.value);
		resultLayout = findViewById(R.id.RLB2);
		scrollView = findViewById(R.id.xml_SV);
		
		// initialize repository and database
		repository = new ItemRepository(this);
		
		// firebase
		analytics = FirebaseAnalytics.getInstance(this);
	}
	
	/**
	 * Click handlers that fix the year for showPersonalAdvantage.
	 */
	public void jahr2018(View v) {
		showPersonalAdvantage(2018);
	}
	
	public void jahr2019(View v) {
		showPersonalAdvantage(2019);
	}
	
	// ------------------------------------------------------------------------
	// Event handlers
	// ------------------------------------------------------------------------
	
	private void showPersonalAdvantage(int y) {
		// get entries
		List<TaxEntry> workList = repository.getEntries(y);
		
		// The order of this array decides how the sums are used: index 0 is passed as BeitragDN
		// and shown as WK, index 1 as Beitrag and SA, and index 2 as the third deduction and KA.
		String[] categories = getResources().getStringArray(R.array.categories);
		String category;
		double sum;
		double[] results = new double[categories.length];
		// i runs from 1, so results[i-1] is the slot of the current category.
		int i = 1;
		for (String item : categories) {
			sum = 0;
			for (TaxEntry currentEntry : workList) {
				// make sure all subcategories from categories string array are included in sum
				category = item;
				// This is a substring match, so an entry whose path contains several category
				// names is added to each of those sums.
				if (currentEntry.getCategoryPath().contains(category)) {
					// Entries eligible for depreciation are scaled by their month factor for year
					// y; all other entries count at their full reduced amount.
					if (currentEntry.isAfaEligible(this)) {
						sum += (currentEntry.getReducedAmount() * currentEntry.getMonthFactor(this, y));
					}
					else {
						sum += currentEntry.getReducedAmount();
					}
				}
			}
			results[i-1] = sum;
			i++;
		}
		
		double input;
		String value = salaryInput.getText().toString();
		input = parseAmount(value);
		// Below the minimum, nothing is recalculated or shown, but the view still scrolls.
		if (input > 10000) { // calculate only if minimum is reached
			// number format
			NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
			nf.setMaximumFractionDigits(2);
			nf.setMinimumFractionDigits(2);
			
			// don't show and don't calculate based on negative results
			double diff = calculateIncomeTax(input,132,60,0,0,0) - calculateIncomeTax(input, results[1],results[0],results[2],0,0);
			// Negative differences are shown as 0.
			diff = (diff > 0) ? diff : 0;
			
			personalAdvantageText.setText(getString(R.string.eg_vorteil, nf.format(diff)));
			personalAdvantageText.setVisibility(View.VISIBLE);
			
			// active example
			double WK = results[0];
			double SA = results[1];
			double KA = results[2];
			String szSa = nf.format(SA);
			String szWk = nf.format(WK);
			String szKa = nf.format(KA);
			personalAssumptionsText.setText(getString(R.string.eg_annahmen_persoenlich, szWk, szSa, szKa));
			personalAssumptionsText.setVisibility(View.VISIBLE);
		}
		
		// scroll down to correct position
		scrollView.postDelayed(this::scrollToBottomAfterLoad, 100);
	}
	
	/**
	 * Worked example with salary 28000 and deductions 132 and 60: bAG is 2000 and sz is 24000.
	 * Social security is 2000 × 2.1744 = 4348.8, so nsz is 19651.2 and veRE is 19459.2. Beitrag,
	 * BeitragDN and KA are subtracted from the taxable base, while SA is subtracted from the tax
	 * itself.
	 */
	private double calculateIncomeTax(double gehalt, double Beitrag, double BeitragDN, double IESA, double KA, double SA) {
		double bAG = (gehalt / 14.0);
		double sz = 12 * bAG;
		double nsz = sz - calculateSocialSecurity(gehalt);
		double veRE = nsz - (Beitrag + BeitragDN + KA);
		double RE = 0.0;
		
		// get percentage for the slice
		
		if (veRE >= 1000000) {
			RE += (veRE - 1000000) * 0.55;
			veRE = 1000000; // set new base for next rate calculation
		}
		if (veRE >= 90000) {
			RE += (veRE - 90000) * 0.5;
			veRE = 90000;
		}
		if (veRE >= 60000) {
			RE += (veRE - 60000) * 0.48;
			veRE = 60000;
		}
		if (veRE >= 31000) {
			RE += (veRE - 31000) * 0.42;
			veRE = 31000;
		}
		if (veRE >= 18000) {
			RE += (veRE - 18000) * 0.35;
			veRE = 18000;
		}
		if (veRE >= 11000) {
			RE += (veRE - 11000) * 0.25;
			veRE = 11000;
		}
		
		// subtract SA and 345 from amount of taxes
		RE = Math.max(RE - (SA + 345), 0);
		
		// calculate L
		double vteurLV;
		double L = 0.0;
		
		// In the example, 2 × bAG = 4000 minus the insurance share 684.8 minus 620 gives 2695.2;
		// times 0.06 this is 161.712, so the result is 2077.432. If 2 × bAG is 2100 or less, this
		// part is 0.
		vteurLV = 2 * bAG - calculateInsuranceShare(gehalt);
		if (2 * bAG <= 2100) vteurLV = 0;
		else vteurLV = vteurLV - 620;
		L = vteurLV * 0.06;
		
		RE += L;
		// no negative taxes
		RE = Math.max(RE, 0);
		
		return (RE);
	}
	
	/**
	 * Parse the input depending based on locale and given string
	 * @param value string containing new amount
	 * @return double value
	 */
	@SuppressWarnings("Duplicates")
	private double parseAmount(String value) {
		// Parse input based on current locale
		Locale locale = Locale.getDefault();
		
		// Empty input returns 0. In a German locale, "12.5" with no comma becomes "12,5" and
		// parses as 12.5. NumberFormat.parse reads the longest valid prefix, so it throws only
		// when the start of the text is unreadable; if the retry also fails, 0 is returned.
		NumberFormat format = NumberFormat.getInstance(locale);
		double returnValue = 0;
		
		if (value.length() > 0) {
			try {
				if (locale.getLanguage().equals("de")) {
					if (value.contains(".") && !value.contains(",")) { // no decimal separator , and . exists
						//not yet parsed value, assume . in DE is the same as , in EN/US
						value = value.trim().replace(".", ",");
					}
				}
					returnValue = format.parse(value.trim()).doubleValue();
			} catch (ParseException n) { // number parsing error
				// retry: drop "." if a "," exists, otherwise treat "." as ","
				try {
					if (value.contains(","))
						returnValue = format.parse(value.trim().replace(".", "")).doubleValue();
					else
						returnValue = format.parse(value.trim().replace(".", ",")).doubleValue();
				} catch (ParseException e) {
					e.printStackTrace();
					returnValue = 0;
				}
			}
		}
		
		return returnValue;
	}
	
	public void steuerBerechnen(View v) {
		// input value formatting
		NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
		// Clearing focus ends editing of the salary field before the results are shown.
		salaryInput.clearFocus();
		
		// parse input based on current locale
		double input;
		String value = salaryInput.getText().toString();
		input = parseAmount(value);
		
		if (input > 10000) { // calculate only if minimum is reached
			// FIREBASE ANALYTICS
			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "1");
			bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "match");
			// The event carries the formatted gross amount as its content type.
			bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Bruttolohn:" + nf.format(input));
			analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
			
			// calculate
			calculationText.setText(getString(R.string.eg_berechnung, nf.format(calculateSocialSecurity(input) + calculateInsuranceShare(input)), nf.format(calculateIncomeTax(input,132,60,0,0,0))));
			calculationText.setVisibility(View.VISIBLE);
			resultLayout.setVisibility(View.VISIBLE);
			
			double diff = calculateIncomeTax(input,132,60,0,0,0) - calculateIncomeTax(input, 760,350,380,0,0);
			advantageText.setText(getString(R.string.eg_vorteil, nf.format(diff)));
			advantageText.setVisibility(View.VISIBLE);
			exampleNoteText.setVisibility(View.VISIBLE);
			// Personal results from an earlier year button are hidden so they are not shown next
			// to the new example.
			personalAdvantageText.setVisibility(View.GONE);
			personalAssumptionsText.setVisibility(View.GONE);
			footerText.setVisibility(View.VISIBLE);
			
			// scroll down to correct position
			scrollView.postDelayed(this::scrollToBottomAfterCalc, 100);
		}
		else
			Toast.makeText(this, getString(R.string.toast_steuervorteil), Toast.LENGTH_LONG).show();
	}
	
	// ------------------------------------------------------------------------
	// TaxLogic
	// ------------------------------------------------------------------------
	
	// Calculate based on current salary
	private double calculateSocialSecurity(double gehalt) {
		// Selects a band by bAG = salary / 14, with each upper bound inclusive, and multiplies bAG
		// by that band's factor. For example, 21000 gives bAG 1500 and 1500 × 2.0544 = 3081.6.
		// Above 4980, a fixed amount is returned.
		double bAG = (gehalt / 14.0);
		double L = 0.0;
		
		if (bAG <= 425.7) L += bAG * 0; //
		else if (bAG > 425.7 && bAG <= 1342) L += bAG * 1.8144;
		else if (bAG > 1342.0 && bAG <= 1464) L += bAG * 1.9344000000000001;
		else if (bAG > 1464 && bAG <= 1648) L += bAG * 2.0544;
		else if (bAG > 1648 && bAG <= 4980) L += bAG * 2.1744;
		else return L += 10828.511999999999;
		
		return L;
	}
	
	// Calculate based on current salary
	private double calculateInsuranceShare(double gehalt) {
		// Uses the same bands as calculateSocialSecurity with smaller factors; for example, 21000
		// gives 1500 × 0.3224 = 483.6. Above 4980, a fixed amount is returned.
		double bAG = (gehalt / 14.0);
		double L = 0.0;
		
		if (bAG <= 425.7) L += bAG * 0; //
		else if (bAG > 425.7 && bAG <= 1342) L += bAG * 0.2824;
		else if (bAG > 1342.0 && bAG <= 1464) L += bAG * 0.3024;
		else if (bAG > 1464 && bAG <= 1648) L += bAG * 0.3224;
		else if (bAG > 1648 && bAG <= 4980) L += bAG * 0.3424;
		else return L += 1705.1519999999998;
		
		return L;
	}
	
	
	// ------------------------------------------------------------------------
	// Scrolling
	// ------------------------------------------------------------------------
	
	private void scrollToBottomAfterLoad() {
		// Runs after the personal results are loaded.
		scrollView.fullScroll(View.FOCUS_DOWN);
	}
	
	private void scrollToBottomAfterCalc() {
		// Runs after the example calculation.
		scrollView.fullScroll(View.FOCUS_DOWN);
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		// Every resource lookup in this activity goes through the wrapped context.
		super.attachBaseContext(report.LocaleContextWrapper.wrap(newBase));
	}
}
