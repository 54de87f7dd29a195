package sk.dordaro.android.eBookReader.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.EBookHighlight;
import sk.dordaro.android.eBookReader.fragment.EBookHighlightsListFragment;
import sk.dordaro.android.eBookReader.util.FacebookTextEffectsGenerator;

public class ShareNotesDialog extends DialogFragment implements DialogInterface.OnClickListener
{	/* public static final constants */

	/**
	 * Tag used for all log output of this dialog.
	 */
	public static final String LOGTAG = "eBookReader - ShareBookDialog";
	
	public static final String ARG_BOOK_NAME = "arg_book_name";
	public static final String ARG_BOOK_SHARE_CONTENT = "arg_book_share_content";


	/* inner class */
	
	public static class ShareIntentAdapter extends ArrayAdapter<ResolveInfo>
	{	public PackageManager packageManager = null;
		
		public ShareIntentAdapter(Context context, int resource, int textViewResourceId, List<ResolveInfo> shareIntentReceivers)
		{	super(context, resource, textViewResourceId, shareIntentReceivers); 
		}
		
		public void setPackageManager(PackageManager pm)
		{	packageManager = pm;
		}
		
		@Override		
		public View getView(int position, View convertView, ViewGroup parent)
		{	View view = super.getView(position, convertView, parent);
		    
			int padding = 15;
			// Converts 15 dp to pixels and rounds to nearest, e.g. density 2.0 gives 30.5, then
			// 30.
			padding = (int) ((padding*getContext().getResources().getDisplayMetrics().density)+0.5f);
	        TextView textView = (TextView) view.findViewById(android.R.id.text1);
	        // Icon and label come from the receiving activity, so setPackageManager must be called
	        // before the list is shown.
	        textView.setCompoundDrawablesWithIntrinsicBounds( getItem(position).activityInfo.loadIcon(packageManager), null, null, null);
	        textView.setText(getItem(position).activityInfo.loadLabel(packageManager));			        
	        textView.setCompoundDrawablePadding(padding);
	        return view;			
		}			
	}

	/* public members */

	public boolean pendingPublishReauthorization = false;		// unused
	public EBookHighlightsListFragment mFragment;
	
	public ShareIntentAdapter adapter = null;
	public List<String> html_package_names = new ArrayList<String>();
	
	/* public static methods */

	public static ShareNotesDialog newInstance(String book_name, List<EBookHighlight> books, Context localizationContext)
	{	ShareNotesDialog f = new ShareNotesDialog();

		Bundle args = new Bundle();
		// add book name
		args.putString(ARG_BOOK_NAME, book_name);
		
		// add formatted share content
		String share_content = createShareContent(books, localizationContext);
		// No highlight is marked for sharing, so no dialog is made; callers must handle the null
		// result.
		if(share_content==null)
			return null;		// if there is no selected record at all
		args.putString(ARG_BOOK_SHARE_CONTENT, share_content);
		f.setArguments(args);
		return f;
	}
	
	public static String createShareContent(List<EBookHighlight> highlights, Context localizationContext)
	{	// Set up date format as date is about to be added to share content
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		
		int index;

		StringBuilder out_text = new StringBuilder();
		
		int selected_records = 0;

		for(index=0; index<highlights.size(); index++)
		{	EBookHighlight highlight = highlights.get(index);
			
			// Only highlights flagged for sharing go into the text; their list order is kept.
			if(!highlight.isBeingShared)
				continue;

			// add delimiter for second and every sequential selected record
			if(selected_records!=0)			
			{	// add new line
				// A separator block goes before every selected record but the first, e.g. three
				// records give two separators.
				out_text.append('\n');
				// add line delimiter
				out_text.append(FacebookTextEffectsGenerator.getDelimiter());
				// add new lines
				out_text.append('\n');
				out_text.append('\n');
			}
			// increase number of selected, to be shared, records
			selected_records++;
			
            // When the right offset reaches or passes the text end, everything from the left
            // offset to the end is underlined and no trailing part is added.
            if(highlight.selectedTextContent.length()<=highlight.selectedTextContent_offsetRight)
            {   // Append whole and non-emphasized text content of the highlight (if highlight contains any emphasis
                out_text.append(highlight.selectedTextContent.substring(0, highlight.selectedTextContent_offsetLeft));
                //  append emphasized text
                out_text.append(FacebookTextEffectsGenerator.generateUnderlinedText
                        (highlight.selectedTextContent.substring(highlight.selectedTextContent_offsetLeft, highlight.selectedTextContent.length())));

            }
            else
            {
                // Append whole and non-emphasized text content of the highlight (if highlight contains any emphasis
                out_text.append(highlight.selectedTextContent.substring(0, highlight.selectedTextContent_offsetLeft));
                //  append emphasized text
                out_text.append(FacebookTextEffectsGenerator.generateUnderlinedText
                        (highlight.selectedTextContent.substring(highlight.selectedTextContent_offsetLeft, highlight.selectedTextContent_offsetRight)));
                //  append trailing non-emphasized text
                out_text.append(highlight.selectedTextContent.substring(highlight.selectedTextContent_offsetRight, highlight.selectedTextContent.length()));
            }

            // Append date, time and chapter level
            out_text.append('\n');
            // Blank line separates the quoted text from its date and chapter line.
            out_text.append('\n');
            
            // append date
            out_text.append(dateFormat.format(new Date(highlight.selectionDate)));
            // append chapter level			
            out_text.append(localizationContext.getString(R.string.n_highlights_share_chapter));
            out_text.append(highlight.getChapterLabel());
            // add note text if any
            if(highlight.noteText!=null)
            {
            	out_text.append('\n');
            	out_text.append('\n');
            	out_text
            			.append(FacebookTextEffectsGenerator.generateBoldText(highlight.noteText));
            }
		}
		
		
		// return null if there were no selected records at all
		if(selected_records==0)
			return null;
		
		// Records follow one another with no trailing separator after the last.
		return out_text.toString();
	}

	/* public methods */
	
	public Intent getShareIntentHTML()
	{	String title =  new StringBuilder()
					.append(getString(R.string.n_highlights_notes_share_fragment_status_heading))
					.append(getArguments().getString(ARG_BOOK_NAME)).toString();
		
		// Both intent builders produce the same plain-text intent; only the receiver query below
		// tells them apart.
		String all_notes = getArguments().getString(ARG_BOOK_SHARE_CONTENT);
        Intent shareIntent = ShareCompat.IntentBuilder.from(getActivity())
                .setText(title + "\n\n" + all_notes)
                .setSubject(title)
                .setType("text/plain")
                .getIntent();
		return shareIntent;
	}
	
	public Intent getShareIntentPlain()
	{	String title =  new StringBuilder()
									.append(getString(R.string.n_highlights_notes_share_fragment_status_heading))
									.append(getArguments().getString(ARG_BOOK_NAME)).toString();
	
		String all_notes = getArguments().getString(ARG_BOOK_SHARE_CONTENT);
        Intent shareIntent = ShareCompat.IntentBuilder.from(getActivity())
                .setText(title + "\n\n" + all_notes)
                .setSubject(title)
                .setType("text/plain")
                .getIntent();

		return shareIntent;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{	ResolveInfo info = adapter.getItem(which);
		
        Intent shareIntent = null;
        // Apps found by the HTML query get the HTML intent, all others the plain one.
        if(html_package_names.contains(info.activityInfo.applicationInfo.packageName))
        	shareIntent = getShareIntentHTML();
        else
        	shareIntent = getShareIntentPlain();

		// Facebook is not launched directly; the fragment posts the content after its own
		// authorization, so this needs a fragment set through setFragment.
		if("com.facebook.katana".equals(info.activityInfo.packageName))
		{	// if we dont have access to eBookHighlightsListFragment than we cant post to Facebook
			if(mFragment==null)
			{	Log.e(LOGTAG, "Error: Cant post status to FaceBook with mActivity=null");
				return;
			}
			// provide content to post to Facebook to the fragment
			mFragment.setShareContent(getArguments().getString(ARG_BOOK_SHARE_CONTENT));
			// request to authorize the application to write to user wall on Facebook
			mFragment.openActiveSession();			
		}
		else
		{	// set name of target application
			// Pinning the component starts the chosen app directly instead of showing the system
			// chooser again.
			shareIntent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));			
	        // start the target application
	        getActivity().startActivity(shareIntent);
		}
	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
	{   super.onCreateDialog(savedInstanceState);
       
        Intent plainShareIntent = getShareIntentPlain();
        Intent htmlShareIntent = getShareIntentHTML();

        // context of the dialog to pass into ShareIntentAdapter
		Context dialogLocalizationContext = null;

		// choose theme xml according to Android platform version
		if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB)
			dialogLocalizationContext = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog);
		else
			dialogLocalizationContext = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Dialog); 

        AlertDialog.Builder alert = new AlertDialog.Builder(dialogLocalizationContext);
 
        alert.setIcon(R.drawable.n_nav_about_ebook_menu_item_share);
        alert.setTitle(R.string.nav_about_eBook_menu_share);
 
        final PackageManager packageManager = getActivity().getPackageManager();

        List<ResolveInfo> intent_receivers_list = new ArrayList<ResolveInfo>();

        
        // HTML receivers are listed first, and their package names are kept so onClick can pick
        // the matching intent.
        List<ResolveInfo> html_intent_receivers = packageManager.queryIntentActivities(htmlShareIntent, 0);
        // clear old lists
        intent_receivers_list.clear();
        html_package_names.clear();
        // prepare new lists
        for(ResolveInfo resolveInfo: html_intent_receivers) 
        {	html_package_names.add(resolveInfo.activityInfo.applicationInfo.packageName); 
        	intent_receivers_list.add(resolveInfo);
        }
        
        List<ResolveInfo> plain_intent_ressivers = packageManager.queryIntentActivities(plainShareIntent, 0);        
        // go through plain filtered intents receivers
        for(ResolveInfo resolveInfo: plain_intent_ressivers)
        {	// add the receiver only if its package name is not present in the HTML intent receiver package names
        	// Packages that already appear from the HTML query are skipped so no app is listed
        	// twice.
        	if(!html_package_names.contains(resolveInfo.activityInfo.applicationInfo.packageName)) 
        		intent_receivers_list.add(resolveInfo);        	
        }        
        
        // The adapter uses the themed context so rows match the dialog style; clicks go to this
        // class's onClick with the row index.
        adapter = new ShareIntentAdapter(dialogLocalizationContext, android.R.layout.select_dialog_item, android.R.id.text1, intent_receivers_list);
        adapter.setPackageManager(packageManager);
 
        alert.setAdapter(adapter, this);
        
        return alert.create(); 
    }
    
	public void setFragment(EBookHighlightsListFragment fragment)
	{	this.mFragment = fragment;
	}
}
