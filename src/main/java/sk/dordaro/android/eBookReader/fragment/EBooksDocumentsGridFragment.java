/*
 * Fills a grid with documents from the shared Reader library: the items whose id is negative or
 * not a number. performUpdateAdapter clears the adapter, sorts a copy of the library by the chosen
 * order and drops books whose authors and title both miss the filter. It then applies the id and
 * list-mode rules, shows or hides the empty message and notifies the adapter. It reads rootView2,
 * which EBooksGridFragment.onCreateView sets, so that view must exist first.
 */
package sk.dordaro.android.eBookReader.fragment;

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
 * Fragment representing documents that can be read in Reader
 * 
 *
 */
public class EBooksDocumentsGridFragment extends EBooksGridFragment {

	
	
	public EBooksDocumentsGridFragment(){
		super();
	}
	
	/**
	 * Synchronized, so overlapping calls on this fragment do not mix their clear and add steps.
	 */
	@Override
	public synchronized void performUpdateAdapter(String filter, ListOrder order) {
		getAdapter().removeAll();
		Reader r = Reader.getInstance();
		List<EBook> list = r.getLibrary();

		EBook[] array = list.toArray(new EBook[list.size()]);

		// An order without a case leaves the library order unchanged.
		switch (order) {
		case ORDER_BY_READING:
			Arrays.sort(array, new AbstractBookLastAccessDateComparator());
			break;
		case ORDER_BY_DATE_RELEASE:
			Arrays.sort(array, new EBookOrderFromComparator());
			break;
		case ORDER_BY_NAME:
			Arrays.sort(array, new AbstractBookNameComparator());
			break;
		case ORDER_BY_AUTHOR:
			Arrays.sort(array, new EBookAuthorComparator());
			break;
		}
		for (EBook b : array) {
			String bookId=b.getId();
			// filter by author or title
			if (filter != null) {
				// Authors are joined into one string before matching, so the filter can hit any of
				// them.
				if (!(StringUtil.isSubstringAscii( StringUtil.join(b.getAuthors()), filter) || StringUtil.isSubstringAscii(
						b.getTitle(), filter))) {
					continue;
				}
			} 

			// show only documents, i.e. items with a negative id
			try{
				// Example: "-5" and "abc" are kept, and "7" is skipped.
				int iBookId=Integer.valueOf(bookId);
				if(iBookId>=0){
					continue;
				}
			}catch(NumberFormatException ex){
				// non-numeric ids are shown too
			}
			
			// show only allowed state items
			if(listViewMode == ListViewMode.MODIFY){
				// In modify mode only LOCAL, LOCAL_PREVIEW and LINKED items are offered; other
				// types, such as downloading ones, are left out.
				if(b.getType()==EBook.EBookTypes.LOCAL  || b.getType()==EBook.EBookTypes.LOCAL_PREVIEW || b.getType()==EBook.EBookTypes.LINKED){
					getAdapter().addAbstractBook(b);
				}
			}else{
				getAdapter().addAbstractBook(b);
			}
	
			}

			

			// This text view sits inside the grid layout; its visibility is set both ways below,
			// so a stale message is hidden once items appear.
			TextView view = (TextView) rootView2.findViewById(android.R.id.empty);
		
			if (getAdapter().getCount() == 0) {
				// Set empty
				if (view != null) {
					view.setVisibility(View.VISIBLE);
					if(listViewMode==ListViewMode.MODIFY){
						view.setText(getResources().getString(R.string.empty_ListView_eDocuments_modify));
					}else{
						view.setText(getResources().getString(R.string.empty_ListView_eDocuments));
					}
				}
			} else {
				if (view != null) {
					view.setVisibility(View.GONE);
				}

			}
			getAdapter().notifyDataSetChanged();
	}
}
