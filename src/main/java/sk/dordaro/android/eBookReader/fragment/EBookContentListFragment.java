/*
 * Shows an e-book's table of contents as an indented list and, on a tap, moves the book to the
 * chosen entry and finishes the activity with a result. onCreateView builds an empty adapter, and
 * onResume loads the book named in the arguments and fills the adapter with one label per nav
 * point. The click handler walks the same set of nav points to turn a row position back into a
 * content uri. That uri is mapped to a readable item index, stored as the last position at offset
 * zero and saved, and any '#' anchor is passed back as a JavaScript navigation string under the
 * runJavaScript extra.
 */
package sk.dordaro.android.eBookReader.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Set;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.EBookNavPoint;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.ebook.exception.EPubParseException;

import unnamed.TextHelper;

public class EBookContentListFragment extends Fragment implements AdapterView.OnItemClickListener
{
	public final String TAG = TextHelper.appendSimpleName(EBookContentListFragment.class, TextHelper.startBuilder("WookySuperReader: "));
	
	public static final String fragmentId = EBookContentListFragment.class.getSimpleName();
	public static final String ARGS_BOOK_ID = "BOOK_ID";

	/**
	 * Assigned in updateAdapter; the click handler ignores taps while it is null.
	 */
	public AbstractBook ebook = null;
	
	public View mFragmentView;
	public ListView mListView;

	public EBookContentAdapter mEBookContentAdapter;

	/**
	 * The id goes into the fragment arguments, where updateAdapter reads it back.
	 */
	public static Fragment getInstance(String bookId)
	{
		final Fragment fragmentNew = new EBookContentListFragment();
		final Bundle args = new Bundle();
		args.putString(ARGS_BOOK_ID, bookId);
		fragmentNew.setArguments(args);

		return fragmentNew;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mFragmentView = inflater.inflate(R.layout.n_ebook_content_listview, container, false);
		
		((TextView) mFragmentView.findViewById(android.R.id.empty)).setText(getResources().getString(R.string.empty_Listview_content));
		if (mFragmentView == null) return super.onCreateView(inflater, container, savedInstanceState);

		initializeEBooksAdapter();

		return mFragmentView;
	}

	private void initializeEBooksAdapter()
	{
		mListView = (ListView) mFragmentView.findViewById(R.id.ListView_eBookContent);

		final TextView textViewEmpty = (TextView) mFragmentView.findViewById(android.R.id.empty);
		mListView.setEmptyView(textViewEmpty);

		mEBookContentAdapter = new EBookContentAdapter(getActivity());
		mListView.setAdapter(mEBookContentAdapter);
		mListView.setOnItemClickListener(this);
		
		// Nav points are walked in the set's iteration order, the same order updateAdapter used to
		// build the rows, so the nth row maps to the nth nav point.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (ebook == null) return;
				
				final Set<EBookNavPoint> navPoints = ebook.getTableOfContent();
				String uri = null;
				
				// Find the uri
				int counter = 0;
				for (EBookNavPoint ebookNavPoint : navPoints)
				{
					if (counter == position)
					{
						uri = ebookNavPoint.getContentURI();
						break;
					}
					counter++;
				}
				// A position past the end of the set leaves uri null and is reported with a toast.
				if (uri == null)
				{
					final Toast toast = Toast.makeText(getActivity(), "could not find navPoint " + position, Toast.LENGTH_LONG);
					toast.show();
					return;
				}
				
				
				final int readableIndex = ebook.getReadableIndexByUri(uri);
				// -1 means the uri matches no readable item of the book.
				if (readableIndex == -1)
				{
					final Toast toast = Toast.makeText(getActivity(), R.string.bookreader_navigation_point_notfound, Toast.LENGTH_LONG);
					toast.show();
					return;
				}
				// Only the part from the last '#' is kept; for "ch2.xhtml#sec3" the script becomes
				// window.location="#sec3". Without a '#' the script stays null, and null is put in
				// the result.
				final int fragmentLinkIndex = uri.lastIndexOf("#");
				String javaScript = null;
				if (fragmentLinkIndex != -1)
				{
					javaScript = TextHelper.startBuilder("window.location=").append(toJavaScriptString(uri.substring(fragmentLinkIndex))).toString();
				}
				Log.i(TAG, "readableIndex:" + readableIndex + ", uri:" + uri);
				// The chosen item opens at its start, offset 0.0.
				ebook.setLastPosition(readableIndex, 0.0F);
				
				// Save failures are only printed; the result is still returned and the activity
				// finished.
				try
				{
					ebook.saveBookState();
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				
				// When the fragment has no activity, nothing is returned and nothing is finished.
				final Activity activity = getActivity();
				if (activity != null)
				{
					final Bundle bundle = new Bundle();
					bundle.putString("runJavaScript", javaScript);
					final Intent intent = new Intent();
					intent.putExtras(bundle);
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
				}
			}
		});
	}

	private static String toJavaScriptString(String value)
	{
		final StringBuilder builder = new StringBuilder(value.length() + 2).append('"');
		for (int i = 0; i < value.length(); i++)
		{
			final char c = value.charAt(i);
			if (c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>' || c < 0x20 || c == 0x2028 || c == 0x2029)
				builder.append(String.format("\\u%04x", (int) c));
			else
				builder.append(c);
		}
		return builder.append('"').toString();
	}

	/**
	 * Looks the id up only as an e-book; with no match the adapter keeps its empty array and the
	 * empty view shows. Load or parse failures show open_book_error and leave the previous rows.
	 */
	private void updateAdapter()
	{
		final String bookId = getArguments().getString(ARGS_BOOK_ID);
		ebook = Reader.getInstance().getEBook(bookId);
		try
		{
			if (ebook == null) return;

			ebook.load();

			final Set<EBookNavPoint> navPoints = ebook.getTableOfContent();
			final String[] tocItems = new String[navPoints.size()];

			int i = 0;
			for (EBookNavPoint ebookNavPoint : navPoints)
			{
				// Indentation depth derived from the play order length
				int level = 0;
				// Each five characters of play order add one level of two spaces; a length of 10
				// gives 4 spaces, while a length of 4 or a null play order gives none.
				if (ebookNavPoint.getPlayOrder() != null)
					level = ebookNavPoint.getPlayOrder().length() / 5;
				
				final StringBuilder builder = new StringBuilder();
				for (int k = 0; k < level; k++)
				{
					builder.append("  ");
				}

				tocItems[i] = builder.append(ebookNavPoint.getLabel()).toString();
				i++;
			}

			mEBookContentAdapter.setItems(tocItems);
			mEBookContentAdapter.notifyDataSetChanged();
		}
		catch (EPubParseException e)
		{
			e.printStackTrace();
			Toast.makeText(getActivity(), R.string.open_book_error, Toast.LENGTH_LONG).show();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Toast.makeText(getActivity(), R.string.open_book_error, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Log.d(TAG, "onItemClick(position = " + position + ")");
	}

	/**
	 * Shows the prepared label strings; the array starts empty, so getCount returns 0 until
	 * updateAdapter supplies items.
	 */
	public class EBookContentAdapter extends BaseAdapter
	{
		public LayoutInflater mInflater;

		public String[] tocItems = null;

		public EBookContentAdapter(Context context)
		{
			mInflater = ((Activity) context).getLayoutInflater();
			tocItems = new String[0];
		}

		@Override
		public int getCount()
		{
			return tocItems.length;
		}

		@Override
		public Object getItem(int position)
		{
			return tocItems[position];
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ContentHolder holder;

			if (convertView == null)
			{
				if (mInflater == null) return convertView;

				convertView = mInflater.inflate(R.layout.n_content_listitem, parent, false);

				holder = new ContentHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.TextView_content_listitem_title);
				holder.pageView = (TextView) convertView.findViewById(R.id.TextView_content_listitem_page);

				// Hidden once at inflation; recycled rows stay hidden because getView never
				// changes it.
				holder.pageView.setVisibility(View.GONE);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ContentHolder) convertView.getTag();
			}

			holder.titleView.setText(tocItems[position]);

			return convertView;
		}

		public class ContentHolder
		{
			public TextView titleView;
			public TextView pageView;
		}

		/**
		 * Replaces the array reference; notifyDataSetChanged must follow for the list to redraw.
		 */
		public void setItems(String[] tocItems)
		{
			this.tocItems = tocItems;
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		updateAdapter();
	}
}
