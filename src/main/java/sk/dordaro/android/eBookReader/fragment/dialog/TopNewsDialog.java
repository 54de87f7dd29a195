/*
 * Loads the last opened book and lists its table of contents as rows in a LinearLayout. Tapping a
 * row passes that row's image id to the listener and closes the dialog. While the dialog is
 * resumed, a broadcast receiver watches for announce broadcasts of type 3 for the argument book
 * id. It rebuilds the list when the announced content id is in the book's image TOC. onCreateView
 * binds the list container before onActivityCreated loads the book and fills it. The receiver is
 * registered in onResume and unregistered in onPause.
 */
package sk.dordaro.android.eBookReader.fragment.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.activity.ImageEBookTOCAdapter;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.ImageBookNavPoint;
import sk.dordaro.android.eBookReader.ebook.Reader;
import unnamed.TextHelper;

public
class TopNewsDialog extends AbstractDialog{

    /**
     * Key for the book id that newInstance stores, read in onResume to filter announce broadcasts.
     */
    public
    static final String ARG_BOOKID = "arg_book_id";

    public
    AbstractBook book = null;
    public
    LinearLayout topNewsList = null;
    public
    BroadcastReceiver announceReceiver = null;

    /**
     * Default listener used when no listener or a listener of a wrong type is set. Implementation is empty.
     *
     * @see sk.dordaro.android.eBookReader.fragment.dialog.IDialogListener
     */
    public IDialogTopNewsListListener iDefaultListener = new IDialogTopNewsListListener() {

        @Override
        public void onNegativeButtonClicked(IDialogListener.DialogType type, IAbstractDialog dialog) {
        }

        @Override
        public void onPositiveButtonClicked(IDialogListener.DialogType type, IAbstractDialog dialog) {
        }

        @Override
        public void onTopNewsItemSelected(String topNewsId) {
        }
    };

    @Override
    public
    void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getArguments().getString(ARG_BOOKID);

        try {
            // The book comes from the settings, not the argument. Without a last image book id,
            // the last e-book id is loaded with loadEBook; otherwise the last image book is
            // loaded.
            if (Reader.getInstance().getSettings().getLastImageBookId() == null) {
                String bookIdLastEpub = Reader.getInstance().getSettings().getLastEBookId();
                book = Reader.getInstance().loadEBook(bookIdLastEpub);
            } else {
                String imageBookId = Reader.getInstance().getSettings().getLastImageBookId();
                book = Reader.getInstance().loadImageBook(imageBookId);
            }
            // A null book or any exception while loading shows the same toast and dismisses. The
            // early return keeps fillListView from running without a book.
            if (book == null) {
                Toast.makeText(getActivity(), R.string.image_book_open_parse_exception, Toast.LENGTH_LONG).show();
                dismiss();
                return;
            } else {
                book.load();
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.image_book_open_parse_exception, Toast.LENGTH_LONG).show();
            dismiss();
            return;
        }
        fillListView();
    }

    @Override
    public
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.n_dialog_topnews, container, false);
        // Row clicks cast the listener to IDialogTopNewsListListener, so a missing or other-typed
        // listener is replaced by the empty default to keep that cast from failing.
        if (getListener() == null || !(getListener() instanceof IDialogTopNewsListListener)) {
            Log.e(TAG, "Wrong listener instance or listener is NULL!. Setting default one.");
            setOnDialogListener(iDefaultListener);
        }
        if (v == null) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        TextView dialogHeading = (TextView) v.findViewById(R.id.TextView_dialog_heading);
        dialogHeading.setText(getResources().getString(R.string.dialog_topnews_heading));

        v.findViewById(R.id.LinearLayout_dialog_buttons_1).setVisibility(View.VISIBLE);
        setupButtons(v);

        topNewsList = (LinearLayout) v.findViewById(R.id.LinearLayout_topnews_list);

        return v;
    }

    @Override
    public
    void onPause() {

        // Pairs with the register call in onResume, so broadcasts arrive only while the dialog is
        // resumed.
        getActivity().unregisterReceiver(announceReceiver);
        super.onPause();
    }

    @Override
    public
    void onResume() {

        super.onResume();

        final String bookId = getArguments().getString(ARG_BOOKID);

        // The receiver is created once and reused on later resumes; bookId is captured at the
        // first resume.
        if (announceReceiver == null) {
            announceReceiver = new BroadcastReceiver() {
                @Override
                public
                void onReceive(Context context, Intent intent) {

                    Bundle data = intent.getExtras();

                    // test announce type
                    if (data.getInt("sk.dordaro.android.eBookReader.ANNOUNCE_TYPE") == 3) {
                        // A refresh happens only for the same book id and only when the announced
                        // content id appears somewhere in the TOC.
                        if (bookId.equals(data.getString("sk.dordaro.android.eBookReader.BookId"))) {
                            String contentId = data.getString("sk.dordaro.android.eBookReader.ContentId");

                            if (checkTocContains(contentId, book.getTableOfContentImageBook()))
                                fillListView();
                        }
                    }

                }

            };
        }

        getActivity().registerReceiver(announceReceiver, new IntentFilter("sk.dordaro.android.eBookReader.ANNOUNCE"));
    }

    @Override
    public
    void setupButtons(View v) {

        // The only button wired here; it dismisses without calling the listener.
        Button negBtn = (Button) v.findViewById(R.id.Button_dialog_center);

        negBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        negBtn.setText(getResources().getString(R.string.dialog_Button_cancel));

    }

    /**
     * <p>
     * Try to find contentId in supplied hierarchical TOC
     *
     * @return true if contentId is found
     */
    private
    boolean checkTocContains(String contentId, List<ImageBookNavPoint> toc) {

        // Depth-first search in which each node is checked before its children, and a match
        // returns true up the recursion. For example, with a TOC of [A with child B], the id "B"
        // misses A, recurses into [B] and returns true. A null id or null toc gives false.
        if (contentId != null && toc != null) {
            Iterator<ImageBookNavPoint> iterator = toc.iterator();
            while (iterator.hasNext()) {

                ImageBookNavPoint nP = iterator.next();

                if (nP.getImageIdRef().equals(contentId)) {
                    return true;
                }

                List<ImageBookNavPoint> children = nP.getSubElements();
                if (children != null && !children.isEmpty()) {
                    if (checkTocContains(contentId, children))
                        return true;
                }

            }
        }

        return false;
    }

    private
    void fillListView() {

        // Cleared first because the receiver can call this again, and rows would otherwise be
        // appended a second time.
        topNewsList.removeAllViews();

        final ImageEBookTOCAdapter adapter = new ImageEBookTOCAdapter(getActivity(), book);

        for (int itemPosition = 0; itemPosition < adapter.getCount(); itemPosition++) {
            // Each row is built fresh with a null convertView and added straight to the
            // LinearLayout rather than through a list view.
            final View view = adapter.getView(itemPosition, null, topNewsList);
            // Copied to a final local so each click handler keeps its own position, not the loop
            // counter.
            final int pos = itemPosition;

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The adapter's item at this position is the image id handed to the listener
                    // before the dialog closes.
                    String imageId = (String) adapter.getItem(pos);
                    Log.i(TAG, TextHelper.startBuilder("onItemClick = ").append(pos).append(" ").append(imageId).toString());

                    ((IDialogTopNewsListListener) getListener()).onTopNewsItemSelected(imageId);
                    dismiss();
                }
            });

            topNewsList.addView(view);
        }
    }

    public static
    TopNewsDialog newInstance(String bookId) {
        // The book id goes into the arguments, which survive when the system recreates the
        // fragment.
        final TopNewsDialog dialog = new TopNewsDialog();

        final Bundle bundle = new Bundle();
        bundle.putString(ARG_BOOKID, bookId);

        dialog.setArguments(bundle);

        return dialog;
    }
}
