/*
 * Base for the grid screens: it inflates a GridView, hands it to AbsEbooksFragment through
 * setListView, and builds and binds one cell per book. createItemView inflates a cell and caches
 * its child views in a GridItemHolder stored as the view's tag. bindItemView reads that tag, so a
 * view must come from createItemView before it is bound. Binding fills title, authors and cover,
 * queues a cover download through the Worker service when no bitmap exists, styles the progress
 * bar and action button by book type, and routes clicks back to the base class onItemClick.
 * Subclasses supply performUpdateAdapter and use rootView2 for their empty message.
 */
package sk.dordaro.android.eBookReader.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.activity.WalkThroughActivity;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.EBook;
import sk.dordaro.android.eBookReader.ebook.Task;
import sk.dordaro.android.eBookReader.ebook.Worker;
import sk.dordaro.android.eBookReader.util.StringUtil;
import sk.dordaro.android.eBookReader.view.GridStateLayout;

import unnamed.TextHelper;

/**
 * Fragment visualizing e-book items that are in GridLayout. <br/>
 * It is abstract and it represents common behavior for GridLayout fragments.
 * 
 */
public abstract class EBooksGridFragment extends AbsEbooksFragment {

	/**
	 * Elements in GridLayout
	 */
	public class GridItemHolder {
		/**
		 * Cached child views of one cell, so binding does not repeat findViewById each time the
		 * view is reused.
		 */
		public TextView authorView;
		public TextView titleView;
		public ImageView coverImage;
		public ProgressBar progressBar;
		public Button actionButton;
		public GridStateLayout stateLayout;
		public View markView;
	}

	/**
	 * Root of the inflated layout, set in onCreateView; bindItemView reads it for its context and
	 * subclasses read it for the empty view.
	 */
	public View rootView2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView2 = inflater.inflate(R.layout.n_ebooks_gridview, container, false);
		GridView gridView = (GridView) rootView2.findViewById(R.id.GridView_eBooks);
		setListView(gridView);
		
		// Restores the list mode and checked items after recreation. The mode is stored as an
		// ordinal under "LIST_MODE" and defaults to the first ListViewMode constant.
		if(savedInstanceState!=null){
			Log.d(TAG,TextHelper.startBuilder("On create saved bundle:").append(savedInstanceState.toString()).toString());
			this.listViewMode = ListViewMode.values()[savedInstanceState.getInt("LIST_MODE", 0)];
			
			// Checked ids are restored only if the adapter and its map already exist; each saved
			// id maps to true, and a missing list resets the map to empty.
			if(libraryAdapter!=null && libraryAdapter.checked!=null){
				ArrayList<String> checked_extra=savedInstanceState.getStringArrayList("CHECKED_STATE");
				if(checked_extra!=null){
					libraryAdapter.checked= new HashMap<String,Boolean>();
					for(String id : checked_extra){
						libraryAdapter.checked.put(id, true);
					}
				}else{
					libraryAdapter.checked=new HashMap<String,Boolean>();
				}
				libraryAdapter.notifyDataSetChanged();
			}
		}
		// The grid shows this layout when the adapter has no items.
		gridView.setEmptyView((LinearLayout) rootView2.findViewById(R.id.empty_list_view_element));
		// handle clicking on walkthrough
		StringUtil.makeTextViewHyperlink((TextView) rootView2.findViewById(R.id.empty_list_walkthrough_link));
		// Tapping the walkthrough link on the empty screen opens WalkThroughActivity.
		rootView2.findViewById(R.id.empty_list_walkthrough_link).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i=new Intent(EBooksGridFragment.this.getActivity(),WalkThroughActivity.class);
				startActivity(i);
			}
		});
		
		return rootView2;
	}

	/**
	 * resId is not used; every cell comes from the same grid item layout.
	 */
	@Override
	public View createItemView(int resId,LayoutInflater inflater, ViewGroup container, AbstractBook abstractBook) {
		View rowView = inflater.inflate(R.layout.n_ebook_grid_listitem_item, container, false);
		GridItemHolder holder = new GridItemHolder();
		holder.titleView = (TextView) rowView.findViewById(R.id.TextView_ebookGridListitem_item_title);
		holder.authorView = (TextView) rowView.findViewById(R.id.TextView_ebookGridListitem_item_author);
		holder.coverImage = (ImageView) rowView.findViewById(R.id.ImageView_ebookGridListitem_item_cover);
		holder.progressBar = (ProgressBar) rowView.findViewById(R.id.ProgressBar_ebookGridListitem_item);
		holder.actionButton = (Button) rowView.findViewById(R.id.Button_ebookGridListItem_item_action);
		LinearLayout listStateLayout = (LinearLayout) rowView.findViewById(R.id.listStateLayout);

		holder.stateLayout = (GridStateLayout) rowView.findViewById(R.id.gridStateLayout);
		holder.markView = rowView.findViewById(R.id.ImageView_ebook_listitem_mark);

		// The holder travels with the view, so bindItemView can read it back from the tag.
		rowView.setTag(holder);
		return rowView;
	}

	@Override
	public void bindItemView(final int position,final View convertView, ViewGroup parent, AbstractBook abstractBook) {
		// convertView must carry a GridItemHolder tag set by createItemView, and the book must be
		// an EBook, or these casts fail.
		GridItemHolder holder = (GridItemHolder) convertView.getTag();
		EBook book = (EBook) abstractBook;
		holder.titleView.setText(book.getTitle());

		StringBuilder sb = new StringBuilder();
		// Builds comma-separated authors: ["A", "B"] gives "A, B", one author gives just that
		// name, and none gives an empty string.
		boolean hasFirstAuthorAppend = true;
		for (String author : book.getAuthors()) {
        	if(!hasFirstAuthorAppend)
        		sb.append(", ");
            sb.append(author);		
            hasFirstAuthorAppend=false;
        }

		holder.authorView.setText(sb);

		Bitmap coverImage = book.getCoverImageBitmap();
		if (coverImage != null) {
			holder.coverImage.setImageBitmap(coverImage);
		

		} else {
			holder.coverImage.setImageResource(R.drawable.default_cover);
			// add cover download to flows if allowed to download
			if (book.getPreviewUrl() != null && book.getId() != null) {
				// The Worker service receives an AddTask request carrying a DOWNLOAD_EBOOK_COVER
				// task for this book id.
				Intent request = new Intent(rootView2.getContext(), Worker.class);
				request.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
				Task task = new Task(Task.TaskTypes.DOWNLOAD_EBOOK_COVER, book.getId());
				request.putExtra("sk.dordaro.android.eBookReader.Task", task);
				rootView2.getContext().startService(request);
			}
		}

		// keep the progress drawable bounds when the drawable is replaced
		Rect bounds = holder.progressBar.getProgressDrawable().getBounds();
		// DOWNLOADING shows the downloaded size, local and linked types show reading progress, and
		// SERVER hides the bar; the button background follows the same case.
		switch (book.getType()) {
		case DOWNLOADING:
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.n_emagazine_listitem_download_progress));
			// Resetting to 0 first makes the next value differ from the current one, so the newly
			// set drawable gets its level.
			holder.progressBar.setProgress(0);
			holder.progressBar.setProgress((int)book.getSizeDownloaded());
			holder.actionButton.setBackgroundResource(R.drawable.n_button_item_cancel_download);

			break;
		case LOCAL:
		case LOCAL_PREVIEW:
		case LINKED:
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.n_emagazine_listitem_reading_progress));
			holder.progressBar.setProgress(0);
			// A read fraction of 0.42 becomes a progress of 42.
			holder.progressBar.setProgress((int)(getReadedPercenatage(book) * 100f));
			holder.actionButton.setBackgroundResource(R.drawable.n_button_item_checked);
	
			break;
		case SERVER:
			holder.progressBar.setVisibility(View.INVISIBLE);
			holder.actionButton.setBackgroundResource(R.drawable.n_button_item_download);
			break;
		}

		// Views are reused, so the check is cleared unless the list is in modify mode and the id
		// has a stored entry, whose value is then applied.
		if (libraryAdapter.checked.get(book.getId())!=null && listViewMode==ListViewMode.MODIFY)
			holder.stateLayout.setCheck(libraryAdapter.checked.get(book.getId()));
		else
			holder.stateLayout.setCheck(false);
		
		// Applies the bounds saved before the switch to whichever drawable the bar now holds.
		holder.progressBar.getProgressDrawable().setBounds(bounds);

		final String bookId = book.getId();

		// position and convertView are captured as finals, so each listener acts on the item bound
		// last to this view.
		holder.titleView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// view actions are swallowed if list view mode is different than NONE
				// use library default item click handler from base class
				if(getListViewMode()==ListViewMode.NONE)
					EBooksGridFragment.super.onItemClick(null, convertView, position, 0);
			}
		});

		// Unlike the title, the button forwards clicks in every list mode.
		holder.actionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// use library default item click handler from base class
				EBooksGridFragment.super.onItemClick(null, convertView, position, 0);
			}
		});

		// The sample mark shows only when getIsSample() is exactly "yes".
		if(!(book.getIsSample().equals("yes"))){
			holder.markView.setVisibility(View.INVISIBLE);
		}else{
			holder.markView.setVisibility(View.VISIBLE);
		}
	}

}
