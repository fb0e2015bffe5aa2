/*
 * Lets the user edit the tax-advantage details of the TaxData record passed in the "record" intent
 * extra, then returns that record as the activity result. onCreate binds the views, hides the
 * commuter and family field groups and attaches the switch listeners. It then fills the form from
 * the record itself if it is complete, or else from the first complete year the repository
 * returns. The listeners keep single parent and sole earner mutually exclusive and hide the
 * switches those options exclude. Up, back and the finish button all go through saveAndFinish,
 * which validates, copies the form into the record, stores it and finishes with result code 77.
 */
package at.app.aas.taxAtHome;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

import app.tax.TaxData;
import report.ItemRepository;
import report.LocaleContextWrapper;

public class Z_DetailsANVFormActivity extends AppCompatActivity {
	Spinner childCountSpinner;
	TextView childCountLabel, additionalInfoText;
	Switch commuterSwitch;
	TextView commuterCountLabel; // Spinner Label
	Spinner commuterCountSpinner;
	TextInputLayout lumpSumLayout, commuterEuroLayout;
	EditText lumpSumInput, commuterEuroInput;
	Switch familySwitch, soleEarnerSwitch, singleParentSwitch, lowEarnerSwitch, pensionSwitch;
	SharedPreferences prefs;
	
	ItemRepository repository;
	ScrollView scrollView;
	
	/**
	 * The record being edited; it arrives through the intent and is written back both to the
	 * repository and to the result intent.
	 */
	TaxData record;
	
	@Override
	protected void attachBaseContext(Context newBase) {
		// Every resource lookup in this activity goes through the wrapped context, so it is
		// installed before any view is created.
		super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_details_anv);
		
		// Toolbar setup
		Toolbar toolbar = findViewById(R.id.add_toolbar);
		setSupportActionBar(toolbar);
		
		// OPEN DATABASE
		repository = new ItemRepository(this);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle("Steuervorteile angeben");
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
        
        // Without a record there is nothing to edit, so the activity closes; the return keeps the
        // rest of onCreate from running against a null record.
        if (getIntent().hasExtra("record"))
			record = getIntent().getParcelableExtra("record");
		else {
			finish();
			return;
		}
			
		scrollView = findViewById(R.id.xml_SV);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// WERBUNGSKOSTEN PENDLER
		commuterSwitch = findViewById(R.id.xml_pendler);
		commuterCountLabel = findViewById(R.id.xml_pendler_anz_txt);
		commuterCountSpinner = findViewById(R.id.xml_pendler_anz);
		// GET COMMUTER ARRAY
		ArrayAdapter pendAdapt = ArrayAdapter.createFromResource(this, R.array.xml_pendler_anz, R.layout.custom_simple_spinner_item);
		// readForm takes the first space-separated token of the selected entry as the commuter
		// count, so each entry must start with a number.
		commuterCountSpinner.setAdapter(pendAdapt);
		
		lumpSumLayout = findViewById(R.id.xml_PP_IL);
		commuterEuroLayout = findViewById(R.id.xml_PE_IL);
		lumpSumInput = findViewById(R.id.xml_PP);
		commuterEuroInput = findViewById(R.id.xml_PE);
		
		// Hide fields based on switch state
		setCommuterFieldsVisible(false);
		
		// listener for switch state
		commuterSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onCommuterChanged(buttonView, isChecked));
		
		// TOOLTIP pendlerverordnung
		lumpSumInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			// The hint stays until losing focus
			// dismisses it. The same instance is reused for every focus change.
			final Snackbar snackbar = Snackbar.make(lumpSumInput, getString(R.string.xml_pendler_hilfe), Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.xml_more_pendler), this::openPendlerSite);
			
			// Shows the indefinite hint while this field has focus and dismisses it when focus
			// leaves; the hint's action opens the commuter calculator page through ACTION_VIEW.
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					snackbar.show();
				}
				else {
					snackbar.dismiss();
				}
			}
			
			private void openPendlerSite(View view) {
				Uri uri = Uri.parse("https://pendlerrechner.bmf.gv.at/pendlerrechner");
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
        });
		// Same focus hint as the lump-sum field, but with its own Snackbar instance anchored to
		// the euro field.
		commuterEuroInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			final Snackbar snackbar = Snackbar.make(commuterEuroInput, getString(R.string.xml_pendler_hilfe), Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.xml_more_pendler), this::openPendlerSite);
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					snackbar.show();
				}
				else {
					snackbar.dismiss();
				}
			}
			
			private void openPendlerSite(View view) {
				Uri uri = Uri.parse("https://pendlerrechner.bmf.gv.at/pendlerrechner");
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
        });
		
		// ---------------------- Familienbonus
		familySwitch = findViewById(R.id.xml_familie);
		childCountLabel = findViewById(R.id.xml_kinder_anz_txt);
		childCountSpinner = findViewById(R.id.xml_kinder_anz);
		// GET CHILDERN ARRAY
		ArrayAdapter kindergeldAdapt = ArrayAdapter.createFromResource(this, R.array.xml_kinder_anz, R.layout.custom_simple_spinner_item);
		// As with the commuter spinner, readForm parses the first token of the selected entry as
		// the child count, so each entry must start with a number.
		childCountSpinner.setAdapter(kindergeldAdapt);
		
		soleEarnerSwitch = findViewById(R.id.xml_alleinverdiener);
		singleParentSwitch = findViewById(R.id.xml_alleinerzieher);
		lowEarnerSwitch = findViewById(R.id.xml_geringverdiener);
		
		// Hide fields based on switch state
		setFamilyFieldsVisible(false);
		
		additionalInfoText = findViewById(R.id.xml_zusatzInfo);
		pensionSwitch = findViewById(R.id.xml_pension);
		
		// initialize listeners for switches
		familySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onFamilyChanged(buttonView, isChecked));
		// These listeners are attached before fillForm runs, so its setChecked calls go through
		// the exclusivity logic exactly as a tap would.
		singleParentSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onSingleParentChanged(buttonView, isChecked));
		soleEarnerSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onSoleEarnerChanged(buttonView, isChecked));
		
		// An incomplete record is prefilled from the first complete year in repository order, and
		// a toast asks the user to check the values; if no year is complete, the form keeps its
		// defaults.
		if (!record.isComplete()) {
			/* Prefill the form from the first complete stored record */
			List<TaxData> tdata = repository.getAllYears();
			for (TaxData rtd1 : tdata) {
				Log.i("exc1", String.valueOf(rtd1.getYear()));
				// getAllYears only provides the years; each one is reloaded in full with loadYear
				// before its completeness is checked.
				TaxData rtd = repository.loadYear(rtd1.getYear(), this);
				Log.i("exc1", String.valueOf(rtd.getYear()));
				if (rtd.isComplete()) {
					fillForm(rtd);
					Toast.makeText(this, "Eingaben geladen, bitte überprüfen!", Toast.LENGTH_LONG).show();
					break;
				}
			}
		}
		else {
			fillForm(record);
		}
	}
	
	// Public Methods
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the up button saves; every item is reported as handled by returning true.
		switch (item.getItemId()) {
			case android.R.id.home:
				saveAndFinish();
				break;
		}
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// Back does not close the activity directly; if validation fails, the user stays on the
		// form and sees the error.
		saveAndFinish();
	}
	
	/**
	 * readForm must run before saveRecord so that the stored record holds the form values and is
	 * marked complete; the caller receives the same record under "record" with result code 77.
	 */
	private void saveAndFinish() {
		if (validateInput()) {
            readForm();
            saveRecord();
            Intent i = new Intent();
            i.putExtra("record", record);
            setResult(77, i);
            finish();
        }
	}
	
	// Handle switches
	private void onCommuterChanged(CompoundButton buttonView, boolean isChecked) {
		setCommuterFieldsVisible(isChecked);
	}
	
	private void onFamilyChanged(CompoundButton buttonView, boolean isChecked) {
		setFamilyFieldsVisible(isChecked);
	}
	
	private void onSingleParentChanged(CompoundButton buttonView, boolean isChecked) {
		// Checking single parent clears sole earner, shows the child count, and hides and clears
		// the pension switch.
		toggleExclusive(soleEarnerSwitch, pensionSwitch, childCountSpinner, isChecked); // childCountSpinner = Kinderzahl
	}
	
	private void onSoleEarnerChanged(CompoundButton buttonView, boolean isChecked) {
		// Sole earner also hides and clears the low-earner switch; unchecking it shows that switch
		// again but does not restore its value.
		toggleExclusive(singleParentSwitch, pensionSwitch, childCountSpinner, isChecked);
		if (isChecked) {
			lowEarnerSwitch.setVisibility(View.INVISIBLE);
			lowEarnerSwitch.setChecked(false);
		}
		else {
			lowEarnerSwitch.setVisibility(View.VISIBLE);
		}
	}
	
	private void fillForm(TaxData rtd) {
		// The commuter amounts are written only when the flag is set, so the inputs keep whatever
		// they held otherwise.
		setCommuterFieldsVisible(rtd.isCommuter());
		if (rtd.isCommuter()) {
			lumpSumInput.setText(String.valueOf(rtd.getTravelAmount()));
			commuterEuroInput.setText(String.valueOf(rtd.getCommuterAmount()));
		}
		soleEarnerSwitch.setChecked(rtd.isSoleEarner()); //ALLEINVERDIENER
		singleParentSwitch.setChecked(rtd.isSingleParent()); // ALLEINERZIEHERABSETZBETRAG
		// A record saved with neither earner switch holds "0", which selects the first entry.
		childCountSpinner.setSelection(Math.max(Integer.parseInt(rtd.getChildCount()) - 1, 0));
		lowEarnerSwitch.setChecked(rtd.isLowEarner());
		// The family flag means more than two children, so either earner switch or the low-earner
		// switch also opens the family fields.
		familySwitch.setChecked(rtd.isFamily() || rtd.isSoleEarner() || rtd.isSingleParent() || rtd.isLowEarner());
		// Called explicitly because the family switch listener fires only when the checked state
		// actually changes.
		setFamilyFieldsVisible(familySwitch.isChecked());
		pensionSwitch.setChecked(rtd.isPension());
	}
	
	// Save data to database
	private void saveRecord() {
		repository.updateRecord(record);
	}
	
	// Copy form data into the record
	private void readForm() {
		// get form data
		record.setSingleParent(singleParentSwitch.isChecked()); // ALLEINERZIEHERABSETZBETRAG
		record.setSoleEarner(soleEarnerSwitch.isChecked()); //ALLEINVERDIENER
		
		String famAnz = "0";
		
		if (singleParentSwitch.isChecked() || soleEarnerSwitch.isChecked()) { // only get count when either alleinerzieher or alleinverdiener is checked
			// For example, a selected entry of the form "3 …" yields "3"; with neither earner
			// switch checked, the count stays "0" whatever the spinner shows.
			famAnz = childCountSpinner.getSelectedItem().toString().split(" ")[0].trim();
		}
		record.setChildCount(famAnz);
		// The family flag is true only for counts above two: "3" gives true, while "2" and "0"
		// give false.
		record.setFamily(Integer.parseInt(famAnz) > 2);
		
		record.setLowEarner(lowEarnerSwitch.isChecked()); // GERINGFUEGIGE BESCHAEFTIGUNG
		record.setPension(pensionSwitch.isChecked()); // ZUSATZ PENSION
		
        // The lump-sum flag is cleared on every save, whatever was stored before.
        record.setLumpSumEnabled(false);
		// COMMUTER
		record.setCommuter(commuterSwitch.isChecked(),
				commuterCountSpinner.getSelectedItem().toString().split(" ")[0].trim(),
				lumpSumInput.getText().toString(),
				commuterEuroInput.getText().toString()
		);
		// Marking the record complete makes the next opening fill the form from this record
		// instead of searching other years.
		record.markComplete(true);
	}
	
	// Show or hide family input fields
	private void setFamilyFieldsVisible(boolean fChecked) {
		// GONE also removes the fields' space from the layout, so the form closes up while the
		// family switch is off.
		childCountSpinner.setVisibility(fChecked ? View.VISIBLE : View.GONE);
		soleEarnerSwitch.setVisibility(fChecked ? View.VISIBLE : View.GONE);
		singleParentSwitch.setVisibility(fChecked ? View.VISIBLE : View.GONE);
		lowEarnerSwitch.setVisibility(fChecked ? View.VISIBLE : View.GONE);
		childCountLabel.setVisibility(fChecked ? View.VISIBLE : View.GONE);
	}
	
	// Show or hide commuter input fields
	private void setCommuterFieldsVisible(boolean rChecked) {
		// Setting the switch here keeps it in step when fillForm drives visibility; when called
		// from the switch's own listener the state is already equal, so no second change event
		// fires.
		commuterSwitch.setChecked(rChecked);
		commuterCountLabel.setVisibility(rChecked ? View.VISIBLE : View.GONE);
		commuterCountSpinner.setVisibility(rChecked ? View.VISIBLE : View.GONE);
		lumpSumLayout.setVisibility(rChecked ? View.VISIBLE : View.GONE);
		commuterEuroLayout.setVisibility(rChecked ? View.VISIBLE : View.GONE);
	}
	
	// Checking one option clears the other one, shows the count and hides/clears the dependent switch
	private void toggleExclusive(Switch otherSwitch, Switch dependentSwitch, Spinner countSpinner, boolean isChecked) {
		// For example, checking single parent unchecks sole earner, whose listener then receives
		// false and, seeing single parent still checked, does nothing. Unchecking with the other
		// option also off hides the count but keeps its space (INVISIBLE) and shows the dependent
		// switch again.
		if (isChecked) {
			otherSwitch.setChecked(false);
			countSpinner.setVisibility(View.VISIBLE); // childCountSpinner = Kinderzahl
			dependentSwitch.setVisibility(View.INVISIBLE);
			dependentSwitch.setChecked(false);
		}
		else if (!otherSwitch.isChecked()) {
			countSpinner.setVisibility(View.INVISIBLE);
			dependentSwitch.setVisibility(View.VISIBLE);
		}
	}
	
	// Finish activity and process data when the finish button is clicked
	public void finishDetails(View v) {
		// Click target of the finish button, taking the same save path as back and up.
		saveAndFinish();
	}
	
	// Input validation
	private boolean validateInput() {
        // Safety check
        if (commuterSwitch.isChecked()) {
            if (lumpSumInput.getText().toString().isEmpty()) {
                lumpSumInput.setError(getString(R.string.xml_pp_error));
                scrollView.fullScroll(View.FOCUS_UP);
                return false;
            }
            else if (commuterEuroInput.getText().toString().isEmpty()) {
                commuterEuroInput.setError(getString(R.string.xml_pe_error));
                scrollView.fullScroll(View.FOCUS_UP);
                return false;
            }
        }
        return true;
    }
}
