/*
 * Supplies gallery views for an image add-on, one thumbnail per add-on parameter, and stays empty
 * unless the add-on is of type IMAGE_GALLERY. getView builds each item and asks getThumbItem for
 * its bitmap. getThumbItem reads the image either from a URL or from a file in the book's
 * thumbnail directory. URL items are loaded on a new thread and posted back to their view, while
 * local items are decoded at once. A local file that cannot be decoded is queued with the Worker
 * service so that its thumbnail can be prepared.
 */
package sk.dordaro.android.eBookReader.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.ImageBookAddon;
import sk.dordaro.android.eBookReader.ebook.ImageBookAddonParam;
import sk.dordaro.android.eBookReader.ebook.Task;
import sk.dordaro.android.eBookReader.ebook.Worker;

public class ImageBookAddonGalleryAdapter extends BaseAdapter {

    public static final String LOGTAG = "eBookReader";

    public ImageBookAddon gallery;
    public LayoutInflater inflater;
    public Context context;
    public AbstractBook iBook;
    public Resources resources;

    /**
     * The book and resources are stored only for a valid gallery. For a rejected add-on they stay
     * null, but getCount then returns 0, so no item is ever requested.
     */
    public ImageBookAddonGalleryAdapter(Context ctx, ImageBookAddon gallery,
                                        AbstractBook book, Resources res) {
        context = ctx;
        if ((gallery == null) || (gallery.getType() != ImageBookAddon.AddonType.IMAGE_GALLERY)) {
            this.gallery = null;
        } else {
            this.gallery = gallery;
            iBook = book;
            resources = res;
        }
        inflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        if (gallery == null) {
            return 0;
        }

        return gallery.getParams().size();
    }

    /**
     * Returns the position itself; the bitmap for a position is obtained through getThumbItem
     * instead.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    /**
     * Opens the parameter value either as a URL or as a file name under iBook.getThumbDirName(),
     * decodes it with BitmapFactory and closes the stream in every case. Any exception while
     * opening or decoding is logged and turns into a null result, so callers must handle null. For
     * a local parameter a null result also sends a PREPARE_THUMBNAIL_FOR_CONTENT task, carrying
     * the book id and the file name, to Worker. This call still returns null; a later call can
     * decode the file once it exists.
     */
    public Bitmap getThumbItem(int position) {
        if (gallery == null) {
            return null;
        }

        ImageBookAddonParam param = gallery.getParams().get(position);

        InputStream bm = null;
        Bitmap result;
        try {
            if (param.getType() == ImageBookAddonParam.AddonParamType.URL) {
                URL url = new URL(param.getValue());
                URLConnection c = url.openConnection();
                bm = c.getInputStream();
            } else {
                bm = new FileInputStream(new File(iBook.getThumbDirName(),
                        param.getValue()));
            }
            Options opt = new Options();
            opt.inPurgeable = false;
            opt.inSampleSize = 2;
            result = BitmapFactory.decodeStream(bm);
        } catch (Exception e) {
            Log.w(LOGTAG, e);
            result = null;
        } finally {
            if (bm != null) {
                try {
                    bm.close();
                } catch (IOException e) {
                    Log.w(LOGTAG, e);
                }
            }
        }

        // A missing local thumbnail is requested from the background worker
        if ((result == null)
                && (param.getType() != ImageBookAddonParam.AddonParamType.URL)) {
            Intent intent = new Intent(context, Worker.class);
            intent.putExtra("sk.dordaro.android.eBookReader.ServiceType",
                    "sk.dordaro.android.eBookReader.AddTask");
            Task task = new Task(
                    Task.TaskTypes.PREPARE_THUMBNAIL_FOR_CONTENT, new String[]{iBook.getId(), param.getValue()});
            intent.putExtra("sk.dordaro.android.eBookReader.Task", task);
            context.startService(intent);
        }

        // A bitmap that has already been recycled is reported as null, so callers fall back to the
        // default image.
        if (result == null || result.isRecycled()) {
            return null;
        } else {
            return result;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a new item on every call instead of reusing convertView, so an ImageView handed to
     * a network thread is never rebound to another position before its bitmap arrives. Both number
     * texts of the shared gallery_item layout are hidden here.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        convertView = inflater.inflate(R.layout.gallery_item, null);
        View leftText = convertView.findViewById(R.id.gallery_text_left);
        leftText.setVisibility(View.GONE);
        View rightText = convertView.findViewById(R.id.gallery_text_right);
        rightText.setVisibility(View.GONE);
        final ImageView singleImage = (ImageView) convertView
                .findViewById(R.id.gallery_image);
        // A URL thumbnail is read from the network on its own thread and shown when it arrives;
        // other thumbnails are decoded on the calling thread, the UI thread in the case of getView.
        if (gallery.getParams().get(position).getType() == ImageBookAddonParam.AddonParamType.URL) {
            // The default thumbnail stays in place until the download finishes; a failed download
            // returns null and nothing is posted.
            singleImage.setImageResource(R.drawable.default_thumbnail);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap urlBitmap = getThumbItem(position);
                    if (urlBitmap != null) {
                        // View.post runs the update on the UI thread, because the view must not be
                        // changed from the loading thread.
                        singleImage.post(new Runnable() {
                            @Override
                            public void run() {
                                singleImage.setImageBitmap(urlBitmap);
                            }
                        });
                    }
                }
            }).start();
            return convertView;
        }
        // A missing local file shows the default thumbnail and sends a new worker request each
        // time this item is drawn, until the file can be decoded.
        Bitmap resultBitmap = getThumbItem(position);
        if (resultBitmap == null || resultBitmap.isRecycled()) {
            singleImage.setImageResource(R.drawable.default_thumbnail);
        } else {
            singleImage.setImageBitmap(resultBitmap);
        }

        return convertView;
    }
}
