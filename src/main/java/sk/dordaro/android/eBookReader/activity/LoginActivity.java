/*
 * Drives account sign-in: the user enters credentials and picks a shop, and a background thread
 * activates this device with the shop server and builds a local Reader from the certificate and
 * key it returns. Control flows from the submit button, the keyboard Done action or a
 * post-registration intent into doLogin(EshopUrl, String, String). That method shows a progress
 * dialog and starts a worker thread, which records its outcome only in the inherited errorMessage
 * field. It then posts loginResultRunnable through the inherited handler, which either opens
 * InitActivity or shows an error dialog.
 */
package sk.dordaro.android.eBookReader.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Collections;

import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.EshopUrl;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.ebook.ReaderSettings;
import sk.dordaro.android.eBookReader.ebook.Worker;
import sk.dordaro.android.eBookReader.eshopApi.ActivateReaderService;
import sk.dordaro.android.eBookReader.eshopApi.DeactivateReaderService;
import sk.dordaro.android.eBookReader.service.AudiobooksService;
import sk.dordaro.android.eBookReader.service.AudiobooksTask;
import sk.dordaro.android.eBookReader.util.Base64;
import sk.dordaro.android.eBookReader.util.EshopUrlNameComparator;
import sk.dordaro.android.eBookReader.util.FileUtil;
import sk.dordaro.android.eBookReader.util.NotifUtil;
import sk.dordaro.android.eBookReader.util.Properties;
import sk.dordaro.android.eBookReader.util.SharedPreferencesManager;
import sk.dordaro.android.eBookReader.util.StringUtil;

import unnamed.TextHelper;

public class LoginActivity extends LoginRegistrationActivity {

    /**
     * DEBUG TAG
     */
    public static final String LOGTAG = "eBookReader";

    /**
     * Intent extra keys for logging in straight after registration: the boolean flag must be true,
     * and the username, password and a serializable EshopUrl are read from the other three keys.
     */
    public static final String BUNDLE_LOGIN_AFTER_REGISTRATION = "loginAfterRegistration";
    public static final String BUNDLE_LOGIN_AFTER_REGISTRATION_USERNAME = "loginAfterRegistrationUsername";
    public static final String BUNDLE_LOGIN_AFTER_REGISTRATION_PASSWORD = "loginAfterRegistrationPassword";
    public static final String BUNDLE_LOGIN_AFTER_REGISTRATION_ESHOPURL = "loginAfterRegistrationEshopURL";

    /**
     * Filled from the default display in onCreate; getAppID reads its own metrics from Resources
     * instead.
     */
    public DisplayMetrics metrics = null;
    /**
     * Credentials of the latest attempt, overwritten on each button login or taken from the
     * registration extras.
     */
    public String login = null;
    public String password = null;

    /**
     * Language code passed to the newly created reader
     */
    public String language = null;

    /**
     * Bound in onCreate; doLogin() reads both, so it must not run before onCreate has assigned
     * them.
     */
    public EditText loginNameView;
    public EditText passwordView;



    /**
     * @return appId chosen by screen size and device model
     */
    public static int getAppID(Resources res) {
        // Picks the app id bucket from the longer screen side, so orientation does not matter:
        // 480x800 gives 800 and appIdHi, 320x480 gives 480 and appIdMedium, 240x320 gives
        // appIdLow. Exactly 600 falls to medium and exactly 400 to low.
        int appID;
        final DisplayMetrics displayMetrics = res.getDisplayMetrics();
        final int height = displayMetrics.heightPixels;
        final int width = displayMetrics.widthPixels;
        final int screenSize = (height > width) ? height : width;
        if (screenSize > 600) {
            appID = Properties.getIntProperty("appIdHi");
        } else if (screenSize > 400) {
            appID = Properties.getIntProperty("appIdMedium");
        } else {
            appID = Properties.getIntProperty("appIdLow");
        }
        // Two device models override the size bucket entirely, whatever their screen size.
        if ("A7EB-WK".equals(Build.MODEL)) { //id tabletu archos
            appID = Properties.getIntProperty("appIdArchos");
        }
        if ("AN8G2-WK".equals(Build.MODEL)) {
            appID = Properties.getIntProperty("appIdArnova");
        }

        Log.d(LOGTAG, "getAppId: " + appID);
        return appID;
    }


    /**
     * Resolves which shop to log in to from the inherited region list and spinner, then hands off
     * to the three-argument doLogin.
     */
    public void doLogin() {
        this.login = loginNameView.getText().toString();
        this.password = passwordView.getText().toString();

        //check eshop choice
        EshopUrl selectedEshop = null;
        // With no region list, selectedEshop stays null and the activation request is sent with
        // shop id 0.
        if (regionEshopUrls != null) {
            // A single shop is used directly, even if the spinner was never populated.
            if (regionEshopUrls.size() == 1) {
                selectedEshop = regionEshopUrls.get(0);
            } else if (eshopSpinnerPopulated){
                selectedEshop = regionEshopUrls.get(eshopSpinner.getSelectedItemPosition());
                Log.d(LOGTAG, TextHelper.startBuilder("Login to eshop ").append(selectedEshop.getEshopName()).toString());
            } else {
                errorMessage = getResources().getString(R.string.eshop_not_selected);
                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setMessage(errorMessage)
                        .setPositiveButton(
                                R.string.login_btn_error,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Clearing errorMessage on dismiss keeps a stale message
                                        // from being mistaken for the outcome of a later attempt.
                                        errorMessage = null;
                                        dialog.dismiss();
                                    }
                                })
                        .show();
                return;
            }
        }

        doLogin(selectedEshop, login, password);
    }


    /**
     * Posted through handler by the login thread on every path that finishes, so the dialog and
     * navigation run on the handler's thread, not the worker. A null errorMessage is the only
     * success signal.
     */
    public final Runnable loginResultRunnable = new Runnable() {
        public void run() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (errorMessage == null) {
                startActivity(new Intent().setClass(LoginActivity.this, InitActivity.class));
                finish();
            } else {
                // The error dialog is skipped if the activity is already closing, for example
                // after the progress dialog was cancelled. The success branch above does not check
                // this.
                if (!isFinishing()) {
                    new AlertDialog.Builder(LoginActivity.this)
                            .setCancelable(false)
                            .setMessage(errorMessage)
                            .setPositiveButton(
                                    R.string.login_btn_error,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            errorMessage = null;
                                            dialog.dismiss();
                                        }
                                    })
                            .show();
                }
            }
        }
    };


    public void lostPasswordClick(View view) {
        // Opens the lost-password address from a string resource in an external viewer.
        final Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(getResources().getString(R.string.link_lost_password)));
        startActivity(i);
    }

    public void newAccountClick(View view) {
        // Packs each shop as "eshopUrl.0", "eshopUrl.1", and so on, plus "eshopUrlSize". This is
        // the same scheme onCreate reads back, so any activity starting this one should use it
        // too.
        Intent i = new Intent(this, RegistrationActivity.class);

        int j = 0;
        for (EshopUrl url : eshopUrls) {
            i.putExtra("eshopUrl." + j, url);
            j++;
        }
        i.putExtra("eshopUrlSize", eshopUrls.size());

        startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate runs.
        setContentView(R.layout.n_login);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // When arriving from registration, login starts at once with the passed shop, before the
        // views below are bound. The three-argument doLogin does not touch loginNameView or
        // passwordView.
        if (intent.getBooleanExtra(BUNDLE_LOGIN_AFTER_REGISTRATION, false)) {
            this.login = intent.getStringExtra(BUNDLE_LOGIN_AFTER_REGISTRATION_USERNAME);
            this.password = intent.getStringExtra(BUNDLE_LOGIN_AFTER_REGISTRATION_PASSWORD);

            doLogin((EshopUrl) intent.getSerializableExtra(BUNDLE_LOGIN_AFTER_REGISTRATION_ESHOPURL), login, password);

        }


        // Rebuilds the shop list from the numbered extras, skipping missing entries; a missing
        // size extra yields an empty list. The list is then sorted with EshopUrlNameComparator.
        final int eshopUrlSize = intent.getIntExtra("eshopUrlSize", 0);
        for (int i = 0; i < eshopUrlSize; i++) {
            final EshopUrl eshopUrl = (EshopUrl) intent.getSerializableExtra("eshopUrl." + i);
            if (eshopUrl != null) {
                eshopUrls.add(eshopUrl);
            }
        }
        Collections.sort(eshopUrls, new EshopUrlNameComparator());

        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        final Button button = (Button) findViewById(R.id.Button_login_submit);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doLogin();
            }
        });

        final View.OnClickListener startWithWookyListener = new View.OnClickListener() {
            public void onClick(View v) {
                LoginActivity.this.newAccountClick(v);
            }
        };

        final View startWithWookyButton = findViewById(R.id.Button_login_startWithWooky);
        startWithWookyButton.setOnClickListener(startWithWookyListener);

        loginNameView = (EditText) findViewById(R.id.EditText_login_username);
        passwordView = (EditText) findViewById(R.id.EditText_login_password);
        // The keyboard Done action submits like the button. Returning true consumes the action;
        // other actions fall through to default handling.
        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    doLogin();
                    return true;
                }
                return false;
            }
        });

        eshopSpinner = (Spinner) findViewById(R.id.Spinner_login_eShop);
        eshopSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                      /* Show help */
                final String selectedNF = getSelectedNicknameFormat();
                CharSequence nick = ((Spinner) parent).getPrompt();
                // The username info button is made visible once the selection differs from the
                // spinner prompt; it is never hidden again here.
                if (!nick.equals((parent.getSelectedItem().toString()))) {
                    findViewById(R.id.Button_login_usernameInfo).setVisibility(View.VISIBLE);
                }
                // A format containing "@" marks usernames as e-mail addresses, sets emailUsername
                // and swaps the field hint.
                if (selectedNF.contains("@")) {
                    emailUsername = true;
                    loginNameView.setHint(getString(R.string.login_EditText_username_email));
                } else {
                    emailUsername = false;
                    loginNameView.setHint(getString(R.string.login_EditText_username));
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        regionSpinner = (Spinner) findViewById(R.id.Spinner_login_region);

        // The region spinner is filled only when that build property is exactly "true" and the
        // device is one of the two models special-cased in getAppID.
        if ("true".equals(Properties.getProperty("isArchos")) && ("A7EB-WK".equals(Build.MODEL) || "AN8G2-WK".equals(Build.MODEL))) {
            setEShopRegionSpinner();
        }

        findViewById(R.id.Button_login_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Shows address with list of possible eshops to which docks could be login.
     */
    public void showPossibleEShops() {
        // Opens the address listing possible shops in an external viewer, in the same way as
        // lostPasswordClick.
        final Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(getResources().getString(R.string.login_possibleEShops_link)));
        startActivity(i);
    }

    /**
     * Static accessor used inside the login thread to pass the language field into
     * Reader.createNewReader.
     */
    public static String getLanguage(LoginActivity activity) {
        return activity.language;
    }


    /**
     * Shows a cancelable progress dialog, then runs activation, local reader setup and error
     * mapping on a new thread. The outcome is reported only through errorMessage and one post of
     * loginResultRunnable per path.
     */
    public void doLogin(final EshopUrl eshopUrl, final String username, final String password) {

        // eshopUrl may be null when no region shops exist; it is then left out of the log and of
        // the language setting in the success path.
        Log.d(LOGTAG, TextHelper.startBuilder("EShop - ").append(eshopUrl == null ? null : eshopUrl.getEshopName()).toString());
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.login_checking));
        // Cancelling the dialog finishes the activity but does not stop the thread started below.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        progressDialog.show();
        Thread t = new Thread() {
            public void run() {
                // abort when external storage is not writable
                if ("true".equals(Properties.getProperty("disableInternalInstalation"))) {
                    File extSDCard = Environment.getExternalStorageDirectory();
                    if (extSDCard == null || !extSDCard.canWrite()) {
                        errorMessage = getResources().getString(R.string.login_cannot_load_sd_card);
                        handler.post(loginResultRunnable);
                        return;
                    }
                }

                final int appID = getAppID(getResources());
                // The user agent is the device model with a prefix; for model "ABC" it is
                // "android: ABC". It also feeds the key password derivation below.
                final String userAgent = TextHelper.startBuilder("android: ").append(android.os.Build.MODEL).toString();
                final ActivateReaderService as =
                        new ActivateReaderService(appID, userAgent, username, password,
                                eshopUrl == null ? 0 : eshopUrl.getEshopId(), shortSn);

                try {
                    // errorMessage is preset to the connection error and cleared only if execute()
                    // returns. Any of the three caught exceptions therefore leaves it set, and the
                    // attempt ends below.
                    errorMessage = getResources().getString(R.string.login_connection_error);
                    as.execute();
                    errorMessage = null;
                } catch (IOException e) {
                    Log.e(LOGTAG, "IOException", e);
                } catch (SAXException e) {
                    Log.e(LOGTAG, "SAXException", e);
                } catch (ParserConfigurationException e) {
                    Log.e(LOGTAG, "ParserConfigurationException", e);
                }
                if (errorMessage != null) {
                    handler.post(loginResultRunnable);
                    return;
                }
                final ActivateReaderService.ActivateReaderResponse response = as.getResponse();
                // Activation counts as successful only with a non-null, non-fault response whose
                // status is the string "0".
                if (response != null && !response.isFault() && response.getStatus() != null && response.getStatus().equals("0")) {
                    try {
                        // Before the new reader is created, the previous application directory is
                        // wiped, auto-download is turned off, notifications are cleared, the
                        // audiobook service is told to stop and Worker is told to cancel its
                        // tasks.
                        Reader.deleteApplicationDirectory();
                        SharedPreferencesManager.saveAutoDownloadContent(LoginActivity.this, false);
                        NotifUtil.removeAll(getBaseContext());
                        Log.i(LOGTAG, "activated with deviceId: " + response.getDeviceId());
                        startService(new Intent(LoginActivity.this, AudiobooksService.class).
                                putExtra("audiobooks_task", new AudiobooksTask(
                                        AudiobooksTask.TaskTypes.AUDIOBOOKS_STOP_SERVICE)));
                        startService(new Intent(LoginActivity.this, Worker.class).putExtra(
                                "sk.dordaro.android.eBookReader.ServiceType",
                                "sk.dordaro.android.eBookReader.CancelTasks"));

                        //Save credentials to reader
                        errorMessage = getResources().getString(R.string.login_init_error);

                        // The key password is built by joining appID, userAgent, username, userId,
                        // deviceId and a fixed suffix with "+", hashing it with
                        // StringUtil.sha1hashData and lower-casing the result. For example appID
                        // 5, model "ABC", user "u", userId 7 and deviceId 9 give "5+android:
                        // ABC+u+7+9+wookyReaderv1.0".
                        final String deviceUserID = Integer.toString(appID) + "+" + userAgent + "+" + username + "+" + response.getUserId() + "+" + response.getDeviceId() + "+wookyReaderv1.0";
                        final String keyData = StringUtil.sha1hashData(deviceUserID.getBytes());
                        final String keyPassword = keyData.toLowerCase();

                        // The certificate comes as PEM text, while the key store comes
                        // Base64-encoded and is unlocked with the derived password. The same
                        // decoded bytes and password are also stored in the new reader.
                        final X509Certificate cert = FileUtil.readCertificateFromPem(new ByteArrayInputStream(response.getCertBase64().getBytes()));
                        final PrivateKey privateKey = FileUtil.readPrivateKeyFromPKCS(new ByteArrayInputStream(Base64.decode(response.getP12Base64())), keyPassword);

                        Reader.createNewReader(
                                username,
                                password,
                                response.getDeviceId(),
                                response.getUserId(),
                                privateKey,
                                cert,
                                Base64.decode(response.getP12Base64()),
                                keyPassword,
                                getLanguage(LoginActivity.this),
                                eshopUrl, LoginActivity.this);

                        // Cleared right after the reader is created, so a failure in the later
                        // language or save steps does not count as a failed login and does not
                        // deactivate the device.
                        errorMessage = null;

                        if (eshopUrl != null) {
                            eshopUrl.getRegionCode().toLowerCase().toLowerCase().equals("cz");
                        }

                        // The language defaults to the shop's region code in lower case; a region
                        // of "CZ" is stored as "cz". Without a shop, the current setting is saved
                        // unchanged.
                        final ReaderSettings readerSettings = Reader.getInstance().getSettings();

                        Log.i(LOGTAG, "setLanguage Login ");
                        
                        if (eshopUrl != null) {
                            readerSettings.setLanguage(eshopUrl.getRegionCode().toLowerCase());
                        }
                        readerSettings.saveState();

                    } catch (NoSuchAlgorithmException e) {
                        Log.e(LOGTAG, "NoSuchAlgorithmException", e);
                    } catch (NoSuchPaddingException e) {
                        Log.e(LOGTAG, "NoSuchPaddingException", e);
                    } catch (InvalidKeyException e) {
                        Log.e(LOGTAG, "InvalidKeyException", e);
                    } catch (IOException e) {
                        Log.e(LOGTAG, "IOException", e);
                    } catch (CertificateException e) {
                        Log.e(LOGTAG, "CertificateException", e);
                    } catch (UnrecoverableKeyException e) {
                        Log.e(LOGTAG, "UnrecoverableKeyException", e);
                    } catch (KeyStoreException e) {
                        Log.e(LOGTAG, "KeyStoreException", e);
                    } catch (UnsupportedOperationException e) {
                        Log.e(LOGTAG, "UnsupportedOperationException", e);
                    }

                    // A non-null errorMessage here means reader setup failed after the server
                    // activated the device. Deactivation is requested with the returned deviceId,
                    // and its own failures are only logged.
                    if (errorMessage != null) {
                        final DeactivateReaderService ds =
                                new DeactivateReaderService(username, password, response.getDeviceId());
                        try {
                            ds.execute();
                        } catch (IOException e) {
                            Log.e(LOGTAG, "IOException", e);
                        } catch (SAXException e) {
                            Log.e(LOGTAG, "SAXException", e);
                        } catch (ParserConfigurationException e) {
                            Log.e(LOGTAG, "ParserConfigurationException", e);
                        }
                    }

                    // save appId
                    final SharedPreferences booklistPrefs =
                            getSharedPreferences(getApplicationContext().getPackageName() + ".BookList", Context.MODE_PRIVATE);
                    // The app id is stored under "AppId" in the package's ".BookList" preferences
                    // whenever activation succeeded on the server, even if local setup then
                    // failed.
                    SharedPreferences.Editor editor = booklistPrefs.edit();
                    editor.putInt("AppId", appID);
                    editor.commit();
                } else {
                    // Failed or missing activation: every fault field is logged, then the fault
                    // message is mapped to a user-facing string.
                    if (response == null) {
                        Log.e(LOGTAG, "fatal error response is null");
                    } else {
                        Log.e(LOGTAG, TextHelper.startBuilder("faultCode:").append(response.getFaultCode()).toString());
                        Log.e(LOGTAG, "faultString:" + response.getFaultString());
                        Log.e(LOGTAG, "faultcode:" + response.getFaultcode());
                        Log.e(LOGTAG, "faultmsg:" + response.getFaultMessage());
                        Log.e(LOGTAG, "status:" + response.getStatus());
                    }
                    // Known fault messages are matched case-insensitively; anything else,
                    // including a null response, gets the generic activation error.
                    if (response != null && response.getFaultMessage() != null && "ERR_WRONG_CREDENTIAL".equalsIgnoreCase(response.getFaultMessage())) {
                        errorMessage = getResources().getString(R.string.ERR_WRONG_CREDENTIAL);
                    } else {
                        if (response != null && response.getFaultMessage() != null && "ERR_MISSING_PARAM".equalsIgnoreCase(response.getFaultMessage())) {
                            errorMessage = getResources().getString(R.string.ERR_MISSING_PARAM);
                        } else {
                            if (response != null && response.getFaultMessage() != null && "ERR_REFUSED".equalsIgnoreCase(response.getFaultMessage())) {
                                errorMessage = getResources().getString(R.string.ERR_REFUSED);
                            } else {
                                if (response != null && response.getFaultMessage() != null && "ERR_DB_FAILURE".equalsIgnoreCase(response.getFaultMessage())) {
                                    errorMessage = getResources().getString(R.string.ERR_DB_FAILURE);
                                } else {
                                    if (response != null && response.getFaultMessage() != null && "ERR_MAX_DEVICES".equalsIgnoreCase(response.getFaultMessage())) {
                                        // The max-devices message is formatted with the shop name,
                                        // or with the literal "obchode" when no shop was chosen.
                                        errorMessage = MessageFormat.format(getResources().getString(R.string.ERR_MAX_DEVICES), new Object[]{(eshopUrl == null ? "obchode" : eshopUrl.getEshopName())});
                                    } else {
                                        errorMessage = getResources().getString(R.string.login_activate_error);
                                    }
                                }
                            }
                        }
                    }
                }

                // Reached after both the success and failure branches, so exactly one result post
                // happens per attempt here.
                handler.post(loginResultRunnable);
            }
        };
        t.start();
    }


}
