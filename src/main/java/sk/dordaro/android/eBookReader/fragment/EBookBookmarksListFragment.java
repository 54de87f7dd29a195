/*
 * Lists the saved bookmarks of one book, either an e-book or an image book, and lets the user jump
 * to or delete each one. The book id travels in the fragment arguments. onCreateView picks the
 * adapter type and the empty text from the book type. onResume loads the book and fills the
 * adapter with the bookmarks it keeps. Row clicks store the chosen position on the book and finish
 * the activity, while remove buttons delete the bookmark and reload the list through
 * refreshAdapters; onPause writes the book state back.
 */
package sk.dordaro.android.eBookReader.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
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
import sk.dordaro.android.eBookReader.ebook.EBookBookmark;
import sk.dordaro.android.eBookReader.ebook.ImageBookBookmark;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.ebook.exception.EPubParseException;

import unnamed.TextHelper;

public class EBookBookmarksListFragment extends Fragment implements AdapterView.OnItemClickListener
{
	public final String TAG = TextHelper.appendSimpleName(EBookBookmarksListFragment.class, TextHelper.startBuilder("WookySuperReader: "));
	
	public static final String fragmentId = EBookBookmarksListFragment.class.getSimpleName();
	public static final String ARGS_BOOK_ID = "BOOK_ID";
	
	/**
	 * Set by updateAdapters on every resume and read by the row listeners and onPause; stays null
	 * while the id matches no book.
	 */
	public AbstractBook ebook = null;
	
	public View mFragmentView;
	public ListView mListView;

	/**
	 * Created only when the id resolves to a book, which is also the only case in which
	 * updateAdapters reaches it.
	 */
	public EBookBookmarksAdapter mEBookBookmarksAdapter;
	
	/**
	 * Lets the adapter's anonymous click listeners, which live inside the inner class, start a
	 * full reload of the owning fragment after a removal.
	 */
	public static void refreshAdapters(EBookBookmarksListFragment eBookBookmarksListFragment)
	{
		eBookBookmarksListFragment.updateAdapters();
	}

	/**
	 * The id is kept in the arguments bundle so that a fragment recreated by the system can still
	 * look up the same book.
	 */
	public static Fragment getInstance(String bookId)
	{
		final Fragment fragmentNew = new EBookBookmarksListFragment();
		final Bundle args = new Bundle();
		args.putString(ARGS_BOOK_ID, bookId);
		fragmentNew.setArguments(args);
		return fragmentNew;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{	
		mFragmentView = inflater.inflate(R.layout.n_ebook_content_listview, container, false);
		// A null inflation falls back to the base implementation and skips adapter setup, leaving
		// mListView and the adapter unset.
		if (mFragmentView == null) return super.onCreateView(inflater, container, savedInstanceState);
		
		initializeEBooksAdapter();

		return mFragmentView;
	}
	
	
	private void initializeEBooksAdapter()
	{
		mListView = (ListView) mFragmentView.findViewById(R.id.ListView_eBookContent);
		
		final TextView textViewEmpty = (TextView) mFragmentView.findViewById(android.R.id.empty);
		mListView.setEmptyView(textViewEmpty);
		
		final String bookId = getArguments().getString(ARGS_BOOK_ID);
		
		// The id is looked up as an e-book first, then as an image book. As in updateAdapters, an
		// id matching neither leaves the list with only its empty view.
		AbstractBook ebook = Reader.getInstance().getEBook(bookId);
		if (ebook == null)
			ebook = Reader.getInstance().getImageBook(bookId);
		
		if (ebook == null) return;
		
		final AbstractBook.AbstractBookType bookType = ebook.getBookType();
		
		// Adapter type: 0 = e-book bookmarks, 1 = image book bookmarks
		int type = 0;
		// The type chosen here fixes which of the adapter's two lists getCount, getItem and
		// getView read for the adapter's whole life.
		switch (bookType)
		{
			case EBOOK:
				type = 0;
				((TextView) mFragmentView.findViewById(android.R.id.empty)).setText(getResources().getString(R.string.empty_ListView_eBook_bookmarks));
				break;
				
			case IMAGEBOOK:
				type = 1;
				((TextView) mFragmentView.findViewById(android.R.id.empty)).setText(getResources().getString(R.string.empty_ListView_eMagazine_bookmarks));
				break;
		}
		
		// The adapter's constructor casts this context to Activity, so it must be built while the
		// fragment is attached.
		mEBookBookmarksAdapter = new EBookBookmarksAdapter(getActivity(), type);
		
		mListView.setAdapter(mEBookBookmarksAdapter);
		mListView.setOnItemClickListener(this);
	}
	

	/**
	 * Resolves the book the same way as initializeEBooksAdapter, loads it, then replaces the
	 * adapter's list for that book type and asks the list to redraw. A parse or I/O failure is
	 * only printed, so the adapter keeps whatever it showed before.
	 */
	private void updateAdapters()
	{
		final String bookId = getArguments().getString(ARGS_BOOK_ID);
		ebook = Reader.getInstance().getEBook(bookId);
		if (ebook == null)
			ebook = Reader.getInstance().getImageBook(bookId);
		
		if (ebook == null) return;
		
		final AbstractBook.AbstractBookType bookType = ebook.getBookType();
		
		switch (bookType)
		{
			case EBOOK:
				try
				{
					ebook.load();
					final List<EBookBookmark> bookmarks = new ArrayList<EBookBookmark>();
					
					final List<EBookBookmark> b = ebook.getBookmarks();
					for (EBookBookmark eBookBookmark : b)
					{
						// Keeps bookmarks with no share id or a positive one; for example, ids
						// null and 5 are shown, while 0 or -1 are left out.
						if ((eBookBookmark.getShareId() == null) || (eBookBookmark.getShareId() > 0))
							bookmarks.add(eBookBookmark);
					}
					mEBookBookmarksAdapter.setBookBookmarks(bookmarks);
					mEBookBookmarksAdapter.notifyDataSetChanged();
				}
				catch (EPubParseException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				
				break;
				
			case IMAGEBOOK:
				try
				{
					ebook.load();
					final List<ImageBookBookmark> bookmarks = new ArrayList<ImageBookBookmark>();
					
					final List<ImageBookBookmark> b = ebook.getBookmarksImageBook();
					for (ImageBookBookmark eBookBookmark : b)
					{
						// Same share id filter as for e-book bookmarks.
						if ((eBookBookmark.getShareId() == null) || (eBookBookmark.getShareId() > 0))
							bookmarks.add(eBookBookmark);
					}
					mEBookBookmarksAdapter.setImageBookBookmarks(bookmarks);
					mEBookBookmarksAdapter.notifyDataSetChanged();
				}
				catch (EPubParseException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				break;
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Log.d(TAG, "onBookmarkClick(position = " + position + ")");
	}

	public class EBookBookmarksAdapter extends BaseAdapter
	{
		public List<EBookBookmark> mBookBookmarks = new ArrayList<EBookBookmark>();
		public List<ImageBookBookmark> mImageBookBookmarks = new ArrayList<ImageBookBookmark>();
		public LayoutInflater mInflater;
		
		/**
		 * Produces a two-digit day, month and year separated by dots.
		 */
		public SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yy");
		
		public int type = 0;
		
		public EBookBookmarksAdapter(Context context, int type)
		{
			mInflater = ((Activity) context).getLayoutInflater();
			this.type = type;
		}

		@Override
		public int getCount()
		{
			if (type == 0)
				return mBookBookmarks.size();
			else
				return mImageBookBookmarks.size();
		}

		@Override
		public Object getItem(int position)
		{
			if (type == 0)
				return mBookBookmarks.get(position);
			else
				return mImageBookBookmarks.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Recycled rows reuse the BookmarkHolder stored as the view tag, but text and every click
		 * listener are bound again on each call, so each listener closes over the bookmark at the
		 * current position and not the one the row showed before.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			BookmarkHolder holder;
			
			if (convertView == null)
			{
				// Without an inflater no row can be built, and null is returned.
				if (mInflater == null) return convertView;
				
				convertView = mInflater.inflate(R.layout.n_bookmarks_listitem, parent, false);
				
				holder = new BookmarkHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.TextView_bookmarks_listitem_title);
				holder.dateView = (TextView) convertView.findViewById(R.id.TextView_bookmarks_listitem_date);
				holder.removeButton = (RelativeLayout) convertView.findViewById(R.id.Button_bookmarks_listitem_remove);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (BookmarkHolder) convertView.getTag();
			}
			
			if (type == 0)
			{
				final EBookBookmark bookmark = mBookBookmarks.get(position);
				// Arguments for the book_bookmark pattern are the one-based item number, the count
				// of readable items and the global position; item index 2 in a 10-item book gives
				// 3 and 10.
				final Object[] args =
				{
					(bookmark.getCurrentItemIndex() + 1),
					ebook.getReadableItems().size(),
					bookmark.getGlobalPosition()
				};
				final String title = MessageFormat.format(getResources().getString(R.string.book_bookmark), args);
				
				holder.titleView.setText(title);
				holder.dateView.setText(dateFormatter.format(bookmark.getDateAdded()));
				
				convertView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// A copy of the bookmark becomes the book's last position, then the
						// hosting activity is finished.
						ebook.setLastPosition(new EBookBookmark(bookmark));
						getActivity().finish();
					}
				});
				
				// E-book rows give a second remove view the same delete action as removeButton;
				// this view is looked up on the row each time and is not cached in the holder.
				convertView.findViewById(R.id.Button_bookmarks_listitem_remove2).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						ebook.removeBookmark(bookmark);
						// The reload reads the bookmarks back from the book, so the removed entry
						// drops out of the list.
						refreshAdapters(EBookBookmarksListFragment.this);
					}
				});
				
				holder.removeButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						ebook.removeBookmark(bookmark);
						refreshAdapters(EBookBookmarksListFragment.this);
					}
				});
			}
			else if (type == 1)
			{
				final ImageBookBookmark bookmark = mImageBookBookmarks.get(position);
				// Title arguments are the one-based page number and the page count; page index 0
				// of 20 pages gives 1 and 20.
				final Object[] args =
				{
					(bookmark.getPageIndex() + 1),
					ebook.getPages().size()
				};
				final String title = MessageFormat.format(getResources().getString(R.string.imagebook_bookmark_chapter_prefix), args);
				
				
				holder.titleView.setText(title);
				holder.dateView.setText(dateFormatter.format(bookmark.getDateAdded()));
				
				convertView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Image book bookmarks restore by page index alone.
						ebook.setLastPositionImageBook(bookmark.getPageIndex());
						getActivity().finish();
					}
				});
				
				holder.removeButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Log.d(TAG, "Removed");
						ebook.removeBookmark(bookmark);
						refreshAdapters(EBookBookmarksListFragment.this);
					}
				});
			}
			
			return convertView;
		}
		
		/**
		 * Holds the row's child views, found once at inflation, so recycled rows skip
		 * findViewById.
		 */
		public class BookmarkHolder
		{
			public TextView titleView;
			public TextView dateView;
			public RelativeLayout removeButton;
		}

		/**
		 * Replaces the list reference; notifyDataSetChanged must follow, as it does in
		 * updateAdapters.
		 */
		public void setBookBookmarks(List<EBookBookmark> bookBookmarks)
		{
			mBookBookmarks = bookBookmarks;
		}

		public void setImageBookBookmarks(List<ImageBookBookmark> bookBookmarks)
		{
			mImageBookBookmarks = bookBookmarks;
		}
	}
	
	/**
	 * Any exception from saving is logged and swallowed, so the pause always reaches
	 * super.onPause. This also covers the case where no book was resolved and ebook is null.
	 */
	@Override
	public void onPause()
	{
		try
		{
			ebook.saveBookState();
		}
		catch (Exception e)
		{
			Log.d(TAG, "Error saving book state", e);
		}
		super.onPause();
	}
	
	/**
	 * Runs after onCreateView, so the adapter exists before updateAdapters fills it; the reload
	 * repeats on every resume.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		updateAdapters();
	}
}
