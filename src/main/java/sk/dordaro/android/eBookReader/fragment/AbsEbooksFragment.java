/*
 * Base for a fragment that lists e-books and image books and acts on a selected one. openBook
 * records the book in the shared Reader settings, saves them, and starts either the text reader or
 * the image reader, passing a numeric type code. downloadBook and onResume both hand tasks to the
 * Worker service; onResume requests the book list each time the fragment resumes. openEBookInfo
 * opens the detail screen for a numeric library id.
 */
package sk.dordaro.android.eBookReader.fragment;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.activity.EBookInfoActivity;
import sk.dordaro.android.eBookReader.activity.EBookReaderActivity;
import sk.dordaro.android.eBookReader.activity.ImageEBookReaderActivity;
import sk.dordaro.android.eBookReader.activity.MainAbstractActivity;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.EBook;
import sk.dordaro.android.eBookReader.ebook.ImageBook;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.ebook.Task;
import sk.dordaro.android.eBookReader.ebook.Worker;

public abstract class AbsEbooksFragment extends AbstractLibraryViewFragment {

    public static final String TAG = "WookySuperReader: "
            + EBooksListFragment.class.getSimpleName(); //$NON-NLS-1$


    /**
     * Root view of fragment
     */
    public View rootView;


    /**
     * Open activity with info about book
     */
    public void openEBookInfo(String keyId) {
        int key = 0;
        try {
            // A non-numeric id is only logged, and no screen opens; "8" is sent as int extra 8
            // under LIBRARY_ITEM.
            key = Integer.parseInt(keyId);
        } catch (NumberFormatException nfe) {
            Log.i(TAG, "NumberFormatException: wrong ebook id."); //$NON-NLS-1$
            return;
        }

        Intent intent = new Intent(getActivity(), EBookInfoActivity.class);
        intent.putExtra("LIBRARY_ITEM", key);
        startActivity(intent);
    }

    /*******************
     * Overiden methods
     *******************/

    @Override
    public void openBook(AbstractBook book) {

        // Type code sent to the reader: 1 for an EBook whose id parses to zero or more, 3 for any
        // other EBook, 2 for an ImageBook, and 0 when the book is neither.
        int bookType = 0;

        Reader reader = Reader.getInstance();

        if (book instanceof EBook) {
            bookType = 3;
            try {
                // For example, id "42" gives 1, while "-3" or "abc" keep 3, because the parse
                // failure is caught and ignored.
                int bookId = Integer.valueOf(book.getId());
                Log.d(TAG, new StringBuilder("book.getId() = open reader <<<<<<<<<<<<<<<<>>>>>>>>>>>>>>>>>>>>>>>>>>> " + book.getId()).toString());
                if (bookId >= 0) {
                    bookType = 1;
                }
            } catch (NumberFormatException e) {
                // non-numeric id keeps type 3
            }
            // Only one of the e-book and image-book ids stays set, so the last book of the other
            // kind is cleared.
            reader.getSettings().setLastEBookId(book.getId());
            reader.getSettings().setLastImageBookId(null);
        } else if (book instanceof ImageBook) {
            reader.getSettings().setLastEBookId(null);
            reader.getSettings().setLastImageBookId(book.getId());
            bookType = 2;
            Log.d(TAG, new StringBuilder("book.getId() = open reader <<<<<<<<<<<<<<<<>>>>>>>>>>>>>>>>>>>>>>>>>>> ").append(book.getId()).toString());
        }

        /* Skusi zapisat nastevenia aplikacie do suboru */
        try {
            // If the save fails, a toast reports the error, but the reader is still started.
            reader.getSettings().saveState();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException", e); //$NON-NLS-1$
            Toast.makeText(getActivity(), R.string.open_book_error, Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Log.e(TAG, "IOException", e); //$NON-NLS-1$
            Toast.makeText(getActivity(), R.string.open_book_error, Toast.LENGTH_LONG).show();
        }

        /* Spustenie prehravaca EBook */
        if (book.getBookType() == AbstractBook.AbstractBookType.EBOOK) {
            // The activity is chosen by getBookType, while the type code above came from the
            // instanceof checks; every non-EBOOK type goes to the image reader.
            Intent intent = new Intent(getActivity(), EBookReaderActivity.class);
            intent.putExtra("intent_item_type", bookType);
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.setClass(getActivity(), ImageEBookReaderActivity.class);
            intent.putExtra("intent_item_type", bookType);
            startActivity(intent);
        }
    }

    @Override
    public void downloadBook(String url, Object[] bookInfo) {
        // start of executing task

        Task task = new Task(Task.TaskTypes.DOWNLOAD_BOOK, new String[]{url});
        task.setParamsObjects(bookInfo);

        Log.d(TAG, new StringBuilder("Downloading book with taskparams: ").append(
                bookInfo == null ? bookInfo : bookInfo.length).toString());

        // store async task
        Activity activity = getActivity();
        // When the fragment is detached, getActivity returns null and the download is not queued.
        if (activity != null) {
            Intent intent = new Intent(activity, Worker.class);
            intent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
            intent.putExtra("sk.dordaro.android.eBookReader.Task", task);
            activity.startService(intent);
        }
    }

    /**
     * Get identifier of fragment
     */
    @Override
    public String getFragmentId() {
        return AbsEbooksFragment.class.getSimpleName();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume queues a DOWNLOAD_BOOK_LIST task, so the list is requested again whenever
        // the fragment returns to the foreground.
        Intent intent = new Intent(getActivity(), Worker.class);
        intent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
        intent.putExtra("sk.dordaro.android.eBookReader.Task", new Task(Task.TaskTypes.DOWNLOAD_BOOK_LIST));

        try {
            // The host must be a MainAbstractActivity so that its resultReceiver can be passed to
            // the service; a different host or a null activity throws, the error is logged, and no
            // task is sent.
            MainAbstractActivity activity = (MainAbstractActivity) getActivity();
            intent.putExtra("RESULT_RECEIVER", activity.resultReceiver);
            activity.startService(intent);
        } catch (Exception ex) {
            Log.e(TAG, "Error getting activity and starting service", ex);
        }

    }

}
