/*
 * Shows one book's saved highlights and notes as a list, where the user can either jump back to a
 * highlight in the reader or select several to share. The book comes from the Reader singleton by
 * the id in the fragment arguments, and on each resume the adapter rebuilds its list, newest
 * first, from every readable content item. A row click depends on viewType: in NORMAL it returns a
 * JavaScript call to the calling activity and finishes it, and in SHARE it toggles the highlight's
 * isBeingShared flag. Facebook publishing goes through the active Session. publishFeed checks
 * publish permissions and opens a compose dialog, then submitPublishRequest posts to the user's
 * feed and maps error codes to dialogs built by showInfoDialog.
 */
package sk.dordaro.android.eBookReader.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Request.Callback;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;

import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.EBook;
import sk.dordaro.android.eBookReader.ebook.EBookContent;
import sk.dordaro.android.eBookReader.ebook.EBookHighlight;
import sk.dordaro.android.eBookReader.ebook.EBookNavPoint;
import sk.dordaro.android.eBookReader.ebook.EshopUrl;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.ebook.exception.EPubParseException;
import sk.dordaro.android.eBookReader.fragment.dialog.AbstractDialog;
import sk.dordaro.android.eBookReader.fragment.dialog.CommonDialog;
import sk.dordaro.android.eBookReader.fragment.dialog.CommonDialog.CommonType;
import sk.dordaro.android.eBookReader.fragment.dialog.DialogData;
import sk.dordaro.android.eBookReader.fragment.dialog.IAbstractDialog;
import sk.dordaro.android.eBookReader.fragment.dialog.IDialogListener;
import sk.dordaro.android.eBookReader.fragment.dialog.IDialogListener.DialogType;
import sk.dordaro.android.eBookReader.fragment.dialog.ShareNotesDialog;

import unnamed.TextHelper;

/**
 * The fragment is its own list item click listener. uiHelper must be created in onCreate before
 * the other lifecycle callbacks forward to it, and ebook stays null until updateAdapters first
 * runs in onResume.
 */
public class EBookHighlightsListFragment extends Fragment implements OnItemClickListener {

    /** Used for debugging. */
    public final String TAG = TextHelper.appendSimpleName(EBookHighlightsListFragment.class, TextHelper.startBuilder("WookySuperReader: "));

    /** Id of this fragment. */
    public static final String fragmentId = EBookHighlightsListFragment.class.getSimpleName();

    /** Id of argument stored in fragments arguments bundle. */
    public static final String ARGS_BOOK_ID = "BOOK_ID";

    /** Id of parameter stored in fragments saved instance state bundle. */
    public static final String BUNDLE_VIEW_TYPE = "bundle_view_type";

    /** Fragments main view link. */
    public View mFragmentView;

    /** List view for this fragment. */
    public ListView mListView;

    /** Adapter for binding data to list view. */
    public EBookHighlightsAdapter mEBookHighlightsAdapter;

    /** Viewtype to differ between normal view(click to show in book) and share(click to check for sharing) view. */
    public ViewType viewType = ViewType.NORMAL;

    /** Button for displaying the sharing interface. */
    public Button shareButton;

    /** Linear layout containing buttons for canceling share proccess and for sharing notes on facebook/email. */
    public LinearLayout shareButtonsArea;

    /** ebook name for dialog heading, email subject and facebook book title */
    public String bookName;

    /** string text to sent via facebook/email */
    public String shareContent;

    /** the object that represent the share dialog to create and send emails */
    public ShareNotesDialog shareDialog;

    /** permission list for click sharing button facebook acccess */
    public static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

    /** Set while waiting for the user to grant the publish permissions again. */
    public boolean pendingPublishReauthorization = false;

    // helper for activitycycle.
    public UiLifecycleHelper uiHelper;

    /**
     * Dialog error unknown.  Show dialog saying some unknown error was returned form facebook dialog
     * */
    public static final int DIALOG_ERROR_UNKNOWN = 10;

    /**
     * Dialog info.  Show info dialog.
     * Dialog with ACCEPT button only, for displaying information
     * */
    public static final int DIALOG_SELECT_HIGHLIGHTS1 = 1;
    /**
     * Shown instead of the first hint when ShareNotesDialog.newInstance returns null for the
     * current highlights.
     */
    public static final int DIALOG_SELECT_HIGHLIGHTS2 = 2;

    /**
     * Dialog info.  Show dialog with information about server error and with OK button.
     * */
    public static final int DIALOG_ERROR_SERVER = 3;

    /**
     * Dialog alert.  Displays dialog regarding user credentials and permissions,
     * with options YES/NO, if answered yes, take the user to facebook web
     * to allow app to post to user's wall again
     * */
    public static final int DIALOG_ERROR_USER_CREDENTIALS_PERMISSIONS = 4;

    /**
     * Dialog info.  Tell user that he his facebook user credentials in this app are isnt valid any more
     * and will give him option to authenticate again
     *
     * Just tell the user, that the next dialog is the facebook authorization
     * */
    public static final int DIALOG_ERROR_USER_CREDENTIALS_ACESS_TOKEN = 7;

    /**
     * Dialog error.  Tell the user that the limit of requests for this account was reached.
     * */
    public static final int DIALOG_ERROR_REQUESTS_LIMIT = 5;

    /**
     * Dialog error.  Tell the user that the same status can not be posted twice.
     * */
    public static final int DIALOG_ERROR_DUPLICATE = 6;

    /** Request code for publish permissions reauthorization. */
    public static final int REAUTH_ACTIVITY_CODE = 100;

    /**
     * Set by updateAdapters on every resume and on each share toggle, and null when the argument
     * id is unknown. scrollToHighlight, the adapter's updateData, publishFeed and
     * submitPublishRequest all read it.
     */
    public EBook ebook = null;

    /** Dialog listener */
    public IDialogListener infoDialogListener = new IDialogListener() {

        // Each info-style dialog is closed on its positive button and nothing else follows.
        @Override
        public void onPositiveButtonClicked(DialogType type, IAbstractDialog dialog) {
            dialog.dismiss();
        }

        @Override
        public void onNegativeButtonClicked(DialogType type, IAbstractDialog dialog) {
            // nothing to do
        }
    };

    /** Dialog listener. */
    public IDialogListener permissionsListener = new IDialogListener() {

        @Override
        public void onNegativeButtonClicked(DialogType type, IAbstractDialog dialog) {
            dialog.dismiss();
        }

        @Override
        public void onPositiveButtonClicked(DialogType type, IAbstractDialog dialog) {
            dialog.dismiss();

            // start activity to allow app to post to his wall again
            Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
                    getActivity(), PERMISSIONS);

            // REAUTH_ACTIVITY_CODE makes the permission result come back through onActivityResult,
            // which clears pendingPublishReauthorization and forwards the result to uiHelper.
            newPermissionsRequest
                    .setRequestCode(REAUTH_ACTIVITY_CODE);

            Session.getActiveSession().requestNewPublishPermissions(newPermissionsRequest);

        }
    };

    /** Dialog listener */
    public IDialogListener credentialsListener = new IDialogListener() {

        @Override
        public void onNegativeButtonClicked(DialogType type, IAbstractDialog dialog) {
            dialog.dismiss();
        }

        @Override
        public void onPositiveButtonClicked(DialogType type, IAbstractDialog dialog) {
            // Clearing the token before reopening forces a fresh login. Once openActiveSession's
            // callback sees an opened session, it continues into publishFeed.
            dialog.dismiss();

            // clear session cookie
            Session.getActiveSession().closeAndClearTokenInformation();

            // start activity to take the user to facebood to log in to his account
            openActiveSession();
        }
    };

    /**
     * Session status callback for the lifecycle helper; it does nothing.
     */

    public Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
        }
    };

    /**
     * Get a new fragment instance.
     * @param bookId Id of book for which the highlights fragment should be displayed.
     * @return Instance of fragment.
     */
    public static Fragment getInstance(String bookId) {
        // The book id travels in the arguments bundle so it survives fragment recreation, and
        // updateAdapters reads it back under ARGS_BOOK_ID.
        Fragment fragment = new EBookHighlightsListFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_BOOK_ID, bookId);
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * Marks highlight in text with specified color
     * @param color color of text
     * @param text text to color
     * @param textOffsetLeft offset
     * @param textOffsetRight offset
     * @return Spannable to be placed into text view
     */
    public static Spannable getSpannedText(int color, String text, int textOffsetLeft, int textOffsetRight, boolean isHighlight) {
        // Only offsets past the end are clamped here, to the text length; getView clamps negative
        // offsets to 0 before calling. For a 10-character text with offsets 3 and 25, the span
        // covers characters 3 to 10. isHighlight picks a background fill, otherwise a colored
        // underline through ColorUnderlineSpan.
        Spannable spannable = new SpannableString(text);

        // handles textoffset bigger than content length
        if(textOffsetLeft > spannable.length()) {
            textOffsetLeft = spannable.length();
        }

        if(textOffsetRight > spannable.length()) {
            textOffsetRight = spannable.length();
        }

        if(isHighlight) {
            spannable.setSpan(new BackgroundColorSpan(color), textOffsetLeft, textOffsetRight, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            spannable.setSpan(new ColorUnderlineSpan(color), textOffsetLeft, textOffsetRight, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannable;
    }

    /**
     * Initialize adapter for displaying data to list view.
     */
    private void initializeEBooksAdapter() {
        // Called once per created view from onCreateView. The adapter starts empty and is filled
        // later by updateAdapters, so the android.R.id.empty view shows until data arrives, or
        // whenever the book has no highlights.
        mListView = (ListView) mFragmentView.findViewById(R.id.ListView_eBookContent);

        // Set view to show when there are no books
        TextView emptyView = (TextView) mFragmentView.findViewById(android.R.id.empty);
        mListView.setEmptyView(emptyView);

        // Initialize adapter.
        mEBookHighlightsAdapter = new EBookHighlightsAdapter(getActivity());

        // Set list view adapter.
        mListView.setAdapter(mEBookHighlightsAdapter);

        mListView.setOnItemClickListener(this);
    }

    private void scrollToHighlight(int position){
        List<EBookHighlight> highLightsList = mEBookHighlightsAdapter.getHighLightsList();

        // A position at or beyond the list size, or a null list, returns without doing anything.
        if (highLightsList == null || highLightsList.size() <= position){
            return;
        }

        EBookHighlight highlight = highLightsList.get(position);

        // The book's last position is set to the start (progress 0f) of the content item that
        // holds the highlight, so the reader reopens that item; the script below reaches the exact
        // spot.
        int contentIndexOfHighlight = ebook.getReadableContentIndexByUri(highlight.content_href);
        ebook.setLastPosition(contentIndexOfHighlight, 0f);

        // For a highlight with charStart 12 and charEnd 40, the string is
        // wooky.selection.scrollToHighlight(12,40); and it goes back to the calling activity under
        // the runJavaScript extra.
        String js = "wooky.selection.scrollToHighlight(" + highlight.charStart + "," + highlight.charEnd + ");";


        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("runJavaScript", js);
        intent.putExtras(bundle);

        // RESULT_OK together with finish hands the script to the activity that started this
        // screen. This fragment does no scrolling itself.
        Activity activity = this.getActivity();
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    private void checkHighlightForSharing(int position){
        List<EBookHighlight> highLightsList = mEBookHighlightsAdapter.getHighLightsList();

        // Flips the flag on the adapter's current highlight object. An out-of-range position skips
        // the toggle but still refreshes the list.
        if (highLightsList != null && highLightsList.size() > position){
            EBookHighlight highlight = highLightsList.get(position);

            if (highlight.isBeingShared){
                highlight.isBeingShared = false;
            }else{
                highlight.isBeingShared = true;
            }
        }

        // updateAdapters reloads the book, rebuilds the adapter list and notifies it, so getView
        // redraws the check image.
        updateAdapters();
    }

    /**
     * Clear all checkedboxes for highlights with sharing view
     */
    private void clearCheckedHighlights(){
        // Called when leaving share mode by cancel, or after the highlights are handed to the
        // share dialog, so no row stays marked once the view is back to NORMAL.
        for (EBookHighlight eBookHighlight : mEBookHighlightsAdapter.highlights) {
            eBookHighlight.isBeingShared = false;
        }
        mEBookHighlightsAdapter.notifyDataSetChanged();
    }

    private void hideShareButtonsArea() {
        // Both animations start together: the single share button slides in from the top while the
        // cancel/submit area slides down. The button becomes visible as soon as the area's
        // animation starts, and the area leaves the layout only when that animation ends.
        Animation up = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down_from_top);
        Animation down = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down_from_bottom);

        // share button area go down
        down.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                shareButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                shareButtonsArea.setVisibility(View.GONE);
            }
        });

        shareButton.startAnimation(up);
        shareButtonsArea.startAnimation(down);
    }

    private void showShareButtonsArea() {
        // Mirror of hideShareButtonsArea. The area turns visible when the button's downward
        // animation starts and the button is set GONE when it ends, so both stay on screen during
        // the transition.
        Animation up = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down_from_top);
        Animation down = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down_from_bottom);

        // share button goes down
        down.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                shareButtonsArea.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                shareButton.setVisibility(View.GONE);
            }
        });

        shareButtonsArea.startAnimation(up);
        shareButton.startAnimation(down);
    }


    /**
     * Displaying dialog
     *
     * @param type type of dialog to preset properly
     */
    private void showInfoDialog(int type) {
        // Returns early when the fragment is not attached, since getResources and getActivity are
        // needed below.
        if (!isAdded()) {
            return;
        }
        // Every type starts as a cancelable INFO dialog closed by infoDialogListener, and the two
        // credential types replace it with a non-cancelable ALERT that has its own listener. A
        // type value not listed in the switch is shown with an empty DialogData.
        DialogData data = new DialogData();
        DialogFragment dialog = CommonDialog.newInstance(CommonType.INFO);
        dialog.setCancelable(true);
        ((AbstractDialog) dialog).setOnDialogListener(infoDialogListener);

        // specific head and button/msg texts
        switch (type) {

            case DIALOG_SELECT_HIGHLIGHTS1:
                data.setHeadingText(getResources().getString(R.string.n_highlights_share_dialog_heading));
                data.setNeutralButtonText(getResources().getString(R.string.n_highlights_share_dialog_ok_button));
                data.setMessageText(getResources().getString(R.string.n_highlights_share_dialog1_message));
                break;

            case DIALOG_SELECT_HIGHLIGHTS2:
                data.setHeadingText(getResources().getString(R.string.n_highlights_share_dialog_heading));
                data.setNeutralButtonText(getResources().getString(R.string.n_highlights_share_dialog_ok_button));
                data.setMessageText(getResources().getString(R.string.n_highlights_share_dialog2_message));
                break;

            case DIALOG_ERROR_SERVER:
                data.setHeadingText(getResources().getString(R.string.n_highlights_share_error_dialog_heading));
                data.setNeutralButtonText(getResources().getString(R.string.n_highlights_share_dialog_ok_button));
                data.setMessageText(getResources().getString(R.string.n_highlights_share_error_dialog_server));

                break;

            case DIALOG_ERROR_UNKNOWN:
                data.setHeadingText(getResources().getString(R.string.n_highlights_share_error_dialog_heading));
                data.setNeutralButtonText(getResources().getString(R.string.n_highlights_share_dialog_ok_button));
                data.setMessageText(getResources().getString(R.string.n_highlights_share_error_dialog_unknown));

                break;

            case DIALOG_ERROR_USER_CREDENTIALS_PERMISSIONS:

                // Not cancelable, so the user has to answer; a yes starts a new publish
                // permissions request through permissionsListener.
                dialog = CommonDialog.newInstance(CommonType.ALERT);
                dialog.setCancelable(false);
                ((AbstractDialog) dialog).setOnDialogListener(permissionsListener);

                data.setHeadingText(getResources().getString(R.string.n_highlights_share_error_dialog_heading));
                data.setPositiveButtonText(getResources().getString(R.string.n_highlights_share_dialog_ok_button));
                data.setNegativeButtonText(getResources().getString(R.string.n_highlights_share_button_cancel));
                data.setMessageText(getResources().getString(R.string.n_highlights_share_error_dialog_credentials));
                break;

            case DIALOG_ERROR_USER_CREDENTIALS_ACESS_TOKEN:

                // Same texts as the permissions case, but a yes clears the stored token and opens
                // a new session through credentialsListener.
                dialog = CommonDialog.newInstance(CommonType.ALERT);
                dialog.setCancelable(false);
                ((AbstractDialog) dialog).setOnDialogListener(credentialsListener);

                data.setHeadingText(getResources().getString(R.string.n_highlights_share_error_dialog_heading));
                data.setPositiveButtonText(getResources().getString(R.string.n_highlights_share_dialog_ok_button));
                data.setNegativeButtonText(getResources().getString(R.string.n_highlights_share_button_cancel));
                data.setMessageText(getResources().getString(R.string.n_highlights_share_error_dialog_credentials));
                break;

            case DIALOG_ERROR_REQUESTS_LIMIT:

                data.setHeadingText(getResources().getString(R.string.n_highlights_share_error_dialog_heading));
                data.setNeutralButtonText(getResources().getString(R.string.n_highlights_share_dialog_ok_button));
                data.setMessageText(getResources().getString(R.string.n_highlights_share_error_dialog_limit_reached));

                break;

            case DIALOG_ERROR_DUPLICATE:

                data.setHeadingText(getResources().getString(R.string.n_highlights_share_error_dialog_heading));
                data.setNeutralButtonText(getResources().getString(R.string.n_highlights_share_dialog_ok_button));
                data.setMessageText(getResources().getString(R.string.n_highlights_share_error_dialog_duplicate));

                break;
        }

        ((AbstractDialog) dialog).setData(data);

        // Dialogs are shown only while attached; otherwise the request is dropped. An earlier
        // dialog with the "dialog" tag is removed in the transaction that shows the new one, which
        // then goes on the back stack.
        if (isAdded()) {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment alert = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
            if (alert != null) {
                fragmentTransaction.remove(alert);
                fragmentTransaction.addToBackStack(null);
            }
            // Show new dialog
            dialog.show(fragmentTransaction, "dialog");
        }
    }

    /**
     * Set ebook data into adapter.
     */
    private void updateAdapters() {
        // The book is looked up again on every call, so ebook tracks the Reader's current
        // instance. When the id is unknown, ebook becomes null and the list is left as it was.
        String bookId = getArguments().getString(ARGS_BOOK_ID);
        EBook book = Reader.getInstance().getEBook(bookId);
        ebook = book;

        if (book == null) {
            return;
        }
        try {
            // A parse or IO failure while loading skips the adapter refresh and keeps the previous
            // rows, but bookName below is still taken from the book.
            book.load();

            mEBookHighlightsAdapter.updateData();
            mEBookHighlightsAdapter.notifyDataSetChanged();
        } catch (EPubParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        bookName = book.getName();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the publish permissions request code is handled here: the pending flag is cleared
        // and the result is forwarded to uiHelper. Other request codes reach only the superclass.
        if (requestCode == REAUTH_ACTIVITY_CODE){
            pendingPublishReauthorization = false;

            uiHelper.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper is bound to the hosting activity. The methods below feed it onResume,
        // onPause, onSaveInstanceState, onDestroy and the reauthorization result.
        uiHelper = new UiLifecycleHelper(getActivity(), callback);
        uiHelper.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mFragmentView = inflater.inflate(R.layout.n_ebook_content_listview, container, false);

        TextView emptyView = (TextView) mFragmentView.findViewById(android.R.id.empty);
        emptyView.setText(R.string.ebook_content_highlights_empty);

        shareButtonsArea = (LinearLayout)mFragmentView.findViewById(R.id.Highlights_shareButtonsArea);
        shareButton = (Button)mFragmentView.findViewById(R.id.Button_share_highlights_submit);
        // Visible by default; a saved share state below can swap it for the button area.
        shareButton.setVisibility(View.VISIBLE);
        shareButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Switching viewType first makes later row clicks toggle sharing instead of
                // leaving for the book.
                viewType = ViewType.SHARE;
                showShareButtonsArea();

                SharedPreferences sharedPref = getActivity().getSharedPreferences(getActivity().getApplicationContext().getPackageName().toString() , Context.MODE_PRIVATE);
                int NofPopupInfoDialog = sharedPref.getInt("shareDialogNum", 0);

                // The hint appears at most five times across launches, counted under
                // shareDialogNum in private SharedPreferences named after the package. With a
                // stored 4, the hint shows and 5 is written; from then on the check fails and no
                // hint appears.
                if(NofPopupInfoDialog < 5){
                    showInfoDialog(DIALOG_SELECT_HIGHLIGHTS1);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("shareDialogNum", NofPopupInfoDialog+1);
                    editor.commit();
                }
            }
        });

        if(savedInstanceState != null){
            // is it share proccess
            int vType = savedInstanceState.getInt(BUNDLE_VIEW_TYPE);
            // onSaveInstanceState writes 0 for NORMAL and 1 for SHARE, and getInt returns 0 when
            // the key is missing. Any other value restores share mode with the button area shown
            // at once, without animation.
            if(vType == 0){
                viewType = ViewType.NORMAL;
                shareButton.setVisibility(View.VISIBLE);
                shareButtonsArea.setVisibility(View.GONE);
            }else{
                viewType = ViewType.SHARE;
                shareButton.setVisibility(View.GONE);
                shareButtonsArea.setVisibility(View.VISIBLE);
            }
        }

        Button btnCancel = (Button)mFragmentView.findViewById(R.id.Highlights_shareButtonCancel);
        btnCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancelling returns to NORMAL and unchecks every highlight, so none is
                // preselected in the next share session.
                viewType = ViewType.NORMAL;
                hideShareButtonsArea();
                clearCheckedHighlights();
            }
        });

        Button btnShare = (Button) mFragmentView.findViewById(R.id.Highlights_shareButtonSubmit);
        btnShare.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // set up notes
                shareDialog = ShareNotesDialog.newInstance(bookName, mEBookHighlightsAdapter.highlights, getActivity());

                if(shareDialog != null){
                    // The dialog gets a reference to this fragment. Right after it is shown, share
                    // mode is closed and all checks are cleared.
                    shareDialog.setFragment(EBookHighlightsListFragment.this);
                    shareDialog.show(getFragmentManager(), TAG);

                    viewType = ViewType.NORMAL;
                    hideShareButtonsArea();
                    clearCheckedHighlights();
                } else {
                    // show dialog about error
                    showInfoDialog(DIALOG_SELECT_HIGHLIGHTS2);
                }
            }
        });


        if(mFragmentView == null){
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        // The adapter and the click listener are attached after the buttons are wired; the rows
        // themselves arrive in onResume.
        initializeEBooksAdapter();
        return mFragmentView;
    }

    @Override
    public void onDestroy() {
        uiHelper.onDestroy();

        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
       // viewType sets what a click means: NORMAL leaves the screen at the highlight, SHARE only
       // marks or unmarks it.
       if(viewType == ViewType.NORMAL){
           scrollToHighlight(position);
       }else{
           checkHighlightForSharing(position);
       }
    }

    @Override
    public void onPause() {
        // Any exception from saving the book state, including one raised before ebook is first
        // set, is dropped so uiHelper and the superclass still receive onPause.
        try {
            ebook.saveBookState();
        } catch (Exception e){}

        uiHelper.onPause();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        uiHelper.onResume();
        // The list is rebuilt from the book on every resume, after the helper has resumed.
        updateAdapters();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // save viewtype
        if(viewType == ViewType.NORMAL)
            savedInstanceState.putInt(BUNDLE_VIEW_TYPE, 0);
        else
            savedInstanceState.putInt(BUNDLE_VIEW_TYPE, 1);

        // viewType is written before the helper and the superclass save their state, and
        // onCreateView reads it back.
        uiHelper.onSaveInstanceState(savedInstanceState);

        super.onSaveInstanceState(savedInstanceState);
    }

    public void openActiveSession() {
        // The true argument allows the login UI. If the session opens while a reauthorization is
        // pending and the state is not OPENED_TOKEN_UPDATED, the flag is reset, the token cleared
        // and a session opened once more; because the flag is already false on that second pass,
        // it goes on to publishFeed.
        Session.openActiveSession(getActivity(), true, new Session.StatusCallback() {

            // callback when session changes state
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                if (session.isOpened()){

                    if(pendingPublishReauthorization && state != SessionState.OPENED_TOKEN_UPDATED){
                        pendingPublishReauthorization = false;
                        Session.getActiveSession().closeAndClearTokenInformation();
                        openActiveSession();
                        return;

                    }

                    publishFeed();
                }
            }
        });
    }

    public void publishFeed() {

        // Without an active session nothing happens.
        Session session = Session.getActiveSession();
        if (session == null) {
            return;
        }

        List<String> permissions = session.getPermissions();
        // When publish_actions is missing, the first call sets pendingPublishReauthorization and
        // requests it with REAUTH_ACTIVITY_CODE. A second call while the flag is still set only
        // clears it, so two calls in a row send a single request.
        if (!isSubsetOf(PERMISSIONS, permissions)) {

            if(pendingPublishReauthorization){
                pendingPublishReauthorization = false;
            } else {
                pendingPublishReauthorization = true;
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(getActivity(), PERMISSIONS);

                newPermissionsRequest
                        .setRequestCode(REAUTH_ACTIVITY_CODE);

                session.requestNewPublishPermissions(newPermissionsRequest);
            }

        } else {

            // we have correct permissions, check the shareContent and ebook, then show sharedialog
            if (ebook != null && shareContent != null) {

                // show the sharing activity
                EBookNotesFacebookShareFragment dialog = EBookNotesFacebookShareFragment.createInstance(ebook.getName(),
                        shareContent,
                        ebook.getCoverImageBitmap());

                // Reached only when ebook and shareContent are both set; shareContent comes from
                // setShareContent, and without it the else branch only logs.
                dialog.setFacebookFragment(this);
                dialog.show(getActivity().getSupportFragmentManager(), null);

            } else {
                Log.e(TAG, TextHelper.startBuilder("Error cant get ebook (")
                        .append(ebook).append(") or shareContent (").append(shareContent)
                        .append(")").toString());
            }
        }
    }

    /**
     * Returns true for an empty subset; otherwise every element must be in superset. With
     * PERMISSIONS, this checks that the session holds publish_actions.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    public void setShareContent(String shareContent) {
        // Needed before publishFeed and submitPublishRequest, which both stop when shareContent is
        // null.
        this.shareContent = shareContent;
    }

    /**
     * send request to facebook widget for share to logged user wall
     * @param messageBody send textual description from text area from dialog for sharing to describe status update
     */
    public void submitPublishRequest(final String messageBody) {

        // Builds two post parameters, message and link, and sends them to me/feed. ebook and
        // shareContent must both be set, or the method logs and returns before any request.
        Bundle postParams = new Bundle();

        if (ebook != null){
            ebook.getName();
        } else {
            Log.e(TAG, "Error cant get ebook name");
            return;
        }

        if (shareContent != null){
            // A message body that is null, or the literal string null, is left out. With body A
            // and content B, the message is A, a blank line, then B.
            if (messageBody != null && !"null".equals(messageBody)) {
                postParams.putString("message", messageBody + "\n\n" + shareContent);

            } else {
                postParams.putString("message", shareContent);
            }
        } else {
            Log.e(TAG, "Error cant get sharing content");
            return;
        }

        // The link is the book's detail URL if there is one, else the selected eshop's URL, else
        // the sharing_default_url string resource.
        String bookUrl = ebook.getDetailUrl();
        if(bookUrl == null){
            EshopUrl selectedEshop = Reader.getInstance().getSelectedEshop();
            if(selectedEshop != null){
                bookUrl = selectedEshop.getEshopUrl();
            }else{
                bookUrl = getString(R.string.sharing_default_url);
            }
        }else{
            // use the full site link instead of the mobile one
            if(bookUrl.contains("m.bookshop-sample")){
                bookUrl = bookUrl.replace("m.bookshop-sample", "bookshop-sample");
            }
        }
        postParams.putString("link", bookUrl);


        // One callback object serves both the request and its single retry, so the EOFException
        // flag lives here. The retry re-executes response.getRequest(), which carries this same
        // callback, so a second EOFException falls through to the unknown-error dialog. Any
        // successful response resets the flag.
        Callback callback = new Callback() {

            // this flag prevents looping
            public boolean EOFException_appeared = false;
            @Override
            public void onCompleted(Response response) {
                // A null response is ignored and no dialog is shown.
                if(response == null){
                    return;
                }

                GraphObject graphObject = response.getGraphObject();
                JSONObject graphResponse = null;
                if(graphObject != null){
                    graphResponse = graphObject.getInnerJSONObject();
                }

                // Reading id only checks the success payload. A missing id is logged at info
                // level, and the error handling below runs regardless.
                try {
                    if(graphResponse != null){
                        graphResponse.getString("id");
                    }
                } catch (JSONException e) {
                    Log.i(TAG, TextHelper.startBuilder("JSON error ").append(e.getMessage()).toString());
                }

                FacebookRequestError error = response.getError();
                // Codes are checked in order. 201 to 299, or 10, marks reauthorization pending and
                // shows the permissions dialog. 1 to 9, or 17, shows the server dialog. 190 or 102
                // shows the access token dialog only for subcodes 458 to 460, 463, 464 and 467;
                // other subcodes show nothing. 341 shows the limit dialog and 506 the duplicate
                // one. For example, code 250 reaches the permissions dialog, while 200 and 300
                // fall through to the later checks.
                if (error == null) {
                    EOFException_appeared = false;

                } else {

                    // check for error type and set correct params
                    if(   (error.getErrorCode() > 200 && error.getErrorCode() < 300)
                            || error.getErrorCode() == 10){

                        // App is not permitted to post
                        // pending until user renew's his permissions
                        pendingPublishReauthorization = true;
                        // The flag is set before the dialog, so later publishFeed and
                        // openActiveSession calls see a reauthorization in progress.
                        showInfoDialog(DIALOG_ERROR_USER_CREDENTIALS_PERMISSIONS);


                    } else if( (error.getErrorCode() > 0 && error.getErrorCode() < 10)
                            || error.getErrorCode() == 17){

                        // 1. Error was returned form facebook itself
                        // 2. Application has hit user rate limiting
                        showInfoDialog(DIALOG_ERROR_SERVER);

                    } else if( error.getErrorCode() == 190
                            || error.getErrorCode() == 102){

                        // ACCESS TOKEN EXPIRED of NO SESSION FOUND
                        if( error.getSubErrorCode() == 467
                                || error.getSubErrorCode() == 463){
                            // Invalid access token

                            showInfoDialog(DIALOG_ERROR_USER_CREDENTIALS_ACESS_TOKEN);

                        } else if( error.getSubErrorCode() == 458){

                            showInfoDialog(DIALOG_ERROR_USER_CREDENTIALS_ACESS_TOKEN);

                        } else if( error.getSubErrorCode() == 459
                                || error.getSubErrorCode() == 464
                                || error.getSubErrorCode() == 460){

                            showInfoDialog(DIALOG_ERROR_USER_CREDENTIALS_ACESS_TOKEN);
                        }

                    } else if( error.getErrorCode() == 341){
                        // Application has hit one of the user rate limits

                        showInfoDialog(DIALOG_ERROR_REQUESTS_LIMIT);

                    } else if( error.getErrorCode() == 506){
                        // Dulicate status message

                        showInfoDialog(DIALOG_ERROR_DUPLICATE);

                    } else if( error.getErrorMessage().contains("EOFException") && EOFException_appeared == false){
                        // retry once after an EOFException
                        EOFException_appeared = true;

                        // The original request runs once more, and its outcome comes back to this
                        // same onCompleted.
                        new RequestAsyncTask(response.getRequest()).execute();

                    } else {
                        // some unknow error, show unknown error message
                        showInfoDialog(DIALOG_ERROR_UNKNOWN);
                    }
                }
            }
        };

        // send the feed to own wall
        Session session = Session.getActiveSession();
        // Session and permissions are rechecked right before sending. If either is missing, the
        // only result is a log entry: no request and no dialog.
        if (session == null) {
            Log.e(TAG, "session is null");
            return;
        }
        List<String> permissions = session.getPermissions();
        if (!isSubsetOf(PERMISSIONS, permissions)) {
            Log.e(TAG, "session have lost publish permissions");
            return;
        }

        // Posts the two parameters to the current user's feed. The request runs asynchronously and
        // its result reaches the callback above.
        final Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);

        RequestAsyncTask task = new RequestAsyncTask(request);
        Log.w(TAG, "executing status publish...");
        task.execute();
    }


    /**
     * Represents pair view and on global listener. Views are used while marking highlights.
     */
    public static class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * Each field is set by getView on every bind, so it holds the values of the highlight last
         * bound to this row; onGlobalLayout below does nothing with them.
         */
        public int textOffsetRight;
        public int textOffsetLeft;
        public int color;
        public String text;
        public TextView textView;
        public boolean isHighlight;

        @Override
        public void onGlobalLayout() {}

        /**
         * @return the textOffsetRight
         */
        public int getTextOffsetRight() {
            return textOffsetRight;
        }

        /**
         * @param textOffsetRight the textOffsetRight to set
         */
        public void setTextOffsetRight(int textOffsetRight) {
            this.textOffsetRight = textOffsetRight;
        }

        /**
         * @return the textOffsetLeft
         */
        public int getTextOffsetLeft() {
            return textOffsetLeft;
        }

        /**
         * @param textOffsetLeft the textOffsetLeft to set
         */
        public void setTextOffsetLeft(int textOffsetLeft) {
            this.textOffsetLeft = textOffsetLeft;
        }

        /**
         * @return the color
         */
        public int getColor() {
            return color;
        }

        /**
         * @param color the color to set
         */
        public void setColor(int color) {
            this.color = color;
        }

        /**
         * @return the text
         */
        public String getText() {
            return text;
        }

        /**
         * @param text the text to set
         */
        public void setText(String text) {
            this.text = text;
        }

        /**
         * @return the textView
         */
        public TextView getTextView() {
            return textView;
        }

        /**
         * @param textView the textView to set
         */
        public void setTextView(TextView textView) {
            this.textView = textView;
        }

        /**
         * @return the isHighlight
         */
        public boolean isHighlight() {
            return isHighlight;
        }

        /**
         * @param isHighlight the isHighlight to set
         */
        public void setHighlight(boolean isHighlight) {
            this.isHighlight = isHighlight;
        }
    };

    /**
     * Represents eBooks adapter.
     */
    public class EBookHighlightsAdapter extends BaseAdapter {

        public LayoutInflater mInflater;
        public List<EBookHighlight> highlights;
        public SimpleDateFormat dateFormatter;
        public HashMap<Integer, Boolean> checked;

        /**
         * Initializes adapter.
         * @param context Context, usually activity.
         */
        public EBookHighlightsAdapter (Context context) {
            // The context is cast to Activity to reach its inflater, so it has to be an Activity.
            // Dates are formatted as day.month.four-digit year with 24-hour hour:minute in the
            // default locale.
            highlights = new ArrayList<EBookHighlight>();
            dateFormatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            checked = new HashMap<Integer, Boolean>();
            mInflater = ((Activity)context).getLayoutInflater();
        }

        /**
         * Returns the adapter's own list object, so flag changes made through it show on the next
         * redraw.
         */
        public List<EBookHighlight> getHighLightsList(){
          return highlights;
        }

        /**
         * Gets highlight color
         * @param cssClass name of css clas to convert
         * @return color for the css class
         */
        private int cssClassToColor(String cssClass) {

            // Only the end of the class name is matched, in this order. Orange and yellow share
            // one color, pink and red share another, and any other ending gets the same color as
            // blue; a class ending in red returns the pink color. cssClass must not be null.
            if (cssClass.endsWith("blue")) {
                return Color.parseColor("#b2ccf6");
            }

            if (cssClass.endsWith("orange") || cssClass.endsWith("yellow")) {
                return Color.parseColor("#f2e99b");
            }

            if (cssClass.endsWith("green")) {
                return Color.parseColor("#b1cd6d");
            }

            if (cssClass.endsWith("pink") || cssClass.endsWith("red")) {
                return Color.parseColor("#fac3df");
            }

            if (cssClass.endsWith("purple")) {
                return Color.parseColor("#e5c5f3");
            }

            return Color.parseColor("#b2ccf6");
        }

        /**
         * Prepares data model for rendering.
         */
        public void updateData() {
          
          // Rebuilds the list from scratch, going through readable items in reading order. Each
          // item's stored highlights are deduplicated by share id, those with a share id of 0 or
          // less are skipped, and a missing chapter label is filled in from the table of contents.
          highlights.clear();
          
          Set<EBookNavPoint> tableOfContent = ebook.getTableOfContent();
          List<EBookContent> readableItems = ebook.getReadableItems();
          
          for(int i = 0; i < readableItems.size(); i++) {
            
            EBookContent contentItem = readableItems.get(i);
            List<EBookHighlight> currentList = removeDuplicates( ebook.getHighlightsSerialized(contentItem.getHref()) );
            if (currentList != null) {
              
              for (EBookHighlight highlight : currentList) {
                
                // Share id 7 is kept, share id 0 or -3 is skipped, and a highlight without a share
                // id is kept.
                if (highlight.getShareId() != null && highlight.getShareId() <= 0) continue;
                
                if(highlight.getChapterLabel() == null) {
                  // The label is written into the highlight object itself, so a later pass over
                  // the same object finds it set and skips the lookup.
                  highlight.setChapterLabel(
                      findHighlightSectionLabel(tableOfContent,
                          readableItems, i));
                }
                
                highlights.add(highlight);
              }
            }
            
            // The list is re-sorted after each content item, and the sort after the last item
            // leaves it newest first.
            sortByDate();
          }
        }

        /**
         * Finds the label of the table of content item containing the readable item. Recursive.
         *
         * @param tableOfContent List of table of content nave points.
         * @param readableItems List of ebook readable items.
         * @param pos Current readable position.
         */
        private String findHighlightSectionLabel(Set<EBookNavPoint> tableOfContent, List<EBookContent> readableItems, int pos) {
          
          // Walks back from pos until a table of contents entry's content URI equals the item's
          // href. If item 3 has no entry but item 2 is an entry's target, item 2's label is
          // returned; with no match down to item 0 the result is null.
          for(EBookNavPoint tocItem : tableOfContent) {
            if(tocItem.getContentURI().equals(readableItems.get(pos).getHref())) {
              return tocItem.getLabel();
            }
          }
          
          if(pos > 0) {
            return findHighlightSectionLabel(tableOfContent, readableItems, pos - 1);
          }
          
          return null;
        }

        private List<EBookHighlight> removeDuplicates(List<EBookHighlight> highlightList) {
          if (highlightList == null) {
            return highlightList;
          }
          
          // Keeps the first highlight for each share id, in input order; a null share id never
          // counts as a duplicate. Input ids 5, null, 5, null give 5, null, null, and a null list
          // is returned as null.
          List<EBookHighlight> _highlightList = new ArrayList<EBookHighlight>();
          
          boolean foundDuplicate;
          
          for (int i = 0; i < highlightList.size(); i++) {
            
            foundDuplicate = false;
            
            for (int j = 0; j < _highlightList.size(); j++) {
              
              if (highlightList.get(i).getShareId() != null
                  && highlightList.get(i).getShareId().equals(_highlightList.get(j).getShareId())) {
                
                foundDuplicate = true;
                break;
              }
            }
            
            if (!foundDuplicate) {
              _highlightList.add(highlightList.get(i));
            }
          }
          
          return _highlightList;
        }

        /**
         * Sorts list by date, from the newest to the oldest.
         */
        private void sortByDate() {
            // getDateAdded values are compared in reverse, so a highlight with 200 comes before
            // one with 100. Equal values keep their relative order because Collections.sort is
            // stable.
            Collections.sort(highlights, new Comparator<EBookHighlight>() {

                @Override
                public int compare(EBookHighlight object1, EBookHighlight object2) {
                    return object1.getDateAdded() > object2.getDateAdded() ? -1:
                        object1.getDateAdded() < object2.getDateAdded() ? 1 : 0;
                }
            });
        }

        @Override
        public int getCount() {
            return highlights.size();
        }

        @Override
        public Object getItem(int position) {
            return highlights.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so onItemClick's position and id agree.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HighlightkHolder holder;
            
            // Rows are recycled through the holder stored as the view tag, so a row looks up its
            // views and gets its listener only once.
            if (convertView == null) {
              
              convertView = mInflater.inflate(R.layout.n_highlights_listitem, parent, false);

              holder = new HighlightkHolder();
              holder.highlightText = (TextView) convertView.findViewById(R.id.TextView_highlights_listitem_highlightline);
              holder.noteText = (TextView) convertView.findViewById(R.id.TextView_highlights_listitem_noteLine);
              holder.dateText = (TextView) convertView.findViewById(R.id.TextView_highlights_listitem_dateLine);
              holder.shareConfirmImage = (ImageView)convertView.findViewById(R.id.Highlights_share_confirm_img);
              holder.listener = new GlobalLayoutListener();
              // One listener per inflated row, registered while the row is attached and
              // retargeted with the current item's data on each bind.
              holder.highlightText.getViewTreeObserver().addOnGlobalLayoutListener(holder.listener);
              final GlobalLayoutListener rowListener = holder.listener;
              // On attach the listener is removed before being added again, so it is never
              // registered twice; on detach it is removed.
              holder.highlightText.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                  @Override
                  public void onViewAttachedToWindow(View v) {
                      v.getViewTreeObserver().removeOnGlobalLayoutListener(rowListener);
                      v.getViewTreeObserver().addOnGlobalLayoutListener(rowListener);
                  }

                  @Override
                  public void onViewDetachedFromWindow(View v) {
                      v.getViewTreeObserver().removeOnGlobalLayoutListener(rowListener);
                  }
              });
              convertView.setTag(holder);
              
            } else {
                holder = (HighlightkHolder) convertView.getTag();
            }
            
            EBookHighlight highlight = (EBookHighlight) getItem(position);
            
            int color = this.cssClassToColor(highlight.classApplier);
            
            // Remove newline and carriage return characters from the selected text
            highlight.selectedTextContent = highlight.selectedTextContent.replace("\n", "").replace("\r", "");
            
            // Line breaks are stripped from the stored highlight itself. Negative offsets become 0
            // here, and offsets past the end are clamped in getSpannedText.
            if (highlight.selectedTextContent_offsetLeft < 0) {
              highlight.selectedTextContent_offsetLeft = 0;
            }
            
            if (highlight.selectedTextContent_offsetRight < 0) {
              highlight.selectedTextContent_offsetRight = 0;
            }
            
            // A class name containing highlight gets a background fill. Any other class, for
            // example one that only ends in blue, gets a colored underline.
            Spannable spannable = getSpannedText(color,
                highlight.selectedTextContent,
                highlight.selectedTextContent_offsetLeft,
                highlight.selectedTextContent_offsetRight,
                highlight.classApplier.contains("highlight"));
            
            holder.highlightText.setText(spannable);
            
            holder.listener.setTextView(holder.highlightText);
            holder.listener.setColor(color);
            holder.listener.setText(highlight.selectedTextContent);
            holder.listener.setTextOffsetLeft(highlight.selectedTextContent_offsetLeft);
            holder.listener.setTextOffsetRight(highlight.selectedTextContent_offsetRight);
            holder.listener.setHighlight(highlight.classApplier.contains("highlight"));
            
            // The date line shows selectionDate, while sortByDate orders rows by getDateAdded.
            holder.dateText.setText(dateFormatter.format(new Date(highlight.selectionDate)));
            
            // The note is shown in the highlight's color only when present and non-empty;
            // otherwise the recycled row hides it.
            if (highlight.noteText != null && highlight.noteText.length() != 0) {
              holder.noteText.setVisibility(View.VISIBLE);
              holder.noteText.setText(highlight.noteText);
              holder.noteText.setTextColor(color);
            } else {
              holder.noteText.setVisibility(View.GONE);
            }
            
            // A checked highlight expands only in SHARE view; in NORMAL view its flag is cleared
            // here. getLineCount is 0 before layout, so the last nonzero count saved in the holder
            // is reused, and a row never measured keeps its current max lines.
            if(highlight.isBeingShared){
              if(viewType == ViewType.SHARE){
                
                // expand shared highlight
                int maxLines = holder.highlightText.getLineCount();
                if(maxLines > 0){
                  holder.highlightText.setMaxLines(maxLines);
                  
                  holder.savedHighlightLines = maxLines;
                }else if(holder.savedHighlightLines > 0){
                  holder.highlightText.setMaxLines(holder.savedHighlightLines);
                }
                
                maxLines = holder.noteText.getLineCount();
                if(maxLines > 0){
                  holder.noteText.setMaxLines(maxLines);
                  
                  holder.savedNoteLines = maxLines;
                }else if (holder.savedNoteLines > 0){
                  holder.noteText.setMaxLines(holder.savedNoteLines);
                }
                
                // shared show checked
                holder.shareConfirmImage.setVisibility(View.VISIBLE);
              }else{
                highlight.isBeingShared = false;
              }
            }else{
              // hide it
              holder.shareConfirmImage.setVisibility(View.GONE);
            }

            // Forces a global layout dispatch on the row's tree, which runs every registered
            // listener, this row's included, after its data was updated.
            holder.highlightText.getViewTreeObserver().dispatchOnGlobalLayout();
            
            return convertView;
        }

        /**
         * savedHighlightLines and savedNoteLines keep the last nonzero line counts for this
         * recycled row, for binds that happen before layout.
         */
        public class HighlightkHolder {
          
            public TextView highlightText;
            public TextView noteText;
            public TextView dateText;
            public ImageView shareConfirmImage;
            public GlobalLayoutListener listener;
            public int savedNoteLines;
            public int savedHighlightLines;
        }
    }

    /**
     * View type for highlights fragment.
     */
    public enum ViewType {
      
        /** Normal view, click opens the highlight in the book. */
        NORMAL,

        /** View for sharing highlights. */
        SHARE;
    }

    /**
     * Underlines text with specified color and thickness of 2.
     */
    public static class ColorUnderlineSpan extends CharacterStyle implements UpdateAppearance {

        /** Used for debugging. */
        public static final String TAG = TextHelper.appendSimpleName(ColorUnderlineSpan.class, TextHelper.startBuilder("WookySuperReader: "));

        public final int mColor;

        public ColorUnderlineSpan(int color) {
            mColor = color;
        }

        @Override
        public void updateDrawState(TextPaint tp) {
          
          try {
            
            // Looks up a setUnderlineText(int, float) method on TextPaint by reflection on each
            // draw-state update and calls it with the color and a thickness of 2. If the lookup or
            // the call throws, the standard boolean underline is used, drawn in the text's own
            // color.
            Method setUnderline = TextPaint.class.getMethod("setUnderlineText", int.class, float.class );
            setUnderline.invoke(tp, mColor, 2f);
            
          } catch (Exception e) {
            tp.setUnderlineText(true);
          }
        }
    }
}
