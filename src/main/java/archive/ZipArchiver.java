package archive;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs a list of files into one zip, each under its own file name. Paths that do not exist are
 * skipped, and a name already taken is stored once.
 */
public class ZipArchiver {
    private static final String TAG = "ZipArchiver";

    public void writeZipFile(List<String> paths, String zipPath) throws FileNotFoundException {
        writeZipStream(paths, new FileOutputStream(zipPath));
    }

    /**
     * Writes the zip to out and closes it. Write errors are logged, since the callers only catch
     * FileNotFoundException.
     */
    public void writeZipStream(List<String> paths, OutputStream out) {
        Set<String> names = new HashSet<>();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            byte[] buffer = new byte[8192];
            for (String path : paths) {
                File file = path == null ? null : new File(path);
                if (file == null || !file.isFile() || !names.add(file.getName())) {
                    Log.i(TAG, "skipped " + path);
                    continue;
                }
                zip.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) zip.write(buffer, 0, n);
                }
                zip.closeEntry();
            }
        } catch (IOException e) {
            Log.e(TAG, "zip failed", e);
        }
    }
}
