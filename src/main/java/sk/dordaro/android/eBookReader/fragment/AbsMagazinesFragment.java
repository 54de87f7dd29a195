/*
 * Base for a fragment that lists image books from the Reader library, showing either all of them
 * or one group chosen through the fragment arguments, and that opens or downloads a selected item.
 * performUpdateAdapter clears the adapter and then, according to isAll, calls updateAll or calls
 * updateGroup with the id from getGroupId. Both of these filter by the search text and the list
 * mode, fill the adapter, set the empty-list text in rootView and notify the adapter. describeBook
 * builds a page-count and file-size line for one item. openBook stores the chosen book in the
 * shared Reader settings before starting the matching reader.
 */
package sk.dordaro.android.eBookReader.fragment;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.activity.EBookReaderActivity;
import sk.dordaro.android.eBookReader.activity.ImageEBookReaderActivity;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.ImageBook;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.ebook.Task;
import sk.dordaro.android.eBookReader.ebook.Worker;
import sk.dordaro.android.eBookReader.util.AbstractBookLastAccessDateComparator;
import sk.dordaro.android.eBookReader.util.AbstractBookNameComparator;
import sk.dordaro.android.eBookReader.util.ImageBookValidFromComparator;
import sk.dordaro.android.eBookReader.util.StringUtil;

public abstract class AbsMagazinesFragment extends AbstractLibraryViewFragment {


    // FILTER MODE
    public static final int FILTER_ALL   = 0;
    public static final int FILTER_SHOP  = 1;
    /**
     * FILTER_LOCAL is also the intent_item_type value that openBook passes to both readers.
     */
    public static final int FILTER_LOCAL = 2;

    public static final String LOG_TAG = MagazinesListFragment.class.getSimpleName();

    /**
     * These argument keys are read by getGroupId and isAll; a caller puts them in the fragment's
     * arguments Bundle to select a single group or the full list.
     */
    public static final String BUNDLE_GROUP_ID = "group_id"; //$NON-NLS-1$
    public static final String BUNDLE_ALL      = "is_all";   //$NON-NLS-1$


    /**
     * Root view of fragment
     */
    public View rootView;


    /**
     * Get identifier of fragment
     */
    public static String getStaticFragmentId() {
        return AbsMagazinesFragment.class.getSimpleName();
    }

    /**
     * Format number of image book pages to text
     *
     * @param nPages
     *            number of pages
     *
     * @return String number of pages, empty if there is less than one page
     */
    private String formatNumberOfPages(float nPages) {

        // The float is truncated, so 4.9 counts as 4 and 0.7 as 0; any count below one page gives
        // an empty string.
        int num = (int) nPages;
        if (num < 1) {
            return "";
        }

        // Three resource strings cover the counts 1, 2 to 4, and 5 or more; for example, 3 uses
        // two_three_four_pages and 12 uses five_pages. Each branch reads resources through
        // getActivity(), so the fragment must be attached.
        if (num == 1) {
            return num + " " + getActivity().getResources().getString(R.string.one_page);
        }
        if (num >= 2 && num <=4) {
            return num + " " + getActivity().getResources().getString(R.string.two_three_four_pages);
        }
        return num + " " + getActivity().getResources().getString(R.string.five_pages);
    }

    /**
     * Update list in adapter
     *
     * Show all available image books from all magazines
     *
     * @param query
     *            search text
     * @param listOrder
     *            sorting
     */
    private void updateAll(final String query, ListOrder listOrder) {

        // Update list
        List<ImageBook> list = Reader.getInstance().getImageBookLibrary();
        // Sorting is done on this array, so the library list keeps its own order.
        ImageBook[] array = list.toArray(new ImageBook[list.size()]);

        // sort
        if (listOrder == ListOrder.ORDER_BY_AUTHOR) {
            // Author order uses the name comparator here, which gives the same result as name
            // order.
            Arrays.sort(array, new AbstractBookNameComparator());
        } else if (listOrder == ListOrder.ORDER_BY_NAME) {
            Arrays.sort(array, new AbstractBookNameComparator());
        } else if (listOrder == ListOrder.ORDER_BY_DATE_RELEASE) {
            Arrays.sort(array, new ImageBookValidFromComparator());
        } else if (listOrder == ListOrder.ORDER_BY_READING) {
            Arrays.sort(array, new AbstractBookLastAccessDateComparator());
        }

        for (ImageBook book : array) {
            // A null or empty query keeps every item; otherwise the lowercased name is tested
            // against the lowercased query with StringUtil.isSubstringAscii.
            if (query == null || query.length() <= 0
                    || StringUtil.isSubstringAscii(book.getName().toLowerCase(), query.toLowerCase())) {
                // MODIFY mode lists only LOCAL and LOCAL_PREVIEW items; other modes list every
                // matching item.
                if (listViewMode == ListViewMode.MODIFY) {
                    if (book.getType() == ImageBook.ImageBookTypes.LOCAL
                            || book.getType() == ImageBook.ImageBookTypes.LOCAL_PREVIEW) {
                        getAdapter().addAbstractBook(book);
                    }
                } else {
                    getAdapter().addAbstractBook(book);
                }
            }
        }

        int count = getAdapter().getCount();
        Log.d(LOG_TAG, "adapter count: " + count);
        // With no rows, the empty view's text is chosen by mode; a layout without
        // android.R.id.empty skips this.
        if (count == 0) {
            TextView mEmpty = (TextView) rootView.findViewById(android.R.id.empty);
            if (mEmpty != null) {
                if (listViewMode == ListViewMode.MODIFY) {
                    mEmpty.setText(getResources().getString(R.string.empty_ListView_eMagazines_modify));
                } else {
                    mEmpty.setText(getResources().getString(R.string.empty_ListView_eMagazines));
                }
            }
        }

        // A single notify after all the adds lets the list redraw with the rebuilt content.
        getAdapter().notifyDataSetChanged();
    }

    /**
     * Update list in adapter
     *
     * Show only one image books gallery
     *
     * @param query
     *            search text
     * @param listOrder
     *            sorting
     * @param groupId
     *            identifier of group
     */
    private void updateGroup(final String query, ListOrder listOrder, int groupId) {

        List<ImageBook> list = Reader.getInstance().getImageBookLibrary();
        // The group view is always ordered by ImageBookValidFromComparator, and Collections.sort
        // reorders the list object returned by the library in place.
        Collections.sort(list, new ImageBookValidFromComparator());

        for (ImageBook book : list) {
            // Items that fail the search test are skipped before the group check; a null or empty
            // query lets every item through.
            if (!(query == null || query.length() <= 0
                    || StringUtil.isSubstringAscii(book.getName().toLowerCase(), query.toLowerCase()))) {
                continue;
            }
            // Only items whose group id equals groupId are kept; with the default -1 from
            // getGroupId, only items whose group id is -1 match.
            if (book.getGroupId() == groupId) {
                if (listViewMode == ListViewMode.MODIFY) {
                    if (book.getType() == ImageBook.ImageBookTypes.LOCAL
                            || book.getType() == ImageBook.ImageBookTypes.LOCAL_PREVIEW) {
                        getAdapter().addAbstractBook(book);
                    }
                } else {
                    getAdapter().addAbstractBook(book);
                }
            }
        }

        int count = getAdapter().getCount();
        Log.d(LOG_TAG, "adapter count: " + count);

        if (count == 0) {
            TextView mEmpty = (TextView) rootView.findViewById(android.R.id.empty);
            if (mEmpty != null) {
                if (listViewMode == ListViewMode.MODIFY) {
                    mEmpty.setText(getResources().getString(R.string.empty_ListView_eMagazines_modify));
                } else {
                    mEmpty.setText(getResources().getString(R.string.empty_ListView_eMagazines));
                }
            }
        }


        getAdapter().notifyDataSetChanged();

    }

    /**
     * Prepare description of book
     *
     * Parameters: number of pages and size of file
     *
     * @param book
     *            current book
     *
     * @return the description
     */
    public String describeBook(ImageBook book) {

        // Example: 12 pages and 3,145,728 bytes give "12 " plus the five_pages text, followed by
        // ", 03.00 MB".
        String sizeInfo = formatNumberOfPages(book.getSpineSize());
        // Bytes are divided by 1,048,576 in floating point, so the size is given in binary
        // megabytes.
        float fileSize = (float) book.getFileSize() / (1024 * 1024);
        String fileSizeInfo = ""; //$NON-NLS-1$

        // The separator is added only when there is a page count, so an item under one page and
        // 524,288 bytes yields just "00.50 MB".
        if (!"".equals(sizeInfo)) {
            sizeInfo += ", "; //$NON-NLS-1$
        }

        // The pattern 00.00 pads to at least two integer digits and two decimals, and
        // MessageFormat uses the default locale, so the decimal separator may be a comma.
        fileSizeInfo = sizeInfo + MessageFormat.format("{0,number,00.00} MB", fileSize);

        return fileSizeInfo;
    }

    /**
     * Identifier of group
     */
    public int getGroupId() {
        // Missing arguments, or a missing group_id key, give -1.
        if (getArguments() == null) {
            return -1;
        }

        return getArguments().getInt(BUNDLE_GROUP_ID, -1);
    }

    /**
     * Return true, if it is used like single list fragment
     */
    public boolean isAll() {
        // Missing arguments, or a missing is_all key, select the single-group view.
        if (getArguments() == null) {
            return false;
        }

        return getArguments().getBoolean(BUNDLE_ALL, false);
    }

    @Override
    public String getFragmentId() {
        return getStaticFragmentId();
    }


    /***********************
     * METHODS WITH OVERIDE
     ***********************/

    @Override
    public void performUpdateAdapter(String query, ListOrder listOrder) {
        // Clearing first makes every call a full rebuild, because both update paths only add
        // items.
        getAdapter().removeAll();

        if (isAll()) {
            updateAll(query, listOrder);
        } else {
            updateGroup(query, listOrder, getGroupId());
        }
    }

    @Override
    public void downloadBook(String url, Object[] bookInfo) {
        // The URL is the only string parameter; bookInfo is attached as object parameters, and the
        // Worker service receives the task with AddTask as the service type.
        Task task = new Task(Task.TaskTypes.DOWNLOAD_IMAGE_BOOK, new String[]{url});
        task.setParamsObjects(bookInfo);

        // store async task
        Intent intent = new Intent(getActivity(), Worker.class);
        intent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
        intent.putExtra("sk.dordaro.android.eBookReader.Task", task);
        // The fragment must be attached here, because the service is started through
        // getActivity().
        getActivity().startService(intent);
    }

    @Override
    public void openBook(AbstractBook book) {

        Reader reader = Reader.getInstance();

        /* Uloženie ID naposledy otvorenej knihy */
        if (book.getBookType() == AbstractBook.AbstractBookType.EBOOK) {
            // Exactly one of the two last-book ids is set for an EBOOK or an IMAGEBOOK; any other
            // type leaves both ids unchanged.
            reader.getSettings().setLastEBookId(book.getId());
            reader.getSettings().setLastImageBookId(null);
        } else if (book.getBookType() == AbstractBook.AbstractBookType.IMAGEBOOK) {
            reader.getSettings().setLastEBookId(null);
            reader.getSettings().setLastImageBookId(book.getId());
        }

        /* Skusi zapisat nastevenia aplikacie do suboru */
        try {
            // If the save fails, a toast reports the error, but the reader is still started.
            reader.getSettings().saveState();
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "FileNotFoundException", e); //$NON-NLS-1$
            Toast.makeText(getActivity(), R.string.open_book_error, Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Log.e(LOG_TAG, "IOException", e); //$NON-NLS-1$
            Toast.makeText(getActivity(), R.string.open_book_error, Toast.LENGTH_LONG).show();
        }

        /* Spustenie prehravaca EBook */
        if (book.getBookType() == AbstractBook.AbstractBookType.EBOOK) {
            // Both readers receive FILTER_LOCAL (2) as intent_item_type whatever the item is, and
            // every non-EBOOK type goes to the image reader.
            Intent intent = new Intent(getActivity(), EBookReaderActivity.class);
            intent.putExtra("intent_item_type", FILTER_LOCAL);
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.setClass(getActivity(), ImageEBookReaderActivity.class);
            intent.putExtra("intent_item_type", FILTER_LOCAL);
            startActivity(intent);
        }
    }
}
