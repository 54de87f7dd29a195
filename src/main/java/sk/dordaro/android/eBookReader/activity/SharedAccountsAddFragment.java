/*
 * Lets the user link another e-shop account to the current reader account: it fetches the shops
 * that allow sharing, offers them in a region spinner and a dependent shop spinner, then submits
 * the entered login and password as a merge request. onStart either calls loadEshops, whose
 * background thread calls the sharing-options and e-shop list services and hands the outcome back
 * to the main thread through showErrorRunnable, or goes straight to setEShopRegionSpinner. The
 * spinners fill regionEshopUrls and the placeholder flags that doLogin reads to pick selectedEshop
 * before it starts the MergeUser task. errorMessage is shared by these steps as both the text to
 * show and the failure flag, null meaning success. Closing the dialog asks the hosting activity to
 * refresh its list of linked accounts.
 */
package sk.dordaro.android.eBookReader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.EshopUrl;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.eshopApi.EshopListService;
import sk.dordaro.android.eBookReader.eshopApi.EshopListService.EshopListResponse;
import sk.dordaro.android.eBookReader.eshopApi.MergeUsersService;
import sk.dordaro.android.eBookReader.eshopApi.MergeUsersService.MergeUsersResponse;
import sk.dordaro.android.eBookReader.eshopApi.SharingOptionsService;
import sk.dordaro.android.eBookReader.eshopApi.SharingOptionsService.SharingOptionsResponse;
import sk.dordaro.android.eBookReader.util.Properties;

import unnamed.TextHelper;

public class SharedAccountsAddFragment extends DialogFragment {

    /**
     * Activity saved in onAttach and cleared in onDetach; MergeUser builds its progress and error
     * dialogs on it.
     */
    public Activity attachedActivity = null;

    /**
     * Progress dialog shown while loadEshops runs and closed by showErrorRunnable; MergeUser keeps
     * its own dialog in a field of the same name.
     */
    public ProgressDialog progressDialog = null;
    /**
     * Last values read by doLogin; the merge request itself is built from doLogin's local copies
     * of them.
     */
    public String login = null;
    public String password = null;
    /**
     * Written by the loading thread and read on the main thread; null means the last step
     * succeeded, so each step that succeeds must clear it again.
     */
    public String errorMessage = null;

    public String language = null;

    public static final String LOGTAG = "eBookReader";

    /**
     * Shop the merge request targets; MergeUser's constructor reads its id, so it must be set
     * before that task is created.
     */
    public EshopUrl selectedEshop = null;

    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * the fragment; the loading thread uses it to hand its outcome back.
     */
    public final Handler mainHandler = new Handler();

    /**
     * Shops that allow sharing, as filtered by loadEshops; the region spinner is built from it.
     */
    public List<EshopUrl> allEshopUrls = new ArrayList<>();
    /**
     * Shops of the chosen region, in the same order as the shop spinner once its placeholder has
     * been removed.
     */
    public List<EshopUrl> regionEshopUrls = new ArrayList<>();

    public EditText loginNameField = null;
    public EditText passwordField = null;

    /**
     * Language passed to the e-shop list request.
     */
    public String eshopLanguage = null;

    public Spinner shopSpinner = null;
    public ArrayAdapter<String> shopAdapter = null;
    public Spinner regionSpinner = null;
    public ArrayAdapter<String> regionAdapter = null;

    /**
     * Set by the first touch on the region spinner, which swaps in a list without the leading
     * placeholder.
     */
    public boolean regionAdapterLoaded = false;
    /**
     * Same for the shop spinner; doLogin only trusts the shop spinner position when this is true,
     * and a region change resets it.
     */
    public boolean shopAdapterLoaded = false;

    /**
     * Picks the target shop and starts the merge. With one shop in the region it is taken without
     * looking at the spinner. With several, the spinner position lines up with regionEshopUrls
     * only after the placeholder is gone: for shops [A, B] the list first reads [placeholder, A,
     * B], where position 1 would wrongly give B, so the user is told to choose a shop until the
     * first touch has left [A, B].
     */
    public void doLogin(View view) {
        String loginName = loginNameField.getText().toString();
        String password = passwordField.getText().toString();

        this.login = loginName;
        this.password = password;

        if (regionEshopUrls != null) {
            if (regionEshopUrls.size() == 1) {
                selectedEshop = regionEshopUrls.get(0);
            } else {
                if (!shopAdapterLoaded) {
                    errorMessage = getResources().getString(R.string.eshop_not_selected);
                    new AlertDialog.Builder(getActivity())
                            .setCancelable(false)
                            .setMessage(errorMessage)
                            .setPositiveButton(R.string.login_btn_error,
                                    new AlertDialog.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            errorMessage = null;
                                            dialog.dismiss();
                                        }
                                    }).show();
                    // Leaves the form open so the user can choose a shop and press login again.
                    return;
                }
                selectedEshop = regionEshopUrls.get(shopSpinner.getSelectedItemPosition());
            }
        }

        // On success onPostExecute closes the fragment; on failure the form stays for another try.
        MergeUser merge = new MergeUser(loginName, password);
        merge.execute();
    }

    /**
     * Runs on the main thread once loadEshops ends. It first closes the loading dialog, then fills
     * the spinners when errorMessage is null, or else offers to retry the whole load or to close
     * the fragment.
     */
    public final Runnable showErrorRunnable = new Runnable() {
        public void run() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (errorMessage == null) {
                setEShopRegionSpinner();
                return;
            }
            final Activity activity = getActivity();
            // The fragment may have been detached while the thread ran; without an activity no
            // alert can be built.
            if (activity == null) {
                return;
            }
            new AlertDialog.Builder(activity) .setCancelable(false)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.login_btn_error_try_again,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    errorMessage = null;
                                    dialog.dismiss();
                                    // Retry reruns both service calls from the start with a new
                                    // progress dialog.
                                    loadEshops();
                                }
                            })
                    .setNegativeButton(R.string.login_btn_error,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    errorMessage = null;
                                    // Closes the whole fragment, which also runs the list refresh
                                    // in onDismiss.
                                    dismiss();

                                }
                            })
                    .show();
        }
    };

    /**
     * Shows a progress dialog, then on a separate thread asks the sharing-options service which
     * shops allow sharing and the e-shop list service for all shops, and keeps the shops named by
     * both. Each exit posts showErrorRunnable, except the early returns taken when the fragment is
     * no longer added.
     */
    public void loadEshops() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.login_loading_eshops));
        // Cancelling the progress dialog closes the whole fragment rather than leaving an empty
        // form.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dismiss();
            }
        });
        progressDialog.show();

        Thread authThread = new Thread() {
            @Override
            public void run() {

                // App id sent with the e-shop list request below.
                int appID = LoginActivity.getAppID(getResources());
                TextHelper.startBuilder("android: ").append(Build.MODEL).toString();
                SharingOptionsService sharingOptionsService = new SharingOptionsService(Reader
                        .getInstance().getUserId(), Reader.getInstance().getDeviceId());
                try {
                    // The error text is set before the call and cleared after it, so any of the
                    // three caught exceptions leaves the connection error in place for the check
                    // below.
                    errorMessage = getResources().getString(R.string.login_connection_error);
                    sharingOptionsService.execute();
                    errorMessage = null;
                } catch (IOException e) {
                    Log.e(LOGTAG, "IOException", e);
                } catch (SAXException e) {
                    Log.e(LOGTAG, "SAXException", e);
                } catch (ParserConfigurationException e) {
                    Log.e(LOGTAG, "ParserConfigurationException", e);
                }
                if (errorMessage != null) {
                    mainHandler.post(showErrorRunnable);
                    return;
                }

                SharingOptionsResponse sharingOptionsResponse = sharingOptionsService.getResponse();
                // A reply counts as success only if it exists, is not a fault and has status "0";
                // anything else is turned into a message from its fault text.
                if (sharingOptionsResponse == null || sharingOptionsResponse.isFault() || sharingOptionsResponse.getStatus() == null || !sharingOptionsResponse.getStatus()
                        .equals("0")) {

                    if (sharingOptionsResponse == null) {
                        Log.e(LOGTAG, "fatal error response is null");
                    } else {
                        Log.e(LOGTAG, TextHelper.startBuilder("faultCode:").append(sharingOptionsResponse.getFaultCode()).toString());

                        Log.e(LOGTAG, "faultString:" + sharingOptionsResponse.getFaultString());
                        Log.e(LOGTAG, "faultcode:" + sharingOptionsResponse.getFaultcode());
                        Log.e(LOGTAG, "faultmsg:" + sharingOptionsResponse.getFaultMessage());
                        Log.e(LOGTAG, "status:" + sharingOptionsResponse.getStatus());
                    }

                    // getResources needs the fragment attached, so a dialog closed in the meantime
                    // ends the thread here without an alert.
                    if (!isAdded()) {
                        return;
                    }
                    // Fault texts are compared ignoring case; an unknown text or a null reply gets
                    // the generic failure message.
                    if ((sharingOptionsResponse != null)
                            && sharingOptionsResponse.getFaultMessage() != null
                            && "ERR_MISSING_PARAM"
                            .equalsIgnoreCase(sharingOptionsResponse.getFaultMessage())) {
                        errorMessage = getResources().getString(R.string.ERR_MISSING_PARAM);
                    } else if ((sharingOptionsResponse != null)
                            && sharingOptionsResponse.getFaultMessage() != null
                            && "ERR_REFUSED".equalsIgnoreCase(sharingOptionsResponse.getFaultMessage())) {
                        errorMessage = getResources().getString(R.string.ERR_REFUSED_INSERT_SN);
                    } else if ((sharingOptionsResponse != null)
                            && sharingOptionsResponse.getFaultMessage() != null
                            && "ERR_DB_FAILURE".equalsIgnoreCase(sharingOptionsResponse.getFaultMessage())) {
                        errorMessage = getResources().getString(R.string.ERR_DB_FAILURE);
                    } else {
                        errorMessage = getResources().getString(R.string.generic_service_failure);
                    }

                }
                if (errorMessage != null) {
                    mainHandler.post(showErrorRunnable);
                    return;
                }
                EshopListService eshopListService = new EshopListService(appID, eshopLanguage);
                if (!isAdded()) {
                    return;
                }
                try {
                    // Same set-then-clear pattern as for the sharing-options call.
                    errorMessage = getResources().getString(R.string.login_connection_error);
                    eshopListService.execute();
                    errorMessage = null;
                } catch (IOException e) {
                    Log.e(LOGTAG, "IOException", e);
                } catch (SAXException e) {
                    Log.e(LOGTAG, "SAXException", e);
                } catch (ParserConfigurationException e) {
                    Log.e(LOGTAG, "ParserConfigurationException", e);
                }
                if (errorMessage != null) {
                    mainHandler.post(showErrorRunnable);
                    return;
                }

                EshopListResponse response = eshopListService.getResponse();
                // Same success test and fault mapping as for the sharing-options reply.
                if (response == null || response.isFault() || response.getStatus() == null || !response.getStatus().equals("0")) {
                    if (response == null) {
                        Log.e(LOGTAG, "fatal error response is null");
                    } else {
                        Log.e(LOGTAG, TextHelper.startBuilder("faultCode:").append(response.getFaultCode()).toString());

                        Log.e(LOGTAG, "faultString:" + response.getFaultString());
                        Log.e(LOGTAG, "faultcode:" + response.getFaultcode());
                        Log.e(LOGTAG, "faultmsg:" + response.getFaultMessage());
                        Log.e(LOGTAG, "status:" + response.getStatus());
                    }
                    if (!isAdded()) {
                        return;
                    }
                    if ((response != null) && response.getFaultMessage() != null
                            && "ERR_MISSING_PARAM".equalsIgnoreCase(response.getFaultMessage())) {
                        errorMessage = getResources().getString(R.string.ERR_MISSING_PARAM);
                    } else if ((response != null) && response.getFaultMessage() != null
                            && "ERR_REFUSED".equalsIgnoreCase(response.getFaultMessage())) {
                        errorMessage = getResources().getString(R.string.ERR_REFUSED_INSERT_SN);
                    } else if ((response != null) && response.getFaultMessage() != null
                            && "ERR_DB_FAILURE".equalsIgnoreCase(response.getFaultMessage())) {
                        errorMessage = getResources().getString(R.string.ERR_DB_FAILURE);
                    } else {
                        errorMessage = getResources().getString(R.string.generic_service_failure);
                    }
                } else {
                    if (response != null) {
                        // An empty shop list is reported as a generic failure instead of leaving
                        // empty spinners.
                        if (response.getEshopUrls().size() > 0) {
                            // keep only the e-shops that sharing is allowed for
                            List<Integer> eshopIds = sharingOptionsResponse.getEshopIds();
                            // Keeps the service order of shops: allowed ids [3, 7] and shops with
                            // ids 7, 5, 3 give the shops 7 and 3.
                            List<EshopUrl> eshopUrls = new ArrayList<>();
                            for (EshopUrl eshopUrl : response.getEshopUrls()) {
                                if (eshopIds.contains(eshopUrl.getEshopId())) {
                                    eshopUrls.add(eshopUrl);
                                }
                            }
                            // Replaced as a whole on this thread; the main thread reads it only
                            // after the post below, in setEShopRegionSpinner.
                            allEshopUrls = eshopUrls;
                        } else {
                            if (!isAdded()) {
                                return;
                            }
                            errorMessage = getResources().getString(R.string.generic_service_failure);
                        }
                    }
                }
                // Posted on both outcomes: with errorMessage null the runnable builds the
                // spinners, otherwise it shows the alert.
                mainHandler.post(showErrorRunnable);
            }
        };

        authThread.start();
    }

    /**
     * Sends the merge request off the main thread while a non-cancellable progress dialog covers
     * the form. Success, or the one fault handled like success, closes the fragment; any other
     * failure shows an alert and keeps the form open for another attempt.
     */
    public class MergeUser extends AsyncTask<Void, Void, MergeUsersResponse> {

        public MergeUsersService mergeUsersService;
        /**
         * Separate from the fragment's field of the same name, which holds the shop loading
         * dialog.
         */
        public ProgressDialog progressDialog;

        public MergeUser(String loginName, String password) {
            // Reads selectedEshop, which doLogin sets before creating the task.
            this.mergeUsersService = new MergeUsersService(Reader.getInstance().getUserId(), Reader.getInstance().getDeviceId(), selectedEshop.getEshopId(), loginName, password);
        }

        @Override
        public void onPreExecute() {
            // Built on the activity saved in onAttach.
            progressDialog = new ProgressDialog(attachedActivity);
            progressDialog.setMessage(getResources().getString(R.string.login_checking));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public MergeUsersResponse doInBackground(Void... args) {
            return executeMergeRequest();
        }

        /**
         * Any exception from the service is printed and becomes a null reply, which onPostExecute
         * reports as a generic failure.
         */
        public MergeUsersResponse executeMergeRequest() {
            MergeUsersResponse response = null;
            try {
                mergeUsersService.execute();
                response = mergeUsersService.getResponse();
            } catch (Exception e)  {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        public void onPostExecute(MergeUsersResponse response) {
            // Closed before the isAdded check so it does not stay on screen when the fragment is
            // gone.
            progressDialog.dismiss();
            if (!isAdded()) {
                return;
            }
            // Same success test as in loadEshops; this mapping adds credential, rejection and
            // conflict cases, and a fault text matching none of them gets the generic message with
            // the text logged.
            if ((response == null) || response.isFault() || response.getStatus() == null || !response.getStatus().equals("0")) {
                if (response == null) {
                    Log.e(LOGTAG, "fatal error response is null");
                } else {
                    Log.e(LOGTAG, TextHelper.startBuilder("faultCode:").append(response.getFaultCode()).toString());

                    Log.e(LOGTAG, "faultString:" + response.getFaultString());
                    Log.e(LOGTAG, "faultcode:" + response.getFaultcode());
                    Log.e(LOGTAG, "faultmsg:" + response.getFaultMessage());
                    Log.e(LOGTAG, "status:" + response.getStatus());
                }
                if ((response != null) && response.getFaultMessage() != null && "ERR_WRONG_CREDENTIAL".equalsIgnoreCase(response.getFaultMessage())) {
                    errorMessage = getResources().getString(R.string.ERR_WRONG_CREDENTIAL);
                } else if ((response != null) && response.getFaultMessage() != null && "ERR_MISSING_PARAM".equalsIgnoreCase(response.getFaultMessage())) {
                    errorMessage = getResources().getString(R.string.ERR_MISSING_PARAM);
                } else if ((response != null) && response.getFaultMessage() != null && "ERR_DB_FAILURE".equalsIgnoreCase(response.getFaultMessage())) {
                    errorMessage = getResources().getString(R.string.ERR_DB_FAILURE);
                } else if ((response != null) && response.getFaultMessage() != null && "ERR_REFUSED".equalsIgnoreCase(response.getFaultMessage())) {
                    errorMessage = getResources().getString(R.string.ERR_REFUSED);
                } else if ((response != null) && response.getFaultMessage() != null && "ERR_REJECTED_OPERATION".equalsIgnoreCase(response.getFaultMessage())) {
                    errorMessage = getResources().getString(R.string.ERR_REJECTED_OPERATION);
                } else if ((response != null) && response.getFaultMessage() != null && "ERR_UNREASONABLE_REQUEST".equalsIgnoreCase(response.getFaultMessage())) {
                    // this fault closes the dialog like a success
                    dismiss();
                    return;
                } else if ((response != null) && response.getFaultMessage() != null && "ERR_CONFLICT_OPERATION".equalsIgnoreCase(response.getFaultMessage())) {
                    errorMessage = getResources().getString(R.string.ERR_CONFLICT_OPERATION);
                } else if ((response != null) && response.getFaultMessage() != null) {
                    errorMessage = getResources().getString(R.string.generic_service_failure);
                    Log.d(LOGTAG, TextHelper.startBuilder("Merge response ").append(response.getFaultMessage()).toString());
                } else {
                    errorMessage = getResources().getString(R.string.generic_service_failure);
                    Log.d(LOGTAG, "Error - no response ");

                }
                // Only an acknowledge button: the fields keep what was typed so the user can
                // correct it and press login again.
                new AlertDialog.Builder(attachedActivity) .setCancelable(false).setMessage(errorMessage).setPositiveButton(R.string.login_btn_error, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
            } else {
                // Success closes the fragment, and onDismiss refreshes the host's account list.
                dismiss();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.attachedActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle takes effect only when called before the dialog is created, as it is here.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views looked up below from this layout are the ones the other methods work with.
        View view = inflater.inflate(R.layout.sharedaccounts_add, container);

        getDialog().setTitle("");

        setStyle(STYLE_NO_FRAME, 0);

        getResources().getDisplayMetrics();

        final Button btn = (Button) view.findViewById(R.id.login_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                doLogin(view);
            }
        });
        loginNameField = (EditText) view.findViewById(R.id.login_name);
        passwordField = (EditText) view.findViewById(R.id.login_password);
        // The keyboard's done action on the password submits like the login button; other actions
        // fall through to default handling.
        passwordField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    doLogin(passwordField);
                    return true;
                }
                return false;
            }
        });
        shopSpinner = (Spinner) view.findViewById(R.id.shop_select);
        regionSpinner = (Spinner) view.findViewById(R.id.region_select);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so the fragment keeps no reference to an activity it has left.
        this.attachedActivity = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        FragmentActivity activity = this.getActivity();
        if (activity != null && activity instanceof SharedAccountsManageActivity) {
            ((SharedAccountsManageActivity) activity).updateSharedAccountsList();
        } else if (activity != null && activity instanceof SettingsActivity) {
            ((SettingsActivity) activity).updateMergedAccountList();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs on each start, so returning to the dialog reloads the shops. When the
        // isArchos property is "true" and the model is one of the two named ones, the service
        // calls are skipped and the spinners come from whatever allEshopUrls holds; while it is
        // empty that call changes nothing.
        String isArchos = Properties.getProperty("isArchos");

        if ("true".equals(isArchos) && ("A7EB-WK".equals(Build.MODEL) || "AN8G2-WK".equals(Build.MODEL))) {
            setEShopRegionSpinner();
        } else {
            loadEshops();
        }
    }

    /**
     * Builds the region spinner from the distinct region codes of allEshopUrls and ties the region
     * choice to the shop spinner. Does nothing when the fragment is detached or no shops were
     * loaded.
     */
    public void setEShopRegionSpinner() {
        FragmentActivity activity = this.getActivity();
        if (activity == null) {
            return;
        }
        if (allEshopUrls.size() > 0) {
            // LinkedHashSet drops repeats and keeps first-seen order: shops in regions SK, CZ, SK
            // give the codes SK, CZ and the list [placeholder, SK, CZ].
            final Set<String> regionCodes = new LinkedHashSet<>();

            for (EshopUrl eshopUrl : allEshopUrls) {
                regionCodes.add(eshopUrl.getRegionCode());
            }
            String[] regions = new String[regionCodes.size() + 1];
            regions[0] = getString(R.string.region_select_empty);
            String[] array = regionCodes.toArray(new String[regionCodes.size()]);
            for (int i = 1; i <= array.length; ++i) {
                regions[i] = array[i-1];
            }
            regionAdapter = new ArrayAdapter<>(this.getActivity(), R.layout.n_add_acount_dialog_spinner_item, regions);
            regionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            regionSpinner.setAdapter(regionAdapter);
            // Returning false lets the spinner still handle the touch, so the first tap both
            // removes the placeholder and opens the list.
            regionSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // on first touch, drop the placeholder entry from the list
                    if (!regionAdapterLoaded) {
                        String[] regions = new String[regionCodes.size()];
                        String[] array = regionCodes.toArray(new String[regionCodes.size()]);
                        for (int i = 0; i < array.length; ++i) {
                            regions[i] = array[i];
                        }
                        regionAdapter = new ArrayAdapter<>(getActivity(), R.layout.n_add_acount_dialog_spinner_item, regions);
                        regionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        regionSpinner.setAdapter(regionAdapter);
                        regionAdapterLoaded = true;
                    }
                    return false;
                }
            });

            regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    // A selection whose text matches no region code, such as the placeholder,
                    // leaves regionEshopUrls empty, and setEshopEshopSpinner then disables the
                    // shop spinner.
                    String regionCode = (String) adapterView.getItemAtPosition(position);
                    regionEshopUrls = new ArrayList<>();
                    for (EshopUrl eshopUrl : allEshopUrls) {
                        if (eshopUrl.getRegionCode().equals(regionCode)) {
                            regionEshopUrls.add(eshopUrl);
                        }
                    }
                    // A new region gets a new shop list with its own placeholder, so the shop must
                    // be chosen again before doLogin accepts it.
                    shopAdapterLoaded = false;
                    shopSpinner.setEnabled(true);
                    setEshopEshopSpinner();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    // Clears the region's shops so doLogin cannot pick from an earlier list.
                    regionEshopUrls = new ArrayList<>();
                    shopAdapterLoaded = false;
                }
            });

            // Builds the first shop spinner from the current regionEshopUrls; an empty list gives
            // the disabled placeholder.
            setEshopEshopSpinner();
        }
    }

    /**
     * Fills the shop spinner from regionEshopUrls. A single shop is shown alone without
     * placeholder, and doLogin takes it without a touch; several shops get a leading placeholder
     * that the first touch removes; none leaves only the placeholder with the spinner disabled.
     */
    public void setEshopEshopSpinner() {
        String[] shops = null;
        if (regionEshopUrls != null && regionEshopUrls.size() > 0) {
            shops = new String[regionEshopUrls.size()];
            if (regionEshopUrls.size() == 1) {
                shops[0] = regionEshopUrls.get(0).getEshopName();
            } else {
                // Replaces the array sized above, since the placeholder needs one extra slot:
                // three shops give four entries.
                shops = new String[regionEshopUrls.size() + 1];
                shops[0] = getString(R.string.shop_select_empty);
                for (int i = 1; i <= regionEshopUrls.size(); ++i) {
                    shops[i] = regionEshopUrls.get(i - 1).getEshopName();
                }
            }
            shopAdapter = new ArrayAdapter<>(this.getActivity(), R.layout.n_add_acount_dialog_spinner_item, shops);
            shopAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            shopSpinner.setAdapter(shopAdapter);

            shopSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // on first touch, drop the placeholder entry from the list
                    if (!shopAdapterLoaded) {
                        // Rebuilt from regionEshopUrls at touch time, so position i matches
                        // regionEshopUrls.get(i) as doLogin expects.
                        String[] shops = new String[regionEshopUrls.size()];
                        for (int i = 0; i < regionEshopUrls.size(); ++i) {
                            shops[i] = regionEshopUrls.get(i).getEshopName();
                        }
                        shopAdapter = new ArrayAdapter<>(getActivity(), R.layout.n_add_acount_dialog_spinner_item, shops);
                        shopAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        shopSpinner.setAdapter(shopAdapter);
                        shopAdapterLoaded = true;
                    }
                    return false;
                }
            });

        } else {
            shops = new String[1];
            shops[0] = getString(R.string.shop_select_empty);
            shopAdapter = new ArrayAdapter<>(this.getActivity(), R.layout.n_add_acount_dialog_spinner_item, shops);
            shopAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            shopSpinner.setAdapter(shopAdapter);
            // Disabled while there is nothing to choose; selecting a region enables it again
            // before this method runs.
            shopSpinner.setEnabled(false);
        }
    }
}
