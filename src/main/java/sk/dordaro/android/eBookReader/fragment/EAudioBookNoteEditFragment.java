/*
 * A dialog for writing the note on one audiobook bookmark, picked by the book id, chapter id and
 * chapter position passed to createInstance. onResume loads the book from the Reader and finds the
 * matching bookmark, or prepares a new one. Confirming replaces that bookmark in the book with a
 * copy holding the typed note, saves the book state and asks an EAudiobooksReaderActivity host to
 * refresh its bookmarks. Cancel closes the dialog without saving.
 */
package sk.dordaro.android.eBookReader.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.IOException;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.activity.EAudiobooksReaderActivity;
import sk.dordaro.android.eBookReader.ebook.AudioBook;
import sk.dordaro.android.eBookReader.ebook.AudioBookBookmark;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.fragment.dialog.AbstractDialog;

import unnamed.TextHelper;

public class EAudioBookNoteEditFragment extends AbstractDialog
{

    public static final String ARG_AUDIOBOOK_ID = "arg_ebook_id";
    public static final String ARG_AUDIOBOOK_CHAPTER_ID = "arg_ebook_chapterid";
    public static final String ARG_AUDIOBOOK_CHAPTER_POS = "arg_ebook_chapterpos";

    public static final String TAG = TextHelper.appendSimpleName(EAudioBookNoteEditFragment.class,
            TextHelper.startBuilder("WookySuperReader - "));

    public static final String HIGHLIGHT_CSS_CLASS_PREFIX = "wooky_note_";

    public View rootView;
    public EditText textNote;

    public AudioBook ebook;
    public AudioBookBookmark chosenBookmark;

    /**
     * Arguments travel in the fragment's Bundle, so the values are still available when the dialog
     * is recreated.
     */
    public static EAudioBookNoteEditFragment createInstance(String ebookId, int chapterId, int chapterPos)
    {
        EAudioBookNoteEditFragment f = new EAudioBookNoteEditFragment();
        Bundle args = new Bundle();
        args.putString(ARG_AUDIOBOOK_ID, ebookId);
        args.putInt(ARG_AUDIOBOOK_CHAPTER_ID, chapterId);
        args.putInt(ARG_AUDIOBOOK_CHAPTER_POS, chapterPos);
        f.setArguments(args);

        return f;
    }

    private void updateNoteAndExit()
    {
        // Nothing is stored when onResume found no book; the dialog just closes.
        if (ebook == null || chosenBookmark == null)
        {
            dismiss();
            return;
        }
        String note = textNote.getText().toString();
        // The replace-and-save runs while holding the book's monitor. Code that also synchronizes
        // on this book therefore sees either the old bookmark or the new one, never the gap
        // between them.
        synchronized (ebook)
        {
            // A copy of the chosen bookmark carries the note, with its share id cleared, and takes
            // the original's place in the book.
            AudioBookBookmark newNote = new AudioBookBookmark(chosenBookmark);
            newNote.setShareId(null);
            newNote.setNote(note);
            ebook.removeBookmark(chosenBookmark);
            ebook.addBookmark(newNote);
            try
            {
                ebook.saveBookState();

            }
            catch (IOException e)
            {
                // A failed save is only printed; the in-memory change stays and the dialog still
                // closes.
                e.printStackTrace();
            }
        }

        FragmentActivity parent = getActivity();
        // Only a host of this activity type is told to refresh its bookmarks.
        if(parent != null && parent instanceof EAudiobooksReaderActivity)
        {
            EAudiobooksReaderActivity parentActivity = (EAudiobooksReaderActivity) parent;
            parentActivity.refreshBookmarks();
        }

        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The highlight note layout is reused. The color back button and color options are hidden,
        // cancel and its divider are shown, and the label gets the note edit title.
        rootView = inflater.inflate(R.layout.n_ebook_noteedit_fragment, container, false);
        rootView.findViewById(R.id.Button_reading_foot_highl_color_back).setVisibility(View.GONE);
        rootView.findViewById(R.id.View_highlights_nav_cancel_divider).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.Button_reading_nav_highl_cancel).setVisibility(View.VISIBLE);
        ((TextView)rootView.findViewById(R.id.TextView_reading_nav_highl_label)).setText(R.string.n_highlights_note_edit_title);
        textNote = (EditText)rootView.findViewById(R.id.EditText_noteedit_fragment_notetext);

        rootView.findViewById(R.id.Button_reading_nav_highl_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                updateNoteAndExit();
            }
        });

        rootView.findViewById(R.id.Button_reading_nav_highl_cancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        rootView.findViewById(R.id.LinearLayout_reading_foot_text_highlight_opt_colors).setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // With no book id the dialog stays empty and confirming only closes it.
        String ebookId = getArguments().getString(ARG_AUDIOBOOK_ID);

        if (ebookId == null)
            return;

        try {
            this.ebook = Reader.getInstance().getAudioBook(ebookId);
            if (this.ebook == null)
                return;

            // A missing chapter key reads as 0.
            int chapterId = getArguments().getInt(ARG_AUDIOBOOK_CHAPTER_ID);
            int chapterPos = getArguments().getInt(ARG_AUDIOBOOK_CHAPTER_POS);
            AudioBookBookmark previous = chosenBookmark;

            for (AudioBookBookmark b : ebook.getBookmarksAudioBook())
            {
                // Bookmarks with a negative share id are skipped, so only those with no share id
                // or a non-negative one can match; the first with the same chapter id and position
                // is taken.
                if ((b.getShareId() != null) && (b.getShareId() < 0))
                    continue;
                if ((b.getChapterId() == chapterId) && (b.getChapterPosition() == chapterPos))
                {
                    chosenBookmark = b;
                    break;
                }
            }

            // With no match, a new bookmark is built from the position and the current time. The
            // method returns before touching the text, so the field stays as typed.
            if (chosenBookmark == null)
            {
                chosenBookmark = new AudioBookBookmark();
                chosenBookmark.setChapterId(chapterId);
                chosenBookmark.setChapterPosition(chapterPos);
                chosenBookmark.setDateAdded(System.currentTimeMillis());
                return;
            }
            // The field is filled only when the bookmark differs from the one held at the previous
            // resume, so text typed before the dialog was paused is kept.
            if (chosenBookmark != previous)
                textNote.setText(chosenBookmark.getNote());
        } catch (Exception e) {
            Log.e(TAG, "Error reading ebook", e);
        }
    }

}
