/*
 * Displays magazines (ImageBook items) as cells of a GridView, with date, edition and size labels
 * instead of title and authors. The two factory methods put group_id and is_all into the fragment
 * arguments. onCreateView restores the list mode and checked ids from a saved bundle in the same
 * way as the e-book list. createItemView caches each cell's views in a MagazineHolder tag that
 * bindItemView reads back. Binding picks the cover, corner mark, progress bar and action button
 * from the book and the shared checked map, then formats the validity date with the two
 * SimpleDateFormat fields.
 */
package sk.dordaro.android.eBookReader.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.ImageBook;
import sk.dordaro.android.eBookReader.ebook.Task;
import sk.dordaro.android.eBookReader.ebook.Worker;
import sk.dordaro.android.eBookReader.view.GridStateLayout;

import unnamed.TextHelper;

public class MagazinesGridFragment extends AbsMagazinesFragment {

    /**
     * An inner class, so each holder also keeps a reference to its fragment.
     */
    public class MagazineHolder {
        public TextView dateText;
        public TextView editionText;
        public TextView sizeText;
        public ImageView coverImage;
        public ProgressBar progressBar;
        public ImageView markImage;
        public Button actionButton;
        public GridStateLayout stateLayout;
    }
    /**
     * Parses times such as 2020-01-31T10:15:00.000Z; 'HH' is the 24-hour field, and the trailing Z
     * is matched as a zone.
     */
    public SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000Z");
    /**
     * Output pattern: two-digit day, two-digit month and four-digit year, separated by dots.
     */
    public SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Arguments mark the fragment as showing all magazines and carry no group_id.
     */
    public static MagazinesGridFragment getAllInstance(){
        MagazinesGridFragment fragment = new MagazinesGridFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_all", true);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Arguments carry the server group id and set is_all to false.
     */
    public static MagazinesGridFragment getInstance(int serverGroupId){
        MagazinesGridFragment fragment = new MagazinesGridFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("group_id", serverGroupId);
        bundle.putBoolean("is_all", false);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.n_ebooks_gridview, container, false);
        final GridView gridView = (GridView)rootView.findViewById(R.id.GridView_eBooks);
        setListView(gridView);
        if(savedInstanceState != null) {
            // Logs the full saved bundle before it is read.
            Log.d(LOG_TAG, TextHelper.startBuilder("On create saved bundle:").append(savedInstanceState.toString()).toString());
            // As in the list fragment, the mode is restored by ordinal and the checked ids replace
            // the adapter's map only when an adapter with a map already exists.
            listViewMode = ListViewMode.values()[savedInstanceState.getInt("LIST_MODE", 0)];
            if(libraryAdapter != null && libraryAdapter.checked != null) {
                ArrayList<String> checkedList = savedInstanceState.getStringArrayList("CHECKED_STATE");
                if(checkedList != null) {
                    libraryAdapter.checked = new HashMap<>();
                    for (String item : checkedList) {
                        libraryAdapter.checked.put(item, true);
                    }
                } else {
                    libraryAdapter.checked = new HashMap<>();
                }
                libraryAdapter.notifyDataSetChanged();
            }
        }
        // The grid shows this layout by itself whenever the adapter is empty.
        gridView.setEmptyView((LinearLayout)rootView.findViewById(R.id.empty_list_view_element));
        return rootView;
    }

    @Override
    public View createItemView(int position, LayoutInflater inflater, ViewGroup parent, AbstractBook abstractBook) {
        View rowView;
        // Inflates a new cell on every call; the holder stored as the tag is what bindItemView
        // expects.
        rowView = inflater.inflate(R.layout.n_emagazine_grid_listitem_item, parent, false);
        MagazineHolder holder = new MagazineHolder();
        holder.dateText = (TextView)rowView.findViewById(R.id.TextView_emagazineGridListitem_item_date) ;
        holder.editionText = (TextView)rowView.findViewById(R.id.TextView_emagazineGridListitem_item_edition);
        holder.sizeText = (TextView)rowView.findViewById(R.id.TextView_emagazineGridListitem_item_size);
        holder.coverImage = (ImageView)rowView.findViewById(R.id.ImageView_emagazineGridListitem_item_cover);
        holder.progressBar = (ProgressBar)rowView.findViewById(R.id.ProgressBar_emagazineGridListitem_item);
        holder.actionButton = (Button)rowView.findViewById(R.id.Button_emagazineGridListItem_item_action);
        holder.markImage = (ImageView) rowView.findViewById(R.id.ImageView_emagazine_listitem_mark);
        LinearLayout lP = (LinearLayout) rowView.findViewById(R.id.listStateLayout);
        holder.stateLayout = (GridStateLayout)rowView.findViewById(R.id.gridStateLayout);
        rowView.setTag(holder);
        return rowView;
    }

    @Override
    public void bindItemView(int position, View rowView, ViewGroup parent, AbstractBook abstractBook) {
        ImageBook book = (ImageBook)abstractBook;
        // viewHolder used for set tag
        MagazineHolder holder = (MagazineHolder)rowView.getTag();

        // With no bitmap, a placeholder is shown and a cover download task is sent to the Worker
        // service; this repeats on every bind until a bitmap exists.
        Bitmap coverImageBitmap = book.getCoverImageBitmap();
        if(coverImageBitmap != null) {
            holder.coverImage.setImageBitmap(coverImageBitmap);
        } else {
            holder.coverImage.setImageResource(R.drawable.default_cover);
            if( book.getPreviewUrl() != null && book.getId() != null) {

                Intent downloadIntent = new Intent(rootView.getContext(), Worker.class);
                downloadIntent.putExtra("sk.dordaro.android.eBookReader.ServiceType",
                        "sk.dordaro.android.eBookReader.AddTask");
                downloadIntent.putExtra("sk.dordaro.android.eBookReader.Task",
                        new Task(Task.TaskTypes.DOWNLOAD_IMAGEBOOK_COVER, book.getId()));
                rootView.getContext().startService(downloadIntent);
            }
        }

        // The corner mark depends on the cover bitmap: with no bitmap it is hidden whatever the
        // corner value is.
        if(coverImageBitmap != null) {
            int width = coverImageBitmap.getWidth();
            switch (book.getTopRightCorner()) {
                case NONE:
                    holder.markImage.setVisibility(View.INVISIBLE);
                    break;
                // DISCOUNT, ACTION and TOP use the same drawable as NEW, so every corner value
                // except NONE shows the same mark.
                case DISCOUNT:
                    holder.markImage.setVisibility(View.VISIBLE);
                    holder.markImage.setImageResource(R.drawable.n_item_mark_new);
                    break;
                case NEW:
                    holder.markImage.setVisibility(View.VISIBLE);
                    holder.markImage.setImageResource(R.drawable.n_item_mark_new);
                    break;
                case ACTION:
                    holder.markImage.setVisibility(View.VISIBLE);
                    holder.markImage.setImageResource(R.drawable.n_item_mark_new);
                    break;
                case TOP:
                    holder.markImage.setVisibility(View.VISIBLE);
                    holder.markImage.setImageResource(R.drawable.n_item_mark_new);
                    break;
            }
        }else{
            holder.markImage.setVisibility(View.INVISIBLE);
        }


        // Checked after the corner switch, so a sample mark replaces any corner mark and is shown
        // even when there is no cover bitmap.
        if(book.getIsSample().equals("yes")){
            holder.markImage.setVisibility(View.VISIBLE);
            holder.markImage.setImageResource(R.drawable.n_item_mark_sample);
        }

        // Keeps the current drawable's bounds so the replacement drawable can reuse them once the
        // switch has run.
        Rect preRect = holder.progressBar.getProgressDrawable().getBounds();
        switch (book.getType()){
            case SERVER:
                holder.progressBar.setVisibility(ProgressBar.INVISIBLE);
                holder.actionButton.setBackgroundResource(R.drawable.n_button_item_download);
                break;
            case DOWNLOADING:
                holder.progressBar.setVisibility(ProgressBar.VISIBLE);
			    holder.progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.n_emagazine_listitem_download_progress));
                // Resetting to 0 first means the real value always differs from the current one,
                // since ProgressBar ignores a value equal to its current progress.
                holder.progressBar.setProgress(0);
                holder.progressBar.setProgress((int)book.getSizeDownloaded());
                holder.actionButton.setBackgroundResource(R.drawable.n_button_item_cancel_download);
                break;
            case LOCAL_PREVIEW:
                holder.progressBar.setVisibility(ProgressBar.VISIBLE);
			    holder.progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.n_emagazine_listitem_reading_progress));
                holder.progressBar.setProgress(0);
                // The reading fraction times 100, truncated, so 0.427 shows as 42.
                holder.progressBar.setProgress((int)(getReadedPercenatage(book) * 100));
                holder.actionButton.setBackgroundResource(R.drawable.n_button_item_checked);
                break;
            case LOCAL:
                holder.progressBar.setVisibility(ProgressBar.VISIBLE);
			    holder.progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.n_emagazine_listitem_reading_progress));
                holder.progressBar.setProgress(0);
                holder.progressBar.setProgress((int)(getReadedPercenatage(book) * 100));
                holder.actionButton.setBackgroundResource(R.drawable.n_button_item_checked);
                break;
        }
        // Shows the stored check value only in MODIFY mode and for ids present in the map;
        // otherwise the cell is unchecked.
        if(libraryAdapter.checked.get(book.getId()) != null && listViewMode == ListViewMode.MODIFY){
            holder.stateLayout.setCheck(libraryAdapter.checked.get(book.getId()));
        }else{
            holder.stateLayout.setCheck(false);
        }
        holder.progressBar.getProgressDrawable().setBounds(preRect);
        // The name is rendered as HTML, so markup in it becomes styled text rather than literal
        // tags.
        holder.editionText.setText(Html.fromHtml(book.getName()));
        holder.sizeText.setText(describeBook(book));
        // Stays empty when the book has no validFrom value.
        StringBuilder date = new StringBuilder("");
        if(book.getValidFrom() != null) {
            try {
                // In the input pattern the dot and "000" are literal text, so a timestamp whose
                // fraction is not exactly ".000" fails to parse and is handled by the catch below.
                Date dateForm = inputFormat.parse(book.getValidFrom());
                date.append(format.format(dateForm));
            } catch (ParseException e) {
                Log.w(LOG_TAG, e);
                // On a parse failure the raw validFrom string is shown unchanged.
                date.append(book.getValidFrom());
            }
            // The line break is added only when there is a date, so cells without one get an empty
            // label.
            date.append("\n");
        }
        holder.dateText.setText(date);
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Routes the action button to the superclass row-click handler as if the whole
                    // cell had been tapped, with a null parent and id 0.
                    MagazinesGridFragment.super.onItemClick(null, rowView, position, 0);
            }
        });

    }

}
