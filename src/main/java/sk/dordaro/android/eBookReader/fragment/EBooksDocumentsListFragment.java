/*
 * Fills a list with documents from the shared Reader library: entries whose id is negative or not
 * numeric. performUpdateAdapter follows the same steps as the documents grid: clear, sort a copy,
 * filter by authors or title, apply the id and list-mode rules, then notify. Unlike the grid, it
 * writes the empty message into rootView and only when nothing was added. onActivityCreated puts
 * the documents message in place once the base class has created its views.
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
 * Fragment displaying documents for Reader
 * 
 *
 */
public class EBooksDocumentsListFragment extends EBooksListFragment {

	/**
	 * Simple class name, a constant identifier for this fragment.
	 */
	public final static String fragmentId=EBooksDocumentsListFragment.class.getSimpleName();
	
	public EBooksDocumentsListFragment(){
		super();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This is the message for a list outside modify mode; performUpdateAdapter may replace it
		// with the modify-mode wording.
		TextView text=super.getEmptyTextView();
		text.setText(getResources().getString(R.string.empty_ListView_eDocuments));
	}
	
	/**
	 * Synchronized, so updates on this fragment run one at a time over the shared adapter.
	 */
	@Override
	public synchronized void performUpdateAdapter(String filter, ListOrder order) {
		getAdapter().removeAll();
		Reader r = Reader.getInstance();
		List<EBook> list = r.getLibrary();
		EBook[] array = list.toArray(new EBook[list.size()]);

		// Orders without a case keep the library's own order.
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
			// Logs every library book, before the filter is applied.
			Log.i(AbsEbooksFragment.TAG, "EBooksDocumentsListFragment performUpdateAdapter documents - " +
					"book :"+b.getName()+" ebook -> "+b);
			// filter by author or title
			if (filter != null) {
				if (!(StringUtil.isSubstringAscii( StringUtil.join(b.getAuthors()), filter) || StringUtil.isSubstringAscii(
						b.getTitle(), filter))) {
					continue;
				}
			} 

			// show only documents, i.e. items with a negative id
			try{
				// Example: "-5" passes and "7" is skipped, while "abc" fails to parse and still
				// passes.
				int iBookId=Integer.valueOf(bookId);
				if(iBookId>=0){
					continue;
				}
			}catch(NumberFormatException ex){
				// non-numeric ids are shown too
			}
			
			// show only allowed state items
			if(listViewMode == ListViewMode.MODIFY){
				// While editing, only LOCAL, LOCAL_PREVIEW and LINKED entries are offered; in
				// other modes every type is listed.
				if(b.getType()==EBook.EBookTypes.LOCAL  || b.getType()==EBook.EBookTypes.LOCAL_PREVIEW || b.getType()==EBook.EBookTypes.LINKED){
					getAdapter().addAbstractBook(b);
				}
			}else{
				getAdapter().addAbstractBook(b);
			}
	
			}

		// The message is written only when nothing was added; its visibility is not changed here.
		if(getAdapter().getCount()==0){
			TextView v=(TextView)rootView.findViewById(android.R.id.empty);
			if(v!=null){
				if(listViewMode==ListViewMode.MODIFY){
					v.setText(getResources().getString(R.string.empty_ListView_eDocuments_modify));
				}else{
					v.setText(getResources().getString(R.string.empty_ListView_eDocuments));
				}
			}
		}

		// One notification after the loop redraws the list with the final set.
		getAdapter().notifyDataSetChanged();
	}
}
