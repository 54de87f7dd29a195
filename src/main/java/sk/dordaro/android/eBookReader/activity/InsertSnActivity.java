/*
 * Lets a user on specific Archos or Arnova devices activate the app by typing a device serial
 * number, and sends every other device straight to LoginActivity. doLogin shows a progress dialog
 * and starts a worker thread. The worker calls EshopListService and turns the result into either
 * an error message or a list of eshop URLs. It then posts loginResultTask through uiHandler, which
 * shows an error dialog or opens LoginActivity with the URLs as extras. The worker writes shortSn,
 * errorMessage, eshopUrls and canceled, and the UI thread reads them afterwards.
 */
package sk.dordaro.android.eBookReader.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.EshopUrl;
import sk.dordaro.android.eBookReader.eshopApi.EshopListService;
import sk.dordaro.android.eBookReader.util.Properties;

import unnamed.TextHelper;

/**
 * This activity provides login screen where user can type device id to initialize books download
 */
public class InsertSnActivity extends AbstractActivity {

    public final static String LOGTAG = "eBookReader";

    /**
     * Compared against Build.MODEL in onCreate; this screen stays open only on these two models.
     */
    public static final String arnovaBuildModel = "AN8G2-WK";
    public static final String archosBuildModel = "A7EB-WK";

    public ProgressDialog  progressDialog = null;
    public DisplayMetrics displayMetrics  = null;
    public EditText        deviceIdInput;

    /**
     * shortSn, errorMessage and eshopUrls are filled by the worker thread and read by
     * loginResultTask; a null errorMessage means the call succeeded.
     */
    public String shortSn         = null;
    public String errorMessage    = null;
    public List<EshopUrl> eshopUrls = null;

    /**
     * Set when the user backs out of the progress dialog so that a late result is ignored;
     * onResume clears it.
     */
    public boolean canceled = false;

    /**
     * A no-argument Handler binds to the Looper of the thread that builds the activity, so tasks
     * posted from the worker run on that thread.
     */
    public final Handler uiHandler = new Handler();

    
    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_device_id);

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // The screen continues only when the property isArchos is exactly "true" and the model
        // matches one of the two constants. For example, isArchos "true" on any other model still
        // finishes and opens LoginActivity.
        if (!("true".equals(Properties.getProperty("isArchos")) && (archosBuildModel.equals(Build.MODEL) || arnovaBuildModel.equals(Build.MODEL)))) {
            finish();
            startActivity(new Intent().setClass(this, LoginActivity.class));
        } else {
            deviceIdInput = (EditText) findViewById(R.id.device_id);

            deviceIdInput.setOnEditorActionListener(new OnEditorActionListener() {
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // Only the Done action starts a login; returning false for other actions
                    // leaves the default editor handling in place.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        doLogin(deviceIdInput);
                        return true;
                    }
                    return false;
                }
            });

            final Button activateButton = (Button) findViewById(R.id.activate_btn);
            activateButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    doLogin(v);
                }
            });
        }

    }

    /** {@inheritDoc} */
    @Override
    public void onResume() {
        super.onResume();

        // Clears a cancel left over from an earlier visit so the next login result is not dropped.
        this.canceled = false;

    }

    /**
     * This method calls login web service. It is invoked whenever user hits the activate button or finishes input. The
     * method shows information for user in Progress Dialog. Then it creates and starts a new thread to process web service
     * call asynchronously. When the thread is done. It notifies a result handler from UI thread
     * 
     * @see #loginResultTask
     */
    public void doLogin(View v) {

        // Taken before the worker starts; the worker passes this value to the service and
        // loginResultTask forwards it as shortSN.
        shortSn = deviceIdInput.getText().toString();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.login_checking));
        // Not cancelable, so the back key handled below is the only way the user can close it.
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(new OnKeyListener() {

            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Dismissing and finishing does not stop the worker thread; canceled makes
                    // loginResultTask return early when the worker posts it.
                    progressDialog.dismiss();
                    // finish the activity
                    finish();
                    canceled = true;
                    return true;
                }
                return false;
            }
        });
        progressDialog.show();

        // We call the service in separate thread so user don't have to wait until process completion
        new Thread() {

            public void run() {

                // The app id and the typed serial are the two inputs to the service call.
                int appId = LoginActivity.getAppID(getResources());

                // Call web service.
                EshopListService eshopListService = new EshopListService(appId, shortSn);

                try {
                    // Set before the call and cleared only when execute returns normally, so any
                    // of the three caught exceptions leaves the connection error in place.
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

                // When the connection failed, the result is posted at once and the response is
                // never read.
                if (errorMessage != null) {
                    // Return from unsuccessful connection here
                    uiHandler.post(loginResultTask);
                    return;
                }

                EshopListService.EshopListResponse response = eshopListService.getResponse();

                // Success needs a non-null response, no fault, and a status of exactly "0"; a
                // status of "1" or a missing status takes the error branch.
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

                    // The fault message is matched without regard to case against the known codes,
                    // and the first match picks a localized string. A null or unknown message
                    // falls through to the generic activation error. ERR_REFUSED maps to a string
                    // specific to this screen.
                    if (response != null && response.getFaultMessage() != null
                            && "ERR_WRONG_CREDENTIAL".equalsIgnoreCase(response.getFaultMessage())) {
                        errorMessage = getResources().getString(R.string.ERR_WRONG_CREDENTIAL);
                    }
                    else if (response != null && response.getFaultMessage() != null
                            && "ERR_MISSING_PARAM".equalsIgnoreCase(response.getFaultMessage())) {
                        errorMessage = getResources().getString(R.string.ERR_MISSING_PARAM);
                    }
                    else if (response != null && response.getFaultMessage() != null
                            && "ERR_REFUSED".equalsIgnoreCase(response.getFaultMessage())) {
                        errorMessage = getResources().getString(R.string.ERR_REFUSED_INSERT_SN);
                    }
                    else if (response != null && response.getFaultMessage() != null
                            && "ERR_DB_FAILURE".equalsIgnoreCase(response.getFaultMessage())) {
                        errorMessage = getResources().getString(R.string.ERR_DB_FAILURE);
                    }

                    else if (response != null && response.getFaultMessage() != null
                            && "ERR_MAX_DEVICES".equalsIgnoreCase(response.getFaultMessage())) {
                        errorMessage = getResources().getString(R.string.ERR_MAX_DEVICES);
                    }

                    else {
                        errorMessage = getResources().getString(R.string.login_activate_error);
                    }

                } else {

                    // A status of "0" with no URLs is still reported as an activation error.
                    if (response.getEshopUrls().size() > 0) {

                        eshopUrls = response.getEshopUrls();

                    } else {

                        errorMessage = getResources().getString(R.string.login_activate_error);
                    }

                }

                // call handler from UI thread
                uiHandler.post(loginResultTask);
            }

        }.start();

    }

    /**
     * This handler is notified when web service call is complete. If there are no errors, the next activity is created.
     * Progress Dialog is dismissed.
     */
    public final Runnable loginResultTask = new Runnable() {

        public void run() {

            // Once the user has backed out, no dialog is shown and no activity is started.
            if (canceled) {
                return;
            }

            // close progress dialog
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // show error dialog
            if (errorMessage != null) {

                // The dialog cannot be dismissed by back; OK clears errorMessage and leaves the
                // user on this screen to try again.
                new AlertDialog.Builder(InsertSnActivity.this).setCancelable(false)
                        .setMessage(errorMessage).setPositiveButton(R.string.login_btn_error, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                errorMessage = null;
                                dialog.dismiss();
                            }
                        }).show();

                return;

            }

            // create new activity
            Intent intent = new Intent();
            intent.setClass(InsertSnActivity.this, LoginActivity.class);

            // Pass returned data to next activity
            if (eshopUrls == null || eshopUrls.size() == 0) {
                // With no URLs, only a size of 0 is passed and shortSN is left out.
                intent.putExtra("eshopUrlSize", 0);

            } else {

                intent.putExtra("shortSN", shortSn);
                // The receiver can read entries 0 to eshopUrlSize minus one under keys built from
                // the prefix and the index.
                intent.putExtra("eshopUrlSize", eshopUrls.size());

                for (int i = 0; i < eshopUrls.size(); i++) {
                    intent.putExtra(TextHelper.concatInt("eshopUrl.", i), eshopUrls.get(i));
                }

            }

            // start new Activity and finish current
            startActivity(intent);
            // Finishing after startActivity removes this screen, so back from LoginActivity does
            // not return here.
            finish();

        }
    };

}
