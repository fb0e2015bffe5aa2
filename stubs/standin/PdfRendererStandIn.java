// Stand-in for Android's PDF renderer (android.graphics.pdf.PdfRenderer), whose native PDFium code can't run under
// Robolectric: a Robolectric shadow, loaded for every run by robolectric.properties, that opens the descriptor's PDF
// with PDFBox and renders a page into the given bitmap with it, over what the bitmap already holds.
package standin;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(PdfRenderer.class)
public class PdfRendererStandIn {

    @RealObject
    private PdfRenderer realRenderer;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The stream is not closed: the descriptor stays its owner's to close.
        document = PDDocument.load(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return Shadow.newInstance(PdfRenderer.Page.class, new Class<?>[] {PdfRenderer.class, int.class},
                new Object[] {realRenderer, index});
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
    }

    /** A page, in points (1/72 inch), turned by the page's rotation. */
    @Implements(PdfRenderer.Page.class)
    public static class PageStandIn {

        private PDDocument document;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.document = Shadow.<PdfRendererStandIn>extract(renderer).document;
            this.index = index;
        }

        private PDPage page() {
            return document.getPage(index);
        }

        @Implementation
        protected int getWidth() {
            return (int) (page().getRotation() % 180 == 0 ? page().getCropBox().getWidth() : page().getCropBox().getHeight());
        }

        @Implementation
        protected int getHeight() {
            return (int) (page().getRotation() % 180 == 0 ? page().getCropBox().getHeight() : page().getCropBox().getWidth());
        }

        /** Renders the page scaled to fill the whole bitmap (the app passes no clip and no transform). */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
            int width = destination.getWidth();
            int height = destination.getHeight();
            BufferedImage layer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = layer.createGraphics();
            graphics.setBackground(new Color(0, true));
            new PDFRenderer(document).renderPageToGraphics(index, graphics,
                    (float) width / getWidth(), (float) height / getHeight());
            graphics.dispose();
            int[] pixels = new int[width * height];
            destination.getPixels(pixels, 0, width, 0, 0, width, height);
            BufferedImage target = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            target.setRGB(0, 0, width, height, pixels, 0, width);
            graphics = target.createGraphics();
            graphics.drawImage(layer, 0, 0, null);
            graphics.dispose();
            destination.setPixels(target.getRGB(0, 0, width, height, pixels, 0, width), 0, width, 0, 0, width, height);
        }

        @Implementation
        protected void close() {
            // Nothing is held open per page.
        }
    }
}
