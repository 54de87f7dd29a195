/*
 * Lets the user pick an EPUB file from a list that fills in while storage is searched. Each
 * onStart clears the choice and runs a Crowler task that walks the given directories, or external
 * storage when none are given, on a background thread. Hits go into a shared list under its lock,
 * and each hit publishes progress so the UI thread copies that list into the adapter. onStop
 * cancels the walk, and OK passes BUTTON_POSITIVE to the listener, which can then read getPath.
 */
package sk.dordaro.android.eBookReader.ebookPicker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import sk.dordaro.android.eBookReader.R;

/**
 * Dialog box for picking an EPUB file. Searches the given directories
 * in the background and displays the found files.
 */
public class EbookPickerDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	public static final String LOGTAG = "eBookReader";

	public Button okButton;
	
	public TextView currentItemText;
	
	public ListView folderList;
	
	public EBookAdapter adapter;
	
	/**
	 * Set by tapping a row and cleared on each start; while it is null, getPath returns null.
	 */
	public File currentFile = null;
	
	public DialogInterface.OnClickListener clickListener;
	
	public Crowler crowler = null;
	
	public File [] dirs;
	
	public Context context;
	
	public EbookPickerDialog(Context context, DialogInterface.OnClickListener okListener, int theme, File [] searchDirs) {
		super(context, theme);
		clickListener = okListener;
		this.context = context;
		setTitle(R.string.pick_file);
		
		setContentView(R.layout.folders);
		
		okButton = (Button)findViewById(R.id.ok_btn);
		okButton.setOnClickListener(this);
		findViewById(R.id.cancel_btn).setOnClickListener (this);
		currentItemText = (TextView)findViewById(R.id.current_folder);
		adapter = new EBookAdapter(context);
		folderList = (ListView)findViewById(R.id.folders);
		folderList.setAdapter(adapter);
		folderList.setOnItemClickListener(this);
		dirs = searchDirs;
	}

	public String getPath () {
	       if (currentFile != null) {
	    	   return currentFile.getAbsolutePath();
	       }
	       return null;
	}
	
	@Override
	public void onClick(View v) {
		// The listener runs before dismiss, so getPath still returns the chosen file. OK and
		// cancel both end by dismissing.
		if (v == okButton && clickListener != null) {
			clickListener.onClick(this, BUTTON_POSITIVE);
		}
		dismiss();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		currentFile = adapter.getItem(position);
		currentItemText.setText(currentFile.getName());
	}
	
	@Override
	public void onStart() {
		super.onStart();
		currentFile = null;
		currentItemText.setText("");
		crowler = new Crowler();
		if (dirs == null || dirs.length < 1) {
			crowler.execute(Environment.getExternalStorageDirectory());    	
		} else {
			crowler.execute((File[])dirs);    	
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancelling sets the flag that findEBooks checks, so the walk stops at its next entry.
		crowler.cancel(true);
	}
	
	// ########################## Background task implementation

	public class Crowler extends AsyncTask<File, Void, Void> {
		
		/**
		 * Written on the background thread and read on the UI thread, so its contents are accessed
		 * under its own lock. The adapter only ever receives clones of it.
		 */
		public ArrayList<File> foundBooks = null;

		@SuppressWarnings("unchecked")
		@Override
		public void onPreExecute() {
			foundBooks = new ArrayList<File>();
			// Empties the list on screen and restores the OK button and list that finishSearch
			// hides after a search finds nothing.
			adapter.setBooks((ArrayList<File>)foundBooks.clone());
			currentFile = null;
			okButton.setVisibility(View.VISIBLE);
			currentItemText.setText(R.string.book_loading);
			folderList.setVisibility(View.VISIBLE);
		}
		
		@Override
		public Void doInBackground(File... params) {			
			if (params != null && params.length >= 1) {
				for (File dir : params) {
					Log.i(LOGTAG,"searching "+dir);
					if (dir != null && dir.exists() && dir.isDirectory()) {
						findEBooks (dir);
					}
				}
			}
			return null;
		}
		

		@Override
		public void onProgressUpdate(Void... values) {
			publishFoundBooks ();
		}


		@Override
        public void onPostExecute(Void params) {
			finishSearch ();
		}

		private void findEBooks(File dir) {
			File[] files = dir.listFiles();
			// listFiles returns null when the directory cannot be listed
			if (files == null) return;
			for (File file : files) {										
				if (isCancelled()) return;
				// The match is case-insensitive on the whole path, e.g. /sdcard/Books/Novel.EPUB
				// matches. The contains check keeps a file reached through two overlapping search
				// dirs from being listed twice.
				if (file.isFile() && file.canRead() &&
						file.toString().toLowerCase().endsWith("epub"))
				{
					synchronized (foundBooks) {
						if (!foundBooks.contains(file)) {
							foundBooks.add(file);
						}
					}
					publishProgress();
				}
				if (file.isDirectory() && file.canRead()) {
					findEBooks(file);
				}
			}
		}
		
		@SuppressWarnings("unchecked")
		public void publishFoundBooks () {
			ArrayList<File> copy;
			synchronized (foundBooks) {
				copy = (ArrayList<File>)foundBooks.clone();
			}
			adapter.setBooks(copy);
		}

		@SuppressWarnings("unchecked")
		public void finishSearch () {

			// Runs on the UI thread after the walk ends and hands over the final copy before the
			// list is dropped. An empty result hides OK and the list and shows the no-files
			// message. Otherwise the loading text is cleared, unless the user has already picked a
			// file.
			adapter.setBooks((ArrayList<File>)foundBooks.clone());
			foundBooks = null;
			if (adapter.isEmpty()) {
				okButton.setVisibility(View.GONE);
				currentItemText.setText(R.string.pick_nofiles);
				folderList.setVisibility(View.GONE);
			} else {
				if (currentFile == null) currentItemText.setText("");
			}
		}
	}    
	
	// ########################### End of background task implementation
}
