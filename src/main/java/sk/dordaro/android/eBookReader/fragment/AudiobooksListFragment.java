/*
 * Shows audiobooks as rows of the inherited audiobook list, and restores the list mode and checked
 * rows when the fragment is recreated. createItemView inflates a row and caches its child views in
 * an AudioBookHolder set as the view's tag. bindItemView reads that holder back and fills it from
 * one AudioBook: the cover, the progress bar and action button by book type, the check state,
 * title, duration, size in megabytes, authors and sample mark. When no cover is cached, it queues
 * a cover download with the Worker service. Taps on the info and action buttons go back to
 * inherited handling, keyed by the row's book id and position.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.AudioBook;
import sk.dordaro.android.eBookReader.ebook.Task;
import sk.dordaro.android.eBookReader.ebook.Worker;
import sk.dordaro.android.eBookReader.view.ListStateLayout;

import unnamed.TextHelper;

public class AudiobooksListFragment extends AbsAudioBooksFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with attachToRoot false because the fragment manager adds the
        // returned view to the container itself.
        rootView = inflater.inflate(R.layout.n_audiobooks_listview, container, false);
        setListView((ListView) rootView.findViewById(R.id.ListView_AudioBooks));

        if (savedInstanceState != null) {
            Log.d(TAG, TextHelper.startBuilder("On create saved bundle:").append(savedInstanceState.toString()).toString());
            // LIST_MODE holds the ordinal of the saved ListViewMode; when the key is absent it
            // falls back to 0, the first constant.
            this.listViewMode = ListViewMode.values()[savedInstanceState.getInt("LIST_MODE", 0)];
            // Checked rows are restored only when an adapter with a checked map already exists.
            // Each saved id becomes an entry mapped to true, and a missing list leaves an empty
            // map, so no row is checked.
            if (this.libraryAdapter != null && this.libraryAdapter.checked != null) {
                ArrayList<String> checkedStates = savedInstanceState.getStringArrayList("CHECKED_STATE");
                if (checkedStates != null) {
                    this.libraryAdapter.checked = new HashMap<>();
                    for (String checkedId : checkedStates) {
                        this.libraryAdapter.checked.put(checkedId, true);
                    }
                } else {
                    this.libraryAdapter.checked = new HashMap<>();
                }
                this.libraryAdapter.notifyDataSetChanged();
            }
        }

        return rootView;
    }

    /**
     * View holder stored as a row's tag, so binding a recycled row does not look up its child
     * views again.
     */
    public class AudioBookHolder {

        public ImageView cover;
        public TextView title;
        public TextView author;
        public TextView duration;
        public TextView size;
        public Button infoButton;

        public ProgressBar progressBar;
        public ListStateLayout stateLayout;
        public Button actionButton;
        public View markImage;
    }

    @Override
    public View createItemView(int position, LayoutInflater inflater, ViewGroup parent, AbstractBook book) {
        View view = inflater.inflate(R.layout.n_audiobook_listitem, parent, false);

        AudioBookHolder holder = new AudioBookHolder();
        holder.cover = (ImageView) view.findViewById(R.id.ImageView_audiobook_listitem_cover);
        holder.title = (TextView) view.findViewById(R.id.TextView_audiobook_listitem_title);
        holder.author = (TextView) view.findViewById(R.id.TextView_audiobook_listitem_author);
        holder.duration = (TextView) view.findViewById(R.id.TextView_audiobook_listitem_duration);
        holder.size = (TextView) view.findViewById(R.id.TextView_audiobook_listitem_size);
        holder.infoButton = (Button) view.findViewById(R.id.Button_audiobook_listitem_info);
        holder.progressBar = (ProgressBar) view.findViewById(R.id.ProgressBar_audiobook_listitem);
        holder.stateLayout = (ListStateLayout) view.findViewById(R.id.listStateLayout);
        holder.actionButton = (Button) view.findViewById(R.id.Button_audiobook_listitem_action);
        holder.markImage = (ImageView) view.findViewById(R.id.ImageView_audiobook_listitem_mark);

        // bindItemView casts this tag back to AudioBookHolder, so every row it binds must come
        // from this method.
        view.setTag(holder);
        return view;
    }


    @Override
    public void bindItemView(final int position, final View view, ViewGroup listView, final AbstractBook emagazine_book) {
        AudioBookHolder holder = (AudioBookHolder) view.getTag();
        AudioBook audioBook = (AudioBook) emagazine_book;
        Bitmap cover;

        // Without a cached bitmap the default image is shown. When the book has both a preview URL
        // and an id, a DOWNLOAD_AUDIOBOOK_COVER task is also sent to the Worker service, and this
        // happens on each bind until a bitmap is available.
        cover = audioBook.getCoverImageBitmap();
        if (cover != null) {
            holder.cover.setImageBitmap(cover);
        } else {
            holder.cover.setImageResource(R.drawable.default_cover);
            if ((audioBook.getPreviewUrl() != null) && (audioBook.getId() != null)) {
                Intent intent = new Intent(getActivity(), Worker.class);
                intent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
                Task task = new Task(Task.TaskTypes.DOWNLOAD_AUDIOBOOK_COVER, ((AudioBook) audioBook).getId());
                intent.putExtra("sk.dordaro.android.eBookReader.Task", task);
                getActivity().startService(intent);
            }
        }

        final String bookId = audioBook.getId();
        // The bounds are read before any setProgressDrawable call and reapplied further down, so
        // the swapped-in drawable is drawn in the same area as the one it replaces.
        Rect bounds = holder.progressBar.getProgressDrawable().getBounds();
        // The type picks what the bar shows: nothing for SERVER, the downloaded amount for
        // DOWNLOADING and PARTIAL, and reading progress for the local types. The action button
        // gets a download, cancel or checked background to match.
        switch (audioBook.getType()) {
            case SERVER: {
                holder.progressBar.setVisibility(View.INVISIBLE);
                holder.actionButton.setBackgroundResource(R.drawable.n_button_item_download);
                break;
            }
            case DOWNLOADING:
            case PARTIAL:
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.n_emagazine_listitem_download_progress));
                // Resetting to 0 first makes ProgressBar redraw even when the new value equals the
                // old one, which matters right after the drawable was swapped.
                holder.progressBar.setProgress(0);
                // The downloaded amount is cast to int and used directly as the progress value,
                // against the bar's configured maximum.
                holder.progressBar.setProgress((int) audioBook.getSizeDownloaded());
                holder.actionButton.setBackgroundResource(R.drawable.n_button_item_cancel_download);
                break;

            case LOCAL:
            case LOCAL_PREVIEW: {
                holder.progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.n_emagazine_listitem_reading_progress));
                holder.progressBar.setProgress(0);
                // The reading share is multiplied by 100 and truncated, so 0.425 becomes 42. A
                // result of 0 hides the bar rather than showing an empty one.
                holder.progressBar.setProgress((int) (getReadedPercenatage(audioBook) * 100));
                if (holder.progressBar.getProgress() == 0)
                    holder.progressBar.setVisibility(View.INVISIBLE);
                else
                    holder.progressBar.setVisibility(View.VISIBLE);
                holder.actionButton.setBackgroundResource(R.drawable.n_button_item_checked);
                break;

            }
        }

        // A row is checked only in MODIFY mode and only when the map has an entry for its id.
        // Every other case clears the check, which also resets recycled rows.
        if ((libraryAdapter.checked.get(audioBook.getId()) != null) && (listViewMode == ListViewMode.MODIFY) )
            holder.stateLayout.setCheck(libraryAdapter.checked.get(audioBook.getId()));
        else
            holder.stateLayout.setCheck(false);

        holder.progressBar.getProgressDrawable().setBounds(bounds);

        // bookId is captured as final so the listener opens the book this row was bound to.
        // Outside NONE mode the tap is ignored.
        holder.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListViewMode() == ListViewMode.NONE) {
                    openAudioBookInfo(bookId);
                }
            }

        });

        // Book names are parsed as HTML, so entities and tags in them are rendered rather than
        // shown literally.
        holder.title.setText(Html.fromHtml(audioBook.getName()));

        holder.duration.setText(AudioBook.getElapsedTimeHoursMinutesString(audioBook.getDuration()));

        // Bytes are divided by 1024*1024 and printed with exactly two decimals; for example,
        // 5,767,168 bytes gives 5.5 and shows as 5,50 MB.
        float sizeMb = (float)audioBook.getAudiobookFileSize() / (float)(1024*1024);
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        nf.setGroupingUsed(false);
        String size = nf.format(sizeMb);
        // Any '.' becomes ',' after the locale formatting; grouping is off, so only the decimal
        // separator is affected.
        size = size.replace('.', ',');
        holder.size.setText(size + " MB");

        // set author
        List<String> authors;
        authors = audioBook.getAuthors();
        // The author field is cleared for books with no authors, so a recycled view does not keep
        // the previous book's authors.
        if (!authors.isEmpty()) {
            // The first author is set and each further one is appended after a comma and space, so
            // [A, B, C] shows as A, B, C.
            holder.author.setText(authors.get(0));
            if (authors.size() > 1) {
                for (int i = 1; i < authors.size(); i++) {
                    holder.author.append(TextHelper.startBuilder(", ").append(authors.get(i)).toString());
                }
            }
        } else {
            holder.author.setText("");
        }

        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the action button through the inherited item click with this row's view
                // and position; the parent is passed as null and the id as 0.
                AudiobooksListFragment.super.onItemClick(null, view, position, 0L);
            }
        });

        // Sample books show the mark. INVISIBLE rather than GONE keeps the row layout the same
        // either way.
        if(audioBook.getIsSample().equals("yes"))
            holder.markImage.setVisibility((View.VISIBLE));
        else
            holder.markImage.setVisibility((View.INVISIBLE));


    }






}
