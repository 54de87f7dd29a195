/*
 * Rebuilds the list of e-books stored on the device from the shared Reader library.
 * performUpdateAdapter copies the library into an array and sorts it by the requested order. It
 * keeps books that match the filter, are of a local type and have a non-negative numeric id. It
 * then picks the empty-list message by list mode and notifies the adapter. onActivityCreated sets
 * the initial empty message once the base class has built its views.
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

/**
 * Fragment representing e-books stored on the device
 * 
 *
 */
public class EBooksDeviceListFragment extends EBooksListFragment {

	
	/**
	 * Simple class name, kept as a constant identifier for this fragment.
	 */
	public final static String fragmentId=EBooksDeviceListFragment.class.getSimpleName();
	
	public EBooksDeviceListFragment(){
		super();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		TextView v=super.getEmptyTextView();
		v.setText(getResources().getString(R.string.empty_ListView_eBooks_wooky));
	}
	
	/**
	 * Synchronized, so two updates on the same fragment cannot interleave their clear and add
	 * steps on the shared adapter.
	 */
	@Override
	public synchronized void performUpdateAdapter(String filter, ListOrder order) {
		getAdapter().removeAll();
		Reader r = Reader.getInstance();
		List<EBook> list = r.getLibrary();
		EBook[] array = list.toArray(new EBook[list.size()]);

		// Any order not matched here, null included, leaves the books in library order.
		if (order == ListOrder.ORDER_BY_AUTHOR)
				Arrays.sort(array, new EBookAuthorComparator());
		else if(order == ListOrder.ORDER_BY_NAME)
				Arrays.sort(array, new AbstractBookNameComparator());
		else if(order == ListOrder.ORDER_BY_DATE_RELEASE)
				Arrays.sort(array, new EBookOrderFromComparator());
		else if(order == ListOrder.ORDER_BY_READING)
				Arrays.sort(array, new AbstractBookLastAccessDateComparator());

		for (EBook b : array) {
			String bookId=b.getId();
			// Logged for every library book, before any filtering.
			Log.i(AbsEbooksFragment.TAG, "performUpdateAdapter ebook - book :"+b.getName()+" ebook -> "+bookId);
			if (filter == null || (StringUtil.isSubstringAscii( StringUtil.join(b.getAuthors()), filter) || StringUtil.isSubstringAscii(
					b.getTitle(), filter))) {
				// in ListView show only local e-books
				if (b.getType() != EBook.EBookTypes.LOCAL && b.getType() != EBook.EBookTypes.LOCAL_PREVIEW) {
					continue;
				}
				// skip e-books with a negative or non-numeric id
				try{
					// Example: "12" is added and "-3" is skipped; a failed parse such as "abc"
					// prints the stack trace and also skips the book.
					int iBookId=Integer.valueOf(bookId);
					if(iBookId<0){
						continue;
					}
				}catch(NumberFormatException ex){
					ex.printStackTrace();
					continue;
				}
				
				
				getAdapter().addAbstractBook(b);
			}
		}
		
		// Only an empty result touches the message, choosing the modify-mode wording while items
		// are being edited.
		if(getAdapter().getCount()==0){
			TextView v=(TextView)rootView.findViewById(android.R.id.empty);
			if(v!=null){
				if(listViewMode==ListViewMode.MODIFY){
					v.setText(getResources().getString(R.string.empty_ListView_eBooks_wooky_modify));
				}else{
					v.setText(getResources().getString(R.string.empty_ListView_eBooks_wooky));	
				}
			}
		}
		// Notified once after all adds, so the list redraws with the final set.
		getAdapter().notifyDataSetChanged();
	}
	
}
