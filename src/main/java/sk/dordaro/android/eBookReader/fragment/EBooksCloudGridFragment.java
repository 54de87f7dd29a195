/*
 * Refills the cloud library grid. It clears the adapter, copies the whole library into an array,
 * and sorts it by the chosen order. Books are then kept only if they pass the author or title
 * filter and have a non-negative numeric id. Finally it shows or hides the empty view with text
 * for the current mode and notifies the adapter. The method is synchronized on the fragment, so
 * two refills cannot interleave their clears and adds.
 */
package sk.dordaro.android.eBookReader.fragment;

import android.util.Log;
import android.view.View;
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

public class EBooksCloudGridFragment extends EBooksGridFragment
{

    public EBooksCloudGridFragment()
    {
        super();
    }


    @Override
    public synchronized void performUpdateAdapter(final String secondaryFilter, final AbstractLibraryViewFragment.ListOrder listOrder)
    {
        // The adapter is cleared first, so each call rebuilds the grid from scratch instead of
        // appending to it.
        this.getAdapter().removeAll();

        // Get all eBooks in the library
        final List eBooks = Reader.getInstance().getLibrary();

        // Sorting a new array leaves the library list's own order untouched.
        EBook[] eBooksArray = (EBook[]) eBooks.toArray(new EBook[eBooks.size()]);

        // An order outside these four keeps the order in which the library returned the books.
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
            Log.i(AbsEbooksFragment.TAG, "EBooksCloudGridFragment performUpdateAdapter ebook - book  :" + book.getName() + " ebook -> " + userID);

            // A null filter keeps every book; otherwise the filter must match either the joined
            // author names or the title.
            if (secondaryFilter == null || StringUtil.isSubstringAscii(StringUtil.join(book.getAuthors()), secondaryFilter)
                    || StringUtil.isSubstringAscii(book.getTitle(), secondaryFilter))
            {
                // Books with a negative or non-numeric id are skipped
                try
                {
                    // For example, id "42" is kept and "-3" is skipped; "abc" or a null id makes
                    // Integer.valueOf throw NumberFormatException, which also skips the book.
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

        // rootView2 belongs to the grid base class; the empty view may be absent, so both branches
        // check for null.
        final View emptyView = rootView2.findViewById(android.R.id.empty);

        if (getAdapter().getCount() == 0)
        {
            // Set the text to be shown while the eBooks list is empty
            TextView tV = (TextView) emptyView;

            if (tV != null)
            {
                tV.setVisibility(View.VISIBLE);

                // The modify mode shows its own empty-list text.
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
        else
        {
            // With at least one book shown, the empty text is hidden again, undoing an earlier
            // empty refill.
            TextView tV = (TextView) emptyView;
            if (tV != null)
            {
                tV.setVisibility(View.GONE);
            }
        }

        // The adapter is notified only after all adds, so the grid redraws once per refill.
        this.getAdapter().notifyDataSetChanged();
    }
}
