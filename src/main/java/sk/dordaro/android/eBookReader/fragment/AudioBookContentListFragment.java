/*
 * Lists the chapter names of one audiobook and returns the chosen chapter to the host activity.
 * The book id sits in the fragment arguments set by getInstance. onCreateView sets the empty-list
 * text and wires the list and adapter, and every onResume reloads the book from the shared Reader
 * and hands the adapter an array of chapter names. A tap sends the chapter's 1-based order with
 * position 0 back as the activity result and closes the activity.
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

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.util.List;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.AudioBook;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.ebook.exception.EPubParseException;

import unnamed.TextHelper;

public class AudioBookContentListFragment extends Fragment implements AdapterView.OnItemClickListener {

    public final String TAG = TextHelper.appendSimpleName(AudioBookContentListFragment.class, TextHelper.startBuilder("WookySuperReader: "));

    public View mFragmentView;
    public ListView mListView;
    public AudioBookContentAdapter mAudioBookContentAdapter;

    public static final String fragmentId = AudioBookContentListFragment.class.getSimpleName();
    public static final String ARGS_BOOK_ID = "BOOK_ID";
    /**
     * Assigned in updateAdapter; the click handler ignores taps while it is still null.
     */
    public AudioBook ebook = null;

    /**
     * Stores the book id in the arguments bundle, which updateAdapter reads on each resume.
     */
    public static Fragment getInstance(String bookId) {
        Fragment fragment = new AudioBookContentListFragment();

        Bundle args = new Bundle();
        args.putString(ARGS_BOOK_ID, bookId);        fragment.setArguments(args);        return fragment;
    }

    private void initializeAudioBooksAdapter() {
        mListView = ((ListView) mFragmentView.findViewById(R.id.ListView_eBookContent));
        mListView.setEmptyView(((TextView) mFragmentView.findViewById(android.R.id.empty)));
        mAudioBookContentAdapter = new AudioBookContentAdapter(getActivity());
        mListView.setAdapter(mAudioBookContentAdapter);
        mListView.setOnItemClickListener(this);
        // A ListView keeps only one item-click listener, so this anonymous listener replaces the
        // fragment set on the line above and is the handler that runs.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(ebook == null){
                    return;
                }
                final Activity activity = AudioBookContentListFragment.this.getActivity();                if (activity != null) {
                    Bundle extras = new Bundle();
                    // List positions start at 0 while chapter orders here start at 1, so tapping
                    // the third row (position 2) sends chapterOrder 3; chapterPosition 0 is sent
                    // for every chapter.
                    extras.putInt("chapterOrder", position+1);
                    extras.putInt("chapterPosition", 0);
                    Intent intent = new Intent();
                    intent.putExtras(extras);                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                }
            }
        });
    }

    /**
     * Builds the names array in the book's chapter order, so row index i shows chapter i; a parse
     * error while loading is printed and leaves the previous items shown.
     */
    private void updateAdapter() {
        String bookId = getArguments().getString(ARGS_BOOK_ID);
        ebook = Reader.getInstance().getAudioBook(bookId);
        if(ebook == null) {
            Log.e(TAG, "Error audiobook with id=" + bookId + " was not found");
            return;
        }
        try {
            ebook.load();
            List<AudioBook.Chapter> chapters = ebook.getChapters();
            String[] items = new String[chapters.size()];
            for(int i=0; i < chapters.size(); i++){
                items[i] = chapters.get(i).getName();
            }
            mAudioBookContentAdapter.setItems(items);
            mAudioBookContentAdapter.notifyDataSetChanged();
        } catch (EPubParseException e) {
            e.printStackTrace();
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.n_ebook_content_listview, container, false);
        // The empty view gets its localised text before the adapter is wired, so an empty chapter
        // list shows that message.
        String empty = getResources().getString(R.string.empty_Listview_content);
        TextView emptyTextView = ((TextView) mFragmentView.findViewById(android.R.id.empty));
        emptyTextView.setText(empty);
        if(mFragmentView == null)
            return super.onCreateView(inflater, container, savedInstanceState);
        initializeAudioBooksAdapter();
        return mFragmentView;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                            long id) {
        Log.d(TAG, "onItemClick(position = " + position + ")");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The chapter list is reloaded each time the fragment resumes.
        updateAdapter();
    }

    /**
     * Backs the list with a plain array of chapter names, one row per name.
     */
    public class AudioBookContentAdapter extends BaseAdapter {
        public String[] tocItems = null;
		public LayoutInflater mInflater;

		public AudioBookContentAdapter(Context context){
            // The context must be an Activity, since it is cast to get the layout inflater.
            mInflater = ((Activity) context).getLayoutInflater();
            // Starts with an empty array so that getCount returns 0 before the first updateAdapter
            // call.
            tocItems = new String[0];
        }

        public int getCount() {
            return tocItems.length;
        }

        public Object getItem(int position) {
            return tocItems[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
			ContentHolder holder;

            // New rows are inflated and their views cached in a ContentHolder tag; the page view
            // is hidden once when the row is created, and recycled rows keep that state.
            if (convertView == null) {
                if(mInflater==null)
                    return convertView;
                convertView = mInflater.inflate(R.layout.n_content_listitem, parent, false);
				holder = new ContentHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.TextView_content_listitem_title);
				holder.pageView = (TextView) convertView.findViewById(R.id.TextView_content_listitem_page);
                holder.pageView.setVisibility(View.GONE); //No page Info
				convertView.setTag(holder);
			} else {
				holder = (ContentHolder) convertView.getTag();
			}

            holder.titleView.setText(tocItems[position]);
            return convertView;
        }

        public class ContentHolder {
			public TextView titleView;
			public TextView pageView;
		}

		/**
		 * Replaces the array without notifying the list; updateAdapter calls notifyDataSetChanged
		 * right after.
		 */
		public void setItems(String[] items) {
            this.tocItems = items;
        }
    }
}
