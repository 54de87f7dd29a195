/*
 * Shows the plain bookmarks of one audiobook in a list and lets the user jump to one or delete it.
 * The book id travels in the fragment arguments set by getInstance. onCreateView builds the list,
 * the empty-view text and the adapter, and each onResume reloads the book through the shared
 * Reader and refills the adapter. Tapping a row hands the bookmark's chapter order and position
 * back to the host activity as its result and closes that activity. Either remove control deletes
 * the bookmark, queues a cloud sync through the Worker service and reloads the list; the fragment
 * and its adapter share the ebook field, which getView reads to format each row.
 */
package sk.dordaro.android.eBookReader.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.AudioBook;
import sk.dordaro.android.eBookReader.ebook.AudioBookBookmark;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.ebook.Task;
import sk.dordaro.android.eBookReader.ebook.Worker;
import sk.dordaro.android.eBookReader.ebook.exception.EPubParseException;

import unnamed.TextHelper;

public class AudioBookBookmarksListFragment extends Fragment implements AdapterView.OnItemClickListener {

    public final String TAG = TextHelper.appendSimpleName(EBookBookmarksListFragment.class, TextHelper.startBuilder("WookySuperReader: "));

    public View mFragmentView;
    public ListView mListView;
    public AudioBookBookmarksAdapter mAudioBookBookmarksAdapter;
    public TextView emptyText;

    public static final String fragmentId = EBookBookmarksListFragment.class.getSimpleName();
    public static final String ARGS_BOOK_ID = "BOOK_ID";
    /**
     * Set by updateAdapters on each resume and null until then; getView, the click handlers and
     * onPause all read it.
     */
    public AudioBook ebook = null;

    /**
     * Stores the book id in the arguments bundle, where initializeEBooksAdapter and updateAdapters
     * read it, so the fragment has to be created through this method for getArguments to hold the
     * id.
     */
    public static Fragment getInstance(String bookId) {
        Fragment fragment = new AudioBookBookmarksListFragment();

        Bundle args = new Bundle();
        args.putString(ARGS_BOOK_ID, bookId);        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Wires the list view, its empty view and the adapter; if the Reader has no audiobook under
     * the id, it logs the error and returns before the empty text and the adapter are set up.
     */
    private void initializeEBooksAdapter() {
        mListView = ((ListView) mFragmentView.findViewById(R.id.ListView_eBookContent));
        mListView.setEmptyView(((TextView) mFragmentView.findViewById(android.R.id.empty)));
        String bookId = getArguments().getString(ARGS_BOOK_ID);
        if(Reader.getInstance().getAudioBook(bookId) == null){
            Log.e(TAG, "Error audiobook with id=" + bookId + " was not found");
            return;
        }
        "".equals(Reader.getInstance().getSettings().getLanguage());
        emptyText = (TextView) mFragmentView.findViewById(android.R.id.empty);
        // Puts an <img/> tag into argument slot 0 of the localised empty-list message so that
        // Html.fromHtml can render the bookmark icon inline in the sentence.
        String bookmark = MessageFormat.format(getResources().getString(R.string.empty_ListView_AudioBook_bookmarks),"<img/>");
        Spanned span = Html.fromHtml(bookmark, new Html.ImageGetter() {

            @Override 
            public Drawable getDrawable(String source) {
                // Every image in the message gets the same bookmark icon, kept at its natural
                // width but with its height set to the empty text's font size in pixels, so a 40px
                // text size gives a 40px tall icon.
                Drawable d = getResources().getDrawable(R.drawable.n_bookmark_listitem);
                d.setBounds(0, 0, 0 + d.getIntrinsicWidth(), (int) emptyText.getTextSize() + 0);
                return d;
            }
        }, null);
        emptyText.setText(span);
        mAudioBookBookmarksAdapter = new AudioBookBookmarksAdapter(getActivity());
        // The fragment is registered as the item-click listener, but the rows also set their own
        // click listeners in getView.
        mListView.setAdapter(mAudioBookBookmarksAdapter);        mListView.setOnItemClickListener(this);
    }

    /**
     * Clears the book's synced flag, then asks the Worker service to add a task that syncs this
     * audiobook, identified by its id, to the cloud.
     */
    private void scheduleBookSync(AbstractBook ebook) {
        ebook.setSynced_to_cloud(false);
        Intent workerIntent = new Intent(getActivity(), Worker.class);
        workerIntent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
        workerIntent.putExtra("sk.dordaro.android.eBookReader.Task", new Task(Task.TaskTypes.SYNC_AUDIOBOOK_TO_CLOUD, new String[]{ebook.getId()}));
        getActivity().startService(workerIntent);
    }

    /**
     * Runs on every resume and after each removal, so the list reflects the book's current
     * bookmarks; a parse error while loading is printed and leaves the previous list in place.
     */
    private void updateAdapters() {
        String bookId = getArguments().getString(ARGS_BOOK_ID);
        ebook = Reader.getInstance().getAudioBook(bookId);
        if(ebook == null)
            return;
        try {
            ebook.load();
            ArrayList<AudioBookBookmark> items = new ArrayList<AudioBookBookmark>();            for(AudioBookBookmark b : ebook.getBookmarksAudioBook()) {
                // Keeps only bookmarks whose share id is null or positive and whose note is null
                // or empty, so a bookmark with share id 0, or one with note "x", is left out.
                if ((b.getShareId()==null ||b.getShareId()>0) && (b.getNote()==null || b.getNote().length()==0)) {
                    items.add(b);
                }
            }
            mAudioBookBookmarksAdapter.setAudioBookBookmarks(items);
            mAudioBookBookmarksAdapter.notifyDataSetChanged();
        } catch (EPubParseException e) {
            e.printStackTrace();
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it, because the fragment manager adds the
        // returned view to the container.
        mFragmentView = inflater.inflate(R.layout.n_ebook_content_listview, container, false);
        if(mFragmentView == null)
            return super.onCreateView(inflater, container, savedInstanceState);
        initializeEBooksAdapter();
        return mFragmentView;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                            long id) {
        Log.d(TAG, "onBookmarkClick(position = " + position + ")");
    }

    @Override
    public void onPause() {
        // Any exception thrown while saving the book state is logged at debug level, so the pause
        // always completes.
        try {
            this.ebook.saveBookState();
        } catch (Exception e) {
            Log.d(TAG, "Error saving book state", e);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt on every resume, not only when the view is created.
        updateAdapters();
    }

    /**
     * Binds AudioBookBookmark objects to list rows and attaches the open and remove actions to
     * each row; because it reads the enclosing fragment's ebook field, rows can be rendered only
     * after updateAdapters has loaded a book.
     */
    public class AudioBookBookmarksAdapter extends BaseAdapter {

        public LayoutInflater mInflater;
        public List<AudioBookBookmark> mAudioBookBookmarks = new ArrayList<AudioBookBookmark>();
        /**
         * Formats the date column as two-digit day, month and year separated by dots.
         */
        public SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yy");

        /**
         * The context must be an Activity, since it is cast to get the layout inflater.
         */
        public AudioBookBookmarksAdapter(Context context){
            mInflater = ((Activity) context).getLayoutInflater();
        }

        @Override
        public int getCount() {
            return mAudioBookBookmarks.size();
        }

        @Override
        public Object getItem(int position) {
            return mAudioBookBookmarks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BookmarkHolder holder;

            // New rows are inflated and their child views cached in a BookmarkHolder stored as the
            // view's tag; recycled rows reuse that holder instead of looking the views up again.
            if (convertView == null) {
                if(mInflater==null)
                    return convertView;
                convertView = mInflater.inflate(R.layout.n_bookmarks_listitem, parent, false);
				holder = new BookmarkHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.TextView_bookmarks_listitem_title);
				holder.dateView = (TextView) convertView.findViewById(R.id.TextView_bookmarks_listitem_date);
				holder.removeButton = (RelativeLayout) convertView.findViewById(R.id.Button_bookmarks_listitem_remove);
				convertView.setTag(holder);
			} else {
				holder = (BookmarkHolder) convertView.getTag();
			}

            final AudioBookBookmark bookmark = mAudioBookBookmarks.get(position);
            // The row title fills the audiobook_bookmark string with the bookmark's chapter order,
            // the total number of readable items and the bookmark's global position percentage.
            String mes = MessageFormat.format(
                    AudioBookBookmarksListFragment.this.getResources().getString(R.string.audiobook_bookmark),
                    ebook.getChapterById(bookmark.getChapterId()).getOrder(),
                    ebook.getReadableItems().size(),
                    bookmark.getGlobalPositionPercentage(ebook, AudioBookBookmarksListFragment.this.getContext()));
            holder.titleView.setText(mes);
			// Listeners are set again on every bind, because a recycled row view may still carry
			// handlers for the bookmark it showed before.
			holder.dateView.setText(dateFormatter.format(bookmark.getDateAdded()));            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {                    AudioBookBookmarksListFragment.this.ebook.setLastPosition(new AudioBookBookmark(bookmark));                    final Activity activity = AudioBookBookmarksListFragment.this.getActivity();                    if (activity != null) {
                        Bundle extras = new Bundle();
                        extras.putInt("chapterOrder", ebook.getChapterById(bookmark.getChapterId()).getOrder());
                        extras.putInt("chapterPosition", bookmark.getChapterPosition());
                        Intent intent = new Intent();
                        intent.putExtras(extras);                        activity.setResult(Activity.RESULT_OK, intent);
                        activity.finish();
                    }
                }
            });
            // The row layout has two separate remove views, and both run the same removal: delete
            // the bookmark, queue a cloud sync, then reload the list so that the deleted row
            // disappears.
            View rl = convertView.findViewById(R.id.Button_bookmarks_listitem_remove2);
            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ebook.removeBookmark(bookmark);
                    AudioBookBookmarksListFragment.this.scheduleBookSync(ebook);
                    AudioBookBookmarksListFragment.this.updateAdapters();
                }
            });
            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ebook.removeBookmark(bookmark);
                    AudioBookBookmarksListFragment.this.scheduleBookSync(ebook);
                    AudioBookBookmarksListFragment.this.updateAdapters();
                }
            });
            return convertView;
        }

        /**
         * Caches a row's child views so that getView avoids repeated findViewById calls.
         */
        public class BookmarkHolder {
			public TextView titleView;
			public TextView dateView;
			public RelativeLayout removeButton;
		}

		/**
		 * Replaces the list reference without copying it or notifying the list; the caller has to
		 * call notifyDataSetChanged afterwards, as updateAdapters does.
		 */
		public void setAudioBookBookmarks(ArrayList<AudioBookBookmark> audioBookBookmarks) {
            mAudioBookBookmarks = audioBookBookmarks;
        }
    }
}
