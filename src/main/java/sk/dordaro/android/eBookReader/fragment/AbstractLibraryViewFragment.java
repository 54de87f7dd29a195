/*
 * Base fragment for a library screen that lists books, magazines, documents or audiobooks and
 * reacts to taps according to each book's download state. Subclasses supply the cell views, the
 * fragment id used for the saved sort order, and the steps that open a book, download a book and
 * fill the list. Every refresh goes through updateList, which calls performUpdateAdapter only when
 * the Reader singleton is available. The inner LibraryAdapter holds the shown books and a map of
 * checked ids, which the selection, delete and state-saving methods all read and write.
 * setListView must run before the adapter is used; onResume registers broadcast receivers that
 * refill the list on announcements and download progress, and onPause unregisters them.
 */
package sk.dordaro.android.eBookReader.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.activity.EBooksActivity;
import sk.dordaro.android.eBookReader.activity.EBooksActivity.EBooksViewInterface;
import sk.dordaro.android.eBookReader.activity.MainAbstractActivity;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.AbstractBook.AbstractBookType;
import sk.dordaro.android.eBookReader.ebook.AbstractBook.ServerStatus;
import sk.dordaro.android.eBookReader.ebook.AudioBook;
import sk.dordaro.android.eBookReader.ebook.AudioBook.AudioBookTypes;
import sk.dordaro.android.eBookReader.ebook.AudioBookBookmark;
import sk.dordaro.android.eBookReader.ebook.ConnectionChangeReceiver;
import sk.dordaro.android.eBookReader.ebook.EBookBookmark;
import sk.dordaro.android.eBookReader.ebook.ImageBook;
import sk.dordaro.android.eBookReader.ebook.ImageBookBookmark;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.ebook.Worker;
import sk.dordaro.android.eBookReader.service.AudiobooksService;
import sk.dordaro.android.eBookReader.service.AudiobooksTask;
import sk.dordaro.android.eBookReader.service.AudiobooksTask.TaskTypes;
import sk.dordaro.android.eBookReader.util.SharedPreferencesManager;

import unnamed.TextHelper;

/**
 * Acts as its own click, selection and long-click listener once initializeEBooksAdapter attaches
 * it, and as EBooksViewInterface it receives the select-all, modify, remove and cancel-selection
 * button callbacks.
 */
public abstract class AbstractLibraryViewFragment extends Fragment implements EBooksViewInterface, OnItemSelectedListener, OnItemClickListener, OnItemLongClickListener {

	/**
	 * Because the tag is taken from this abstract class, log lines from every subclass share the
	 * same tag.
	 */
	public static final String TAG = AbstractLibraryViewFragment.class.getSimpleName();
	
	/**
	 * this adapter should have set abstract method to initialization in main list operations
	 *
	 */
	public class LibraryAdapter extends BaseAdapter {

		/**
		 * Taken from the Context cast to Activity in the constructor; getView returns null instead
		 * of inflating when this is null.
		 */
		public LayoutInflater layoutInflater;

		/**
		 * Backing list in display order; the positions used by getView, onItemClick and
		 * onSelectAllButtonClicked all index into it.
		 */
		public List<AbstractBook> books;

		/**
		 * Keys are book ids and presence means the row is selected; this class only ever stores
		 * true as the value. The map is replaced as a whole by onSelectAllButtonClicked and
		 * onCreate, so a reference held elsewhere can go stale.
		 */
		public HashMap<String, Boolean> checked = new HashMap<String, Boolean>();

		/**
		 * The Context must be an Activity, otherwise the cast throws ClassCastException.
		 */
		public LibraryAdapter(Context activity, int textViewResourceId) {
			super();
			layoutInflater = ((Activity) activity).getLayoutInflater();
			books = new ArrayList<AbstractBook>();
		}
		
		public void addAbstractBook(AbstractBook book){
			books.add(book);
		}
		
		public AbstractBook getAbstractBook(int position){
			return books.get(position);
		}
		
		@Override
		public int getCount() {
			return books.size();
		}

		@Override
		public Object getItem(int i) {
			return books.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Every row reports id 0, so the id argument of the click callbacks carries nothing;
			// click handling relies on the position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are recycled: createItemView runs only when no convertView is offered, while
			// bindItemView runs on every call, so all per-book state must be applied in
			// bindItemView.
			if (convertView == null) {
				if (layoutInflater == null) {
					return null;
				}
				convertView = createItemView(position, layoutInflater, parent, books.get(position));
			}
			bindItemView(position, convertView, parent, books.get(position));
			return convertView;
		}

		/**
		 * Clears only the book list; the checked ids are kept.
		 */
		public void removeAll(){
			books.clear();
		}
	}

	/**
	 * Instantiate your cell here to item view
	 */
	public abstract View createItemView(int position, LayoutInflater layoutInflater, ViewGroup parent, AbstractBook book);
	
	/**
	 * Set bind image or another cell data to main list cell
	 */
	public abstract void bindItemView(int position, View viewItem, ViewGroup parent, AbstractBook book);
	
	/**
	 * decide which fragment is called to identify in order adapter
	 * @return fragment id
	 */
	public abstract String getFragmentId();
	
	/**
	 * called after item is pressed
	 */
	public abstract void openBook(AbstractBook book);
	
	/**
	 * called after item is pressed and download is needed
	 */
	public abstract void downloadBook(String bookId, Object[] bookmarks);
	
	/**
	 * update list data in order adapter
	 */
	public abstract void performUpdateAdapter(String searchText, ListOrder order);

	/**
	 * Type codes passed to onRemoveItemsButtonClicked and DeleteEbookTask, where they choose the
	 * dialog and toast texts and which Reader delete method runs; TYPE_EDOCUMENT items are deleted
	 * through deleteEBook like ebooks.
	 */
	public static final int TYPE_EBOOK = 0; // abstract or simple ebook

	public static final int TYPE_EMAGAZINE = 1;
	
	public static final int TYPE_EDOCUMENT = 2;
	
	public static final int TYPE_AUDIOBOOK = 3;

	/**
	 * Current filter text. filterAdapter stores null instead of an empty string, so
	 * performUpdateAdapter can receive null.
	 */
	public String mSearchText = "";

	/**
	 * Set by setListView and null until then; the modify, cancel and remove handlers return early
	 * while it is null.
	 */
	public AbsListView mListView;

	public LibraryAdapter libraryAdapter;

	/**
	 * Default only; loadOrderPreference overwrites it with the value stored for this fragment's
	 * id.
	 */
	public ListOrder listOrder = ListOrder.ORDER_BY_NAME;

	/**
	 * In NONE a tap opens, downloads or cancels a book; in MODIFY a tap toggles its checked state.
	 */
	public ListViewMode listViewMode = ListViewMode.NONE;
	
	/**
	 * Set once onResume has registered both receivers; onPause unregisters only while it is true
	 * and then clears it, so receivers are not unregistered twice.
	 */
	public boolean receiversRegistered = false;
	
	/**
	 * Created lazily on the first onResume and reused on later resumes.
	 */
	public BroadcastReceiver announceReceiver = null;
	public BroadcastReceiver downloadedSizeReceiver = null;

	/**
	 * Order of displaying books in list 
	 */
	public enum ListOrder {
		ORDER_BY_NAME, 
		ORDER_BY_AUTHOR,
		ORDER_BY_DATE_RELEASE,
		ORDER_BY_READING
	}
	
	/**
	 * The ordinal is what goes into the saved state, so reordering these constants changes which
	 * mode a restored fragment gets.
	 */
	public enum ListViewMode {
		NONE, MODIFY
	}
	
	/**
	 * Closes whichever navigation panel is visible, checking the main menu before the settings
	 * panel, and only when the host is EBooksActivity. Both layouts are expected in the host's
	 * views, since the results of findViewById are used without a null check.
	 */
	private void hideMenu() {
		FragmentActivity activity = getActivity();
		
		// TODO: do not check by findViewById
		if (activity.findViewById(R.id.LinearLayout_navigation_main_menu).getVisibility() == View.VISIBLE) {
			if (activity instanceof EBooksActivity) {
				((EBooksActivity) activity).hideMenu(MainAbstractActivity.MenuViewSelector.MAIN, true);
			}
		} else if (activity.findViewById(R.id.LinearLayout_navigation_main_settings).getVisibility() == View.VISIBLE) {
			if (activity instanceof EBooksActivity) {
				((EBooksActivity) activity).hideMenu(MainAbstractActivity.MenuViewSelector.SETTINGS, true);
			}
		}
	}
	
	/**
	 * Refresh list data, unless the reader instance is not available yet.
	 */
	public final void updateList(String searchText, ListOrder order) {
		
		// getInstance is called only as a probe: when it throws UnsupportedOperationException the
		// refresh is logged and skipped, so performUpdateAdapter runs only when the Reader can be
		// obtained.
		try {
			Reader.getInstance();
		} catch (UnsupportedOperationException nullPointer) {
			Log.e(TAG, " Base list implementation - no identify found !, cancel update", nullPointer);
			return;
		}
		performUpdateAdapter(searchText, order);
	}
	
	/**
	 * Apply filter to displayed ebook collection. On empty search string, all
	 * items are returned.
	 * 
	 * @param searchString
	 *            - Values used for filtering.
	 */
	public final void filterAdapter(String searchString) {
		// Example: null or "" leaves mSearchText null, while "tolkien" is stored unchanged; the
		// current listOrder is reused for the refresh.
		if(searchString != null && searchString.length() != 0) {
			mSearchText = searchString;
		} else {
			mSearchText = null;
		}

		updateList(mSearchText, listOrder);
	}

	/**
	 * Get ebooks list adapter.
	 * 
	 * @return Ebooks list adapter.
	 */
	public LibraryAdapter getAdapter() {
		return libraryAdapter;
	}

	public ListViewMode getListViewMode() {
		return listViewMode;
	}
	
	/**
	 * Get readed percentage for book
	 * @param book
	 */
	public float getReadedPercenatage(AbstractBook book)
	{
		// The source of the value depends on the book type: image books divide the page index by
		// the spine size, audiobooks use the chapter-based percentage of their last position, and
		// all other types return the last position's global position. A null book gives 0.
		if(book == null)
			return 0;
		if(book.getBookType()==AbstractBookType.IMAGEBOOK)
		{
			return book.getLastPositionImageBook().getPageIndex() / book.getSpineSize();
		}

		if(book.getBookType()==AbstractBookType.AUDIOBOOK)
		{
			AudioBook audioBook = (AudioBook) book;
			// An audiobook that has no saved position counts as 0 read.
			if (audioBook.getLastPositionAudioBook() == null) {
				Log.i(TAG, "audiobook has no lastPosition");
				return 0;
			}
			Log.i(TAG, "audiobook has lastPosition=" + audioBook.getLastPositionAudioBook().getGlobalPositionPercentage(audioBook, getContext()));
			Log.i(TAG, "TEST audiobook has last position: chapId=" + audioBook.getLastPositionAudioBook().getChapterId() + " chapPos=" + audioBook.getLastPositionAudioBook().getChapterPosition());
			float percent = audioBook.getLastPositionAudioBook().getGlobalPositionPercentage(audioBook, getContext());
			// Values above 1 are pulled down, e.g. 1.2 becomes 0.99; exactly 1 is returned
			// unchanged.
			if (percent > 1) {
				percent = 0.99f;
			}
			return percent;		
		}

		return book.getLastPosition().getGlobalPosition();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Long presses are not consumed here; subclasses can override this to handle them.
		return false;
	}

	/**
	 * The order matters: the adapter and listeners are attached first, and the saved order is
	 * loaded before the first updateList so the initial fill uses it rather than the field's
	 * default.
	 */
	public void initializeEBooksAdapter() {
		libraryAdapter = new LibraryAdapter(getActivity(), R.layout.n_ebook_device_listitem);
		
		mListView.setAdapter(libraryAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemSelectedListener(this);
		mListView.setOnItemLongClickListener(this);
		
		// Load list order
		loadOrderPreference();
		
		// Fill adapter items
		updateList(mSearchText, listOrder);
	}

	/**
	 * Load list order from shared preferences and set it to the fragment variable.
	 */
	public ListOrder loadOrderPreference(){
		// Stored per getFragmentId, so each library view keeps its own order.
		listOrder = SharedPreferencesManager.getOrder(getActivity(), getFragmentId());
		
		return listOrder;
	}
	
	@Override
	public void onCancelSelectionButtonClicked() {
		Log.d(TAG, "onCancelSelectionButtonClicked()");
		// The checks are cleared and redrawn before the null check on mListView, so the selection
		// is dropped even without a list view; the reset to NONE and the refresh happen only when
		// a list view is set. Requires libraryAdapter to exist.
		libraryAdapter.checked.clear();
		libraryAdapter.notifyDataSetChanged();

		if (mListView == null) {
			return;
		}

		listViewMode = ListViewMode.NONE;
		
		updateList(mSearchText, listOrder);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The mode is rebuilt from its stored ordinal, with 0 (NONE) as the default. The checked
		// ids are restored only if the adapter already exists at this point; each id is put back
		// with true, and a missing list gives an empty map.
		if (savedInstanceState != null) {
			Log.d(TAG, TextHelper.startBuilder("On create saved bundle:").append(savedInstanceState.toString()).toString());
			int ordinal = savedInstanceState.getInt("LIST_MODE", 0);

			this.listViewMode = ListViewMode.values()[ordinal];

			// Restore checked items
			if (libraryAdapter != null && libraryAdapter.checked != null) {
				ArrayList<String> checkedStates = savedInstanceState.getStringArrayList("CHECKED_STATE");
				if (checkedStates != null) {
					libraryAdapter.checked = new HashMap<String, Boolean>();
					for (String isbn : checkedStates) {
						libraryAdapter.checked.put(isbn, true);
					}
				} else {
					libraryAdapter.checked = new HashMap<String, Boolean>();
				}
				libraryAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d(TAG, "onItemClick(position = " + position + ") list mode = " + listViewMode);
		// In NONE mode the action follows the book's ServerStatus: LOCAL opens it, SERVER asks to
		// download, LOCAL_PREVIEW handles the sample, and DOWNLOADING offers to cancel. Any other
		// status does nothing.
		AbstractBook book = libraryAdapter.getAbstractBook(position);
		switch (listViewMode) {
		case NONE:
			// read the book
			switch (ServerStatus.fromAbstractBook(book)) {
			case LOCAL:
				openBook(book);
				break;
			case SERVER:
				String text;
				// Image books get magazine texts, audiobooks get audiobook texts, and the rest get
				// ebook texts, with document subclasses using the document prompt. When the
				// Wi-Fi-only setting is on and Wi-Fi is not connected, an error text replaces the
				// prompt; only the text changes, and the buttons keep the same actions.
				if(book instanceof ImageBook){
					if (SharedPreferencesManager.downloadWifiOnly(getActivity()) && !ConnectionChangeReceiver.isConnectedWifi(getActivity())) {
						text = getResources().getString(R.string.download_magazine_server_wifierror);
					} else {
						text = getResources().getString(R.string.download_magazine_server);
					}
				}
				else if (book instanceof AudioBook) {
					if (SharedPreferencesManager.downloadWifiOnly(getActivity()) && !ConnectionChangeReceiver.isConnectedWifi(getActivity())) {
						text = getResources().getString(R.string.download_book_server_wifierror);
					} else {
						text = getResources().getString(R.string.download_audiobook_server);
					}
					
				} else {
					if (SharedPreferencesManager.downloadWifiOnly(getActivity()) && !ConnectionChangeReceiver.isConnectedWifi(getActivity())) {
						text = getResources().getString(R.string.download_book_server_wifierror);
					} else {
						if(this instanceof  EBooksDocumentsListFragment || this instanceof  EBooksDocumentsGridFragment){
							text = getResources().getString(R.string.download_document_server);
						} else {
							text = getResources().getString(R.string.download_book_server);
						}
					}
				}
				final AbstractBook eb = book;
				final AlertDialog.Builder downloadDialog = new AlertDialog.Builder(getActivity()).setCancelable(false).setMessage(text).setPositiveButton(R.string.download_book_btn_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Requests the download with no bookmarks and marks the book as
						// downloading, so the refreshed list shows it in the DOWNLOADING state;
						// the order is reloaded before the refresh.
						downloadBook(eb.getId(), null);
						eb.setTypeDownloading();
						loadOrderPreference();
						updateList(mSearchText, listOrder);
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.download_book_btn_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				downloadDialog.show();
				break;
			case LOCAL_PREVIEW:
				// A preview whose sample flag is exactly "yes" opens directly. Any other value
				// shows the override dialog, whose No button also opens the book.
				if (book.getIsSample().equals("yes")) {
					openBook(book);
				} else {
					text = getResources().getString(R.string.download_book_override_sample);
					final AbstractBook ebTrial = book;

					final AlertDialog.Builder overrideDialog = new AlertDialog.Builder(getActivity()).setCancelable(false).setMessage(text).setPositiveButton(R.string.download_book_btn_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The book is loaded so its last position and bookmarks can be read; a
							// failure is only logged and the steps below still run.
							try{
								//lazy load book to test bookmarks then delete
								ebTrial.load();
							}catch(Exception e){
								Log.d(TAG, "Error loading book for full download from sample: ", e);
							}
							// Bookmarks are collected before delete() removes the local copy.
							// Index 0 holds the last reading position and each saved bookmark
							// follows in order, e.g. 2 bookmarks give [last, b0, b1], length 3.
							// Types other than these three leave the array null.
							Object[] bookmarks = null;
							if (ebTrial.getBookType() == AbstractBookType.EBOOK) {
								bookmarks = new Object[ebTrial.getBookmarks().size() + 1];
								bookmarks[0] = new EBookBookmark(ebTrial.getLastPosition());
								Log.d(TAG, TextHelper.startBuilder("Setting temporary bookmark: ").append(((EBookBookmark) bookmarks[0]).getCurrentItemIndex()).toString());
								for(int i = 0 ; i < ebTrial.getBookmarks().size() ; i++){
									bookmarks[i + 1] = new EBookBookmark(ebTrial.getBookmarks().get(i));
								}
							}
							else if (ebTrial.getBookType() == AbstractBookType.IMAGEBOOK) {
								bookmarks = new Object[ebTrial.getBookmarksImageBook().size() + 1];
								bookmarks[0] = new ImageBookBookmark(ebTrial.getLastPositionImageBook());
								Log.d(TAG, TextHelper.startBuilder("Setting temporary bookmark: ").append(((ImageBookBookmark) bookmarks[0]).getPageIndex()).toString());
								for(int i = 0 ; i < ebTrial.getBookmarksImageBook().size() ; i++){
									bookmarks[i + 1] = new ImageBookBookmark(ebTrial.getBookmarksImageBook().get(i));
								}
							}
							else if (ebTrial.getBookType() == AbstractBookType.AUDIOBOOK) {
								bookmarks = new Object[((AudioBook) ebTrial).getBookmarksAudioBook().size() + 1];
								bookmarks[0] = new AudioBookBookmark(((AudioBook) ebTrial).getLastPositionAudioBook());
								Log.d(TAG, TextHelper.startBuilder("Setting temporary bookmark: ").append(((AudioBookBookmark) bookmarks[0]).getChapterId()).toString());
								for(int i = 0 ; i < ((AudioBook) ebTrial).getBookmarksAudioBook().size() ; i++){
									bookmarks[i + 1] = new AudioBookBookmark(((AudioBook) ebTrial).getBookmarksAudioBook().get(i));
								}
							}
							// The sample is deleted first, then the full download is requested
							// with the collected bookmarks, and the book is marked as downloading
							// before the refresh.
							ebTrial.delete();
							downloadBook(ebTrial.getId(), bookmarks);
							ebTrial.setTypeDownloading();
							loadOrderPreference();
							updateList(mSearchText, listOrder);
							dialog.dismiss();
						}
					}).setNegativeButton(R.string.download_book_btn_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							openBook(ebTrial);
						}
					});
					overrideDialog.show();
				}
				break;
			case DOWNLOADING:
				String message;
				// The cancel text is chosen by this fragment's class, not by the book's type:
				// magazine fragments, audiobook fragments, or the ebook text for everything else.
				final boolean isAudiobooksFragment = (this instanceof AudiobooksListFragment) || (this instanceof AudiobooksGridFragment);
				final boolean isMagazinesFragment = (this instanceof MagazinesListFragment) || (this instanceof MagazinesGridFragment);
				if (isMagazinesFragment){
					message = getResources().getString(R.string.download_magazine_server_cancel);
				} else if (isAudiobooksFragment){
					message = getResources().getString(R.string.download_audiobook_server_cancel);
				} else {
					message =  getResources().getString(R.string.download_book_server_cancel);
				}
					
				// A partial audiobook gets its own dialog. Open plays what is already there;
				// cancel sends a stop task to AudiobooksService and CancelDownloadAudioBook to
				// Worker, both with the book id.
				if (book.getBookType() == AbstractBookType.AUDIOBOOK && ((AudioBook)book).getType() == AudioBookTypes.PARTIAL) {
					message = getResources().getString(R.string.audiobooks_partial_dialog_title);
					new AlertDialog.Builder(getActivity()).setCancelable(false).setMessage(message).setPositiveButton(R.string.audiobooks_partial_dialog_open, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							openBook(book);
						}
					}).setNegativeButton(R.string.audiobooks_partial_dialog_cancel_download, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(getActivity(), AudiobooksService.class);
							intent.putExtra("audiobooks_task", new AudiobooksTask(TaskTypes.AUDIOBOOKS_STOP_SERVICE));
							intent.putExtra("arg_audiobook_id", book.getId());
							getActivity().startService(intent);
							
							android.content.Intent serviceIntent = new android.content.Intent(getActivity(), Worker.class);
							serviceIntent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.CancelDownloadAudioBook");
							serviceIntent.putExtra("sk.dordaro.android.eBookReader.BookId", book.getId());
							getActivity().startService(serviceIntent);

							dialog.dismiss();
						}
					}).show();
				} else {
					new AlertDialog.Builder(getActivity()).setCancelable(false).setMessage(message).setPositiveButton(R.string.download_book_btn_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String defaultServiceType;
							// Audiobook fragments also stop AudiobooksService and send
							// CancelDownloadAudioBook to Worker; every other fragment sends only
							// CancelDownload. The toast that follows is likewise chosen by
							// fragment class.
							if (AbstractLibraryViewFragment.this instanceof AudiobooksListFragment || AbstractLibraryViewFragment.this instanceof AudiobooksGridFragment) {
								defaultServiceType = "sk.dordaro.android.eBookReader.CancelDownloadAudioBook";
								Intent intentDownload = new Intent(getActivity(), AudiobooksService.class);
								intentDownload.putExtra("audiobooks_task", new AudiobooksTask(TaskTypes.AUDIOBOOKS_STOP_SERVICE));
								intentDownload.putExtra("arg_audiobook_id", book.getId());
	                            getActivity().startService(intentDownload);

							} else {
								defaultServiceType = "sk.dordaro.android.eBookReader.CancelDownload";
							}
							android.content.Intent serviceIntent = new android.content.Intent(getActivity(), Worker.class);
							serviceIntent.putExtra("sk.dordaro.android.eBookReader.ServiceType", defaultServiceType);
							serviceIntent.putExtra("sk.dordaro.android.eBookReader.BookId", book.getId());
                            getActivity().startService(serviceIntent);

							dialog.dismiss();
							if (AbstractLibraryViewFragment.this instanceof MagazinesGridFragment || AbstractLibraryViewFragment.this instanceof MagazinesListFragment) {
								Toast.makeText(getActivity(), getResources().getText(R.string.cancelDownloadEmagazine), Toast.LENGTH_LONG).show();
							} else if (AbstractLibraryViewFragment.this instanceof AudiobooksGridFragment || AbstractLibraryViewFragment.this instanceof AudiobooksListFragment) {
								Toast.makeText(getActivity(), getResources().getText(R.string.cancelDownloadAudiobook), Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(getActivity(), getResources().getText(R.string.cancelDownloadEbook), Toast.LENGTH_LONG).show();
							}
						}
					}).setNegativeButton(R.string.download_book_btn_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
				}
				break;
			default:
				break;
			}
			break;
		case MODIFY:
			// Toggles membership: a missing id is added with true and a present one is removed, so
			// tapping the same row twice leaves it unchecked.
			if (!libraryAdapter.checked.containsKey(book.getId())) {
				libraryAdapter.checked.put(book.getId(), true);
			}else{
				libraryAdapter.checked.remove(book.getId());
			}
			libraryAdapter.notifyDataSetChanged();
			break;
		}
		// Runs after every tap in either mode, right after any dialog is shown, since showing a
		// dialog does not wait for an answer.
		hideMenu();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		Log.d(TAG, "onItemSelected(position = " + position + ")");
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@SuppressLint("NewApi")
	@Override
	public void onModifyListButtonClicked() {
		Log.d(TAG, "onModifyListButtonClicked()");
		if (mListView == null) {
			return;
		}
		// The list is refilled so that rows are rebound under the new mode.
		listViewMode = ListViewMode.MODIFY;
		
		updateList(mSearchText, listOrder);
	}

	@Override
	public void onPause() {
		if(receiversRegistered) {
			getActivity().unregisterReceiver(announceReceiver);
			getActivity().unregisterReceiver(downloadedSizeReceiver);
			receiversRegistered = false;
		}
		super.onPause();
	}
	
	@Override
	public void onRemoveItemsButtonClicked(int type) {
		if (mListView == null) {
			return;
		}
		if (libraryAdapter == null) {
			return;
		}
		// The confirmation text depends on the type and the count, using plural texts when more
		// than one id is checked. TYPE_EDOCUMENT and any unknown code fall through to the document
		// texts.
		if (libraryAdapter.checked.keySet().size() > 0) {
			boolean plural = libraryAdapter.checked.keySet().size() > 1;
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			if (type == TYPE_EBOOK) {
				if (plural) {
					dialog.setMessage(R.string.deletebook_dialog_titles);
				} else {
					dialog.setMessage(R.string.deletebook_dialog_title);
				}
			} else if (type == TYPE_EMAGAZINE) {
				if (plural) {
					dialog.setMessage(R.string.press_deletebook_dialog_titles);
				} else {
					dialog.setMessage(R.string.press_deletebook_dialog_title);
				}
			} else if (type == TYPE_AUDIOBOOK) {
				if (plural) {
					dialog.setMessage(R.string.audiobook_deletebook_dialog_titles);
				} else {
					dialog.setMessage(R.string.audiobook_deletebook_dialog_title);
				}
			} 
			else {
				if (plural) {
					dialog.setMessage(R.string.deletebook_dialog_title_docs);
				} else {
					dialog.setMessage(R.string.deletebook_dialog_title_doc);
				}
			}
			
			dialog.setCancelable(false).setPositiveButton(R.string.deletebook_btn_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface myDialog, int which) {
							// The key set is copied into a new list, so the task works on a
							// snapshot; the checked map itself is cleared in onPostExecute.
							new DeleteEbookTask(type).execute(new ArrayList<String>(libraryAdapter.checked.keySet()));
							myDialog.dismiss();
						}
					}).setNegativeButton(R.string.deletebook_btn_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface myDialog, int which) {
							myDialog.dismiss();
						}
					}).show();
		} else {
			Toast.makeText(getActivity(), getResources().getText(R.string.deleteToastNothingSelected), Toast.LENGTH_LONG).show();
		}
		// Runs right after show(), without waiting for the answer, and also after the
		// nothing-selected toast. The list is back in NONE mode while the dialog is open, and the
		// checked ids stay until the task finishes.
		listViewMode = ListViewMode.NONE;
		updateList(mSearchText, listOrder);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		try {
			// The ANNOUNCE receiver reloads the order and refreshes the list; the downloaded-size
			// receiver below updates progress. Both are registered again on every resume.
			if (announceReceiver == null) {
				announceReceiver = new BroadcastReceiver() {
					public void onReceive(Context context, Intent intent) {
						loadOrderPreference();
						updateList(mSearchText, listOrder);
					}
				};
			}

			if (downloadedSizeReceiver == null) {
				downloadedSizeReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						try {
							Bundle bundle = intent.getExtras();
							// Lookup runs as ebook, then image book, then audiobook, and
							// isAudioBook becomes true only when that last lookup runs. A found
							// audiobook gets the size on the chapter whose FileId is parsed as an
							// integer; other books get it for the whole book. An unknown id
							// returns without a refresh. SizePercent defaults to 0.
							String bookId = bundle.getString("sk.dordaro.android.eBookReader.BookId");
							float size = bundle.getFloat("sk.dordaro.android.eBookReader.SizePercent", 0);
							Reader reader = Reader.getInstance();
							AbstractBook book = reader.getEBook(bookId);
							boolean isAudioBook = false;
							
							
							if(book==null){ 
								book = reader.getImageBook(bookId);
								}
							
							if(book==null){
								book = reader.getAudioBook(bookId);
								isAudioBook = true;
							}
							
							if(book==null){
								return;
							}
							
							if (isAudioBook) {
								String chapterId = bundle.getString("sk.dordaro.android.eBookReader.FileId");
								((AudioBook)book).getChapterById(Integer.valueOf(chapterId)).setDownloadedSize(size);
							} else {
								book.setSizeDownloaded(size);
							}
							
							loadOrderPreference();
							updateList(mSearchText, listOrder);
						} catch (UnsupportedOperationException e) {
							Log.w(TAG, e);
						}
					}
				};
			}
			
			// An IllegalArgumentException from registration is ignored, receiversRegistered stays
			// false in that case, and the list is still refreshed below.
			getActivity().registerReceiver((announceReceiver),
					new IntentFilter("sk.dordaro.android.eBookReader.ANNOUNCE"));
			
			getActivity().registerReceiver((downloadedSizeReceiver),
					new IntentFilter("sk.dordaro.android.eBookReader.ANNOUNCE_DOWNLOADED_SIZE"));
			
			receiversRegistered = true;
		} catch (IllegalArgumentException e) {
			
		}
		// The order is reloaded on every resume, so a value saved by saveOrderPreference in
		// another instance is picked up.
		loadOrderPreference();
		updateList(mSearchText, listOrder);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Checked ids are written only when there are any, and onCreate treats a missing list as
		// an empty selection. The mode is stored as its ordinal.
		if (libraryAdapter != null && libraryAdapter.checked != null && libraryAdapter.checked.size() > 0) {
			ArrayList<String> checkedStates = new ArrayList<String>(libraryAdapter.checked.keySet());
			outState.putStringArrayList("CHECKED_STATE", checkedStates);
		}

		if (listViewMode != null) {
			outState.putInt("LIST_MODE", listViewMode.ordinal());
		}
	}
	
	@Override
	public void onSelectAllButtonClicked() {
		// Only books currently held by the adapter are checked, and the new map replaces the old
		// one, so checked ids that are not in the list are dropped.
		HashMap<String, Boolean> newChecked = new HashMap<String, Boolean>();
		for (int i = 0; i < libraryAdapter.getCount(); i++) {
			newChecked.put(libraryAdapter.getAbstractBook(i).getId(), true);
		}

		libraryAdapter.checked = newChecked;
		libraryAdapter.notifyDataSetChanged();
		listViewMode = ListViewMode.MODIFY;
		updateList(mSearchText, listOrder);
	}

	/**
	 * Save list order to shared preferences, update and refresh order and order variable in fragment.
	 * @param order
	 */
	public void saveOrderPreference(ListOrder order){
		// Persisted under this fragment's id first, then applied to the field and the list.
		SharedPreferencesManager.saveOrder(order, getActivity(), getFragmentId());
		listOrder = order;
		updateList(mSearchText, listOrder);
	}
	
	/**
	 * Set location of {@link AbsListView} to fragment variable and initialize adapter.
	 */
	public void setListView(AbsListView view){
		// Creates a new adapter on every call; it must run before any method that reads
		// libraryAdapter.
		this.mListView = view;
		
		initializeEBooksAdapter();
	}
	
	/**
	 * Before search commit from activity to be set
	 * @param searchText
	 */
	public void setSearchTextBeforeAttach(String searchText){
		// Stored as given, without the empty-to-null step of filterAdapter, and used by the next
		// updateList.
		mSearchText = searchText;
	}
	
	/**
	 * onPreExecute shows a progress dialog, doInBackground deletes each id for the task's type,
	 * and onPostExecute announces the change, shows a count toast and clears the checks. Only the
	 * first list passed to execute is used.
	 */
	public class DeleteEbookTask extends AsyncTask<ArrayList<String>, Integer, Integer> {
		public ProgressDialog myProgressDialog;
		public int type;

		public DeleteEbookTask(int type) {
			this.type = type;
		}

		@Override
		public Integer doInBackground(ArrayList<String>... books) {
			// A null argument, no list, or an empty first list returns 0, which leads to the
			// nothing-deleted toast.
			if ((books == null) || (books.length == 0) || (books[0].size() == 0)) {
				return 0;
			}
			ArrayList<String> bookIds = books[0];
			int deleteCtr = bookIds.size();
			for (int i = 0; i < bookIds.size(); i++) {
				String bookId = bookIds.get(i);
				// The type decides which Reader delete runs; for audiobooks, cancel and stop
				// requests are also sent to Worker and AudiobooksService for the same id.
				if (type == TYPE_EBOOK || type == TYPE_EDOCUMENT) {
					Reader.getInstance().deleteEBook(bookId);
				}
				if (type == TYPE_EMAGAZINE) {
					Reader.getInstance().deleteImageBook(bookId);
				}
				if (type == TYPE_AUDIOBOOK) {
					Reader.getInstance().deleteAudioBook(bookId);
					
					android.content.Intent serviceIntent = new android.content.Intent(getActivity(), Worker.class);
					serviceIntent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.CancelDownloadAudioBook");
					serviceIntent.putExtra("sk.dordaro.android.eBookReader.BookId", bookId);
					getActivity().startService(serviceIntent);
					
					Intent intent = new Intent(getActivity(), AudiobooksService.class);
					intent.putExtra("audiobooks_task", new AudiobooksTask(TaskTypes.AUDIOBOOKS_STOP_SERVICE));
					intent.putExtra("arg_audiobook_id", bookId);
					getActivity().startService(intent);
				}
				// Progress is computed before counting the current item, so for 4 ids the values
				// published are 0, 25, 50 and 75. Cancellation is checked after each id is
				// processed, so the current one always completes.
				publishProgress((int) (((float) i / (float) deleteCtr) * 100));

				if (isCancelled()) {
					break;
				}
			}
			return deleteCtr;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			if (type == TYPE_EBOOK) {
				myProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getText(R.string.deleteProgress), true);
			} else if(type == TYPE_EMAGAZINE){
				myProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getText(R.string.deleteProgress_emagazine), true);
			} else if(type == TYPE_AUDIOBOOK) {
				myProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getText(R.string.deleteProgress_audiobook), true);
			} else {
				myProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getText(R.string.deleteProgress_doc), true);
			}
		}

		@Override
		public void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		public void onPostExecute(Integer result) {
			// The ANNOUNCE broadcast reaches every registered announceReceiver, this fragment's
			// included, so the lists reload. The toast text follows the count: 1 uses the singular
			// text, 2 to 4 the 2_4 text, and 5 or more the 5more text; e.g. 3 picks 2_4, with the
			// count filled in by MessageFormat.
			if (result != null && result > 0) {
				// notify the lists about the change
				Intent intent = new Intent("sk.dordaro.android.eBookReader.ANNOUNCE");
				intent.putExtra("sk.dordaro.android.eBookReader.ANNOUNCE_TYPE", 0);
				getActivity().sendBroadcast(intent);
				if (type == TYPE_EBOOK) {
					if (result == 1) {
						Toast.makeText(getActivity(), MessageFormat.format(getResources().getText(R.string.deleteToastDeletedBooks1).toString(), result), Toast.LENGTH_LONG).show();

					} else if (result > 1 && result < 5) {						
						Toast.makeText(getActivity(), MessageFormat.format(getResources().getText(R.string.deleteToastDeletedBooks2_4).toString(), result), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getActivity(), MessageFormat.format(getResources().getText(R.string.deleteToastDeletedBooks5more).toString(), result), Toast.LENGTH_LONG).show();
					}
				} else if(type == TYPE_EMAGAZINE){
					if (result == 1) {
						Toast.makeText(getActivity(), MessageFormat.format(getResources().getText(R.string.deleteToastDeletedMagazines1).toString(), result), Toast.LENGTH_LONG).show();

					} else if (result > 1 && result < 5) {						
						Toast.makeText(getActivity(), MessageFormat.format(getResources().getText(R.string.deleteToastDeletedMagazines2_4).toString(), result), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getActivity(), MessageFormat.format(getResources().getText(R.string.deleteToastDeletedMagazines5more).toString(), result), Toast.LENGTH_LONG).show();
					}
				} else if (type == TYPE_AUDIOBOOK) {
					if (result == 1) {
						Toast.makeText(getActivity(), MessageFormat.format(getResources().getText(R.string.deleteToastDeletedAudiobooks1).toString(), result), Toast.LENGTH_LONG).show();
					} else if (result > 1 && result < 5) {						
						Toast.makeText(getActivity(), MessageFormat.format(getResources().getText(R.string.deleteToastDeletedAudiobooks2_4).toString(), result), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getActivity(), MessageFormat.format(getResources().getText(R.string.deleteToastDeletedAudiobooks5more).toString(), result), Toast.LENGTH_LONG).show();
					}
				} else {
					if (result == 1) {
						Toast.makeText(getActivity(), MessageFormat.format(getResources().getText(R.string.deleteToastDeletedDoc1).toString(), result), Toast.LENGTH_LONG).show();

					} else if (result > 1 && result < 5) {						
						Toast.makeText(getActivity(), MessageFormat.format(getResources().getText(R.string.deleteToastDeletedDoc2_4).toString(), result), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getActivity(), MessageFormat.format(getResources().getText(R.string.deleteToastDeletedDoc5more).toString(), result), Toast.LENGTH_LONG).show();
					}
				}
			} else {
				Toast.makeText(getActivity(), getResources().getText(R.string.deleteToastNothing), Toast.LENGTH_LONG).show();
			}

			// The checks are cleared whatever the result, and a failure while dismissing the
			// progress dialog is logged rather than thrown.
			libraryAdapter.checked.clear();
			libraryAdapter.notifyDataSetChanged();

			try {
				myProgressDialog.dismiss();
			} catch (Exception e) {
				Log.e(TAG, "Failed to dismiss dialog", e);
			}
		}
	}
}
