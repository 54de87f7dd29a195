/*
 * Edits the note text and color of one existing note highlight inside a single chapter of an
 * ebook. createInstance puts the book id, content href and character range into the arguments.
 * onResume loads that chapter's highlights and picks the matching note. The color buttons change
 * only the pending class and the underline of the note field. Confirm writes the edits back into
 * the shared highlight list, asks an EBookReaderActivity host to reload its highlights, and
 * dismisses. A highlight with shareId 0 is edited in place; one with a positive shareId is negated
 * and replaced by an edited clone appended to the list.
 */
package sk.dordaro.android.eBookReader.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.activity.EBookReaderActivity;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.EBookHighlight;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.fragment.dialog.AbstractDialog;

import unnamed.TextHelper;

public class EBookNoteEditFragment extends AbstractDialog
{

    /**
     * Inflated layout, assigned in onCreateView; the selector and text fields below are looked up
     * from it.
     */
    public View rootView;

    /**
     * Log tag built by TextHelper from the shown prefix plus this class's simple name.
     */
    public static final String TAG = TextHelper.appendSimpleName(EBookNoteEditFragment.class, TextHelper.startBuilder("WookySuperReader - "));

    /**
     * Argument keys written by createInstance and read in onResume; ARG_CHAR_START is read again
     * on save to prefix the new class applier.
     */
    public static final String ARG_EBOOK_ID = "arg_ebook_id";
    public static final String ARG_CONTENT_HREF = "arg_contentHref";
    public static final String ARG_CHAR_START = "arg_startChar";
    public static final String ARG_CHAR_END = "arg_endChar";

    /**
     * The color class names assigned to newClass in onCreateView all begin with this same text.
     */
    public static final String HIGHLIGHT_CSS_CLASS_PREFIX = "wooky_note_";

    /**
     * Stays null until onResume finds a matching note, which also stops the lookup from running
     * again; the none and confirm handlers dereference it, so they rely on that lookup having
     * succeeded.
     */
    public EBookHighlight chosenHighLight = null;
    public EditText textNote;
    /**
     * The list returned for the chapter by getHighlightsSerialized; saving and the none button add
     * to it or remove from it directly, and no copy is made here.
     */
    public List<EBookHighlight> highlights;
    public AbstractBook ebook;

    /**
     * Null until a color button is tapped; when set, it overrides the highlight's classApplier
     * both for the underline and on save.
     */
    public String newClass;
    public ImageButton selector_blue;
    public ImageButton selector_orange;
    public ImageButton selector_green;
    public ImageButton selector_pink;
    public ImageButton selector_purple;

    public EBookNoteEditFragment()
    {
    }


    /**
     * charStart and charEnd must equal the range of an existing note highlight exactly, or
     * onResume dismisses the dialog.
     */
    public static final EBookNoteEditFragment createInstance(final String eBookId, final String contentHref, final int charStart, final int charEnd)
    {
        final EBookNoteEditFragment fragment = new EBookNoteEditFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_EBOOK_ID, eBookId);
        args.putString(ARG_CONTENT_HREF, contentHref);
        args.putInt(ARG_CHAR_START, charStart);
        args.putInt(ARG_CHAR_END, charEnd);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState)
    {

        // attachToRoot is false because the returned view is attached by the fragment machinery,
        // not by inflate.
        rootView = inflater.inflate(R.layout.n_ebook_noteedit_fragment, container, false);

        // The header controls are shared with other highlight screens: the color back button is
        // hidden, and cancel plus its divider are shown.
        rootView.findViewById(R.id.Button_reading_foot_highl_color_back).setVisibility(View.GONE);
        rootView.findViewById(R.id.View_highlights_nav_cancel_divider).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.Button_reading_nav_highl_cancel).setVisibility(View.VISIBLE);

        ((TextView) rootView.findViewById(R.id.TextView_reading_nav_highl_label)).setText(R.string.n_highlights_note_edit_title);

        // Holds the note text; its background underline is recolored by
        // updateUnderlineFromSelection.
        textNote = (EditText) rootView.findViewById(R.id.EditText_noteedit_fragment_notetext);

        rootView.findViewById(R.id.Button_reading_nav_highl_confirm)
                .setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(final View v)
                    {
                        EBookNoteEditFragment.this.confirmEdit();
                    }
                });

        rootView.findViewById(R.id.Button_reading_nav_highl_cancel)
                .setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(final View v)
                    {
                        EBookNoteEditFragment.this.dismiss();
                    }
                });

        rootView.findViewById(R.id.Button_reading_foot_highl_color_none)
                .setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(final View v)
                    {
                        // Vymaz barvu aktualnemu vyberu, pokud je to novy prirad, vymaz, pokud to je jen nejaka uprava, pak vymazat
                        if (EBookNoteEditFragment.this.chosenHighLight.shareId == 0)
                        {
                            // A highlight with shareId 0 is dropped from the list outright.
                            EBookNoteEditFragment.this.highlights.remove(EBookNoteEditFragment.this.chosenHighLight);
                        }
                        else
                            if (EBookNoteEditFragment.this.chosenHighLight.shareId > 0)
                            {
                                // A positive shareId is negated rather than removed, the same
                                // marking updateNoteAndExit applies to an original it replaces; a
                                // negative shareId is left as it is.
                                EBookNoteEditFragment.this.chosenHighLight.shareId *= -1;
                            }

                        // Saving still runs. A removed highlight gets its text edited but is no
                        // longer in the list, and a negated one matches neither branch of
                        // updateNoteAndExit, so only its selectionDate changes.
                        EBookNoteEditFragment.this.confirmEdit();
                    }
                });


        // Kept as fields so updateBottomSelectorsFromSelection can set their selected state.
        selector_blue = (ImageButton) rootView.findViewById(R.id.Button_reading_foot_highl_color_blue);
        selector_orange = (ImageButton) rootView.findViewById(R.id.Button_reading_foot_highl_color_orange);
        selector_green = (ImageButton) rootView.findViewById(R.id.Button_reading_foot_highl_color_green);
        selector_pink = (ImageButton) rootView.findViewById(R.id.Button_reading_foot_highl_color_pink);
        selector_purple = (ImageButton) rootView.findViewById(R.id.Button_reading_foot_highl_color_purple);

        // Each color button only records the pending class and repaints the underline; nothing is
        // written to the highlight until confirm.
        selector_blue.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View v)
            {
                EBookNoteEditFragment.this.newClass = "wooky_note_blue";
                EBookNoteEditFragment.this.refreshUnderline();
            }
        });

        selector_orange.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View v)
            {
                EBookNoteEditFragment.this.newClass = "wooky_note_orange";
                EBookNoteEditFragment.this.refreshUnderline();
            }
        });

        selector_green.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View v)
            {
                EBookNoteEditFragment.this.newClass = "wooky_note_green";
                EBookNoteEditFragment.this.refreshUnderline();
            }
        });

        selector_pink.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View v)
            {
                EBookNoteEditFragment.this.newClass = "wooky_note_pink";
                EBookNoteEditFragment.this.refreshUnderline();
            }
        });

        selector_purple.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View v)
            {
                EBookNoteEditFragment.this.newClass = "wooky_note_purple";
                EBookNoteEditFragment.this.refreshUnderline();
            }
        });

        return rootView;
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // The lookup runs in onResume until a highlight is found; later returns to the
        // foreground keep the fields as the user left them.
        if (this.chosenHighLight != null) return;
        // getArguments is assumed non-null, which holds when the dialog is built through
        // createInstance.
        final String ebookId = getArguments().getString(ARG_EBOOK_ID);

        // Without an ebook id there is nothing to look up, so the dialog closes at once.
        if (ebookId == null)
        {
            dismiss();
            return;
        }
        // Bundle.getInt returns 0 for a missing key, so a range that was never set is looked up as
        // 0 to 0.
        final int charStart = getArguments().getInt(ARG_CHAR_START);
        final int charEnd = getArguments().getInt(ARG_CHAR_END);
        final String contentHref = getArguments().getString(ARG_CONTENT_HREF);

        try
        {
            ebook = Reader.getInstance().getEBook(ebookId);
            if (ebook == null)
            {
                dismiss();
                return;
            }

            // Highlights of only the chapter named by contentHref are searched.
            highlights = ebook.getHighlightsSerialized(contentHref);

            for (final EBookHighlight hl : highlights)
            {
                // The first match wins. For example, charStart 120 and charEnd 180 match "120
                // wooky_note_blue", while a plain highlight over the same range without "note" in
                // its class is skipped.
                if ((hl.charStart == charStart) && (hl.charEnd == charEnd) && hl.classApplier.contains("note"))
                {
                    this.chosenHighLight = hl;
                    break;
                }
            }

            if (this.chosenHighLight == null)
            {
                dismiss();
                return;
            }

            // Pretlacit background-color
            this.textNote.setText(this.chosenHighLight.noteText);

            // newClass is still null here, so the underline follows the stored classApplier.
            this.updateUnderlineFromSelection();
        }
        catch (final Exception e)
        {
            // Any failure is only logged; the dialog is not dismissed, and fields set before the
            // failure stay as they are.
            Log.e(TAG, "Error reading ebook", e);
        }
    }


    /**
     * Branches on the color suffix of the stored classApplier; the blue branch selects the blue
     * button and clears the other four.
     */
    private void updateBottomSelectorsFromSelection()
    {
        final String classApplier = this.chosenHighLight.classApplier;

        if (classApplier.endsWith("blue"))
        {
            this.selector_blue.setSelected(true);
            this.selector_orange.setSelected(false);
            this.selector_green.setSelected(false);
            this.selector_pink.setSelected(false);
            this.selector_purple.setSelected(false);
        }
        else
            if (classApplier.endsWith("orange"))
            {

            }
            else
                if (classApplier.endsWith("green"))
                {
                }
                else
                    if (classApplier.endsWith("pink"))
                    {
                    }
                    else
                        if (classApplier.endsWith("purple"))
                        {
                        }
    }


    private void updateNoteAndExit()
    {
        // The text is read once, so both branches store the same value.
        final String noteText = EBookNoteEditFragment.this.textNote.getText().toString();

        // Stamped for every shareId, including negative ones, which match neither branch below.
        this.chosenHighLight.selectionDate = System.currentTimeMillis();

        if (this.chosenHighLight.shareId == 0)
        {
            this.chosenHighLight.noteText = noteText;
            this.chosenHighLight.selectionDate = System.currentTimeMillis();

            if (this.newClass != null)
            {
                // The class is rebuilt as "<charStart> <newClass>". For example, 120 with blue
                // gives "120 wooky_note_blue"; with no color tapped the old class is kept.
                this.chosenHighLight.classApplier = this.getArguments().getInt(ARG_CHAR_START) + " " + this.newClass;
            }
        }
        else if (this.chosenHighLight.shareId > 0)
        {
            // For a positive shareId the edits go onto a clone. The original stays in the list
            // with its shareId negated, and the clone is appended after it.
            final EBookHighlight newHighlight = EBookHighlight.clone(this.chosenHighLight);
            // Updatuj
            if (this.newClass != null)
            {
                newHighlight.classApplier = this.getArguments().getInt(ARG_CHAR_START) + " " + this.newClass;
            }

            newHighlight.noteText = noteText;

            // Oduhrieme povodny highlight
            this.chosenHighLight.shareId *= -1;
            this.chosenHighLight.selectionDate = System.currentTimeMillis();
            this.highlights.add(newHighlight);
        }

        final FragmentActivity parentActivity = this.getActivity();

        // The instanceof test already rules out null; any other host gets no reload.
        if ((parentActivity != null) && (parentActivity instanceof EBookReaderActivity))
        {
            ((EBookReaderActivity) parentActivity).reloadHighlights();
        }

        this.dismiss();
    }


    /**
     * newClass takes precedence over the stored class, and the color comes from the suffix: yellow
     * maps to orange, red to pink, and anything unknown to blue. For example, "120 wooky_note_red"
     * gives the pink underline.
     */
    private void updateUnderlineFromSelection()
    {
        String cls;

        if (this.newClass != null)
        {
            cls = this.newClass;
        }
        else
        {
            // classApplier must be non-null here, since endsWith is called on it.
            cls = this.chosenHighLight.classApplier;
        }

        if (cls.endsWith("blue"))
        {
            this.textNote.setBackgroundResource(R.drawable.textedit_underline_blue);

        }
        else
            if (cls.endsWith("orange") || cls.endsWith("yellow"))
            {
                this.textNote.setBackgroundResource(R.drawable.textedit_underline_orange);
            }
            else
                if (cls.endsWith("green"))
                {
                    this.textNote.setBackgroundResource(R.drawable.textedit_underline_green);
                }
                else
                    if (cls.endsWith("pink") || cls.endsWith("red"))
                    {
                        this.textNote.setBackgroundResource(R.drawable.textedit_underline_pink);
                    }
                    else
                        if (cls.endsWith("purple"))
                        {
                            this.textNote.setBackgroundResource(R.drawable.textedit_underline_purple);
                        }
                        else
                        {
                            this.textNote.setBackgroundResource(R.drawable.textedit_underline_blue);
                        }
    }


    /**
     * Entry point for the confirm button and the none button.
     */
    private void confirmEdit()
    {
        this.updateNoteAndExit();
    }


    /**
     * Called by each color button after newClass is set.
     */
    private void refreshUnderline()
    {
        this.updateUnderlineFromSelection();
    }
}
