/*
 * Base for a fragment that lists audiobooks from the Reader library, filters and sorts them into
 * an adapter, and starts actions on one of them. performUpdateAdapter rebuilds the adapter from
 * Reader.getInstance().getAudioBookLibrary() and shows or hides the empty-list views inside
 * rootView, so a subclass must assign rootView before the adapter is refreshed. downloadBook hands
 * a download task to the Worker service. openBook records the chosen book in the shared Reader
 * settings and then starts the player. openAudioBookInfo opens the detail screen for a numeric
 * library id.
 */
package sk.dordaro.android.eBookReader.fragment;

import android.content.Intent;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.activity.EAudioBookInfoActivity;
import sk.dordaro.android.eBookReader.activity.EAudiobooksReaderActivity;
import sk.dordaro.android.eBookReader.activity.WalkThroughActivity;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.AudioBook;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.ebook.Task;
import sk.dordaro.android.eBookReader.ebook.Worker;
import sk.dordaro.android.eBookReader.util.AbstractBookLastAccessDateComparator;
import sk.dordaro.android.eBookReader.util.AbstractBookNameComparator;
import sk.dordaro.android.eBookReader.util.AudioBookAuthorComparator;
import sk.dordaro.android.eBookReader.util.AudioBookOrderFromComparator;
import sk.dordaro.android.eBookReader.util.StringUtil;

public abstract class AbsAudioBooksFragment extends AbstractLibraryViewFragment {

    public static final String TAG = "WookySuperReader: "
            + AbsAudioBooksFragment.class.getSimpleName(); //$NON-NLS-1$


    /**
     * Root view of fragment
     */
    public View rootView;


    @Override
    public String getFragmentId() {
        return AbsAudioBooksFragment.class.getSimpleName();
    }


    @Override
    public void performUpdateAdapter(final String query, ListOrder listOrder) {

        // The adapter is cleared first, so every call rebuilds the list from scratch instead of
        // adding to what is already shown.
        getAdapter().removeAll();

        List<AudioBook> list = Reader.getInstance().getAudioBookLibrary();

        // Sorting is done on this array, so the library list keeps its own order.
        AudioBook[] array = list.toArray(new AudioBook[list.size()]);

        // sort
        if (listOrder == ListOrder.ORDER_BY_AUTHOR) {
            // Each order picks its own comparator; an order not named in this chain, or a null
            // order, skips sorting and keeps the library order.
            Arrays.sort(array, new AudioBookAuthorComparator());
        } else if (listOrder == ListOrder.ORDER_BY_NAME) {
            Arrays.sort(array, new AbstractBookNameComparator());
        } else if (listOrder == ListOrder.ORDER_BY_DATE_RELEASE) {
            Arrays.sort(array, new AudioBookOrderFromComparator());
        } else if (listOrder == ListOrder.ORDER_BY_READING) {
            Arrays.sort(array, new AbstractBookLastAccessDateComparator());
        }

        for (AudioBook book : array) {
            // A null or empty query matches every book; otherwise the lowercased name is tested
            // against the lowercased query with StringUtil.isSubstringAscii.
            if (query == null || query.length() <= 0
                    || StringUtil.isSubstringAscii(book.getName().toLowerCase(), query.toLowerCase())) {
                if (listViewMode == ListViewMode.MODIFY) {
                    // MODIFY mode lists only LOCAL, LOCAL_PREVIEW and PARTIAL books, so books of
                    // any other type do not appear there; other modes list every matching book.
                    if (book.getType() == AudioBook.AudioBookTypes.LOCAL
                            || book.getType() == AudioBook.AudioBookTypes.LOCAL_PREVIEW
                            || book.getType() == AudioBook.AudioBookTypes.PARTIAL) {
                        getAdapter().addAbstractBook(book);
                    }
                } else {
                    getAdapter().addAbstractBook(book);
                }
            }
        }

        int count = getAdapter().getCount();
        Log.d(TAG, "adapter count: " + count);
        // With no rows, the empty view is made visible with text chosen by mode: plain text for
        // MODIFY, otherwise an HTML string whose web URLs are linkified, plus a walkthrough link
        // that opens WalkThroughActivity.
        if (count == 0) {
            TextView mEmpty = (TextView) rootView.findViewById(android.R.id.empty);
            // A layout without android.R.id.empty skips this block, and nothing is shown for an
            // empty list.
            if (mEmpty != null) {
                mEmpty.setVisibility(View.VISIBLE);
                if (listViewMode == ListViewMode.MODIFY) {
                    mEmpty.setText(getResources().getString(R.string.empty_ListView_AudioBooks_modify));
                } else {
                    mEmpty.setText(
                            Html.fromHtml(getResources().getString(R.string.empty_ListView_AudioBooks)));
                    mEmpty.setAutoLinkMask(Linkify.WEB_URLS);
                    StringUtil.makeTextViewHyperlink((TextView) rootView.findViewById(R.id.empty_list_walkthrough_link));
                    rootView.findViewById(R.id.empty_list_walkthrough_link)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getActivity(), WalkThroughActivity.class);
                                    startActivity(intent);
                                }
                            });
                }
            }
        } else {
            // The empty text and the walkthrough link are both hidden whenever at least one book
            // is listed.
            rootView.findViewById(android.R.id.empty).setVisibility(View.GONE);
            rootView.findViewById(R.id.empty_list_walkthrough_link).setVisibility(View.GONE);
        }

        // A single notify after all the adds lets the list view redraw with the rebuilt content.
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public void downloadBook(String url, Object[] bookInfo) {

        // The URL is the task's only string parameter; bookInfo is attached as its object
        // parameters.
        Task task = new Task(Task.TaskTypes.DOWNLOAD_AUDIO_BOOK, new String[]{url});
        task.setParamsObjects(bookInfo);

        // The log shows only the number of info objects, or null when bookInfo is null.
        Log.d(TAG, new StringBuilder("Downloading audiobook with taskparams: ").append(
                bookInfo == null ? bookInfo : bookInfo.length).toString());

        // store async task
        Intent intent = new Intent(getActivity(), Worker.class);
        // The Worker service receives the task under these two extra keys, with AddTask as the
        // requested service type.
        intent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
        intent.putExtra("sk.dordaro.android.eBookReader.Task", task);
        getActivity().startService(intent);
    }

    @Override
    public void openBook(AbstractBook book) {

        /* Uloženie ID naposledy otvorenej knihy */
        Reader reader = Reader.getInstance();
        // Clearing the e-book and image-book ids leaves the audiobook as the only last-opened book
        // recorded.
        reader.getSettings().setLastEBookId(null);
        reader.getSettings().setLastImageBookId(null);
        reader.getSettings().setLastAudioBookId(book.getId());

        /* Skusi zapisat nastevenia aplikacie do suboru */
        try {
            // If the save fails, a toast reports the error, but the player is still started below.
            reader.getSettings().saveState();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException", e); //$NON-NLS-1$
            Toast.makeText(getActivity(), R.string.open_audiobook_error, Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Log.e(TAG, "IOException", e); //$NON-NLS-1$
            Toast.makeText(getActivity(), R.string.open_audiobook_error, Toast.LENGTH_LONG).show();
        }

        /* Spustenie prehravaca EAudioBook */
        Intent intent = new Intent();
        intent.setClass(getActivity(), EAudiobooksReaderActivity.class);
        // The intent carries no book id; the chosen book is recorded only in the settings set
        // above.
        startActivity(intent);
    }

    public void openAudioBookInfo(String keyId) {
        int key = 0;
        try {
            // A non-numeric id such as "abc" is only logged, and no screen opens; "17" is sent as
            // int extra 17 under LIBRARY_ITEM.
            key = Integer.parseInt(keyId);
        } catch (NumberFormatException nfe) {
            Log.i(TAG, "NumberFormatException: wrong ebook id."); //$NON-NLS-1$
            return;
        }

        Intent intent = new Intent(getActivity(), EAudioBookInfoActivity.class);
        intent.putExtra("LIBRARY_ITEM", key);
        startActivity(intent);
    }

}
