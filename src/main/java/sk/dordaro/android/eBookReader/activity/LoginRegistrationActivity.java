/*
 * Loads the list of supported eshops from a server on a worker thread, then fills two linked
 * drop-downs so the user can pick a region and then an eshop in it. loadEshops runs the request
 * and stores an error text and a server-error flag in fields. It then posts showResultRunnable to
 * the UI thread, which either fills the region spinner or shows a retry dialog or
 * ServerErrorDialog. Picking a region filters eshopUrls into regionEshopUrls and rebuilds the
 * eshop spinner from it. A numeric referral source that matches an eshop ID preselects that
 * eshop's region and, when the region has several eshops, the eshop itself.
 */
package sk.dordaro.android.eBookReader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.EshopUrl;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.eshopApi.EshopListService;
import sk.dordaro.android.eBookReader.fragment.dialog.AbstractDialog;
import sk.dordaro.android.eBookReader.fragment.dialog.CommonDialog;
import sk.dordaro.android.eBookReader.fragment.dialog.DialogData;
import sk.dordaro.android.eBookReader.fragment.dialog.IAbstractDialog;
import sk.dordaro.android.eBookReader.fragment.dialog.IDialogListener;
import sk.dordaro.android.eBookReader.fragment.dialog.SupportedEshopsDialog;
import sk.dordaro.android.eBookReader.util.ReferralReceiver;
import sk.dordaro.android.eBookReader.util.SharedPreferencesManager;

/**
 * Activity letting the user pick a region and an eshop to log in with.
 *
 */
public class LoginRegistrationActivity extends AbstractActivity {

    /**
     * Records of eshops
     */
    public List<EshopUrl> eshopUrls = new ArrayList<>();

    /**
     * Records of eshops in the selected region
     */
    public List<EshopUrl> regionEshopUrls = new ArrayList<>();

    /**
     * Eshop selection drop-down
     */
    public Spinner eshopSpinner = null;

    /**
     * Adapter for eshop drop-down
     */
    public ArrayAdapter<String> eshopAdapter = null;

    /**
     * Region selection drop-down
     */
    public Spinner regionSpinner = null;

    /**
     * Adapter for region drop-down
     */
    public ArrayAdapter<String> regionAdapter = null;

    /**
     * Flag whether list of regions is populated
     */
    public boolean regionSpinnerPopulated = false;

    /**
     * Flag whether eshop spinner has been populated
     */
    public boolean eshopSpinnerPopulated = false;

    /**
     * Server-error dialog built by showResultRunnable when isServerError is set; it is shown under
     * the tag SERVER_ERR, and a new one is not added while a fragment with that tag exists.
     */
    public DialogFragment errorDialog;

    /**
     * Flag whether the region of the referral eshop has been preselected
     */
    public boolean referralMatched = false;

    /**
     * Determines if target shop requires username in email format
     */
    public boolean emailUsername = false;

    /**
     * Progress with a spinning icon.
     */
    public ProgressDialog progressDialog = null;

    /**
     * Error message to show after loading the eshops, null on success
     */
    public String errorMessage = null;

    /**
     * Instance of handler
     *
     */
    public final Handler handler = new Handler();

    /**
     * SN prefix supposedly matching the SN of the user's shop
     */
    public String shortSn = null;

    /**
     * Flag to detect whether server error dialog should be displayed to the user
     */
    public boolean isServerError = false;


    /**
     * Orders the country codes:
     * - If language is "sk" and SK is present then SK first
     * - Otherwise CZ first if present
     * - The others follow in no particular order
     * @param regionCodes region codes to order
     */
    public String[] sortRegionCodes(Set<String> regionCodes) {
        // The language is compared against the lowercase code "sk", while region codes are
        // compared in uppercase.
        boolean languageSlovak = Reader.getInstance().getSettings().getLanguage().equals("sk");
        // Codes are removed from this copy as they are placed, so the caller's set is left
        // unchanged.
        HashSet<String> regionCodesCopy = new HashSet<String>();

        for (String regionCode : regionCodes) {
            regionCodesCopy.add(regionCode);
        }

        // The output has exactly one slot per code: a pinned code takes slot 0 and the rest fill
        // from outputPosition, so no slot is left null. Example: language "sk" with {CZ, SK, HU}
        // gives SK first, then CZ and HU in hash order; with any other language CZ comes first. An
        // empty set yields an empty array.
        String[] sortedOutput = new String[regionCodes.size()];
        int outputPosition = 0;

        // SK wins over CZ only under the Slovak language; if the language is Slovak but SK is
        // absent, the else branch still puts CZ first.
        if (languageSlovak && regionCodesCopy.contains("SK")) {
            sortedOutput[0] = "SK";
            regionCodesCopy.remove("SK");
            outputPosition = 1;
        }
        else if (regionCodesCopy.contains("CZ")) {
            sortedOutput[0] = "CZ";
            regionCodesCopy.remove("CZ");
            outputPosition = 1;
        }

        for (String regionCode : regionCodesCopy) {
            sortedOutput[outputPosition++] = regionCode;
        }

        return sortedOutput;
    }


    /**
     * Gets the nickname format that's related to the currently selected eshop
     * If there's no match, an empty string is returned
     *
     * @return String
     */
    public String getSelectedNicknameFormat() {
        // Searches the full eshopUrls list, not just the selected region, and returns the first
        // eshop whose name equals the selected item, so two eshops with the same name resolve to
        // the earlier one. While a placeholder item is selected no name matches and the empty
        // string is returned.
        String selectedEshopString = (String)eshopSpinner.getSelectedItem();
        Iterator<EshopUrl> eshopUrlIterator = eshopUrls.iterator();
        EshopUrl nextEshopUrl = null;

        while (eshopUrlIterator.hasNext()) {
            nextEshopUrl = eshopUrlIterator.next();

            if (nextEshopUrl.getEshopName().equals(selectedEshopString)) {
                return nextEshopUrl.getNicknameFormat();
            }
        }

        return "";
    }


    /**
     *
     * Loads the list of the available eshops in the background
     *
     */
    public void loadEshops() {

        // A new dialog is created on every call, so a retry replaces the previous reference.
        // Cancelling it finishes the whole activity instead of leaving an empty screen.
        progressDialog = new ProgressDialog(LoginRegistrationActivity.this);
        progressDialog.setMessage(getResources().getString(R.string.login_loading_eshops));
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {

                finish();

            }
        });
        progressDialog.show();

        // The network request runs off the UI thread; results go back only through fields and
        // handler.post, and views are touched only inside showResultRunnable.
        Thread thread = new Thread() {
            @Override
            public void run() {

                int appId = LoginActivity.getAppID(getResources());

                // shortSn is null when the launching intent carried no shortSN extra or an empty
                // one (see onCreate).
                EshopListService subscribeRequest = new EshopListService(appId, shortSn);

                try {

                    // errorMessage is set before the call and cleared only after it returns, so
                    // any of the caught exceptions leaves the connection error text in place. An
                    // IOException also sets isServerError, which leads to ServerErrorDialog. A SAX
                    // or parser-configuration error keeps isServerError false, so the user gets
                    // the retry AlertDialog instead.
                    errorMessage = getResources().getString(R.string.login_connection_error);
                    subscribeRequest.execute();
                    errorMessage = null;

                } catch (IOException e) {
                    isServerError = true;
                } catch (SAXException e) {
                    Log.e("eBookReader", "SAXException", e);
                } catch (ParserConfigurationException e) {
                    Log.e("eBookReader", "ParserConfigurationException", e);
                }

                // When the request itself failed, the response is not examined; the result
                // runnable is posted and the thread ends.
                if (errorMessage != null) {

                    handler.post(showResultRunnable);
                    return;

                } else {
                    // Clears a flag that an earlier failed attempt may have left set, since a
                    // retry reuses the same activity instance.
                    isServerError = false;
                }

                final EshopListService.EshopListResponse eshopListResponse = subscribeRequest.getResponse();

                // Success needs a non-null response, no fault, and a status of exactly "0";
                // anything else falls through to the error mapping below.
                if (eshopListResponse != null && eshopListResponse.isFault() == false && eshopListResponse.getStatus() != null &&
                        eshopListResponse.getStatus().equals("0") == true) {

                    // An empty list counts as a server failure, so the region spinner is never
                    // filled from zero eshops.
                    if (eshopListResponse.getEshopUrls().size() > 0) {

                        eshopUrls = eshopListResponse.getEshopUrls();
                        // The LinkedHashSet keeps the server's order and drops repeated URLs. The
                        // URLs are then cached in shared preferences together with a cache-updated
                        // mark.
                        Set<String> stringUrls = new LinkedHashSet<String>(eshopUrls.size());

                        for (EshopUrl url : eshopUrls) {
                            stringUrls.add(url.getEshopUrl());
                        }

                        SharedPreferencesManager.setEshopUrls(getApplicationContext(), stringUrls);
                        SharedPreferencesManager.setCacheUpdated(getApplicationContext());

                    } else {
                        isServerError = true;
                        errorMessage = getResources().getString(R.string.login_loading_eshops_error);
                    }
                } else {
                    // Fault details are only logged here; they are not shown to the user.
                    if (eshopListResponse == null) {
                        Log.e("eBookReader", "fatal error response is null");
                    } else {
                        StringBuilder faultMessage = new StringBuilder().
                                append("faultCode:").
                                append(eshopListResponse.getFaultCode());

                        Log.e("eBookReader", faultMessage.toString());
                        Log.e("eBookReader", "faultString:" + eshopListResponse.getFaultString());
                        Log.e("eBookReader", "faultcode:" + eshopListResponse.getFaultcode());
                        Log.e("eBookReader", "faultmsg:" + eshopListResponse.getFaultMessage());
                        Log.e("eBookReader", "status:" + eshopListResponse.getStatus());
                    }

                    // Fault messages are matched case-insensitively and mapped to localized texts.
                    // Credential, missing-parameter, refused and max-devices faults keep
                    // isServerError false and get the retry dialog. A database failure or any
                    // unrecognized fault, including a null response, sets isServerError and gets
                    // ServerErrorDialog.
                    if (eshopListResponse != null && eshopListResponse.getFaultMessage() != null &&
                            "ERR_WRONG_CREDENTIAL".equalsIgnoreCase(eshopListResponse.getFaultMessage())) {
                        errorMessage = getResources().getString(R.string.ERR_WRONG_CREDENTIAL);
                    } else if (eshopListResponse != null && eshopListResponse.getFaultMessage() != null &&
                            "ERR_MISSING_PARAM".equalsIgnoreCase(eshopListResponse.getFaultMessage())) {
                        errorMessage = getResources().getString(R.string.ERR_MISSING_PARAM);
                    } else if (eshopListResponse != null && eshopListResponse.getFaultMessage() != null &&
                            "ERR_REFUSED".equalsIgnoreCase(eshopListResponse.getFaultMessage())) {
                        errorMessage = getResources().getString(R.string.ERR_REFUSED_INSERT_SN);
                    } else if (eshopListResponse != null && eshopListResponse.getFaultMessage() != null &&
                            "ERR_DB_FAILURE".equalsIgnoreCase(eshopListResponse.getFaultMessage())) {
                        isServerError = true;
                        errorMessage = getResources().getString(R.string.ERR_DB_FAILURE);
                    } else if (eshopListResponse != null && eshopListResponse.getFaultMessage() != null &&
                            "ERR_MAX_DEVICES".equalsIgnoreCase(eshopListResponse.getFaultMessage())) {
                        errorMessage = getResources().getString(R.string.ERR_MAX_DEVICES);
                    } else {
                        isServerError = true;
                        errorMessage = getResources().getString(R.string.login_loading_eshops_error);

                    }
                }

                // Reached on success and on every mapped fault; a null errorMessage at this point
                // means success.
                handler.post(showResultRunnable);
            }
        };
        // The thread is not kept or interrupted; the runnable it posts runs on the UI thread
        // whenever the request finishes.
        thread.start();

    }

    /**
     * Presents dialog to the user based on the parameters set.
     */
    public final Runnable showResultRunnable = new Runnable() {
        // Runs on the looper that handler was created on, the one where the activity was
        // constructed, so it may touch views and fragments.
        public void run() {

            try {

                // The progress dialog is dismissed first in every outcome, including success.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (errorMessage == null) {
                    setEShopRegionSpinner();
                    return;
                }

                // The tag lookup keeps a dialog already attached as SERVER_ERR from being
                // duplicated.
                if (isServerError) {

                    errorDialog = new ServerErrorDialog(LoginRegistrationActivity.this);
                    errorDialog.setCancelable(true);

                    FragmentManager fm = getSupportFragmentManager();
                    Fragment prev = fm.findFragmentByTag("SERVER_ERR");
                    if (prev == null) {
                        errorDialog.show(fm, "SERVER_ERR");
                    }

                } else {

                    // The dialog is not cancelable, so the user must choose. Retry clears
                    // errorMessage and calls loadEshops again with a fresh progress dialog; the
                    // other button finishes the activity.
                    new AlertDialog.Builder(LoginRegistrationActivity.this)
                            .setCancelable(false)
                            .setMessage(errorMessage)
                            .setPositiveButton(R.string.login_btn_error_try_again, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    errorMessage = null;
                                    dialog.dismiss();
                                    loadEshops();
                                }
                            })
                            .setNegativeButton(R.string.login_btn_error, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    errorMessage = null;
                                    finish();
                                }
                            })
                            .show();
                }


            } catch (IllegalArgumentException e) {
                // Any exception thrown while building or showing the dialogs is printed and
                // swallowed, leaving the screen without a dialog.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each of the three info buttons opens its dialog under the shared tag "dialog" and
        // returns early if a fragment with that tag exists, so repeated taps do not stack dialogs.
        // On that early return, the transaction opened before the check is never committed.
        findViewById(R.id.Button_login_eShopInfo).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

                Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    return;
                }

                // The list is built from eshopUrls at tap time, so it is empty before loading
                // finishes or after a failed load.
                List<SupportedEshopListItem> data = new ArrayList<>();
                SupportedEshopListItem item = null;

                for(EshopUrl d : eshopUrls){
                    item = new SupportedEshopListItem(d.getEshopImageUrl(), d.getEshopName());
                    data.add(item);
                }

                DialogFragment dialog = SupportedEshopsDialog.getInstance(LoginRegistrationActivity.this, data);


                dialog.setCancelable(false);
                fragmentTransaction.addToBackStack(null);
                dialog.show(fragmentTransaction, "dialog");
            }
        });


        findViewById(R.id.Button_login_passwordInfo).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

                Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    return;
                }

                String heading = getResources().getString(R.string.login_registration_password_info_dialog_title);

                String explanation = getResources().getString(R.string.login_registration_password_info_dialog_text);

                String positiveButtonString = getResources().getString(R.string.dialog_Button_ok);


                DialogData data = new DialogData();
                data.setMessageText(explanation);
                data.setHeadingText(heading);

                data.setNeutralButtonText(positiveButtonString);

                // The listener dismisses the dialog on the positive callback; the negative
                // callback does nothing.
                DialogFragment dialog = CommonDialog.newInstance(CommonDialog.CommonType.INFO);
                ((CommonDialog) dialog).setOnDialogListener(new IDialogListener() {


                    @Override
                    public void onPositiveButtonClicked(DialogType dialogType, IAbstractDialog dialog) {
                        dialog.dismiss();

                    }


                    @Override
                    public void onNegativeButtonClicked(DialogType dialogType, IAbstractDialog dialog) {
                    }

                });
                ((AbstractDialog)dialog).setData(data);

                dialog.setCancelable(false);
                fragmentTransaction.addToBackStack(null);
                dialog.show(fragmentTransaction, "dialog");
            }
        });


        findViewById(R.id.Button_login_usernameInfo).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

                Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    return;
                }

                String heading = getResources().getString(R.string.login_registration_username_info_dialog_title);

                String explanation;
                // Shows the email-format explanation when emailUsername is set, and the plain one
                // otherwise.
                if (emailUsername) {
                    explanation = getResources().getString(R.string.login_registration_username_email_info_dialog_text);
                } else {
                    explanation = getResources().getString(R.string.login_registration_username_info_dialog_text);
                }

                String positiveButtonString = getResources().getString(R.string.dialog_Button_ok);


                DialogData data = new DialogData();
                data.setMessageText(explanation);
                data.setHeadingText(heading);

                data.setNeutralButtonText(positiveButtonString);

                DialogFragment dialog = CommonDialog.newInstance(CommonDialog.CommonType.INFO);
                ((CommonDialog) dialog).setOnDialogListener(new IDialogListener() {


                    @Override
                    public void onPositiveButtonClicked(DialogType dialogType, IAbstractDialog dialog) {
                        dialog.dismiss();

                    }


                    @Override
                    public void onNegativeButtonClicked(DialogType dialogType, IAbstractDialog dialog) {
                    }

                });
                ((AbstractDialog)dialog).setData(data);

                dialog.setCancelable(false);
                fragmentTransaction.addToBackStack(null);
                dialog.show(fragmentTransaction, "dialog");
            }
        });


        // An empty extra is normalized to null, so the request receives null rather than an empty
        // SN prefix.
        shortSn = getIntent().getStringExtra("shortSN");

        if (shortSn != null && shortSn.length() == 0) {
            shortSn = null;
        }

        // Loading starts on every onCreate, including recreation of the activity, so the eshop
        // list is fetched again each time.
        loadEshops();
    }



    /**
     *
     * Init eshop region spinner data / contents
     *
     */
    public void setEShopRegionSpinner() {

        // Does nothing when no eshops are loaded. Otherwise it dereferences regionSpinner and
        // eshopSpinner, so both must refer to views when it runs.
        if (eshopUrls.size() > 0) {

            final Set<String> regionCodes = new LinkedHashSet<>();
            String val = null;

            int tempEshopId = -1;

            // Only the referral source parameter is used. A missing or non-numeric value leaves
            // tempEshopId at -1, which means no referral.
            Object referralSource = ReferralReceiver.
                    retrieveReferralParams(this).
                    get(ReferralReceiver.ReferralParams.source.getKey());

            if (referralSource != null) {

                val = referralSource.toString();

                try {

                    tempEshopId = Integer.parseInt(val);

                } catch (Exception e) {
                    Log.d("eBookReader", "Failed to parse referral ID");

                    tempEshopId = -1;
                }
            }

            int selectedRegionCode = 0;
            String referralRegion = null;

            // Region codes are collected in first-seen order, and the set keeps each region once.
            // In the match test, the tempEshopId check comes first, which also guarantees val is
            // non-null before trim is called.
            for (EshopUrl url : eshopUrls) {

                regionCodes.add(url.getRegionCode());


                // Only the first eshop matching the referral id is used; its region is looked up
                // in the sorted region list below.
                if (tempEshopId != -1 && !"".equals(val.trim()) && url.getEshopId() == tempEshopId && !referralMatched) {

                    referralRegion = url.getRegionCode();

                    referralMatched = true;
                }
            }

            // One extra slot holds the placeholder at index 0. Example: codes {SK, CZ} with a
            // non-Slovak language give [placeholder, CZ, SK].
            String[] regionCodeValues = new String[regionCodes.size() + 1];

            regionCodeValues[0] = getString(R.string.region_select_empty);

            // Order the region codes, placeholder item stays first
            String[] sortedCodes = sortRegionCodes(regionCodes);

            for (int i = 1; i <= sortedCodes.length; i++) {
                regionCodeValues[i] = sortedCodes[i-1];

            }


            regionAdapter  = new ArrayAdapter<String>(this, R.layout.n_login_spinner_item, regionCodeValues);
            regionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            regionSpinner.setAdapter(regionAdapter);

            // The swap runs only once, guarded by regionSpinnerPopulated. Returning false lets the
            // spinner still handle the touch and open its list as usual.
            regionSpinner.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (regionSpinnerPopulated == false) {

                        // Replace the list by the ordered codes without the placeholder item
                        String[] eshopRegionValues = new String[regionCodes.size()];
                        String[] sortedCodes = sortRegionCodes(regionCodes);

                        for (int i = 0; i < sortedCodes.length; i++) {
                            eshopRegionValues[i] = sortedCodes[i];
                        }

                        regionAdapter  = new ArrayAdapter<String>(LoginRegistrationActivity.this, R.layout.n_login_spinner_item, eshopRegionValues);
                        regionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        regionSpinner.setAdapter(regionAdapter);

                        regionSpinnerPopulated = true;
                    }

                    return false;
                }
            });


            regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {


                    // Region codes are compared exactly. While the placeholder is selected no
                    // eshop matches, so regionEshopUrls becomes empty.
                    String selectedRegion = (String) parent.getItemAtPosition(pos);

                    regionEshopUrls = new ArrayList<>();

                    for (EshopUrl url: eshopUrls) {
                        if (url.getRegionCode().equals(selectedRegion)) {
                            regionEshopUrls.add(url);
                        }
                    }

                    // If the region has no eshops, setEshopEshopSpinner disables the spinner again
                    // and shows only the placeholder. The populated flag is reset so the next
                    // touch on the eshop spinner drops the placeholder for the new region.
                    eshopSpinnerPopulated = false;
                    eshopSpinner.setEnabled(true);
                    setEshopEshopSpinner();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Clearing the list here does not rebuild the eshop spinner, which keeps its
                    // old entries until the next rebuild.
                    regionEshopUrls = new ArrayList<>();
                    eshopSpinnerPopulated = false;


                }
            });

            // With a referral match the placeholder is skipped: the adapter holds only the sorted
            // codes, so the indexOf result can be passed straight to setSelection. Example: codes
            // {CZ, SK} in a non-Slovak language sort to [CZ, SK], and a referral eshop in SK gives
            // index 1.
            if (referralMatched) {

                String[] eshopRegionValues = new String[regionCodes.size()];
                sortedCodes = sortRegionCodes(regionCodes);
                selectedRegionCode = Arrays.asList(sortedCodes).indexOf(referralRegion);

                for (int i = 0; i < sortedCodes.length; i++) {
                    eshopRegionValues[i] = sortedCodes[i];
                }

                regionAdapter  = new ArrayAdapter<String>(this, R.layout.n_login_spinner_item, eshopRegionValues);
                regionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                regionSpinner.setAdapter(regionAdapter);

                regionSpinner.setSelection(selectedRegionCode);
                regionSpinnerPopulated = true;

                String selectedRegion = regionAdapter.getItem(selectedRegionCode);

                // The eshop list is filtered here directly, so the eshop spinner built next
                // already lists the referral region's eshops.
                regionEshopUrls = new ArrayList<>();

                for (EshopUrl url: eshopUrls) {
                    if (url.getRegionCode().equals(selectedRegion)) {
                        regionEshopUrls.add(url);
                    }
                }

                eshopSpinnerPopulated = false;
                eshopSpinner.setEnabled(true);

            }

            // Without a referral match regionEshopUrls still holds its previous contents,
            // initially empty, so the eshop spinner starts disabled with only its placeholder.
            setEshopEshopSpinner();

        }
    }



    /**
     *
     * Init eshop spinner data
     *
     */
    public void setEshopEshopSpinner() {


        // A null or empty regionEshopUrls falls to the else branch, which shows a disabled
        // placeholder.
        if (regionEshopUrls != null && regionEshopUrls.size() > 0) {

            String[] eshopNames = new String[regionEshopUrls.size()];
            // This local flag hides the field of the same name, so a referral match here leaves
            // the activity-level flag unchanged.
            boolean referralMatched = false;
            int tempEshopId = -1;
            String val = null;

            Object referralSource = ReferralReceiver.
                    retrieveReferralParams(this).
                    get(ReferralReceiver.ReferralParams.source.getKey());


            if (referralSource != null) {

                val = referralSource.toString();

            }

            int selectedShopIndex = 0;

            // A single eshop is listed alone, without a placeholder, so it is selected by default
            // and the referral is not consulted.
            if (regionEshopUrls.size() == 1) {

                eshopNames[0] = regionEshopUrls.get(0).getEshopName();

            } else {
                // With several eshops, index 0 is the placeholder and eshop k of the list sits at
                // index k+1.
                eshopNames = new String[regionEshopUrls.size() + 1];
                eshopNames[0] = getString(R.string.shop_select_empty);

                for (int i = 1; i <= regionEshopUrls.size(); i++) {

                    eshopNames[i] = regionEshopUrls.get(i - 1).getEshopName();

                    try {

                        // The value is parsed again on each pass, and a parse failure gives 0 here
                        // rather than -1. The val check below still keeps a missing or blank
                        // referral from matching.
                        tempEshopId = Integer.parseInt(val);

                    } catch (Exception e) {
                        Log.d("eBookReader", "Failed to parse referral ID");

                        tempEshopId = 0;
                    }

                    if (val != null && !"".equals(val.trim())) {

                        // selectedShopIndex is stored without the placeholder offset because the
                        // referral branch below rebuilds the adapter without the placeholder.
                        // Example: eshops with IDs 5 and 9 and referral "9" match at i = 2, giving
                        // index 1, which selects the second name in eshopNames2.
                        if (regionEshopUrls.get(i - 1).getEshopId() == tempEshopId && !referralMatched) {
                            selectedShopIndex = i - 1;
                            referralMatched = true;
                        }
                    }
                }
            }

            eshopAdapter  = new ArrayAdapter<>(this, R.layout.n_login_spinner_item, eshopNames);
            eshopAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            eshopSpinner.setAdapter(eshopAdapter);

            // Removes the placeholder once, on the first touch, like the region spinner. The guard
            // is eshopSpinnerPopulated, which onItemSelected resets for each new region.
            eshopSpinner.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (eshopSpinnerPopulated == false) {

                        String[] eshopNames = new String[regionEshopUrls.size()];

                        for (int i = 0; i < regionEshopUrls.size(); i++) {
                            eshopNames[i] = regionEshopUrls.get(i).getEshopName();
                        }

                        eshopAdapter  = new ArrayAdapter<String>(LoginRegistrationActivity.this, R.layout.n_login_spinner_item, eshopNames);
                        eshopAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        eshopSpinner.setAdapter(eshopAdapter);

                        eshopSpinnerPopulated = true;
                    }

                    return false;
                }
            });

            // Reached only when the region has several eshops, since a single eshop never sets the
            // local flag.
            if (referralMatched) {

                String[] eshopNames2 = new String[regionEshopUrls.size()];

                for (int i = 0; i < regionEshopUrls.size(); i++) {
                    eshopNames2[i] = regionEshopUrls.get(i).getEshopName();
                }

                eshopAdapter  = new ArrayAdapter<>(this, R.layout.n_login_spinner_item, eshopNames2);
                eshopAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                eshopSpinner.setAdapter(eshopAdapter);

                eshopSpinner.setSelection(selectedShopIndex);
                eshopSpinnerPopulated = true;

            }

        } else {

            // Used when the region has no eshops; the spinner is disabled so the placeholder
            // cannot be opened.
            String[] eshopNames = new String[]{ getString(R.string.shop_select_empty) };

            eshopAdapter  = new ArrayAdapter<String>(this, R.layout.n_login_spinner_item, eshopNames);
            eshopAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            eshopSpinner.setAdapter(eshopAdapter);
            eshopSpinner.setEnabled(false);
        }

    }


    /**
     *
     * Server error dialog
     *
     */
    public static class ServerErrorDialog extends DialogFragment
    {

        /**
         * Context that opened the dialog, finished when the dialog closes
         *
         */
        public final Context context;

        /**
         *
         * Constructor used when the dialog is recreated by the framework
         *
         */
        public ServerErrorDialog() {
            // The framework uses the no-argument constructor when it recreates the fragment, so
            // context is null here and the owner falls back to getActivity().
            this.context = null;
        }

        /**
         *
         * Constructor with param
         *
         * @param context - context that opened the dialog
         *
         */
        public ServerErrorDialog(Context context) {
            // The given context is kept for the fragment's lifetime and is finished when the
            // dialog is cancelled or closed.
            this.context = context;
        }



        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling the dialog, which showResultRunnable allows, closes the whole screen; an
            // owner that is null or not an Activity is ignored.
            Context owner = context != null ? context : getActivity();
            if (owner instanceof Activity) {
                ((Activity) owner).finish();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // Drops the window title before the layout is inflated into the dialog.
            getDialog().getWindow().requestFeature(STYLE_NO_TITLE);
            View v = inflater.inflate(R.layout.n_dialog_server_error, container);

            // The parity of the clock decides whether an alternate image replaces the layout's
            // one, which happens roughly half the time the dialog opens.
            if (System.currentTimeMillis() % 2 == 0) {
                ImageView img = (ImageView)v.findViewById(R.id.DialogServerError_Image);
                img.setImageResource(R.drawable.wooky_smutny_02);
            }

            // The button both dismisses the dialog and finishes the owning Activity, so closing
            // the server error also leaves the screen.
            v.findViewById(R.id.DialogServerError_Cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    Context owner = context != null ? context : getActivity();
                    if (owner instanceof Activity) {
                        ((Activity) owner).finish();
                    }
                }
            });
            return v;
        }
    }
}
