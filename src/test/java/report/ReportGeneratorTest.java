/*
 * Robolectric tests of the tax report and the XML tax return export. setUp writes three receipts
 * into emulated external storage: a real JPEG, a text file named .jpg, and a one-page PDF under
 * Downloads. It then saves five entries and the year's answers through ItemRepository, and routes
 * MediaStore inserts to real files. reportPdfAndZip starts ReportGenerator, polls the main looper
 * until a viewer intent appears, then reads back the PDF text, its embedded images and the ZIP's
 * entry names. xmlHoldsTheCodesOfItsYear exports one list of claims for 2017 and for 2021 and
 * checks which codes carry which sums.
 */
package report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import app.tax.TaxData;
import app.tax.TaxEntry;
import app.tax.export.TaxReturnBuilder;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class ReportGeneratorTest {
    private Application app;
    private File receipt;
    private List<TaxEntry> entries;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // As on a device, the public folders lie in external storage, the FileProvider's root.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Must run before any report is generated, because the output stream of each insert is
        // resolved through these registered suppliers.
        storeMediaStoreInsertsAsFiles();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The directory may already exist, so either an existing directory or a successful mkdirs
        // passes.
        assertTrue(pictures.isDirectory() || pictures.mkdirs());
        receipt = new File(pictures, "receipt_1.jpg");
        // A real 60×80 JPEG, so the report has one receipt that decodes as an image.
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(receipt)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A receipt that is no image, and a PDF receipt kept outside Documents/TaxAtHome.
        File unreadable = new File(pictures, "receipt_2.jpg");
        // Text bytes under an image name; with invalid image data disallowed in the test, this
        // decodes to null.
        Files.write(unreadable.toPath(), "kein Bild".getBytes(StandardCharsets.UTF_8));
        File pdfReceipt = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "rechnung.pdf");
        assertTrue(pdfReceipt.getParentFile().isDirectory() || pdfReceipt.getParentFile().mkdirs());
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            try (PDPageContentStream content = new PDPageContentStream(document, document.getPage(0))) {
                content.addRect(50, 50, 200, 100);
                content.fill();
            }
            document.save(pdfReceipt);
        }
        // Five entries in three categories: three receipts, then two without a receipt. Index 4,
        // the laptop, is the entry whose AfA is checked in reportPdfAndZip.
        entries = Arrays.asList(
                new TaxEntry(1, receipt.getPath(), "fachbuch steuerrecht", "15.03.2021", "Werbungskosten - Fachliteratur", 45.9, 0, 1, false, ""),
                new TaxEntry(4, unreadable.getPath(), "kopien", "20.04.2021", "Werbungskosten - Fachliteratur", 10, 0, 1, false, ""),
                new TaxEntry(5, pdfReceipt.getPath(), "zeitschrift", "21.04.2021", "Werbungskosten - Fachliteratur", 20, 0, 1, false, ""),
                new TaxEntry(2, "/KeinBeleg", "spende rotes kreuz", "01.06.2021", "Sonderausgaben - Spenden", 100, 0, 1, false, ""),
                new TaxEntry(3, "/KeinBeleg", "laptop", "10.01.2021", "Werbungskosten - Arbeitsmittel", 1500, 0, 3, false, ""));
        TaxData answers = new TaxData(app, 2021, 1);
        // These two answers are what the PDF's two "Ja" lines check in reportPdfAndZip.
        answers.setQuestion6(true);
        answers.setHasChildren(true);
        // The repository is closed by the try block, so the entries and answers are written before
        // any test reads them.
        try (ItemRepository repository = new ItemRepository(app)) {
            repository.saveItems(entries);
            repository.updateRecord(answers);
        }
    }

    /**
     * On a device MediaStore writes an inserted row's stream to RELATIVE_PATH/DISPLAY_NAME; here the
     * first inserts are sent to those files.
     */
    private void storeMediaStoreInsertsAsFiles() {
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // Pairs content URI id N with insert statement N-1, so this relies on the shadow numbering
        // inserts 1, 2, 3 in the order they happen. Only the first three inserts get a file.
        for (int id = 1; id <= 3; id++) {
            final int index = id - 1;
            resolver.registerOutputStreamSupplier(Uri.parse(MediaStore.Files.getContentUri("external") + "/" + id), () -> {
                // Reading the insert's values inside the supplier defers it until the stream is
                // opened, when the insert already exists; at registration the list is still empty.
                ContentValues values = resolver.getInsertStatements().get(index).getContentValues();
                // For example, a RELATIVE_PATH of Download/TaxAtHome and a DISPLAY_NAME ending in
                // .zip give external/Download/TaxAtHome/….zip, which is where onlyFile later
                // looks.
                File dir = new File(Environment.getExternalStoragePublicDirectory(""), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
                try {
                    assertTrue(dir.isDirectory() || dir.mkdirs());
                    return new FileOutputStream(new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
                } catch (FileNotFoundException e) {
                    // A Supplier cannot throw a checked exception, so the failure is wrapped.
                    throw new UncheckedIOException(e);
                }
            });
        }
    }

    /** Starts the report from a screen, as the summary does, and waits for the viewer it opens. */
    private Intent runReport(boolean zip) throws InterruptedException {
        // setup() takes the activity through create, start and resume, so it can start activities.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The constructor alone starts the work, so the object is not kept.
        new ReportGenerator(screen, entries, 2021, zip);
        // Up to 600 rounds of 100 ms, about 60 s. Each round runs the tasks posted to the main
        // looper, so results handed back from background work are delivered.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(screen).getNextStartedActivity();
            // Returns the intent carried in EXTRA_INTENT of the started one, not the started
            // intent itself.
            if (started != null) return started.getParcelableExtra(Intent.EXTRA_INTENT);
            Thread.sleep(100);
        }
        throw new AssertionError("the report opened no viewer");
    }

    /**
     * Fails unless exactly one file with the suffix lies in the public directory's TaxAtHome
     * folder, so a file left by an earlier run breaks the test.
     */
    private static File onlyFile(String directory, String suffix) {
        File[] files = new File(Environment.getExternalStoragePublicDirectory(directory), "TaxAtHome")
                .listFiles((dir, name) -> name.endsWith(suffix));
        assertNotNull(files);
        assertEquals(1, files.length);
        return files[0];
    }

    /**
     * One run with the ZIP asked for (FileProvider keeps its first storage root for the whole
     * JVM, so a second report here would find none).
     */
    @Test
    public void reportPdfAndZip() throws Exception {
        // As on a device, a file that is no image decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Intent view = runReport(true);
        // The viewer opens the zip that MediaStore holds.
        int insert = Integer.parseInt(view.getData().getLastPathSegment()) - 1;
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().get(insert).getContentValues()
                .getAsString(MediaStore.MediaColumns.DISPLAY_NAME).endsWith(".zip"));

        File pdf = onlyFile(Environment.DIRECTORY_DOCUMENTS, ".pdf");
        // Uses the JVM default locale with exactly two decimals, e.g. 100 becomes "100.00" in
        // English. The checks match only if the PDF uses the same separators.
        NumberFormat format = NumberFormat.getInstance();
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        // The laptop's amount for 2021, reduced amount times month factor. The assertion below
        // requires it to be strictly between 0 and the full 1500.
        double afa = entries.get(4).getReducedAmount() * entries.get(4).getMonthFactor(app, 2021);
        try (PDDocument document = PDDocument.load(pdf)) {
            // Collapses line breaks and runs of spaces, so text that the PDF splits over lines
            // still matches.
            String text = new PDFTextStripper().getText(document).replaceAll("\\s+", " ");
            assertTrue(text, text.contains("Steuerbericht 2021"));
            // The descriptions are stored in lower case; the PDF is expected to show them with a
            // capital first letter.
            for (String title : new String[]{"Fachbuch steuerrecht", "Spende rotes kreuz", "Laptop"}) {
                assertTrue(title, text.contains(title));
            }
            assertTrue(text.contains(format.format(45.9) + " €"));
            assertTrue(text.contains(format.format(100) + " €"));
            assertTrue("AfA of the year", afa > 0 && afa < 1500 && text.contains(format.format(afa) + " €"));
            assertTrue("Arbeitsmittel in the summary", text.contains("719 Werbungskosten - Arbeitsmittel"));
            assertTrue("Familienbonus Plus", text.contains("Familienbonus Plus Ja"));
            assertTrue("maintenance", text.contains(app.getString(at.app.aas.taxAtHome.R.string.xml_unterhalt_txt) + " Ja"));
            int images = 0;
            // Counts the image XObjects named in every page's resources.
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                for (COSName name : document.getPage(i).getResources().getXObjectNames()) images++;
            }
            // The JPEG and the PDF receipt's page add one each; the undecodable receipt adds none.
            assertEquals("the receipt image and the PDF receipt's page embedded", 2, images);
        }

        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(onlyFile(Environment.DIRECTORY_DOWNLOADS, ".zip"))) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) names.add(e.nextElement().getName());
        }
        // Sorting makes the check independent of the order of the ZIP entries; the expected list
        // must itself be in String order.
        Collections.sort(names);
        // The CSV, the PDF and the upload text file share the PDF's base name.
        String base = pdf.getName().replace(".pdf", "");
        // All three receipts are copied under their own names, including the one that does not
        // decode.
        assertEquals(Arrays.asList(base + ".csv", base + ".pdf", base + "_FON_XML_UPLOAD.txt", receipt.getName(), "receipt_2.jpg", "rechnung.pdf"), names);
    }

    private String exportXml(int year, List<TaxEntry> yearEntries) throws Exception {
        TaxReturnBuilder builder = new TaxReturnBuilder(app, yearEntries, new TaxData(app, year, 0), true, "L1_" + year + ".txt");
        // The builder has written its file by the time getOutputPath is called; the file is read
        // back as UTF-8.
        return new String(Files.readAllBytes(new File(builder.getOutputPath()).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * From 2017 Kirchenbeitrag is no longer claimed and "Sonstige" moves to KZ 280; ergonomic
     * furniture is part of KZ 719 before 2021 and has its own KZ 169 from then on.
     */
    @Test
    public void xmlHoldsTheCodesOfItsYear() throws Exception {
        // All claims are dated 2017, yet the 2021 export below gives 2021 codes, so the year
        // passed to the export chooses the codes.
        List<TaxEntry> claims = Arrays.asList(
                new TaxEntry(11, "/KeinBeleg", "kirche", "01.02.2017", "Sonderausgaben - Kirchenbeitrag", 120, 0, 1, false, ""),
                new TaxEntry(12, "/KeinBeleg", "nachkauf", "01.02.2017", "Sonderausgaben - Sonstige", 200, 0, 1, false, ""),
                new TaxEntry(13, "/KeinBeleg", "maus", "01.02.2017", "Werbungskosten - Arbeitsmittel", 300, 0, 1, false, ""),
                new TaxEntry(14, "/KeinBeleg", "stuhl", "01.02.2017", "Werbungskosten - Ergonomische Möbel", 100, 0, 1, false, ""));

        String xml2017 = exportXml(2017, claims);
        assertTrue(xml2017, xml2017.contains("<PAKET_NR>2017</PAKET_NR>"));
        assertTrue(xml2017.contains("<KZ280 type=\"kz\">200.00</KZ280>"));
        // Arbeitsmittel 300 plus ergonomic furniture 100 gives 400 in KZ 719 for 2017.
        assertTrue(xml2017.contains("<KZ719 type=\"kz\">400.00</KZ719>"));
        assertFalse(xml2017.contains("KZ458"));
        assertFalse(xml2017.contains("KZ169"));

        String xml2021 = exportXml(2021, claims);
        assertTrue(xml2021, xml2021.contains("<PAKET_NR>2021</PAKET_NR>"));
        assertTrue(xml2021.contains("<KUNDENINFO>Arbeitnehmerveranlagung 2021</KUNDENINFO>"));
        // In 2021 the same two claims are split: 300 in KZ 719, followed directly by 100 in KZ
        // 169.
        assertTrue(xml2021.contains("<KZ719 type=\"kz\">300.00</KZ719><KZ169 type=\"kz\">100.00</KZ169>"));
        assertTrue(xml2021.contains("<KZ280 type=\"kz\">200.00</KZ280>"));
    }
}
