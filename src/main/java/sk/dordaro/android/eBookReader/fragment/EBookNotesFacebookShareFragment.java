/*
 * A dialog where the user writes the status text that goes with a share of book notes. Above the
 * text field it previews the cover bitmap, book name and shared content, all taken from the
 * arguments set by createInstance. The typed status survives recreation through the saved instance
 * state. Confirm hands the text to the EBookHighlightsListFragment given through
 * setFacebookFragment, then dismisses.
 */
package sk.dordaro.android.eBookReader.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.fragment.dialog.AbstractDialog;

import unnamed.TextHelper;

public class EBookNotesFacebookShareFragment extends AbstractDialog
{

    public View rootView;

    public static final String TAG = TextHelper.appendSimpleName(EBookNotesFacebookShareFragment.class, TextHelper.startBuilder("WookySuperReader - "));

    /**
     * Argument keys filled by createInstance and read only in onCreateView.
     */
    public static final String ARG_COVER_BITMAP = "arg_cover_bitmap";
    public static final String ARG_EBOOK_NAME = "arg_ebook_name";
    public static final String ARG_CONTENT = "arg_content";

    /**
     * Saved-state key holding the typed status across recreation.
     */
    public static final String BUNDLE_USER_STATUS = "bundle_userStatus";

    public EditText textUserStatus;

    /**
     * Set only through setFacebookFragment and not kept in the arguments, so after the framework
     * recreates the dialog it is null until set again; confirm dereferences it.
     */
    public EBookHighlightsListFragment facebookFragment;


    public EBookNotesFacebookShareFragment()
    {
    }


    /**
     * The cover is stored as a Parcelable inside the argument Bundle, next to the two strings.
     */
    public static final EBookNotesFacebookShareFragment createInstance(final String ebookName, final String content, final Bitmap coverBitmap)
    {
        final EBookNotesFacebookShareFragment fragment = new EBookNotesFacebookShareFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_EBOOK_NAME, ebookName);
        args.putString(ARG_CONTENT, content);
        args.putParcelable(ARG_COVER_BITMAP, coverBitmap);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState)
    {

        rootView = inflater.inflate(R.layout.n_notes_facebook_share_fragment, container, false);

        rootView.findViewById(R.id.View_highlights_nav_cancel_divider).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.Button_reading_nav_highl_cancel).setVisibility(View.VISIBLE);

        ((TextView) rootView.findViewById(R.id.TextView_reading_nav_highl_label))
                .setText(R.string.n_highlights_notes_facebook_share_fragment_title);

        textUserStatus = (EditText) rootView.findViewById(R.id.EditText_noteedit_fragment_notetext);

        // Restored text replaces the field's content. On a fresh start the book name is appended
        // to the empty field as a starting status.
        if (savedInstanceState != null)
        {
            textUserStatus.setText(savedInstanceState.getString(BUNDLE_USER_STATUS));
        }
        else
        {
            textUserStatus.append(getArguments().getString(ARG_EBOOK_NAME));
        }

        rootView.findViewById(R.id.Button_reading_nav_highl_confirm)
                .setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(final View v)
                    {
                        EBookNotesFacebookShareFragment.this.confirmShare();
                    }
                });

        rootView.findViewById(R.id.Button_reading_nav_highl_cancel)
                .setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(final View v)
                    {
                        EBookNotesFacebookShareFragment.this.dismiss();
                    }
                });

        // Everything in the preview comes straight from the arguments, so it matches what
        // createInstance received.
        final Bitmap coverImage = getArguments().getParcelable(ARG_COVER_BITMAP);
        ((ImageView) rootView.findViewById(R.id.FB_image_preview)).setImageBitmap(coverImage);

        ((TextView) rootView.findViewById(R.id.FB_book_name_preview)).setText(getArguments().getString(ARG_EBOOK_NAME));
        ((TextView) rootView.findViewById(R.id.FB_highlights_preview)).setText(getArguments().getString(ARG_CONTENT));

        return rootView;
    }


    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        // Written before super so the status is in the Bundle the framework keeps.
        outState.putString(BUNDLE_USER_STATUS, textUserStatus.getText().toString());
        super.onSaveInstanceState(outState);
    }


    private void updateNoteAndExit()
    {
        // The status is read at click time, so later edits up to confirm are included.
        facebookFragment.submitPublishRequest(textUserStatus.getText().toString());
        this.dismiss();
    }


    public void setFacebookFragment(final EBookHighlightsListFragment fragment)
    {
        facebookFragment = fragment;
    }


    private void confirmShare()
    {
        this.updateNoteAndExit();
    }

}
