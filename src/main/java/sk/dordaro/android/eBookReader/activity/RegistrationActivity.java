package sk.dordaro.android.eBookReader.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.EshopUrl;
import sk.dordaro.android.eBookReader.eshopApi.EShopRegistrationService;

/**
 * Class <b>RegistrationActivity</b> is used for registration to eshop.
 * It contains fields for entering nickname, password and password confirm as well as combo boxes
 * for selecting preferred eshop a region
 */
public class RegistrationActivity extends LoginRegistrationActivity{
	/**
	 * final variable used as minimum lenght of password
	 */
	public final int MIN_PASWORD_LENGTH = 6;
	/**
	 * formData filled by user while registration
	 */
	public FormData formData;
	/**
	 * EditText for nickname
	 */
	public EditText loginNameView;
	/**
	 * contains the format (regular expression) the nickname has to match, empty if any nickname is accepted
	 */
	public String nicknameFormat;
	/**
	 * response from eshop
	 */
	public EShopRegistrationService.EShopRegistrationResponse response;
	/**
	 * status of response
	 */
	public String status;
	/**
	 * field that specified whether registration was successful or not
	 */
	public boolean registrationSuccessful;
	/**
	 * LOGTAG that shows messages in LogCat
	 */
	public static final String LOGTAG = "eBookReader"; 
	/**
	 * progressDialog for delay while checking login and password
	 */
	public ProgressDialog progressDialog = null;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // setContentView runs before super.onCreate, presumably so that the parent's onCreate
        // finds views already in place.
        setContentView(R.layout.registration_activity);
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // The eshop list comes in as a count plus serialized extras named "eshopUrl.0",
        // "eshopUrl.1" and so on. Missing entries are skipped, and a count of 0 leaves eshopUrls
        // unchanged.
        int eshopUrlSize = intent.getIntExtra("eshopUrlSize", 0);
        for(int i=0; i<eshopUrlSize; i++)
        {
        	EshopUrl eshopUrl = (EshopUrl) intent.getSerializableExtra("eshopUrl." + i);
        	if(eshopUrl != null)
        		eshopUrls.add(eshopUrl);
        }
        
        loginNameView = (EditText)findViewById(R.id.EditText_registration_username);
        
        eshopSpinner = (Spinner)findViewById(R.id.Spinner_registration_eShop);
        regionSpinner = (Spinner)findViewById(R.id.Spinner_registration_region);
        
        setEShopRegionSpinner();

        eshopSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(final AdapterView<?> adapter, final View view, final int index, final long id) {
				nicknameFormat = getSelectedNicknameFormat();
				
				CharSequence prompt = ((Spinner) adapter).getPrompt();
				String selected = adapter.getSelectedItem().toString();
				// The username info button is shown only after a real eshop is picked, not while
				// the spinner still shows its prompt.
				if(!prompt.equals(selected))
					findViewById(R.id.Button_login_usernameInfo).setVisibility(View.VISIBLE);
				
				// A format containing "@" is taken to mean that the username must be an email
				// address, so the hint changes to match.
				if (nicknameFormat.contains("@"))
				{
					emailUsername = true;
					loginNameView.setHint(getString(R.string.login_EditText_username_email));
				}
				else 
				{
					emailUsername = false;
					loginNameView.setHint(getString(R.string.login_EditText_username));
				}
				String allowedRegistration = getSelectedEshopAllovedRegistration();
				// A value containing "web" means this eshop allows registration only on its
				// website. The text after the first three characters is used as the URL, so "web"
				// followed by a URL gives that URL.
				if(allowedRegistration.contains("web"))
				{
					String url = allowedRegistration.substring(3);
					String shopUrl = (String) eshopSpinner.getSelectedItem();
					String message = getResources().getString(R.string.ERR_WRONG_ESHOP) + " " +  "<a href=\"" + url + "\">" + shopUrl + "</a>.";
					TextView textView;
					AlertDialog dlg = new AlertDialog.Builder(RegistrationActivity.this)
					.setMessage(Html.fromHtml(message))
					.setCancelable(false)
		        	.setPositiveButton(R.string.login_btn_error, new DialogInterface.OnClickListener() {
		        			@Override
		        			public void onClick(final DialogInterface dialog, final int which) {
		        				dialog.dismiss();
		        				// Closing this dialog also closes the screen, because this eshop
		        				// cannot register users from the app.
		        				RegistrationActivity.this.finish();
		        			}
		        		}).create();
					
					dlg.show();
					// The message TextView exists only after show(). Setting LinkMovementMethod on
					// it makes the HTML link clickable.
					textView = (TextView) dlg.findViewById(android.R.id.message);
					textView.setMovementMethod(LinkMovementMethod.getInstance());
				}
			}

			public void onNothingSelected(final AdapterView<?> parent) {
			}
        });
        
        final Button registrationButton = (Button) findViewById(R.id.Button_registration_submit);
        registrationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// This local loginNameView hides the field of the same name, and both refer to the
            	// same view.
            	final EditText loginNameView = (EditText) findViewById(R.id.EditText_registration_username);
            	final EditText passwordView = (EditText) findViewById(R.id.EditText_registration_password);
            	final EditText passwordConfirmView = (EditText) findViewById(R.id.EditText_registration_password_confirm);
            	final String nickname = loginNameView.getText().toString();
            	final String password = passwordView.getText().toString();
            	final String passwordConfirm = passwordConfirmView.getText().toString();
            	final int appId = LoginActivity.getAppID(getResources());
            	final int eshopId = getSelectedEshopId();

            	// The format is read again here, so the check uses the current selection even if
            	// the spinner listener has not run.
            	nicknameFormat = getSelectedNicknameFormat();
            	formData = new FormData(nickname, password, appId, eshopId);
            	final String message = formCheck(formData, passwordConfirm);
            	// An empty message means the form passed every check.
            	if (!message.equals("")){
            				AlertDialog loginCheckDialog = new AlertDialog.Builder(RegistrationActivity.this)
            				.setCancelable(false)
            				.setMessage(message)
            				.setPositiveButton(R.string.login_btn_error, new DialogInterface.OnClickListener() {
                    					public void onClick(final DialogInterface dialog, final int which) {
                    						dialog.dismiss();   
                    					}
            				}).show();
            	return;
            	}
            	String allowedRegistration = getSelectedEshopAllovedRegistration();
            	// The same website-only check as in the spinner listener, except that here closing
            	// the dialog keeps the screen open.
            	if(allowedRegistration.contains("web"))
            	{
            		String url = allowedRegistration.substring(3);
            		String shopUrl = (String) eshopSpinner.getSelectedItem();
            		String message2 = getResources().getString(R.string.ERR_WRONG_ESHOP) + " " +  "<a href=\"" + url + "\">" + shopUrl + "</a>.";
            		AlertDialog dialog2 = new AlertDialog.Builder(RegistrationActivity.this)
            		.setMessage(Html.fromHtml(message2))
		        	.setPositiveButton(R.string.login_btn_error, new DialogInterface.OnClickListener() {
		        			@Override
		        			public void onClick(final DialogInterface dialog, final int which) {
		        				dialog.dismiss();
		        			}
		        		}).create();
            	
            		dialog2.show();
            		TextView textView2 = (TextView) dialog2.findViewById(android.R.id.message);
            		textView2.setMovementMethod(LinkMovementMethod.getInstance());
            		return;
            	}
            	progressDialog = new ProgressDialog(RegistrationActivity.this);
            	progressDialog.setMessage(getResources().getString(R.string.login_checking));
            	progressDialog.show();
            	
            	// The task shows the result and closes progressDialog when it finishes.
            	new EShopRegistrationTask().execute(formData);
            }
        });
          
        final Button cancelButton = (Button) findViewById(R.id.Button_registration_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		RegistrationActivity.this.finish();
            }
        });
        
    }
    
    /**
     * Function which checks whether the nickname matches the required format.
     * @param nickname = nickname to check
     * @param format = regular expression the nickname has to match, empty string accepts any nickname
     * @return TRUE if format is empty or nickname matches it; false- otherwise;
     */
    private boolean correctNick(String nickname, String format)
    {
    	// An empty format accepts any nickname. Otherwise the whole nickname must match the
    	// regular expression.
    	if(format.equals(""))
    		return true;
    	if(!nickname.matches(format))
    		return false;
		return true;
    }
    
    /**
     * Function which return actual eshopUrl
     * @param eshopId = actual id of selected eshoppUrl
     * @return actual eshopUrl, if eshopId is not in eshopUrls list return first EshopUrl
     */
    private EshopUrl getEshop(int eshopId)
    {
    	for(EshopUrl eshopUrl : eshopUrls){
    		if(eshopUrl.getEshopId() == eshopId)
    			return eshopUrl;
    	}
    	// Falls back to the first eshop, and throws if eshopUrls is empty.
    	return eshopUrls.get(0);
    }
    
    /**
     * Function which returns information about how registration is allowed at the selected eshop
     * @return allowed registration info of the selected eshop, empty string if no eshop matches
     */
    private String getSelectedEshopAllovedRegistration()
    {
    	String eshopName = (String) eshopSpinner.getSelectedItem();
        for(EshopUrl eshopUrl : eshopUrls){
        	if(eshopUrl.getEshopName().equals(eshopName)) 
        		return eshopUrl.getEshopAllovedRegistration();
        }
        return "";
    }
    
    /**
     * Function which returns selected eshopId based on name of selected eshop
     * @return eshopId as int
     */
    private int getSelectedEshopId()
    {
    	String eshopName = (String) eshopSpinner.getSelectedItem();
        for(EshopUrl eshopUrl : eshopUrls){
        	if(eshopUrl.getEshopName().equals(eshopName)) 
        		return eshopUrl.getEshopId();
        }
        // 0 is returned when no eshop name matches the selected item.
        return 0;
    }
    
    /**
     * Function which return selected eshopUrl based on name of selected eshop
     * @return String eshopUrl of selected eshop
     */
    private String getSelectedEshopUrl()
    {
    	String eshopName = (String) eshopSpinner.getSelectedItem();
        for(EshopUrl eshopUrl : eshopUrls){
        	if(eshopUrl.getEshopName().equals(eshopName)) 
        		return eshopUrl.getEshopUrl();
        }
        return "";
    }
    
    /**
     * Function which call LoginActivity with permission for login after registration
     */
    private void loginAfterRegistration() {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("loginAfterRegistration", true);
		intent.putExtra("loginAfterRegistrationUsername", formData.nickname);
		intent.putExtra("loginAfterRegistrationPassword", formData.password);
		// The EshopUrl is passed as an intent extra so that LoginActivity can sign in to the same
		// eshop.
		intent.putExtra("loginAfterRegistrationEshopURL", getEshop(formData.eshopId));
		RegistrationActivity.this.finish();
		startActivity(intent);
	} 
    
    /**
     * Function which check correctness on login form data
     * @param formData = nickname, password, appId and eshopId info
     * @param passwordConfirm = info about confirmed password
     * @return message of a single mistake (password length first, then password confirm, then nickname), empty if the form is correct
     */
    private String formCheck(FormData formData, String passwordConfirm)
    {
    	// Each later check overwrites the message of an earlier one. So only the highest-priority
    	// failure is reported: password length, then password confirmation, then nickname format.
    	// For example, a 4-character password that does not match its confirmation reports only
    	// the length error.
    	String text2 = "";
    	if (!correctNick(formData.nickname, nicknameFormat))
    	{
    		if(nicknameFormat.contains("@"))
    			text2 = getResources().getString(R.string.registration_err_nickname_not_in_mail_form);
    		else
    			text2 = getResources().getString(R.string.ERR_NICKNAME_WRONG_FORMAT);
    	}
    	String text3 = text2;
    	if (!formData.password.equals(passwordConfirm))
    		text3 = getResources().getString(R.string.ERR_PASSWORD_CONFIRM_FAILURE);
    	String text4 = text3;
    	if(formData.password.length()<MIN_PASWORD_LENGTH)
    		text4 = getResources().getString(R.string.ERR_PASSWORD_LENGTH_FAILURE);
    	return text4;
    	
    }
    
    /**
     * Function which shows the registration result in AlertDialog and provides info to user
     * @param response = actual response from eshop
     */
    private void notifyUser(final EShopRegistrationService.EShopRegistrationResponse response) {
		String message = "";
		registrationSuccessful = false;
		// Registration counts as successful only when the response exists, is not a fault, and has
		// status "0".
		if (response != null && !response.isFault() && response.getStatus() != null && response.getStatus().equals("0")) {
			message = getResources().getString(R.string.registration_successful);
			registrationSuccessful = true;
		}
		else {
			if (response == null) {
				Log.e(LOGTAG, "fatal error response is null");
			}
			else {
				Log.e(LOGTAG, "faultCode:" + response.getFaultCode());
				Log.e(LOGTAG, "faultString:" + response.getFaultString());
				Log.e(LOGTAG, "faultcode:" + response.getFaultcode());
				Log.e(LOGTAG, "faultmsg:" + response.getFaultMessage());
				Log.e(LOGTAG, "status:" + response.getStatus());
			}
			// Fault messages are compared ignoring case. ERR_MAX_DEVICES gives an empty message,
			// and any unrecognised fault gives the generic activation error.
			if (response != null && response.getFaultMessage() != null && "ERR_WRONG_CREDENTIAL".equalsIgnoreCase(response.getFaultMessage())) 
				message = getResources().getString(R.string.ERR_WRONG_CREDENTIAL);
			else if(response != null && response.getFaultMessage() != null && "ERR_MISSING_PARAM".equalsIgnoreCase(response.getFaultMessage()))
				message = getResources().getString(R.string.ERR_MISSING_PARAM);
			else if(response != null && response.getFaultMessage() != null && "ERR_CONFLICT_OPERATION".equalsIgnoreCase(response.getFaultMessage()))
				message = getResources().getString(R.string.registration_err_account_exists);
			else if(response != null && response.getFaultMessage() != null && "ERR_REFUSED".equalsIgnoreCase(response.getFaultMessage()))
				message = getResources().getString(R.string.ERR_REFUSED);
			else if(response != null && response.getFaultMessage() != null && "ERR_DB_FAILURE".equalsIgnoreCase(response.getFaultMessage()))
				message = getResources().getString(R.string.ERR_DB_FAILURE);
			else if(response != null && response.getFaultMessage() != null && "ERR_MAX_DEVICES".equalsIgnoreCase(response.getFaultMessage()))
				message = "";
			else	
				message = getResources().getString(R.string.login_activate_error);
		}
    	new AlertDialog.Builder(this)
        .setCancelable(false)
        .setMessage(message)
        .setPositiveButton(R.string.dialog_Button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
            	dialog.dismiss();
            	// Only after a successful registration does the OK button go on to log in with the
            	// same credentials.
            	if(registrationSuccessful)
            		loginAfterRegistration();
            }
        })
        .show();
	}
	
    /**
     * Class <b>FormData</b> keeps information filled by user in registration form.
     */
    public class FormData {
        public String nickname;
        public String password;
        public int appId;
        public int eshopId;

        /**
         * FormData constructor for saving information in instance of this class parameters are set to the field of form data.
         * @param nickname = nickname filled by user (it can be an email address too)
         * @param password = password filled by user
         * @param appId = application id
         * @param eshopId = eshopId in the eshop selected by user
         */
        public FormData(String nickname, String password, int appId, int eshopId){
        	this.nickname = nickname;
        	this.password = password;
        	this.appId = appId;
        	this.eshopId = eshopId;
        }
    }
    
    /**
     * Task <b>EShopRegistrationTask</b> asynchronously sends registration data to the eshop service.
     * Moreover it provide info to user about registration completition.
     */
	public class EShopRegistrationTask extends AsyncTask<FormData, Void, Void>{
	
		public EShopRegistrationTask() {
			super();
		}
		
		@Override
		public Void doInBackground(FormData... params) {
			response = null;
			try {
				// Only the first FormData is used.
				FormData formData = params[0];
				EShopRegistrationService service = new EShopRegistrationService(formData.appId, formData.eshopId, formData.nickname, formData.password);
				service.execute();
				// Every caught exception leaves response null, so notifyUser shows the generic
				// error.
				response = service.getResponse();
				
			}
			catch (IOException ioe) {
				Log.e(LOGTAG, "IOException", ioe);
			}
			catch (SAXException e) {
				Log.e(LOGTAG, "SAXException", e);
			}
			catch (ParserConfigurationException e) {
				Log.e(LOGTAG, "ParserConfigurationException", e);
			}
			catch (IndexOutOfBoundsException e) {
				Log.e(LOGTAG, "IndexOutOfBoundsException", e);
			} 
			catch (NullPointerException e) {
				Log.e(LOGTAG, "NullPointerException", e);
			}
			return null;
		}
		
		@Override
		public void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			notifyUser(response);
			// status is never assigned in this class, so this logs its current value, which is
			// null unless set elsewhere.
			Log.d(LOGTAG, "status: "+status);    
			progressDialog.dismiss();
		}
	}
}
