/*
 * Serializes the field codes and amounts that the builder stored on TaxData into one declaration
 * document and saves it under Documents/TaxAtHome, through MediaStore on Android 11 and later and
 * as a plain file on older versions. The document is assembled in a StringWriter and written in
 * one call, so a serializer failure leaves no partial XML in the stream. Section writers run in a
 * fixed order that fixes element order: info data, then general data, special expenses,
 * advertising costs, extra burdens and exemption notice inside ERKLAERUNG. Compared with the 2016
 * writer, the special expenses and advertising costs sections request a different set of codes.
 */
package app.tax.export;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Xml;

import app.tax.TaxData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

/**
 * Writes the employee assessment XML of 2017 and later years from inside the constructor.
 * Exceptions are printed and swallowed, so the caller cannot tell whether a file exists.
 */
class TaxXmlExport2017 {
    private final TaxData taxData;
    /**
     * Parallel to amountCodes: index i holds the summed amount for the field code at index i.
     */
    private final double[] amounts;
    private final String[] amountCodes;

    /**
     * Needs a taxData that already carries field codes, amounts and an output path; a null path
     * throws NullPointerException, which falls outside the caught exception types.
     */
    TaxXmlExport2017(TaxData taxData, Context context) {
        this.taxData = taxData;
        amountCodes = taxData.getFieldCodes();
        amounts = taxData.getFieldAmounts();

        OutputStream out = null;
        Uri uri = null;
        try {
            String filename = taxData.getOutputPath();
            // Only the last path segment is kept, for example "return.xml" from
            // ".../TaxAtHome/return.xml"; a path with no slash is used unchanged.
            String finalFilename = filename.substring(filename.lastIndexOf("/") + 1);

            // From Android 11 the file is created as a MediaStore entry whose folder comes from
            // RELATIVE_PATH, so the directory part of the stored path is not used here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ContentResolver resolver = context.getContentResolver();

                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, finalFilename);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + File.separator + "TaxAtHome" + File.separator);

                // uri is held outside the try block so the catch can delete this row if a later
                // step fails.
                uri = resolver.insert(MediaStore.Files.getContentUri("external"), contentValues);

                out = resolver.openOutputStream(uri);
            } else {
                File file = new File(filename);
                if (!file.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
                // Older versions write to the full path directly; FileOutputStream truncates an
                // existing file of that name.
                out = new FileOutputStream(file);
            }

            //create xml
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            // Output first goes to memory; the target stream is touched only once the complete
            // document exists.
            serializer.setOutput(writer);

            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "ERKLAERUNGS_UEBERMITTLUNG");

            writeInfoData(serializer);
            serializer.startTag(null, "ERKLAERUNG");
            serializer.attribute(null, "art", "L1");

            writeGeneralData(serializer);
            writeSpecialExpenses(serializer);
            writeAdvertisingCosts(serializer);
            writeExtraBurdens(serializer);
            writeExemptionNotice(serializer);

            serializer.endTag(null, "ERKLAERUNG");
            serializer.endTag(null, "ERKLAERUNGS_UEBERMITTLUNG");

            serializer.endDocument();
            serializer.flush();
            byte[] xmlData = writer.toString().getBytes();
            out.write(xmlData);
            out.close();
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            e.printStackTrace();
            // Only the MediaStore row is cleaned up; a file opened on the older branch is left in
            // place.
            if (uri != null) context.getContentResolver().delete(uri, null, null);
        } finally {
            // Guarantees the stream is closed when an exception skipped the normal close.
            try { if (out != null) out.close(); } catch (IOException ignored) { }
        }
    }

    /**
     * A slot is written when its amount is above zero and its code is contained in the tag, e.g.
     * code "KZ719" with 80.5 yields KZ719 with type "kz" and text "80.50"; merged-away slots hold
     * 0 and are skipped.
     */
    private void writeAmounts(XmlSerializer serializer, String tag) throws IOException {
        for (int i = 0; i < amounts.length; i++) {
            if (amounts[i] > 0) {
                if (tag.contains(amountCodes[i])) {
                    serializer.startTag(null, tag);
                    serializer.attribute(null, "type", "kz");
                    // Locale.US fixes the decimal point so the text does not depend on the device
                    // locale.
                    serializer.text(String.format(Locale.US, "%.2f", amounts[i]));
                    serializer.endTag(null, tag);
                }
            }
        }
    }

    /**
     * Writes its value even when it is zero or negative, because no amount check is made here.
     */
    private void writeAmount(XmlSerializer serializer, String tag, double value) throws IOException {
        serializer.startTag(null, tag);
        serializer.attribute(null, "type", "kz");
        serializer.text(String.format(Locale.US, "%.2f", value));
        serializer.endTag(null, tag);
    }

    private void writeExtraBurdens(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "AUSSERGEWOEHNLICHE_BELASTUNGEN");
        serializer.startTag(null, "ALLGEMEIN");

        writeAmounts(serializer, "KZ730");
        writeAmounts(serializer, "KZ731");
        writeAmounts(serializer, "KZ734");
        writeAmounts(serializer, "KZ735");
        writeAmounts(serializer, "KZ475");

        // OPFERAUS appears only for victims; the ALLGEMEIN wrapper is written even when no amount
        // inside it is positive.
        if (taxData.isVictim()) {
            serializer.startTag(null, "OPFERAUS");
            serializer.text("J");
            serializer.endTag(null, "OPFERAUS");
        }

        serializer.endTag(null, "ALLGEMEIN");
        serializer.endTag(null, "AUSSERGEWOEHNLICHE_BELASTUNGEN");
    }

    private void writeExemptionNotice(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "FREIBETRAGSBESCHEID");

        // The flag is emitted only when isExemptionNotice() is false, while the
        // FREIBETRAGSBESCHEID element itself is always present.
        if (!taxData.isExemptionNotice()) {
            serializer.startTag(null, "INDFB");
            serializer.text("J");
            serializer.endTag(null, "INDFB");
        }

        serializer.endTag(null, "FREIBETRAGSBESCHEID");
    }

    private void writeGeneralData(XmlSerializer serializer) throws IOException {
        // SATZNR stays 1 because the document carries exactly one declaration, and ANBRINGEN
        // repeats the L1 kind set on ERKLAERUNG.
        serializer.startTag(null, "SATZNR");
        serializer.text("1");
        serializer.endTag(null, "SATZNR");

        serializer.startTag(null, "ALLGEMEINE_DATEN");
        serializer.startTag(null, "ANBRINGEN");
        serializer.text("L1");
        serializer.endTag(null, "ANBRINGEN");
        serializer.startTag(null, "ZR");
        // ZR, KUNDENINFO and PAKET_NR use the year from taxData, so later years reuse this class.
        serializer.text(String.valueOf(taxData.getYear()));
        serializer.endTag(null, "ZR");
        serializer.startTag(null, "FASTNR");
        serializer.text(taxData.getTaxNumber());
        serializer.endTag(null, "FASTNR");
        serializer.startTag(null, "KUNDENINFO");
        serializer.text("Arbeitnehmerveranlagung " + taxData.getYear());
        serializer.endTag(null, "KUNDENINFO");
        serializer.startTag(null, "ANZBEZ");
        serializer.text(taxData.getPayerCount());
        serializer.endTag(null, "ANZBEZ");

        if (taxData.isSoleEarner()) {
            serializer.startTag(null, "AVAB");
            serializer.text("J");
            serializer.endTag(null, "AVAB");
        }

        if (taxData.isSingleParent()) {
            serializer.startTag(null, "AEAB");
            serializer.text("J");
            serializer.endTag(null, "AEAB");
        }

        // A single KINDFB element is written when the person is a single parent, a sole earner, or
        // both.
        if (taxData.isSingleParent() || taxData.isSoleEarner()) {
            serializer.startTag(null, "KINDFB");
            serializer.text(taxData.getChildCount());
            serializer.endTag(null, "KINDFB");
        }

        if (taxData.isLowEarner()) {
            serializer.startTag(null, "AGBEL_P");
            serializer.text("J");
            serializer.endTag(null, "AGBEL_P");
        }

        // The pension and family flags below each add their element with "J" only when set.
        if (taxData.isPension()) {
            serializer.startTag(null, "ERH_PAB");
            serializer.text("J");
            serializer.endTag(null, "ERH_PAB");
        }

        if (taxData.isFamily()) {
            serializer.startTag(null, "MEHRKI");
            serializer.text("J");
            serializer.endTag(null, "MEHRKI");
        }

        serializer.endTag(null, "ALLGEMEINE_DATEN");
    }

    @SuppressLint("SimpleDateFormat")
    private void writeInfoData(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "INFO_DATEN");
        serializer.startTag(null, "ART_IDENTIFIKATIONSBEGRIFF");
        serializer.text("FASTNR");
        serializer.endTag(null, "ART_IDENTIFIKATIONSBEGRIFF");
        serializer.startTag(null, "IDENTIFIKATIONSBEGRIFF");
        serializer.text(taxData.getTaxNumber());
        serializer.endTag(null, "IDENTIFIKATIONSBEGRIFF");
        serializer.startTag(null, "PAKET_NR");
        serializer.text(String.valueOf(taxData.getYear()));
        serializer.endTag(null, "PAKET_NR");
        serializer.startTag(null, "DATUM_ERSTELLUNG");
        serializer.attribute(null, "type", "datum");

        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
        serializer.text(date.format(new Date()));
        serializer.endTag(null, "DATUM_ERSTELLUNG");
        serializer.startTag(null, "UHRZEIT_ERSTELLUNG");
        serializer.attribute(null, "type", "uhrzeit");
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
        serializer.text(time.format(new Date()));
        serializer.endTag(null, "UHRZEIT_ERSTELLUNG");
        serializer.startTag(null, "ANZAHL_ERKLAERUNGEN");
        serializer.text("1");
        serializer.endTag(null, "ANZAHL_ERKLAERUNGEN");
        serializer.endTag(null, "INFO_DATEN");
    }

    private void writeSpecialExpenses(XmlSerializer serializer) throws IOException {
        // Codes are requested in this order, which becomes the element order; codes with no
        // positive amount leave nothing behind.
        serializer.startTag(null, "SONDERAUSGABEN");

        // From 2017 only these four codes are written here, fewer than 2016.
        writeAmounts(serializer, "KZ455");
        writeAmounts(serializer, "KZ456");
        writeAmounts(serializer, "KZ280");
        writeAmounts(serializer, "KZ460");

        serializer.endTag(null, "SONDERAUSGABEN");
    }

    private void writeAdvertisingCosts(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "WERBUNGSKOSTEN");

        // For commuters both travel and commuter amounts are written via writeAmount, even when
        // they are zero.
        if (this.taxData.isCommuter()) {
            writeAmount(serializer, "KZ718", this.taxData.getTravelAmount());
            writeAmount(serializer, "KZ916", this.taxData.getCommuterAmount());
        }

        writeAmounts(serializer, "KZ717");
        writeAmounts(serializer, "KZ274");

        // BERUF is written unconditionally between KZ274 and KZ719, with the occupation text taken
        // from taxData.
        serializer.startTag(null, "BERUF");
        serializer.text(this.taxData.getOccupation());
        serializer.endTag(null, "BERUF");

        writeAmounts(serializer, "KZ719");
        // Ergonomic furniture has its own code from 2021; earlier years merge it into KZ719.
        writeAmounts(serializer, "KZ169");
        writeAmounts(serializer, "KZ720");
        writeAmounts(serializer, "KZ721");
        writeAmounts(serializer, "KZ722");
        writeAmounts(serializer, "KZ300");
        writeAmounts(serializer, "KZ723");
        writeAmounts(serializer, "KZ724");

        serializer.endTag(null, "WERBUNGSKOSTEN");
    }

}
