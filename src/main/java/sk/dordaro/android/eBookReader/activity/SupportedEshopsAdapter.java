/*
 * Fills one cell per SupportedEshopListItem with the eshop's name and an image that Picasso loads
 * from its URL. Cells are reused: a new cell is inflated only when convertView is null, and its
 * two child views are cached in an EshopDataHolder stored as the view's tag, so later bindings
 * skip findViewById.
 */
package sk.dordaro.android.eBookReader.activity;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import sk.dordaro.android.eBookReader.R;

public class SupportedEshopsAdapter extends ArrayAdapter<SupportedEshopListItem>{

	public final Context context;
	public final int layoutResourceId;
	public final List<SupportedEshopListItem> data;
	
	public static class EshopDataHolder{
		public TextView nameView;
		public ImageView imageView;
		
	}
	
	public SupportedEshopsAdapter(Context context, int resId, List<SupportedEshopListItem> data){
		super(context,resId, data);
		this.context=context;
		this.data=data;
		this.layoutResourceId = resId;
		
	}
	
	//getView() method, which inflates the layout for each item in the GridView:
	@Override
	public View getView(int position, View convertView, ViewGroup container) {
	    EshopDataHolder holder = null;

	    if (convertView == null) {
	        // The context is cast to Activity to get its inflater, so the adapter has to be built
	        // with an Activity context.
	        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
	        convertView = inflater.inflate(layoutResourceId, null);
	        holder = new EshopDataHolder();
	        holder.nameView = (TextView) convertView.findViewById(R.id.DialogSupportedEshopsGridItem_txt);
	        holder.imageView = (ImageView) convertView.findViewById(R.id.DialogSupportedEshopsGridItem_img);
	        

	        convertView.setTag(holder);
	    } else {
	        holder = (EshopDataHolder) convertView.getTag();
	    }
	    SupportedEshopListItem item = data.get(position);
	    
	    holder.nameView.setText(item.getEshopName());
	    // Picasso shows the logo placeholder until the image at the URL arrives, and a new load
	    // into a recycled ImageView replaces any load still pending for that view.
	    Picasso.with(context)
	    .load(item.getEshopImageURL())
	    .placeholder(context.getResources().getDrawable(R.drawable.wooky_logo))
		.into(holder.imageView);
	    return convertView;
	}

}
