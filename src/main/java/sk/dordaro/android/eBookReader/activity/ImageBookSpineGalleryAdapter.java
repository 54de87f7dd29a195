/*
 * Feeds a gallery with one thumbnail per spine entry of a book, numbered from 1. Thumbnails come
 * from LazyImageBookThumbLoader, keyed by page name. Each number goes into the left or right text
 * of the shared gallery_item layout, depending on whether it is odd or even. Without a book, or
 * with an empty spine, the adapter reports no items.
 */
package sk.dordaro.android.eBookReader.activity;

import android.content.Context;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.ImageBookSpine;
import sk.dordaro.android.eBookReader.util.LazyImageBookThumbLoader;

public class ImageBookSpineGalleryAdapter extends BaseAdapter {

    public static final String LOGTAG = "eBookReader";

    /**
     * Holds every spine entry, linear or not, exactly as returned by getSpine.
     */
    public List<ImageBookSpine> spineList;
    public LayoutInflater inflater;
    public Context context;
    public AbstractBook iBook;
    /**
     * Holds 0 unless a caller sets it, and setBackgroundResource(0) clears the item background.
     */
    public int mGalleryItemBackground;
	public LazyImageBookThumbLoader lazyLoader;

    public ImageBookSpineGalleryAdapter(Context ctx, AbstractBook book, LazyImageBookThumbLoader lazyLoader) {
        if ((book == null) || (book.getSpine() == null) || (book.getSpine().size() < 1)) {
            spineList = null;
        } else {
            context = ctx;
            spineList = book.getSpine();
            iBook = book;
			this.lazyLoader = lazyLoader;
            inflater = LayoutInflater.from(ctx);
        }

    }

    @Override
    public int getCount() {
        if (spineList == null) {
            return 0;
        }

        return spineList.size();
    }

    @Override
    public Object getItem(int position) {
        if (spineList == null) {
            return null;
        }

        // Items are identified by the name of the page behind the spine entry.
        return spineList.get(position).getPage().getName();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            try {
                convertView = inflater.inflate(R.layout.gallery_item, null);
            } catch (InflateException e) {
                Log.w(LOGTAG, "infalting failed, possible out of memory issue " + e.getStackTrace());
            }
        }
        ImageView singleImage = (ImageView) convertView
                .findViewById(R.id.gallery_image);

		lazyLoader.setImageBitmap(singleImage, new LazyImageBookThumbLoader.MapKey(spineList.get(position).getPage().getName(), null));
        singleImage.setBackgroundResource(mGalleryItemBackground);
        TextView left = (TextView) convertView.findViewById(R.id.gallery_text_left);
        TextView right = (TextView) convertView.findViewById(R.id.gallery_text_right);
        // Numbers run from 1: position 0 shows "1" in the left text and position 1 shows "2" in
        // the right text, and the unused side is made invisible. The null check lets a layout
        // without these texts still show the image.
        String number = String.valueOf(position + 1);
        if (left != null && right != null) {
            if ((position + 1) % 2 == 0) {
                left.setVisibility(View.INVISIBLE);
                right.setText(number);
            } else {
                right.setVisibility(View.INVISIBLE);
                left.setText(number);
            }
        }
        return convertView;
    }
}
