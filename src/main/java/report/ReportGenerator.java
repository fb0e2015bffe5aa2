/*
 * Builds a yearly tax report as HTML from asset templates and stored entries, renders it to a PDF
 * and opens it in a viewer, optionally bundled into a zip archive. The constructor reads
 * preferences and templates and then starts a worker thread. On that thread generateReport fills
 * either the general template (reportHtml) or, for locale "DE", the DE template (reportHtmlDe). It
 * then adds the detail sections and the receipt appendix, and exportReport writes and shows the
 * result. Filling the template sets categoryNames and categoryNumbers, which the detail and
 * appendix steps read, so that order must hold. The counters categoryIndex, itemIndex and
 * categoryTotal are shared fields that each loop resets.
 */
package report;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import at.app.aas.taxAtHome.R;

import app.tax.CryptoSummary;
import app.tax.TaxData;
import app.tax.TaxEntry;
import app.tax.export.TaxReturnBuilder;
import pdf.PdfExporter;
import calculation.TaxCalculator;
import archive.ZipArchiver;
import util.StringArrays;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An instance is single use: the constructor itself launches the export, so every report needs a
 * new object. The constructor must be called on a thread with a Looper, because it shows a Toast
 * directly.
 */
public class ReportGenerator {
    /**
     * Built in generateReport only for locales other than "DE". writeZip adds its output path to
     * the archive when one is set, so for DE reports it stays null and contributes nothing.
     */
    private TaxReturnBuilder fonExporter = null;

    private static final String TAG = "ReportGenerator";
    private final Context context;
    private final Context localeContext;
    private final List<TaxEntry> items;
    private final int year;
    /**
     * Set by initPaths to the documents folder plus pdfFileName. The zip, CSV and FON file names
     * are all derived from it by swapping the ".pdf" suffix.
     */
    private String pdfPath;
    private final boolean zipRequested;
    private final ItemRepository database;
    /**
     * Decoder sample size taken from the preferences, 1 when the value is not a number. It also
     * forms part of the image cache folder name, so copies made at different settings do not
     * overwrite each other.
     */
    private int cameraResolution;
    /**
     * When true, receipt photos and PDF pages are embedded in the appendix; when false, only their
     * paths are printed. generateReport switches it off for the retry after running out of memory.
     */
    private boolean externalizeFiles;

    private final String locale;

    /**
     * Working copies of the two report templates. Each fill step replaces placeholders in one of
     * them and stores the result back, and only the copy that matches the locale is passed to the
     * PDF exporter.
     */
    private String reportHtml;
    private String reportHtmlDe;
    private String pdfTemplate;
    private String imageTemplate;
    private String noImageTemplate;
    private String summaryItemTemplate;
    private String detailSectionTemplate;
    private String detailItemTemplate;
    private String detailItemAfaTemplate;
    private String detailItemFahrtTemplate;
    private String detailCarTemplate;
    private String pdfFileName;
    private String downloadDir;
    private String documentsDir;
    private NumberFormat numberFormat;
    private SimpleDateFormat dateFormat;
    /**
     * Parallel arrays chosen per year by the template fill: index i of the names belongs to index
     * i of the numbers. fillDetailSections reads both and fillAppendix reads the names, so one of
     * the fill methods must run first.
     */
    private String[] categoryNames;
    private String[] categoryNumbers;
    /**
     * Loop state shared between methods and reset at the start of each category or item loop.
     * categoryIndex is 1-based, which is why every array lookup uses categoryIndex - 1.
     */
    private int categoryIndex;
    private int itemIndex;
    private double categoryTotal;
    /**
     * Set in startExport from pdfPath; exportReport uses it for the PDF viewer intent when no zip
     * is requested.
     */
    private File pdfFile;

    public ReportGenerator(Context context, List<TaxEntry> items, int year, boolean zipRequested) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Any stored value other than "DE" follows the general template path, including the
        // default "AT".
        locale = sharedPref.getString("locale", "AT");

        this.context = context;
        // Assets, string arrays and strings are all read through this wrapped context, so they
        // follow the chosen locale rather than the device locale.
        this.localeContext = LocaleContextWrapper.wrap(context, locale);
        this.items = items;
        this.year = year;
        this.zipRequested = zipRequested;
        database = new ItemRepository(context);
        try {
            // A stored "2" gives a sample size of 2; a value such as "abc" throws
            // NumberFormatException, which is caught below and falls back to 1.
            String camRes = sharedPref.getString ("pref_key_camera_resolution", "1");
            Objects.requireNonNull(camRes);
            cameraResolution= Integer.parseInt(camRes);
        }catch (NumberFormatException e){
            Log.i(ReportGenerator.TAG,String.valueOf(e));
            cameraResolution= 1;
        }
        externalizeFiles = sharedPref.getBoolean ("pref_key_externalize_files", true);

        // If any asset fails to open, the remaining reads in this block are skipped and those
        // template fields stay null.
        try {
            reportHtml = readAsset ("report-AT.html");
            // The DE template depends on the year: 2021 and later share one file, 2020 and 2019
            // each have their own, and earlier years use the base file.
            if (this.year >= 2021)
                reportHtmlDe = readAsset ("report-DE-2021.html");
            else if (this.year == 2020)
                reportHtmlDe = readAsset ("report-DE-2020.html");
            else if (this.year == 2019)
                reportHtmlDe = readAsset ("report-DE-2019.html");
            else
                reportHtmlDe = readAsset ("report-DE.html");
            pdfTemplate = readAsset ("pdf.html");
            imageTemplate = readAsset ("image.html");
            noImageTemplate = readAsset ("no_image.html");
            summaryItemTemplate = readAsset ("summary_item.html");
            detailSectionTemplate = readAsset ("detail_section.html");
            detailItemTemplate = readAsset ("detail_item.html");
            detailItemAfaTemplate = readAsset ("detail_item_afa.html");
            detailItemFahrtTemplate = readAsset ("detail_item_fahrt.html");
            detailCarTemplate = readAsset("detail_car.html");
        } catch (IOException e) {
            e.printStackTrace ();
        }
        // initFormats must run before initPaths because the file name uses dateFormat. startExport
        // comes last because it needs the paths and starts the thread that reads every field set
        // above.
        initFormats();
        initPaths();
        startExport();
    }

    /**
     * Builds summary rows for one section from a pair of parallel resource arrays: kzArray holds
     * the row numbers and categoryArray the category names. Besides a row per category with a
     * positive sum, it derives two rows from the running income and expense totals. Those derived
     * rows depend on the order of names in categoryArray.
     */
    private StringBuilder buildSummarySection(final int kzArray, final int categoryArray, final List<TaxEntry> items) {
        StringBuilder summaryItemsS = new StringBuilder();
        double einnahmen = 0.0;
        double ausgaben = 0.0;
        String[] categoryNumberArray = localeContext.getResources().getStringArray(kzArray);
        String[] categoryNameArray = localeContext.getResources().getStringArray(categoryArray);

        int j = 0;
        for (String category :  categoryNameArray) {
            double summarySum = 0.0;
            for (TaxEntry item : items) {
                // The match is a substring test on the category path, so one item can count toward
                // every category whose name its path contains.
                if (item.getCategoryPath().contains(category))
                    if (item.isAfaEligible(localeContext))
                        if (item.getRemainingShare(localeContext, year) > -0.00001)
                            summarySum += item.getReducedAmount() * item.getMonthFactor(localeContext, year);
                        else
                            summarySum += 0.0; // keine AfA mehr
                    else
                        summarySum += item.getReducedAmount();
            }

            // Income categories must come before the two derived rows in the array, since those
            // rows read the totals gathered so far. Example: income 1000 and expenses 300 give a
            // comparison row of 60 (6 percent of 1000) and a profit row of 700.
            if (category.contains("Einnahmen"))
                einnahmen += summarySum;
            else if (category.contains("Vergleichsrechnung")) {
                if (einnahmen > 0) // nur wenn einnahmen
                    summaryItemsS.append(summaryItemTemplate
                            .replace("#SUMKNNZ#", categoryNumberArray[j].replace("KZ ", ""))
                            .replace("#SUMITEM_DESC#", category)
                            .replace("#SUMPRICE#", formatPrice(einnahmen * 0.06))
                    );
            } else if (category.contains("Gewinn oder Verlust")) {
                if (einnahmen > 0 && ausgaben >= 0) // nur wenn einnahmen und werbungskosten
                    summaryItemsS.append(summaryItemTemplate
                            .replace("#SUMKNNZ#", categoryNumberArray[j].replace("KZ ", ""))
                            .replace("#SUMITEM_DESC#", category)
                            .replace("#SUMPRICE#", formatPrice(einnahmen - ausgaben))
                    );
            } else
                ausgaben += summarySum;
            // This runs for every category, including income and the two derived ones. A category
            // with a positive sum therefore gets its own row in addition to any derived row.
            if (summarySum > 0) {
                summaryItemsS.append(summaryItemTemplate
                        .replace("#SUMKNNZ#", categoryNumberArray[j].replace("KZ ", ""))
                        .replace("#SUMITEM_DESC#", category)
                        .replace("#SUMPRICE#", formatPrice(summarySum))
                );
            }
            // j keeps the number array aligned with the name being processed, so both arrays need
            // the same length and order.
            j++;
        }
        return summaryItemsS;
    }

    /**
     * Emits seven rows, one per crypto field, and only when the stored summary for the year is
     * enabled; otherwise the result is empty. Each field is parsed with Double.parseDouble, so it
     * must hold a plain number such as "12.5".
     */
    private StringBuilder buildCryptoSummary() {
        CryptoSummary cryptoSummary;
        StringBuilder kapitalItemsS = new StringBuilder();
        cryptoSummary = database.getCryptoSummary(year);
        if (cryptoSummary.isEnabled())
        {
            kapitalItemsS.append(summaryItemTemplate
                    .replace("#SUMKNNZ#", getString (R.string.zeile_krypto_1))
                    .replace("#SUMITEM_DESC#", getString (R.string.name_krypto_1))
                    .replace("#SUMPRICE#", formatPrice(Double.parseDouble(cryptoSummary.getField1()))));
            kapitalItemsS.append(summaryItemTemplate
                    .replace("#SUMKNNZ#", getString (R.string.zeile_krypto_2))
                    .replace("#SUMITEM_DESC#", getString (R.string.name_krypto_2))
                    .replace("#SUMPRICE#", formatPrice(Double.parseDouble(cryptoSummary.getField2()))));
            kapitalItemsS.append(summaryItemTemplate
                    .replace("#SUMKNNZ#", getString (R.string.zeile_krypto_3))
                    .replace("#SUMITEM_DESC#", getString (R.string.name_krypto_3))
                    .replace("#SUMPRICE#", formatPrice(Double.parseDouble(cryptoSummary.getField3()))));
            kapitalItemsS.append(summaryItemTemplate
                    .replace("#SUMKNNZ#", getString (R.string.zeile_krypto_4))
                    .replace("#SUMITEM_DESC#", getString (R.string.name_krypto_4))
                    .replace("#SUMPRICE#", formatPrice(Double.parseDouble(cryptoSummary.getField4()))));
            kapitalItemsS.append(summaryItemTemplate
                    .replace("#SUMKNNZ#", getString (R.string.zeile_krypto_5))
                    .replace("#SUMITEM_DESC#", getString (R.string.name_krypto_5))
                    .replace("#SUMPRICE#", formatPrice(Double.parseDouble(cryptoSummary.getField5()))));
            kapitalItemsS.append(summaryItemTemplate
                    .replace("#SUMKNNZ#", getString (R.string.zeile_krypto_6))
                    .replace("#SUMITEM_DESC#", getString (R.string.name_krypto_6))
                    .replace("#SUMPRICE#", formatPrice(Double.parseDouble(cryptoSummary.getField6()))));
            kapitalItemsS.append(summaryItemTemplate
                    .replace("#SUMKNNZ#", getString (R.string.zeile_krypto_7))
                    .replace("#SUMITEM_DESC#", getString (R.string.name_krypto_7))
                    .replace("#SUMPRICE#", formatPrice(Double.parseDouble(cryptoSummary.getField7()))));
        }
        return kapitalItemsS;
    }

    /**
     * Produces the same rows as buildCryptoSummary, split in two: this half covers fields 1 and 2,
     * and buildCryptoSecondHalf covers fields 3 to 7. The caller reads the summary once and passes
     * it to both, so the two halves come from the same data.
     */
    private StringBuilder buildCryptoFirstHalf(CryptoSummary cryptoSummary) {
        StringBuilder soKryptoItemsS = new StringBuilder();
        if (cryptoSummary.isEnabled())
        {
            soKryptoItemsS.append(summaryItemTemplate
                    .replace("#SUMKNNZ#", getString (R.string.zeile_krypto_1))
                    .replace("#SUMITEM_DESC#", getString (R.string.name_krypto_1))
                    .replace("#SUMPRICE#", formatPrice(Double.parseDouble(cryptoSummary.getField1()))));
            soKryptoItemsS.append(summaryItemTemplate
                    .replace("#SUMKNNZ#", getString (R.string.zeile_krypto_2))
                    .replace("#SUMITEM_DESC#", getString (R.string.name_krypto_2))
                    .replace("#SUMPRICE#", formatPrice(Double.parseDouble(cryptoSummary.getField2()))));
        }
        return soKryptoItemsS;
    }

    /**
     * Returns rows for crypto fields 3 to 7, or an empty builder when the summary is disabled.
     */
    private StringBuilder buildCryptoSecondHalf(CryptoSummary cryptoSummary) {
        StringBuilder keKryptoItemsS = new StringBuilder();
        if (cryptoSummary.isEnabled())
        {
            keKryptoItemsS.append(summaryItemTemplate
                    .replace("#SUMKNNZ#", getString (R.string.zeile_krypto_3))
                    .replace("#SUMITEM_DESC#", getString (R.string.name_krypto_3))
                    .replace("#SUMPRICE#", formatPrice(Double.parseDouble(cryptoSummary.getField3()))));
            keKryptoItemsS.append(summaryItemTemplate
                    .replace("#SUMKNNZ#", getString (R.string.zeile_krypto_4))
                    .replace("#SUMITEM_DESC#", getString (R.string.name_krypto_4))
                    .replace("#SUMPRICE#", formatPrice(Double.parseDouble(cryptoSummary.getField4()))));
            keKryptoItemsS.append(summaryItemTemplate
                    .replace("#SUMKNNZ#", getString (R.string.zeile_krypto_5))
                    .replace("#SUMITEM_DESC#", getString (R.string.name_krypto_5))
                    .replace("#SUMPRICE#", formatPrice(Double.parseDouble(cryptoSummary.getField5()))));
            keKryptoItemsS.append(summaryItemTemplate
                    .replace("#SUMKNNZ#", getString (R.string.zeile_krypto_6))
                    .replace("#SUMITEM_DESC#", getString (R.string.name_krypto_6))
                    .replace("#SUMPRICE#", formatPrice(Double.parseDouble(cryptoSummary.getField6()))));
            keKryptoItemsS.append(summaryItemTemplate
                    .replace("#SUMKNNZ#", getString (R.string.zeile_krypto_7))
                    .replace("#SUMITEM_DESC#", getString (R.string.name_krypto_7))
                    .replace("#SUMPRICE#", formatPrice(Double.parseDouble(cryptoSummary.getField7()))));
            }
        return keKryptoItemsS;
    }

    private void fillAppendix(List<TaxEntry> items) {
        File figureFile;
        StringBuilder imagesS = new StringBuilder();
        String[] categoryNumberArray;

        // The label arrays depend on the year, and years before 2020 use the base array. The
        // labels must line up with categoryNames, because both are indexed by categoryIndex - 1.
        categoryNumberArray = localeContext.getResources().getStringArray (R.array.category_number_all);
        if (year >= 2021)
            categoryNumberArray = localeContext.getResources ().getStringArray (R.array.category_number_all_2021);
        else if (year == 2020)
            categoryNumberArray = localeContext.getResources ().getStringArray (R.array.category_number_all_2020);

        categoryIndex = 1;
        for (String category : categoryNames) {
            itemIndex = 1;
            for (TaxEntry item : items) {
                if (item.getCategoryPath().contains(category)) {
                    String fileName = item.getName();
                    // Items whose name, minus its first character, is "KeinBeleg" have no file.
                    // They are skipped but still use up an item number.
                    if (fileName.substring(1).equals("KeinBeleg"))
                    {
                        itemIndex++;
                        continue;
                    }
                    int fignum = 1;
                    // Several files of one item are joined by ",#!#,", and each gets its own
                    // figure number. For example, the second file of the third item in a category
                    // numbered X is labelled X.3.2.
                    for (String filen : fileName.split(",#!#,")) {
                        if (externalizeFiles) {
                            if (filen.endsWith("pdf")) {
                                try {
                                    // Each page becomes its own 462×660 entry, showing the image
                                    // that the call wrote in Documents/TaxAtHome. If the call
                                    // returns 0, the file adds no entry at all.
                                    int pages = convertPdfToImages(filen);
                                    for (int i = 0; i < pages; i++) {
                                        imagesS.append(
                                                pdfTemplate.replace("#PDF_NAME#", categoryNumberArray[categoryIndex - 1] + "." + itemIndex + "." + fignum + " Seite " + (i + 1) + "/" + pages)
                                                        .replace("#IMAGE#", "<img src=\"file://" + pdfPageImage(new File(filen), i) + "\" width=\"462\" height=\"660\" />")
                                        );
                                        Log.i("Exists Image -- ", filen);
                                    }
                                } catch (IOException e) {
                                    Log.i(TAG + "File Saved", "ErrorPdf");
                                    e.printStackTrace();
                                }

                            } else {
                                // Image branch: only the dimensions are read here, to derive the
                                // display height. The bitmap itself is decoded later in
                                // cacheImageCopy.
                                figureFile = new File(filen);
                                boolean figureExists = figureFile.exists();
                                BitmapFactory.Options mOptions = new BitmapFactory.Options();
                                // Only decode the dimensions of image
                                mOptions.inJustDecodeBounds = true;
                                mOptions.inSampleSize = cameraResolution;
                                float width_pdf = 420;
                                float height_pdf;
                                String imageHtml = imageTemplate.replace("#IMAGE_NAME#", categoryNumberArray[categoryIndex - 1] + "." + itemIndex + "." + fignum);
                                if (figureExists) {
                                    BitmapFactory.decodeFile(figureFile.getPath(), mOptions);
                                    // calculate aspect ratio
                                    if (mOptions.outWidth > 0)
                                        height_pdf = mOptions.outHeight * 420 / mOptions.outWidth;
                                    else
                                        height_pdf = width_pdf;
                                    try {
                                        // On success the page embeds the downsampled JPEG copy. If
                                        // copying fails, filen keeps the original path and that
                                        // file is embedded instead.
                                        filen = cacheImageCopy(figureFile);
                                    } catch (IOException e) {
                                        Log.i(TAG + "File Saved", "ErrorPdf");
                                        Log.e(TAG, String.valueOf(e.getMessage()));
                                    }
                                    imageHtml = imageHtml.replace("#IMAGE#", "<img src=\"file://" + filen + "\" width=\"" + width_pdf + "\" height=\"" + height_pdf + "\" />");
                                } else {
                                    // A missing file is shown as a note with its path, the storage
                                    // root replaced by a display prefix. Example:
                                    // "/storage/emulated/0/DCIM/a.jpg" becomes
                                    // "/HANDYSPEICHER/DCIM/a.jpg".
                                    imageHtml = imageHtml.replace("#IMAGE#", getString(R.string.figure_external) + " " + getString(R.string.pdf_path) + " " + filen.replace("/storage/emulated/0", "/HANDYSPEICHER"));
                                }
                                imagesS.append(imageHtml);
                                Log.i("Exists Image -- ", filen);
                            }
                        } else {
                            // With embedding switched off, every file, image or PDF, becomes a
                            // text note with the path and a hint to change the setting.
                            imagesS.append(noImageTemplate.replace("#IMAGE_NAME#", categoryNumberArray[categoryIndex - 1] + "." + itemIndex + "." + fignum)
                                    .replace("#IMAGE#", getString(R.string.figure_external) + " " + getString(R.string.pdf_path) + " (Fotos im Pdf? - Einstellung ändern)" + filen.replace("/storage/emulated/0", "/HANDYSPEICHER")));
                        }
                        fignum++;
                    }
                    itemIndex++;
                }
            }
            categoryIndex++;
        }

        // For DE the figures built so far are the whole appendix. For other locales the EA
        // categories are walked next and appended to the same builder before the single
        // replacement.
        if (locale.equals("DE")) {
            reportHtmlDe = replacePlaceholder (reportHtmlDe, "#APPENDIX#", imagesS.toString ());
        } else {
            // The EA pass has its own name and number arrays and restarts categoryIndex at 1.
            // Labels therefore come from categoryNumberEA, and items are matched by substring as
            // in the first pass.
            final String [] categoryNumberEA = localeContext.getResources ().getStringArray (R.array.kz_array_EA_PDF);
            categoryIndex=1;
            for (String category : localeContext.getResources ().getStringArray (R.array.spinner_array_EA_PDF)) {
                itemIndex = 1;
                for (TaxEntry item : items) {
                    if (item.getCategoryPath ().contains (category)) {
                        String fileName = item.getName ();
                        if (fileName.substring (1).equals ("KeinBeleg")) {
                            itemIndex++;
                            continue;
                        }
                        int fignum = 1;
                        for (String filen : fileName.split (",#!#,")) {
                            if (externalizeFiles) {
                                if (filen.endsWith ("pdf")) {
                                    try {

                                        int pages = convertPdfToImages (filen);
                                        for (int i = 0; i < pages; i++) {
                                            imagesS.append (
                                                    pdfTemplate.replace ("#PDF_NAME#", categoryNumberEA[categoryIndex - 1] + "." + itemIndex + "." + fignum + " Seite " + (i + 1) + "/" + pages)
                                                            .replace ("#IMAGE#", "<img src=\"file://" + pdfPageImage (new File (filen), i) + "\" width=\"462\" height=\"660\" />")
                                            );
                                            Log.i ("Exists Image -- ", filen);
                                        }
                                    } catch (IOException e) {
                                        Log.i (TAG + "File Saved", "ErrorPdf");
                                        e.printStackTrace ();
                                    }

                                } else {
                                    figureFile = new File (filen);
                                    boolean figureExists = figureFile.exists ();
                                    BitmapFactory.Options mOptions = new BitmapFactory.Options ();
                                    // Only decode the dimensions of image
                                    mOptions.inJustDecodeBounds = true;
                                    mOptions.inSampleSize = cameraResolution;
                                    float width_pdf = 420;
                                    float height_pdf;
                                    String imageHtml = imageTemplate.replace ("#IMAGE_NAME#", categoryNumberEA[categoryIndex - 1] + "." + itemIndex + "." + fignum);
                                    if (figureExists) {
                                        BitmapFactory.decodeFile (figureFile.getPath (), mOptions);
                                        // calculate aspect ratio
                                        if (mOptions.outWidth > 0)
                                            height_pdf = mOptions.outHeight * 420 / mOptions.outWidth;
                                        else
                                            height_pdf = width_pdf;
                                        try {
                                            filen = cacheImageCopy (figureFile);
                                        } catch (IOException e) {
                                            Log.i (TAG + "File Saved", "ErrorPdf");
                                            Log.e (TAG, String.valueOf (e.getMessage ()));
                                        }
                                        imageHtml = imageHtml.replace ("#IMAGE#", "<img src=\"file://" + filen + "\" width=\"" + width_pdf + "\" height=\"" + height_pdf + "\" />");
                                    } else {
                                        imageHtml = imageHtml.replace ("#IMAGE#", getString (R.string.figure_external) + " " + getString (R.string.pdf_path) + " " + filen.replace ("/storage/emulated/0", "/HANDYSPEICHER"));
                                    }
                                    imagesS.append (imageHtml);
                                    Log.i ("Exists Image -- ", filen);
                                }
                            } else {
                                imagesS.append (noImageTemplate.replace ("#IMAGE_NAME#", categoryNumberEA[categoryIndex - 1] + "." + itemIndex + "." + fignum)
                                        .replace ("#IMAGE#", getString (R.string.figure_external) + " " + getString (R.string.pdf_path) + " (Fotos im Pdf? - Einstellung ändern)" + filen.replace ("/storage/emulated/0", "/HANDYSPEICHER")));
                            }
                            fignum++;
                        }
                        itemIndex++;
                    }
                }
                categoryIndex++;
            }
            reportHtml = replacePlaceholder (reportHtml, "#APPENDIX#", imagesS.toString ());
        }
    }

    /**
     * Treats a null bitmap as blank. Otherwise it scans every pixel and returns false at the first
     * one that is not opaque white, so a fully white A4 render at about 595×842 checks roughly
     * half a million pixels.
     */
    private static boolean isBlankBitmap(Bitmap bitmap) {
        if (bitmap == null) return true;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        for (int xi = 0; xi < w; xi++) {
            for (int yi = 0; yi < h; yi++) {
                if (bitmap.getPixel(xi, yi) != Color.WHITE) return false;
            }
        }
        return true;
    }

    /**
     * Upper-cases the first letter after the start or after whitespace and leaves every other
     * character as it is. Non-letters do not reset the flag, so "3d view" becomes "3D View" and
     * "acme phone 5" becomes "Acme Phone 5". Null or empty input is returned unchanged.
     */
    private static String capitalizeWords(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        final char[] arr = str.toCharArray();
        boolean capitalizeNext = true;

        final StringBuilder phrase = new StringBuilder();
        for (final char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }
        return phrase.toString();
    }

    /**
     * Builds one detail section per category with a positive total, each listing its items with
     * amount, date, private share and receipt flag. Journey entries also go into a separate car
     * appendix. For DE the sections use the general categories. Other locales add an EA pass whose
     * items are matched by substring, and both results go into the general template.
     */
    private void fillDetailSections(List<TaxEntry> items) {
        StringBuilder detailS = new StringBuilder();
        StringBuilder carItemS = new StringBuilder();
        String[] categoryNumberArray;

        categoryNumberArray = localeContext.getResources().getStringArray (R.array.category_number_all);
        if (year >= 2021)
            categoryNumberArray = localeContext.getResources ().getStringArray (R.array.category_number_all_2021);
        else if (year == 2020)
            categoryNumberArray = localeContext.getResources ().getStringArray (R.array.category_number_all_2020);

        categoryIndex = 1;
        for (String categoryName : categoryNames) {
            StringBuilder detailItemS = new StringBuilder();
            categoryTotal = 0.0;
            itemIndex = 1;
            for (TaxEntry item : items) {
                // The match here is exact equality, unlike the substring match in the summary and
                // appendix loops.
                if (categoryName.equals(item.getCategoryPath()))
                {
                    double amount = item.getTotalAmount();
                    double remainingValue = 0.0;
                    String detailItemTemplate2;

                    // For depreciable items the displayed amount is this year's share and
                    // remainingValue is the value still to be written off. DE uses the pro-rata
                    // factor and remaining share; other locales use the month factor.
                    if (item.isAfaEligible(localeContext)) {
                        if (locale.equals("DE")) {
                            amount = item.getReducedAmount() * item.getProrataFactor(localeContext, year);
                            remainingValue = item.getAmount() * item.getProrataRemainingShare(localeContext, year);
                        }else {
                            amount = item.getReducedAmount() * item.getMonthFactor(localeContext, year);
                            remainingValue = item.getAmount() * item.getRemainingShare(localeContext, year);
                        }
                        // With a private share strictly between 0 and 100, the gross amount is
                        // shown in brackets before the deductible one. Example: amount 70 at 30
                        // percent shows (100.00) 70.00, since 70*100/70 = 100.
                        if (item.getPercent() > 0 && item.getPercent() < 100)
                            detailItemTemplate2 = detailItemAfaTemplate
                                    .replace("#AFA#", String.format("(%s) %s", formatPrice((amount*100)/(100-item.getPercent())), formatPrice(amount)))
                                    .replace("#PRICE#", formatPrice(item.getTotalAmount()))
                                    .replace("#NUTZEN#", String.valueOf(item.getUsefulLife()))
                                    .replace("#RESTWERT#", formatPrice(remainingValue));
                        else
                            detailItemTemplate2 = detailItemAfaTemplate
                                    .replace("#AFA#", formatPrice(amount))
                                    .replace("#PRICE#", formatPrice(item.getTotalAmount()))
                                    .replace("#NUTZEN#", String.valueOf(item.getUsefulLife()))
                                    .replace("#RESTWERT#", formatPrice(remainingValue));
                    } else {
                        detailItemTemplate2 = detailItemTemplate;
                        // A title containing both "Von: " and "Nach: " is treated as a journey.
                        // Only a title that splits on ";" into exactly four parts (description,
                        // means of travel, from, to) uses the journey template; any other count
                        // falls back to the plain template.
                        if (item.getCapitalizedTitle().contains("Von: ") && item.getCapitalizedTitle().contains("Nach: ")) {
                            String[] fahrtParts = item.getCapitalizedTitle ().split (";");
                            if (fahrtParts.length == 4) {
                                if (item.getPercent() > 0 && item.getPercent() < 100) {
                                    detailItemTemplate2 = detailItemFahrtTemplate
                                            .replace("#PRICE#", String.format("(%s) %s", formatPrice(amount), formatPrice(item.getReducedAmount())));
                                    // From here on the reduced amount is what enters the category
                                    // total, while the row shows both values.
                                    amount = item.getReducedAmount();
                                }else {
                                    detailItemTemplate2 = detailItemFahrtTemplate
                                            .replace("#PRICE#", formatPrice(amount));
                                }
                                // #ITEM_DESC# is filled here with the first part, so the later
                                // replacement with the full title finds nothing left in journey
                                // rows.
                                detailItemTemplate2 = detailItemTemplate2
                                        .replace("#ITEM_DESC#", fahrtParts[0].trim())
                                        .replace("#FAHRTMITTEL#", fahrtParts[1].trim())
                                        .replace("#VON#", fahrtParts[2].trim())
                                        .replace("#NACH#", fahrtParts[3].trim());
                                // Adds a car appendix row with the label prefixes stripped.
                                // Example: "Trip; Fahrtmittel: Auto; Von: A; Nach: B" gives the
                                // values Auto, A and B.
                                carItemS.append(detailCarTemplate
                                        .replace("#FAHRTMITTEL#", fahrtParts[1].trim().replace("Fahrtmittel: ",""))
                                        .replace("#VON#", fahrtParts[2].trim().replace("Von: ",""))
                                        .replace("#NACH#", fahrtParts[3].trim().replace("Nach: ","")));
                            }else {
                                if (item.getPercent() > 0 && item.getPercent() < 100) {
                                    detailItemTemplate2 = detailItemTemplate
                                            .replace("#PRICE#", String.format("(%s) %s", formatPrice(amount), formatPrice(item.getReducedAmount())));
                                    amount = item.getReducedAmount();
                                } else {
                                    detailItemTemplate2 = detailItemTemplate
                                            .replace("#PRICE#", formatPrice(amount));
                                }
                            }
                        }
                        else {
                            if (item.getPercent() > 0 && item.getPercent() < 100) {
                                detailItemTemplate2 = detailItemTemplate
                                        .replace("#PRICE#", String.format("(%s) %s", formatPrice(amount), formatPrice(item.getReducedAmount())));
                                amount = item.getReducedAmount();
                            }else {
                                detailItemTemplate2 = detailItemTemplate
                                        .replace("#PRICE#", formatPrice(amount));
                            }
                        }
                    }
                    // The receipt column is "no" for entries without a file and "yes" otherwise,
                    // using the same name test as the appendix.
                    if (item.getName().substring(1).equals("KeinBeleg"))
                    {
                        detailItemTemplate2 = detailItemTemplate2
                                .replace("#BLG#", getString(R.string.pdf_no));
                    }
                    else {
                        detailItemTemplate2 = detailItemTemplate2
                                .replace("#BLG#", getString(R.string.pdf_yes));
                    }
                    detailItemTemplate2 = detailItemTemplate2
                            .replace("#NAME#", categoryNumberArray[categoryIndex - 1] + "." + itemIndex)
                            .replace("#ITEM_DESC#", item.getCapitalizedTitle())
                            .replace("#DATE#", item.getStartDate())
                            .replace("#PRIV#", item.getPercentText());

                    // Non-depreciable items keep remainingValue at 0 and always pass. A
                    // depreciable item with a negative remaining value is left out entirely: no
                    // row, no amount added and no item number used.
                    if (remainingValue > -0.00001) {
                        detailItemS.append(detailItemTemplate2);
                        categoryTotal += amount;
                        itemIndex++;
                    }
                }
            }
            // A category with nothing deductible produces no section. In the number cell, every
            // occurrence of "169" gets a note appended.
            if (categoryTotal > 0)
                detailS.append(
                        detailSectionTemplate
                                .replace("#NAME_CATEGORY#", categoryName)
                                .replace("#KNNZ#", categoryNumbers[categoryIndex - 1].replace ("169","169 (vor 2021 Teil von 719 Arbeitsmittel)"))
                                .replace("#TOTAL_AMOUNT#", formatPrice(categoryTotal))
                                .replace("#DETAILITEMS#", detailItemS.toString ())
                );
            categoryIndex++;
        }
        // For DE the car rows come only from the general pass. Other locales place the same car
        // rows after the EA pass, which adds none of its own.
        if (locale.equals("DE")) {
            reportHtmlDe = replacePlaceholder (reportHtmlDe, "#DETAIL_SECTION#", detailS.toString ());
            reportHtmlDe = replacePlaceholder (reportHtmlDe, "#APPENDIX_CAR#", carItemS.toString ());
        } else {
            // EA pass: same row logic without journey handling, with numbers taken from the EA
            // number array.
            final String [] categoryNumberEA = localeContext.getResources ().getStringArray (R.array.kz_array_EA_PDF);
            categoryIndex = 1;
            for (String categoryName : localeContext.getResources ().getStringArray (R.array.spinner_array_EA_PDF)) {
                StringBuilder detailItemS = new StringBuilder ();
                categoryTotal = 0.0;
                itemIndex = 1;
                for (TaxEntry item : items) {
                    if (item.getCategoryPath ().contains (categoryName)) {
                        double amount = item.getTotalAmount ();
                        double remainingValue = 0.0;
                        String detailItemTemplate2;

                        if (item.isAfaEligible (localeContext)) {
                            if (locale.equals ("DE")) {
                                amount = item.getReducedAmount () * item.getProrataFactor (localeContext, year);
                                remainingValue = item.getAmount () * item.getProrataRemainingShare (localeContext, year);
                            } else {
                                amount = item.getReducedAmount () * item.getMonthFactor (localeContext, year);
                                remainingValue = item.getAmount () * item.getRemainingShare (localeContext, year);
                            }
                            if (item.getPercent () > 0 && item.getPercent () < 100)
                                detailItemTemplate2 = detailItemAfaTemplate
                                        .replace ("#AFA#", String.format ("(%s) %s", formatPrice ((amount * 100) / (100 - item.getPercent ())), formatPrice (amount)))
                                        .replace ("#PRICE#", formatPrice (item.getTotalAmount ()))
                                        .replace ("#NUTZEN#", String.valueOf (item.getUsefulLife ()))
                                        .replace ("#RESTWERT#", formatPrice (remainingValue));
                            else
                                detailItemTemplate2 = detailItemAfaTemplate
                                        .replace ("#AFA#", formatPrice (amount))
                                        .replace ("#PRICE#", formatPrice (item.getTotalAmount ()))
                                        .replace ("#NUTZEN#", String.valueOf (item.getUsefulLife ()))
                                        .replace ("#RESTWERT#", formatPrice (remainingValue));
                        } else {
                            detailItemTemplate2 = detailItemTemplate;
                            if (item.getPercent () > 0 && item.getPercent () < 100) {
                                detailItemTemplate2 = detailItemTemplate
                                        .replace ("#PRICE#", String.format ("(%s) %s", formatPrice (amount), formatPrice (item.getReducedAmount ())));
                                amount = item.getReducedAmount ();
                            } else {
                                detailItemTemplate2 = detailItemTemplate
                                        .replace ("#PRICE#", formatPrice (amount));
                            }
                        }
                        if (item.getName ().substring (1).equals ("KeinBeleg")) {
                            detailItemTemplate2 = detailItemTemplate2
                                    .replace ("#BLG#", getString (R.string.pdf_no));
                        } else {
                            detailItemTemplate2 = detailItemTemplate2
                                    .replace ("#BLG#", getString (R.string.pdf_yes));
                        }
                        detailItemTemplate2 = detailItemTemplate2
                                .replace ("#NAME#", categoryNumberEA[categoryIndex - 1] + "." + itemIndex)
                                .replace ("#ITEM_DESC#", item.getCapitalizedTitle ())
                                .replace ("#DATE#", item.getStartDate ())
                                .replace ("#PRIV#", item.getPercentText ());

                        if (remainingValue > -0.00001) {
                            detailItemS.append (detailItemTemplate2);
                            categoryTotal += amount;
                            itemIndex++;
                        }
                    }
                }
                if (categoryTotal > 0)
                    detailS.append (
                            detailSectionTemplate
                                    .replace ("#NAME_CATEGORY#", categoryName)
                                    .replace ("#KNNZ#", categoryNumberEA[categoryIndex - 1])
                                    .replace ("#TOTAL_AMOUNT#", formatPrice (categoryTotal))
                                    .replace ("#DETAILITEMS#", detailItemS.toString ())
                    );
                categoryIndex++;
            }
            reportHtml = replacePlaceholder (reportHtml, "#APPENDIX_CAR#", carItemS.toString ());
            reportHtml = replacePlaceholder (reportHtml, "#DETAIL_SECTION#", detailS.toString ());
        }
    }

    /**
     * Turns a category number into "<first three chars> Zeile <line>". The line is read just after
     * the first occurrence of lineCode: two characters, or five when the number contains an en
     * dash. Example: "Anl M47" with "M" gives "Anl Zeile 47", and "Anl M47–49" gives "Anl Zeile
     * 47–49".
     */
    private String formatLineReference(final String categoryNumber, final String lineCode) {
        int code = categoryNumber.indexOf(lineCode);

        if (categoryNumber.contains("–")) {
            return categoryNumber.substring(0, 3) + " Zeile " + categoryNumber.substring(code + 1, code + 6);
        } else
            return categoryNumber.substring(0, 3) + " Zeile " + categoryNumber.substring(code + 1, code + 3);
    }

    /**
     * The test is case-sensitive, so the manufacturer is not repeated when the model already
     * begins with it. Example: manufacturer "acme" with model "acme x1" gives "Acme X1", and with
     * model "X1" it gives "Acme X1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalizeWords(model);
        } else {
            return capitalizeWords(manufacturer) + " " + model;
        }
    }

    /**
     * Runs on the worker thread started by startExport. The template fill must come first because
     * it sets the category arrays that the detail and appendix steps read. The PDF is exported
     * only after all placeholders are filled.
     */
    private void generateReport(List<TaxEntry> items, final AtomicBoolean error) {
        if (locale.equals("DE")) {
            fillDeTemplate (items);
        } else {
            fillGeneralTemplate (items);
            TaxData taxData = database.loadYear(year, context);
            // The FON file name is the PDF name with ".pdf" replaced, e.g.
            // "Steuerbericht_2022_x.pdf" becomes "Steuerbericht_2022_x_FON_XML_UPLOAD.txt".
            fonExporter = new TaxReturnBuilder(context, items, taxData, true, pdfFileName.replace(".pdf","_FON_XML_UPLOAD.txt"));
        }
        fillDetailSections (items);
        try {
            fillAppendix(items);
        } catch (final OutOfMemoryError oome){
            externalizeFiles=false;
            fillAppendix(items);
            error.set(true);
        }
        exportReport (zipRequested);
    }

    /**
     * Example: year 2022 and a date formatted as "x" give "Steuerbericht_2022_x.pdf" in the app
     * folder under the public Documents directory.
     */
    private void initPaths () {
        String date = dateFormat.format (new Date ());
        documentsDir = Environment.getExternalStoragePublicDirectory (
                Environment.DIRECTORY_DOCUMENTS) + File.separator + "TaxAtHome" + File.separator;
        downloadDir = Environment.getExternalStoragePublicDirectory (
                Environment.DIRECTORY_DOWNLOADS) + File.separator + "TaxAtHome" + File.separator;
        pdfFileName = String.format ("Steuerbericht_%s_%s.pdf", year, date);
        pdfPath = documentsDir + pdfFileName;
    }

    /**
     * Recomputes the paths, creates the documents folder when needed and shows the start toast.
     * The actual work then moves to a background thread, so the caller returns at once.
     */
    private void startExport () {
        initPaths();
        pdfFile = new File (pdfPath);
        File documentsFolder = new File (documentsDir);
        if (!documentsFolder.exists ()) {
            documentsFolder.mkdirs ();
        }
        // generate report
        Toast.makeText (localeContext, "Die PDF-File/ZIP-File wird erstellt findest du im Documents/TaxAtHome" +
                " oder Downloads folder!", Toast.LENGTH_SHORT).show ();
        final AtomicBoolean error = new AtomicBoolean(false);
        // All report building, PDF export and viewer launch run on this thread. Toasts from it go
        // through showToast, which posts them to the main looper.
        new Thread (() -> {
            generateReport (items,error);
            if (error.get())
                showToast("Es wurden keine Grafiken zum PDF-Bericht hinzugefügt! (zu wenig RAM, reduziere die Auflösung deiner Bilder in den Einstellungen von Tax@Home.)", Toast.LENGTH_LONG);
        }).start ();
    }

    /**
     * readLine drops the line breaks, so a template is joined into one line. Example: the lines
     * "<p>a" and "b</p>" become "<p>ab</p>".
     */
    private String readAsset (String name) throws IOException {
        StringBuilder sb = new StringBuilder ();
        InputStream inputStream = localeContext.getAssets ().open (name);
        BufferedReader reader = new BufferedReader (new InputStreamReader (inputStream, StandardCharsets.UTF_8));
        String tmp;
        while ((tmp = reader.readLine ()) != null) sb.append (tmp);
        reader.close ();
        return sb.toString ();
    }

    @SuppressLint("SimpleDateFormat")
    private void initFormats () {
        numberFormat = NumberFormat.getInstance (Locale.getDefault ());
        numberFormat.setMaximumFractionDigits (2);
        numberFormat.setMinimumFractionDigits (2);
        dateFormat = new SimpleDateFormat (getString (R.string.pdf_name));
    }

    /**
     * Fills the general template: header texts, footer, personal specials, the summary of
     * deductible categories, four tax estimates and the extra section summaries. It also sets
     * categoryNames and categoryNumbers for the year, with category numbers renamed by the merge
     * mappings, and fillDetailSections reads those arrays afterwards.
     */
    private void fillGeneralTemplate (List<TaxEntry> items) {
        reportHtml = replacePlaceholder (reportHtml, "#YEAR#", String.valueOf (this.year));
        reportHtml = replacePlaceholder (reportHtml, "#ANLESER#", getString (R.string.pdf_general_msg));
        // The income type picks the how-to text. Types 2 and 1 have their own texts, and for type
        // 1 the following year is inserted into the text.
        int jobType = database.getIncomeType();

        if(jobType == 2) {
            reportHtml = replacePlaceholder (reportHtml, "#HOWTO#", getString (R.string.pdf_general_howto_selbstständig));
        } else if(jobType == 1) {
            reportHtml = replacePlaceholder (reportHtml, "#HOWTO#", String.format(getString (R.string.pdf_general_howto_nebenjob_leistungen), year + 1));
        } else{
            reportHtml = replacePlaceholder (reportHtml, "#HOWTO#", getString (R.string.pdf_general_howto));
        }

        String deviceVersionInfo;
        String deviceInfo = this.getDeviceName();
        deviceVersionInfo = deviceInfo + ", " + this.getAndroidVersion();
        deviceVersionInfo += ", " + String.format(this.getString(R.string.version), 303);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(localeContext.getString(R.string.pdf_date));
        reportHtml = replacePlaceholder(reportHtml, "#AGB#",
                getString(R.string.pdf_footer_agb_title) + "</br>" +
                        getString(R.string.dialog_text_agb_footer).replace("\n", "</br>") + "</br>" +
                        deviceVersionInfo
        );
        reportHtml = replacePlaceholder(reportHtml, "#TAXTEAM#",
                getString(R.string.pdf_footer_contact_context).replace("\n", "</br>") + "</br>" +
                        String.format(getString(R.string.pdf_date_msg), simpleDateFormat.format(new Date()))
        );
        reportHtml = replacePlaceholder(reportHtml, "#DATE#", simpleDateFormat.format(new Date()));

        // This local repository shadows the field for the rest of the method, so the occupation
        // below is read through it.
        ItemRepository database = new ItemRepository(context);
        TaxData taxData = database.loadYear(year, context);

        StringBuilder specialsSb = new StringBuilder();
        // Each set flag adds table rows to the specials block and marks its own placeholder with
        // "Ja" (yes) or a value. The defaults further down fill only the placeholders that are
        // still left.
        if (taxData.isCommuter()) {
            specialsSb.append (String.format ("<tr class=\"details\"><td style=\"font-weight:bold;\" > %s </td><td  style=\"text-align:right;\"> %s </td></tr>",
                    getString (R.string.xml_PendlerP), formatPrice (taxData.getTravelAmount ())));
            specialsSb.append (String.format ("<tr class=\"details\"><td style=\"font-weight:bold;\" > %s </td><td  style=\"text-align:right;\"> %s </td></tr>",
                    getString (R.string.xml_PendlerE), formatPrice (taxData.getCommuterAmount ())));
            specialsSb.append (String.format ("<tr class=\"details\"><td style=\"font-weight:bold;\" > %s </td><td  style=\"text-align:right;\"> %s </td></tr>",
                    " ", getString (R.string.pdf_table_header_6)));
            reportHtml = replacePlaceholder (reportHtml, "#PENDELN#", "Ja");
        }
        if (taxData.isPension()) {
            specialsSb.append(String.format("<tr class=\"details\"><td style=\"font-weight:bold;\" > %s </td><td  style=\"text-align:right;\"> %s </td></tr>",
                    getString(R.string.xml_pension_txt), "Ja"));
            specialsSb.append(String.format("<tr class=\"details\"><td style=\"font-weight:bold;\" > %s </td><td  style=\"text-align:right;\"> %s </td></tr>",
                    " ", getString(R.string.pdf_table_header_6)));
            reportHtml = replacePlaceholder(reportHtml, "#PENSION#", "Ja");
        }
        if (taxData.isSoleEarner()) {
            specialsSb.append (String.format ("<tr class=\"details\"><td style=\"font-weight:bold;\" > %s </td><td  style=\"text-align:right;\"> %s </td></tr>",
                    getString (R.string.xml_alleinverdiener), "Ja"));
            specialsSb.append (String.format ("<tr class=\"details\"><td style=\"font-weight:bold;\" > %s </td><td  style=\"text-align:right;\"> %s </td></tr>",
                    getString (R.string.xml_caption_anzahl_kinder), taxData.getChildCount ()));
            specialsSb.append (String.format ("<tr class=\"details\"><td style=\"font-weight:bold;\" > %s </td><td  style=\"text-align:right;\"> %s </td></tr>",
                    " ", getString (R.string.pdf_table_header_6)));
            reportHtml = replacePlaceholder (reportHtml, "#AVAB#", "Ja");
            reportHtml = replacePlaceholder (reportHtml, "#KIND#", taxData.getChildCount ());
        }
        if (taxData.isSingleParent()) {
            specialsSb.append(String.format("<tr class=\"details\"><td style=\"font-weight:bold;\" > %s </td><td  style=\"text-align:right;\"> %s </td></tr>",
                    getString(R.string.xml_alleinerzieher), "Ja"));
            specialsSb.append(String.format("<tr class=\"details\"><td style=\"font-weight:bold;\" > %s </td><td  style=\"text-align:right;\"> %s </td></tr>",
                    getString(R.string.xml_caption_anzahl_kinder), taxData.getChildCount()));
            specialsSb.append(String.format("<tr class=\"details\"><td style=\"font-weight:bold;\" > %s </td><td  style=\"text-align:right;\"> %s </td></tr>",
                    " ", getString(R.string.pdf_table_header_6)));
            reportHtml = replacePlaceholder(reportHtml, "#AEAB#", "Ja");
            reportHtml = replacePlaceholder(reportHtml, "#KIND#", taxData.getChildCount());
        }
        if (taxData.hasFamilyBonus()) {
            specialsSb.append(String.format("<tr class=\"details\"><td style=\"font-weight:bold;\" > %s </td><td  style=\"text-align:right;\"> %s </td></tr>",
                    "Familienbonus Plus", "Ja"));
            specialsSb.append(String.format("<tr class=\"details\"><td style=\"font-weight:bold;\" > %s </td><td  style=\"text-align:right;\"> %s </td></tr>",
                    " ", getString(R.string.pdf_table_header_6)));
            reportHtml = replacePlaceholder(reportHtml, "#FB+#", "Ja");
        }
        // Geringverdiener
        if (taxData.isLowEarner()) {
            specialsSb.append (String.format ("<tr class=\"details\"><td style=\"font-weight:bold;\" > %s </td><td  style=\"text-align:right;\"> %s </td></tr>",
                    getString (R.string.xml_geringverdiner_txt), "Ja"));
            reportHtml = replacePlaceholder (reportHtml, "#GERING#", "Weniger als 6.000 Euro");
        }
        // Unterhalt
        if (taxData.hasMaintenance()) {
            specialsSb.append(String.format("<tr class=\"details\"><td style=\"font-weight:bold;\" > %s </td><td  style=\"text-align:right;\"> %s </td></tr>",
                    getString(R.string.xml_unterhalt_txt), "Ja"));
            reportHtml = replacePlaceholder(reportHtml, "#UHAB#", "Ja");
        }

        // This must come after the flag checks: replace swaps every occurrence, so a placeholder
        // already set to "Ja" no longer exists and these defaults only hit the unset ones.
        reportHtml = replacePlaceholder (reportHtml, "#PENSION#", "Nein");
        reportHtml = replacePlaceholder (reportHtml, "#PENDELN#", "Nein");
        reportHtml = replacePlaceholder (reportHtml, "#GERING#", " ");
        reportHtml = replacePlaceholder (reportHtml, "#FB+#", " ");
        reportHtml = replacePlaceholder (reportHtml, "#AVAB#", "");
        reportHtml = replacePlaceholder (reportHtml, "#AEAB#", "");
        reportHtml = replacePlaceholder (reportHtml, "#UHAB#", "");

        reportHtml = replacePlaceholder (reportHtml, "#JOB#", database.getOccupation());
        // Shows "-" only when neither the sole-earner nor the single-parent branch has already put
        // a child count in.
        reportHtml = replacePlaceholder (reportHtml, "#KIND#", "-");
        reportHtml = replacePlaceholder (reportHtml, "#SPECIAL#", specialsSb.toString());

        // Names and numbers are chosen together per year; 2019 and earlier use the base pair. The
        // loop below stores totals by position, so both arrays must have the same length.
        categoryNames = localeContext.getResources().getStringArray(R.array.spinner_array_all);
        categoryIndex = 1;
        categoryNumbers = localeContext.getResources().getStringArray(R.array.category_number_all);
        if (year >= 2021) {
            categoryNumbers = localeContext.getResources().getStringArray(R.array.category_number_all_2021);
            categoryNames = localeContext.getResources().getStringArray(R.array.spinner_array_all_2021);
        }
        else if (year == 2020) {
            categoryNumbers = localeContext.getResources().getStringArray(R.array.category_number_all_2020);
            categoryNames = localeContext.getResources().getStringArray(R.array.spinner_array_all_2020);
        }
        double[] totalAmounts = new double[categoryNumbers.length];

        for (String categoryName : categoryNames) {
            double totalAmount = 0.0;

            for (TaxEntry item : items) {
                if (categoryName.equals(item.getCategoryPath())) {
                    // Same per-item rule as buildSummarySection, but matched by exact category
                    // equality.
                    if (item.isAfaEligible(localeContext))
                        if (item.getRemainingShare(localeContext, year) > -0.00001)
                            totalAmount += item.getReducedAmount() * item.getMonthFactor(localeContext, year);
                        else
                            totalAmount += 0.0; // keine AfA mehr
                    else
                        totalAmount += item.getReducedAmount();
                }
            }

            // Enforce Ergonomics limits
            if (categoryName.contains("Ergonomisch")) {
                if (totalAmount > 150) totalAmount = 150;
            }
            totalAmounts[categoryIndex - 1] = totalAmount;
            categoryIndex += 1;
        }
        // Merge category numbers according to the mapping arrays; the first entry names the target
        if (year < 2021) {
            String[] kz719vor_mapping = localeContext.getResources ().getStringArray (R.array.KZ719vor2021);
            int tmpindex = 0;
            for (int i = 0; i < kz719vor_mapping.length; i++) {
                String[] kz719vor = kz719vor_mapping[i].split (",");
                for (int j = 0; j < categoryNumbers.length; j++) {
                    if (categoryNumbers[j].equals (kz719vor[1])) {
                        if (i == 0) {
                            categoryNumbers[j] = kz719vor[0];
                            tmpindex = j;
                        } else {
                            totalAmounts[tmpindex] += totalAmounts[j];
                            totalAmounts[j] = 0.0;
                        }
                    }
                }
            }
        }
        // This mapping has its columns the other way round: the number is matched against column 0
        // and renamed to column 1.
        if (year >= 2017) {
            String[] kzArray_mapping = localeContext.getResources ().getStringArray (R.array.KZ281ab2017);
            int tmpindex = 0;
            for (int i = 0; i < kzArray_mapping.length; i++) {
                String[] kzArray = kzArray_mapping[i].split (",");
                for (int j = 0; j < categoryNumbers.length; j++) {
                    if (categoryNumbers[j].equals (kzArray[0])) {
                        if (i == 0) {
                            categoryNumbers[j] = kzArray[1];
                            tmpindex = j;
                        } else {
                            totalAmounts[tmpindex] += totalAmounts[j];
                            totalAmounts[j] = 0.0;
                        }
                    }
                }
            }
        } else {
            String[] kzArray_mapping = localeContext.getResources ().getStringArray (R.array.KZ450vor2017);
            int tmpindex = 0;
            for (int i = 0; i < kzArray_mapping.length; i++) {
                String[] kzArray = kzArray_mapping[i].split (",");
                for (int j = 0; j < categoryNumbers.length; j++) {
                    if (categoryNumbers[j].equals (kzArray[1])) {
                        if (i == 0) {
                            categoryNumbers[j] = kzArray[0];
                            tmpindex = j;
                        } else {
                            totalAmounts[tmpindex] += totalAmounts[j];
                            totalAmounts[j] = 0.0;
                        }
                    }
                }
            }
        }
        // Deductible totals are bucketed by category name into three slots (indexes 0, 1 and 2)
        // before the estimate. Zeroed merge sources add nothing because only positive totals are
        // listed.
        double[] calculateAmounts;
        calculateAmounts = new double[] {0.0, 0.0, 0.0}; // WG, SO, AU
        StringBuilder summaryItemsS = new StringBuilder();
        for (int j = 0; j < categoryNumbers.length; j++) {
            if (totalAmounts[j] > 0.0){
                summaryItemsS.append(summaryItemTemplate
                        .replace("#SUMKNNZ#", categoryNumbers[j])
                        .replace("#SUMITEM_DESC#", categoryNames[j])
                        .replace("#SUMPRICE#", formatPrice(totalAmounts[j])));
                // Classification is by substring. "ußergewöhnliche Belastungen" matches whether or
                // not the first letter is capitalised.
                if (categoryNames[j].contains("Werbungskosten"))
                    calculateAmounts[0] += totalAmounts[j];
                else if (categoryNames[j].contains("Sonderausgaben"))
                    calculateAmounts[1] += totalAmounts[j];
                else if (categoryNames[j].contains("ußergewöhnliche Belastungen"))
                    calculateAmounts[2] += totalAmounts[j];
            }
        }
        reportHtml = replacePlaceholder(reportHtml, "#SUMITEMS#", summaryItemsS.toString());
        TaxCalculator calculator = new TaxCalculator();
        // The same buckets and year data are run through the calculator at four fixed income
        // levels, one placeholder each.
        reportHtml = replacePlaceholder(reportHtml, "#30k", formatPrice(calculator.calculate(calculateAmounts, taxData, 30000.0)) );
        reportHtml = replacePlaceholder(reportHtml, "#50k", formatPrice(calculator.calculate(calculateAmounts, taxData, 50000.0)) );
        reportHtml = replacePlaceholder(reportHtml, "#70k", formatPrice(calculator.calculate(calculateAmounts, taxData, 70000.0)) );
        reportHtml = replacePlaceholder(reportHtml, "#90k", formatPrice(calculator.calculate(calculateAmounts, taxData, 90000.0)) );
        // Each section summary reads its own pair of number and name arrays and matches items by
        // substring.
        StringBuilder summarySOItemsS = buildSummarySection(R.array.kz_array_SO_PDF, R.array.spinner_array_SO_PDF, items);
        reportHtml = replacePlaceholder(reportHtml, "#SO_ITEMS#", summarySOItemsS.toString());
        StringBuilder summaryKItemsS = buildSummarySection(R.array.kz_array_K_PDF, R.array.spinner_array_K_PDF, items);
        reportHtml = replacePlaceholder(reportHtml, "#K_ITEMS#", summaryKItemsS.toString());
        StringBuilder summaryGItemsS = buildSummarySection(R.array.kz_array_GEW_PDF, R.array.spinner_array_GEW_PDF, items);
        reportHtml = replacePlaceholder(reportHtml, "#GEW_ITEMS#", summaryGItemsS.toString());
        StringBuilder summaryLItemsS = buildSummarySection(R.array.kz_array_LL_PDF, R.array.spinner_array_LL_PDF, items);
        reportHtml = replacePlaceholder(reportHtml, "#LF_ITEMS#", summaryLItemsS.toString());
        StringBuilder summaryVItemsS = buildSummarySection(R.array.kz_array_VV_PDF, R.array.spinner_array_VV_PDF, items);
        reportHtml = replacePlaceholder(reportHtml, "#VV_ITEMS#", summaryVItemsS.toString());

        StringBuilder kapitalItemsS = buildCryptoSummary();
        reportHtml = replacePlaceholder(reportHtml, "#KAP_ITEMS#", kapitalItemsS.toString());
    }

    /**
     * Fills the DE template: header, footer, one summary block per form line code and the two
     * crypto blocks. It leaves categoryNames set for fillDetailSections, and categoryNumbers as
     * set in the last line-code pass.
     */
    private void fillDeTemplate (List<TaxEntry> items) {
        reportHtmlDe = replacePlaceholder (reportHtmlDe, "#YEAR#", String.valueOf (this.year));
        reportHtmlDe = replacePlaceholder (reportHtmlDe, "#ANLESER#", getString (R.string.pdf_general_msg));
        if(database.getIncomeType() == 2) {
            reportHtmlDe = replacePlaceholder (reportHtmlDe, "#HOWTO#", getString (R.string.pdf_general_howto_selbstständig));
        } else if(database.getIncomeType() == 1) {
            reportHtmlDe = replacePlaceholder (reportHtmlDe, "#HOWTO#", String.format(getString (R.string.pdf_general_howto_nebenjob_leistungen), year + 1));
        } else{
            reportHtmlDe = replacePlaceholder (reportHtmlDe, "#HOWTO#", getString (R.string.pdf_general_howto));
        }
        String deviceVersionInfo;
        String deviceInfo = this.getDeviceName();
        deviceVersionInfo = deviceInfo + ", " + this.getAndroidVersion();
        deviceVersionInfo += ", " + String.format (this.getString (R.string.version), 303);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat (localeContext.getString (R.string.pdf_date));
        reportHtmlDe = replacePlaceholder (reportHtmlDe, "#AGB#",
                getString (R.string.pdf_footer_agb_title) + "</br>" +
                        getString (R.string.dialog_text_agb_footer).replace ("\n", "</br>") + "</br>" +
                        deviceVersionInfo
        );
        reportHtmlDe = replacePlaceholder (reportHtmlDe, "#TAXTEAM#",
                getString (R.string.pdf_footer_contact_context).replace ("\n", "</br>") + "</br>" +
                        String.format (getString (R.string.pdf_date_msg), simpleDateFormat.format (new Date ()))
        );
        reportHtmlDe = replacePlaceholder (reportHtmlDe, "#DATE#", simpleDateFormat.format (new Date ()));

        // Each code builds one block from the same categories. A category appears in a block only
        // if its number string contains that letter.
        List <String> lineCodes = Arrays.asList("M", "A", "H", "S", "V", "K", "N", "L");
        final String [] sonstigeEasyTax = localeContext.getResources ().getStringArray (R.array.what_is_sonstige_easy_tax);
        for (String lineCode : lineCodes) {
            StringBuilder summaryItemsS = new StringBuilder();
            // The arrays are fetched again on every pass so that categoryIndex lines up from 1.
            // For 2019 only the numbers change; the names stay the base list.
            categoryNames = localeContext.getResources().getStringArray(R.array.spinner_array_all);
            categoryIndex = 1;
            categoryNumbers = localeContext.getResources().getStringArray(R.array.category_number_all_pdf);
            if (year >= 2021) {
                categoryNumbers = localeContext.getResources().getStringArray(R.array.category_number_all_pdf_2021);
                categoryNames = localeContext.getResources().getStringArray(R.array.spinner_array_all_2021);
            }
            else if (year == 2020) {
                categoryNumbers = localeContext.getResources().getStringArray(R.array.category_number_all_pdf_2020);
                categoryNames = localeContext.getResources().getStringArray(R.array.spinner_array_all_2020);
            }
            else if (year == 2019)
                categoryNumbers = localeContext.getResources().getStringArray(R.array.category_number_all_pdf_2019);

            for (String categoryName : categoryNames) {
                categoryTotal = 0.0;
                itemIndex = 1;
                for (TaxEntry item : items) {
                    // For line code "L", the "Werbungskosten - Sonstige" category also absorbs
                    // every item whose category is listed in the what_is_sonstige_easy_tax array.
                    if (categoryName.equals (item.getCategoryPath ()) || (lineCode.equals ("L") && categoryName.equals ("Werbungskosten - Sonstige") && StringArrays.contains (sonstigeEasyTax, item.getCategoryPath ()))) {
                        if (item.isAfaEligible (localeContext)) {
                            // DE depreciation uses the pro-rata factor and remaining share; fully
                            // written-off items add nothing.
                            if (item.getProrataRemainingShare (localeContext, year) > -0.00001) {
                                categoryTotal += item.getReducedAmount () * item.getProrataFactor (localeContext, year);
                            }
                        } else {
                            categoryTotal += item.getReducedAmount ();
                        }
                        itemIndex++;
                    }
                }

                String categoryNumber = categoryNumbers[categoryIndex - 1];
                // The letter test is a substring test, so a number containing several code letters
                // can appear in more than one block. The line reference is built by
                // formatLineReference.
                if (categoryTotal > 0 && categoryNumber.contains (lineCode)) {
                    summaryItemsS.append (summaryItemTemplate
                            .replace ("#SUMKNNZ#", formatLineReference (categoryNumber, lineCode))
                            .replace ("#SUMITEM_DESC#", categoryName)
                            .replace ("#SUMPRICE#", formatPrice (categoryTotal))
                    );
                }
                categoryIndex++;
            }
            // An empty block still gets one row saying "Keine Einträge", so the section is never
            // left blank.
            if (summaryItemsS.toString ().isEmpty ()) {
                summaryItemsS.append (summaryItemTemplate
                        .replace ("#SUMKNNZ#", "Keine Einträge")
                        .replace ("#SUMITEM_DESC#", "")
                        .replace ("#SUMPRICE#", "")
                );
            }
            // Each code fills its own placeholder. The "L" block is placed only for years before
            // 2020, so from 2020 on it is built and then dropped.
            switch (lineCode) {
                case "M":
                    reportHtmlDe = replacePlaceholder (reportHtmlDe, "#SUMITEMS#", summaryItemsS.toString ());
                    break;
                case "A":
                    reportHtmlDe = replacePlaceholder (reportHtmlDe, "#SUMITEMS_A#", summaryItemsS.toString ());
                    break;
                case "V":
                    reportHtmlDe = replacePlaceholder (reportHtmlDe, "#V_ITEMS#", summaryItemsS.toString ());
                    break;
                case "N":
                    reportHtmlDe = replacePlaceholder (reportHtmlDe, "#N_ITEMS#", summaryItemsS.toString ());
                    break;
                case "S":
                    reportHtmlDe = replacePlaceholder (reportHtmlDe, "#SUMITEMS_S#", summaryItemsS.toString ());
                    break;
                case "K":
                    reportHtmlDe = replacePlaceholder (reportHtmlDe, "#E_ITEMS#", summaryItemsS.toString ());
                    break;
                case "L":
                    if(year < 2020)
                        reportHtmlDe = replacePlaceholder (reportHtmlDe, "#VER_ITEMS#", summaryItemsS.toString ());
                    break;
                case "H":
                    reportHtmlDe = replacePlaceholder (reportHtmlDe, "#SUMITEMS_H#", summaryItemsS.toString ());
                    break;
            }
        }
        // crypto lines 1-2 go to the SO section, lines 3-7 to the KAP section
        CryptoSummary cryptoSummary = database.getCryptoSummary(year);
        StringBuilder kritemsS = buildCryptoFirstHalf(cryptoSummary);
        reportHtmlDe = replacePlaceholder (reportHtmlDe, "#SO_ITEMS#", kritemsS.toString ());
        StringBuilder kapitalItemsS = buildCryptoSecondHalf(cryptoSummary);
        reportHtmlDe = replacePlaceholder (reportHtmlDe, "#KAP_ITEMS#", kapitalItemsS.toString ());
    }

    /**
     * Starts the PDF export, waits for it, then opens either the zip or the PDF through a chooser.
     * It runs on the worker thread, so any message goes through showToast.
     */
    private void exportReport(boolean zipRequested) {
        PdfExporter pdfExporter = PdfExporter.getInstance ();
        File file = new File (pdfPath);
        if (locale.equals ("DE")) {
            pdfExporter.export(localeContext, reportHtmlDe, file);
        } else {
            pdfExporter.export(localeContext, reportHtml, file);
        }

        // The export file list is collected before the wait. writeZip then adds the CSV, the
        // PDF and the FON file to it.
        ArrayList<String> files = new ArrayList<>();
        if(zipRequested)
            files = database.collectExportFiles(pdfPath,year);

        // The export runs asynchronously; this polls every 50 ms until it is no longer busy, so
        // the PDF exists before it is zipped or opened.
        while (pdfExporter.isBusy()) {
            Log.i("PdfExport", "sleep");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // From Android 10 on, writeZip returns the content URI it created in Downloads. On older
        // versions it returns null, and the archive written next to the PDF is shared by file.
        if (zipRequested) {

            // From API 29 on, the viewer opens the zip that MediaStore holds in Downloads.
            Uri zipUri = writeZip(files);

            Uri intentUri = zipUri;
            File zipFile = new File(pdfPath.replace(".pdf", ".zip"));
            if (zipUri != null) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(zipUri, "application/zip");
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intentUri = FileProvider.getUriForFile(context, "at.app.aas.taxAtHome" + getString(R.string.file_provider_authority), zipFile);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(intentUri, "application/zip");
            } else {
                intent.setDataAndType(Uri.fromFile(zipFile), "application/zip");
            }

            //Gets a list of apps that can handle this intent.
            List<ResolveInfo> info = localeContext.getPackageManager().queryIntentActivities(intent, 0);
            Log.i("Number of App ", String.valueOf(info.size()));
            // If no app accepts the zip type, the intent is retried with the wildcard type so that
            // generic file handlers are offered.
            if (info.size() == 0) {
                if (zipUri == null) intentUri = FileProvider.getUriForFile(context, "at.app.aas.taxAtHome" + getString(R.string.file_provider_authority), zipFile);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(intentUri, "*/*");
            }
            try {
                // If the chooser cannot be launched, the user gets a message pointing to the
                // archive location instead.
                context.startActivity(Intent.createChooser(intent, getString(R.string.view_zip)));
            } catch (ActivityNotFoundException e) {
                showToast("Du hast keine App zum Zip File ansehen. Das Zip file findest du im Download folder!", Toast.LENGTH_SHORT);
            }
        } else {
            Uri intentUri;
            // Same URI rule as for the zip: a FileProvider URI from Android 7 on, a file URI
            // before that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intentUri = FileProvider.getUriForFile(context, "at.app.aas.taxAtHome" + getString(R.string.file_provider_authority), pdfFile);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(intentUri, "application/pdf");
            } else {
                intent.setDataAndType(Uri.fromFile(pdfFile), "application/pdf");
            }
            try {
                context.startActivity(Intent.createChooser(intent, getString(R.string.view_pdf)));
            } catch (ActivityNotFoundException e) {
                showToast(getString(R.string.no_pdf_client), Toast.LENGTH_SHORT);
            }
        }
    }
    /**
     * Adds the CSV (same base name as the PDF), the PDF and, when present, the FON file to the
     * collected list, then writes the archive. It returns a MediaStore URI on Android 10 and
     * later, and null before that or when an output file cannot be opened.
     */
    private Uri writeZip(ArrayList<String> files) {
        files.add(pdfPath.replace(".pdf", ".csv"));
        files.add(pdfPath);
        if(fonExporter != null && fonExporter.getOutputPath() != null) {
            files.add(fonExporter.getOutputPath());
        }
        File zipFile = new File(pdfPath.replace(".pdf", ".zip"));
        ZipArchiver zipArchiver = new ZipArchiver();
        try {
            // On Android 10 and later the archive is inserted into MediaStore under Downloads in
            // the app folder and written through the resolver stream.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = localeContext.getContentResolver();
                ContentValues values = new ContentValues();

                values.put(MediaStore.MediaColumns.DISPLAY_NAME, zipFile.getName());
                values.put(MediaStore.MediaColumns.MIME_TYPE, "application/zip");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + "TaxAtHome" + File.separator);

                Uri uri = resolver.insert(MediaStore.Files.getContentUri("external"), values);

                zipArchiver.writeZipStream(files, resolver.openOutputStream(uri));
                return uri;
            } else {
                // Before Android 10 the archive is written to disk next to the PDF, e.g. "x.pdf"
                // becomes "x.zip" in the documents folder.
                zipArchiver.writeZipFile(files, pdfPath.replace(".pdf", ".zip"));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The report is written on a worker thread, so its toasts are posted to the main looper.
     */
    private void showToast(final String text, final int duration) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(localeContext, text, duration).show());
    }

    /**
     * Example result: "Android SDK: 33 (13)".
     */
    public String getAndroidVersion() {
        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;
        return "Android SDK: " + sdkVersion + " (" + release +")";
    }

    /**
     * Returns the path of a downsampled JPEG copy of the image, creating it on first use. The copy
     * lives in a folder named after cameraResolution, so each setting has its own copies.
     */
    public String cacheImageCopy(File figureFile) throws IOException {
        String cacheDir = Environment.getExternalStoragePublicDirectory (
                Environment.DIRECTORY_PICTURES) + File.separator + "TaxAtHome" + File.separator + "tmpDir"+ cameraResolution+ File.separator;
        File cacheFolder = new File (cacheDir);
        if (!cacheFolder.exists ()) {
            cacheFolder.mkdirs ();
        }

        File destinationFile = new File(cacheDir, figureFile.getName());
        Log.i(TAG + "File Saved Image", String.valueOf(destinationFile));
        // An existing copy is reused as it is without checking the source, so the first copy made
        // for a file name stays in use.
        if (!destinationFile.exists()) {
            BitmapFactory.Options mOptions = new BitmapFactory.Options();
            // Decode the full image, downsampled by the camera resolution setting
            mOptions.inJustDecodeBounds = false;
            // The decoder rounds the sample size down to a power of two. A value of 4 decodes a
            // 4000×3000 photo at 1000×750.
            mOptions.inSampleSize = cameraResolution;
            Bitmap bitmap = BitmapFactory.decodeFile(figureFile.getPath(), mOptions);
            // A file that cannot be decoded is reported to the caller, which keeps the original path.
            if (bitmap == null) throw new IOException("cannot decode " + figureFile);
            FileOutputStream out = new FileOutputStream(destinationFile);
            // Re-encoding at quality 80 also shrinks files that were stored with little or no
            // compression.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
            out.close();
        }
        return destinationFile.getAbsolutePath();
    }

    /**
     * Page images are named after the PDF's file name. Example: page 0 of "scan.pdf" is
     * "scan_0.jpg" in Documents/TaxAtHome.
     */
    private static File pdfPageImage(File pdf, int page) {
        return new File (Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_DOCUMENTS) + File.separator + "TaxAtHome",
                pdf.getName ().replace (".pdf", "_") + page + ".jpg");
    }

    /**
     * Renders each page of the PDF to a JPEG at the path given by pdfPageImage and returns the
     * page count. The caller uses that count to add one appendix entry per page. It returns 0 when
     * a newly rendered page is blank, and it throws IOException when the file cannot be opened.
     */
    public int convertPdfToImages(String inputPdf) throws IOException {

        File pdf = new File (inputPdf);
        // The renderer and its descriptor are closed on every way out, the early return of 0 too.
        try (ParcelFileDescriptor rendererPfd = ParcelFileDescriptor.open (pdf, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer (rendererPfd)) {

            int pages = renderer.getPageCount();

            for (int i = 0; i < pages; i++) {
                // The app folder under Documents is created on demand before the first page image
                // is checked or written.
                File outputImage = pdfPageImage (pdf, i);
                outputImage.getParentFile ().mkdirs ();
                // An image that already exists is kept and not rendered again.
                if (!outputImage.exists ()) {
                    PdfRenderer.Page page = renderer.openPage (i);
                    // Page sizes are in points, so the bitmap has one pixel per point. An A4 page
                    // of about 595×842 takes roughly 2 MB as ARGB_8888.
                    Bitmap bitmap = Bitmap.createBitmap (page.getWidth (), page.getHeight (), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas (bitmap);
                    canvas.drawColor (Color.WHITE);
                    canvas.drawBitmap (bitmap, 0, 0, null);
                    page.render (bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                    page.close ();

                    // a blank rendered page means no usable pages
                    if (isBlankBitmap (bitmap)) {
                        // Returning here skips the remaining pages. Any images already written for
                        // earlier pages stay on disk, but the caller adds none of them.
                        return 0;
                    }else
                    try {
                        FileOutputStream out = new FileOutputStream (outputImage);
                        bitmap.compress (Bitmap.CompressFormat.JPEG, 80, out);
                        out.flush ();
                        out.close ();
                    } catch (Exception e) {
                        // A failed write is only logged, and the page still counts in the returned
                        // total.
                        e.printStackTrace ();
                    }
                }
            }
            // The count includes pages whose images already existed and were not rendered again.
            return pages;
        }
    }

    private String formatPrice (double amount) {
        // The currency text comes from a locale resource and is appended after a space, e.g. 12.5
        // becomes "12.50" followed by that text.
        return numberFormat.format (amount) + " " + getString (R.string.currency);
    }

    private String getString (int resId) {
        // Strings are read through localeContext, so they follow the report locale rather than the
        // device locale.
        return localeContext.getResources ().getString (resId);
    }

    private String replacePlaceholder (String html, String placeholder, String value) {
        // String.replace swaps every occurrence, and a placeholder not present leaves the HTML
        // unchanged. This is what lets the default values in fillGeneralTemplate fill only the
        // placeholders that are still left.
        return html.replace (placeholder, value);
    }
}
