/*
 * Shows the linear pages of a book as a grid of two-page spreads, loading each thumbnail through
 * LazyImageBookThumbLoader. The constructor collects the names of the linear spine pages in order.
 * getCount and getItem pair these names so that the first row holds only the first page, on its
 * right half, and each later row holds the next two pages. Clicks on either half report the page
 * name to an optional OnItemClickListener. The row position for a click comes from a reusable
 * ItemHolder.
 */
package sk.dordaro.android.eBookReader.activity;

import android.content.Context;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.ImageBookSpine;
import sk.dordaro.android.eBookReader.util.LazyImageBookThumbLoader;

public class ImageBookPreviewsAdapter extends BaseAdapter {
	
	/**
	 * Receives the page name of the clicked half of a spread.
	 */
	public interface OnItemClickListener {
		public void pageClicked(String id);
	}

	public List<String> spineIdList = null;
	public AbstractBook iBook = null;
	public LayoutInflater inflater = null;
	public Context context = null;
	public OnItemClickListener listener = null;
	public LazyImageBookThumbLoader lazyLoader = null;
	
	/**
	 * Caches the views of one row and its current position. The click listeners read the position
	 * from here, so it is updated each time the row is rebound.
	 */
	public class ItemHolder {
		public int position;
		
		public RelativeLayout leftLayout;
		public RelativeLayout rightLayout;

		public TextView leftText;
		public TextView rightText;
		
		public ImageView leftImage;
		public ImageView rightImage;
	}
	
	/**
	 * Without a book, or with an empty spine, every field stays null and getCount returns 0.
	 * Non-linear spine entries are skipped, so positions count linear pages only.
	 */
	public ImageBookPreviewsAdapter(Context ctx, AbstractBook book, LazyImageBookThumbLoader lazyLoader) {
		if ((book == null) || (book.getSpine() == null) || (book.getSpine().size() < 1)) {
			spineIdList = null;
		} else {
			context = ctx;
			spineIdList = new ArrayList<String>();
			for (ImageBookSpine spine : book.getSpine()) {
				if (spine.isLinear()) {
					spineIdList.add(spine.getPage().getName());
				}
			}
			iBook = book;
			inflater = LayoutInflater.from(ctx);
			this.lazyLoader = lazyLoader;
		}
	}

	@Override
	public int getCount() {
		if ((spineIdList == null) || (spineIdList.isEmpty())) {
			return 0;
		}
		
		// Example: 5 pages give 5 / 2 + 1 = 3 rows, paired as (none, 0), (1, 2) and (3, 4). 4
		// pages also give 3 rows, the last being (3, none).
		return spineIdList.size() / 2 + 1;
	}

	@Override
	public Object getItem(int position) {
		Object leftIdName = null;
		Object rightIdName = null;
		try {
			leftIdName = spineIdList.get(position * 2 - 1);
		} catch (IndexOutOfBoundsException ibe) {}
		try {
			rightIdName = spineIdList.get(position * 2);
		} catch (IndexOutOfBoundsException ibe) {}
		return new Object[] { leftIdName, rightIdName };
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ItemHolder holder = null;
		
		if (convertView == null) {
            try {
                convertView = inflater.inflate(R.layout.image_book_preview_item, parent, false);
            } catch (InflateException e) {
                Log.w("eBookReader - " + ImageBookPreviewsAdapter.class.getSimpleName(),
                      "inflating failed, possible out of memory issue ", e);
                return null;
            }

			holder = new ItemHolder();
			holder.position = position;
			holder.leftLayout = (RelativeLayout) convertView.findViewById(R.id.RelativeLayout_gridPreview_ItemLayout_left);
			holder.rightLayout = (RelativeLayout) convertView.findViewById(R.id.RelativeLayout_gridPreview_ItemLayout_right);
			holder.leftText = (TextView) convertView.findViewById(R.id.preview_item_left_text_left);
			holder.rightText = (TextView) convertView.findViewById(R.id.preview_item_right_text_right);
			holder.leftImage = (ImageView) convertView.findViewById(R.id.preview_item_left);
			holder.rightImage = (ImageView) convertView.findViewById(R.id.preview_item_right);
			// Listeners are attached only when a row is first created. They therefore read the
			// position from the holder, not from the call that built them.
			final ItemHolder clickHolder = holder;
			holder.leftLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (listener != null) {
						try {
							// On row 0 the left index is -1, so the exception is swallowed and no
							// click is reported.
							listener.pageClicked(spineIdList.get(clickHolder.position * 2 - 1));
						} catch (IndexOutOfBoundsException ibe) {}
					}
				}
			});
			holder.rightLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (listener != null) {
						try {
							listener.pageClicked(spineIdList.get(clickHolder.position * 2));
						} catch (IndexOutOfBoundsException ibe) {}
					}
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
			holder.position = position;
		}
		
		Object[] idNames = (Object[]) getItem(position);
		if (idNames == null) {
			holder.leftImage.setImageBitmap(null);
			holder.rightImage.setImageBitmap(null);
			return convertView;
		}
	
		String idName = (String) idNames[0];
		if (idName == null) {
			holder.leftImage.setImageBitmap(null);
		} else {
			// The map key pairs the page name with a null second part.
			lazyLoader.setImageBitmap(holder.leftImage, new LazyImageBookThumbLoader.MapKey(idName, null));
		}
		idName = (String) idNames[1];
		if (idName == null) {
			holder.rightImage.setImageBitmap(null);
		} else {
			lazyLoader.setImageBitmap(holder.rightImage, new LazyImageBookThumbLoader.MapKey(idName, null));
		}
		
		// The labels are position * 2 and position * 2 + 1, so row 0 reads 0 and 1 and row 2 reads
		// 4 and 5. They are set whether or not that half has a page.
		int posLeft = position * 2;
		String num = String.valueOf(posLeft);
		holder.leftText.setText(num);
		num = String.valueOf(posLeft + 1);
		holder.rightText.setText(num);
		
		return convertView;
	}

	public void setOnItemClickListener(OnItemClickListener ocl) {
		listener = ocl;
	}
}
