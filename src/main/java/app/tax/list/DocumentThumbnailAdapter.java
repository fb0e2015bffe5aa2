/*
 * Fills a RecyclerView with thumbnails of document files given by path: paths ending in pdf get
 * their first page rendered with PdfRenderer, and any other path is decoded as an image and cut to
 * 64 by 64 pixels. RecyclerView creates ThumbnailHolders through onCreateViewHolder and fills them
 * in onBindViewHolder. Each holder forwards taps and long presses, with the adapter position, to
 * listeners set on the adapter. The path list is kept as passed in, so getItemCount and getPath
 * reflect later changes to it.
 */
package app.tax.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfRenderer;
import android.media.ThumbnailUtils;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import at.app.aas.taxAtHome.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DocumentThumbnailAdapter extends RecyclerView.Adapter<DocumentThumbnailAdapter.ThumbnailHolder> {

    private final List<String> paths;
    private final LayoutInflater inflater;
    private final Context context;

    /**
     * Both listeners are optional; with a null one the gesture does nothing, though a long press
     * is still consumed.
     */
    private ItemClickListener clickListener;
    private ItemLongClickListener longClickListener;

    public DocumentThumbnailAdapter(Context context, List<String> paths) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.paths = paths;
    }

    /**
     * Renders page 0 into an ARGB_8888 bitmap with one pixel per unit of the page's reported width
     * and height.
     */
    private void renderPdfThumbnail(String path, ImageView view) throws IOException {

        File file = new File(path);
        Log.i("TEST", path);
        // The page, the renderer and the descriptor are closed in that order, also when one of
        // them fails, since PdfRenderer allows only one open page and needs it closed first.
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd);
             // create thumbnail for the first page
             PdfRenderer.Page page = renderer.openPage(0)) {
            // Create a new bitmap and render the page contents, may use
            // Matrix for scaling
            Bitmap bmp = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
            // width and height better scaled down
            page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            // show the page
            view.setImageBitmap(bmp);
        }
    }

    @Override
    public void onBindViewHolder(ThumbnailHolder holder, int position) {

        final String path = paths.get(position);

        // A case-sensitive suffix test without the dot, so a name ending in .PDF takes the image
        // branch.
        if (path.endsWith("pdf")) {
            try {
                renderPdfThumbnail(path, holder.thumbnail);
            } catch (IOException ex) {
                // A read failure is logged, and a recycled holder no longer shows the previous file.
                ex.printStackTrace();
                holder.thumbnail.setImageDrawable(null);
            }
        } else {
            // The full image is decoded first, and extractThumbnail then scales and centre-crops
            // it. For example a 400x300 photo is scaled to about 85x64 and its middle 64 columns
            // are kept.
            Bitmap thumb = BitmapFactory.decodeFile(path);
            Bitmap thumbnail = ThumbnailUtils.extractThumbnail(thumb, 64, 64);
            holder.thumbnail.setImageBitmap(thumbnail);
        }
    }

    @Override
    public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = this.inflater.inflate(R.layout.details_tax_item_recyclerview_item, parent, false);
        return new ThumbnailHolder(view);
    }

    /**
     * Inner rather than static, so it can reach the adapter's listener fields.
     */
    public class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final ImageView thumbnail;

        ThumbnailHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.imageView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION while the adapter's data is being
            // updated, and that value is passed on unchanged.
            if (clickListener != null)
                clickListener.onItemClick(view, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            if (longClickListener != null)
                longClickListener.onItemLongClick(v, getAdapterPosition());
            // Returning true marks the long press as handled, so no click follows it.
            return true;
        }
    }

    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    public void setOnItemLongClickListener(ItemLongClickListener itemLongClickListener) {
        longClickListener = itemLongClickListener;
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    /**
     * The index is a position in paths, the same value the listeners receive.
     */
    public String getPath(int id) {
        return this.paths.get(id);
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface ItemLongClickListener {
        void onItemLongClick(View v, int position);
    }
}
