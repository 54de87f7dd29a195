/*
 * Base activity that applies the reader's language setting to resources. At creation it checks
 * that the saved library location is usable. On resume it checks the stored account status and
 * asks for credentials again when the status is refused or the server was unreachable. The Reader
 * singleton is reached through the ApplicationContext cast in onCreate, so getReader works only
 * after that. Re-authorization runs as an AsyncTask. Its result either refreshes the Reader state,
 * deletes the application directory or shows an error, and every outcome ends by starting
 * InitActivity. Dialogs are shown through fragment transactions keyed by tag.
 */
package sk.dordaro.android.eBookReader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;

import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import sk.dordaro.android.eBookReader.ApplicationContext;
import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.eshopApi.AuthorizeReaderService;
import sk.dordaro.android.eBookReader.fragment.dialog.AbstractDialog;
import sk.dordaro.android.eBookReader.fragment.dialog.IAbstractDialog;
import sk.dordaro.android.eBookReader.fragment.dialog.IDialogListener;
import sk.dordaro.android.eBookReader.fragment.dialog.IDialogLogoutListener;
import sk.dordaro.android.eBookReader.fragment.dialog.LogoutDialog;
import sk.dordaro.android.eBookReader.util.Properties;

import unnamed.TextHelper;

public abstract class AbstractActivity extends FragmentActivity {

   public static final String LOGTAG = "eBookReader";

   /**
    * Set in onCreate and null before it. getReader dereferences it, which is why getResources
    * checks it before touching the Reader.
    */
   public ApplicationContext appContext = null;
   
   /**
    * Lets the anonymous dialog listener in onCreate run the private init once the user has moved
    * the library to phone storage.
    */
   public static void initActivity(AbstractActivity activity) {
      activity.init();
   }
   
   /**
    * Nastavi jazyk z nastaveni citatela do konfiguracie resources.
    */
   private void init() {
      try {
         // Nothing changes when no language is set. Any exception, such as a Reader that is not
         // available yet, is swallowed and the current locale stays. Locale.setDefault changes the
         // JVM-wide default, not only these resources.
         if(getReader().getSettings().getLanguage() != null)  {
            Configuration conf = getBaseContext().getResources().getConfiguration();
            Locale locale = new Locale(getReader().getSettings().getLanguage());
            Locale.setDefault(locale);
            conf.locale = locale;
            getBaseContext().getResources().updateConfiguration(conf,
                                                                getBaseContext().getResources().getDisplayMetrics());
         }
      }
      catch  (Exception ex) {
      }

   }

   /**
    * Delegates to the Reader singleton through the application. It throws NullPointerException
    * before onCreate has set appContext.
    */
   public Reader getReader() {
      return appContext.getReaderInstance();
   }

   public int dipToPx(float dipValue) {
      return AbstractActivity.dipToPx(this, dipValue);
   }

   /**
    * Reapplies the reader's language on every resources lookup, so each lookup returns resources
    * in the chosen locale. Failures are ignored, and the superclass resources are returned either
    * way.
    */
   @Override
   public Resources getResources() {
      try {
         if(appContext != null && getReader().getSettings().getLanguage() != null)  {
            Configuration conf = getBaseContext().getResources().getConfiguration();
            Locale locale = new Locale(getReader().getSettings().getLanguage());
            Locale.setDefault(locale);
            conf.locale = locale;
            getBaseContext().getResources().updateConfiguration(conf,
                                                                getBaseContext().getResources().getDisplayMetrics());
         }
      }
      catch (Exception ex) {
      }
      return super.getResources();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The cast requires getApplicationContext to return an ApplicationContext; otherwise it
      // throws ClassCastException.
      appContext = (ApplicationContext) getApplicationContext();
      // The library location lives in a private preferences file named after the package plus
      // ".BookList". A missing entry reads as the empty string.
      final SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName() +
                                                                       ".BookList", Context.MODE_PRIVATE);
      String libLoc = prefs.getString("libraryLocation", "");
      File sd = Reader.getSdCardDir(this);
      // A blocking dialog appears in two cases: there is no SD card directory and the saved path
      // lacks "app_ebook", or the path lies under the SD directory while external storage is not
      // writable. For example, with sd null and an empty saved path, "" does not contain
      // "app_ebook", so the dialog is shown. With sd present and an empty path, startsWith fails,
      // so init runs directly.
      if ( (sd == null && !libLoc.contains("app_ebook")) || (sd != null && libLoc.startsWith(sd.getAbsolutePath()) && !Environment.getExternalStorageDirectory().canWrite()) )
      {
         Log.i(LOGTAG, "abstract activity not SD dialog");
         Log.i(LOGTAG, "podmienka " + (sd==null)+(!libLoc.contains("app_ebook"))+((sd != null)&& (libLoc.startsWith(sd.getAbsolutePath()))) + (!Environment.getExternalStorageDirectory().canWrite()));
         // When the property is "true" the only choice is to close the activity, and init never
         // runs.
         if ("true".equals(Properties.getProperty("disableInternalInstalation")))
         {
            new AlertDialog.Builder(this)
            .setCancelable(false)
            .setMessage(R.string.login_cannot_load_sd_card)
            .setPositiveButton(R.string.login_btn_error, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  AbstractActivity.this.finish();
                  dialog.dismiss();
               }
            })
            .show();
         }
         else
         {
            // Otherwise the user may switch the library to phone storage (yes) or close the
            // activity (no). The dialog cannot be cancelled, so one button must be chosen.
            new AlertDialog.Builder(this)
            .setCancelable(false)
            .setMessage(R.string.sd_card_not_exists)
            .setPositiveButton(R.string.download_book_btn_yes, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  SharedPreferences.Editor edit = prefs.edit();
                  edit.putString("libraryLocation", Reader.getPhoneDir(AbstractActivity.this).getAbsolutePath());
                  // commit writes synchronously, so the new location is stored before the Reader
                  // is pointed at it and the locale is applied.
                  edit.commit();
                  Reader.updateDirName(Reader.getPhoneDir(AbstractActivity.this).getAbsolutePath());
                  dialog.dismiss();
                  initActivity(AbstractActivity.this);
               }
            })
            .setNegativeButton(R.string.download_book_btn_no, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  AbstractActivity.this.finish();
                  dialog.dismiss();
               }
            })
            .show();
         }
      }
      else {
         init();
      }
   }
   
   @Override
   public void onDestroy() {
      super.onDestroy();
   }
   
   /**
    * Only a status of ERR_REFUSED or ERR_COULD_NOT_CONNECT triggers anything. A null status or any
    * other value leaves the activity as it is.
    */
   @Override
   public void onResume() {
      try {
         super.onResume();
         String status = getReader().getAccountStatus();
         if (status != null && ("ERR_REFUSED".equals(status) || "ERR_COULD_NOT_CONNECT".equals(status))) {
               // A user id of -1 is only logged, and no dialog is shown.
               if (Reader.getInstance().getUserId() == -1) {
                  Log.i(LOGTAG, "AbstractActitity onResume check Account status suspended ! -> anonymous user");
               }
               else if ("ERR_COULD_NOT_CONNECT".equals(status) || "ERR_REFUSED".equals(status)) {
                  // The logout dialog offers to re-enter credentials. Cancelling finishes the
                  // activity; confirming dismisses the dialog and starts AuthorizeAccount with the
                  // login and password in that order.
                  LogoutDialog dialog = (LogoutDialog) LogoutDialog.newInstance(true);
                  showDialog(dialog, new IDialogLogoutListener() {

                     @Override
                     public void onPositiveButtonClicked(IDialogListener.DialogType dialogType, IAbstractDialog abstractDialog) {
                     }

                     @Override
                     public void onNegativeButtonClicked(IDialogListener.DialogType dialogType, IAbstractDialog abstractDialog) {
                        finish();
                     }

                     @Override
                     public void onUserConfirmData(String login, String password) {
                        dialog.dismiss();
                        new AuthorizeAccount(AbstractActivity.this).execute(new String[] {login, password});
                     }
                  });
                  // The state is saved right away, before the user answers, because showing the
                  // dialog does not wait for input.
                  getReader().saveState();
               }
         }
      }
      catch (UnsupportedOperationException e) {
         Log.w(LOGTAG, "No identity found, creating anonymous identity, v(AbstractActiv)", e);
         try {
            try {
               Reader.getInstance();
            }
            catch (UnsupportedOperationException e1) {
               Reader.createNewReader(null, null, -1, -1, null, null, null, null, null, null, this);
            }
         }
         catch (NoSuchAlgorithmException e1) {
            Log.e(LOGTAG, "NoSuchAlgorithmException", e1);
         }
         catch (NoSuchPaddingException e1) {
            Log.e(LOGTAG, "NoSuchPaddingException", e1);
         }
         catch (InvalidKeyException e1) {
            Log.e(LOGTAG, "InvalidKeyException", e1);
         }
         catch (IOException e1) {
            Log.e(LOGTAG, "IOException", e1);
         }
      }
      catch (Exception e) {
         Log.i(LOGTAG, "Exception", e);
      }

   }


   /**
    * Checks the entered credentials with the authorization service off the main thread. A
    * non-cancelable progress dialog covers the call. The response decides whether the Reader state
    * is refreshed, the application directory is deleted or an error is shown.
    */
   public class AuthorizeAccount extends AsyncTask<String, Void, AuthorizeReaderService.AuthorizeReaderResponse> {

      public ProgressDialog dialog = null;
      public Activity parentActivity = null;

      public AuthorizeAccount(Activity activity) {
         this.parentActivity = activity;
         dialog = new ProgressDialog(parentActivity);
      }

      @Override
      public AuthorizeReaderService.AuthorizeReaderResponse doInBackground(String... params) {
         // params must hold the login at index 0 and the password at index 1, as onUserConfirmData
         // passes them. Fewer values throw ArrayIndexOutOfBoundsException.
         String username = params[0];
         String pass = params[1];
         AuthorizeReaderService authorizeReaderService = new AuthorizeReaderService(getReader().getDeviceId(), username,
                                                                                    pass);
         try {
            authorizeReaderService.execute();
            return authorizeReaderService.getResponse();
         } catch (IOException e) {
            Log.e(LOGTAG, "IOException", e);
         } catch (SAXException e) {
            Log.e(LOGTAG, "SAXException", e);
         } catch (ParserConfigurationException e) {
            Log.e(LOGTAG, "ParserConfigurationException", e);
         }
         // I/O or XML failures yield null, which onPostExecute reports as an unknown error.
         return null;
      }

      @Override
      public void onPreExecute() {
         dialog.setCancelable(false);
         dialog.setMessage(getResources().getString(R.string.account_activate_checking));
         dialog.show();
      }


      @Override
      public void onPostExecute(AuthorizeReaderService.AuthorizeReaderResponse response) {
         dialog.dismiss();
         // A non-fault response is judged by its status, compared in lower case so "Active" also
         // counts. Any other non-null status deletes the application directory and starts
         // InitActivity. "active" clears the account status, stamps the last ping and saves the
         // Reader. A null status shows an unknown error.
         if (response != null && !response.isFault()) {
            if (response.getStatus() != null && !"active".equals(response.getStatus().toLowerCase())) {
               //logout
               parentActivity.finish();
               Reader.deleteApplicationDirectory();
               parentActivity.startActivity(new Intent().setClass(parentActivity, InitActivity.class));
               return;
            }
            else if (response.getStatus() != null && "active".equals(response.getStatus().toLowerCase())) {
               getReader().setAccountStatus(null);
               getReader().setLastPing(new Date());
               try {
                  getReader().saveState();
               } catch (Exception e) {
                  Log.e(LOGTAG, "cannot save reader state", e);
               }
            }
            else {
               Toast.makeText(parentActivity, getResources().getString(R.string.ERR_UNKNOWN), Toast.LENGTH_LONG).show();
            }
         }
         else {
            // Fault messages are matched ignoring case. ERR_REFUSED and ERR_DB_FAILURE delete the
            // application directory and start InitActivity without a toast. ERR_WRONG_CREDENTIAL,
            // ERR_MISSING_PARAM and ERR_MAX_DEVICES map to their own strings. A null response or
            // any other message shows ERR_UNKNOWN. For example, "err_max_devices" shows the
            // ERR_MAX_DEVICES text.
            String errMsg = null;
            if (response == null) {
               errMsg = getResources().getString(R.string.ERR_UNKNOWN);
            }
            else {
               Log.e(LOGTAG, TextHelper.startBuilder("faultCode:").append(response.getFaultCode()).toString());
               Log.e(LOGTAG, "faultString:" + response.getFaultString());
               Log.e(LOGTAG, "faultcode:" + response.getFaultcode());
               Log.e(LOGTAG, "faultmsg:" + response.getFaultMessage());
               Log.e(LOGTAG, "status:" + response.getStatus());
            }
            if (response != null && response.getFaultMessage() != null && "ERR_WRONG_CREDENTIAL".equalsIgnoreCase(response.getFaultMessage())) {
               errMsg = getResources().getString(R.string.ERR_WRONG_CREDENTIAL);
            }
            else if (response != null && response.getFaultMessage() != null && "ERR_MISSING_PARAM".equalsIgnoreCase(response.getFaultMessage())) {
               errMsg = getResources().getString(R.string.ERR_MISSING_PARAM);
            }
            else if (response != null && response.getFaultMessage() != null && "ERR_REFUSED".equalsIgnoreCase(response.getFaultMessage())) {
               parentActivity.finish();
               Reader.deleteApplicationDirectory();
               parentActivity.startActivity(new Intent().setClass(parentActivity, InitActivity.class));
               return;
            }
            else if (response != null && response.getFaultMessage() != null && "ERR_DB_FAILURE".equalsIgnoreCase(response.getFaultMessage())) {
               parentActivity.finish();
               Reader.deleteApplicationDirectory();
               parentActivity.startActivity(new Intent().setClass(parentActivity, InitActivity.class));
               return;
            }
            else if (response != null && response.getFaultMessage() != null && "ERR_MAX_DEVICES".equalsIgnoreCase(response.getFaultMessage())) {
               errMsg = getResources().getString(R.string.ERR_MAX_DEVICES);
            }
            else {
               errMsg = getResources().getString(R.string.ERR_UNKNOWN);
            }
            Toast.makeText(parentActivity, errMsg, Toast.LENGTH_LONG).show();
         }
         // Reached by every path that did not return, including a successful "active" check, so
         // the activity is always replaced by InitActivity.
         parentActivity.finish();
         parentActivity.startActivity(new Intent().setClass(parentActivity, InitActivity.class));

      }
   }
   
   /**
    * Only AbstractDialog instances get the listener and are shown. A null or any other
    * DialogFragment is silently ignored.
    */
   public void showDialog(DialogFragment dialogFragment, IDialogListener dialogListener) {
      if (dialogFragment != null && dialogFragment instanceof AbstractDialog) {
         ((AbstractDialog) dialogFragment).setOnDialogListener(dialogListener);
         showDialog(dialogFragment);
      }
   }
   /**
    * Konvertuje velkost v dp na pixely pre zadany kontext.
    * 
    * @param contx
    *           kontext
    * @param dipValue
    *           velkost v dp
    * @return velkost v pixeloch
    */
   public static int dipToPx(Context contx, float dipValue) {
      Resources r = contx.getResources();
      // applyDimension multiplies by the display density, and the cast truncates. For example, 10
      // dp at density 1.5 gives 15 px, while 3 dp gives 4.5 and then 4.
      return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                             dipValue,
                                             r.getDisplayMetrics());
   }
   
   /**
    * All dialogs shown this way share the tag "dialog", so each one replaces the previous one.
    */
   public void showDialog(DialogFragment dialogFragment) {
      showDialog(dialogFragment, "dialog");
   }
   
   public void showDialog(DialogFragment dialogFragment, String dialogTag) {
      // Removing any fragment with the same tag in the same transaction keeps at most one dialog
      // per tag. addToBackStack lets popping the back stack reverse the whole transaction.
      FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
      Fragment prev = this.getSupportFragmentManager().findFragmentByTag(dialogTag);
      if (prev != null) {
         ft.remove(prev);
      }
      ft.addToBackStack(null);
      dialogFragment.show(ft, dialogTag);
   }
}
