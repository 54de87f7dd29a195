/*
 * Refills the cloud library list in the same way as the cloud grid. The whole library is copied to
 * an array, sorted by the chosen order, and filtered by author or title. Books whose id is
 * negative or not a number are dropped. onActivityCreated gives the empty view its default text.
 * When a refill leaves no items, only the text is set for the current mode; the view's visibility
 * is not touched here.
 */
package sk.dordaro.android.eBookReader.fragment;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.EBook;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.util.AbstractBookLastAccessDateComparator;
import sk.dordaro.android.eBookReader.util.AbstractBookNameComparator;
import sk.dordaro.android.eBookReader.util.EBookAuthorComparator;
import sk.dordaro.android.eBookReader.util.EBookOrderFromComparator;
import sk.dordaro.android.eBookReader.util.StringUtil;

public class EBooksCloudListFragment extends EBooksListFragment
{

    /**
     * Holds the class's simple name for use as an identifier.
     */
    public final static String fragmentId = EBooksCloudListFragment.class.getSimpleName();


    public EBooksCloudListFragment()
    {
        super();
    }


    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // getEmptyTextView comes from the list base class; its result is used without a null
        // check, so it must exist once the activity is created.
        TextView tV = super.getEmptyTextView();
        tV.setText(this.getResources().getString(R.string.empty_ListView_eBooks_cloud));
    }


    @Override
    public synchronized void performUpdateAdapter(final String secondaryFilter, final AbstractLibraryViewFragment.ListOrder listOrder)
    {
        // Clearing first makes each call a full rebuild rather than an append.
        this.getAdapter().removeAll();

        // Get all eBooks in the library
        final List eBooks = Reader.getInstance().getLibrary();

        // Arrays.sort works on this copy, so the library list keeps its own order.
        EBook[] eBooksArray = (EBook[]) eBooks.toArray(new EBook[eBooks.size()]);

        // A list order outside these four leaves the library's order as returned.
        if (listOrder == AbstractLibraryViewFragment.ListOrder.ORDER_BY_AUTHOR)
        {
            Arrays.sort(eBooksArray, new EBookAuthorComparator());
        }
        else
            if (listOrder == AbstractLibraryViewFragment.ListOrder.ORDER_BY_NAME)
            {
                Arrays.sort(eBooksArray, new AbstractBookNameComparator());
            }
            else
                if (listOrder == AbstractLibraryViewFragment.ListOrder.ORDER_BY_DATE_RELEASE)
                {
                    Arrays.sort(eBooksArray, new EBookOrderFromComparator());
                }
                else
                    if (listOrder == AbstractLibraryViewFragment.ListOrder.ORDER_BY_READING)
                    {
                        Arrays.sort(eBooksArray, new AbstractBookLastAccessDateComparator());
                    }

        for (final EBook book : eBooksArray)
        {
            String userID = book.getId();
            Log.i(AbsEbooksFragment.TAG, "EBooksCloudListFragment performUpdateAdapter ebook - book  :" + book.getName() + " ebook -> " + userID);

            // With a null filter every book passes; otherwise the filter must match the joined
            // authors or the title.
            if (secondaryFilter == null || StringUtil.isSubstringAscii(StringUtil.join(book.getAuthors()), secondaryFilter)
                    || StringUtil.isSubstringAscii(book.getTitle(), secondaryFilter))
            {
                // Books with a negative or non-numeric id are skipped
                try
                {
                    // For example, "7" passes and "-1" is skipped; a non-numeric or null id throws
                    // NumberFormatException and is skipped in the catch.
                    if (Integer.valueOf(userID).intValue() < 0)
                    {
                        continue;
                    }
                }
                catch ( NumberFormatException nfe )
                {
                    nfe.printStackTrace();
                    continue;
                }

                this.getAdapter().addAbstractBook(book);
            }
        }

        // Only the empty case updates the text here; when books are present, the text is left as
        // it was.
        if (getAdapter().getCount() == 0)
        {
            TextView tV = (TextView) rootView.findViewById(android.R.id.empty);
            if (tV != null)
            {
                if (listViewMode == AbstractLibraryViewFragment.ListViewMode.MODIFY)
                {
                    tV.setText(this.getResources().getString(R.string.empty_ListView_eBooks_cloud_modify));
                }
                else
                {
                    tV.setText(this.getResources().getString(R.string.empty_ListView_eBooks_cloud));
                }
            }
        }

        // One notify after all adds triggers a single redraw of the list.
        this.getAdapter().notifyDataSetChanged();
    }
}
