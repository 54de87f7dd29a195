/*
 * Grid view of the audiobook library, built on AbsAudioBooksFragment, whose rootView,
 * libraryAdapter, listViewMode and onItemClick it uses. createItemView inflates a cell and caches
 * its child views in a GridItemHolder tag. bindItemView fills that holder from one AudioBook:
 * title, authors, cover, duration, size, a download or reading progress bar chosen by the book's
 * type, the selection check and a sample mark. onCreateView also restores the list mode and the
 * checked ids from a saved bundle.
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

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.AudioBook;
import sk.dordaro.android.eBookReader.ebook.Task;
import sk.dordaro.android.eBookReader.ebook.Worker;
import sk.dordaro.android.eBookReader.view.GridStateLayout;

import unnamed.TextHelper;

public class AudiobooksGridFragment extends AbsAudioBooksFragment {

	/**
	 * Cache of a cell's child views, stored as the cell tag by createItemView and read back by
	 * bindItemView.
	 */
	public class GridItemHolder {

		public TextView titleView;
		public TextView authorView;
		public ImageView coverView;
		public TextView durationView;
		public TextView sizeView;
		public ProgressBar progressBar;
		public Button actionButton;
		public View markView;

		public GridStateLayout stateLayout;

		public GridItemHolder() {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(
				R.layout.n_audiobooks_gridview, container,
				false);

		setListView((GridView) rootView.findViewById(R.id.GridView_audiobooks));

		// The saved int is an index into ListViewMode.values() and defaults to 0, the first
		// constant.
		if (savedInstanceState != null) {

			Log.d(TAG,
					TextHelper.startBuilder("On create saved bundle:")
							.append(savedInstanceState.toString()).toString());
			listViewMode = ListViewMode.values()[savedInstanceState.getInt(
					"LIST_MODE", 0)];

			// Checked state is restored only when the adapter and its map already exist; each
			// saved id is marked true, and a bundle without the list resets the map to empty.
			if (libraryAdapter != null && libraryAdapter.checked != null) {
				final ArrayList<String> keys = savedInstanceState
						.getStringArrayList("CHECKED_STATE");
				if (keys != null) {
					libraryAdapter.checked = new HashMap<String, Boolean>();
					for (String key : keys) {
						libraryAdapter.checked.put(key, true);
					}
				} else {
					libraryAdapter.checked = new HashMap<String, Boolean>();
				}

				libraryAdapter.notifyDataSetChanged();
			}
		}

		return rootView;
	}

	@Override
	public View createItemView(int position, LayoutInflater inflater,
			ViewGroup parent, AbstractBook book) {

		// Only inflates and caches the views; no data is bound here, so bindItemView must run
		// before the cell shows a book.
		View itemView = inflater.inflate(
				R.layout.n_audiobook_grid_listitem_item,
				parent, false);

		GridItemHolder holder = new GridItemHolder();

		holder.titleView = (TextView) itemView
				.findViewById(R.id.TextView_ebookGridListitem_item_title);
		holder.authorView = (TextView) itemView
				.findViewById(R.id.TextView_ebookGridListitem_item_author);
		holder.coverView = (ImageView) itemView
				.findViewById(R.id.ImageView_ebookGridListitem_item_cover);

		holder.sizeView = (TextView) itemView
				.findViewById(R.id.TextView_ebookGridListitem_item_size);
		holder.durationView = (TextView) itemView
				.findViewById(R.id.TextView_ebookGridListitem_item_duration);

		holder.progressBar = (ProgressBar) itemView
				.findViewById(R.id.ProgressBar_ebookGridListitem_item);

		holder.actionButton = (Button) itemView
				.findViewById(R.id.Button_ebookGridListItem_item_action);

		LinearLayout listStateLayout = (LinearLayout) itemView
				.findViewById(R.id.listStateLayout);

		holder.stateLayout = (GridStateLayout) itemView
				.findViewById(R.id.gridStateLayout);
		
		holder.markView = (View) itemView.findViewById(R.id.ImageView_ebook_listitem_mark);

		itemView.setTag(holder);
		return itemView;
	}

	@Override
	public void bindItemView(final int position, final View convertView,
			final ViewGroup parent, AbstractBook book) {

		// Relies on the tag set in createItemView, so convertView must be a view that
		// createItemView produced.
		final GridItemHolder holder = (GridItemHolder) convertView.getTag();
		final AudioBook audioBook = (AudioBook) book;

		holder.titleView.setText(audioBook.getTitle());

		StringBuilder authors = new StringBuilder();
		boolean first = true;
		// Joins the authors with ", ", so [A, B, C] becomes "A, B, C"; with no authors the text is
		// empty.
		for (String author : audioBook.getAuthors()) {
			if (!first) {
				authors.append(", ");
			}
			authors.append(author);
			first = false;
		}
		holder.authorView.setText(authors);

		Bitmap coverImage = audioBook.getCoverImageBitmap();

		if (coverImage != null) {
			holder.coverView.setImageBitmap(coverImage);
		} else {
			holder.coverView.setImageResource(R.drawable.default_cover);

			// The placeholder shows at once, and when both a preview URL and an id exist the
			// Worker service is asked to download the cover; a later bind can then show it if
			// getCoverImageBitmap returns it.
			if (audioBook.getPreviewUrl() != null && audioBook.getId() != null) {
				Intent intent = new Intent(rootView.getContext(),
						Worker.class);
				intent.putExtra("sk.dordaro.android.eBookReader.ServiceType",
						"sk.dordaro.android.eBookReader.AddTask");
				intent.putExtra(
						"sk.dordaro.android.eBookReader.Task",
						new Task(
								Task.TaskTypes.DOWNLOAD_AUDIOBOOK_COVER,
								audioBook.getId()));

				rootView.getContext().startService(intent);
			}

		}

		String duration = AudioBook
				.getElapsedTimeHoursMinutesString(audioBook.getDuration());
		holder.durationView.setText(duration);

		// Converts bytes to MB (1024 × 1024) with exactly two decimals and no grouping, then turns
		// any '.' into ','. For example, 3670016 bytes gives 3.5, which a locale using '.' formats
		// as 3.50, shown as "3,50 MB".
		float inMB = (float) (audioBook.getAudiobookFileSize()) / (1024 * 1024);
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setMinimumFractionDigits(2);
		format.setMaximumFractionDigits(2);
		format.setGroupingUsed(false);
		// Formatta il numero
		String sInMB = format.format(inMB);
		sInMB = sInMB.replace('.', ',');

		holder.sizeView.setText(sInMB + " MB");

		// The current drawable bounds are saved here and reapplied after the switch, so a
		// replacement installed by setProgressDrawable takes the old bounds.
		Rect rect = holder.progressBar.getProgressDrawable().getBounds();
		// Types not listed here keep whatever progress state and button background the recycled
		// cell already had.
		switch (audioBook.getType()) {
			case SERVER:
				holder.progressBar.setVisibility(View.INVISIBLE);
				holder.actionButton
						.setBackgroundResource(R.drawable.n_button_item_download);
				break;

			case DOWNLOADING:
			case PARTIAL:
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.progressBar
						.setProgressDrawable(getResources()
								.getDrawable(
										R.drawable.n_emagazine_listitem_download_progress));
				holder.progressBar.setProgress(0);
				// The downloaded size is cast straight to int and used as the progress value.
				holder.progressBar.setProgress((int) (audioBook
						.getSizeDownloaded()));
				holder.actionButton
						.setBackgroundResource(R.drawable.n_button_item_cancel_download);
				break;

			case LOCAL:
			case LOCAL_PREVIEW:
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.progressBar
						.setProgressDrawable(getResources()
								.getDrawable(
										R.drawable.n_emagazine_listitem_reading_progress));
				holder.progressBar.setProgress(0);
				// The read fraction is scaled by 100 and truncated, so 0.425 gives 42.
				holder.progressBar.setProgress((int) (getReadedPercenatage(audioBook) * 100));
				holder.actionButton
						.setBackgroundResource(R.drawable.n_button_item_checked);
				break;
			default:
				break;
		}

		// A cell shows as checked only in MODIFY mode and only with an entry for this id; in every
		// other case it is cleared, so recycled cells lose stale checks.
		if (libraryAdapter.checked.get(audioBook.getId()) != null
				&& listViewMode == ListViewMode.MODIFY) {
			holder.stateLayout.setCheck(libraryAdapter.checked
					.get(audioBook.getId()));
		} else {
			holder.stateLayout.setCheck(false);
		}

		holder.progressBar.getProgressDrawable().setBounds(rect);

		audioBook.getId();
		// The title opens the book only in NONE mode, passing this cell's position to the base
		// onItemClick with a null parent; in other modes a title tap does nothing.
		holder.titleView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getListViewMode() == ListViewMode.NONE) {
					AudiobooksGridFragment.super.onItemClick(null, convertView,
							position, 0);
					return;
				}
			}
		});

		// The action button delegates to the base onItemClick in every mode, with the same null
		// parent and this cell's position.
		holder.actionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AudiobooksGridFragment.super.onItemClick(null, convertView,
						position, 0);
			}
		});
		
		
		// The mark is visible only when getIsSample returns exactly "yes".
		if(!audioBook.getIsSample().equals("yes")) {
			holder.markView.setVisibility(View.INVISIBLE);
		} else {
			holder.markView.setVisibility(View.VISIBLE);
		}

	}

}
