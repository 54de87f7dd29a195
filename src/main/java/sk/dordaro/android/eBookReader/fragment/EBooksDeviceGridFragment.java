/*
 * Refills the on-device library grid from the full library. Books are sorted by the chosen order,
 * and one must pass the author or title filter and be of type LOCAL or LOCAL_PREVIEW to be kept.
 * Books whose id is negative or not a number are then dropped, and the empty view is shown with
 * mode-dependent text or hidden. Being synchronized on the fragment, a refill cannot interleave
 * with another one.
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

/**
 *
 * Fragment for showing ebooks list of ebooks - with grid layout
 *
 */
public class EBooksDeviceGridFragment extends EBooksGridFragment {

    public EBooksDeviceGridFragment() {
        super();
    }

    @Override
    public synchronized void performUpdateAdapter(
            final String secondaryFilter, final AbstractLibraryViewFragment.ListOrder listOrder) {
        // Clearing first means the grid reflects only this call's result.
        this.getAdapter().removeAll();

        // Get all eBooks in the library
        final List eBooks = Reader.getInstance().getLibrary();

        // The sort runs on this copied array, not on the library list.
        EBook[] eBooksArray = (EBook[]) eBooks.toArray(new EBook[eBooks.size()]);

        // Any other order keeps the library's returned order.
        if (listOrder == AbstractLibraryViewFragment.ListOrder.ORDER_BY_AUTHOR) {
            Arrays.sort(eBooksArray, new EBookAuthorComparator());
        } else if (listOrder == AbstractLibraryViewFragment.ListOrder.ORDER_BY_NAME) {
            Arrays.sort(eBooksArray, new AbstractBookNameComparator());
        } else if (listOrder == AbstractLibraryViewFragment.ListOrder.ORDER_BY_DATE_RELEASE) {
            Arrays.sort(eBooksArray, new EBookOrderFromComparator());
        } else if (listOrder == AbstractLibraryViewFragment.ListOrder.ORDER_BY_READING) {
            Arrays.sort(eBooksArray, new AbstractBookLastAccessDateComparator());
        }

        for (final EBook book : eBooksArray) {
            String userID = book.getId();
            Log.i(AbsEbooksFragment.TAG, "performUpdateAdapter ebook - book grid :"
                    + book.getName() + " ebook -> " + userID);

            // Both conditions must hold. For example, a title match on a book of another type is
            // still left out, and with a null filter every LOCAL or LOCAL_PREVIEW book passes the
            // first test.
            if ((secondaryFilter == null || StringUtil.isSubstringAscii(
                    StringUtil.join(book.getAuthors()), secondaryFilter) || StringUtil
                        .isSubstringAscii(book.getTitle(), secondaryFilter))
                        && (book.getType() == EBook.EBookTypes.LOCAL || book.getType() == EBook.EBookTypes.LOCAL_PREVIEW)) {
                // Books with a negative or non-numeric id are skipped
                try {

                    // For example, "15" passes and "-2" is skipped; a non-numeric or null id
                    // throws NumberFormatException and is skipped as well.
                    if (Integer.valueOf(userID).intValue() < 0) {
                        continue;
                    }
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                    continue;
                }

                this.getAdapter().addAbstractBook(book);
            }
        }

        // rootView2 comes from the grid base class, and the empty view may be missing, hence the
        // null checks below.
        final View emptyView = rootView2.findViewById(android.R.id.empty);

        if (getAdapter().getCount() == 0) {
            // Set the text to be shown while the eBooks list is empty
            TextView tV = (TextView) emptyView;
            if (tV != null) {
                tV.setVisibility(View.VISIBLE);

                // The modify mode gets its own empty-list message.
                if (listViewMode == AbstractLibraryViewFragment.ListViewMode.MODIFY) {
                    tV.setText(this.getResources().getString(
                            R.string.empty_ListView_eBooks_wooky_modify));
                } else {
                    tV.setText(this.getResources().getString(
                            R.string.empty_ListView_eBooks_wooky));
                }
            }
        } else {

            TextView tV = (TextView) emptyView;
            if (tV != null) {
                // Hidden again once books exist, so text from an earlier empty refill does not
                // linger.
                tV.setVisibility(View.GONE);
            }
        }

        // Notified once after all adds, so the grid redraws a single time.
        this.getAdapter().notifyDataSetChanged();
    }
}
