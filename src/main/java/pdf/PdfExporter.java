package pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Renders the report HTML into a PDF file. The HTML goes through jsoup (the templates are loose
 * HTML) and openhtmltopdf, which embeds the images named by file:// URLs. Where that renderer
 * cannot run (its PDFBox needs java.awt, which a device lacks), the text of the HTML is laid out
 * page by page with Android's own PdfDocument.
 */
public class PdfExporter {
    private static final String TAG = "PdfExporter";
    private static final PdfExporter INSTANCE = new PdfExporter();
    private volatile boolean busy;

    public static PdfExporter getInstance() {
        return INSTANCE;
    }

    /** True from the start of export until the file is written. */
    public boolean isBusy() {
        return busy;
    }

    public synchronized void export(Context context, String html, File out) {
        busy = true;
        try (OutputStream os = new FileOutputStream(out)) {
            try {
                PdfRendererBuilder builder = new PdfRendererBuilder();
                builder.useFastMode();
                builder.withW3cDocument(new W3CDom().fromJsoup(Jsoup.parse(html, "file:///")), "file:///");
                builder.toStream(os);
                builder.run();
            } catch (LinkageError e) {
                Log.i(TAG, "HTML renderer unavailable, writing text only: " + e);
                writeText(html, os);
            }
        } catch (IOException e) {
            Log.e(TAG, "PDF export failed", e);
        } finally {
            busy = false;
        }
    }

    /** A4 pages at 72 dpi with 40 pt margins. */
    private static void writeText(String html, OutputStream os) throws IOException {
        final int width = 595, height = 842, margin = 40;
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setTextSize(10);
        @SuppressWarnings("deprecation")
        StaticLayout layout = new StaticLayout(Html.fromHtml(html), paint, width - 2 * margin,
                Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        PdfDocument document = new PdfDocument();
        int line = 0;
        for (int pageNo = 1; line < layout.getLineCount() || pageNo == 1; pageNo++) {
            PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(width, height, pageNo).create());
            Canvas canvas = page.getCanvas();
            int top = layout.getLineTop(line);
            int last = layout.getLineForVertical(top + height - 2 * margin);
            if (layout.getLineBottom(last) > top + height - 2 * margin && last > line) last--;
            canvas.translate(margin, margin - top);
            canvas.clipRect(0, top, width - 2 * margin, layout.getLineBottom(last));
            layout.draw(canvas);
            document.finishPage(page);
            line = last + 1;
        }
        document.writeTo(os);
        document.close();
    }
}
