/*
 * Shows the image-book library either as an expandable grouped list or as a shelf grid, and lets
 * the user open books, download them or cancel downloads. onCreate reads the filter from the
 * launching intent and restores the sort and view choices saved for that filter, and init builds
 * the chosen layout. updateAdapter then rebuilds the shown items from the Reader's libraries
 * whenever the search text, sort, open group, download progress or an announcement changes.
 * Download, cancel and list-refresh requests go to the Worker service through an AlarmManager
 * alarm that fires a few milliseconds later, and broadcast receivers active between onResume and
 * onPause feed progress back into updateAdapter.
 */
package sk.dordaro.android.eBookReader.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.ImageBook;
import sk.dordaro.android.eBookReader.ebook.ImageBookGroup;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.ebook.ShelfItem;
import sk.dordaro.android.eBookReader.ebook.Task;
import sk.dordaro.android.eBookReader.ebook.Worker;
import sk.dordaro.android.eBookReader.util.ImageBookGroupNameComparator;
import sk.dordaro.android.eBookReader.util.ImageBookGroupOrderFromComparator;
import sk.dordaro.android.eBookReader.util.ImageBookGroupPeriodicityComparator;
import sk.dordaro.android.eBookReader.util.ImageBookValidFromComparator;
import sk.dordaro.android.eBookReader.util.StringUtil;
import sk.dordaro.android.eBookReader.view.ShelvesView;

import unnamed.TextHelper;

/**
 * Acts as its own listener for list clicks, shelf clicks, group clicks, context menus and both
 * single-choice dialogs, so every one of these callbacks reads and changes the shared fields
 * below.
 */
public class ImageBookListActivity extends AbstractActivity implements DialogInterface.OnClickListener, ExpandableListView.OnChildClickListener, AdapterView.OnItemClickListener, View.OnCreateContextMenuListener,
        ExpandableListView.OnGroupClickListener {

    /**
     * Filter values arrive as an intent extra and also form the suffix of the preference keys, so
     * each filter keeps its own saved sort and view.
     */
    public static final int FILTER_ALL = 0;
    /**
     * The shop filter accepts local, local-preview, server and downloading books, as the checks in
     * updateAdapter show.
     */
    public static final int FILTER_SHOP = 1;
    /**
     * The local filter accepts only books that are LOCAL or LOCAL_PREVIEW.
     */
    public static final int FILTER_LOCAL = 2;

    /**
     * Created lazily by updateAdapter in list mode and kept across layout rebuilds, so init can
     * attach it again to a new list view.
     */
    public ImageBookListAdapter listAdapter = null;
    /**
     * Set to null whenever the layout or the sort changes, so the next updateAdapter builds a new
     * adapter and attaches it to the current ShelvesView.
     */
    public ImageBookListShelfAdapter shelfAdapter = null;

    public int filterType = FILTER_ALL;

    /**
     * Index into both the order-by dialog items and the imagebook_orderby_items label array, so it
     * must stay within the bounds of those arrays.
     */
    public int orderBy = 0;
    /**
     * Zero selects the expandable list layout and any other value selects the shelf grid, although
     * onItemClick only reacts when the value is 1.
     */
    public int showType = 0;
    public Dialog orderByDialog;
    public Dialog showTypeDialog;

    public TextView appLabel;
    public TextView appLabelRight;
    public View searchPanel;
    public EditText searchEditText;
    public ExpandableListView expandableListView;

    public ShelvesView shelvesView;

    /**
     * Null means the shelf view shows the top level of groups and books; otherwise it shows only
     * the books of this group.
     */
    public ImageBookGroup currentGroup = null;

    /**
     * Written before a dialog or context menu is shown and read again later by their listeners, so
     * it must still point to the book the user picked when the choice comes back.
     */
    public ImageBook selectedBook;
    /**
     * Created while the activity is being constructed, so it posts to the main thread's looper and
     * lets onUpdateBookList run UI work there.
     */
    public Handler handler = new Handler();

    public BroadcastReceiver announceReceiver = null;
    public BroadcastReceiver sizeReceiver = null;

    public SharedPreferences sharedPrefs;

    /**
     * Defaults to 4 and is overwritten in onCreate by the platform constant when reflection can
     * read it.
     */
    public int Configuration_SCREENLAYOUT_SIZE_XLARGE = 4;

    /**
     * Truncates the float count and picks one of three plural strings, so 3.7 pages gives "3 "
     * plus two_three_four_pages and 22 gives "22 " plus five_pages. Any count under 1 yields an
     * empty string, which the caller uses to leave out the page part.
     */
    private String formatNumberOfPages(float pages) {
        int pageCount = (int) pages;

        if (pageCount < 1) {
            return "";
        }

        if (pageCount == 1) {
            return pageCount + " " + this.getResources().getString(R.string.one_page);
        } else if (pageCount >= 2 && pageCount <= 4) {
            return pageCount + " " + this.getResources().getString(R.string.two_three_four_pages);
        } else {
            return pageCount + " " + this.getResources().getString(R.string.five_pages);
        }
    }

    private String getDescriptionLine(ImageBook book) {
        // Spine size is used here as the page count.
        String pages = this.formatNumberOfPages(book.getSpineSize());
        // Converts bytes to mebibytes; for example, 1572864 bytes gives 1.5.
        float sizeMb = book.getFileSize() / (1024f * 1024f);
        // The 00.00 pattern pads to at least two integer digits, so 1.5 MB prints as "01.50 MB".
        // The page text and ", " are put in front only when the page text is not empty.
        return TextHelper.startBuilder(!"".equals(pages) ? TextHelper.concatStrings(pages, ", ") : pages).append(MessageFormat.format("{0,number,00.00} MB", sizeMb)).toString();
    }

    /**
     * Uses the same three-way plural choice as formatNumberOfPages, and a count of 0 falls through
     * to five_numbers.
     */
    private String getNumberOfMagazinesForGroup(int groupId) {
        // Passes filter 0 (FILTER_ALL), so the label counts the group's books of every type, not
        // only those of the current filter.
        int count = this.getReader().getGroupImageBookCount(groupId, 0);

        if (count == 1) {
            return count + " " + this.getResources().getString(R.string.one_number);
        } else if (count >= 2 && count <= 4) {
            return count + " " + this.getResources().getString(R.string.two_three_four_numbers);
        } else {
            return count + " " + this.getResources().getString(R.string.five_numbers);
        }
    }

    /**
     * Image books report the page index relative to the spine size, while other books scale their
     * global position by 100. A null book counts as 0 percent.
     */
    private int getReadedPercenatage(AbstractBook book) {
        if (book == null) {
            return 0;
        }

        if (book.getBookType() == AbstractBook.AbstractBookType.IMAGEBOOK) {
            return (int) ((book.getLastPositionImageBook().getPageIndex() / book.getSpineSize()) * 100);
        } else {
            return (int) (book.getPosition().getGlobalPosition() * 100);
        }
    }

    /**
     * Builds the shelf tile for one book; the status text is chosen by the checks below, each of
     * which can override the one before.
     */
    private ShelfItem getShelfItemForBook(ImageBook book) {
        String statusText = null;

        if (book.getType() == ImageBook.ImageBookTypes.SERVER) {
            statusText = this.getResources().getString(R.string.press_book_text_download);
        }

        // An unopened local or preview book is marked as new; this replaces no earlier text,
        // because such a book is never SERVER.
        if (book.getLastAccessDate() == null && (book.getType() == ImageBook.ImageBookTypes.LOCAL || book.getType() == ImageBook.ImageBookTypes.LOCAL_PREVIEW)) {
            statusText = this.getResources().getString(R.string.press_book_text_new);
        }

        if (book.getType() == ImageBook.ImageBookTypes.DOWNLOADING) {
            // At 100 percent or more the download is shown as processing rather than as a
            // percentage.
            if (book.getSizeDownloaded() >= 100) {
                statusText = this.getResources().getString(R.string.press_processing);
            } else {
                // Formats the press_downloaded pattern with the downloaded percentage.
                statusText = MessageFormat.format(this.getResources().getString(R.string.press_downloaded), book.getSizeDownloaded());
            }
        } else {
            // Any book not downloading has its progress reset here, so a stale percentage never
            // appears the next time it starts downloading.
            book.setSizeDownloaded(0);
        }

        // The last argument is true only for books that are neither SERVER nor DOWNLOADING; the
        // addon flag is true only when the addon version is exactly "1".
        ShelfItem item = new ShelfItem(book.getId(), book.getGroupId(), book.getName(), book.getValidFrom(), this.getDescriptionLine(book),

                book.getTopRightCorner(), book.getCoverFileName(),

                this.getReadedPercenatage(book),
                statusText,
                false,
                "1".equals(book.getAddonVersion()),
                false,
                true,
                book.getType() != ImageBook.ImageBookTypes.SERVER && book.getType() != ImageBook.ImageBookTypes.DOWNLOADING
                );

        return item;
    }

    /**
     * Replaces the whole content view, so every view reference and listener is looked up and
     * attached again here; it runs from onCreate and after a show-type change.
     */
    private void init() {
        Log.i("eBookReader", "starting init");
        if (this.showType == 0) {
            this.setContentView(R.layout.image_book_list);
            this.expandableListView = (ExpandableListView) findViewById(R.id.fixed_expandable_listview);
            this.expandableListView.setGroupIndicator(null);
            this.expandableListView.setOnCreateContextMenuListener(this);
            this.expandableListView.setDivider(null);

            // Clearing the view of the other mode tells updateAdapter which layout is active.
            this.shelvesView = null;

            // Keeps the existing list adapter when switching back from shelves, so its items
            // survive the layout swap.
            if (this.listAdapter != null) {
                this.expandableListView.setAdapter(this.listAdapter);
            }
        } else {
            this.setContentView(R.layout.image_book_shelves);

            this.shelvesView = (ShelvesView) this.findViewById(R.id.book_shelves_grid);
            this.shelvesView.setBackgroundResource(R.drawable.press_shelf_background);

            this.shelvesView.setOnCreateContextMenuListener(this);
            this.expandableListView = null;

            View backView = findViewById(R.id.image_book_group_name_layout);
            // The group header acts as a back button, returning the shelf to the top-level view.
            backView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    currentGroup = null;
                    updateAdapter();
                }
            });
        }

        // search panel
        this.searchPanel = this.findViewById(R.id.book_list_search_panel);
        this.searchEditText = (EditText) this.findViewById(R.id.book_list_search);
        this.searchEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Every keystroke rebuilds the shown items, so the filter follows the typed text at
            // once.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateAdapter();
            }
        });

        // label
        this.appLabelRight = (TextView) this.findViewById(R.id.app_label_right);

        // label
        this.appLabel = (TextView) this.findViewById(R.id.app_label);
        this.appLabel.setText(this.getResources().getString(R.string.press_launcher_name));

        // show data
        this.updateAdapter();
    }

    /**
     * Checks the screen-size bits against masks. LARGE is 3 and XLARGE is 4, so an xlarge layout
     * gives 4 & 3 = 0, which fails the LARGE test and matches only the XLARGE test.
     */
    private ImageBookListShelfAdapter.DisplaySize isLargeDisplay() {
        boolean isXLarge = (getResources().getConfiguration().screenLayout & Configuration_SCREENLAYOUT_SIZE_XLARGE) == Configuration_SCREENLAYOUT_SIZE_XLARGE;
        boolean isLarge = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_LARGE) == Configuration.SCREENLAYOUT_SIZE_LARGE;

        // LARGE is tested first; a normal layout with size value 2 matches neither mask and falls
        // to NORMAL.
        if (isLarge) {
            return ImageBookListShelfAdapter.DisplaySize.LARGE;
        } else if (isXLarge) {
            return ImageBookListShelfAdapter.DisplaySize.XLARGE;
        } else {
            return ImageBookListShelfAdapter.DisplaySize.NORMAL;
        }
    }

    /**
     * Records the book as the last opened image book in the settings and starts a reader activity.
     * The intents carry no book id, so the id written here is the only reference to the book that
     * this method passes on.
     */
    private void openImageBookReader(ImageBook book) {
        // update state
        this.getReader().getSettings().setLastEBookId(null);
        this.getReader().getSettings().setLastImageBookId(book.getId());

        // A failed save shows a toast but does not stop the reader from starting.
        try {
            this.getReader().getSettings().saveState();
        } catch (FileNotFoundException e) {
            Log.e("eBookReader", "FileNotFoundException", e);
            Toast.makeText(this, R.string.press_open_book_error, Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Log.e("eBookReader", "IOException", e);
            Toast.makeText(this, R.string.press_open_book_error, Toast.LENGTH_LONG).show();
        }

        // starting activity

        if (book.getBookType() == AbstractBook.AbstractBookType.IMAGEBOOK) {
            Intent bookIntent = new Intent();
            bookIntent.setClass(this, ImageEBookReaderActivity.class);
            this.startActivity(bookIntent);
        } else {
            Intent bookIntent = new Intent();
            bookIntent.setClass(this, BookReaderActivity.class);
            this.startActivity(bookIntent);
        }
    }

    /**
     * Decides what a tap does from the book's type: open it, ask to download it, or ignore it
     * while it is downloading.
     */
    private void preformClick(ImageBook book) {
        this.selectedBook = book;

        // A local preview that is not marked as a sample asks whether to replace it with the full
        // download, and "No" opens the preview as it is.
        if (this.selectedBook.getType() == ImageBook.ImageBookTypes.LOCAL_PREVIEW && !this.selectedBook.getIsSample().equals("yes")) {
            String bookDownloadMessage = this.getResources().getString(R.string.download_book_override_sample);

            // The dialog is not cancelable, so the user must pick one of the two buttons.
            new AlertDialog.Builder(this).setCancelable(false).setMessage(bookDownloadMessage).setPositiveButton(R.string.download_book_btn_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Deletes the local copy and resets the reading position before the download
                    // is queued, so the new file starts from the beginning.
                    selectedBook.delete();
                    selectedBook.setLastPosition(0);
                    startBookDownload(ImageBookListActivity.this, selectedBook.getId());
                    // The type is set to DOWNLOADING at once so the next updateAdapter shows
                    // progress text and further taps are ignored.
                    selectedBook.setType(ImageBook.ImageBookTypes.DOWNLOADING);
                    updateAdapter();

                    dialog.dismiss();
                }
            }).setNegativeButton(R.string.download_book_btn_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // continuing with opening fille
                    openReaderForBook(ImageBookListActivity.this, selectedBook);
                }
            }).show();

            return;
        }

        // LOCAL_PREVIEW reaches this branch only when the preview is marked "yes" as a sample,
        // because the other case returned above.
        if (this.selectedBook.getType() == ImageBook.ImageBookTypes.LOCAL || this.selectedBook.getType() == ImageBook.ImageBookTypes.LOCAL_PREVIEW) {
            Log.i("eBookReader", TextHelper.startBuilder("opening book ").append(this.selectedBook).toString());
            openImageBookReader(this.selectedBook);
        } else if (this.selectedBook.getType() == ImageBook.ImageBookTypes.DOWNLOADING) {
            // skip
        } else {
            // Reached for SERVER and for any type not handled above; the user is asked to confirm
            // the download.
            String bookDownloadMessage = this.getResources().getString(R.string.press_download_book_server);

            new AlertDialog.Builder(this).setCancelable(false).setMessage(bookDownloadMessage).setPositiveButton(R.string.download_book_btn_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    startBookDownload(ImageBookListActivity.this, selectedBook.getId());
                    selectedBook.setType(ImageBook.ImageBookTypes.DOWNLOADING);

                    updateAdapter();
                    dialog.dismiss();
                }
            }).setNegativeButton(R.string.download_book_btn_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }
    }

    /**
     * @see android.widget.ExpandableListView.OnChildClickListener#onChildClick(android.widget.ExpandableListView, android.view.View, int, int, long)
     */
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Returning true marks the child click as handled.
        this.preformClick((ImageBook) this.listAdapter.getChild(groupPosition, childPosition));

        return true;
    }

    /**
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    public void onClick(DialogInterface dialog, int which) {
        // Both single-choice dialogs share this listener, and which is the index the user picked.
        if (dialog == this.orderByDialog) {
            dialog.dismiss();
            this.orderBy = which;
            // Changing the sort returns the shelf to the top level and drops the shelf adapter, so
            // a new adapter is built with the re-sorted items.
            currentGroup = null;
            this.shelfAdapter = null;
            this.updateAdapter();
        } else if (dialog == this.showTypeDialog) {
            dialog.dismiss();

            // The shelf adapter is dropped before init, because init may create a new ShelvesView
            // that the old adapter is not attached to.
            this.shelfAdapter = null;
            this.showType = which;
            this.init();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the items after a configuration change; the activity is not recreated on this
        // path.
        this.updateAdapter();
    }

    /**
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;

        // Item ids match those added in onCreateContextMenu: 0 deletes the book, 3 opens it and 4
        // cancels its download.
        switch (item.getItemId()) {
        case 0:
            this.getReader().deleteImageBook(this.selectedBook);
            this.updateAdapter();
            result = true;
            break;
        case 1:
            if (this.selectedBook.getType() == ImageBook.ImageBookTypes.SERVER) {
                performDownloadBook(this.selectedBook.getId());

                this.selectedBook.setType(ImageBook.ImageBookTypes.DOWNLOADING);
                this.updateAdapter();
            }

            result = true;
            break;
        case 3:
            this.openImageBookReader(this.selectedBook);
            result = true;
            break;
        case 4:
            if (this.selectedBook.getType() == ImageBook.ImageBookTypes.DOWNLOADING) {
                // cancel download of book
                Intent intent = new Intent(this, Worker.class);
                // Appending the book id makes the action unique for each book, so each cancel
                // request gets its own PendingIntent. Extras alone do not tell pending intents
                // apart.
                intent.setAction(TextHelper.startBuilder("sk.dordaro.android.eBookReader.CancelDownload").append(this.selectedBook.getId()).toString());
                intent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.CancelDownload");
                intent.putExtra("sk.dordaro.android.eBookReader.BookId", this.selectedBook.getId());

                // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent that
                // already exists.
                PendingIntent mAlarmSender = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // The alarm fires 10 ms after now on the elapsed-realtime clock, so the service
                // starts almost at once and can wake the device.
                final long firstTime = SystemClock.elapsedRealtime() + 10;
                AlarmManager am = (AlarmManager) this.getSystemService(ALARM_SERVICE);
                // Cancelling first removes any alarm still waiting for this same pending intent
                // before it is set again.
                am.cancel(mAlarmSender);
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, mAlarmSender);
            }

            result = true;
            break;
        default:
            return super.onContextItemSelected(item);
        }

        // Clears shelf focus after a handled item so the tile does not stay highlighted; items
        // passed to super return before this.
        if (this.shelvesView != null) {
            this.shelvesView.clearFocus();
        }

        return result;
    }

    /**
     * Static bridge used by the dialog listeners in preformClick to reach the private opener.
     */
    public static void openReaderForBook(ImageBookListActivity activity, ImageBook book) {
        activity.openImageBookReader(book);
    }

    public static void startBookDownload(ImageBookListActivity activity, String bookId) {
        activity.performDownloadBook(bookId);
    }

    /**
     * Queues a DOWNLOAD_IMAGE_BOOK task for the Worker service. The action ends in the book id, so
     * each book's request gets its own PendingIntent, apart from list refreshes and other books.
     */
    private void performDownloadBook(String bookId) {
        Intent intent = new Intent(this, Worker.class);
        intent.setAction(TextHelper.startBuilder("sk.dordaro.android.eBookReader.AddTask").append(bookId).toString());
        intent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
        intent.putExtra("sk.dordaro.android.eBookReader.Task", new Task(Task.TaskTypes.DOWNLOAD_IMAGE_BOOK, new String[] { bookId }));

        PendingIntent mAlarmSender = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final long firstTime = SystemClock.elapsedRealtime() + 10;
        AlarmManager am = (AlarmManager) this.getSystemService(ALARM_SERVICE);
        am.cancel(mAlarmSender);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, mAlarmSender);

    }

    /**
     * @see AbstractActivity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.w("eBookReader", "WARNING ImageBookListActivity IN USE");
        try {
            // Reads the platform constant by reflection; on any failure the field keeps its
            // default of 4.
            Configuration_SCREENLAYOUT_SIZE_XLARGE = Configuration.class.getField("SCREENLAYOUT_SIZE_XLARGE").getInt(null);
        } catch (IllegalAccessException e) {
        } catch (IllegalArgumentException e) {
        } catch (NoSuchFieldException e) {
        } catch (SecurityException e) {
        }

        // Prepares the Reader before init and updateAdapter call getReader.
        Reader.prepare(this);

        final Bundle extras = this.getIntent().getExtras();
        this.filterType = 0;

        if (extras != null) {
            // A missing key yields 0, which is FILTER_ALL.
            this.filterType = extras.getInt("sk.dordaro.android.EBookReader.filter.types");
        }

        // read settings for current orderBy
        this.sharedPrefs = this.getSharedPreferences(this.getApplicationContext().getPackageName() + ".BookList", Context.MODE_PRIVATE);
        // Preference keys end in the filter type, so for example the local filter stores its sort
        // under pressOrderBy2.
        this.orderBy = this.sharedPrefs.getInt(TextHelper.startBuilder("pressOrderBy").append(this.filterType).toString(), 0);

        this.showType = this.sharedPrefs.getInt(TextHelper.startBuilder("pressShowType").append(this.filterType).toString(), 0);

        // Both receivers are only created here; they are registered in onResume and removed in
        // onPause.
        this.announceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateAdapter();
            }
        };

        this.sizeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    Bundle extras = intent.getExtras();
                    // The broadcast carries the book id and a download percentage, and the
                    // percentage defaults to 0 when absent.
                    String bookId = extras.getString("sk.dordaro.android.eBookReader.BookId");
                    float sizeProcented = extras.getFloat("sk.dordaro.android.eBookReader.SizePercent", 0f);

                    AbstractBook book = getReader().getImageBook(bookId);

                    // A book id not found in the library is skipped, but the list is still
                    // refreshed.
                    if (book != null) {
                        book.setSizeDownloaded(sizeProcented);
                    }

                    updateAdapter();
                } catch (UnsupportedOperationException e) {
                    Log.w("eBookReader", e);
                }
            }
        };

        // call init to fill UI
        this.init();
    }

    /**
     * @see android.view.View.OnCreateContextMenuListener#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        ImageBook book = null;

        if (this.showType == 0) {
            ExpandableListView.ExpandableListContextMenuInfo info;
            try {
                info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
            } catch (ClassCastException e) {
                Log.e("eBookReader", "bad menuInfo", e);
                return;
            }

            // The packed position encodes whether a group header or a child row was pressed.
            int type = ExpandableListView.getPackedPositionType(info.packedPosition);

            if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
                int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);

                book = (ImageBook) this.listAdapter.getChild(groupPos, childPos);
            } else {
                int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
                ImageBookListAdapter.GroupItem ii = (ImageBookListAdapter.GroupItem) this.listAdapter.getGroup(groupPos);

                // A group header gets a menu only when the group holds exactly one book, which is
                // then treated as the pressed book.
                if (ii.getBooksCount() == 1) {
                    book = (ImageBook) this.listAdapter.getChild(groupPos, 0);

                } else {
                    return;
                }
            }

            if (book == null) {
                return;
            }
        } else {
            AdapterView.AdapterContextMenuInfo info;

            try {
                info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            } catch (ClassCastException e) {
                Log.e("eBookReader", "bad menuInfo", e);
                return;
            }

            ShelfItem item = (ShelfItem) this.shelfAdapter.getItem(info.position);

            // Non-clickable shelf items get no menu.
            if (!item.isClickable()) {
                return;
            }

            // Looks the book up by id, because the shelf item holds only the id and not the book.
            book = this.getReader().getImageBook(item.getBookId());

            if (book == null) {
                return;
            }
        }

        this.selectedBook = book;
        // Increasing order numbers keep the menu entries in the order they are added.
        int order = 0;

        if (book.getType() == ImageBook.ImageBookTypes.LOCAL || book.getType() == ImageBook.ImageBookTypes.LOCAL_PREVIEW) {
            menu.add(0, 3, order++, R.string.press_book_btn_open);

            // local item context menu
            if (this.filterType != FILTER_SHOP) {
                menu.add(0, 0, order++, R.string.press_book_btn_delete);
            }

        }

        if (book.getType() == ImageBook.ImageBookTypes.DOWNLOADING) {
            menu.add(0, 4, order++, R.string.press_book_btn_cancel_download);
        }
    }

    /**
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Applies the language saved in the settings to the base resources and the default locale
        // before inflating, so the menu titles use that language.
        if (this.getReader().getSettings().getLanguage() != null) {
            Configuration config = this.getBaseContext().getResources().getConfiguration();

            String lang = this.getReader().getSettings().getLanguage();
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);
            config.locale = locale;
            this.getBaseContext().getResources().updateConfiguration(config, this.getBaseContext().getResources().getDisplayMetrics());
        }
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.image_book_list, menu);
        return true;
    }

    /**
     * @see AbstractActivity#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * @see android.widget.ExpandableListView.OnGroupClickListener#onGroupClick(android.widget.ExpandableListView, android.view.View, int, long)
     */
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // A group that holds exactly one book opens that book directly instead of expanding.
        ImageBookListAdapter.GroupItem group = (ImageBookListAdapter.GroupItem) this.listAdapter.getGroup(groupPosition);

        if (group.getBooksCount() == 1) {
            this.preformClick((ImageBook) group.getBooks().get(0));
            return true;
        }

        // Returning false lets the list expand or collapse the group as usual.
        return false;
    }

    /**
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only shelf mode with showType 1 reacts here; list mode uses onChildClick and
        // onGroupClick.
        if (this.showType == 1) {
            ShelfItem shelfItem = (ShelfItem) parent.getItemAtPosition(position);

            // At the top level a non-clickable tile is a group, so tapping it opens that group's
            // books. Inside a group, every tap goes to preformClick.
            if (currentGroup == null && !shelfItem.isClickable()) {
                currentGroup = this.getReader().getGroup(shelfItem.getGroupId());
                this.updateAdapter();
            } else {
                ImageBook book = this.getReader().getImageBook(shelfItem.getBookId());
                this.preformClick(book);
            }
        }
    }

    /**
     * @see android.app.Activity#onKeyDown(int keyCode, KeyEvent event)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first leaves an open group, then closes the search panel, and only after that falls
        // through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (this.currentGroup != null) {
                this.currentGroup = null;
                this.updateAdapter();
                return true;
            }

            if (this.searchPanel.getVisibility() == View.VISIBLE) {
                this.searchPanel.setVisibility(View.GONE);
                // Clearing the text fires the search watcher, which rebuilds the items without the
                // filter.
                this.searchEditText.setText("");
                return true;
            }
        }

        // The search key toggles the search panel, clearing the query whenever it hides the panel.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            if (this.searchPanel.getVisibility() == View.VISIBLE) {
                this.searchPanel.setVisibility(View.GONE);
                this.searchEditText.setText("");
                return true;
            }

            if (this.searchPanel.getVisibility() == View.GONE) {
                this.searchPanel.setVisibility(View.VISIBLE);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_item_orderby:
            // The activity is the dialog's listener, so the choice is handled in onClick, and the
            // current orderBy is shown as the preselected item.
            this.orderByDialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon_context_menu).setTitle(R.string.orderby_dialog_title).setSingleChoiceItems(
                    R.array.imagebook_orderby_dialog_items, this.orderBy, this).create();
            this.orderByDialog.show();
            this.updateAdapter();
            return true;

        case R.id.menu_item_search:
            // Toggles the search panel without clearing the query, so hidden search text can still
            // filter the items.
            if (this.searchPanel.getVisibility() == View.VISIBLE) {
                this.searchPanel.setVisibility(View.GONE);
            } else {
                this.searchPanel.setVisibility(View.VISIBLE);
            }

            this.updateAdapter();
            return true;

        case R.id.menu_item_refresh:
            // Queues a book-list download through a single-shot alarm, as book downloads do.
            Intent intent = new Intent(this, Worker.class);
            intent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
            intent.putExtra("sk.dordaro.android.eBookReader.Task", new Task(Task.TaskTypes.DOWNLOAD_BOOK_LIST));

            PendingIntent mAlarmSender = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            final long firstTime = SystemClock.elapsedRealtime() + 10;
            AlarmManager am = (AlarmManager) this.getSystemService(ALARM_SERVICE);
            am.cancel(mAlarmSender);
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, mAlarmSender);
            return true;

        case R.id.menu_item_show_type:
            // The show-type choice is handled in onClick, which rebuilds the layout through init.
            this.showTypeDialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon_context_menu).setTitle(R.string.press_showtype_dialog_title).setSingleChoiceItems(
                    R.array.press_show_type_items, this.showType, this).create();
            this.showTypeDialog.show();
            return true;

        default:
            break;
        }

        return false;
    }

    /**
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();

        // write settings
        SharedPreferences.Editor editor = this.sharedPrefs.edit();
        editor.putInt(TextHelper.startBuilder("pressOrderBy").append(this.filterType).toString(), this.orderBy);
        editor.putInt("pressShowType" + this.filterType, this.showType);
        editor.commit();

        // Unregisters the receivers registered in onResume; the two calls keep the lifecycle pairs
        // matched.
        this.unregisterReceiver(this.announceReceiver);
        this.unregisterReceiver(this.sizeReceiver);

        System.gc();

    }

    /**
     * @see AbstractActivity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i("eBookReader", "starting onResume");
        // Requests a fresh book list every time the activity comes to the foreground.
        Intent intent = new Intent(this, Worker.class);
        intent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
        intent.putExtra("sk.dordaro.android.eBookReader.Task", new Task(Task.TaskTypes.DOWNLOAD_BOOK_LIST));

        PendingIntent mAlarmSender = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final long firstTime = SystemClock.elapsedRealtime() + 10;
        AlarmManager am = (AlarmManager) this.getSystemService(ALARM_SERVICE);
        am.cancel(mAlarmSender);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, mAlarmSender);

        // Progress broadcasts update a single book's percentage, while general announcements only
        // trigger a rebuild.
        this.registerReceiver(this.sizeReceiver, new IntentFilter("sk.dordaro.android.eBookReader.ANNOUNCE_DOWNLOADED_SIZE"));
        this.registerReceiver(this.announceReceiver, new IntentFilter("sk.dordaro.android.eBookReader.ANNOUNCE"));

        this.updateAdapter();
    }

    /**
     * Shared runnable so that posting it repeatedly always runs the same rebuild.
     */
    public final Runnable updateRunnable = new Runnable() {
        public void run() {
            updateAdapter();
        }
    };

    /**
     * PAY ATTENTION, this method call ASYNC the dataupdate
     */
    public void onUpdateBookList() {
        // Posting to the handler lets callers on other threads ask for a rebuild that runs later
        // on the main thread.
        this.handler.post(this.updateRunnable);
    }

    /**
     * Rebuilds the shown items from the Reader's libraries for the active layout, applying filter,
     * search text, sort and open group. It returns at once when no layout view exists yet.
     */
    public void updateAdapter() {
        Log.i("eBookReader", "starting updateAdapter");
        if (this.expandableListView == null && this.shelvesView == null) {
            return;
        }

        if (this.showType == 0) {
            // Builds the list adapter on first use and afterwards passes the current filter, sort,
            // query and libraries to the existing adapter.
            if (this.listAdapter == null) {
                this.listAdapter = new ImageBookListAdapter(this, this.filterType, this.orderBy, this.searchEditText.getText().toString(), this.getReader().getImageBookLibrary(),
                        this.getReader().getGroupsLibrary());
                this.expandableListView.setAdapter(this.listAdapter);
            } else {
                this.listAdapter.updateItems(this.filterType, this.orderBy, this.searchEditText.getText().toString(), this.getReader().getImageBookLibrary(), this.getReader().getGroupsLibrary());
            }

            // Listeners are set on every call because init may have created a new list view.
            this.expandableListView.setOnChildClickListener(this);
            this.expandableListView.setOnGroupClickListener(this);

            // objektu ifno items prekresli
            this.listAdapter.notifyDataSetChanged();
        } else {
            // Shelf mode builds a new item list on each call and hands it to the shelf adapter.
            List<ShelfItem> shelfItems = new ArrayList<ShelfItem>();
            String searchQuery = this.searchEditText.getText().toString();

            if (this.currentGroup == null) {
                // The group header is hidden at the top level, because there is no group to go
                // back from.
                findViewById(R.id.image_book_group_name_layout).setVisibility(View.GONE);

                // get shelfItems
                List<ImageBookGroup> groups = this.getReader().getGroupsLibrary(this.filterType);

                Comparator<ImageBookGroup> comparataor;
                // Sort 0 orders groups by name, sort 2 by periodicity, and any other value by
                // their order-from value.
                if (this.orderBy == 0) {
                    comparataor = new ImageBookGroupNameComparator();
                    Collections.sort(groups, comparataor);
                } else if (this.orderBy == 2) {
                    comparataor = new ImageBookGroupPeriodicityComparator();
                    Collections.sort(groups, comparataor);
                } else {
                    comparataor = new ImageBookGroupOrderFromComparator();
                    Collections.sort(groups, comparataor);
                }

                // The latest sort skips groups and shows every book in the library ordered by
                // valid-from, filtered only by the search text.
                if (this.orderBy == 1) // latest
                {
                    List<ImageBook> books = this.getReader().getImageBookLibrary();
                    Collections.sort(books, new ImageBookValidFromComparator());

                    for (ImageBook book : books) {
                        if (searchQuery == null || searchQuery.length() <= 0 || StringUtil.isSubstringAscii(book.getName().toLowerCase(), searchQuery.toLowerCase())) {
                            shelfItems.add(this.getShelfItemForBook(book));
                        }
                    }
                } else {
                    for (ImageBookGroup group : groups)
                    {
                        if (group == null) {
                            continue;
                        }

                        // At the top level, the search text is matched against group names; a
                        // group whose name does not contain it is skipped.
                        if (searchQuery != null && searchQuery.length() > 0) {
                            if (!StringUtil.isSubstringAscii(group.getGroupName().toLowerCase(), searchQuery.toLowerCase())) {
                                continue;
                            }
                        }

                        // Groups with no books of the current filter get no tile, because neither
                        // branch below applies.
                        int number = this.getReader().getGroupImageBookCount(group.getId(), this.filterType);

                        // A group with one book shows that book's own tile, but only when exactly
                        // one book passes both the search and the filter. For example, if the
                        // book's name does not match the query, temp stays empty and nothing is
                        // added.
                        if (number == 1) {
                            List<ImageBook> temp = new ArrayList<ImageBook>();

                            for (ImageBook book : this.getReader().getImageBookLibrary()) {
                                if (searchQuery != null && searchQuery.length() > 0) {
                                    if (!StringUtil.isSubstringAscii(book.getName().toLowerCase(), searchQuery.toLowerCase())) {
                                        continue;
                                    }
                                }

                                if (book.getGroupId() == group.getId()) {
                                    if (this.filterType == FILTER_ALL) {
                                        temp.add(book);
                                    } else if (this.filterType == FILTER_SHOP && (book.getType() == ImageBook.ImageBookTypes.LOCAL || book.getType() == ImageBook.ImageBookTypes.LOCAL_PREVIEW
                                            || book.getType() == ImageBook.ImageBookTypes.SERVER || book.getType() == ImageBook.ImageBookTypes.DOWNLOADING)) {
                                        temp.add(book);
                                    } else if (this.filterType == FILTER_LOCAL && (book.getType() == ImageBook.ImageBookTypes.LOCAL || book.getType() == ImageBook.ImageBookTypes.LOCAL_PREVIEW)) {
                                        temp.add(book);
                                    }
                                }
                            }

                            if (temp.size() == 1) {
                                shelfItems.add(this.getShelfItemForBook(temp.get(0)));
                            }
                        }

                        if (number > 1) {
                            // A multi-book group shows one tile with the group name, a count label
                            // and the cover of the group's last book, and it carries no book id.
                            ImageBook book = this.getReader().getLastImageBookFroGroup(group.getId());
                            ShelfItem shelfItem = new ShelfItem(null, group.getId(), group.getGroupName(), book.getValidFrom(), this.getNumberOfMagazinesForGroup(group.getId()),
                                    ImageBook.TopRightCorner.NONE, book.getCoverFileName(), -1, null, false, this.getReader().hasGroupAddonsBook(group.getId()), true, false, true);

                            shelfItems.add(shelfItem);
                        }
                    }
                }
            } else {
                // Inside a group the header shows the group name and acts as the back button set
                // up in init.
                findViewById(R.id.image_book_group_name_layout).setVisibility(View.VISIBLE);
                TextView mainLabel = (TextView) findViewById(R.id.image_book_group_name);
                mainLabel.setText(this.currentGroup.getGroupName());

                TextView subLabel = (TextView) findViewById(R.id.image_book_group_subname);

                List<ImageBook> books = new ArrayList<ImageBook>();

                for (ImageBook book : this.getReader().getImageBookLibrary()) {
                    if (searchQuery != null && searchQuery.length() > 0) {
                        if (!StringUtil.isSubstringAscii(book.getName().toLowerCase(), searchQuery.toLowerCase())) {
                            continue;
                        }
                    }

                    // Uses the same per-filter type rules as the single-book group check above.
                    if (book.getGroupId() == this.currentGroup.getId()) {
                        if (this.filterType == FILTER_ALL) {
                            books.add(book);
                        } else if (this.filterType == FILTER_SHOP && (book.getType() == ImageBook.ImageBookTypes.LOCAL || book.getType() == ImageBook.ImageBookTypes.LOCAL_PREVIEW
                                || book.getType() == ImageBook.ImageBookTypes.SERVER || book.getType() == ImageBook.ImageBookTypes.DOWNLOADING)) {
                            books.add(book);
                        } else if (this.filterType == FILTER_LOCAL && (book.getType() == ImageBook.ImageBookTypes.LOCAL || book.getType() == ImageBook.ImageBookTypes.LOCAL_PREVIEW)) {
                            books.add(book);
                        }
                    }
                }

                // Both sort choices order the books of an open group by valid-from.
                if (this.orderBy == 0) {
                    Collections.sort(books, new ImageBookValidFromComparator());
                } else {
                    Collections.sort(books, new ImageBookValidFromComparator());
                }

                for (ImageBook book : books) {
                    shelfItems.add(this.getShelfItemForBook(book));
                }
            }

            // A null shelf adapter, after first use, a sort change or a layout change, is created
            // and attached together with the click listener; otherwise only its list is replaced.
            if (this.shelfAdapter == null) {
                this.shelfAdapter = new ImageBookListShelfAdapter(this, shelfItems, this.isLargeDisplay());
                this.shelvesView.setAdapter(this.shelfAdapter);
                this.shelvesView.setOnItemClickListener(this);
            } else {
                this.shelfAdapter.updateList(shelfItems);
                this.shelfAdapter.notifyDataSetChanged();
            }
        }

        // label
        String[] orderByItems = this.getResources().getStringArray(R.array.imagebook_orderby_items);
        this.appLabelRight.setText(orderByItems[this.orderBy]);
    }
}
