/*
 * Exercises the backup screen against a DriveStandIn whose base URL is written into default
 * preferences before each test; the saved backup shows up in its content. The main test signs in
 * and saves the database under a typed name, then compares the uploaded bytes with the database
 * file. It then adds an entry, restores the backup and checks that only the original rows remain.
 * The second test checks the empty-name error. writeEntries and entryIds open and close their own
 * repository on each call, and waitFor polls for asynchronous work.
 */
package at.app.aas.taxAtHome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;


import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.tax.TaxEntry;
import report.ItemRepository;
import standin.DriveStandIn;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {

    private DriveStandIn drive;

    @Before
    public void startDrive() throws Exception {
        drive = new DriveStandIn();
        // commit() writes synchronously, so the URL is stored before the activity reads
        // preferences during setup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("drive_root_url", drive.baseUrl()).commit();
    }

    @After
    public void stopDrive() {
        drive.close();
    }

    @Test
    public void saveUploadsDatabaseAndRestoreBringsBackItsRows() throws Exception {
        writeEntries(1, 2);
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        // Creating the activity starts sign-in with request code 1. Answering it with an account
        // built from a plain Account lets the test go on without a sign-in screen.
        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        assertEquals(1, signIn.requestCode);
        shadow.receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount",
                GoogleSignInAccount.fromAccount(new Account("tester@example.org", "com.google"))));
        // Idling runs whatever the activity posted after the sign-in result before the save button
        // is used.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.backup_save).performClick();
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) nameDialog.findViewById(R.id.filename_editText)).setText("steuer");
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The upload finishes asynchronously; its name is the typed name plus ".db", so "steuer"
        // is stored as steuer.db.
        waitFor(() -> drive.content("steuer.db") != null);
        File dbFile;
        // The repository is opened only to learn the database name; try-with-resources closes it
        // before the file is read.
        try (ItemRepository repository = new ItemRepository(activity)) {
            dbFile = activity.getDatabasePath(repository.getDatabaseName());
        }
        assertArrayEquals(Files.readAllBytes(dbFile.toPath()), drive.content("steuer.db"));

        // Entry 3 is written after the backup, so after the restore only entries 1 and 2 may
        // remain.
        writeEntries(3);
        activity.findViewById(R.id.backup_restore).performClick();
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        // The picker must ask for SQLite files; the returned document URI ends in steuer.db, the
        // name the backup was saved under.
        assertEquals("application/x-sqlite3", picker.intent.getType());
        shadow.receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://documents.example/document/steuer.db")));
        // This confirms the restore dialog; the activity signals completion by setting RESULT_OK,
        // which is what the wait checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadow.getResultCode() == Activity.RESULT_OK);

        assertEquals(List.of(1, 2), entryIds());
        assertEquals("restore", shadow.getResultIntent().getStringExtra("action"));
    }

    @Test
    public void emptyBackupNameShowsError() {
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();

        activity.findViewById(R.id.backup_save).performClick();
        // With no name typed, confirming the name dialog must open a second dialog whose message
        // is specify_name.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.specify_name), shadowOf(error).getMessage().toString());
    }

    private static void writeEntries(int... ids) {
        try (ItemRepository repository = new ItemRepository(RuntimeEnvironment.getApplication())) {
            for (int id : ids) {
                // Each id gets the amount 25.0 × id, so id 2 stores 50.0.
                repository.saveEntry(new TaxEntry(id, "/KeinBeleg", "Fachliteratur " + id, "01.03.2023",
                        "Werbungskosten", 25.0 * id, 100, 1, false, ""));
            }
        }
    }

    private static List<Integer> entryIds() {
        List<Integer> ids = new ArrayList<>();
        try (ItemRepository repository = new ItemRepository(RuntimeEnvironment.getApplication())) {
            for (TaxEntry entry : repository.getAllEntries()) {
                ids.add(entry.getId());
            }
        }
        return ids;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds 50 ms apart (about ten seconds). The final idle and assert always run,
        // so the test fails only if the condition still does not hold after the last round.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
