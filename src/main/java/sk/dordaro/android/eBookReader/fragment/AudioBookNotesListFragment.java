/*
 * Shows the notes attached to one audiobook's bookmarks as a list and lets the user jump to one or
 * delete it. getInstance stores the book id in the arguments. onCreateView inflates the layout,
 * and initializeEBooksAdapter wires up the list, the empty view and the adapter. Each onResume
 * reloads the book through updateAdapters, which also sets the ebook field that the rows and
 * onPause rely on. Tapping a row returns the bookmark's chapter and position to the hosting
 * activity as its result, while deleting one marks the book unsynced, queues a cloud sync and
 * refills the list.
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

public class AudioBookNotesListFragment extends Fragment implements AdapterView.OnItemClickListener {

	public final String TAG = TextHelper.appendSimpleName(
			EBookBookmarksListFragment.class, TextHelper.startBuilder(
					"WookySuperReader: "));
	public static final String fragmentId = EBookBookmarksListFragment.class
			.getSimpleName();
	public final static String ARGS_BOOK_ID = "BOOK_ID";

	public View mFragmentView;
	public AudioBookBookmarksAdapter mAudioBookBookmarksAdapter;
	/**
	 * Assigned only by updateAdapters, so it stays null until the first onResume; getView, the
	 * click handlers and onPause all read it.
	 */
	public AudioBook ebook = null;
	public ListView mListView;

	public TextView emptyText;

	/**
	 * Puts the book id under ARGS_BOOK_ID, and both initializeEBooksAdapter and updateAdapters
	 * read it back from getArguments, so the fragment needs to be created through this method.
	 */
	public static Fragment getInstance(String bookId) {
		Fragment G08Profile_Coins_Purchases_News = new AudioBookNotesListFragment();
		Bundle bundle = new Bundle();
		bundle.putString(ARGS_BOOK_ID, bookId);
		G08Profile_Coins_Purchases_News
				.setArguments(bundle);
		return G08Profile_Coins_Purchases_News;
	}

	 /**
	  * Adapter over the filtered bookmark list that updateAdapters supplies; each row shows a
	  * position summary, the date added and the note, and carries its own open and remove
	  * handlers.
	  */
	 public class AudioBookBookmarksAdapter extends BaseAdapter {

		/**
		 * Replaced as a whole by setAudioBookBookmarks rather than changed in place; it starts
		 * empty, so the list shows nothing before the first refresh.
		 */
		public List<AudioBookBookmark> mAudioBookBookmarks = new ArrayList<AudioBookBookmark>();
		public SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yy");

		public LayoutInflater mInflater;

		public AudioBookBookmarksAdapter(Context context) {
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
			// The row index doubles as the id, so ids shift when a refresh removes an earlier
			// entry.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			BookmarkHolder bookmarkHolder = null;
			// View-holder reuse: a new row is inflated and its child views are cached in a
			// BookmarkHolder stored as the tag, while a recycled row gets its holder back from the
			// tag.
			if (convertView == null) {
				if (mInflater == null) {
					return convertView;
				}
				convertView = mInflater.inflate(
						R.layout.n_notes_listitem,
						parent, false);
				bookmarkHolder = new BookmarkHolder();
				bookmarkHolder.titleView = (TextView) convertView
						.findViewById(R.id.TextView_bookmarks_listitem_title);
				bookmarkHolder.dateView = (TextView) convertView
						.findViewById(R.id.TextView_bookmarks_listitem_date);
				bookmarkHolder.removeButton = (RelativeLayout) convertView
						.findViewById(R.id.Button_bookmarks_listitem_remove);
				bookmarkHolder.noteView = (TextView) convertView
						.findViewById(R.id.TextView_bookmarks_listitem_note);
				convertView.setTag(bookmarkHolder);
			} else {
				bookmarkHolder = (BookmarkHolder) convertView.getTag();
			}
			final AudioBookBookmark bookmark = mAudioBookBookmarks.get(position);
			
			
			// The placeholders receive, in order, the chapter's order, the count of readable items
			// and the bookmark's global percentage, so for a bookmark in chapter 3 of a 12-item
			// book the template's {0} is 3 and {1} is 12.
			String bookmarkText = MessageFormat.format(getResources().getString(R.string.audiobook_bookmark), ebook.getChapterById(bookmark.getChapterId()).getOrder(),ebook.getReadableItems().size(),bookmark.getGlobalPositionPercentage(ebook, getContext()));
			
			bookmarkHolder.titleView.setText(bookmarkText);
			bookmarkHolder.dateView.setText(dateFormatter.format(bookmark
					.getDateAdded()));
			bookmarkHolder.noteView.setText(bookmark.getNote());
			// Listeners are set on every bind, not only when a row is inflated, because a recycled
			// row must act on the bookmark now at this position.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					//jump to readable position
					ebook.setLastPosition(new AudioBookBookmark(bookmark));
					
					// The last position is saved on the book first; the null check then guards the
					// result delivery, which hands the chapter order and the offset within the
					// chapter back to the caller before the activity closes.
					Activity act = getActivity();
					if (act != null) {
						Intent intent = new Intent();

						Bundle b = new Bundle();

						b.putInt("chapterOrder", ebook.getChapterById(
								bookmark.getChapterId()).getOrder());
						b.putInt("chapterPosition",
								bookmark.getChapterPosition());

						intent.putExtras(b);
						act.setResult(Activity.RESULT_OK, intent);

						act.finish();
					}
				}
			});
			
			// This second remove control is looked up on every bind rather than cached in the
			// holder; it runs the same delete, sync and refresh sequence as removeButton below.
			convertView.findViewById(R.id.Button_bookmarks_listitem_remove2).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				     ebook.removeBookmark(bookmark);
				     
				     // The sync is queued after the removal, so the queued state no longer holds
				     // the bookmark; updateAdapters then reloads the book and refills the list.
				     scheduleBookSync(ebook);

				     updateAdapters();
					
				}
			});

			bookmarkHolder.removeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ebook.removeBookmark(bookmark);

					scheduleBookSync(ebook);

					updateAdapters();
				}
			});

			return convertView;
		}

		/**
		 * Swaps the backing list without notifying the view; callers call notifyDataSetChanged
		 * afterwards, as updateAdapters does.
		 */
		public void setAudioBookBookmarks(ArrayList<AudioBookBookmark> mAudioBookBookmarks) {
			this.mAudioBookBookmarks = mAudioBookBookmarks;
		}

		public class BookmarkHolder {
			public TextView titleView;
			public TextView dateView;
			public TextView noteView;
			public RelativeLayout removeButton;
		}

	}

	/**
	 * Clears the synced flag before queueing the job, then asks the Worker service to add a
	 * SYNC_AUDIOBOOK_TO_CLOUD task for this book's id; the two string extras select the service's
	 * add-task path.
	 */
	private void scheduleBookSync(AbstractBook book) {
	     book.setSynced_to_cloud(false);

	     Intent intent = new Intent(getActivity(), Worker.class);
	     intent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
	     intent.putExtra("sk.dordaro.android.eBookReader.Task", new Task(Task.TaskTypes.SYNC_AUDIOBOOK_TO_CLOUD, new String[]{book.getId()}));

	     getActivity().startService(intent);
	}

	private void initializeEBooksAdapter() {

		mListView = (ListView) mFragmentView
				.findViewById(R.id.ListView_eBookContent);
		// create empty view
		mListView.setEmptyView((TextView) mFragmentView
				.findViewById(android.R.id.empty));

		String bookId = getArguments().getString(ARGS_BOOK_ID);
		
		// If the book is unknown, the method returns before the adapter exists; updateAdapters
		// then also finds no book and returns before it touches the adapter.
		if(Reader.getInstance().getAudioBook(bookId) == null) {
			Log.e(TAG, "Error audiobook with id="+bookId+" was not found");
			return;
		}
		
		String lang = Reader.getInstance().getSettings()
				.getLanguage();
		
		"".equals(lang);
		
		emptyText = (TextView) mFragmentView
				.findViewById(android.R.id.empty);

		// The string resource's {0} is replaced with an <img/> tag, and the ImageGetter supplies
		// the bookmark icon for it, so the empty-list message shows the icon inline.
		Spanned text = Html.fromHtml(
				MessageFormat.format(getResources().getString(R.string.empty_ListView_AudioBook_notes), "<img/>"), new Html.ImageGetter() {

					@Override
					public Drawable getDrawable(String arg0) {
						 Drawable drawable = getResources().getDrawable(R.drawable.n_bookmark_listitem);
						    // The bounds use the icon's natural width but the text size as the
						    // height, so the icon matches the line height; emptyText is already
						    // assigned by the time this runs.
						    drawable.setBounds(0, 0, 
						    		0+drawable.getIntrinsicWidth(), 0+(
				                            (int) emptyText.getTextSize()
				                            )
						                    );

						    return drawable;
					}
				}, null);
		
		emptyText.setText(text);

		mAudioBookBookmarksAdapter = new AudioBookBookmarksAdapter(getActivity());

		mListView.setAdapter(mAudioBookBookmarksAdapter);

		mListView.setOnItemClickListener(this);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mFragmentView = inflater.inflate(
				R.layout.n_ebook_content_listview, container, false);
		// Falls back to the base implementation if inflation yields null, which skips adapter
		// setup.
		if (mFragmentView == null) {
			return super.onCreateView(inflater, container, savedInstanceState);
		}

		initializeEBooksAdapter();

		return mFragmentView;
	}

	/**
	 * Only logs; opening and removing are handled by the listeners that getView attaches to each
	 * row.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Log.d(TAG, "onBookmarkClick(position = " + position + ")");

	}

	@Override
	public void onPause() {

		// Any exception from saving is logged and swallowed, so super.onPause always runs.
		try {
			ebook.saveBookState();
			
		} catch (Exception e) {
			Log.d(TAG, "Error saving book state", e);
		}

		super.onPause();
	}

	@Override
	public void onResume() {

		super.onResume();
		// Reloads on every resume, so notes changed elsewhere show up when the fragment comes
		// back.
		updateAdapters();
	}

	private void updateAdapters() {
		String bookId = getArguments().getString(ARGS_BOOK_ID);
		// The book is fetched again from the Reader singleton on each call, and load() runs before
		// its bookmarks are read.
		ebook = Reader.getInstance().getAudioBook(bookId);
		try {
			if(ebook == null) {
				return;
			}
			
			ebook.load();
			
			
			ArrayList<AudioBookBookmark> audioBookBookmarks = new ArrayList<AudioBookBookmark>();
			// Keeps only bookmarks that carry a note: entries with a non-null share id of zero or
			// less are dropped, as are notes that are null, empty or the literal text "null". For
			// example, a bookmark with shareId 0 is skipped even if it has a note, while one with
			// a null shareId and the note "ok" is kept.
			for (AudioBookBookmark bookmark : ebook.getBookmarksAudioBook()) {

						if (bookmark.getShareId() != null && bookmark.getShareId() <= 0) {
							continue;
						}

					if (bookmark.getNote()==null || "null".equals(bookmark.getNote()) || "".equals(bookmark.getNote()))
						continue;

					audioBookBookmarks.add(bookmark);
				}

			mAudioBookBookmarksAdapter.setAudioBookBookmarks(audioBookBookmarks);
			mAudioBookBookmarksAdapter.notifyDataSetChanged();
			
			// Runs after the list is refreshed; an EPubParseException from this block only prints
			// a stack trace and leaves the previous list in place.
			ebook.checkDuration(getContext());
		} catch (EPubParseException e) {
			e.printStackTrace();
		}
	}

}
