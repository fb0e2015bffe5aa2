/*
 * Writes a 2016 employee assessment as XML from inside its constructor, using the field codes,
 * amounts and output path that the builder already stored on TaxData. It opens an output stream
 * through MediaStore on Android 11 and later or as a plain file before that, builds the whole
 * document in memory with XmlSerializer, and writes the bytes in one call. The section writers are
 * called in a fixed order that sets element order: info data, then inside ERKLAERUNG the general
 * data, special expenses, advertising costs, extra burdens and exemption notice. Failures are
 * printed, any inserted MediaStore entry is deleted, and nothing is reported to the caller.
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

class TaxXmlExport2016 {
    private final TaxData taxData;
    /**
     * Read together with amountCodes: the same index pairs a field code with its summed amount, as
     * filled by the builder.
     */
    private final double[] amounts;
    private final String[] amountCodes;

    /**
     * taxData must already hold field codes, amounts and an output path. A null path raises
     * NullPointerException at the substring call, which the catch below does not cover.
     */
    TaxXmlExport2016(TaxData taxData, Context context) {
        this.taxData = taxData;
        this.amountCodes = this.taxData.getFieldCodes();
        this.amounts = this.taxData.getFieldAmounts();

        OutputStream out = null;
        Uri uri = null;
        try {
            String filename = this.taxData.getOutputPath();
            // Keeps the text after the last slash, so ".../TaxAtHome/return.xml" gives
            // "return.xml"; a path without a slash is used whole.
            String finalFilename = filename.substring(filename.lastIndexOf("/") + 1);

            // On Android 11 and later only the file name is taken from the path; the folder comes
            // from RELATIVE_PATH and the entry is registered as text/plain.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ContentResolver resolver = context.getContentResolver();

                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, finalFilename);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + File.separator + "TaxAtHome" + File.separator);

                // The inserted row is kept in uri so the catch block can remove it when writing
                // fails.
                uri = resolver.insert(MediaStore.Files.getContentUri("external"), contentValues);

                out = resolver.openOutputStream(uri);
            } else {
                File file = new File(filename);
                if (!file.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
                // On older versions the file is written straight to the full path, and
                // FileOutputStream replaces any existing content.
                out = new FileOutputStream(file);
            }

            //create xml
            XmlSerializer serializer = Xml.newSerializer();
            // The document is built in a StringWriter first, so the stream receives bytes only
            // after every section has serialized.
            StringWriter writer = new StringWriter();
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
            // Removes the MediaStore row created above; on the older file path nothing is removed,
            // so a created file stays behind.
            if (uri != null) context.getContentResolver().delete(uri, null, null);
        } finally {
            // Closes the stream when an exception skipped the close inside the try block.
            try { if (out != null) out.close(); } catch (IOException ignored) { }
        }
    }

    /**
     * Scans every slot and writes one element per positive amount whose code appears as a
     * substring of the tag; zero or negative amounts, including slots zeroed by merges, are never
     * written, and two slots with a matching code give two elements.
     */
    private void writeAmounts(XmlSerializer serializer, String tag) throws IOException {
        for (int i = 0; i < amounts.length; i++) {
            if (amounts[i] > 0) {
                if (tag.contains(amountCodes[i])) {
                    serializer.startTag(null, tag);
                    serializer.attribute(null, "type", "kz");
                    // Locale.US keeps a dot as decimal separator on any device, so 1234.567
                    // becomes "1234.57" and never "1234,57".
                    serializer.text(String.format(Locale.US, "%.2f", amounts[i]));
                    serializer.endTag(null, tag);
                }
            }
        }
    }

    /**
     * Unlike writeAmounts, writes the value unconditionally, including zero or negative values.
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

        // OPFERAUS is emitted with "J" only when isVictim() is true and is otherwise left out.
        if (this.taxData.isVictim()) {
            serializer.startTag(null, "OPFERAUS");
            serializer.text("J");
            serializer.endTag(null, "OPFERAUS");
        }

        serializer.endTag(null, "ALLGEMEIN");
        serializer.endTag(null, "AUSSERGEWOEHNLICHE_BELASTUNGEN");
    }

    private void writeExemptionNotice(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "FREIBETRAGSBESCHEID");

        // INDFB with "J" is emitted only when isExemptionNotice() returns false; the surrounding
        // FREIBETRAGSBESCHEID element is written in either case.
        if (!this.taxData.isExemptionNotice()) {
            serializer.startTag(null, "INDFB");
            serializer.text("J");
            serializer.endTag(null, "INDFB");
        }

        serializer.endTag(null, "FREIBETRAGSBESCHEID");
    }

    /**
     * SATZNR is fixed at 1, matching the single declaration counted in ANZAHL_ERKLAERUNGEN; ZR
     * takes the year from taxData while KUNDENINFO carries the fixed text for 2016.
     */
    private void writeGeneralData(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "SATZNR");
        serializer.text("1");
        serializer.endTag(null, "SATZNR");

        serializer.startTag(null, "ALLGEMEINE_DATEN");
        serializer.startTag(null, "ANBRINGEN");
        serializer.text("L1");
        serializer.endTag(null, "ANBRINGEN");
        serializer.startTag(null, "ZR");
        serializer.text(String.valueOf(this.taxData.getYear()));
        serializer.endTag(null, "ZR");
        serializer.startTag(null, "FASTNR");
        serializer.text(this.taxData.getTaxNumber());
        serializer.endTag(null, "FASTNR");
        serializer.startTag(null, "KUNDENINFO");
        serializer.text("Arbeitnehmerveranlagung 2016");
        serializer.endTag(null, "KUNDENINFO");
        serializer.startTag(null, "ANZBEZ");
        serializer.text(this.taxData.getPayerCount());
        serializer.endTag(null, "ANZBEZ");

        if (this.taxData.isSoleEarner()) {
            serializer.startTag(null, "AVAB");
            serializer.text("J");
            serializer.endTag(null, "AVAB");
        }

        if (this.taxData.isSingleParent()) {
            serializer.startTag(null, "AEAB");
            serializer.text("J");
            serializer.endTag(null, "AEAB");
        }

        // KINDFB is written once when either flag is set, so a sole earner who is also a single
        // parent still gets one element.
        if (this.taxData.isSingleParent() || this.taxData.isSoleEarner()) {
            serializer.startTag(null, "KINDFB");
            serializer.text(this.taxData.getChildCount());
            serializer.endTag(null, "KINDFB");
        }

        if (this.taxData.isLowEarner()) {
            serializer.startTag(null, "AGBEL_P");
            serializer.text("J");
            serializer.endTag(null, "AGBEL_P");
        }

        if (this.taxData.isPension()) {
            serializer.startTag(null, "ERH_PAB");
            serializer.text("J");
            serializer.endTag(null, "ERH_PAB");
        }

        if (this.taxData.isFamily()) {
            serializer.startTag(null, "MEHRKI");
            serializer.text("J");
            serializer.endTag(null, "MEHRKI");
        }

        serializer.endTag(null, "ALLGEMEINE_DATEN");
    }

    /**
     * PAKET_NR is the fixed text "2016"; creation date and time are formatted from separate Date
     * objects in the device's default time zone.
     */
    @SuppressLint("SimpleDateFormat")
    private void writeInfoData(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "INFO_DATEN");
        serializer.startTag(null, "ART_IDENTIFIKATIONSBEGRIFF");
        serializer.text("FASTNR");
        serializer.endTag(null, "ART_IDENTIFIKATIONSBEGRIFF");
        serializer.startTag(null, "IDENTIFIKATIONSBEGRIFF");
        serializer.text(this.taxData.getTaxNumber());
        serializer.endTag(null, "IDENTIFIKATIONSBEGRIFF");
        serializer.startTag(null, "PAKET_NR");
        serializer.text("2016");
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

    /**
     * Element order inside SONDERAUSGABEN follows this call order, and a code without a positive
     * amount adds nothing.
     */
    private void writeSpecialExpenses(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "SONDERAUSGABEN");

        writeAmounts(serializer, "KZ455");
        writeAmounts(serializer, "KZ456");
        writeAmounts(serializer, "KZ458");
        writeAmounts(serializer, "KZ451");
        writeAmounts(serializer, "KZ462");
        writeAmounts(serializer, "KZ463");
        writeAmounts(serializer, "KZ459");
        writeAmounts(serializer, "KZ464");
        writeAmounts(serializer, "KZ460");

        serializer.endTag(null, "SONDERAUSGABEN");
    }

    private void writeAdvertisingCosts(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "WERBUNGSKOSTEN");

        // Commuter amounts go through writeAmount, so for commuters KZ718 and KZ916 appear even
        // when zero.
        if (this.taxData.isCommuter()) {
            writeAmount(serializer, "KZ718", this.taxData.getTravelAmount());
            writeAmount(serializer, "KZ916", this.taxData.getCommuterAmount());
        }

        writeAmounts(serializer, "KZ717");
        writeAmounts(serializer, "KZ274");

        // BERUF is always present, placed between KZ274 and KZ719, with the occupation text from
        // taxData.
        serializer.startTag(null, "BERUF");
        serializer.text(this.taxData.getOccupation());
        serializer.endTag(null, "BERUF");

        writeAmounts(serializer, "KZ719");
        writeAmounts(serializer, "KZ720");
        writeAmounts(serializer, "KZ721");
        writeAmounts(serializer, "KZ722");
        writeAmounts(serializer, "KZ300");
        writeAmounts(serializer, "KZ723");
        writeAmounts(serializer, "KZ724");

        serializer.endTag(null, "WERBUNGSKOSTEN");
    }
}
