/*
 * Shows EPUB files in a ListView, one row per absolute path. setBooks takes the list the caller
 * passes, sorts it in place by path and asks the view to redraw. getView reuses recycled rows
 * through a ViewHolder kept in the row's tag.
 */
package sk.dordaro.android.eBookReader.ebookPicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import sk.dordaro.android.eBookReader.R;

/**
 * List adapter for displaying ebooks in Ebook picker dialog
 */
public class EBookAdapter extends BaseAdapter {
	
    public static final String LOGTAG = "eBookReader";

	public LayoutInflater inflater;

    /**
     * Starts empty, so getCount is 0 before the first setBooks. Each setBooks replaces this list
     * instead of copying it.
     */
    public List<File> books;
    
    public EBookAdapter (Context context) {
        inflater = LayoutInflater.from(context);
        books = new ArrayList<File>();
    }    

    public void setBooks (List<File> books) {
    	this.books = books;
        // The caller's own list is sorted here, which is why the dialog passes clones.
        // File.compareTo orders by path, e.g. /a/z.epub before /b/a.epub.
        Collections.sort(this.books, new Comparator<File>(){
            @Override
            public int compare(File o1, File o2) {
                return o1.compareTo(o2);
            }});
    	this.notifyDataSetChanged();
    }

    public void expand (int position) {
    }

    @Override
    public int getCount() {
        return books.size();
    }

    @Override
    public File getItem(int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are simply row positions; no per-file id is kept.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no recycled row, so one is inflated and its TextView
        // is cached in the tag so later calls skip findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.folder, null);
            holder.folderName = (TextView) convertView.findViewById(R.id.folder_name); 
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }        

        holder.folderName.setText(books.get(position).getAbsolutePath());
        return convertView;
    }

    public static class ViewHolder {
       public TextView folderName;
    }
}
