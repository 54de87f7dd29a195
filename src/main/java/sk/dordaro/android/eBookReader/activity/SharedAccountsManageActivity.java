/*
 * Lists the user's linked eshop accounts together with accounts found in installed branded reader
 * apps, and lets the user split a linked account away or import an installed one. Each onResume
 * starts an AsyncTask that fetches the linked accounts from the sharing service and, alongside it,
 * binds to every installed known reader to ask whether it is logged in. Each source writes into
 * its own list of row maps (sharedAccounts, installedAccounts), and whichever finishes calls
 * refreshList, which rebuilds the ListView from both lists in that order. Service bindings are
 * kept in activeConnections until each reader answers or the screen pauses.
 */
package sk.dordaro.android.eBookReader.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.eshopApi.ListSharingService;
import sk.dordaro.android.eBookReader.eshopApi.ListSharingService.ListSharingAccount;
import sk.dordaro.android.eBookReader.eshopApi.ListSharingService.ListSharingResponse;
import sk.dordaro.android.eBookReader.eshopApi.SplitUsersService;
import sk.dordaro.android.eBookReader.eshopApi.SplitUsersService.SplitUsersResponse;
import sk.dordaro.android.eBookReader.upgradebrand.ImportEbook;
import sk.dordaro.android.eBookReader.upgradebrand.ImportImageBook;
import sk.dordaro.android.eBookReader.upgradebrand.ImportReaderSettings;
import sk.dordaro.android.eBookReader.upgradebrand.UpgradeServiceClientHandler;
import sk.dordaro.android.eBookReader.upgradebrand.UpgradeServiceConnection;

import unnamed.TextHelper;

public class SharedAccountsManageActivity extends AbstractActivity {

    /**
     * Tag for every Log call made by this screen's tasks.
     */
    public static final String LOGTAG = "eBookReader";

    /**
     * Intent extra; when true, onCreate opens the import dialog with no package preselected.
     */
    public static final String INTENT_ARG_RUN_IMPORT_ACCOUNT = "run_import_account";

    /**
     * Intent extra; when true, back navigation starts InitActivity and closes this screen instead
     * of the default back behaviour.
     */
    public static final String INTENT_ARG_BACK_TO_INIT = "on_return_goto_init";

    /**
     * Maps an eshop id, as returned by ListSharingAccount.getEshopId, to the icon shown in its
     * row; ids 2 and 9 share one icon, and an id with no entry leaves the row without a "drawable"
     * value.
     */
    public static final Map<Integer, Integer> eshopImageMapping = new HashMap<Integer, Integer>();
    static {
        eshopImageMapping.put(4, R.drawable.eshop_icon_ebux);
        eshopImageMapping.put(5, R.drawable.eshop_icon_ibux);
        eshopImageMapping.put(1, R.drawable.eshop_icon_rajknihcz);
        eshopImageMapping.put(8, R.drawable.eshop_icon_rajknihsk);
        eshopImageMapping.put(2, R.drawable.eshop_icon_samsung);
        eshopImageMapping.put(9, R.drawable.eshop_icon_samsung);
        eshopImageMapping.put(3, R.drawable.eshop_icon_vodafone);
        eshopImageMapping.put(11, R.drawable.eshop_icon_arara);
        eshopImageMapping.put(12, R.drawable.eshop_icon_orange);
        eshopImageMapping.put(6, R.drawable.eshop_icon_neoluxor);
    }
    
    /**
     * Number of known reader apps found installed in the current detection pass; compared with
     * responseCount to tell when every detected reader has answered.
     */
    public int detectedCount = 0;
    /**
     * Readers that have answered in the current pass, logged in or not.
     */
    public int responseCount = 0;

    public ListView accountList;

    /**
     * Row maps for linked accounts, type "0", filled by ListMergedAccounts; the first row carries
     * the section header in its "separator" key.
     */
    public List<Map<String, String>> sharedAccounts = new ArrayList<Map<String,String>>();
    /**
     * Row maps for accounts of installed readers, type "1", filled by the detection callbacks and
     * cleared at the start of each pass.
     */
    public List<Map<String, String>> installedAccounts = new ArrayList<Map<String,String>>();	// platform accounts
    /**
     * Set false when a listing starts and true once sharedAccounts holds the new result.
     */
    public boolean listReady;
    /**
     * Set true once every detected reader has answered in a pass.
     */
    public boolean mergeReady;

    /**
     * Incremented at the start of each detection pass; callbacks compare it with the pass they
     * were created in, so answers from an earlier pass are dropped.
     */
    private int detectionPass = 0;
    /**
     * Bindings of the current pass still waiting for an answer, keyed by package name; an entry is
     * removed and unbound when its reader answers, and onPause unbinds and clears whatever is
     * left.
     */
    private Map<String, UpgradeServiceConnection> activeConnections;

    /**
     * Shows the dialog for adding a new linked account.
     */
    public void addAccount(View v) {
        FragmentManager fm = getSupportFragmentManager();
        SharedAccountsAddFragment dialogFragment = new SharedAccountsAddFragment();
        dialogFragment.show(fm, null);
    }

    /**
     * Goes through onBackPressed so the INTENT_ARG_BACK_TO_INIT rule also applies to this button.
     */
    public void cancelAdding(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Checking for extras first keeps an intent without extras on the default back path.
        if (getIntent().getExtras() != null
                && getIntent().getExtras().getBoolean(INTENT_ARG_BACK_TO_INIT, false)) {
                startActivity(new Intent(SharedAccountsManageActivity.this,
                        InitActivity.class));
                finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Inflates the layout and, when the intent asks for it, opens the import dialog at once; the
     * account list itself is loaded in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sharedaccounts_manage);
        accountList = (ListView) findViewById(R.id.managesharedaccounts_list);
        if (getIntent().getExtras() != null
                && getIntent().getExtras().getBoolean(INTENT_ARG_RUN_IMPORT_ACCOUNT, false)) {
            importAccount(null);
        }
    }

    /**
     * Reloads both account sources every time the screen returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateSharedAccountsList();
    }

    /**
     * Unbinds every reader binding still pending, so no connection outlives the visible screen;
     * callbacks that arrive afterwards find no entry in the shared map and neither unbind nor
     * request again.
     */
    @Override
    public void onPause() {
        if (activeConnections != null) {
            for (UpgradeServiceConnection connection : activeConnections.values()) {
                unbindService(connection);
            }
            activeConnections.clear();
        }
        super.onPause();
    }

    /**
     * The two steps run side by side: execute returns once the request has moved to the
     * background, and detection only starts bindings, so either source may finish first.
     */
    public void updateSharedAccountsList() {
        // list the linked accounts and detect installed accounts
        // (this is done at onResume as these may change
        // anytime)
        new ListMergedAccounts(this).execute();
        detectInstalledApps();
    }

    /**
     * Called after either source completes, so the view may first show one section and be rebuilt
     * when the other arrives; a new adapter is set on each call.
     */
    private void updateList() {
        // The linked accounts come first, then the accounts of the installed branded readers.
        List<Map<String, String>> fullList = new ArrayList<Map<String,String>>(sharedAccounts.size() + installedAccounts.size());
        
        fullList.addAll(sharedAccounts);
        fullList.addAll(installedAccounts);

        // Binds "nickName" to the text view and "drawable" to the image; SimpleAdapter parses the
        // drawable string back into a resource id, and ListAdapter adds the header handling.
        SimpleAdapter adapter = new ListAdapter(this, fullList,
                R.layout.sharedaccounts_list_accounts_item,
                new String[] { "nickName", "drawable" },
                new int[] { R.id.import_account_list_item_text,
                        R.id.import_account_list_item_image });
        accountList.setAdapter(adapter);
        accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, View view,
                    int position, long id) {
                // The row is read through the adapter, so position indexes the combined list:
                // linked accounts first, then installed ones. Only type "0" rows get a split
                // confirmation; a type "1" row opens the import dialog directly with that reader's
                // package.
                final Map<String, String> item = (Map<String, String>) adapter.getItem(position);
                // check if type is shared account (0) or a 
                // platform account (1)
                if (item.get("type").equals("0")) {
                    // shared account
                    AlertDialog.Builder b = new AlertDialog.Builder(
                            SharedAccountsManageActivity.this);
                    b.setIcon(android.R.drawable.ic_dialog_alert);
                    b.setTitle(R.string.shared_account_split_title);
                    String key = getString(R.string.shared_account_split_message);

                    // The split message string fetched above is the format pattern, with the
                    // eshop name and the nickname as its arguments.
                    b.setMessage(String.format(key, item.get("eshopName"),
                            item.get("nickName")));
                    b.setPositiveButton(R.string.shared_account_split_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                    // eshopId was stored with Integer.toString, so it parses back
                                    // to the same id; the split request then runs as a background
                                    // task.
                                    int eshopId = Integer
                                            .valueOf(item.get("eshopId"));
                                    String nickName = item.get("nickName");

                                    new SplitAccount(eshopId, nickName)
                                            .execute();
                            }
                        }
                    );
                    b.setNegativeButton(R.string.shared_account_split_no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                    );
                    b.create().show();
                } else if (item.get("type").equals("1")) {
                    // platform account
                    importAccount(item.get("packageName"));
                }
            }
        });
    }


    /**
     * Shows each row's "separator" value as a header above the row; the header view is hidden when
     * the key is absent, which matters because a recycled view may still show the header of an
     * earlier row.
     */
    public class ListAdapter extends SimpleAdapter {
        /**
         * The same list passed to SimpleAdapter, kept so getView can read the separator of the row
         * at a position.
         */
        public List<? extends Map<String, String>> items;

        public ListAdapter(Context context,
                List<? extends Map<String, String>> data, int resource,
                String[] from, int[] to) {
            super(context, data, resource, from, to);
            items = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            String separator = items.get(position).get("separator");
            View separatorView = view.findViewById(R.id.import_account_list_item_separator);
            if (separator == null) {
                separatorView.setVisibility(View.GONE);
            } else {
                separatorView.setVisibility(View.VISIBLE);
                ((TextView) separatorView).setText(separator);
            }
            return view;
        }

    }

    /**
     * Starts a detection pass: binds to each known reader package that is installed and, once
     * bound, asks it for its login state. Each answer unbinds its connection, and a logged-in
     * reader adds a type "1" row. When answers equal detections, the list is rebuilt. For example,
     * with three readers installed and two logged in, detectedCount becomes 3, the third answer
     * makes responseCount 3, and the list gets two installed rows.
     */
    private void detectInstalledApps() {
        final Map<String, UpgradeServiceConnection> connections = new HashMap<String, UpgradeServiceConnection>();
        activeConnections = connections;
        // Captured by the callbacks below; a later pass increments detectionPass, so older answers
        // fail the check and only release their binding.
        final int pass = ++detectionPass;

        // Counters restart for each pass; answers from older passes return before touching them.
        detectedCount = 0;
        responseCount = 0;

        // Only the reader-info and connection callbacks do work here; the settings and library
        // callbacks are left empty.
        Messenger messenger = new Messenger(new UpgradeServiceClientHandler(new UpgradeServiceClientHandler.UpgradeServiceResponse() {
            @Override
            public void onReaderSettingsReceived(String packageName, ImportReaderSettings settings) {}

            @Override
            public void onReaderLibraryImageBooksReceived(String packageName, ArrayList<ImportImageBook> books) {}

            @Override
            public void onReaderLibraryEBooksReceived(String packageName, ArrayList<ImportEbook> books) {}

            @Override
            public void onReaderInfoReceived(String packageName, boolean isLoggedIn, String accountName,
                                             String deviceNickname, boolean isDeviceActivated) {
                // Removing before the pass check means a stale binding is still released; null
                // means onPause already unbound and cleared it.
                UpgradeServiceConnection connection = connections.remove(packageName);
                if (connection != null) {
                    unbindService(connection);
                }
                if (pass != detectionPass) {
                    return;
                }
                // Counted whether or not the reader is logged in, so a logged-out reader still
                // lets the pass complete.
                responseCount++;
		  
                if (isLoggedIn) {
                    Map<String, String> listItem = new HashMap<String, String>();
                    // The first installed row of the pass carries the section header.
                    if (installedAccounts.size() == 0) {
                        listItem.put("separator", getString(R.string.shared_account_mayautoadd));
                    }
    
                    listItem.put("type", "1");
                    listItem.put("nickName", accountName);
                    listItem.put("packageName", packageName);
    
                    // KNOWN_PACKAGE_NAMES and APP_ICONS are read by the same index, so the icon
                    // taken is the one at the position of the matching package name.
                    for (int i = 0; i < ImportAccountFragment.KNOWN_PACKAGE_NAMES.length; i++) {
                        if (ImportAccountFragment.KNOWN_PACKAGE_NAMES[i].equals(packageName)) {
                            listItem.put("drawable", Integer.toString(ImportAccountFragment.APP_ICONS[i]));
                            break;
                        }
                    }
    
                    installedAccounts.add(listItem);
                }
		  
                // The rebuild happens when the last detected reader of this pass has answered.
                if (detectedCount == responseCount) {                    
                    mergeReady = true;
                    refreshList(SharedAccountsManageActivity.this);                    
                }                
            }

            // Uses get, not remove, because the entry must stay for onReaderInfoReceived to unbind
            // it.
            @Override
            public void serviceConnected(String packageName) {
                // the service connected, so we may request details
                UpgradeServiceConnection upgrConnection = connections.get(packageName);
                // request info, unless the screen paused and unbound it meanwhile
                if (upgrConnection != null) {
                    upgrConnection.getReaderInfo();
                }
            }
		}));

        // Cleared after the Messenger is built but before any binding starts, so each pass begins
        // with no installed rows.
        installedAccounts.clear();
        
        // Only packages reported installed are counted and bound; with none installed,
        // detectedCount stays 0 and no answer arrives to trigger a rebuild from this side.
        for (String pkgName : ImportAccountFragment.KNOWN_PACKAGE_NAMES) {
            if (UpgradeServiceConnection.detectInstalled(this, pkgName)) {
                detectedCount++;
                connections.put(pkgName, UpgradeServiceConnection.connectToBrandedReader(this, pkgName, messenger));
            }
        }        
    }

    /**
     * The first argument is true exactly when no package is given, as from onCreate; a row click
     * passes the reader's package instead.
     */
    public void importAccount(String packageName) {
        FragmentManager fm = getSupportFragmentManager();
        ImportAccountFragment dialogFragment = ImportAccountFragment.createImportAccountFragment(packageName == null, packageName);
        dialogFragment.show(fm, null);
    }

    /**
     * Asks the server to split the linked account identified by eshop id and nickname from the
     * current user and device, behind a non-cancelable progress dialog; on success the list is
     * reloaded, on failure an alert is shown.
     */
    public class SplitAccount extends AsyncTask<Void, Void, SplitUsersResponse> {
        
        public ProgressDialog progressDialog;
        public SplitUsersService splitService;

        public SplitAccount(int eshopId, String nickName) {
            // User and device ids are read when the task is created, not when it runs.
            splitService = new SplitUsersService(Reader.getInstance().getUserId(), Reader.getInstance().getDeviceId(), eshopId, nickName);
        }

        /**
         * Any exception from the request becomes a null result, which onPostExecute reports as a
         * failure.
         */
        public SplitUsersResponse runRequest() {
            SplitUsersResponse response;
            try {
                splitService.execute();
                response = splitService.getResponse();
            }
            catch (Exception e){
                e.printStackTrace();
                return null;
            }

            return response;
        }

        @Override
        public SplitUsersResponse doInBackground(Void... params) {
            return runRequest();
        }

        @Override
        public void onPreExecute(){
            progressDialog = new ProgressDialog(SharedAccountsManageActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.login_checking));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        public void onPostExecute(SplitUsersResponse response){
            progressDialog.dismiss();
            // A split counts as successful only when a response exists, is not a fault and has
            // status "0"; anything else takes the error path.
            if (response == null || response.isFault() || response.getStatus() == null
                || !response.getStatus().equals("0")){
                if (response == null){
                    Log.e(LOGTAG, "fatal error response is null");
                }
                else {
                    Log.e(LOGTAG, TextHelper.startBuilder("faultCode:").append(response.getFaultCode()).toString());
                    Log.e(LOGTAG,"faultString:"+response.getFaultString());
                    Log.e(LOGTAG,"faultcode:"+response.getFaultcode());
                    Log.e(LOGTAG,"faultmsg:"+response.getFaultMessage());
                    Log.e(LOGTAG, "status:" + response.getStatus());
                }
                // Fault messages are compared ignoring case; each known code picks its own text,
                // and ERR_UNREASONABLE_REQUEST reloads the list instead of choosing a text.
                String alertMessage = null;
                if (response != null && response.getFaultMessage() != null &&
                    "ERR_MISSING_PARAM".equalsIgnoreCase(response.getFaultMessage())) {
                    // error - service parameters missing
                    alertMessage = getResources().getString(R.string.ERR_MISSING_PARAM);
                } else if (response != null && response.getFaultMessage() != null &&
                    "ERR_DB_FAILURE".equalsIgnoreCase(response.getFaultMessage())) {
                    // error - service database failure
                    alertMessage = getResources().getString(R.string.ERR_DB_FAILURE);
                } else if (response != null && response.getFaultMessage() != null &&
                    "ERR_REFUSED".equalsIgnoreCase(response.getFaultMessage())) {
                    // service not allowed
                    alertMessage = getResources().getString(R.string.ERR_REFUSED);
                } else if (response != null && response.getFaultMessage() != null &&
                    "ERR_UNREASONABLE_REQUEST".equalsIgnoreCase(response.getFaultMessage())) {
                    updateSharedAccountsList();
                } else if (response != null && response.getFaultMessage() != null) {
                    // any other error
                    alertMessage = getResources().getString(R.string.generic_service_failure);
                    Log.d(LOGTAG, TextHelper.startBuilder("Merge response ").append(response.getFaultMessage()).toString());
                }
                AlertDialog.Builder b = new AlertDialog.Builder(SharedAccountsManageActivity.this);
                b.setMessage(alertMessage);
                b.setCancelable(false);

                b.setPositiveButton(R.string.login_btn_error, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        dialog.dismiss();
                    }
                });

                b.create().show();
            }
            else {
                updateSharedAccountsList();
            }
        }
    }

    /**
     * Fetches the linked accounts for the current user and device in the background behind a
     * non-cancelable progress dialog, then turns each account into a type "0" row. Any failure
     * shows an alert whose button closes the screen.
     */
    public class ListMergedAccounts extends AsyncTask<Void, Void, ListSharingResponse> {			
        public ListSharingService sharingService = null;
        public ProgressDialog progressDialog;
        public Context context;

        public ListMergedAccounts(Context context) {
            this.context = context;
            sharingService = new ListSharingService(SharedAccountsManageActivity.this.getReader().getUserId(), 
                SharedAccountsManageActivity.this.getReader().getDeviceId());
        }

        /**
         * A ConnectException yields a response carrying ERR_LOCAL_CONNECTION, which the error
         * branch maps to the connection-error text; any other exception yields null, which falls
         * to the generic text.
         */
        public ListSharingResponse runRequest() {
            ListSharingResponse merged = null;            
            try {
              sharingService.execute();
              merged = sharingService.getResponse();
            } catch (ConnectException e) {
              e.printStackTrace();
              merged = new ListSharingResponse();
              merged.setFaultMessage("ERR_LOCAL_CONNECTION");
            } catch (Exception e) {
              e.printStackTrace();
              return null;
            }

            return merged;
        }

        @Override
        public ListSharingResponse doInBackground(Void... params) {
            return runRequest();
        }

        @Override
        public void onPreExecute(){
            // Emptied before the request so rows of an earlier listing are not kept if this one
            // fails.
            listReady = false;
            sharedAccounts.clear();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getResources().getString(R.string.login_checking));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public void onPostExecute(ListSharingResponse response) {                
            if (progressDialog != null) {
                progressDialog.dismiss();
            }                

            if (response == null || response.isFault()) {
                if (response == null) {
                    Log.e(LOGTAG, "fatal error listSharingService response is null");
                }
                else {
                    // On ERR_REFUSED the reader's last ping is set to a fixed early date and the
                    // fault text is stored as the account status, before the alert is shown.
                    if ("ERR_REFUSED".equalsIgnoreCase(response.getFaultMessage())) {
                        // service not allowed
                        SharedAccountsManageActivity.this.getReader().setLastPing(new GregorianCalendar(1970, 0, 01, 10, 00, 00).getTime());
                        SharedAccountsManageActivity.this.getReader().setAccountStatus(response.getFaultMessage());
                    }
                    Log.e(LOGTAG, 
                        TextHelper.startBuilder("faultCode:").append(response.getFaultCode()).toString());
                    Log.e(LOGTAG,"faultString:"+response.getFaultString());
                    Log.e(LOGTAG,"faultcode:"+response.getFaultcode());
                    Log.e(LOGTAG,"faultmsg:"+response.getFaultMessage());
                    Log.e(LOGTAG, "status:" + response.getStatus());

                }
                AlertDialog.Builder b;
                String alertMessage = null;
                // Picks the alert text by fault message ignoring case; ERR_REFUSED maps to a
                // different text here than in SplitAccount, and a null response or unknown code
                // gets the generic text.
                if (response != null && response.getFaultMessage() != null &&
                    "ERR_MISSING_PARAM".equalsIgnoreCase(response.getFaultMessage())) {
                    // error - service parameters missing
                    alertMessage = getResources().getString(R.string.ERR_MISSING_PARAM);
                } else if (response != null && response.getFaultMessage() != null &&
                    "ERR_REFUSED".equalsIgnoreCase(response.getFaultMessage())) {
                    // service not allowed
                    alertMessage = getResources().getString(R.string.ERR_REFUSED_INSERT_SN);
                } else if (response != null && response.getFaultMessage() != null &&
                    "ERR_DB_FAILURE".equalsIgnoreCase(response.getFaultMessage())) {
                    // error - service database failure
                    alertMessage = getResources().getString(R.string.ERR_DB_FAILURE);
                } else if (response != null && response.getFaultMessage() != null &&
                    "ERR_LOCAL_CONNECTION".equalsIgnoreCase(response.getFaultMessage())) {
                    // unable to connect to the server
                    alertMessage = getResources().getString(R.string.login_connection_error);
                }else {
                    // any other error
                    alertMessage = getResources().getString(R.string.generic_service_failure);
                }
                b = new AlertDialog.Builder(SharedAccountsManageActivity.this);
                b.setMessage(alertMessage);
                b.setCancelable(false);

                b.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                        int which) {
                                dialog.dismiss();

                                // Dismissing the alert also closes the screen, whatever the
                                // failure was.
                                SharedAccountsManageActivity.this.finish();
                            }
                        });

                b.create().show();
            }
            else {
                // Cleared again here so the result always replaces the list's contents.
                sharedAccounts.clear();                    		        
                List<Map<String, String>> listItems = sharedAccounts;

                for (ListSharingAccount acc : response.getSharingAccounts()) {                   
                    Map<String, String> listItem = new HashMap<String, String>();
                    // sharedAccounts and listItems are the same list, so only the first account
                    // row sees size 0 and gets the section header.
                    if (sharedAccounts.size() == 0) {
                        listItem.put("separator", getString(R.string.shared_account_current_accounts));
                    }                        
                    listItem.put("type", "0");
                    listItem.put("eshopId", Integer.toString(acc.getEshopId()));
                    listItem.put("eshopName", acc.getEshopName());
                    listItem.put("nickName", acc.getNickname());
                    Integer drawable = eshopImageMapping.get(acc.getEshopId());
                    if (drawable != null) {
                        listItem.put("drawable", Integer.toString(drawable));
                    }
                    listItems.add(listItem);
                }

                // Either this point or the last reader answer can trigger the rebuild; whichever
                // comes second produces the full combined list.
                listReady = true;
                // merge
                refreshList(SharedAccountsManageActivity.this);                    
            }
        }
    }
    
    /**
     * Static entry point that rebuilds the given activity's list through its private updateList.
     */
    public static void refreshList(SharedAccountsManageActivity sharedAccountsManageActivity) {
        sharedAccountsManageActivity.updateList();
    }    
}
