/*
 * Drives the entry editor under Robolectric. Saving must finish it with result code 14 for a new
 * entry or 13 for an edited one and return the entry in item_info. Text recognition of a drawn
 * camera photo or a shared PDF must fill the amount and date fields. A receipt must survive
 * rotation as one entry, a car trip is priced from two odometer readings, and the home-screen
 * widget opens the editor. Receipts are drawn with AWT or PDFBox into the public folders, which
 * are first placed inside external storage so FileProvider can hand out their URIs.
 */
package at.app.aas.taxAtHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import app.tax.TaxEntry;
import at.app.aas.taxAtHome.debug.AdItemAppWidget;
import report.ItemRepository;
import report.ReportGenerator;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class DetailsItemActivityTest {

    /**
     * The application context is used for repositories, preferences and resources in every test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private DetailsItemActivity start(Intent intent) {
        return Robolectric.buildActivity(DetailsItemActivity.class, intent).setup().get();
    }

    private static Intent editor() {
        return new Intent(RuntimeEnvironment.getApplication(), DetailsItemActivity.class);
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Every save must finish the activity with the expected result code; the returned entry is
     * read back from the result intent.
     */
    private static TaxEntry save(DetailsItemActivity activity, int expectedResult) {
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertTrue(activity.isFinishing());
        assertEquals(expectedResult, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getParcelableExtra("item_info");
    }

    @Test
    public void newEntryIsStoredAndReturnedAs14WithProductAmount() {
        DetailsItemActivity activity = start(editor());
        type(activity, R.id.subject, "Drucker");
        // The amount field takes an arithmetic expression: 12*3 is stored as 36.0.
        type(activity, R.id.value, "12*3");

        TaxEntry entry = save(activity, 14);

        assertEquals(36.0, entry.getTotalAmount(), 1e-9);
        // With no category passed in, the saved entry ends up in Werbungskosten - Arbeitsmittel.
        assertEquals("Werbungskosten - Arbeitsmittel", entry.getCategoryPath());
        try (ItemRepository repository = new ItemRepository(context)) {
            List<TaxEntry> stored = repository.getAllEntries();
            assertEquals(1, stored.size());
            assertEquals(entry.getId(), stored.get(0).getId());
            assertEquals("Drucker", stored.get(0).getCapitalizedTitle());
            assertEquals(36.0, stored.get(0).getTotalAmount(), 1e-9);
        }
    }

    @Test
    public void editedEntryReturns13() {
        // An entry passed in item_info turns the save into an edit: id 7, category and start date
        // are kept while only the amount changes from 120 to 150.
        TaxEntry brille = new TaxEntry(7, "/KeinBeleg", "Brille", "03.04.2023",
                "Außergewöhnliche Belastungen - Krankheitskosten", 120.0, 0, 0, true, "03.04.2023");
        DetailsItemActivity activity = start(editor().putExtra("item_info", brille));
        type(activity, R.id.value, "150");

        TaxEntry entry = save(activity, 13);

        assertEquals(7, entry.getId());
        assertEquals(150.0, entry.getTotalAmount(), 1e-9);
        assertEquals("Außergewöhnliche Belastungen - Krankheitskosten", entry.getCategoryPath());
        assertEquals("03.04.2023", entry.getStartDate());
    }

    @Test
    public void workEquipmentOverTheLimitGetsItsUsefulLife() {
        // The CATEGORY and NAME extras preset the form; an amount of 1200 in this category must
        // yield a useful life of 3 and make the entry AfA-eligible.
        DetailsItemActivity activity = start(editor()
                .putExtra("CATEGORY", "Werbungskosten - Arbeitsmittel").putExtra("NAME", "Laptop"));
        type(activity, R.id.value, "1200");

        TaxEntry entry = save(activity, 14);

        assertEquals(3, entry.getUsefulLife());
        assertTrue(entry.isAfaEligible(context));
    }

    /**
     * Robolectric puts public folders apart from external storage, and FileProvider caches the
     * roots of the first test statically: make them one and refresh the cache.
     */
    private static void publicFoldersInExternalStorage() throws Exception {
        // Pointing the public-directory root at the external storage directory puts Pictures and
        // Download inside it.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Waits for text recognition to fill the amount, and returns the first receipt's thumbnail. */
    private static ImageView scannedThumbnail(DetailsItemActivity activity) throws InterruptedException {
        TextView value = activity.findViewById(R.id.value);
        // Waits up to 300 × 100 ms (30 seconds) for the value field to fill, idling the main
        // looper so recognition callbacks run; the thumbnail checks follow either way.
        for (int i = 0; i < 300 && value.getText().length() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        RecyclerView thumbnails = activity.findViewById(R.id.rvImages);
        assertEquals(1, thumbnails.getAdapter().getItemCount());
        return thumbnails.getChildAt(0).findViewById(R.id.imageView);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraReceiptWithPrintedTextFillsAmountAndDateAndShowsItsThumbnail() throws Exception {
        publicFoldersInExternalStorage();
        DetailsItemActivity activity = start(editor());
        // The photo holds a date line and an amount with a decimal comma; 12,34 must appear as
        // 12.34, and the date must fill both date fields.
        takePhoto(activity, "Datum 03.04.2023", "Summe EUR 12,34");
        assertNotNull(scannedThumbnail(activity).getDrawable());

        assertEquals("12.34", ((TextView) activity.findViewById(R.id.value)).getText().toString());
        assertEquals("03.04.2023", ((TextView) activity.findViewById(R.id.date)).getText().toString());
        assertEquals("03.04.2023", ((TextView) activity.findViewById(R.id.date_invoice)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pdfSharedFromHomeIsScannedAndItsPageShowsInTheYearsReport() throws Exception {
        publicFoldersInExternalStorage();
        // getUriForFile throws unless the file lies under one of the provider's configured roots,
        // which is why the public folders were moved first.
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "TaxAtHome/rechnung.pdf");
        pdf.getParentFile().mkdirs();
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream text = new PDPageContentStream(document, page)) {
                text.beginText();
                text.setFont(PDType1Font.HELVETICA, 28);
                // A default PDPage is Letter size (612×792 points), so y = 700 puts the line near
                // the top of the page.
                text.newLineAtOffset(40, 700);
                text.showText("Rechnung 12.03.2024 Summe EUR 49,90");
                text.endText();
            }
            document.save(pdf);
        }
        // start_id 2 skips the first-start year choice, so the home screen hands the shared PDF
        // straight to the editor.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("start_id", 2).commit();
        MainActivity home = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "at.app.aas.taxAtHome.fileprovider", pdf))).setup().get();
        // The home screen starts the editor for a result; its intent is replayed here to build the
        // editor.
        DetailsItemActivity activity = start(shadowOf(home).getNextStartedActivityForResult().intent);

        assertNotNull(scannedThumbnail(activity).getDrawable());
        // The expected text is 49.9, the shortest form of the number, not 49.90 as printed on the
        // receipt.
        assertEquals("49.9", ((TextView) activity.findViewById(R.id.value)).getText().toString());
        assertEquals("12.03.2024", ((TextView) activity.findViewById(R.id.date)).getText().toString());

        type(activity, R.id.subject, "Drucker");
        TaxEntry entry = save(activity, 14);
        // A plain activity hosts the report generator for the single entry and year 2024; the loop
        // below watches it for the chooser it starts.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        new ReportGenerator(screen, List.of(entry), 2024, false);
        Intent viewer = null;
        // The editor's storage permission request comes first.
        for (int i = 0; i < 600 && (viewer == null || !Intent.ACTION_CHOOSER.equals(viewer.getAction())); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            viewer = shadowOf(screen).getNextStartedActivity();
        }
        // The chooser wraps the viewing intent in EXTRA_INTENT. Only its last path segment is
        // used, and the report file is looked for in the folder of the receipt, whose path is the
        // entry's name.
        Uri report = viewer.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getData();
        try (PDDocument document = PDDocument.load(new File(new File(entry.getName()).getParent(), report.getLastPathSegment()))) {
            boolean image = false;
            for (PDPage page : document.getPages()) {
                // A page counts as holding the receipt if its resources name any XObject; |= keeps
                // the flag true once any page has one.
                image |= page.getResources().getXObjectNames().iterator().hasNext();
            }
            assertTrue("the receipt's page is in the report", image);
        }
    }

    @Test
    public void receiptAddedBeforeRotationIsOneEntry() throws Exception {
        publicFoldersInExternalStorage();
        ActivityController<DetailsItemActivity> controller = Robolectric.buildActivity(DetailsItemActivity.class, editor()).setup();
        File photo = takePhoto(controller.get(), "Datum 03.04.2023", "Summe EUR 12,34");

        // recreate() destroys and rebuilds the activity as a rotation would; the one thumbnail
        // must survive, and saving must store exactly one entry named after the photo's path.
        controller.recreate();
        DetailsItemActivity activity = controller.get();
        RecyclerView thumbnails = activity.findViewById(R.id.rvImages);
        assertEquals(1, thumbnails.getAdapter().getItemCount());
        type(activity, R.id.subject, "Drucker");
        type(activity, R.id.value, "12");
        TaxEntry entry = save(activity, 14);
        assertEquals(photo.getPath(), entry.getName());
        try (ItemRepository repository = new ItemRepository(context)) {
            List<TaxEntry> stored = repository.getAllEntries();
            assertEquals(1, stored.size());
        }
    }

    /** Takes a photo from the editor's receipt dialog; the camera writes a receipt with these lines. */
    private static File takePhoto(DetailsItemActivity activity, String... lines) throws Exception {
        // detailImageClick opens the receipt dialog, whose cam button starts the capture. The
        // receipt is written under the file name from EXTRA_OUTPUT before RESULT_OK is delivered,
        // so the editor finds the file where the camera would have saved it.
        activity.detailImageClick(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.cam).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "TaxAtHome/" + output.getLastPathSegment());
        writeReceipt(photo, lines);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
        return photo;
    }

    private static void writeReceipt(File file, String... lines) throws Exception {
        file.getParentFile().mkdirs();
        // Each line gets an 80-pixel band with its baseline at 55 + 80·i; two lines make a 600×160
        // image with baselines at 55 and 135.
        BufferedImage image = new BufferedImage(600, 80 * lines.length, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 32));
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 20, 55 + 80 * i);
        }
        g.dispose();
        ImageIO.write(image, "png", file);
    }

    private static void confirmLocation(DetailsItemActivity activity, String tag, String place, String km) {
        // Idling first lets the dialog fragment shown by abfahrt or ankunft attach, so
        // findFragmentByTag finds it.
        shadowOf(Looper.getMainLooper()).idle();
        // The place goes into both the ort and time fields, which is why the saved title shows
        // each place twice.
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        ((EditText) dialog.findViewById(R.id.ort)).setText(place);
        ((EditText) dialog.findViewById(R.id.time)).setText(place);
        ((EditText) dialog.findViewById(R.id.kmstand)).setText(km);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tripWithTwoPlacesCostsRateTimesDistance() {
        DetailsItemActivity activity = start(editor());
        // action_car switches the editor to a trip; abfahrt and ankunft are then called directly
        // with a null view.
        shadowOf(activity).clickMenuItem(R.id.action_car);
        activity.abfahrt(null);
        confirmLocation(activity, "Abfahrtsort", "Wien", "1000");
        activity.ankunft(null);
        confirmLocation(activity, "Ankunftsort", "Graz", "1200");

        // The fahrt integer resource is divided by 100 and multiplied by the 200 km between the
        // readings 1000 and 1200; a resource value of 50 would give 0.5 × 200 = 100.0.
        double expected = context.getResources().getInteger(R.integer.fahrt) / 100. * 200;
        // String.valueOf means the field must show Java's text for the double, such as 100.0.
        assertEquals(String.valueOf(expected), ((TextView) activity.findViewById(R.id.value)).getText().toString());
        type(activity, R.id.subject, "Kundenbesuch");
        TaxEntry entry = save(activity, 14);
        assertEquals("Werbungskosten - Reisekosten", entry.getCategoryPath());
        assertTrue(entry.getCapitalizedTitle().endsWith("Von: Wien, Wien, 1000km; Nach: Graz, Graz, 1200km"));
    }

    @Test
    public void widgetTapStartsTheEditor() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // createWidget inflates the provider's layout. Clicking the Widget view fires its pending
        // intent, which the application's shadow records as a started activity.
        int id = widgets.createWidget(AdItemAppWidget.class, R.layout.ad_item_app_widget);

        widgets.getViewFor(id).findViewById(R.id.Widget).performClick();

        Intent started = shadowOf((android.app.Application) context).getNextStartedActivity();
        assertEquals(DetailsItemActivity.class.getName(), started.getComponent().getClassName());
    }
}
