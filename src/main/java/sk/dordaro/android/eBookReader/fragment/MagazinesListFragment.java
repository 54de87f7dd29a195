/*
 * Shows the magazine list: the two factories put either an "all" flag or a group id into the
 * fragment arguments, onCreateView inflates the list and restores the list mode and checked ids,
 * and the adapter calls createItemView and then bindItemView for each row. Binding uses a
 * MagazineHolder stored in the row's tag. It shows the cover, or a default cover plus a
 * cover-download task sent to the Worker service. It then sets a reading or download progress bar
 * and action button by book type, the checked state, title, size, date, and a corner mark.
 */
package sk.dordaro.android.eBookReader.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.ImageBook;
import sk.dordaro.android.eBookReader.ebook.Task;
import sk.dordaro.android.eBookReader.ebook.Worker;
import sk.dordaro.android.eBookReader.view.ListStateLayout;

import unnamed.TextHelper;

public class MagazinesListFragment extends AbsMagazinesFragment {	
	
	public static final String fragmentId = MagazinesListFragment.class.getSimpleName();
	public static final String TAG = MagazinesListFragment.class.getSimpleName();
	
	/**
	 * The pattern uses 'HH' (0-23 hour) and a literal ".000", so input whose
	 * milliseconds are not zero fails to parse and is shown as the raw string.
	 */
	public SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000Z");
	/**
	 * Output pattern for the parsed validity date, e.g. "2015-03-01T00:00:00.000+0100" is shown as
	 * "01.03.2015" in the device's time zone.
	 */
	public SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
	
	/**
	 * Stores only is_all = true; no group_id is put, so any reader of that key gets its default.
	 */
	public static MagazinesListFragment getAllInstance(){	
		MagazinesListFragment f = new MagazinesListFragment();
		Bundle args = new Bundle();		
		args.putBoolean("is_all", true);
		f.setArguments(args);
		return f;
	}
	
	/**
	 * Marks the list as limited to one group by storing is_all = false together with the group id.
	 */
	public static MagazinesListFragment getInstance(int groupId){				
		MagazinesListFragment f = new MagazinesListFragment();
		Bundle args = new Bundle();
		args.putInt("group_id", groupId);
		args.putBoolean("is_all", false);
		f.setArguments(args);
		return f;
	}

	
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
	
		rootView = inflater.inflate(R.layout.n_ebooks_listview, container, false);
		ListView lw = (ListView) rootView.findViewById(R.id.ListView_eBooks);
		this.setListView(lw);
		
		// State is only restored on recreation; a first creation keeps the mode and checked map
		// the fragment already holds.
		if (savedInstanceState != null){
			Log.d(TAG, TextHelper.startBuilder("On create saved bundle:").append(savedInstanceState.toString()).toString());
			// The mode is saved as an enum ordinal, so reordering ListViewMode constants changes
			// what a saved value maps to; a missing key gives ordinal 0.
			this.listViewMode = ListViewMode.values()[savedInstanceState.getInt("LIST_MODE", 0)];
			// Checked ids are restored only when the adapter and its map already exist; otherwise
			// the saved list is ignored.
			if (libraryAdapter != null && libraryAdapter.checked != null){
				ArrayList<String> checked = savedInstanceState.getStringArrayList("CHECKED_STATE"); 
				if (checked != null){
					libraryAdapter.checked = new HashMap<String, Boolean>();
					// Each saved id becomes a key mapped to true; duplicates collapse into one
					// entry, and a missing list yields an empty map.
					for (String idx : checked){
						libraryAdapter.checked.put(idx, true);
					}
				}else{					
					libraryAdapter.checked = new HashMap<String, Boolean>();
				}
				// to rebind all checkBoxes
				libraryAdapter.notifyDataSetChanged();

			}			
		}
		
		LinearLayout emptyView = (LinearLayout) rootView.findViewById(R.id.empty_list_view_element);
		lw.setEmptyView(emptyView);	
		
		TextView tv = (TextView) rootView.findViewById(android.R.id.empty);
		tv.setText(this.getResources().getString(R.string.empty_ListView_eMagazines));

		return rootView;
	}
	
	/**
	 * Builds a fresh row view and caches its child views in a MagazineHolder tag, so bindItemView
	 * can fill it without repeated lookups.
	 */
	@Override public View createItemView(int position, LayoutInflater inflater, ViewGroup parent, final AbstractBook item) {		
		View v = inflater.inflate(R.layout.n_emagazine_listitem, parent, false);			
		MagazineHolder holder = new MagazineHolder();
		
		holder.date = (TextView) v.findViewById(R.id.TextView_emagazine_listitem_cover);
		holder.title = (TextView) v.findViewById(R.id.TextView_emagazine_listitem_edition);
		holder.size = (TextView) v.findViewById(R.id.TextView_emagazine_listitem_size);
		holder.cover = (ImageView) v.findViewById(R.id.ImageView_emagazine_listitem_cover);
		holder.progress = (ProgressBar) v.findViewById(R.id.ProgressBar_emagazine_listitem);
		holder.actionButton = (Button) v.findViewById(R.id.Button_emagazine_listitem_action);
		holder.mark = (ImageView) v.findViewById(R.id.ImageView_emagazine_listitem_mark);
		holder.checkLayout =  (ListStateLayout) v.findViewById(R.id.listStateLayout);
		
		v.setTag(holder);
		return v;		
	}

	@Override public void bindItemView(final int position, final View v, ViewGroup parent, AbstractBook item) {		
		MagazineHolder holder = (MagazineHolder) v.getTag();		
		ImageBook magazine = (ImageBook) item;
		
		Bitmap coverBmp = ((ImageBook) magazine).getCoverImageBitmap();		
		if (coverBmp != null){			
			holder.cover.setImageBitmap(coverBmp);
		}else{
			holder.cover.setImageResource(R.drawable.default_cover);
			// A cover download is queued only when both a preview URL and an id exist; each bind
			// without a bitmap sends the request again.
			if (magazine.getPreviewUrl() != null && magazine.getId() != null){
				Intent startService = new Intent(rootView.getContext(), Worker.class);
				startService.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
				startService.putExtra("sk.dordaro.android.eBookReader.Task", new Task(Task.TaskTypes.DOWNLOAD_IMAGEBOOK_COVER, magazine.getId()));
				rootView.getContext().startService(startService);
			}						
		}								
		
		// The drawable bounds are captured before the switch replaces the progress drawable and
		// reapplied after it, so the new drawable draws in the same rectangle.
		Rect bounds = holder.progress.getProgressDrawable().getBounds();

		switch (magazine.getType()) {
		case LOCAL:
		case LOCAL_PREVIEW:
			// determinate with progress - reading			
			holder.progress.setVisibility(View.VISIBLE);
			holder.progress.setProgressDrawable(this.getResources().getDrawable(R.drawable.n_emagazine_listitem_reading_progress));
			holder.progress.setProgress(0);
			// The reading share is multiplied by 100 and truncated, e.g. 0.375 becomes 37.
			holder.progress.setProgress((int)(getReadedPercenatage(magazine)*100));		
			
			holder.actionButton.setBackgroundResource(R.drawable.n_button_item_checked);						
			break;		
			
		case SERVER:
			holder.actionButton.setBackgroundResource(R.drawable.n_button_item_download);									
			holder.progress.setVisibility(View.INVISIBLE);
			break;
			
		case DOWNLOADING:
			// determinate with progress - downloading
			holder.progress.setVisibility(View.VISIBLE);
			holder.progress.setProgressDrawable(this.getResources().getDrawable(R.drawable.n_emagazine_listitem_download_progress));
			holder.progress.setProgress(0);
			holder.progress.setProgress((int)(magazine.getSizeDownloaded()));						
			holder.actionButton.setBackgroundResource(R.drawable.n_button_item_cancel_download);
			break;

		// Other types leave the progress bar and action button as they were last set on this view.
		default:
			break;
		}

		ListStateLayout listHandlerView = holder.checkLayout;
		// A row shows as checked only in MODIFY mode and only if its id has an entry; this needs
		// libraryAdapter.checked to be non-null.
		if (this.libraryAdapter.checked.get(magazine.getId()) != null && this.listViewMode == ListViewMode.MODIFY){
			boolean check = this.libraryAdapter.checked.get(magazine.getId()).booleanValue();
			listHandlerView.setCheck(check);
		}else{
			listHandlerView.setCheck(false);			
		}
		
		holder.progress.getProgressDrawable().setBounds(bounds);

		String magazinePath = magazine.getId();
		
		holder.title.setText(Html.fromHtml(magazine.getName()));
		holder.size.setText(describeBook(magazine));
		
		StringBuilder datesBuilder = new StringBuilder();
		String tempValue = null;
		
		// Only the validity start date is shown, followed by a newline; with no date the text is
		// empty, and a date that does not parse is shown as the raw string.
		if ((tempValue = magazine.getValidFrom()) != null) {
			Date date;
			try {
				date = this.inputFormat.parse(tempValue);
				datesBuilder.append(format.format(date)); 				
			} catch (ParseException e) {
				Log.w(TAG, e);
				datesBuilder.append(tempValue); 
			}		
			datesBuilder.append("\n");
		}
		
		holder.date.setText(datesBuilder);
		
		
		// The listener is replaced on every bind so it carries this row's current position and
		// view; the button click runs the same onItemClick path as a row tap, with a null parent
		// and id 0.
		holder.actionButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View clicked) {
				MagazinesListFragment.super.onItemClick(null, v, position, 0);
			}
		});

		// set the mark on the item
		if (coverBmp != null){
			final int myWidth = coverBmp.getWidth();
			switch (magazine.getTopRightCorner()) {
				case NONE:
					holder.mark.setVisibility(View.INVISIBLE);
					break;
	
				// DISCOUNT, NEW, ACTION and TOP all show the same n_item_mark_new drawable.
				case DISCOUNT:
					holder.mark.setVisibility(View.VISIBLE);
					holder.mark.setImageResource(R.drawable.n_item_mark_new);
					break;
	
				case NEW:
					holder.mark.setVisibility(View.VISIBLE);
					holder.mark.setImageResource(R.drawable.n_item_mark_new);
					break;
					
				case ACTION:
					holder.mark.setVisibility(View.VISIBLE);
					holder.mark.setImageResource(R.drawable.n_item_mark_new);
					break;
					
				case TOP:
					holder.mark.setVisibility(View.VISIBLE);
					holder.mark.setImageResource(R.drawable.n_item_mark_new);
					break;
					
				default:
					break;
			}
			
		}else{
			holder.mark.setVisibility(View.INVISIBLE);
		}
		
		// This runs after the corner logic, so a sample shows the sample mark in place of any
		// corner mark, even when no cover is loaded.
		if(magazine.getIsSample().equals("yes")) {
			holder.mark.setVisibility(View.VISIBLE);
			holder.mark.setImageResource(R.drawable.n_item_mark_sample);
		}
				
	}	
	
	/**
	 * Holds one row's child views; created in createItemView and read back from the view tag in
	 * bindItemView.
	 */
	public class MagazineHolder{
		public TextView title;
		public TextView date;
		public TextView size;
		public ImageView cover;
		public ProgressBar progress;
		public ImageView mark;
		public Button actionButton;
		public ListStateLayout checkLayout;		
	}
}
