/*
 * Displays e-books as rows of a ListView. onCreateView inflates the layout, passes the list to
 * setListView, restores the list mode and checked ids from a saved bundle, and wires the
 * empty-list walkthrough link. createItemView inflates one row and caches its child views in an
 * EBookHolder stored as the row's tag. bindItemView reads that holder back, so it only works on
 * rows built by createItemView, and fills the row from an EBook. Row state comes from the book's
 * type, its reading or download progress, and the adapter's checked map together with
 * listViewMode, all shared with the superclass.
 */
package sk.dordaro.android.eBookReader.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.EBook;
import sk.dordaro.android.eBookReader.ebook.Task;
import sk.dordaro.android.eBookReader.ebook.Worker;
import sk.dordaro.android.eBookReader.util.StringUtil;
import sk.dordaro.android.eBookReader.view.ListStateLayout;

/**
 * Abstract, so it is used through subclasses; the root view, adapter, list mode and item-click
 * handling it relies on come from AbsEbooksFragment.
 */
public abstract class EBooksListFragment extends AbsEbooksFragment {

    /**
     * Built from this class literal, so the value is always "EBooksListFragment", even when read
     * through a subclass.
     */
    public static final String fragmentId = EBooksListFragment.class.getSimpleName();
    ListOrder order = ListOrder.ORDER_BY_NAME;

    public ListView listView;

    /**
     * Looks the view up on every call and needs rootView, so it can only be used after
     * onCreateView has run.
     */
    public TextView getEmptyTextView() {
        return (TextView)rootView.findViewById(android.R.id.empty);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.n_ebooks_listview, container, false);
        final ListView lv = (ListView)rootView.findViewById(R.id.ListView_eBooks);
        setListView(lv);
        if(savedInstanceState != null) {
            // Reads the mode back by ordinal; a missing key gives 0, the first ListViewMode
            // constant, and a stored int must stay a valid index into values().
            listViewMode = ListViewMode.values()[savedInstanceState.getInt("LIST_MODE", 0)];
            // Saved checks are applied only when an adapter with a checked map already exists;
            // otherwise nothing from the bundle is restored here.
            if(libraryAdapter != null && libraryAdapter.checked != null) {
                ArrayList<String> checkedList = savedInstanceState.getStringArrayList("CHECKED_STATE");
                if(checkedList != null) {
                    // A fresh map replaces the old one, so a saved list of "12" and "40" leaves
                    // exactly those two ids checked and drops any others.
                    libraryAdapter.checked = new HashMap<>();
                    for (String item : checkedList) {
                        libraryAdapter.checked.put(item, true);
                    }
                } else {
                    // No saved list means every row starts unchecked.
                    libraryAdapter.checked = new HashMap<>();
                }
                // Makes visible rows rebind so their check marks match the restored map.
                libraryAdapter.notifyDataSetChanged();
            }
        }
        // The list shows this layout by itself whenever the adapter has no items.
        lv.setEmptyView((LinearLayout)rootView.findViewById(R.id.empty_list_view_element));
        final TextView walkThroughLinkTextView = (TextView)rootView.findViewById(R.id.empty_list_walkthrough_link);
        StringUtil.makeTextViewHyperlink(walkThroughLinkTextView);
        // The link is looked up again by id; it is the same view that was just styled as a
        // hyperlink.
        rootView.findViewById(R.id.empty_list_walkthrough_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), sk.dordaro.android.eBookReader.activity.WalkThroughActivity.class);
                startActivity(intent);
            }
        });
        return rootView;
    }

    @Override
    public View createItemView(int position, LayoutInflater inflater, ViewGroup parent, AbstractBook book) {
        View rowView;
        // Inflates a new row on every call; the holder set as the tag is what lets bindItemView
        // avoid repeated view lookups.
        rowView = inflater.inflate(R.layout.n_ebook_listitem, parent, false);
        EBookHolder holder = new EBookHolder();
        holder.infoButton = (Button)rowView.findViewById(R.id.Button_ebook_listitem_info);
        holder.titleText = (TextView)rowView.findViewById(R.id.TextView_ebook_listitem_title);
        holder.authorText = (TextView)rowView.findViewById(R.id.TextView_ebook_listitem_autor);
        holder.publisherText = (TextView)rowView.findViewById(R.id.TextView_ebook_listitem_publisher);
        holder.coverImage = (ImageView)rowView.findViewById(R.id.ImageView_ebook_listitem_cover);
        holder.progressBar = (ProgressBar)rowView.findViewById(R.id.ProgressBar_ebook_listitem);
        holder.actionButton = (Button)rowView.findViewById(R.id.Button_ebook_listitem_action);
        holder.stateLayout = (ListStateLayout)rowView.findViewById(R.id.listStateLayout);
        holder.buttonsDivider = rowView.findViewById(R.id.View_emagazine_listitem_buttons_divider);
        holder.markImage = rowView.findViewById(R.id.ImageView_ebook_listitem_mark);
        rowView.setTag(holder);
        return  rowView;
    }

    @Override
    public void bindItemView(int position, View rowView, ViewGroup parent, AbstractBook abstractBook) {
        ListStateLayout stateLayout = (ListStateLayout)rowView.findViewById(R.id.listStateLayout);
        EBookHolder holder = (EBookHolder)rowView.getTag();
        EBook book = (EBook)abstractBook;

        // The publisher line is always hidden in this list; INVISIBLE keeps its space, so rows
        // keep the same height.
        holder.publisherText.setVisibility(View.INVISIBLE);
        holder.titleText.setText(book.getTitle());
        // Joins authors with ", " and no trailing separator, so ["A", "B"] becomes "A, B" and an
        // empty list gives an empty string.
        StringBuilder authors = new StringBuilder("");
        boolean first = true;
        for(String existingAuthor: book.getAuthors()) {
            if(!first){
                authors.append(", ");
            } else {
                first = false;
            }
            authors.append(existingAuthor);
        }
        holder.authorText.setText(authors);

        // Without a bitmap a placeholder cover is shown and a download is requested; this runs on
        // every bind, so a request is sent each time the row is rebound until a bitmap exists.
        Bitmap coverBitmap = book.getCoverImageBitmap();
        if(coverBitmap != null) {
            holder.coverImage.setImageBitmap(coverBitmap );
        } else {
            holder.coverImage.setImageResource(R.drawable.default_cover);
                if (book.getPreviewUrl() != null && book.getId() != null) {
                    // Asks the Worker service to add a task that downloads this book's cover,
                    // keyed by the book id.
                    Intent downloadIntent = new Intent(rootView.getContext(), Worker.class);
                    downloadIntent.putExtra("sk.dordaro.android.eBookReader.ServiceType",
                            "sk.dordaro.android.eBookReader.AddTask");
                    downloadIntent.putExtra("sk.dordaro.android.eBookReader.Task",
                            new Task(Task.TaskTypes.DOWNLOAD_EBOOK_COVER, book.getId()));
                    rootView.getContext().startService(downloadIntent);
                }
        }

        // Keeps the current drawable's bounds so the drawable swapped in below can be given the
        // same rectangle at the end of binding.
        Rect preRect = holder.progressBar.getProgressDrawable().getBounds();
        switch (book.getType()){
            // Linked and local-preview books are shown like local ones: reading progress and the
            // checked button.
            case LINKED:
            case LOCAL_PREVIEW:
                holder.progressBar.setVisibility(ProgressBar.VISIBLE);
                holder.progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.n_emagazine_listitem_reading_progress));
                // ProgressBar skips a value equal to the current one, so setting 0 first makes the
                // next call always take effect on the new drawable.
                holder.progressBar.setProgress(0);
                // Multiplies the reading fraction by 100 and truncates, so 0.427 becomes 42.
                holder.progressBar.setProgress((int)(getReadedPercenatage(book) * 100));
                holder.actionButton.setBackgroundResource(R.drawable.n_button_item_checked);
                break;
            case SERVER:
                holder.progressBar.setVisibility(Button.INVISIBLE);
                holder.actionButton.setBackgroundResource(R.drawable.n_button_item_download);
                break;
            case DOWNLOADING:
                holder.progressBar.setVisibility(ProgressBar.VISIBLE);
                holder.progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.n_emagazine_listitem_download_progress));
                holder.progressBar.setProgress(0);
                // Uses the downloaded size directly as the progress value, cast to int.
                holder.progressBar.setProgress((int) book.getSizeDownloaded());
                holder.actionButton.setBackgroundResource(R.drawable.n_button_item_cancel_download);
                break;
            case LOCAL:
                holder.progressBar.setVisibility(ProgressBar.VISIBLE);
                holder.progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.n_emagazine_listitem_reading_progress));
                holder.progressBar.setProgress(0);
                holder.progressBar.setProgress((int)(getReadedPercenatage(book) * 100));
                holder.actionButton.setBackgroundResource(R.drawable.n_button_item_checked);
                break;
        }
        // A row shows the stored check value only in MODIFY mode; in every other mode, or for an
        // id missing from the map, it is unchecked.
        if(libraryAdapter.checked.get(book.getId()) != null && listViewMode == ListViewMode.MODIFY){
            holder.stateLayout.setCheck(libraryAdapter.checked.get(book.getId()));
        }else{
            holder.stateLayout.setCheck(false);
        }

        // Gives the freshly set drawable the bounds saved before the switch.
        holder.progressBar.getProgressDrawable().setBounds(preRect);
        // Copied into a final local so the click listener below can use it.
        final String id = book.getId();
        try {
            // The info button and divider appear only for ids that parse to a positive integer:
            // "15" shows them, while "0", "-3", "abc" or null hide them, the last two through
            // NumberFormatException.
            if(Integer.valueOf(id) > 0) {
                holder.infoButton.setVisibility(Button.VISIBLE);
                holder.buttonsDivider.setVisibility(View.VISIBLE);
            } else {
                holder.infoButton.setVisibility(Button.INVISIBLE);
                holder.buttonsDivider.setVisibility(View.INVISIBLE);
            }
        } catch (NumberFormatException e) {
            holder.infoButton.setVisibility(Button.INVISIBLE);
            holder.buttonsDivider.setVisibility(View.INVISIBLE);
        }
        holder.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the info screen only when the list is not in a selection mode.
                if (getListViewMode() == ListViewMode.NONE) {
                    openEBookInfo(id);
                }
            }
        });
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Treats a tap on the action button as a tap on the whole row, passing this row,
                // its position and id 0 to the superclass handler.
                EBooksListFragment.super.onItemClick(listView, rowView, position, 0);
            }
        });
        // The mark is visible only when the sample flag is exactly "yes".
        if(!book.getIsSample().equals("yes")){
            holder.markImage.setVisibility(View.INVISIBLE);
        }else{
            holder.markImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Caches one row's child views so binding does not repeat findViewById; bindItemView fills
     * every field except publisherText, which it only hides.
     */
    public static class EBookHolder {
        public Button infoButton;
        public TextView titleText;
        public TextView authorText;
        public TextView publisherText;
        public ImageView coverImage;
        public ProgressBar progressBar;
        public Button actionButton;
        public ListStateLayout stateLayout;
        public View buttonsDivider;
        public View markImage;
    }
}
