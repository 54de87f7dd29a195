/*
 * Shows a dialog with a heading and a WebView whose content comes either from a URL or from an
 * HTML string, plus one OK button that notifies the listener and closes the dialog. newInstance
 * stores the content in static fields that onCreateView reads, so every instance shows whatever
 * the most recent newInstance call supplied, including after recreation.
 */
package sk.dordaro.android.eBookReader.fragment.dialog;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import sk.dordaro.android.eBookReader.R;

import unnamed.TextHelper;

public class WebViewDialog extends AbstractDialog {

	/**
	 * No-op listener set by onCreateView when none was supplied, so the OK handler can call
	 * getListener() directly.
	 */
	public IDialogListener mDefaultListener = new IDialogListener() {
		@Override
		public void onNegativeButtonClicked(DialogType dialogType, IAbstractDialog dialog) {}
		@Override
		public void onPositiveButtonClicked(DialogType dialogType, IAbstractDialog dialog) {}
	};
	
	/** URL to load */
	public static String sUrl;
	
	/** HTML to load */
	public static String sHtml;
	
	/** Web view dialog title */
	public static String sTitle;
	
	/**
	 * Overwrites the shared static content before creating the dialog; a later call changes what
	 * any recreated instance displays.
	 */
	public static DialogFragment newInstance(String html, String url, String title){
		/*
		 * Set content of dialog
		 */
		WebViewDialog.sUrl = url;
		WebViewDialog.sHtml = html;
		WebViewDialog.sTitle = title;
		return new WebViewDialog();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View dialogView = inflater.inflate(R.layout.n_dialog_web_view, container, false);
		
    	/*
         * Set default listener if not set yet.
         */
        if(getListener() == null || !(getListener() instanceof IDialogListener)){
            Log.e(TAG, "Wrong listener instance or listener is NULL!. Setting default one.");
            setOnDialogListener(mDefaultListener);
        }

        if(dialogView == null) return super.onCreateView(inflater, container, savedInstanceState);

        /*
         * Init heading TextView
         */
        TextView heading = (TextView) dialogView.findViewById(R.id.TextView_dialog_heading);
        heading.setText(sTitle);
        
        /*
         * Initialize WebView
         */
        WebView webView = (WebView)dialogView.findViewById(R.id.WebView_dialog_web_view);
        Log.d("WebView", TextHelper.startBuilder("url = ").append(sUrl).append(", html = ").append(sHtml).toString());
        // A non-empty URL takes precedence and the HTML is used only when the URL is empty; with
        // both empty the WebView stays blank. HTML is loaded as UTF-8 text/html with a null base
        // URL.
        if(sUrl.length() != 0) {
        	Log.d("WebView", "loading url");
        	webView.loadUrl(sUrl);
        }
        else {
        	if(sHtml.length() != 0) {
        		Log.d("WebView", "loading html");
        		webView.loadDataWithBaseURL(null, sHtml, "text/html", "utf-8", null);	
        	}
        }
        
        /*
         * Setup dialog buttons
         */
        setupButtons(dialogView);
        
		return dialogView;
	}
	
	@Override
	public void setupButtons(View dialogView){
		// Shows the single-button row and binds its center button as OK; WEB_VIEW tells a shared
		// listener which dialog sent the click.
		dialogView.findViewById(R.id.LinearLayout_dialog_buttons_1).setVisibility(View.VISIBLE);
		Button positiveButton = (Button) dialogView.findViewById(R.id.Button_dialog_center);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/*
				 * Notify the listener via onPositiveButtonClicked()
				 */
				getListener().onPositiveButtonClicked(IDialogListener.DialogType.WEB_VIEW, WebViewDialog.this);
				// Dismissed after notifying, so the listener runs while the dialog is still
				// attached.
				dismiss();
			}
		});
		positiveButton.setText(getResources().getString(R.string.dialog_Button_ok));
	}

}
