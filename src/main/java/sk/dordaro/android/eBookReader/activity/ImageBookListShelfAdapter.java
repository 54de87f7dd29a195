/*
 * Binds shelf items to list rows, each showing a cover, name, date, description and a few status
 * marks. getView decodes the cover from its file and dims it when the item is not local. It also
 * places a top-corner badge by scaling the cover to a fixed width, using DisplaySize to choose
 * that width and the frame height. updateList swaps the backing list without notifying observers,
 * so callers must call notifyDataSetChanged themselves for the view to refresh.
 */
package sk.dordaro.android.eBookReader.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.ShelfItem;
import sk.dordaro.android.eBookReader.view.ReadedPercentView;

public class ImageBookListShelfAdapter extends BaseAdapter {

    /**
     * Screen size class that picks the cover dimensions used in getView: NORMAL uses width 55 and
     * height 80, while LARGE and XLARGE both use 80 and 134.
     */
    public static enum DisplaySize {NORMAL, LARGE, XLARGE}

    public static final String LOGTAG = "eBookReader";

    /**
     * May be null; getCount then reports 0 and getItem returns null.
     */
    public List<ShelfItem> items = null;
    public LayoutInflater inflater;

    /**
     * The pattern reads "HH" (0-23) rather than "hh". Both formats are instance fields, and
     * SimpleDateFormat is not thread-safe, so they must only be used from the thread that calls
     * getView.
     */
    public SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000Z");
    /**
     * Output pattern: the parsed date is shown as day.month.year, with a two-digit day and month.
     */
    public SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
    public Context context;

    /**
     * Overwritten by the constructor. A null passed there matches none of the size checks in
     * getView and so gives the NORMAL dimensions.
     */
    public DisplaySize displaySize = DisplaySize.NORMAL;


    public ImageBookListShelfAdapter(Context ctx, List<ShelfItem> names, DisplaySize displaySize) {
        inflater = LayoutInflater.from(ctx);
        items = names;
        context = ctx;
        this.displaySize = displaySize;
    }


    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        if (items == null) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Converts density-independent pixels to physical pixels using the current display metrics.
     * For example, 10 dp becomes 20 px at density 2.0, and the cast drops any fraction.
     */
    public int dipToPx(float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Reuses convertView when one is given. Most optional parts get their visibility set in both
     * branches, so a recycled row does not keep the marks of its previous item.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShelfItem item = (ShelfItem) getItem(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.press_shelves_item, null);
        }
        ImageView cover = (ImageView) convertView.findViewById(R.id.image_book_item_cover_image);
        TextView name = (TextView) convertView.findViewById(R.id.image_book_item_name);
        TextView date = (TextView) convertView.findViewById(R.id.image_book_item_date);
        TextView description = (TextView) convertView.findViewById(R.id.image_book_item_description);
        ImageView topCorner = (ImageView) convertView.findViewById(R.id.image_book_top_corner_image);
        ImageView addons = (ImageView) convertView.findViewById(R.id.image_book_item_addons_image);
        TextView coverBottomText = (TextView) convertView.findViewById(R.id.image_book_cover_text);
        ReadedPercentView readedPercent = (ReadedPercentView) convertView.findViewById(R.id.image_book_readed_percent);
        Drawable coverDr;
        Bitmap coverBitMap = null;

        // An IOException while reading the cover is ignored and coverBitMap stays null. A file
        // that opens but does not decode also yields null from decodeStream. In both cases the
        // default cover is used.
        if (item.getCoverFileName() != null) {
            try {
                InputStream in = new FileInputStream(item.getCoverFileName());
                BufferedInputStream buf = new BufferedInputStream(in, 4096);
                coverBitMap = BitmapFactory.decodeStream(buf);
                buf.close();
                in.close();
            } catch (IOException e) {
            }
        }
        if (coverBitMap != null) {
            coverDr = new BitmapDrawable(coverBitMap);
            if (!item.isLocal()) {
                // Items that are not downloaded are drawn half transparent
                coverDr.setColorFilter(new ColorMatrixColorFilter(new float[]{
                        1, 0, 0, 0, 0,
                        0, 1, 0, 0, 0,
                        0, 0, 1, 0, 0,
                        0, 0, 0, 0.5f, 0
                }));
            }
        } else {
            coverDr = context.getResources().getDrawable(R.drawable.default_cover);
        }
        cover.setImageDrawable(coverDr);

        ImageView groupBackground = (ImageView) convertView.findViewById(R.id.image_book_group_cover_background);
        if (item.isShowGroupBackground()) {
            groupBackground.setVisibility(View.VISIBLE);
        } else {
            groupBackground.setVisibility(View.INVISIBLE);
        }

        // pix is the width in dp that the cover is scaled to; scale maps the drawable's intrinsic
        // width onto that width.
        int pix = 55;
        if (displaySize == DisplaySize.XLARGE) {
            pix = 80;
        }
        if (displaySize == DisplaySize.LARGE) {
            pix = 80;
        }

        // Adding 0f forces float division; integer division would truncate the scale to 0 for any
        // cover wider than pix.
        float scale = pix / (coverDr.getIntrinsicWidth() + 0f);

        // height is the frame height and h is the cover height after scaling, so the badge's top
        // padding is height - h dp. Example on NORMAL: a 110 by 140 cover gives a scale of 0.5 and
        // an h of 70, so the badge is pushed down by dipToPx(10). A 110 by 160 cover gives an h of
        // 80 and no padding.
        int height = 80;
        if (displaySize == DisplaySize.XLARGE) {
            height = 134;
        }
        if (displaySize == DisplaySize.LARGE) {
            height = 134;
        }
        int h = (int) (coverDr.getIntrinsicHeight() * scale);
        // Every badge kind except NONE gets the same padding and differs only in its icon; NONE
        // hides the badge view.
        switch (item.getTopCorner()) {
            case NONE:
                topCorner.setVisibility(View.GONE);
                break;
            case DISCOUNT:
                topCorner.setVisibility(View.VISIBLE);
                topCorner.setPadding(topCorner.getPaddingLeft(), dipToPx(height - h),
                        topCorner.getPaddingRight(),
                        topCorner.getPaddingBottom());
                topCorner.setImageResource(R.drawable.press_icon_discount);
                break;
            case NEW:
                topCorner.setVisibility(View.VISIBLE);
                topCorner.setPadding(topCorner.getPaddingLeft(), dipToPx(height - h),
                        topCorner.getPaddingRight(),
                        topCorner.getPaddingBottom());
                topCorner.setImageResource(R.drawable.press_icon_new);
                break;
            case ACTION:
                topCorner.setVisibility(View.VISIBLE);
                topCorner.setPadding(topCorner.getPaddingLeft(), dipToPx(height - h),
                        topCorner.getPaddingRight(),
                        topCorner.getPaddingBottom());
                topCorner.setImageResource(R.drawable.press_icon_promotion);
                break;
            case TOP:
                topCorner.setVisibility(View.VISIBLE);
                topCorner.setPadding(topCorner.getPaddingLeft(), dipToPx(height - h),
                        topCorner.getPaddingRight(),
                        topCorner.getPaddingBottom());
                topCorner.setImageResource(R.drawable.press_icon_top);
                break;
        }
        if (item.hasAddons()) {
            addons.setVisibility(View.VISIBLE);
        } else {
            addons.setVisibility(View.GONE);
        }
        if (item.getCoverBottomText() != null) {
            coverBottomText.setVisibility(View.VISIBLE);
            coverBottomText.setText(item.getCoverBottomText());
        } else {
            // Setting the text, even to null, here clears whatever a recycled row showed before.
            coverBottomText.setVisibility(View.GONE);
            coverBottomText.setText(item.getCoverBottomText());
        }
        // The read-progress bar appears only for a non-negative percentage with no bottom text, so
        // the two never show together. A negative percentage hides the bar.
        if (item.getReadedPercent() >= 0 && item.getCoverBottomText() == null) {
            readedPercent.setVisibility(View.VISIBLE);
            readedPercent.setProgress(item.getReadedPercent());
        } else {
            readedPercent.setVisibility(View.INVISIBLE);
        }

        name.setText(item.getName());
        // A date that inputFormat cannot parse is shown as its raw string. The ".000" in the
        // pattern is literal, so a timestamp with non-zero milliseconds does not match and also
        // falls back to the raw text.
        try {

            Date result = inputFormat.parse(item.getDate());
            date.setText(format.format(result));
        } catch (ParseException e) {
            Log.w(LOGTAG, e);
            date.setText(item.getDate());
        }

        description.setText(item.getDescription());

        // The blank_space view is hidden for every row.
        View cornerBackground = convertView.findViewById(R.id.blank_space);
        cornerBackground.setVisibility(View.GONE);
        return convertView;
    }

    /**
     * Keeps a reference to the given list rather than a copy; the caller has to trigger
     * notifyDataSetChanged.
     */
    public void updateList(List<ShelfItem> list) {
        items = list;
    }
}
