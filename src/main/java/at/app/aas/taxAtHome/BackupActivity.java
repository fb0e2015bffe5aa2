/*
 * Backs up the app's SQLite database to Google Drive and restores it from a picked Drive file.
 * onCreate starts Google sign-in under request code 1; on success initDriveService builds a Drive
 * client with the drive.file scope and the DriveBackupHelper that each later step needs. Saving
 * asks for a filename, appends ".db" and uploads the database file. Restoring opens the helper's
 * picker under request code 2, confirms through onClick and writes the picked file over the
 * database path. A successful restore sets RESULT_OK with extras naming this activity and the
 * action.
 */
package at.app.aas.taxAtHome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.util.Collections;

import analytics.AnalyticsTracker;
import drive.DriveBackupHelper;
import report.ItemRepository;

public class BackupActivity extends AppCompatActivity implements DialogInterface.OnClickListener {

    /**
     * Holds the restore confirmation dialog, so onClick can tell it apart from other dialogs.
     */
    private AlertDialog dialog = null;

    private DriveBackupHelper driveBackupHelper;
    private ItemRepository itemRepository;
    private AnalyticsTracker analyticsTracker;

    /**
     * Set when the picker returns, and read when the restore is confirmed.
     */
    private Uri pendingUri = null;

    /**
     * Serves both as the type of the uploaded file and as the picker's filter.
     */
    final String mimeType = "application/x-sqlite3";



    private void requestSignIn() {

        Log.d("BackupActivityNew123", "Requesting sign-in");

        // The drive.file scope limits access to files the app creates or the user opens with it;
        // the email is only used for logging here.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                .build();

        GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);

        // The sign-in result comes back in onActivityResult under code 1.
        startActivityForResult(client.getSignInIntent(), 1);

    }

    private void saveBackupFile(String filename) {

        // Until sign-in has succeeded the helper is null and a save does nothing.
        if (driveBackupHelper != null){

            Log.d("BackupActivityNew123", "Creating a file.");

            // The file is resolved from the repository's database name, so the upload copies the
            // database ItemRepository uses.
            java.io.File databaseFile = getDatabasePath(itemRepository.getDatabaseName());

            // The toast appears when the upload has completed; a failure is reported instead.
            driveBackupHelper.createBackupFile(filename, mimeType, databaseFile)
                    .addOnSuccessListener(fileId -> Toast.makeText(this, "Datenbank gespeichert!", Toast.LENGTH_LONG).show())
                    .addOnFailureListener(exception -> onSaveFailed(exception));

        }
    }


    /**
     * A failed sign-in is only logged, and the helper stays null.
     */
    private void handleSignInResult(Intent result) {

        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(googleAccount -> initDriveService(googleAccount))
                .addOnFailureListener(exception -> onSignInFailed(exception));

    }


    private void onFilenameConfirmed(EditText filenameEditText, DialogInterface dialog, int id) {

        String filename = filenameEditText.getText().toString();

        // An empty name shows an error dialog, while "steuer" is saved as "steuer.db". A name of
        // spaces alone is not rejected.
        if(!filename.equals("")){

            saveBackupFile(filename + ".db");

        }
        else {

            showMessageDialog(getResources().getString(R.string.error), getResources().getString(R.string.specify_name), true);
        }

    }


    private void initDriveService(GoogleSignInAccount google_account) {

        Log.d("BackupActivityNew123", "Signed in as " + google_account.getEmail());

        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(this, Collections.singleton("https://www.googleapis.com/auth/drive.file"));

        // Binding the credential to the signed-in account makes Drive requests run as that user.
        credential.setSelectedAccount(google_account.getAccount());

        Drive googleDriveService =
                new Drive.Builder(
                        AndroidHttp.newCompatibleTransport(),
                        new GsonFactory(),
                        credential)
                        .setApplicationName("Drive API Migration")
                        .setRootUrl(PreferenceManager.getDefaultSharedPreferences(this).getString("drive_root_url", Drive.DEFAULT_ROOT_URL))
                        .build();


        driveBackupHelper = new DriveBackupHelper(googleDriveService);

    }


    private void showResultMessage(Pair<String, String> restoreResult) {

        String errorMessage = restoreResult.second;

        // Only a non-null second value shows a toast; success shows nothing and tells the main
        // screen, which then reloads its list.
        if (errorMessage != null)
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        else
            setResult(RESULT_OK, new Intent().putExtra("activity", "backup").putExtra("action", "restore"));

    }


    private void restoreFromUri(Uri uri) {

        // The same null guard applies: before sign-in, no restore happens.
        if (driveBackupHelper != null){

                Log.d("BackupActivityNew123", "Opening " + uri.getPath());

                String dbPath = getDatabasePath(itemRepository.getDatabaseName()).toString();

                Log.i("BackupActivityNew123", "dbDir = " + dbPath);


                File file = new File(dbPath);

                // The target is the live database path. The result pair goes to showResultMessage,
                // and exceptions are only logged.
                driveBackupHelper.restoreBackup(getContentResolver(), uri, file)
                        .addOnSuccessListener(restoreResult -> showResultMessage(restoreResult))
                        .addOnFailureListener(exception -> onOpenFailed(exception));

        }

    }


    private void openFilePicker() {

        Log.d("BackupActivityNew123", "Opening file picker null.");

        // Without a helper the restore button does nothing.
        if (driveBackupHelper != null) {

            Log.d("BackupActivityNew123", "Opening file picker.");

            Intent pickerIntent = driveBackupHelper.createPickerIntent();
            pickerIntent.setType(mimeType);
            startActivityForResult(pickerIntent, 2);

        }

    }

    public void showMessageDialog(String title, String message, boolean isErrorOrInfo) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);

        // true adds the error icon; the same dialog also serves for plain messages.
        if (isErrorOrInfo) {

            builder.setIcon(R.drawable.error);

        }

        builder.setMessage(message);
        // OK does nothing further, because AlertDialog dismisses itself after a button click.
        builder.setPositiveButton(getResources().getString(R.string.ok_button), (dialog, id) -> onMessageOk(dialog, id));
        builder.create().show();
    }

    public void showFilenameDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.backupActivity_title));
        builder.setIcon(R.drawable.ic_mode_edit_black_24dp);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.backup_filename_dialog, null);
        builder.setView(view);

        final EditText filenameEditText = view.findViewById(R.id.filename_editText);

        // The text is read only when OK is pressed, from the field inflated for this dialog.
        builder.setPositiveButton("OK", (dialog, id) -> onFilenameConfirmed(filenameEditText, dialog, id));

        builder.setNegativeButton(getResources().getString(R.string.negative_button), (dialog, id) -> onNegativeClick(dialog, id));
        builder.create().show();

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // These logs run for every request code, not only for sign-in.
        Log.i("BackupActivityNew123", "Sign in request results");
        Log.i("BackupActivityNew123", String.valueOf(resultCode == RESULT_OK));

        switch (requestCode) {

            case 1:

                // A cancelled sign-in or missing data leaves the helper null, so save and restore
                // both stay inert.
                if (resultCode == RESULT_OK && data != null) {

                    handleSignInResult(data);
                }

                break;

            case 2:

                if (resultCode == RESULT_OK && data != null) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.database_laden_title));
                    builder.setIcon(R.drawable.error);
                    // The dialog cannot be cancelled, so the user must pick one of the two
                    // buttons.
                    builder.setCancelable(false);

                    builder.setMessage(R.string.data_really_restore);

                    // Both buttons route to this activity's onClick.
                    builder.setPositiveButton(getString(R.string.ok_button), this);

                    builder.setNegativeButton(getString(R.string.negative_button), this);

                    // The dialog is kept so onClick can recognise it. The URI is stored right
                    // after show(), which still comes before any click, since clicks arrive later
                    // on the main thread.
                    dialog = builder.create();
                    dialog.show();

                    // Save URI for potential access at "restore DB" confirmation
                    pendingUri = data.getData();
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);

    }


    @Override
    public void onClick(DialogInterface alertDialog, int which) {

        // Before the first pick the field is null and clicks are ignored.
        if (dialog != null) {

            if (dialog.equals(alertDialog)) {
                // Only a positive click on the confirmation dialog restores; a negative click
                // falls through, and AlertDialog dismisses the dialog anyway.
                if (which == AlertDialog.BUTTON_POSITIVE) {

                    if (pendingUri != null) {

                        restoreFromUri(pendingUri);
                    }

                }
            } else {
                // For a different dialog routed here, the negative button cancels it.
                if (which == AlertDialog.BUTTON_NEGATIVE) {

                    alertDialog.cancel();
                }
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_backup);

        Toolbar toolbar = findViewById(R.id.toolbar_backup);

        setSupportActionBar(toolbar);

        ActionBar abar = getSupportActionBar();

        if (abar != null) {
            abar.setTitle(getString(R.string.backupActivity_title));
            abar.setDisplayHomeAsUpEnabled(true);
        }


        analyticsTracker = new AnalyticsTracker(this);
        itemRepository = new ItemRepository(this);


        // Sign-in starts on each creation, so the helper is only ready once its result has
        // arrived.
        requestSignIn();

    }



    /**
     * Logs the start, then opens the picker, which needs a finished sign-in.
     */
    public void restoreDatabase(View view) {

        analyticsTracker.logEvent("start_restore_DB", "BackupScreen");

        openFilePicker();

    }


    /**
     * Logs the start, then asks for a filename; the upload happens only after OK.
     */
    public void saveDatabase(View view) {

        analyticsTracker.logEvent("start_save_DB", "BackupScreen");

        showFilenameDialog();

    }


    private static void onMessageOk(DialogInterface dialog, int id) {}

    private static void onNegativeClick(DialogInterface dialog, int id) {

        // cancel dismisses the dialog and reports it as cancelled.
        dialog.cancel();

    }

    private static void onSignInFailed(Exception e) {
        // Sign in has failed. Log the exception.
        Log.e("BackupActivityNew123", "Unable to sign in.", e);
    }

    private static void onOpenFailed(Exception e) {
        Log.e("BackupActivityNew123", "Unable to open file from picker.", e);
    }


    private void onSaveFailed(Exception exception) {

        // Only a toast is shown; the exception itself is not logged.
        Toast.makeText(this, "Konnte die Datenbank nicht speichern.", Toast.LENGTH_LONG).show();

    }


}
