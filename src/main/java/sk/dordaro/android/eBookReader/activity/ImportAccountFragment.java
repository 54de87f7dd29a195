/*
 * Walks the user through importing an account, reader settings and library from another installed
 * reader app, either embedded in an activity or shown as a dialog, which getDialog() being null
 * tells apart. onResume binds to each known installed package with one shared Messenger, and
 * replies arrive through the UpgradeServiceResponse callbacks in a chain of info, settings, ebooks
 * and image books, each request issued by the previous step or a button. A download choice asks
 * the chosen reader for a one-time token, then an AsyncTask activates this device or merges
 * accounts. Success applies the chosen settings and queues Worker tasks for checked books.
 */
package sk.dordaro.android.eBookReader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.DialogFragment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.EBook;
import sk.dordaro.android.eBookReader.ebook.ImageBook;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.ebook.ReaderSettings;
import sk.dordaro.android.eBookReader.ebook.Task;
import sk.dordaro.android.eBookReader.ebook.Worker;
import sk.dordaro.android.eBookReader.eshopApi.ActivateReaderService;
import sk.dordaro.android.eBookReader.eshopApi.DeactivateReaderService;
import sk.dordaro.android.eBookReader.eshopApi.MergeUsersService;
import sk.dordaro.android.eBookReader.service.AuthenticationServiceHelper;
import sk.dordaro.android.eBookReader.upgradebrand.ImportEbook;
import sk.dordaro.android.eBookReader.upgradebrand.ImportImageBook;
import sk.dordaro.android.eBookReader.upgradebrand.ImportReaderSettings;
import sk.dordaro.android.eBookReader.upgradebrand.UpgradeServiceClientHandler;
import sk.dordaro.android.eBookReader.upgradebrand.UpgradeServiceConnection;
import sk.dordaro.android.eBookReader.util.Base64;
import sk.dordaro.android.eBookReader.util.FileUtil;
import sk.dordaro.android.eBookReader.util.Properties;
import sk.dordaro.android.eBookReader.util.SharedPreferencesManager;
import sk.dordaro.android.eBookReader.util.StringUtil;

import unnamed.TextHelper;

/**
 * Implements both callback interfaces so that replies from the bound reader services and from the
 * token request land on this fragment. Flipper screens used: 0 start, 1 single account, 2 account
 * list, 3 settings diff, 4 book list, 5 download choice, 6 progress, 7 done when embedded, 8 done
 * as a dialog. APP_ICONS is matched to KNOWN_PACKAGE_NAMES by index, so both arrays must keep the
 * same order; the extra last icon has no package.
 */
public class ImportAccountFragment extends DialogFragment implements UpgradeServiceClientHandler.UpgradeServiceResponse, AuthenticationServiceHelper.AuthenticationServiceHandler {
	
	// tag used for logging
	public static final String TAG = TextHelper.appendSimpleName(ImportAccountFragment.class, TextHelper.startBuilder("Reader - "));

	// view root
	public View rootView = null;
	// view flipper
	public ViewFlipper flipper = null;
	// already installed apps
	public int installedCount = 0;
	// number of installed apps already after response get
	public int responseCount = 0;
	// store activity
	public Activity activity = null;
	// store appid
	public int appId = -1;
	// shall import settings
	public boolean importSettings = true;
	// only wifi downloads
	public boolean onlyWifi;

	// list of known app-packages for branded
	public static final String[] KNOWN_PACKAGE_NAMES = new String[]{
			"sk.dordaro.android.eAraraReader",
			"sk.dordaro.android.eBookReaderArchos",
			"sk.dordaro.android.eBuxReader",
			"sk.dordaro.android.eGorilaReader",
			"sk.dordaro.android.iBux",
			"sk.dordaro.android.eNeoLuxorReader",
			"sk.dordaro.android.oKniheReader",

			// tablet resolution variants
			"sk.dordaro.android.eBookReaderS1024x600",
			"sk.dordaro.android.eBookReaderS1064x600",
			"sk.dordaro.android.eBookReaderS1280x720",
			"sk.dordaro.android.eBookReaderS1280x800",
			"sk.dordaro.android.eBookReaderS240x400",
			"sk.dordaro.android.eBookReaderS320x480",
			"sk.dordaro.android.eBookReaderS480x800",

			"sk.dordaro.android.vodafoneReader"

	};
	// list of app icons
	public static final int[] APP_ICONS = new int[]{
			R.drawable.app_icon_arara,
			R.drawable.app_icon_archos,
			R.drawable.app_icon_ebux,
			R.drawable.app_icon_gorila,
			R.drawable.app_icon_ibux,
			R.drawable.app_icon_neoluxor,
			R.drawable.app_icon_oknihe,

			// tablet resolution variants
			R.drawable.app_icon_samsung,
			R.drawable.app_icon_samsung,
			R.drawable.app_icon_samsung,
			R.drawable.app_icon_samsung,
			R.drawable.app_icon_samsung,
			R.drawable.app_icon_samsung,
			R.drawable.app_icon_samsung,

			R.drawable.app_icon_vodafone,

			R.drawable.icon_app
	};

	/**
	 * Argument key whose stored value is the inverse of showChooseScreen. When true, onResume
	 * binds only to the package under the next key, serviceConnected jumps straight to the
	 * settings request, and in dialog mode the first step indicator is hidden.
	 */
	public static final String ARGUMENTS_SKIP_CHOOSE_SCREEN = "arg_skip_choose_screen";
	/**
	 * Package name read only when the skip flag is true; it becomes selectedConnection without any
	 * account discovery.
	 */
	public static final String ARGUMENTS_SKIP_CHOOSEN_PACKAGENAME = "arg_chosen_packagename";
	
	// list with accounts availible for connecting
	public List<Map<String,String>> accountList = new ArrayList<>();
	// data model for book list
	public List<Map<String,String>> bookItems = new ArrayList<>();
	// imported ebooks
	public Map<String,ImportEbook> importedEbooks;
	// imported imagebooks
	public Map<String,ImportImageBook> importedImageBooks;

	/**
	 * One reply Messenger shared by every connection, so all bound readers answer through the same
	 * handler, and each callback tells them apart only by its packageName argument.
	 */
	public Messenger messenger = new Messenger(new UpgradeServiceClientHandler(this));
	// one connection per each app installed
	public HashMap<String, UpgradeServiceConnection> connections = new HashMap<>();
	// connection of selected app
	public UpgradeServiceConnection selectedConnection = null;
	// settings retrieved
	public ImportReaderSettings readerSettings = null;

	/**
	 * Builds the fragment with its two arguments; onCreateView, onResume and serviceConnected read
	 * them back, so the fragment should be created here. Example:
	 * createImportAccountFragment(false, "p") stores skip=true and package "p", so discovery is
	 * skipped and only "p" is bound.
	 */
	public static ImportAccountFragment createImportAccountFragment(boolean showChooseScreen, String packageName) {
		Bundle arguments = new Bundle();
		arguments.putBoolean(ARGUMENTS_SKIP_CHOOSE_SCREEN, !showChooseScreen);
		arguments.putString(ARGUMENTS_SKIP_CHOOSEN_PACKAGENAME, packageName);
		ImportAccountFragment fragment = new ImportAccountFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * The stored activity is what service replies, button handlers and the AsyncTasks use for
	 * binding, dialogs, preferences and starting the Worker service.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// must remember activity for later
		// you can't do it in oncreate because might not have reference
		this.activity = activity;
	}

	/**
	 * Clearing here means the activity field is only set between attach and detach.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		// just clean store activity here, even if there is cyclic reference
		this.activity = null;
	}

	/**
	 * appId is read once here and reused for every token request made by this fragment. The
	 * frameless style applies to the embedded case; onCreateView switches to the normal style when
	 * a dialog exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// get  and store appId
		appId = LoginActivity.getAppID(getResources());
		// dialog style
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTheme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root layout type differs between layout variants; onCreateView and onResume both
		// test it with instanceof to adapt layout params and orientation.
		rootView = inflater.inflate(R.layout.import_account_fragment, container, false);
		flipper = (ViewFlipper)rootView.findViewById(R.id.import_account_flipper);
		// A non-null dialog means the fragment was shown with show(); then it gets a title,
		// dialog-specific cancel texts, and possibly a hidden first step. Otherwise the flipper
		// gets layout params of the root's own type, since a child's LayoutParams class has to
		// match its parent's layout.
		if (getDialog()!=null){
			// reset dialog style
			setStyle(DialogFragment.STYLE_NORMAL,0);
			getDialog().setTitle(R.string.import_account_dialog_title);
			((android.widget.Button)rootView.findViewById(R.id.import_account_cancelAccountImport)).setText(R.string.import_account_button_cancel);
			((android.widget.Button)rootView.findViewById(R.id.import_account_cancelAccountImport2)).setText(R.string.import_account_button_cancel_login);
			// get fragment arguments
			Bundle arguments = getArguments();
			// Relies on the arguments set by the factory; with the skip flag the first child of
			// the step bar, the account choice step, is hidden.
			if (arguments.getBoolean(ARGUMENTS_SKIP_CHOOSE_SCREEN,false)){
				((ViewGroup) rootView.findViewById(R.id.import_account_steps)).getChildAt(0).setVisibility(View.GONE);
			}
		} else {
			if (rootView instanceof RelativeLayout){
				flipper.setLayoutParams(new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
			} else if (rootView instanceof LinearLayout){
				flipper.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
			}
		}
		// Only records the choice here; the settings are actually applied much later, in
		// performSettingsImport after a successful activation or merge. Requesting the ebook list
		// moves the flow on to onReaderLibraryEBooksReceived, which then chains the image book
		// request.
		rootView.findViewById(R.id.import_account_performSettingsImport).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				importSettings = true;
				flipper.setDisplayedChild(4);
				setActiveStep(3);
				// after settings import get ebooks list
				selectedConnection.getReaderLibraryEBooks();
			}
		});
		// Same path as the import button but with importSettings false, so performSettingsImport
		// later leaves local settings untouched.
		rootView.findViewById(R.id.import_account_skipSettingsImport).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				importSettings = false;
				flipper.setDisplayedChild(4);
				setActiveStep(3);
				// after settings import get ebooks list
				selectedConnection.getReaderLibraryEBooks();
			}
		});
		// Moves from the book list to the download choice screen. When the book list turns out
		// empty, onReaderLibraryImageBooksReceived replaces this listener with one that skips the
		// choice screen.
		rootView.findViewById(R.id.import_account_performBookImport).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d(TAG, "On click <<<<<<<<<<<<<<");
				flipper.setDisplayedChild(5);
				setActiveStep(4);
			}
		});
		// Downloads are allowed on any network. The token request goes to the chosen reader's
		// package and answers through authenticationServiceOTTSuccess or
		// authenticationServiceOTTFailure.
		rootView.findViewById(R.id.import_account_booksChoice_now).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// download all books
				onlyWifi = false;
				// displat progress screen
				flipper.setDisplayedChild(6);
				setActiveStep(5);
				AuthenticationServiceHelper.getOTTFromReader(activity, appId, selectedConnection.packageName, ImportAccountFragment.this);
			}
		});
		// Same as the previous button except that every download task queued later is marked Wi-Fi
		// only.
		rootView.findViewById(R.id.import_account_booksChoise_wifi).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// only wifi downloads
				onlyWifi = true;
				// displat progress screen
				flipper.setDisplayedChild(6);
				setActiveStep(5);
				AuthenticationServiceHelper.getOTTFromReader(activity, appId, selectedConnection.packageName, ImportAccountFragment.this);
			}
		});
		// Embedded cancel must leave a usable Reader singleton behind before opening the book
		// list. Reader.getInstance() throws UnsupportedOperationException when none exists, so an
		// empty reader is created with null and -1 values. In dialog mode it simply closes.
		rootView.findViewById(R.id.import_account_cancelAccountImport).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getDialog() == null){
					try {
						// we must get back to book list
						try {
							Reader.getInstance();
						} catch (UnsupportedOperationException e){
							// createNewReader can throw the checked exceptions caught below; any
							// of them is only logged, and the book list is then not opened.
							Reader.createNewReader(null, null, -1, -1, null, null, null, null, null, null ,activity);
						}
						Intent booksIntent = new Intent(activity, EBooksActivity.class);
						activity.startActivity(booksIntent);
						activity.finish();
					} catch (NoSuchAlgorithmException e) {
						Log.e(TAG, "NoSuchAlgorithmException", e);
					} catch (NoSuchPaddingException e) {
						Log.e(TAG, "NoSuchPaddingException", e);
					} catch (InvalidKeyException e) {
						Log.e(TAG, "InvalidKeyException", e);
					} catch (IOException e) {
						Log.e(TAG, "IOException", e);
					}

				} else {
					dismiss();
				}
			}
		});
		// Cancel on the login-related screen: embedded it sends the user to InsertSnActivity and
		// finishes the host, as a dialog it just closes.
		rootView.findViewById(R.id.import_account_cancelAccountImport2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getDialog() == null){
					Intent insertSnIntent = new Intent(activity, InsertSnActivity.class);
					activity.startActivity(insertSnIntent);
					activity.finish();
				} else {
					dismiss();
				}
			}
		});
		// Used on the single-account screen, where no list click triggers the request; the reply
		// arrives in onReaderSettingsReceived.
		rootView.findViewById(R.id.import_account_performAccountImport).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// after account get settings
				selectedConnection.getReaderSettings();
			}
		});

		// The extra tells SharedAccountsManageActivity to return to the initial screen on back,
		// because the host activity is finished right after.
		rootView.findViewById(R.id.import_account_continueToShared).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getDialog()==null){
					Intent i = new Intent(activity, SharedAccountsManageActivity.class);
					// we do not know what must happen after - BACK behaviour
					Bundle b = new Bundle();
					b.putBoolean("on_return_goto_init",true);
					i.putExtras(b);
					ImportAccountFragment.this.startActivity(i);
					activity.finish();
				} else {
					dismiss();
				}
			}
		});
		// Embedded completion restarts at InitActivity and finishes the host so back does not
		// return to the wizard.
		rootView.findViewById(R.id.import_account_continueToMain).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getDialog() == null){
					// continue to main screen
					Intent i = new Intent(activity, InitActivity.class);
					ImportAccountFragment.this.startActivity(i);
					activity.finish();
				} else {
					dismiss();
				}
			}
		});
		// Has an effect only in dialog mode; embedded, the other two continue buttons handle
		// leaving the wizard.
		rootView.findViewById(R.id.import_account_continueOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getDialog() != null){
					dismiss();
				}
			}
		});
        return rootView;
    }

	/**
	 * When shown over the shared accounts screen, the host list is refreshed after closing so a
	 * newly merged account appears.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if ((activity != null) && (activity instanceof SharedAccountsManageActivity)){
			((SharedAccountsManageActivity)activity).updateSharedAccountsList();
		}
	}

	/**
	 * Every resume restarts the wizard at screen 0 with no step highlighted and binds again,
	 * because onPause unbinds all connections and clears the map. Portrait is forced only for the
	 * LinearLayout variant of the layout.
	 */
	@Override
	public void onResume() {
		super.onStart();  // Always call the superclass method first

		// force portrait
		if (rootView instanceof LinearLayout){
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// always display first screen in flipper
		flipper.setDisplayedChild(0);
		// reset steps
		setActiveStep(-1);
		// reset app count
		installedCount = 0;
		// get fragment arguments
		Bundle arguments = getArguments();
		// Skip mode binds just the given package and selects it at once; installedCount stays 0
		// since no info round is run.
		if (arguments.getBoolean(ARGUMENTS_SKIP_CHOOSE_SCREEN)){
			// we choose app choice
			String appPackageName = arguments.getString(ARGUMENTS_SKIP_CHOOSEN_PACKAGENAME);
			selectedConnection = UpgradeServiceConnection.connectToBrandedReader(activity, appPackageName, messenger);
			connections.put(selectedConnection.packageName, selectedConnection);
		} else {
			// Discovery binds every known package that is installed, counting them in
			// installedCount so onReaderInfoReceived can tell when all have answered. Example:
			// with two known packages installed, installedCount ends at 2 and the account screen
			// changes only after the second reply.
			for (String packageName : KNOWN_PACKAGE_NAMES) {
				accountList.clear();
				if (UpgradeServiceConnection.detectInstalled(activity, packageName)) {
					// app is installed, lets try to connect
					Log.d(TAG, "Installed " + packageName);
					responseCount=0;
					installedCount++;
					UpgradeServiceConnection connection = UpgradeServiceConnection.connectToBrandedReader(activity, packageName, messenger);
					// store it
					connections.put(connection.packageName, connection);
				}
			}
		}
	}

	/**
	 * Unbinds every stored connection and empties the map, so a later onResume binds a fresh set
	 * instead of holding stale ones.
	 */
	@Override
	public void onPause() {
		// this is handling switching to overview or back pressed for stopping service
		super.onStop();
		// stop service
		// !!! one starts at runtime but can stop multiple in onPause !!!
		for (String key : connections.keySet()){
			activity.unbindService(connections.get(key));
		}
		connections.clear();
	}

	/**
	 * Called once per package whose service bound. In skip mode the selected reader is asked for
	 * its settings directly; otherwise each reader is asked for its info, answered in
	 * onReaderInfoReceived.
	 */
	@Override
	public void serviceConnected(String packageName) {

		Log.d(TAG, "onServiceConnected "+packageName);
		// patch for superreaders
		if (getArguments().getBoolean(ARGUMENTS_SKIP_CHOOSE_SCREEN)){
			selectedConnection.getReaderSettings();
		} else {
			// just get info
			connections.get(packageName).getReaderInfo();
		}
	}

	/**
	 * Collects one account row per reader that reports itself detected; a reader that does not is
	 * unbound and removed, with IllegalArgumentException from unbindService caught. Each reply,
	 * detected or not, raises responseCount, and only when it reaches installedCount is the next
	 * screen chosen.
	 */
	@Override
	public void onReaderInfoReceived(String packageName, boolean isDetected, String accountName, String deviceNickname, boolean isDeviceActivated) {
		Log.d(TextHelper.appendTwo(new StringBuilder(), TAG, " !!!"),"onReaderInfoReceived "+packageName+" "+isDetected+" "+accountName+" "+deviceNickname+" "+isDeviceActivated);
		// The row stores the icon resource id as a string because SimpleAdapter binds map values
		// as strings; for an ImageView it reads a numeric string as a resource id.
		if (isDetected){
			HashMap<String, String> accountItem = new HashMap<>();
			// set account name
			accountItem.put("accountName", accountName);
			// get app icon
			for (int i=0;i<KNOWN_PACKAGE_NAMES.length; i++){
				// Index i into KNOWN_PACKAGE_NAMES picks the icon at the same index in APP_ICONS.
				if (KNOWN_PACKAGE_NAMES[i].equals(packageName)){
					accountItem.put("eBookImage",Integer.toString(APP_ICONS[i]));
					break;
				}
			}
			accountItem.put("packageName",packageName);
			// add to accountlist
			accountList.add(accountItem);
		} else {
			// lets not connect to app, it broken or smth
			try{
				activity.unbindService(connections.get(packageName));
				connections.remove(packageName);
			} catch (IllegalArgumentException e){
				// smth suddenly broke
				e.printStackTrace();
			}
		}
		// up
		responseCount++;
		// if reponse match installed app counts, then start services accordingly
		if (installedCount == responseCount) {
			// Example: three readers installed and one not detected gives two rows after the third
			// reply, so the list screen appears. With exactly one row its name and icon are shown
			// and its connection selected, waiting for the import button. With no rows, nothing
			// changes and screen 0 stays.
			if (accountList.size() ==1 ){
				// show accounts continue screen
				flipper.setDisplayedChild(1);
				setActiveStep(1);
				// get element
				Map<String, String> elem = accountList.get(0);
				// render elements
				((TextView)rootView.findViewById(R.id.import_account_list_item_text)).setText(elem.get("accountName"));
				((ImageView)rootView.findViewById(R.id.import_account_list_item_image)).setImageResource(Integer.parseInt(elem.get("eBookImage")));
				// select choosed element
				selectedConnection = connections.get(elem.get("packageName"));

			} else if (accountList.size() > 1){
				// show account choice screen
				flipper.setDisplayedChild(2);
				// Both list screens count as step 1 of the progress bar.
				setActiveStep(1);
				// prepare data and show
				SimpleAdapter simpleAdapter = new SimpleAdapter(activity, accountList, R.layout.import_account_list_accounts_item, new String[]{"accountName","eBookImage"}, new int[]{R.id.import_account_list_item_text,R.id.import_account_list_item_image});
				ListView list = (ListView) rootView.findViewById(R.id.import_account_list_choose);
				list.setAdapter(simpleAdapter);
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View selectedItemView,
                                            int position, long id) {
                        // select appropriate account
                        Map<String, String> selectedItem = accountList.get(position);
                        // Picking a row selects its connection and requests settings at once; no
                        // separate confirm button is used on this screen.
                        selectedConnection = connections.get(selectedItem.get("packageName"));
                        // get settings
                        selectedConnection.getReaderSettings();
                    }
                });
			}
		}
	}

	/**
	 * First half of the library listing: bookItems is rebuilt, ebooks are indexed by id for
	 * performCheckedBooksImport, and each row carries "book" plus the filename needed to tell
	 * local imports from downloads. Only the first ebook row carries a separator heading. The
	 * image book request is chained from here, so image book rows are always appended after the
	 * ebook rows.
	 */
	@Override
	public void onReaderLibraryEBooksReceived(String packageName, ArrayList<ImportEbook> ebooks) {
		bookItems.clear();
		importedEbooks = new HashMap<>();
		Log.d(TextHelper.appendTwo(new StringBuilder(), TAG, " !!!"),TextHelper.startBuilder("onReaderLibraryEbooks received ").append(ebooks.size()).toString());
		boolean first = true;
		for (ImportEbook ebook : ebooks){
			// store unpacked ebook objects
			importedEbooks.put(ebook.getId(),ebook);
			Log.d(TextHelper.appendTwo(new StringBuilder(), TAG, " !!!"),TextHelper.startBuilder("Unpacked book ").append(ebook.getId()).append(" \"").append(ebook.getTitle()).append("\" bookmarks:").append(ebook.getBookmarks().size()).toString());
			HashMap<String, String> item = new HashMap<>();
			item.put("book", "true");
			item.put("title", ebook.getTitle());
			item.put("id", ebook.getId());
			item.put("filename", ebook.getFilename());
			if (first){
				item.put("separator", getString(R.string.import_account_settings_books));
				first = false;
			}
			bookItems.add(item);
		}
		selectedConnection.getReaderLibraryImageBooks();
	}

	/**
	 * Second half: image book rows are appended to the rows built in
	 * onReaderLibraryEBooksReceived, since bookItems is not cleared here, and the finished list is
	 * shown. Example: two ebooks and one image book give three rows, with separators on rows 0 and
	 * 2.
	 */
	@Override
	public void onReaderLibraryImageBooksReceived(String packageName, ArrayList<ImportImageBook> imageBooks) {
		importedImageBooks = new HashMap<>();
		Log.d(unnamed.TextHelper.appendTwo(new StringBuilder(), TAG, " !!!"),unnamed.TextHelper.startBuilder("onReaderLibraryImageBooks received ").append(imageBooks.size()).toString());
		boolean first = true;
		for (ImportImageBook imageBook : imageBooks){
			// store unpacked ebook objects
			importedImageBooks.put(imageBook.getId(),imageBook);
			Log.d(unnamed.TextHelper.appendTwo(new StringBuilder(), TAG, " !!!"), unnamed.TextHelper.startBuilder("Unpacked imagebook ").append(imageBook.getId()).append(" \"").append(imageBook.getTitle()).append(" { ").append(imageBook.getLastPosition().getCurrentItemIndex()).append(" ").append(imageBook.getLastPosition().getCurrentPosition()).append(" ").append(imageBook.getLastPosition().getGlobalPosition()).append(" ").append(imageBook.getLastImageBookPosition().getPageIndex()).append(" ").append(imageBook.getLastImageBookPosition().getViewRectangle()).append(" } ").toString());
			HashMap<String, String> item = new HashMap<>();
			item.put("imagebook", "true");
			item.put("title", imageBook.getTitle());
			item.put("id", imageBook.getId());
			if (first){
				item.put("separator", getString(R.string.import_account_settings_press));
				first = false;
			}
			bookItems.add(item);
		}
		// The empty view is shown when neither kind of book was returned.
		final ListView listView = (ListView)rootView.findViewById(R.id.import_account_list_books);
		listView.setEmptyView(rootView.findViewById(R.id.import_account_list_books_emptyview));
		listView.setAdapter(new BookListAdapter(activity, bookItems, R.layout.import_account_list_books_item, new String[]{"title", "separator"}, new int[]{R.id.book_title, R.id.book_separator}));
		// Every row starts checked, so by default all books are imported.
		for (int i=0; i<bookItems.size(); i++){
			// fill and check them
			listView.setItemChecked(i,true);
		}
		// A long press on any row opens a two-item menu to check or uncheck all rows at once.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
				// build menu dialog
				new AlertDialog.Builder(activity)
						.setItems(new CharSequence[]{ getString(R.string.import_account_books_context_select_all), getString(R.string.import_account_books_context_deselect_all)}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// i here is the menu item index, shadowing the row position: 0
								// checks all rows, 1 unchecks them.
								switch (i){
									case 0:
										// select all
										for (int j=0; j<bookItems.size(); j++){
											listView.setItemChecked(j,true);
										}
										break;
									case 1:
										// deselect all
										for (int j=0; j<bookItems.size(); j++){
											listView.setItemChecked(j,false);
										}
										break;
								}
								dialogInterface.dismiss();
							}
						})
						.create().show();

				return true;
			}
		});

		// With nothing to choose, the book import button is rewired to trigger the download-now
		// button, skipping the download choice screen and going straight to the token request.
		if (bookItems.size()==0) {
			rootView.findViewById(R.id.import_account_performBookImport).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.d(TAG, "On click <<<<<<<<<<<<<<");
					// no books to choose, continue directly with the download step
					rootView.findViewById(R.id.import_account_booksChoice_now).performClick();
				}
			});
		}
	}

	/**
	 * Shows which settings the chosen reader has that differ from this device, and stores them for
	 * performSettingsImport and for the language used at activation. A null settings object leaves
	 * the screen unchanged. Without a local reader, Reader.getInstance() throws
	 * UnsupportedOperationException and every row is listed; otherwise only differing values get a
	 * row, each a map with label "one" and value "two".
	 */
	@Override
	public void onReaderSettingsReceived(String packageName, ImportReaderSettings settings) {
		if (null == settings) {
			return;
		}
		Log.d(TextHelper.appendTwo(new StringBuilder(), TAG, " !!!"),TextHelper.startBuilder("onReaderSettingsReceived ").append(settings.getLanguage()).toString());
		flipper.setDisplayedChild(3);
		setActiveStep(2);
		readerSettings = settings;
		boolean currentReaderActivated = false;
		ReaderSettings currentSettings = null;
		try {
			currentSettings = Reader.getInstance().getSettings();
			currentReaderActivated = true;
		} catch (UnsupportedOperationException e){
			currentReaderActivated = false;
		}

		Log.d("eBookReader", "currentReaderActivated "+currentReaderActivated);


		// initialize libs
		String title = null;
		List<HashMap<String, String>> items = new ArrayList<>();

		// language
		if (!currentReaderActivated || !currentSettings.getLanguage().equals(readerSettings.getLanguage())) {
			String val;
			if (settings.getLanguage().equals("cs")) {
				val = getString(R.string.language_cs);
			} else if (settings.getLanguage().equals("sk")) {
				val = getString(R.string.language_sk);
			} else {
				val = null;
			}
			HashMap<String, String> item = new HashMap<>();
			item.put("one", "Jazyk");
			item.put("two", val);
			items.add(item);
		}

		// font size
		if (!currentReaderActivated || currentSettings.getFontSizeInt() != readerSettings.getFontSize().ordinal()) {
			String val = "";
			if (settings.getFontSize() == WebSettings.TextSize.SMALLEST) {
				val =  getResources().getString(R.string.font_size1);
			} else if (settings.getFontSize() == WebSettings.TextSize.SMALLER) {
				val =  getResources().getString(R.string.font_size2);
			} else if (settings.getFontSize() == WebSettings.TextSize.NORMAL) {
				val = getResources().getString(R.string.font_size3);
			} else if (settings.getFontSize() == WebSettings.TextSize.LARGER) {
				val = getResources().getString(R.string.font_size4);
			} else if (settings.getFontSize() == WebSettings.TextSize.LARGEST) {
				val = getResources().getString(R.string.font_size5);
			}
			HashMap<String, String> item = new HashMap<>();
			item.put("one", getString(R.string.font_menu));
			item.put("two", val);
			items.add(item);
		}

		// color scheme
		if (!currentReaderActivated || currentSettings.getBackgroundColor() != readerSettings.getBackgroundColor()) {
			String val;
			int backgroundColor = settings.getBackgroundColor();
			if (backgroundColor == Color.WHITE) {
				val = getResources().getString(R.string.color_scheme1);
			} else if (backgroundColor == -266022) {
				val =  getResources().getString(R.string.color_scheme2);
			} else if (backgroundColor == Color.BLACK) {
				val =  getResources().getString(R.string.color_scheme3);
			} else {
				val = "";
			}
			HashMap<String, String> item = new HashMap<>();
			item.put("one", getString(R.string.color_menu));
			item.put("two", val);
			items.add(item);
		}

		// sound
		if (!currentReaderActivated || (currentSettings.isPlaySound() != readerSettings.isPlaySound())) {
			String sound = settings.isPlaySound() ? getResources().getString(R.string.sound_off) : getResources().getString(R.string.sound_on);
			HashMap<String, String> item = new HashMap<>();
			item.put("one", "Zvuk");
			item.put("two", sound);
			items.add(item);
		}

		// screen orientation
		if (!currentReaderActivated || (currentSettings.getScreenOrientation() != readerSettings.getScreenOrientation())) {
			String val = "";
			// Only portrait, landscape and sensor orientations get a label; other values stay
			// empty.
			switch (settings.getScreenOrientation()) {
				case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
					val =  getResources().getString(R.string.layout_portrait);
					break;
				case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
					val =  getResources().getString(R.string.layout_landscape);
					break;
				case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
					val =  getResources().getString(R.string.layout_auto);
					break;
			}
			HashMap<String, String> item = new HashMap<>();
			item.put("one", getString(R.string.layout_menu));
			item.put("two", val);
			items.add(item);
		}



		//  scroll speed
		if (!currentReaderActivated || (currentSettings.getReaderScrollSpeed() != readerSettings.getReaderScrollSpeed())) {
			// A negative scroll speed marks page-flip mode, any other value scroll mode.
			String val = (settings.getReaderScrollSpeed() < 0) ? getResources().getString(R.string.reader_mode_flip) : getResources().getString(R.string.reader_mode_scroll);
			HashMap<String, String> item = new HashMap<>();
			item.put("one", getString(R.string.reader_mode));
			item.put("two", val);
			items.add(item);
		}

		// brightness
		if (!currentReaderActivated || (currentSettings.getScreenBrighness() != readerSettings.getScreenBrighness())) {
			// A negative brightness shows the device-default text; otherwise the fraction is
			// scaled to percent, so 0.5 becomes "50.0%".
			String val = (settings.getScreenBrighness() < 0) ? "default zariadenia" : Float.toString((settings.getScreenBrighness() * 100)) + "%";
			HashMap<String, String> item = new HashMap<>();
			title = getString(R.string.brightness_menu);
			item.put("one", title);
			item.put("two", val);
			items.add(item);
		}

		// now we need compare preferences
		SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + ".BookList", Context.MODE_PRIVATE);
		int booklist_sort_method = prefs.getInt("orderBy2", 0);
		int booklist_show_type = prefs.getInt("showType2", 0);
		int shop_sort_method = prefs.getInt("orderBy1", 0);
		int shop_show_type = prefs.getInt("showType1", 0);
		int press_sort_method = prefs.getInt("pressOrderBy0", 0);
		int press_show_type = prefs.getInt("pressShowType0", 0);

		// books in shop
		title = getString(R.string.import_account_settings_books_in_shop);
		// Each group heading is added as a label-only row before the first differing row of its
		// group, then title is nulled so the group's second row does not repeat it. Example: if
		// only the shop show type differs, the rows are the shop heading and then " - " plus the
		// show type name.
		if (!currentReaderActivated || (shop_sort_method != readerSettings.getBooksShopSort().ordinal())) {
			if (null != title) {
				HashMap<String, String> item = new HashMap<>();
				item.put("one", title);
				items.add(item);
			}
			title = null;
			// sorting
			HashMap<String, String> val = new HashMap<>();
			val.put("one", TextHelper.startBuilder(" - ").append(activity.getString(R.string.orderby_dialog_title)).toString());
			// The imported enum ordinal indexes the same string array the sort dialog uses,
			// lowercased for display.
			val.put("two", activity.getResources().getStringArray(R.array.orderby_dialog_items)[readerSettings.getBooksShopSort().ordinal()].toLowerCase());
			items.add(val);
			title = null;
		}

		if (!currentReaderActivated || (shop_show_type != readerSettings.getBooksShopShowType().ordinal()) ) {
			if (null != title) {
				HashMap<String, String> item = new HashMap<>();
				item.put("one", title);
				items.add(item);
			}
			title = null;

			// showtype
			HashMap<String, String> val = new HashMap<>();
			val.put("one", TextHelper.startBuilder(" - ").append(activity.getString(R.string.showtype_dialog_title)).toString());
			val.put("two", activity.getResources().getStringArray(R.array.show_type_items)[readerSettings.getBooksShopShowType().ordinal()].toLowerCase());
			items.add(val);
		}


		// Resetting title starts a new group, so its heading appears again only if one of its rows
		// differs.
		title = getString(R.string.import_account_settings_books_local);
		// books in local library
		if (!currentReaderActivated || (booklist_sort_method != readerSettings.getBooksLocalSort().ordinal() ) ) {
			if(null != title) {
				HashMap<String, String> item = new HashMap<>();
				item.put("one", title);
				items.add(item);
			}
			title = null;

			HashMap<String, String> val = new HashMap<>();
			val.put("one", TextHelper.startBuilder(" - ").append(activity.getString(R.string.orderby_dialog_title)).toString());
			val.put("two", activity.getResources().getStringArray(R.array.orderby_dialog_items)[readerSettings.getBooksLocalSort().ordinal()].toLowerCase());
			items.add(val);
		}

		if (!currentReaderActivated || (booklist_show_type != readerSettings.getBooksLocalShowType().ordinal())) {
			if(null != title) {
				HashMap<String, String> item = new HashMap<>();
				item.put("one", title);
				items.add(item);
			}
			title = null;

			HashMap<String, String> val = new HashMap<>();
			val.put("one", TextHelper.startBuilder(" - ").append(activity.getString(R.string.showtype_dialog_title)).toString());
			val.put("two", activity.getResources().getStringArray(R.array.show_type_items)[readerSettings.getBooksLocalShowType().ordinal()].toLowerCase());
			items.add(val);
		}


		title = getString(R.string.import_account_settings_press);
		// press
		if (!currentReaderActivated || (press_sort_method != readerSettings.getPressSort().ordinal())) {
			if(null != title) {
				HashMap<String, String> item = new HashMap<>();
				item.put("one", title);
				items.add(item);
			}
			title = null;

			HashMap<String, String> val = new HashMap<>();
			val.put("one", TextHelper.startBuilder(" - ").append(activity.getString(R.string.orderby_dialog_title)).toString());
			val.put("two", activity.getResources().getStringArray(R.array.orderby_dialog_items)[readerSettings.getPressSort().ordinal()].toLowerCase());
			items.add(val);
		}

		if (!currentReaderActivated || (press_show_type != readerSettings.getPressShowType().ordinal())) {
			if(null != title) {
				HashMap<String, String> item = new HashMap<>();
				item.put("one", title);
				items.add(item);
			}
			title = null;

			HashMap<String, String> val = new HashMap<>();
			val.put("one", TextHelper.startBuilder(" - ").append(activity.getString(R.string.showtype_dialog_title)).toString());
			val.put("two", activity.getResources().getStringArray(R.array.show_type_items)[readerSettings.getPressShowType().ordinal()].toLowerCase());
			items.add(val);
		}

		// render settings list
		ListView settingsList = (ListView)rootView.findViewById(R.id.import_account_list_settings);
		settingsList.setEmptyView(rootView.findViewById(R.id.import_account_list_settings_emptyview));
		// add adapter data
		settingsList.setAdapter(new SimpleAdapter(activity, items, R.layout.import_account_list_settings_item, new String[]{"one", "two"}, new int[]{R.id.settings_name, R.id.settings_value}));

		// With no differences, the skip button is hidden and the import button reads "OK";
		// pressing it still records importSettings as true.
		if (items.size() == 0){
			// use different text for ok button
			// hide skip button
			rootView.findViewById(R.id.import_account_skipSettingsImport).setVisibility(View.GONE);
			((Button)rootView.findViewById(R.id.import_account_performSettingsImport)).setText("OK");
		}
	}


	/**
	 * Shared entry point for a successful activation, a successful merge, and a merge fault
	 * treated as success.
	 */
	public static void onMergeSucceeded(ImportAccountFragment importAccountFragment) {
		importAccountFragment.afterMergeSuccess();
	}

	/**
	 * Queues the book list download on the Worker before the per-book tasks, applies settings if
	 * chosen, queues the checked books, then shows the done screen for the current mode. Finally
	 * the source reader is deactivated, except for two listed packages.
	 */
	private void afterMergeSuccess() {
		// book list has to be dowloaded first
		Intent intent = new Intent(activity, Worker.class);
		intent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
		intent.putExtra("sk.dordaro.android.eBookReader.Task", new Task(Task.TaskTypes.DOWNLOAD_BOOK_LIST));
		activity.startService(intent);
		// set settings if needed
		performSettingsImport();
		// run imports
		performCheckedBooksImport();
		if (getDialog() == null){
			// show accounts detected screen
			flipper.setDisplayedChild(7);
			setActiveStep(6);
		} else {
			// show accounts detected screen
			flipper.setDisplayedChild(8);
			setActiveStep(6);
		}

		// deactivate the connection, except for these packages
		String packageName = selectedConnection.packageName;
		if (!packageName.equals("sk.dordaro.android.vodafoneReader") && !packageName.equals("sk.dordaro.android.oKniheReader")){
			selectedConnection.deActivate();
		}
	}


	/**
	 * Copies every stored imported value into the singleton Reader settings and the list
	 * preferences. Any exception, including UnsupportedOperationException when no Reader exists,
	 * is printed and stops the copy at that point, so earlier fields may already be changed.
	 */
	private void performSettingsImport() {
		if (importSettings){
			try{
				ReaderSettings currentSettings = Reader.getInstance().getSettings();
				// copy imported settings to current local reader
				currentSettings.setAutoScroll(readerSettings.getAutoScroll());
				currentSettings.setBackgroundColor(readerSettings.getBackgroundColor());
				currentSettings.setFontColor(readerSettings.getFontColor());
				currentSettings.setFontSize(readerSettings.getFontSize().ordinal());
				Log.i(TAG, "setLanguage performSettingsImport ");
				currentSettings.setLanguage(readerSettings.getLanguage());
				currentSettings.setPlaySound(readerSettings.isPlaySound());
				currentSettings.setReaderScrollSpeed(readerSettings.getReaderScrollSpeed());
				currentSettings.setScreenBrighness(readerSettings.getScreenBrighness());
				currentSettings.setScreenOrientation(readerSettings.getScreenOrientation());
				// shared preferences are not stored in reader settings
				SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + ".BookList", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("orderBy2", readerSettings.getBooksLocalSort().ordinal());
                editor.putInt("showType2", readerSettings.getBooksLocalShowType().ordinal());
                editor.putInt("orderBy1", readerSettings.getBooksShopSort().ordinal());
                editor.putInt("showType1", readerSettings.getBooksShopShowType().ordinal());
				editor.putInt("pressOrderBy0", readerSettings.getPressSort().ordinal());
				editor.putInt("pressShowType0", readerSettings.getPressShowType().ordinal());
				// commit writes synchronously, so the preferences are on disk before the import
				// tasks start.
				editor.commit();
			} catch (Exception e){
				e.printStackTrace();
			}

		}
	}


	/**
	 * Walks the book list by position and queues one Worker task per checked row;
	 * getCheckedItemPositions returns false for unchecked positions. Row kind is read from the
	 * "book" or "imagebook" key set when the rows were built.
	 */
	private void performCheckedBooksImport() {
		// queue a task for each checked book
		ListView listView = (ListView)rootView.findViewById(R.id.import_account_list_books);
		Adapter adapter = listView.getAdapter();
		SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
		for (int i=0;i<adapter.getCount();i++) {
			if (checkedItems.get(i)) {
				// get item
				@SuppressWarnings("unchecked")
				Map<String, String> item = (Map<String, String>)adapter.getItem(i);
				// should import book
				String id = item.get("id");

				Task task = null;
				if (item.get("book")!=null){
					// log
					Log.d(TAG, "Should download book "+id);

					// does ebook have been created?
					if (id.startsWith("_") && item.get("filename")!=null){
						// book must be imported
						task = new Task(Task.TaskTypes.IMPORT_LOCAL_BOOK, new String[]{item.get("filename")});
						// Notification types 6 and 7 are set identically on every book task this
						// method creates.
						task.notification_type_success = 6;
						task.notification_type_error = 7;

						// vytiahni zo spravy book a hod do existing
						ImportEbook importedEbook = importedEbooks.get(id);
						EBook existingEbook = ImportEbook.getEBook(importedEbook);
						// Params hold the reading position at index 0 and bookmarks from index 1;
						// two bookmarks give an array of length 3.
						Object[] params = new Object[1 + importedEbook.getBookmarks().size()];
						params[0] = existingEbook.getLastPosition();
						for (int j=0; j<existingEbook.getBookmarks().size(); j++){
							// use reader object
							params[j+1] = existingEbook.getBookmarks().get(j);
						}
						task.setParamsObjects(params);
					} else {
						// download
						task = new Task(Task.TaskTypes.DOWNLOAD_BOOK, new String[]{id, "updatebefore"});
						task.notification_type_success = 6;
						task.notification_type_error = 7;
						task.setShouldPersist(true);
						if (onlyWifi){
							task.setOnlyWifi(true);
						}

						ImportEbook importedEbook = importedEbooks.get(id);
						EBook existingEbook = ImportEbook.getEBook(importedEbook);

						Object[] params = new Object[1 + importedEbook.getBookmarks().size()];
						params[0] = existingEbook.getLastPosition();
						for (int j=0; j<existingEbook.getBookmarks().size(); j++){
							// use reader object
							params[j+1] = existingEbook.getBookmarks().get(j);
						}
						task.setParamsObjects(params);
					}
				} else if (item.get("imagebook")!=null) {
					// log
					Log.d(TAG, "Should download imagebook "+id);

					// create download imagebook task
					task = new Task(Task.TaskTypes.DOWNLOAD_IMAGE_BOOK, new String[]{id, "updatebefore"});
					task.notification_type_success = 6;
					task.notification_type_error = 7;
					task.setShouldPersist(true);
                    if (onlyWifi) {
                        task.setOnlyWifi(true);
                    }

					// fill params
					ImportImageBook importedImageBook = importedImageBooks.get(id);

					ImageBook existingImageBook = ImportImageBook.getImageBook(importedImageBook);

					// params[0] = last book position in initial item
					// params[1] = last book position in image book
					task.setParamsObjects(new Object[]{ existingImageBook.getLastPosition(), existingImageBook.getLastPositionImageBook() });
				}

				// A checked row with neither kind key leaves task null and queues nothing.
				if (task != null) {
					Intent intent = new Intent(activity, Worker.class);
					intent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
					intent.putExtra("sk.dordaro.android.eBookReader.Task", task);
					activity.startService(intent);
				}
			}
		}		
	}


	/**
	 * OTT received from the other reader, activate or merge with it
	 */
	@Override
	public void authenticationServiceOTTSuccess(String nickname, String ott, int remoteDeviceId, ServiceConnection service) {
		// A null or empty token goes through the failure path, which unbinds the service and shows
		// the retry dialog.
		if (ott == null || ott.length() == 0){
			// lets have it in one place
			authenticationServiceOTTFailure(nickname, service);
			return;
		}
		// The token reply's service is unbound before the network call, since the AsyncTasks no
		// longer need it. Embedded mode activates this device as a new reader; dialog mode merges
		// with the existing local reader's user.
		Log.d(TAG, "Superreader got OTT succesfully, remoteDeviceId:"+remoteDeviceId);

		// got OTT, dont need to be connected for asynctask to work 
		activity.unbindService(service);	
			
		// if reader not activated yet, activate , else merge
		if (getDialog() == null) {
			// after getting OTT we can activate
			(new AuthenticationOTTActivate(ott, remoteDeviceId)).execute();
		} else {
			// asynctask ryner for merge
			(new AuthenticationOTTMerge(ott, remoteDeviceId)).execute();
		}
	}


	/**
	 * Error getting service OTT
	 */
	@Override
	public void authenticationServiceOTTFailure(String reason, ServiceConnection service) {
		activity.unbindService(service);
		Log.d(TAG, "Unable to get OTT");
		String msg = getResources().getString(R.string.login_activate_error);
		// create dialog with messages over here
		new AlertDialog.Builder(activity)
			.setCancelable(false)
			.setMessage(msg)
			.setNegativeButton(R.string.login_btn_error, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (getDialog() != null) {
                        dismiss();
                    } else {
                        activity.finish();
                    }
                }
			})
			.setPositiveButton(R.string.login_btn_error_try_again, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// initiate OTT again
					AuthenticationServiceHelper.getOTTFromReader(activity, appId, selectedConnection.packageName, ImportAccountFragment.this);
                }
			})
			.create().show();				
			
	}

	/**
	 * Highlights the child at index step-1 in the step bar and paints all others black. Example:
	 * step 3 highlights child 2; step -1 or 0 matches no child, so nothing is highlighted.
	 */
	private void setActiveStep(int step){
		int container = R.id.import_account_steps;
		ViewGroup viewGroup = (ViewGroup) rootView.findViewById(container);
		int cnt = viewGroup.getChildCount();
		for(int i=0;i<cnt;i++) {
			View v = viewGroup.getChildAt(i);
			if (i == step-1) {
				v.setBackgroundColor(Color.parseColor("#0099cc"));
			} else {
				v.setBackgroundColor(Color.parseColor("#000000"));
			}

		}
	}

	/**
	 * SimpleAdapter binds title and separator text; getView then sets separator visibility per
	 * row. Visibility has to be reset on every call because row views are recycled, so a reused
	 * view could keep the separator of an earlier row.
	 */
	public class BookListAdapter extends SimpleAdapter {
		public List<? extends Map<String, String>> items;
		public BookListAdapter(Context context, List<? extends Map<String, String>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.items = data;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			// get separator
			String separatorText = items.get(position).get("separator");
			if (separatorText!=null){
				TextView separator = (TextView)v.findViewById(R.id.book_separator);
				separator.setVisibility(View.VISIBLE);
				separator.setText(separatorText);
			} else {
				v.findViewById(R.id.book_separator).setVisibility(View.GONE);
			}

			return v;
		}
	}
	
	/**
	 * Activates this device with the server using the other reader's token, then builds the local
	 * Reader from the returned certificate. Field initializers run before the constructor body, so
	 * userAgent and appId are already set when the ActivateReaderService is created.
	 */
	public class AuthenticationOTTActivate extends AsyncTask<Void, Void, ActivateReaderService.ActivateReaderResponse> {

		public AuthenticationOTTActivate(String ott, int remoteDeviceId) {
	        File defDir = null;
	        if ("true".equals(Properties.getProperty("disableInternalInstalation"))) {
	            defDir = Environment.getExternalStorageDirectory();
	            if (defDir != null) {
	                defDir.canWrite();
	            }
	        }
			// get service ready
			activateService = new ActivateReaderService(appId, userAgent, ott, remoteDeviceId);
		}
		
		public String userAgent = TextHelper.startBuilder("android: ").append(Build.MODEL).toString();
		public int appId = LoginActivity.getAppID(ImportAccountFragment.this.getResources());
		public ActivateReaderService activateService;


		
		/**
		 * Any exception during the call becomes a null response, which onPostExecute treats as
		 * failure.
		 */
		@Override
		protected ActivateReaderService.ActivateReaderResponse doInBackground(Void... arg0) {
			try {
				activateService.execute();
				return activateService.getResponse();
			}
			catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * Fails on a null response, a fault, a null status or any status other than "0". Known
		 * fault messages pick a specific text; ERR_INVALID_TOKEN and unknown messages use the
		 * generic activation error. The retry button requests a new token rather than rerunning
		 * this task.
		 */
		protected void onPostExecute(ActivateReaderService.ActivateReaderResponse response) {
            if (response == null || response.isFault() || response.getStatus() == null || !response.getStatus().equals("0")) {
                if (response == null) {
                    Log.e(TAG, "fatal error response is null");
                } else {
                    Log.e(TAG, TextHelper.startBuilder("faultCode:").append(response.getFaultCode()).toString());
                    Log.e(TAG, TextHelper.startBuilder("faultString:").append(response.getFaultString()).toString());
                    Log.e(TAG, TextHelper.startBuilder("faultcode:").append(response.getFaultcode()).toString());
                    Log.e(TAG, TextHelper.startBuilder("faultmsg:").append(response.getFaultMessage()).toString());
                    Log.e(TAG, TextHelper.startBuilder("status:").append(response.getStatus()).toString());
                }
                // create dialog with messages over here
                String msg = response != null && response.getFaultMessage() != null && "ERR_MISSING_PARAM".equalsIgnoreCase(response.getFaultMessage()) ? getResources().getString(R.string.ERR_MISSING_PARAM)
                        : response != null && response.getFaultMessage() != null && "ERR_WRONG_CREDENTIAL".equalsIgnoreCase(response.getFaultMessage()) ? getResources().getString(R.string.ERR_WRONG_CREDENTIAL)
                        : response != null && response.getFaultMessage() != null && "ERR_DB_FAILURE".equalsIgnoreCase(response.getFaultMessage()) ? getResources().getString(R.string.ERR_DB_FAILURE)
                        : response != null && response.getFaultMessage() != null && "ERR_MAX_DEVICES".equalsIgnoreCase(response.getFaultMessage()) ? getResources().getString(R.string.ERR_MAX_DEVICES)
                        : response != null && response.getFaultMessage() != null && "ERR_REFUSED".equalsIgnoreCase(response.getFaultMessage()) ? getResources().getString(R.string.ERR_REFUSED)
                        : response != null && response.getFaultMessage() != null && "ERR_INVALID_TOKEN".equalsIgnoreCase(response.getFaultMessage()) ? getResources().getString(R.string.login_activate_error)
                        : getResources().getString(R.string.login_activate_error);

                // create dialog with messages over here
                new AlertDialog.Builder(activity)
                        .setCancelable(false)
                        .setMessage(msg)
                        .setNegativeButton(R.string.login_btn_error, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (getDialog() != null) {
                                    dismiss();
                                } else {
                                    activity.finish();
                                }
                            }
                        })
                        .setPositiveButton(R.string.login_btn_error_try_again, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // initiate OTT again
                                AuthenticationServiceHelper.getOTTFromReader(activity, ImportAccountFragment.this.appId, selectedConnection.packageName, ImportAccountFragment.this);
                            }
                        })
                        .create().show();
            } else {
                // msg is filled with the init error text before any call that can throw, so each
                // catch below marks failure by copying it into errorMsg.
                String msg = null;
                        String errorMsg = null;
                // creating key pair
                X509Certificate cert;
                try {
                    SharedPreferencesManager.saveAutoDownloadContent(activity, false);
                    Log.i(TAG, "activated with deviceId: " + response.getDeviceId());
                    msg = getResources().getString(R.string.login_init_error);
                    // creating certificate
                    String key = StringUtil.sha1hashData((Integer.toString(appId) + "+" + userAgent + "+" + response.getNickname() + "+" + response.getUserId() + "+" + response.getDeviceId() + "+" + "SALT_PLACEHOLDER").getBytes()).toLowerCase();

                    // get language
                    String language = null;
                    // Language comes from the imported settings if they were received, otherwise
                    // it stays null.
                    if (readerSettings != null) {
                        language = readerSettings.getLanguage();
                    }

                    // Certificate and encrypted private key are both read from the same PEM text
                    // in the response.
                    cert = FileUtil.readCertificateFromPem(new ByteArrayInputStream(response.getCertBase64().getBytes()));
                    PrivateKey privateKey = FileUtil.readPrivateKeyFromPem(new ByteArrayInputStream(response.getCertBase64().getBytes()), key);
                    Reader.createNewReader(response.getNickname(), null, response.getDeviceId(), response.getUserId(), privateKey, cert, Base64.decode(response.getP12Base64()), key, language, null ,activity);
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG, "NoSuchAlgorithmException", e);
                    errorMsg = msg;
                } catch (InvalidKeySpecException e) {
                    Log.e(TAG, "InvalidKeySpecException", e);
                    errorMsg = msg;
                } catch (NoSuchPaddingException e) {
                    Log.e(TAG, "NoSuchPaddingException", e);
                    errorMsg = msg;
                } catch (InvalidKeyException e) {
                    Log.e(TAG, "InvalidKeyException", e);
                    errorMsg = msg;
                } catch (InvalidAlgorithmParameterException e) {
                    Log.e(TAG, "InvalidAlgorithmParameterException", e);
                    errorMsg = msg;
                } catch (IOException e) {
                    Log.e(TAG, "IOException", e);
                    errorMsg = msg;
                } catch (CertificateException e) {
                    Log.e(TAG, "CertificateException", e);
                    errorMsg = msg;
                }

                // init error
                if (errorMsg != null) {
                    // local reader could not be created, deactivate the device again, off the UI thread
                    final DeactivateReaderService deactivate = new DeactivateReaderService(response.getDeviceId(), response.getUserId());
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                deactivate.execute();
                            } catch (IOException e) {
                                Log.e(TAG, "IOException", e);
                            } catch (SAXException e) {
                                Log.e(TAG, "SAXException", e);
                            } catch (ParserConfigurationException e) {
                                Log.e(TAG, "ParserConfigurationException", e);
                            }
                        }
                    }).start();
                    // and end the import with the error instead of its success path
                    new AlertDialog.Builder(activity)
                            .setCancelable(false)
                            .setMessage(errorMsg)
                            .setNegativeButton(R.string.login_btn_error, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    activity.finish();
                                }
                            })
                            .create().show();
                    return;
                }

                // set appid for later token requests
                SharedPreferences preferences = activity.getSharedPreferences(activity.getApplicationContext().getPackageName() + ".BookList", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("AppId", appId);
                editor.commit();

				onMergeSucceeded(ImportAccountFragment.this);

			}

		}


	}

	/**
	 * Merges the other reader's user into the current one. The constructor reads the local
	 * Reader's user and device ids, so a Reader must exist; this task is only started in dialog
	 * mode.
	 */
	public class AuthenticationOTTMerge extends AsyncTask<Void, Void, MergeUsersService.MergeUsersResponse> {

        public MergeUsersService mergeService;

		public AuthenticationOTTMerge(String ott, int remoteDeviceId) {
			// get service ready
			mergeService = new MergeUsersService(Reader.getInstance().getUserId(), Reader.getInstance().getDeviceId(), remoteDeviceId, ott);
		}




		/**
		 * Any exception is turned into a null response, handled as failure below.
		 */
		@Override
		protected MergeUsersService.MergeUsersResponse doInBackground(Void... arg0) {
			try {
				mergeService.execute();
				return mergeService.getResponse();
			}
			catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * Fails on a null response, a fault, a null status or any status other than "0". Known
		 * fault messages map to localized texts, ERR_UNREASONABLE_REQUEST continues as a success,
		 * any other fault message is shown as received, and a missing message shows a generic
		 * failure.
		 */
		protected void onPostExecute(MergeUsersService.MergeUsersResponse response) {
            if (response == null || response.isFault() || response.getStatus() == null || !response.getStatus().equals("0")) {

                if (response == null) {
                    Log.e(TAG, "fatal error response is null");
                } else {
                    Log.e(TAG, TextHelper.startBuilder("faultCode:").append(response.getFaultCode()).toString());
                    Log.e(TAG, TextHelper.startBuilder("faultString:").append(response.getFaultString()).toString());
                    Log.e(TAG, TextHelper.startBuilder("faultcode:").append(response.getFaultcode()).toString());
                    Log.e(TAG, TextHelper.startBuilder("faultmsg:").append(response.getFaultMessage()).toString());
                    Log.e(TAG, TextHelper.startBuilder("status:").append(response.getStatus()).toString());
                }
                // create dialog with messages over here
                String msg = null;
                if (response != null && response.getFaultMessage() != null && "ERR_WRONG_CREDENTIAL".equalsIgnoreCase(response.getFaultMessage())) {
                    msg = getResources().getString(R.string.ERR_WRONG_CREDENTIAL);
                } else if (response != null && response.getFaultMessage() != null && "ERR_MISSING_PARAM".equalsIgnoreCase(response.getFaultMessage())) {
                    msg = getResources().getString(R.string.ERR_MISSING_PARAM);
                } else if (response != null && response.getFaultMessage() != null && "ERR_DB_FAILURE".equalsIgnoreCase(response.getFaultMessage())) {
                    msg = getResources().getString(R.string.ERR_DB_FAILURE);
                } else if (response != null && response.getFaultMessage() != null && "ERR_REFUSED".equalsIgnoreCase(response.getFaultMessage())) {
                    msg = getResources().getString(R.string.ERR_REFUSED);
                } else if (response != null && response.getFaultMessage() != null && "ERR_REJECTED_OPERATION".equalsIgnoreCase(response.getFaultMessage())) {
                    msg = getResources().getString(R.string.ERR_REJECTED_OPERATION);
                } else if (response != null && response.getFaultMessage() != null && "ERR_CONFLICT_OPERATION".equalsIgnoreCase(response.getFaultMessage())) {
                    msg = getResources().getString(R.string.ERR_CONFLICT_OPERATION);
                } else if (response != null && response.getFaultMessage() != null && "ERR_UNREASONABLE_REQUEST".equalsIgnoreCase(response.getFaultMessage())) {
                    // treated as success

                    onMergeSucceeded(ImportAccountFragment.this);
                    return;


                } else if (response != null && response.getFaultMessage() != null) {
                    msg = response.getFaultMessage();
                    Log.d(TAG, TextHelper.startBuilder("Merge response ").append(response.getFaultMessage()).toString());
                } else {
                    msg = getResources().getString(R.string.generic_service_failure);
                    Log.d(TAG, "Error - no response ");
                }


                // create dialog with messages over here
                new AlertDialog.Builder(activity)
                        .setCancelable(false)
                        .setMessage(msg)
                        .setNegativeButton(R.string.login_btn_error, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (getDialog() != null) {
                                    dismiss();
                                } else {
                                    activity.finish();
                                }
                            }
                        })
                        .setPositiveButton(R.string.login_btn_error_try_again, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // initiate OTT again, so its not nessessary start fragment again
                                AuthenticationServiceHelper.getOTTFromReader(activity, appId, selectedConnection.packageName, ImportAccountFragment.this);
                            }
                        })
                        .create().show();
            } else {
                onMergeSucceeded(ImportAccountFragment.this);

			}

		}


	}


}
