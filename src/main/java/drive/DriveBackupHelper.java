package drive;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.core.util.Pair;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Drive REST calls of the backup screen. Each call runs on a background thread and answers through
 * a Task, whose listeners the screen adds on the main thread.
 */
public class DriveBackupHelper {

    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Drive drive;

    public DriveBackupHelper(Drive drive) {
        this.drive = drive;
    }

    /**
     * Uploads the file as a new Drive file under the given name and type. The task gives the new
     * file's Drive id.
     */
    public Task<String> createBackupFile(String name, String mimeType, java.io.File content) {
        return Tasks.call(executor, () -> {
            File metadata = new File().setName(name).setMimeType(mimeType);
            File created = drive.files().create(metadata, new FileContent(mimeType, content))
                    .setFields("id")
                    .execute();
            if (created == null) {
                throw new IOException("Null result when requesting file creation.");
            }
            return created.getId();
        });
    }

    /**
     * The document picker; the caller sets the type of the files offered.
     */
    public Intent createPickerIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        return intent;
    }

    /**
     * Looks up the picked document's name on Drive and writes the newest backup of that name over
     * target. The pair holds the name and, when nothing was restored, the error text (else null).
     */
    public Task<Pair<String, String>> restoreBackup(ContentResolver contentResolver, Uri uri, java.io.File target) {
        return Tasks.call(executor, () -> {
            String name = displayName(contentResolver, uri);
            FileList found = drive.files().list()
                    .setSpaces("drive")
                    .setQ("name = '" + name.replace("\\", "\\\\").replace("'", "\\'") + "' and trashed = false")
                    .setOrderBy("modifiedTime desc")
                    .setFields("files(id, name)")
                    .execute();
            List<File> files = found.getFiles();
            if (files == null || files.isEmpty()) {
                return Pair.create(name, "Sicherung nicht gefunden: " + name);
            }
            try (OutputStream out = new FileOutputStream(target)) {
                drive.files().get(files.get(0).getId()).executeMediaAndDownloadTo(out);
            }
            return Pair.create(name, null);
        });
    }

    /**
     * The document's display name, or the last part of its address when the provider gives none.
     */
    private static String displayName(ContentResolver contentResolver, Uri uri) {
        try (Cursor cursor = contentResolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return uri.getLastPathSegment();
    }
}
