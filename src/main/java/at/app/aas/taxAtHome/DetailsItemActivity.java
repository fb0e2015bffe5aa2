/*
 * Drives the screen for adding a new tax-deductible entry or editing an existing one, and returns
 * the finished TaxEntry to the caller through the activity result. onCreate binds the form, builds
 * the category radio buttons and the subcategory spinner through updateCategory, and fills the
 * fields from an "item_info" extra or from a fresh default entry. Receipts come from the camera,
 * the gallery, a PDF picker or a shared Uri; each is copied into a public folder, recorded with
 * addReceiptPath and passed to text recognition, whose amount, date and suggestion are written
 * back into the form. Trip entries keep vehicle, departure and arrival as formatted text in three
 * views, which abfahrt, ankunft and onCreate parse again. Saving runs through the interstitial ad
 * callbacks when an ad is loaded and otherwise calls saveItem directly.
 */
package at.app.aas.taxAtHome;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import app.tax.list.DocumentThumbnailAdapter;
import app.tax.list.HighlightingArrayAdapter;

import dialog.DeletePicDialogFragment;
import dialog.LocationDialogFragment;
import dialog.VehicleDialogFragment;

import model.Route;
import model.Suggestion;
import app.tax.TaxEntry;
import model.Vehicle;

import parser.ReceiptParser;

import report.ItemRepository;
import report.LocaleContextWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * This Activity can be used either to add a new tax deductible item or to edit an existing one.
 */
public class DetailsItemActivity extends AppCompatActivity
        implements DatePickerDialog.OnDateSetListener,
        VehicleDialogFragment.OnVehicleSelectedListener,
        LocationDialogFragment.OnLocationSetListener,
        DocumentThumbnailAdapter.ItemClickListener, DocumentThumbnailAdapter.ItemLongClickListener

{

    private static final String TAG = DetailsItemActivity.class.getSimpleName();
    /**
     * Request codes that onActivityResult uses to tell the camera, gallery and PDF results apart;
     * each picker starts its intent with exactly one of them.
     */
    private static final int CAMERA_REQUEST_CODE = 21;
    private static final int GALLERY_REQUEST_CODE = 22;
    private static final int PDF_REQUEST_CODE = 23;


    /**
     * Static, so it is shared by every instance of this activity. formatDate and applyRecognizedText
     * write it, and new items take their dates from it.
     */
    private static String formattedDate;

    /**
     * Tax year the screen works in: taken from the "YEAR" extra when present, otherwise the
     * current calendar year. setDefaultDate and createDatePicker use it as the year of the default
     * date.
     */
    private int year;
    /**
     * Both storage permissions are requested together by requestStoragePermission, although only
     * the write permission is checked beforehand.
     */
    private static final String[] requiredPermissions = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private ActionBar actionBar;

    // here is the interstitial ad
    private InterstitialAd mInterstitialAd;
    private TextView departureView;
    private TextView arrivalView;
    /**
     * The receipt-source chooser built by showImageSourceDialog; it is kept in a field so the
     * camera, gallery and PDF click handlers can close it before they start their intent.
     */
    private Dialog dialog;

    private TextView dateView;
    private TextView dateLabel;
    private TextView invoiceDateView;
    private LinearLayout invoiceDateLayout;
    private MultiAutoCompleteTextView subjectView;
    private EditText valueView;
    private TextView informationView;
    private RadioGroup categoryGroup;
    private RadioButton categoryButton1, categoryButton2, categoryButton3, categoryButton4, categoryButton5, categoryButton6;
    private RadioGroup afaGroup;
    private TextView categoryNameView;
    private TextView percentageView;
    private SeekBar percentageBar;

    /**
     * Help texts for the current subcategory list, swapped by updateCategory together with the
     * spinner adapter. The spinner listener reads it by the selected position, so it must have at
     * least as many entries as the spinner array it belongs to.
     */
    private String[] informationTexts;
    private Spinner categorySpinner;
    private ArrayAdapter<CharSequence> spinnerAdapter;
    /**
     * Caches the last label computed by getCategoryLabel; the radio button 4 case returns this
     * cached value unchanged outside Germany.
     */
    private String categoryLabel;
    private List<Suggestion> suggestions;
    private Resources resources;
    private DocumentThumbnailAdapter imageAdapter;
    /**
     * This list instance is handed to DocumentThumbnailAdapter in onCreate, so adding or removing
     * paths here and then calling notifyDataSetChanged is what updates the thumbnail strip.
     */
    ArrayList<String> receiptPaths;
    private Context appContext;

    /**
     * Repository used for vehicles, routes, the next id and saving entries; addReceiptPath
     * replaces it with a new instance before each save.
     */
    private ItemRepository database;
    private TextView autoView;
    /**
     * Route being edited. abfahrt and ankunft set it before opening a location dialog, and
     * onLocationConfirmed merges the dialog input into it, keeping the half of the route that the
     * dialog did not edit.
     */
    private Route route = new Route();

    /**
     * True only when onCreate built a default entry instead of receiving one. It decides the
     * result code (14 new, 13 existing), whether saveItem stores the entry itself, and whether
     * discarding deletes attached files.
     */
    private boolean isNewItem;

    /**
     * The entry being edited. Its name field holds all receipt paths joined by pathSeparator, or
     * "/KeinBeleg" when none is attached.
     */
    private TaxEntry item;
    private Locale locale;
    private SharedPreferences preferences;

    private String pictureDir, documentDir, fileName;

    /**
     * Country setting read from preferences, defaulting to "AT". "DE" switches which category
     * radio buttons are visible and which spinner arrays buttons 4 to 6 load.
     */
    private String countryCode;



    // apply the category of a clicked suggestion

    private void onSuggestionClicked(AdapterView<?> parent, View view, int position, long rowID) {
        // Only Suggestion rows change the category; any other adapter item is ignored.
        Object selectedItem = parent.getItemAtPosition(position);
        if (selectedItem instanceof Suggestion) {
            applyCategorySuggestion((Suggestion) selectedItem);
        }

    }

    // toast appears to user to use suggestions in order to achieve proper categorization

    private void onSuggestionFocusChanged(View suggestion, boolean hasFocused) {
        // Runs on every focus change of the subject field, both when it gains and when it loses
        // focus, since the focus flag is not checked.
        Toast.makeText(getApplicationContext(), "Verwende Vorschl\u00e4ge zur automatischen Zuordnung.", Toast.LENGTH_LONG).show();
    }

    // check selected Radiobutton

    private void onCategoryChanged(RadioGroup categoryGroup, int selectedId) {
        // A radio button change made by the user rebuilds the spinner without preselecting a
        // subcategory, so the spinner falls back to its first entry.
        updateCategory(selectedId, false, null);
    }


    // dialog to attach a receipt from camera, gallery or pdf

    private void showImageSourceDialog() {

        // request storage permission if not already granted

        requestStoragePermission(this);

        // The permission request above is asynchronous, so the chooser is shown straight away
        // without waiting for the user's answer.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.details_tax_intent_dialog, null);
        builder.setView(dialogView);

        // set shortcut for capturing image with camera

        ImageButton imageButtonCam = dialogView.findViewById(R.id.cam);
        ImageButton imageButtonGallery = dialogView.findViewById(R.id.gallery);
        ImageButton imageButtonPdf = dialogView.findViewById(R.id.pdf);

        // Each button closes this dialog first and then starts its own intent; the result comes
        // back in onActivityResult under the matching request code.
        imageButtonCam.setOnClickListener(this::onCameraClick);
        imageButtonGallery.setOnClickListener(this::onGalleryClick);
        imageButtonPdf.setOnClickListener(this::onPdfClick);


        // set negative button to go back to previous screen

        builder.setNegativeButton(getString(R.string.back), DetailsItemActivity::cancelDialog);

        // Kept in the dialog field, not a local variable, because the click handlers close it
        // later.
        dialog = builder.create();

        // create and show the setup dialog

        dialog.show();

    }

    // launch camera by intent

    private void launchCamera() {
        // The file name is stored in the fileName field before the camera starts, because the
        // camera app only writes to the Uri it is given; onActivityResult rebuilds the same path
        // from pictureDir and fileName to attach or delete the picture.
        dialog.dismiss();

        File dir = new File(pictureDir);

        //  if directory doesn't exist - create one

        dir.mkdirs();

        // create picture per receipt and add to storage

        fileName = "beleg_" + System.currentTimeMillis() + ".jpg";
        // The timestamp makes each capture name distinct, e.g. "beleg_" followed by the current
        // milliseconds and ".jpg".
        File image = new File(dir, fileName);

        Uri uri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this,
                    "at.app.aas.taxAtHome"
                            + getString(R.string.file_provider_authority), image);
        } else {
            uri = Uri.fromFile(image);
        }

        // EXTRA_OUTPUT makes the camera app write the full-size picture to the prepared file
        // instead of returning a thumbnail.
        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(pictureIntent, CAMERA_REQUEST_CODE);

    }

    // on image choose option in dialog camera is opened and photo taken from user

    private void onCameraClick(View view) {

        // The dialog is cancelled here and dismissed again inside launchCamera; the second call on
        // a closed dialog has no further effect.
        dialog.cancel();
        launchCamera();
    }

    // on image choose option in dialog image is chosen from gallery

    private void onGalleryClick(View view) {

        dialog.cancel();
        pickImage();
    }

    // on image choose option in dialog pdf is chosen from storage

    private void onPdfClick(View view) {

        dialog.cancel();
        pickPdf();
    }

    // close the dialog

    private static void cancelDialog(DialogInterface dialog, int whichButton) {
        // Back button of the chooser: only closes the dialog, nothing is attached.
        dialog.cancel();
    }

    /**
     * Counts shown discard warnings. It is never reset, so after the first warning every later
     * back press leaves the screen.
     */
    private int discardWarningCount = 0;

    // in case of incomplete, a message will be send to user via toast
    // in case of user insists on first incomplete he will leave

    private void finishWithConfirm() {

        // The first back press only warns and stays on the screen; the second one leaves with
        // RESULT_CANCELED.
        if (discardWarningCount < 1) {
            Toast toast = Toast.makeText(getApplicationContext(),
                    "Willst du deine \u00c4nderungen verwerfen?", Toast.LENGTH_SHORT);
            toast.show();
            discardWarningCount = 1;

        } else {
            // if warning was already shown go back without saving
            Intent back = new Intent();
            // For a new item, the files named by the item are deleted when the user discards it. The
            // "/KeinBeleg" marker means no file is attached.
            if (isNewItem && !item.getName().equals("/KeinBeleg")) {
                // The name field may hold several paths joined by pathSeparator; every one of them
                // is deleted. Files attached during this visit exist on disk already, because they
                // are copied at the moment they are attached.
                for (String path : item.getName().split(pathSeparator)) {
                    new File(path).delete();
                }
            }
            // The empty intent carries no item, so the caller only sees the cancel code.
            setResult(RESULT_CANCELED, back);

            finish();
        }
    }


    // check if permission is granted

    private static void requestStoragePermission(Activity activity) {
        // Only the write permission is checked; if it is missing, both storage permissions are
        // requested with request code 1, and no permission callback for that code is handled here.
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    activity,
                    requiredPermissions,
                    1
            );
        }
    }

    // option for user to delete added picture pdf

    public void showDeletePicDialog(View v, int position) {
        // The fragment gets this activity and the thumbnail position, so the confirmation can be
        // passed back to deleteReceipt with the same position.
        final DeletePicDialogFragment deletePicDialogFragment = new DeletePicDialogFragment();
        deletePicDialogFragment.setTarget(this, position);
        deletePicDialogFragment.show(getSupportFragmentManager(), "delPic");
    }

    // open departure dialog prefilled with the known route

    public void abfahrt(View v) {

        // The departure view holds text in the form "Von: name, city, 1200km". Removing "Von: "
        // and "km" and splitting on commas gives exactly three parts; onLocationConfirmed replaces
        // commas in the user input with spaces so that this split stays at three.
        Route route = new Route();

        if (departureView.getText().toString().contains("Von: ")) {

            // split route input seperated by comma

            final String[] str =
                    departureView.getText().toString()
                            .replace("Von: ", "").replace("km", "")
                            .split(",");
            // With any other number of parts the route stays empty and the dialog opens without
            // prefill.
            if (str.length == 3) {

                // store departure for further prefill info

                route.setDepartureName(str[0].trim());
                route.setDepartureCity(str[1].trim());
                route.setDepartureKm(Long.parseLong(str[2].trim()));
            }
        } else {
            // get route info from database
            route = database.getRoute(selectedVehicle.getId());
        }
        // Stored in the field so onLocationConfirmed can keep the arrival half of this route when
        // it builds the new departure.
        this.route = route;

        // open departure dialog with input fields prefilled

        LocationDialogFragment locationDialogFragment = new LocationDialogFragment("Abfahrt", route);
        locationDialogFragment.show(getSupportFragmentManager(), "Abfahrtsort");
    }

    // open arrival dialog prefilled with the known route

    public void ankunft(View v) {

        // Unlike abfahrt, this never loads from the database: both halves are parsed from the
        // departure and arrival views, using the same "name, city, km" format.
        final Route route = new Route();

        if (departureView.getText().toString().contains("Von: ")) {
            final String[] str = departureView.getText().toString().replace("Von: ", "").replace("km", "").split(",");
            if (str.length == 3) {
                route.setDepartureName(str[0].trim());
                route.setDepartureCity(str[1].trim());
                route.setDepartureKm(Long.parseLong(str[2].trim()));
            }
        }
        // Arrival text uses "Nach: " as prefix but is otherwise split exactly like the departure
        // text.
        if (arrivalView.getText().toString().contains("Nach: ")) {
            final String[] str = arrivalView.getText().toString().replace("Nach: ", "").replace("km", "").split(",");
            if (str.length == 3) {
                route.setArrivalName(str[0].trim());
                route.setArrivalCity(str[1].trim());
                route.setArrivalKm(Long.parseLong(str[2].trim()));
            }
        }
        // onLocationConfirmed keeps the departure half of this route when it builds the new
        // arrival.
        this.route = route;
        // open arrival dialog with previous inputs

        LocationDialogFragment locationDialogFragment = new LocationDialogFragment("Ankunft", route);
        locationDialogFragment.show(getSupportFragmentManager(), "Ankunftsort");
    }

    // delete picture at chosen position from list on home screen (for receipts)

    public void deleteReceipt(boolean confirmed, int position) {

        if (confirmed) {

            // The position is the one shown in the thumbnail strip, which reads from the same
            // receiptPaths list, so it indexes the right path.
            String fileSrc = receiptPaths.get(position);
            receiptPaths.remove(position);

            // file no longer present at storage -> so it is deleted

            File toBeDeleted = new File(fileSrc);
            // The file is removed from storage right away; there is no undo.
            toBeDeleted.delete();

            // rebuild the stored paths without adding a new one

            addReceiptPath("/KeinBeleg");

            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.imagedelete_toast_text), Toast.LENGTH_SHORT);
            toast.show();
        }

    }

    // user is ask to choose vehicle
    private Vehicle selectedVehicle;
    /**
     * Vehicles loaded from the repository; onVehicleSelected reloads the list after each selection
     * is saved.
     */
    List<Vehicle> vehicles;

    // which kind of car/vehicle

    public void fahrtmittel(View view) {
        // The dialog gets the current vehicle for preselection and the full list to choose from;
        // the choice returns through onVehicleSelected.
        VehicleDialogFragment vehicleDialogFragment = new VehicleDialogFragment(selectedVehicle, vehicles);
        vehicleDialogFragment.show(getSupportFragmentManager(), "AutoDialogFragment");
    }

    @Override
    public void onItemClick(View view, int position) {
        // The path comes from the adapter, which reads the same list as receiptPaths.
        String fileSrc = imageAdapter.getPath(position);

        // The type is chosen by suffix only: paths ending in "pdf" open in a PDF viewer and
        // everything else is sent to an image viewer.
        if (fileSrc.endsWith("pdf")) {
            // if item is pdf -> PDF viewer app will be opened of user wishes so

            File ourFile = new File(fileSrc);

            // FLAG_GRANT_READ_URI_PERMISSION lets the viewer read the content Uri; without it the
            // FileProvider Uri used from Android N on could not be opened by the other app.
            startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? FileProvider.getUriForFile(appContext,
                                    "at.app.aas.taxAtHome"
                                            + getString(R.string.file_provider_authority), ourFile) : Uri.fromFile(ourFile),
                            "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));

        } else {

            // open pic with installed gallery app

            //path to image
            File ourFile = new File(fileSrc);

            startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? FileProvider.getUriForFile(appContext,
                                    "at.app.aas.taxAtHome"
                                            + getString(R.string.file_provider_authority), ourFile) : Uri.fromFile(ourFile),
                            "image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // fileName was set by launchCamera before the capture, or restored from "nameFile" if the
        // activity was recreated meanwhile, so this rebuilds the path of the new photo.
        if (resultCode == RESULT_OK && requestCode == CAMERA_REQUEST_CODE) {

            File ourFile = new File(pictureDir, fileName);

            // add path for recycler view

            addReceiptPath(ourFile.getAbsolutePath());


            // recognize text from the captured photo

            recognizeImage(Uri.fromFile(ourFile));

        }
        // When the capture is cancelled, the file that was named for the camera is deleted in case
        // the camera app created it.
        if (resultCode == RESULT_CANCELED && requestCode == CAMERA_REQUEST_CODE) {

            File ourFile = new File(pictureDir, fileName);

            // delete picture that was unsuccessfully saved

            ourFile.delete();
        }
        // The gallery result Uri is copied into the app's picture folder and recognized; data must
        // not be null for a RESULT_OK result.
        if (resultCode == RESULT_OK && requestCode == GALLERY_REQUEST_CODE) {
            // chosen picture is copied and its text recognized

            handleSharedFile(data.getData());

        }
        if (resultCode == RESULT_OK && requestCode == PDF_REQUEST_CODE) {
            // chosen pdf is copied and its text recognized

            handleSharedFile(data.getData());

        }


        // This toast is shown after every result, including cancelled ones and any request code.
        Toast toast = Toast.makeText(this, getString(R.string.originalbelegToast), Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is used for the repository, FileProvider Uris and text
        // recognition, so they do not hold on to this activity.
        appContext = getApplicationContext();
        setContentView(R.layout.activity_details_tax_item);
        Toolbar toolbar = findViewById(R.id.add_toolbar);
        setSupportActionBar(toolbar);
        final Intent intent = getIntent();

        actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.header_detail_1));
            actionBar.setDisplayHomeAsUpEnabled(true);

            // An "item_info" extra marks edit mode, so the title switches to the editing header.
            if (intent.hasExtra("item_info")) {
                actionBar.setTitle(getString(R.string.header_detail_2));
            }

        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        informationView = findViewById(R.id.information);
        dateView = findViewById(R.id.date);
        invoiceDateView = findViewById(R.id.date_invoice);
        invoiceDateLayout = findViewById(R.id.dateLL_invoice);
        dateLabel = findViewById(R.id.date_label);
        autoView = findViewById(R.id.auto);
        departureView = findViewById(R.id.von);
        arrivalView = findViewById(R.id.nach);

        resources = getResources();

        // Suggestions are parsed from a string array resource and feed both the autocomplete
        // adapter and ReceiptParser.findSuggestion after text recognition.
        suggestions
                = parseSuggestions(
                resources.getStringArray(R.array.suggestions));
        HighlightingArrayAdapter suggestionAdapter
                = new HighlightingArrayAdapter(
                this, android.R.layout.simple_dropdown_item_1line,
                0, suggestions);

        subjectView = findViewById(R.id.subject);
        subjectView.setAdapter(suggestionAdapter);

        // Tokens are separated by single spaces, so autocomplete runs on the word under the cursor
        // instead of the whole text.
        subjectView.setTokenizer(new MultiAutoCompleteTextView.Tokenizer() {
            @Override
            public int findTokenStart(CharSequence text, int cursor) {
                int i = cursor;
                // Walks back to the character after the previous space, e.g. in "Laptop Ta" with
                // the cursor at the end, the start is the index of "T".
                while (i > 0 && text.charAt(i - 1) != ' ') {
                    i--;
                }

                return i;
            }

            @Override
            public int findTokenEnd(CharSequence text, int cursor) {
                int i = cursor;
                int len = text.length();

                // Walks forward to the next space or the end of the text, whichever comes first.
                while (i < len) {
                    if (text.charAt(i) == ' ') {
                        return i;
                    } else {
                        i++;
                    }
                }

                return len;
            }

            @Override
            public CharSequence terminateToken(CharSequence text) {
                // The chosen suggestion is inserted unchanged, with no separator appended after
                // it.
                return text;
            }
        });

        afaGroup = findViewById(R.id.afaRadioGroup);
        // Changing the AfA radio button writes the matching useful-life value from the afa_values
        // array into the item.
        afaGroup.setOnCheckedChangeListener(this::onAfaChanged);

        percentageView = findViewById(R.id.percentageTV);
        percentageBar = findViewById(R.id.percentageSB);
        // Each keyboard step of the bar moves by 5.
        percentageBar.incrementProgressBy(5);

        percentageBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            int progressChanged = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // snap to 33 %, 66 % or steps of 5 %
                if (progress < 34 && progress > 31) {
                    progress = 33;
                } else if (progress < 68 && progress > 65) {
                    progress = 66;
                } else {
                    // Values are snapped: 32 and 33 become 33, 66 and 67 become 66, and anything
                    // else is rounded down to a multiple of 5, e.g. 47 becomes 45.
                    progress = 5 * (progress / 5);
                }
                progressChanged = progress;
                String progressPer = progressChanged + "%";
                // setProgress calls this listener again with the snapped value, which snaps to
                // itself (33, 66 or a multiple of 5), so the recursion stops after one extra call.
                percentageBar.setProgress(progressChanged);
                percentageView.setText(progressPer);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // called when the user first touches the SeekBar

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // called after the user finishes moving the SeekBar
            }
        });


        // Picking a suggestion from the dropdown also selects its category through
        // applyCategorySuggestion.
        subjectView.setOnItemClickListener(this::onSuggestionClicked);
        subjectView.setOnFocusChangeListener(this::onSuggestionFocusChanged);

        valueView = findViewById(R.id.value);

        RelativeLayout afaLayout = findViewById(R.id.L6);

        // Read from the application context's default preferences, which is the same store as
        // preferences above.
        countryCode = PreferenceManager.getDefaultSharedPreferences(appContext)
                .getString("locale", "AT");


        // load locale attributes based on user selection in preferences

        LocaleContextWrapper.setLocale(getBaseContext(), countryCode);

        // check if this activity is called by list holder

        if (getIntent().hasExtra("YEAR")) {
            // requireNonNull throws when the extras bundle is missing, even though hasExtra
            // already returned true for "YEAR".
            Bundle extras = getIntent().getExtras();
            Objects.requireNonNull(extras);
            year = extras.getInt("YEAR");
        } else {
            // default year entry screens

            Date dateOne = new Date();
            Date dateTwo = new Date(dateOne.getTime());

            // get year from default

            Calendar cal = Calendar.getInstance();
            cal.setTime(dateTwo);

            year = cal.get(Calendar.YEAR);
        }

        // Must run before the default entry is built further down, because that entry takes its
        // dates from formattedDate, which this call sets.
        setDefaultDate(year);

        // request storage permission if not already granted

        requestStoragePermission(this);

        // Receipts are copied into "TaxAtHome" subfolders of the public Pictures and Documents
        // folders; both paths end with a separator.
        pictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "TaxAtHome" + File.separator;
        documentDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + File.separator + "TaxAtHome" + File.separator;

        // Starts with the WK arrays; updateCategory swaps both arrays once a category is applied.
        informationTexts = resources.getStringArray(R.array.information_array_WK);
        categorySpinner = findViewById(R.id.category);
        spinnerAdapter = ArrayAdapter.createFromResource(this,
                R.array.spinner_array_WK, android.R.layout.simple_spinner_item);

        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(spinnerAdapter);

        categoryGroup = findViewById(R.id.categoryRadioGroup);

        categoryButton1 = findViewById(R.id.radioButton1);
        categoryButton2 = findViewById(R.id.radioButton2);
        categoryButton3 = findViewById(R.id.radioButton3);
        categoryButton4 = findViewById(R.id.radioButton4);
        categoryButton5 = findViewById(R.id.radioButton5);
        categoryButton6 = findViewById(R.id.radioButton6);

        // Germany shows button 4 and hides 5 and 6; every other country hides button 4, so each
        // country shows its own set of categories.
        if (countryCode.equals("DE")) {
            categoryButton4.setBackgroundResource(R.drawable.a_hh_home);
            categoryButton5.setVisibility(View.GONE);
            categoryButton6.setVisibility(View.GONE);
        } else {
            categoryButton4.setVisibility(View.GONE);
        }

        categoryNameView = findViewById(R.id.categoryName);

        // Registered after the buttons are set up, so the calls below that check a button run
        // through onCategoryChanged as well.
        categoryGroup.setOnCheckedChangeListener(this::onCategoryChanged);

        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Indexes informationTexts by the spinner position, which requires both arrays of
                // the current category to be aligned.
                informationView.setText(informationTexts[position]);

                // arbeitsmitel or Arbeitszimmer
                if (String.valueOf(categorySpinner.getSelectedItem()).contains("Arbeitsmittel")
                        || String.valueOf(categorySpinner.getSelectedItem()).equals("Arbeitszimmer")
                        || String.valueOf(categorySpinner.getSelectedItem()).contains("Ausgaben Anlageverm\u00f6gen")
                ) {
                    // The AfA and percentage controls are shown only for subcategories containing
                    // "Arbeitsmittel" or "Ausgaben Anlagevermögen", or equal to "Arbeitszimmer".
                    afaLayout.setVisibility(View.VISIBLE);

                    // set percentage only when not with no

                    if (item != null) {

                        String percent = item.getPercentText() + "%";

                        percentageView.setText(percent);

                        // The bar starts from the item's stored percent; the listener snaps it,
                        // e.g. 40 stays 40.
                        percentageBar.setProgress(item.getPercent());

                        // arbeitszimmer

                        if (String.valueOf(categorySpinner.getSelectedItem()).equals("Arbeitszimmer")) {
                            // set AfA step bar to 0%
                            percentageBar.setProgress(0);
                        }

                        if (String.valueOf(categorySpinner.getSelectedItem()).contains("Ausgaben Anlageverm\u00f6gen")) {
                            // set less than 400 as default
                            afaGroup.check(afaValueToButtonId(1));

                        }
                    }
                } else {
                    // Every other subcategory resets the bar to 0, which saveItem then stores as
                    // the item's percent.
                    afaLayout.setVisibility(View.GONE);
                    percentageBar.setProgress(0);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        subjectView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {

            }

        });

        // Locale captured once after LocaleContextWrapper.setLocale; parseAmount, evaluateValue
        // and the amount formatting all use it.
        locale = Locale.getDefault();
        receiptPaths = new ArrayList<>();
        // The adapter shares this very list object, so later changes to receiptPaths only need
        // notifyDataSetChanged.
        imageAdapter = new DocumentThumbnailAdapter(this, this.receiptPaths);

        database = new ItemRepository(appContext);
        // The list must not be empty: the fallback below takes its last element when no vehicle
        // was matched.
        vehicles = database.getVehicles();

        // check if there is already item from input

        if (getIntent().hasExtra("item_info")) {
            Bundle extras = getIntent().getExtras();
            Objects.requireNonNull(extras);
            item = extras.getParcelable("item_info");
        }
        // In edit mode formattedDate is overwritten with the item's start date, replacing the
        // default that setDefaultDate wrote.
        if (item != null) {
            formattedDate = item.getStartDate();
            dateView.setText(item.getStartDate());
            invoiceDateView.setText(item.getEndDate());

            // check item for car

            if (item.getCapitalizedTitle().contains("Von: ") && item.getCapitalizedTitle().contains("Nach: ")) {
                autoView.setVisibility(View.VISIBLE);
                departureView.setVisibility(View.VISIBLE);
                arrivalView.setVisibility(View.VISIBLE);

                invoiceDateLayout.setVisibility(View.GONE);
                dateLabel.setText(R.string.datum);

                if (actionBar != null) {
                    actionBar.setTitle(getString(R.string.header_detail_4));
                }

                // saveItem writes trip titles as four parts joined by "; " and strips semicolons
                // from each part, so a split on ";" gives exactly four parts; with any other count
                // the whole title goes into the subject.
                final String[] str = item.getCapitalizedTitle().split(";");

                if (str.length == 4) {
                    subjectView.setText(str[0].trim());
                    autoView.setText(str[1].trim());
                    departureView.setText(str[2].trim());
                    arrivalView.setText(str[3].trim());

                } else {
                    subjectView.setText(item.getCapitalizedTitle());
                }
            } else {
                subjectView.setText(item.getCapitalizedTitle());
            }
            // The amount is shown with exactly two decimals in the device locale, e.g. 1234.5
            // becomes "1.234,50" in German, which parseAmount reads back as 1234.5.
            NumberFormat numberFormat = NumberFormat.getInstance(locale);
            numberFormat.setMaximumFractionDigits(2);
            numberFormat.setMinimumFractionDigits(2);
            valueView.setText(numberFormat.format(item.getTotalAmount()));
            String[] strings;
            // The category path has the form "Label - Subcategory"; it must contain " - " at least
            // once, because index 1 of the split is read.
            final String categorySelection = item.getCategoryPath().split(" - ")[0].trim();

            strings = item.getCategoryPath().split(" - ");
            String category = strings[1].trim();
            updateCategory(categoryLabelToButtonId(categorySelection), true, category);

            // A useful life of 0 leaves the AfA radio group untouched.
            if (item.getUsefulLife() != 0) {
                afaGroup.check(afaValueToButtonId(item.getUsefulLife()));
            }

            // Rebuilds the thumbnail list from the paths joined in the item's name.
            fillReceiptPaths();


        } else {
            // define default entry
            item = new TaxEntry(database.getNextId(),
                    "/KeinBeleg",
                    "",
                    formattedDate,
                    getCategoryLabel()
                            + " - "
                            + categorySpinner.getSelectedItem(),
                    0.0,
                    preferences.getInt("default_private", 0),
                    0,
                    true,
                    formattedDate
            );

            // category passed by the caller

            if (getIntent().hasExtra("CATEGORY")) {
                // The "CATEGORY" extra uses the same "Label - Subcategory" format as stored paths,
                // and is applied to the radio buttons and spinner in the same way.
                item.setCategoryPath(getIntent().getStringExtra("CATEGORY"));

                String[] strings;
                final String categorySelection = item.getCategoryPath().split(" - ")[0].trim();
                strings = item.getCategoryPath().split(" - ");
                String category = strings[1].trim();
                updateCategory(categoryLabelToButtonId(categorySelection), true, category);
            }

            if (getIntent().hasExtra("NAME")) {
                item.setTitle(getIntent().getStringExtra("NAME"));

                if (item.getCategoryPath().contains("Arbeitsmittel")) {
                    // derive the useful life (AfA) from the title

                    Log.i(TAG, item.getCapitalizedTitle());

                    // For work equipment the useful life is derived from the title and the percent
                    // is set to 40; checking the matching AfA button then runs onAfaChanged, which
                    // may write the button's array value back to the item.
                    item.loadUsefulLife(appContext, item.getCapitalizedTitle());
                    Log.i(TAG, item.getUsefulLifeText());
                    item.setPercent(40);
                    afaGroup.check(afaValueToButtonId(item.getUsefulLife()));
                }

                subjectView.setText(item.getCapitalizedTitle());
                // Titles containing "Fahrt" switch to the trip layout; all others show the invoice
                // date with the payment-date label.
                if (item.getCapitalizedTitle().contains("Fahrt")) {

                    autoView.setVisibility(View.VISIBLE);
                    departureView.setVisibility(View.VISIBLE);
                    arrivalView.setVisibility(View.VISIBLE);

                    invoiceDateLayout.setVisibility(View.GONE);
                    dateLabel.setText(R.string.datum);

                    if (actionBar != null) {
                        actionBar.setTitle(getString(R.string.header_detail_4));
                    }
                } else {

                    autoView.setVisibility(View.GONE);
                    departureView.setVisibility(View.GONE);
                    arrivalView.setVisibility(View.GONE);

                    invoiceDateLayout.setVisibility(View.VISIBLE);
                    dateLabel.setText(R.string.datum_pay);

                }
            }

            // Set after all default values, so the discard and save paths treat this as a new
            // entry.
            isNewItem = true;

            // file shared into the app

            if (getIntent().hasExtra("item_share")) {
                Bundle extras = getIntent().getExtras();
                Objects.requireNonNull(extras);
                // A file shared into the app is attached and recognized right away, the same way
                // as a gallery pick.
                Uri file_Uri = extras.getParcelable("item_share");
                handleSharedFile(file_Uri);
            }

        }

        // check which car is stored

        if (autoView.getText().toString().contains("Fahrtmittel: ")) {
            // The vehicle text has the form "Fahrtmittel: name, type", as written by
            // onVehicleSelected; the vehicle is matched by type only, and when several share the
            // type the last one in the list wins.
            String[] str = autoView.getText().toString().replace("Fahrtmittel: ", "").split(",");
            if (str.length == 2) {
                final Vehicle vehicleTmp = new Vehicle(str[0].trim(), str[1].trim(), 0, 0L);

                for (int i = 0; i < vehicles.size(); i++) {
                    if (vehicles.get(i).getType().equals(vehicleTmp.getType())) {
                        selectedVehicle = vehicles.get(i);
                    }
                }
            }
        }
        // Without a match, the last vehicle in the repository's list is used and marked with the
        // repository's default vehicle id.
        if (selectedVehicle == null) {
            // if there is no stored vehicle use last added one ad default
            selectedVehicle = vehicles.get(vehicles.size() - 1);
            final int defaultVehicleId = database.getDefaultVehicleId();
            selectedVehicle.setDefaultVehicleId(defaultVehicleId);
        }

        RecyclerView recyclerView = findViewById(R.id.rvImages);

        // horizontal scroll only

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        // This activity handles both plain clicks (open the receipt) and long clicks (offer
        // deletion).
        imageAdapter.setOnItemClickListener(this);
        imageAdapter.setOnItemLongClickListener(this);

        recyclerView.setAdapter(imageAdapter);
        // Shows the receipts that fillReceiptPaths or a shared file added before the adapter was
        // attached.
        imageAdapter.notifyDataSetChanged();


        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // The banner request is built once and reused to load the interstitial below.
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // interstitial ad that will be shown after pressing save btn

        InterstitialAd.load(this, getString(R.string.inter_image_key_admob), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // Saving happens only in the callbacks below, so a loaded ad delays
                        // saveItem until the ad is dismissed or fails to show.
                        mInterstitialAd = interstitialAd;
                        Log.i(TAG, "onAdLoaded");
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when ad is dismissed.
                                Log.d(TAG, "Ad dismissed fullscreen content.");
                                // The reference is cleared before saving, so if saveItem refuses
                                // (empty subject or no positive amount) the next save press calls
                                // saveItem directly without an ad.
                                mInterstitialAd = null;
                                if (isNewItem) {
                                    saveItem(14);
                                } else {
                                    saveItem(13);
                                }

                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when ad fails to show.
                                Log.e(TAG, "Ad failed to show fullscreen content.");
                                // A failed show saves just like a dismissal, so the entry is not
                                // lost when the ad cannot be shown.
                                mInterstitialAd = null;
                                saveItem(isNewItem ? 14 : 13);
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when ad is shown.
                                Log.d(TAG, "Ad showed fullscreen content.");
                            }

                            @Override
                            public void onAdClicked() {
                                // Called when a click is recorded for an ad.
                                Log.d(TAG, "Ad was clicked.");
                            }

                            @Override
                            public void onAdImpression() {
                                // Called when an impression is recorded for an ad.
                                Log.d(TAG, "Ad recorded an impression.");
                            }

                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error
                        Log.d(TAG, loadAdError.toString());
                        // With no ad loaded, onOptionsItemSelected calls saveItem directly.
                        mInterstitialAd = null;
                    }
                });
    }

    // get suggestions from array list to use for auto complete

    private List<Suggestion> parseSuggestions(String[] array) {
        List<Suggestion> list = new ArrayList<>();

        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                String suggestion = array[i];
                // Each entry must contain exactly one colon; for "A:B" the part after the colon is
                // passed first and the part before it second, along with the entry's array index.
                // Entries without exactly one colon are skipped, so indexes can have gaps.
                String[] split = suggestion.split(":");
                if (split.length == 2) {
                    list.add(new Suggestion(split[1].trim(), split[0].trim(), i));
                }
            }
        }

        return list;
    }

    // with selection of afa radio button store the related value

    private void onAfaChanged(RadioGroup group, int selectedId) {

        // Button ids and afa_values are paired by index, so the array order must match the order
        // of the five buttons.
        int[] selectValues = resources.getIntArray(R.array.afa_values);
        int[] afaChoiceIds = {R.id.afaButton0, R.id.afaButton1, R.id.afaButton2, R.id.afaButton3, R.id.afaButton4};

        for (int i = 0; i < selectValues.length; i++) {
            if (selectedId == afaChoiceIds[i]) {
                item.setUsefulLife(selectValues[i]);
            }
        }
    }

    // with afa set, target id for radio button

    private int afaValueToButtonId(int usefulLife) {

        int[] selectValues = resources.getIntArray(R.array.afa_values);
        int[] afaChoiceIds = {R.id.afaButton0, R.id.afaButton1, R.id.afaButton2, R.id.afaButton3, R.id.afaButton4
        };
        for (int i = 0; i < selectValues.length; i++) {
            if (selectValues[i] == usefulLife) {
                return afaChoiceIds[i];
            }
        }
        // A useful life missing from afa_values maps to the fourth button; checking it then runs
        // onAfaChanged, which sets the item's useful life to that button's array value.
        return afaChoiceIds[3];
    }

    // set receipt path to string array

    private void addReceiptPath(String path) {

        // The "/KeinBeleg" marker adds nothing, so this method also serves to rejoin and save
        // after a deletion.
        if (!path.equals("/KeinBeleg")) {
            receiptPaths.add(path);
        }

        final StringBuilder stringBuilder = new StringBuilder();

        for (String s : receiptPaths) {

            // Paths are joined with pathSeparator, e.g. "a.jpg" and "b.pdf" give
            // "a.jpg,#!#,b.pdf"; fillReceiptPaths splits on the same string.
            if (stringBuilder.length() == 0) {
                stringBuilder.append(s);
            } else {

                stringBuilder.append(pathSeparator);

                stringBuilder.append(s);
            }
        }

        Log.i("SETPATHTAX", stringBuilder.toString());

        // An empty list stores the marker instead of an empty string, which fillReceiptPaths and
        // finishWithConfirm both look for.
        if (receiptPaths.size() == 0) {
            item.setName("/KeinBeleg");
        } else {
            item.setName(stringBuilder.toString());
        }


        database = new ItemRepository(appContext);

        // The entry is saved on every attach or delete, for new entries as well, so the receipt
        // list is persisted before the user presses save.
        database.saveEntry(item);
        imageAdapter.notifyDataSetChanged();

    }

    private void updateCategory(int buttonId, boolean fromCategorySelect, String optionalSelect) {

        // Checking a button fires onCategoryChanged, which calls this method again without a
        // selection; that nested call completes first, and this outer call then sets the adapter
        // and selection last, so they win.
        if (fromCategorySelect) {
            categoryGroup.check(buttonId);
        }

        // SOA is the fallback list; the switch below replaces it for the other categories.
        String[] options = resources.getStringArray(R.array.spinner_array_SOA);

        // All visible buttons are first reset to their inactive icons, and the switch then marks
        // only the chosen one active.
        if (countryCode.equals("DE")) {
            categoryButton4.setBackgroundResource(R.drawable.a_hh_home);
            categoryButton1.setBackgroundResource(R.drawable.a_soa_spende);
            categoryButton2.setBackgroundResource(R.drawable.a_wk_tool);
            categoryButton3.setBackgroundResource(R.drawable.a_agb_ill);
        } else if (buttonId != R.id.radioButton4) {
            categoryButton1.setBackgroundResource(R.drawable.a_soa_spende);
            categoryButton2.setBackgroundResource(R.drawable.a_wk_tool);
            categoryButton3.setBackgroundResource(R.drawable.a_agb_ill);
            categoryButton5.setBackgroundResource(R.drawable.ic_baseline_attach_money_24);
            categoryButton6.setBackgroundResource(R.drawable.ic_baseline_business_24);
        }

        // Each case swaps three things that must stay aligned: the info texts, the spinner
        // adapter, and the options array used to find the preselected subcategory.
        switch (buttonId) {

            case R.id.radioButton2:
                categoryButton2.setBackgroundResource(R.drawable.a_wk_tool_active);
                informationTexts = resources.getStringArray(R.array.information_array_WK);
                spinnerAdapter = ArrayAdapter.createFromResource(this,
                        R.array.spinner_array_WK, android.R.layout.simple_spinner_item);

                options = resources.getStringArray(R.array.spinner_array_WK);
                break;
            case R.id.radioButton3:
                categoryButton3.setBackgroundResource(R.drawable.a_agb_ill_active);
                informationTexts = resources.getStringArray(R.array.information_array_AGB);
                spinnerAdapter = ArrayAdapter.createFromResource(this,
                        R.array.spinner_array_AGB, android.R.layout.simple_spinner_item);
                options = resources.getStringArray(R.array.spinner_array_AGB);
                break;

            case R.id.radioButton4:

                if (countryCode.equals("DE")) {
                    categoryButton4.setBackgroundResource(R.drawable.a_hh_home_active);
                    informationTexts = resources.getStringArray(R.array.information_array_HH);
                    spinnerAdapter = ArrayAdapter.createFromResource(this,
                            R.array.spinner_array_HH, android.R.layout.simple_spinner_item);
                    options = resources.getStringArray(R.array.spinner_array_HH);
                }
                break;

            case R.id.radioButton5:
                if (!countryCode.equals("DE")) {
                    categoryButton5.setBackgroundResource(R.drawable.ic_baseline_attach_money_24_active);
                    informationTexts = resources.getStringArray(R.array.information_array_EA);
                    spinnerAdapter = ArrayAdapter.createFromResource(this,
                            R.array.spinner_array_EA, android.R.layout.simple_spinner_item);
                    options = resources.getStringArray(R.array.spinner_array_EA);
                }
                break;

            case R.id.radioButton6:
                if (!countryCode.equals("DE")) {
                    categoryButton6.setBackgroundResource(R.drawable.ic_baseline_business_24_active);
                    informationTexts = resources.getStringArray(R.array.information_array_GEW);
                    spinnerAdapter = ArrayAdapter.createFromResource(this,
                            R.array.spinner_array_GEW, android.R.layout.simple_spinner_item);
                    options = resources.getStringArray(R.array.spinner_array_GEW);
                }
                break;

            default:
                categoryButton1.setBackgroundResource(R.drawable.a_soa_spende_active);
                informationTexts = resources.getStringArray(R.array.information_array_SOA);
                spinnerAdapter = ArrayAdapter.createFromResource(this,
                        R.array.spinner_array_SOA, android.R.layout.simple_spinner_item);
                options = resources.getStringArray(R.array.spinner_array_SOA);

        }

        // The header text changes only when a radio button is checked; with none checked the label
        // is null and the old text stays.
        String categoryLabelString = getCategoryLabel();
        if (categoryLabelString != null) {
            categoryNameView.setText(categoryLabelString);
        }

        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(spinnerAdapter);

        // The subcategory is found by its trimmed text; a name missing from the list selects the
        // first entry.
        if (fromCategorySelect && optionalSelect != null) {

            final int selection = indexOfOption(optionalSelect, options);
            categorySpinner.setSelection(selection);
        }

    }

    // is used when user selects suggestion for categories

    private void applyCategorySuggestion(Suggestion selectedSuggestion) {

        // The suggestion's category uses the "Label - Subcategory" form and must contain " - ",
        // since index 1 of the split is read.
        final String categoryLabel = selectedSuggestion.getCategory().split(" - ")[0].trim();
        final String subCategoryLabel = selectedSuggestion.getCategory().split(" - ")[1].trim();

        // specific label is needed

        if (!categoryLabel.equals("Nein")) {
            // if category label is set, apply to radio buttons

            updateCategory(categoryLabelToButtonId(categoryLabel), true, subCategoryLabel);

            // Work equipment gets its useful life from the suggestion name and a percent of 40,
            // the same as a "NAME" extra in onCreate.
            if (subCategoryLabel.equals("Arbeitsmittel")) {
                item.loadUsefulLife(appContext, selectedSuggestion.getName());
                afaGroup.check(afaValueToButtonId(item.getUsefulLife()));
                item.setPercent(40);
            }

        } else {
            Toast toast = Toast.makeText(this, R.string.input_no, Toast.LENGTH_LONG);
            toast.show();
        }


    }

    // translate label by category selection

    private int categoryLabelToButtonId(String label) {

        // Labels are matched against string resources; anything that matches none of RB_2 to RB_6
        // maps to radio button 1.
        if (label.equals(getString(R.string.RB_4))) {
            return R.id.radioButton4;
        }
        if (label.equals(getString(R.string.RB_3))) {
            return R.id.radioButton3;
        }
        if (label.equals(getString(R.string.RB_2))) {
            return R.id.radioButton2;
        }
        if (label.equals(getString(R.string.RB_5))) {
            return R.id.radioButton5;
        }
        if (label.equals(getString(R.string.RB_6))) {
            return R.id.radioButton6;
        }
        return R.id.radioButton1;
    }

    /**
     * Save the item and go back to the previous screen.
     */
    private void saveItem(int resultCode) {

        // An empty subject is refilled with the stored title and nothing is saved; new entries
        // also get an error hint on the field.
        if (subjectView.getText().toString().length() == 0) {
            subjectView.setText(item.getCapitalizedTitle());
            if (isNewItem) {
                subjectView.setError(getString(R.string.enter_subject_string));
            }
        } else {
            // get value from user input

            if (evaluateValue(valueView.getText().toString()) > 0) {

                // user input > 0 is obligatory

                final Intent data = new Intent();
                // evaluateValue has already written the parsed amount into the item, so only the
                // other fields are copied here.
                if (item != null) {

                    // set start and end date for entry

                    item.setStartDate(dateView.getText().toString());
                    item.setEndDate(invoiceDateView.getText().toString());

                    // A visible vehicle view means trip mode: subject, vehicle, departure and
                    // arrival are joined with "; " after their own semicolons are removed, which
                    // keeps the four-part split in onCreate valid.
                    if (autoView.getVisibility() == View.VISIBLE) {
                        item.setTitle(subjectView.getText().toString().replace(";", "") + "; "
                                + autoView.getText().toString().replace(";", "") + "; "
                                + departureView.getText().toString().replace(";", "") + "; "
                                + arrivalView.getText().toString().replace(";", ""));

                    } else {

                        item.setTitle(subjectView.getText().toString());
                    }

                    // The path is rebuilt from the checked radio button and the spinner item in
                    // the same "Label - Subcategory" form the rest of the class splits.
                    item.setCategoryPath(getCategoryLabel() + " - " + categorySpinner.getSelectedItem());

                    // The bar value is stored as the percent, which is 0 for subcategories without
                    // the AfA controls.
                    item.setPercent(percentageBar.getProgress());
                    // For work equipment the percent becomes the "default_private" preference,
                    // which new entries read as their initial value in onCreate.
                    if (item.getCategoryPath().contains("Arbeitsmittel")) {
                        // store ratio
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("default_private", item.getPercent());
                        editor.apply();
                    }

                    // reapply the useful life

                    item.setUsefulLife(item.getUsefulLife());


                    Log.i("AFA", item.getUsefulLifeText());


                    // put the item to display when the activity ends

                    data.putExtra("item_info", item);

                    // Only new entries are saved here; existing ones go back to the caller in the
                    // "item_info" extra with the code they were given.
                    if (isNewItem) {
                        database.saveEntry(item);
                        resultCode = 14;
                    }


                }
                // display a toast announcing the tax benefit

                NumberFormat formatter = NumberFormat.getInstance(locale);
                Toast toast;
                // The estimated benefit is the reduced amount times the sign factor times an
                // average tax rate parsed from a string resource; for a negative sign factor the
                // product is negated and the second message is used.
                if (item.getSignFactor() > 0) {
                    toast = Toast.makeText(this, String.format(getString(R.string.benefit_toast),
                            formatter.format(item.getReducedAmount() * item.getSignFactor() * Double.parseDouble(getString(R.string.durchschnitt_steuersatz)))), Toast.LENGTH_LONG);
                } else {
                    toast = Toast.makeText(this, String.format(getString(R.string.benefit_toast_more),
                            formatter.format(-item.getReducedAmount() * item.getSignFactor() * Double.parseDouble(getString(R.string.durchschnitt_steuersatz)))), Toast.LENGTH_LONG);
                }
                toast.show();

                // New entries always return 14, because the assignment above overrides the passed
                // code; existing ones return the passed code.
                setResult(resultCode, data);
                finish();
            }
        }
    }

    // picture chosen from gallery

    private void pickImage() {
        // ACTION_PICK on the external images collection; the chosen Uri comes back under
        // GALLERY_REQUEST_CODE.
        Intent pictureIntent = new Intent(Intent.ACTION_PICK);
        pictureIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(pictureIntent, GALLERY_REQUEST_CODE);

    }

    // pdf file chosen from storage

    private void pickPdf() {
        // CATEGORY_OPENABLE limits the choice to files that openInputStream can read, which
        // handleSharedFile relies on.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/pdf");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        startActivityForResult(intent, PDF_REQUEST_CODE);

    }

    /** Requests the label corresponding to the radioButton that the user selected. */
    private String getCategoryLabel() {
        // Returns null when no radio button is checked, since the group then reports -1.
        switch (categoryGroup.getCheckedRadioButtonId()) {
            case R.id.radioButton1:
                categoryLabel = getString(R.string.RB_1);
                return categoryLabel;
            case R.id.radioButton2:
                categoryLabel = getString(R.string.RB_2);
                return categoryLabel;
            case R.id.radioButton3:
                categoryLabel = getString(R.string.RB_3);
                return categoryLabel;
            case R.id.radioButton4:
                // Outside Germany button 4 is hidden, and this case returns whatever label was
                // cached before without changing it.
                if (countryCode.equals("DE")) {
                    categoryLabel = getString(R.string.RB_4);
                }
                return categoryLabel;
            case R.id.radioButton5:
                categoryLabel = getString(R.string.RB_5);
                return categoryLabel;
            case R.id.radioButton6:
                categoryLabel = getString(R.string.RB_6);
                return categoryLabel;
            default:
                return null;
        }
    }

    /**
     * Evaluates a string as simple mathematical expression.
     * Curently multiplication with * supported
     */

    private double evaluateValue(String inputString) {
        double value;
        NumberFormat formatter = NumberFormat.getInstance(locale);
        // Exactly one "*" is supported: in a German locale "3*12,5" gives 3 × 12.5 = 37.5. Any
        // other count of factors, e.g. "2*3*4", shows an error and puts the item's current total
        // back into the field.
        if (inputString.contains("*")) {
            String[] str = inputString.split("\\*");
            if (str.length == 2) {
                value = parseAmount(str[0]) * parseAmount(str[1]);

                item.setAmount(value);
            } else {
                // In this branch the item's amount is left unchanged, so the value returned below
                // is the previous total.
                valueView.setError(getString(R.string.enter_value_edit_string_multi));
                formatter.setMaximumFractionDigits(2);
                formatter.setMinimumFractionDigits(2);
                valueView.setText(formatter.format(item.getTotalAmount()));
            }
        } else {
            value = parseAmount(inputString);
            item.setAmount(value);
        }
        // The result is what the item reports after setAmount; saveItem goes on only when it is
        // above 0.
        return item.getTotalAmount();
    }

    /**
     * Parses a string into a double value.
     * The function uses the current {@link Locale}.
     *
     * @param value The string value to be parsed.
     * @return The parsed value.
     */
    private double parseAmount(String value) {
        double amount = 0.0;
        NumberFormat formatter = NumberFormat.getInstance(locale);
        if (value.length() > 0) {
            try {
                // In a German locale a dot without a comma is read as the decimal mark, e.g.
                // "12.50" becomes "12,50" and parses to 12.5 rather than 1250.
                if (locale.getLanguage().equals("de") && value.contains(".") && !value.contains(",")) {
                    amount = formatter.parse(value.trim().replace(".", ",")).doubleValue();
                } else {
                    amount = formatter.parse(value.trim()).doubleValue();
                }
            } catch (ParseException e) {
                // Fallback after a parse failure: with a comma the dots are dropped as grouping
                // marks, otherwise dots become commas. Both paths then show an error and rewrite
                // the field with the recovered amount.
                try {
                    if (value.contains(",")) {
                        amount = formatter.parse(value.trim().replace(".", "")).doubleValue();
                    } else {
                        amount = formatter.parse(value.trim().replace(".", ",")).doubleValue();
                    }
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
                // The error is shown even when the fallback parse works, so the user sees that the
                // input was reformatted.
                valueView.setError(getString(R.string.enter_value_edit_string));
                formatter.setMaximumFractionDigits(2);
                formatter.setMinimumFractionDigits(2);
                valueView.setText(formatter.format(amount));
                e.printStackTrace();
            }
        } else {
            // Empty input returns 0, which makes saveItem stop, and puts the item's current total
            // back into the field.
            valueView.setError(getString(R.string.enter_value_edit_string));
            formatter.setMaximumFractionDigits(2);
            formatter.setMinimumFractionDigits(2);
            valueView.setText(formatter.format(item.getTotalAmount()));
        }
        return amount;
    }

    private void handleSharedFile(Uri shareFile) {

        try {
            if (shareFile != null) {

                // A Uri whose type cannot be resolved becomes a NullPointerException here and is
                // reported by the catch below as an unsupported share.
                final String attachedFileType = Objects.requireNonNull(appContext.getContentResolver().getType(shareFile));

                Bitmap bitmap;
                if (attachedFileType.endsWith("pdf")) {
                    // pdf is copied to the documents folder

                    File dir = new File(documentDir);

                    // if there is not the directory create one

                    dir.mkdirs();

                    fileName = "beleg_" + System.currentTimeMillis() + ".pdf";
                    File file = new File(dir, fileName);

                    // The copy is made before the path is recorded, so a failed copy throws past
                    // addReceiptPath and nothing is attached.
                    copyStreamToFile(this.getContentResolver().openInputStream(shareFile), file);

                    addReceiptPath(file.getAbsolutePath());

                    // ML Kit is given a bitmap of the PDF's first page; later pages are not
                    // recognized.
                    bitmap
                            = renderPdfFirstPage(file.getAbsolutePath());

                    recognizeBitmap(bitmap);

                } else {

                    // any other file is stored as picture

                    File dir = new File(pictureDir);
                    dir.mkdirs();
                    // Any type other than PDF is stored with a ".jpg" name, whatever its actual
                    // format.
                    fileName = "beleg_" + System.currentTimeMillis() + ".jpg";
                    File file = new File(dir, fileName);

                    copyStreamToFile(this.getContentResolver().openInputStream(shareFile), file);

                    // Recognition reads the original shared Uri, not the copy just written.
                    addReceiptPath(file.getAbsolutePath());

                    // recognize text from image

                    recognizeImage(shareFile);


                }
            }
        } catch (SecurityException ex) {
            ex.printStackTrace();
            Toast.makeText(getBaseContext(), "Grant storage permission", Toast.LENGTH_SHORT).show();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            Toast.makeText(getBaseContext(), "Share-Option f\u00fcr diese App nicht unterst\u00fctzt.", Toast.LENGTH_SHORT).show();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            Log.i("problem", "whatsapp" + shareFile);
            Toast.makeText(getBaseContext(), "Share-Option f\u00fcr diese App nicht unterst\u00fctzt.", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // copy stream to file

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private void copyStreamToFile(InputStream source, File file) throws IOException {

        OutputStream output = null;
        try {
            // The caller's stream is read in 1 KB chunks until read returns -1, the end of the
            // stream.
            output = new FileOutputStream(file);

            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = source.read(buffer)) > 0) {
                output.write(buffer, 0, bytesRead);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The caller attaches no receipt when the copy failed.
            throw e;
        } finally {
            // Both streams are closed even after a failure; errors while closing are only printed,
            // so the original exception still reaches the caller.
            try {
                if (output != null) {
                    output.close();
                }
                source.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // translate option in category selection to index

    private int indexOfOption(String find, String[] options) {

        // Returns the first index whose trimmed text matches, or 0 when nothing matches.
        int result = 0;

        for (int i = 0; i < options.length; i++) {
            if (options[i].trim().equals(find.trim())) {
                result = i;
                break;
            }
        }
        return result;
    }

    // proceed to recognize text

    private void recognizeText(InputImage image) {
        TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);

        // The work runs asynchronously and the listeners are called on the main thread later; the
        // completion listener closes the recognizer after both success and failure.
        recognizer
                .process(image)
                .addOnSuccessListener(new OnSuccessListener<Text>() {
                    @Override
                    public void onSuccess(Text text) {

                        final String recognizedText = text.getText();
                        applyRecognizedText(recognizedText);

                        Log.i(TAG + "PDFtext", recognizedText);

                    }
                })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.i(TAG, "Fail");
                            }
                        })
                .addOnCompleteListener(task -> recognizer.close());
    }

    private void recognizeBitmap(Bitmap bitmap) {
        // Rotation 0 is used because renderPdfFirstPage produces an upright page.
        recognizeText(InputImage.fromBitmap(bitmap, 0));
    }

    private void recognizeImage(Uri uri) {
        try {
            // Loading the image from the Uri can throw IOException; that is only printed, and the
            // receipt stays attached without recognition.
            recognizeText(InputImage.fromFilePath(appContext, uri));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void applyRecognizedText(String recognizedText) {

        // get amounts from pdf text
        // choose highest one to determine payed amount
        // apply to value input field

        ArrayList<Double> values;
        // The highest amount on the receipt is taken as the paid total, but only when the amount
        // field is still empty, so a value typed by the user is kept.
        values = ReceiptParser.parseAmounts(recognizedText);
        if (!values.isEmpty() && valueView.getText().toString().isEmpty()) {
            Double maxValue = Collections.max(values);
            valueView.setText(maxValue.toString());
        }

        // get date

        String date
                = ReceiptParser.parseDate(recognizedText);

        // parseDate must not return null; a non-empty date replaces both date fields and the
        // shared formattedDate.
        if (!date.isEmpty()) {
            // if string has been stored apply to date fields

            dateView.setText(date);
            invoiceDateView.setText(date);
            formattedDate = date;
        }

        // The suggestion is searched in the same list that feeds the subject autocomplete.
        Suggestion suggestion = ReceiptParser.findSuggestion(recognizedText, suggestions);

        if (suggestion != null) {

            // show suggestion to user for approval and to set AfA

            if (imageAdapter.getItemCount() < 2) {
                Snackbar snackbar
                        = Snackbar.make(dateView, "Vorschlag: " + suggestion.getName(), Snackbar.LENGTH_INDEFINITE)
                        .setActionTextColor(getResources().getColor(R.color.orange))
                        .setAction(getString(R.string.apply), view -> applySuggestion(suggestion, view));
                snackbar.show();

            }
        }


    }

    // on suggestion click update subject view and category

    private void applySuggestion(Suggestion suggestion, View view) {
        applyCategorySuggestion(suggestion);

        final int length = subjectView.getText().length();

        String toApply;

        // A subject of two or more characters gets the suggestion name appended after a space; one
        // character or none is replaced by the name.
        if (length > 1) {
            toApply = subjectView.getText() + " ";
        } else {
            toApply = "";
        }

        toApply += suggestion.getName();

        subjectView.setText(toApply);
    }

    private static void formatDate(int year, int month, int day) {
        // Months arrive zero-based from Calendar and DatePicker, so 1 is added; both month and day
        // are padded to two digits, e.g. month index 2 and day 5 give "05.03." followed by the
        // year.
        int m = month + 1;
        String mm = "" + m;
        String dd = "" + day;
        String yy = "" + year;
        if (m < 10) {
            mm = "0" + m;
        }
        if (day < 10) {
            dd = "0" + day;
        }
        formattedDate = dd + "." + mm + "." + yy;
    }

    private void setDefaultDate(int year) {

        // Only month and day come from today; the year is the tax year passed in, so an earlier
        // tax year still gets today's day and month.
        Date dateOne = new Date();
        Date dateTwo = new Date(dateOne.getTime());

        // get day, month and year from default date

        Calendar cal = Calendar.getInstance();
        cal.setTime(dateTwo);

        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        formatDate(year, month, day);
        dateView.setText(formattedDate);
        invoiceDateView.setText(formattedDate);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context before onCreate runs makes every resource lookup of this
        // activity go through the context returned by LocaleContextWrapper.wrap.
        super.attachBaseContext(LocaleContextWrapper.wrap(base));
    }


    public void detailImageClick(View view) {
        // Opens the receipt-source chooser; the permission check inside it runs again on every
        // call.
        showImageSourceDialog();
    }

    @Override
    public void onVehicleSelected(DialogFragment dialogFragment, Vehicle vehicle) {
        // The vehicle text uses the "Fahrtmittel: name, type" form that onCreate parses and
        // matches by type.
        selectedVehicle = vehicle;
        autoView.setText("Fahrtmittel: " + selectedVehicle.getName() + ", " + selectedVehicle.getType());
        database.saveVehicle(selectedVehicle);
        vehicles = database.getVehicles();
    }

    @Override
    public void onVehicleCancel(DialogFragment dialogFragment) {
        // Cancelling only closes the dialog; the selected vehicle stays as it was.
        dialogFragment.getDialog().cancel();
    }

    @Override
    public void onLocationConfirmed(DialogFragment dialogFragment) {
        final EditText ort = dialogFragment.getDialog().findViewById(R.id.ort);
        final EditText city = dialogFragment.getDialog().findViewById(R.id.time);
        final EditText kmstand = dialogFragment.getDialog().findViewById(R.id.kmstand);
        // Commas become spaces and the result is trimmed before parsing, so a field holding only
        // separators counts as empty and gives 0; any other non-digit text throws in parseLong.
        String kmStandString = kmstand.getText().toString().replace(",", " ").trim();
        long kmStand;
        if (kmStandString.isEmpty()) {
            kmStand = 0;
        } else {
            kmStand = Long.parseLong(kmStandString);
        }

        // The fragment tag set by abfahrt or ankunft decides which half of the route is replaced;
        // the other half is taken over from the route field.
        if (dialogFragment.getTag().equals("Abfahrtsort")) {
            route = new Route(ort.getText().toString().replace(",", " ").trim(), route.getArrivalName(),
                    city.getText().toString().replace(",", " ").trim(),
                    route.getArrivalCity(), kmStand, route.getArrivalKm());
            departureView.setText("Von: "
                    + route.getDepartureName() + ", "
                    + route.getDepartureCity() + ", "
                    + route.getDepartureKm() + "km");
        } else if (dialogFragment.getTag().equals("Ankunftsort")) {
            // Commas are removed from the input for the same reason as above: the "Nach: " text
            // must split back into exactly three parts.
            route = new Route(route.getDepartureName(), ort.getText().toString().replace(",", " ").trim(), route.getDepartureCity(),
                    city.getText().toString().replace(",", " ").trim(),
                    route.getDepartureKm(), kmStand);
            arrivalView.setText("Nach: "
                    + route.getArrivalName() + ", "
                    + route.getArrivalCity() + ", "
                    + route.getArrivalKm() + "km");
            // Only a confirmed arrival saves the route, under the selected vehicle's id; abfahrt
            // reads it back from there.
            database.saveRoute(route, selectedVehicle.getId());
            // The 100. literal makes this a floating-point division; e.g. readings of 1000 and
            // 1120 km give 120 km, so the amount is the fahrt resource value times 1.2. A zero or
            // negative distance writes "0.0".
            double distance = getResources().getInteger(R.integer.fahrt) / 100.
                    * (route.getArrivalKm() - route.getDepartureKm());
            valueView.setText(distance > 0 ? String.valueOf(distance) : "0.0");
        }

    }

    @Override
    public void onLocationCancel(DialogFragment dialogFragment) {
        dialogFragment.getDialog().cancel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return true;
    }

    // on option selected car -> invoice

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch returns true, including unknown menu items, so no item reaches the default
        // handling.
        switch (item.getItemId()) {
            case R.id.action_save:
                Log.i("thisisnot init", String.valueOf(this.item));


                // interstitial ad will be shown
                if (mInterstitialAd != null) {
                    // Showing the ad does not save; the ad's dismissal or failure callback calls
                    // saveItem afterwards.
                    mInterstitialAd.show(DetailsItemActivity.this);
                } else {
                    Log.d("TAG", "The interstitial ad wasn't ready yet.");
                    if (isNewItem) {
                        saveItem(14);
                    } else {
                        saveItem(13);
                    }
                }

                return true;
            case R.id.action_car:

                if (actionBar != null) {
                    actionBar.setTitle(getString(R.string.header_detail_3));
                }
                autoView.setVisibility(View.VISIBLE);
                departureView.setVisibility(View.VISIBLE);
                arrivalView.setVisibility(View.VISIBLE);
                invoiceDateLayout.setVisibility(View.GONE);
                dateLabel.setText(R.string.datum);
                // "Werbungskosten" is mapped to a button through the string resources; in Germany
                // the second call replaces the "Reisekosten" selection with "Fahrten".
                updateCategory(categoryLabelToButtonId("Werbungskosten"), true, "Reisekosten");
                if (countryCode.equals("DE")) {
                    updateCategory(categoryLabelToButtonId("Werbungskosten"), true, "Fahrten");
                }

                return true;
            case R.id.action_invoice:
                if (actionBar != null) {
                    actionBar.setTitle(getString(R.string.header_detail_1));
                }
                autoView.setVisibility(View.GONE);
                departureView.setVisibility(View.GONE);
                arrivalView.setVisibility(View.GONE);
                invoiceDateLayout.setVisibility(View.VISIBLE);
                dateLabel.setText(R.string.datum_pay);
                // Switches back to invoice mode and preselects "Arbeitsmittel", which also shows
                // the AfA controls.
                updateCategory(categoryLabelToButtonId("Werbungskosten"), true, "Arbeitsmittel");

                return true;
            case android.R.id.home:

                // clean up in case of back

                finishWithConfirm();

                return true;
            default:
                return true;
        }
    }

    // on finish confirm

    @Override
    public void onBackPressed() {
        finishWithConfirm();
    }

    /**
     * Listener for when the user has selected a date.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {

        formatDate(year, month, day);

        // The picker's content description, set in createDatePicker, tells which field the chosen
        // date belongs to.
        if (view.getContentDescription().equals("invoice_date")) {
            invoiceDateView.setText(formattedDate);
        } else {
            dateView.setText(formattedDate);
        }
    }

    private DatePickerDialog createDatePicker(String invoiceDate) {
        // Use the current date as the default date in the picker

        Calendar calendar = Calendar.getInstance();
        // A new entry starts at today's month and day in the tax year; an existing one starts at
        // its stored start date, or its end date for the invoice picker.
        int year = this.year;
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        if (item != null && !isNewItem) {
            year = item.getStartYear(appContext);
            // The stored month is converted to the picker's zero-based month by subtracting one.
            month = item.getStartMonth(appContext) - 1;
            day = item.getStartDay(appContext);

            if (invoiceDate.equals("invoice_date")) {
                year = item.getEndYear(appContext);
                month = item.getEndMonth(appContext) - 1;
                day = item.getEndDay(appContext);
            }
        }

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, this, year, month, day);
        // The tag travels with the picker and comes back in onDateSet, since this activity handles
        // both pickers.
        datePickerDialog.getDatePicker().setContentDescription(invoiceDate);
        // DatePickerDialog handles its own button clicks, so the negative button only closes the
        // dialog.
        datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.button_cancel), datePickerDialog);
        return datePickerDialog;
    }

    // Render the first page of the PDF file

    private Bitmap renderPdfFirstPage(String pdfPath) throws IOException {
        // Throws IOException for an unreadable file; handleSharedFile catches it. The page, the
        // renderer and the descriptor are closed in that order, also when one of them fails.
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(new File(pdfPath), ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(pfd);
             PdfRenderer.Page page = renderer.openPage(0)) {

            // The bitmap has the page's own size in PDF points, e.g. 612 × 792 for a page of that
            // size.
            Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);

            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            return bitmap;
        }
    }

    // Show a date picker for setting the invoice-date

    public void showDateInvoicePickerDialog(View view) {
        // Both public pickers share createDatePicker and differ only in the tag that onDateSet
        // reads.
        final DatePickerDialog invoiceDatePicker = createDatePicker("invoice_date");
        invoiceDatePicker.show();
    }

    // Show a date picker for setting the start-date.

    public void showDatePickerDialog(View view) {
        final DatePickerDialog datePicker = createDatePicker("date");
        datePicker.show();
    }

    @Override
    protected void onPostResume() {

        super.onPostResume();

        // The flag is cleared before the dialog is shown, so it opens once per set flag.
        if (showPendingDialog) {

            showPendingDialog = false;

            showImageSourceDialog();
        }
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restores the file name of a pending camera capture, both dates and the joined receipt paths.
        fileName = savedInstanceState.getString("nameFile");
        // The dates saved in onSaveInstanceState replace the defaults that onCreate just wrote.
        formattedDate = savedInstanceState.getString("date");

        if (dateView != null) {

            dateView.setText(formattedDate);
            invoiceDateView.setText(savedInstanceState.getString("invoice_date"));
        }

        // The item was created in onCreate, which runs before this method; its id and joined
        // receipt paths are restored, and the thumbnail list is rebuilt from those paths.
        item.setId(savedInstanceState.getInt("itemId", item.getId()));
        item.setName(savedInstanceState.getString("nameItemFile"));
        fillReceiptPaths();
        imageAdapter.notifyDataSetChanged();
    }

    // multiple paths to receipt photos / pdfs are stored in one signle entry

    private void fillReceiptPaths() {
        // The inverse of the joining in addReceiptPath: empty parts and the "/KeinBeleg" marker
        // are skipped, so an entry without receipts gives an empty list.
        receiptPaths.clear();
        for (String s : item.getName().split(pathSeparator)) {
            if (!s.isEmpty() && !s.equals("/KeinBeleg")) {
                receiptPaths.add(s);
                Log.i("PATHTAX", s);
            }
        }
    }

    // path separator for multiple stored receipts

    private final String pathSeparator = ",#!#,";

    private boolean showPendingDialog = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The keys match the ones read in onRestoreInstanceState; fileName keeps a pending camera
        // capture findable if the activity is recreated while the camera is open.
        outState.putString("nameFile", fileName);
        outState.putString("nameItemFile", item.getName());
        outState.putInt("itemId", item.getId());
        outState.putString("date", dateView.getText().toString());
        outState.putString("invoice_date", invoiceDateView.getText().toString());
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onItemLongClick(View view, int position) {
        // A long press asks for confirmation through DeletePicDialogFragment instead of deleting
        // at once.
        showDeletePicDialog(view, position);
    }
}
