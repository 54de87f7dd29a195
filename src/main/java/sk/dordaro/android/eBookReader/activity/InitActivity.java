/*
 * Startup activity that shows the splash, settles where the library lives, prepares the reader and
 * then opens the first screen. onCreate runs its checks and starts
 * CheckCopyFilesFromOldVersionTask, which calls copyFilesFromOldVersion on a background thread. A
 * true result runs CopyFiles, which moves the private "ebook" directory into the stored library
 * location and restarts this activity; a false result calls init. init either shows a pending
 * error, or initializes the reader and starts splashTimerThread, first asking installed branded
 * readers about a login when there is no user. When the timer ends it posts startNextScreen. The
 * steps share the "<package>.BookList" preferences and the errorMessage field.
 */
package sk.dordaro.android.eBookReader.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Messenger;
import android.os.StatFs;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.google.ads.conversiontracking.GoogleConversionPing;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import sk.dordaro.android.eBookReader.ApplicationContext;
import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.AudioBook;
import sk.dordaro.android.eBookReader.ebook.EBook;
import sk.dordaro.android.eBookReader.ebook.ImageBook;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.ebook.Task;
import sk.dordaro.android.eBookReader.ebook.Worker;
import sk.dordaro.android.eBookReader.eshopApi.ApplicationUpdateService;
import sk.dordaro.android.eBookReader.upgradebrand.ImportEbook;
import sk.dordaro.android.eBookReader.upgradebrand.ImportImageBook;
import sk.dordaro.android.eBookReader.upgradebrand.ImportReaderSettings;
import sk.dordaro.android.eBookReader.upgradebrand.UpgradeServiceClientHandler;
import sk.dordaro.android.eBookReader.upgradebrand.UpgradeServiceConnection;
import sk.dordaro.android.eBookReader.util.FileUtil;
import sk.dordaro.android.eBookReader.util.Properties;
import sk.dordaro.android.eBookReader.util.SharedPreferencesManager;
import sk.dordaro.android.eBookReader.view.SpinnerButton;

import unnamed.TextHelper;

/**
 * Activity for displaying splash screen and initializing reader instance and library
 */
public class InitActivity extends Activity {

	public static final String LOGTAG = InitActivity.class.getSimpleName();
    /**
     * Whether the splash is still shown
     */
    public volatile boolean splashActive = true;
    /**
     * Time for which splash will be shown
     */
    public int splashTimeout = 2000;
    /**
     * Time in ms for which installed branded readers are waited for at the start
     */
    public static final long BRAND_REPLY_TIMEOUT = 10000;

    /**
     * Android's handler used for running tasks on UI thread
     */
    public final Handler uiHandler = new Handler();

    /** non-cancel dialog with loading or informational message */
    public ProgressDialog progressDialog = null;
    /** error message - if non-null, ends with error close dialog */
    public String errorMessage = null;
    /** information message - if non-null, ends with close dialog */
    public String dialogMessage = null;
    /** notification message, passed to the book list */
    public String notifMessage = null;
    
    /**
     * Number of branded readers that init found installed and bound. init resets it and
     * brandResponseCount to 0, and acts only when the two are equal.
     */
    public int brandCount = 0;
    /**
     * Replies received so far, real or produced by the timeout in init. Each pending package
     * raises it once.
     */
    public int brandResponseCount = 0;

    /**
     * Free space required at the destination beyond the library's own size before CopyFiles will
     * copy: 5 × 1024 × 1024 = 5,242,880 bytes.
     */
    public static final long TRESHHOLD_SIZE = 5 * 1024 * 1024;
    
    /**
     * Id of notification we are activating
     */
    public int notifId = 0;

    /**
     * Runnable used for displaying dialog on UI thread. You must assign dialog message.
     */
    public final Runnable showMessageDialog = new Runnable() {

        // Does nothing while dialogMessage is null. The dialog can't be cancelled, so the only way
        // out is the button, which also finishes the activity.
        public void run() {
            if (dialogMessage == null)
                return;
            new AlertDialog.Builder(InitActivity.this)
                    .setCancelable(false)
                    .setMessage(dialogMessage)
                    .setPositiveButton(
                            "close",
                            new DialogInterface.OnClickListener() {
                                
                                public void onClick(DialogInterface dialog, int i) {
                                    dialog.dismiss();
                                    finish();
                                }
                            }).show();
        }
    };
    
    /**
     * Timer for splash duration
     */
    public Thread splashTimerThread = new Thread() {

        // Polls every 100 ms rather than sleeping the whole timeout, so a touch that clears
        // splashActive ends the wait within about 100 ms. With splashTimeout 2000 the loop exits
        // at the first check after more than 2000 ms have passed, somewhere between 2000 and 2100
        // ms. If splashActive is already false when the thread starts, for example after an
        // earlier touch, the loop never runs and the next screen is posted at once.
        @Override
        public void run() {
            long start = Calendar.getInstance().getTimeInMillis();
            try {
                while (splashActive) {
                    long curr = Calendar.getInstance().getTimeInMillis();
                    if (curr - start > splashTimeout)
                        splashActive = false;
                    else
                        Thread.sleep(100);
                }
            } catch (InterruptedException ie) {
            }
            // The next step opens dialogs and activities, so it is handed to uiHandler instead of
            // running on this timer thread.
            uiHandler.post(startNextScreen);
        }
    };

    /** Runnable used for starting next screen (book list) */
    public final Runnable startNextScreen = new Runnable() {
		public void run() {
			// A missing property counts the same as "true", so only an explicit other value leads
			// to the account import check.
			String superReader = Properties.getProperty("isSuperReader");
			if(superReader == null || "true".equals(superReader)) {
				runNormal();				
			} else {
				try {
					int versionCode = getPackageManager().getPackageInfo("sk.dordaro.android.eBookReader",0).versionCode;
					// The import prompt is shown only when the package
					// "sk.dordaro.android.eBookReader" is installed with a versionCode above
					// 13780. If that package is older or not installed, the normal start runs
					// instead.
					if(versionCode > 13780) {
			            new AlertDialog.Builder(InitActivity.this)
			            .setTitle("Lumio supercitacka")
			            .setMessage("Prajete si importovat Vas ucet do Lumio supercitacky?")
			            .setPositiveButton("Ano", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								runImportAccount();
							}
			            })
			            .setNegativeButton("Nie", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								runNormal();							
							}
			            }).create().show();
					} else {
						runNormal();
					}
				} catch (PackageManager.NameNotFoundException e) {
					runNormal();
				}
			}
		}
	};
    
    /**
     * Opens the import screen of the other package through an explicit component, then finishes
     * the splash so Back doesn't return to it.
     */
    public void runImportAccount() {
    	Intent intent = new Intent();
    	intent.setComponent(new ComponentName("sk.dordaro.android.eBookReader", "sk.dordaro.android.eBookReader.activity.ImportAccountActivity"));
    	startActivity(intent);
    	finish();
	}

	/**
	 * The splash is finished before the next screen starts, so it is not left on the back stack.
	 * startActivity still works here because the activity object stays usable until it is
	 * destroyed.
	 */
	public void runNormal() {
		finish();
		startAppOnLastPosition();
	}
	
    /**
     * Runs on the background thread of CheckCopyFilesFromOldVersionTask and returns true when
     * CopyFiles must move files out of the private "ebook" directory. Along the way it may rewrite
     * libraryLocation and register the app ID. It may also leave a message in errorMessage, which
     * init shows when no copy follows.
     */
    private boolean copyFilesFromOldVersion() {
    	boolean copyFiles = false;
		SharedPreferences sp = getSharedPreferences(getApplicationContext().getPackageName() + ".BookList", MODE_PRIVATE);
		String oldelibLocation = sp.getString("libraryLocation", "");
		File dir = getDir("ebook", MODE_PRIVATE);
		// Internal installation is off while the library still sits in the private directory. The
		// location is pointed at a writable directory and true is returned without registering the
		// app ID, so CopyFiles moves the files there.
		if("true".equals(Properties.getProperty("disableInternalInstalation")) && oldelibLocation.equals(dir.getAbsolutePath())) {
            Log.i(LOGTAG, "Starting copying..........................................................");

            File newlocation = Reader.getWritableDir(InitActivity.this);

            SharedPreferences.Editor ed = sp.edit();
            ed.putString("libraryLocation", newlocation.getAbsolutePath());
            ed.commit();
            try {
				// Failures here are only logged. The preference already holds the new path, and
				// the method still returns true.
				Reader r = Reader.getInstance();
				Reader.updateDirName(newlocation.getAbsolutePath());
				r.saveState();
			} catch (Exception e) {
                Log.w(LOGTAG, e);
			}
			return true;
        } 
		// The empty default means no location was ever stored. The writable directory is saved and
		// then used as the old location for the comparisons below.
		if("".equals(oldelibLocation)) {
            File newlocation = Reader.getWritableDir(InitActivity.this);

            SharedPreferences.Editor ed = sp.edit();
            ed.putString("libraryLocation", newlocation.getAbsolutePath());
            ed.commit();
            
            oldelibLocation = newlocation.getAbsolutePath();
		}
        File oldLibrary = new File(oldelibLocation);
        boolean isUpgrade = false;
        int appID = sp.getInt("AppId", 0);
		File reader = new File(dir, ".reader");
		// isUpgrade is true only when a .reader file exists in the private directory and the
		// stored AppId is 0 or differs from the current one. For example, with a stored AppId of 0
		// and an existing .reader, isUpgrade is true. With no .reader it is false whatever AppId
		// holds.
		if((appID != 0 && appID == LoginActivity.getAppID(getResources())) || !reader.exists()) {
			isUpgrade = false;
		} else {
			isUpgrade = true;
		}
        Log.i(LOGTAG, "isUpgrade=" + isUpgrade + ", " + new File(dir, ".reader").exists());
        if(!oldLibrary.getAbsolutePath().equals(dir.getAbsolutePath()) || isUpgrade) {
        	File[] fs = dir.listFiles();
        	copyFiles = false;
        	for(File f : fs) {
        		// && binds tighter than ||, so any subdirectory counts, and so does any file whose
        		// name is none of the ten index names. A private directory that holds only
        		// ".reader" and ".library" leaves copyFiles false, while one extra "book.epub"
        		// makes it true.
        		if(f.isDirectory() || !".reader".equalsIgnoreCase(f.getName()) && !".groupsLibrary".equalsIgnoreCase(f.getName()) && !".library".equalsIgnoreCase(f.getName()) && !".imageBookLibrary".equalsIgnoreCase(f.getName()) 
        				&& ! ".readerNew".equalsIgnoreCase(f.getName()) && !".groupsLibraryNew".equalsIgnoreCase(f.getName()) 
        				&& !".libraryNew".equalsIgnoreCase(f.getName()) && !".imageBookLibraryNew".equalsIgnoreCase(f.getName()) 
        				&& !".audioBookLibraryNew".equalsIgnoreCase(f.getName())
        				&& !".audioBookLibrary".equalsIgnoreCase(f.getName())) {
        			copyFiles = true;
        		}
        	}
        	Log.i(LOGTAG, "copying files = " + copyFiles);
        	if(copyFiles || isUpgrade) {
        		appID = LoginActivity.getAppID(getResources());
        		// With this property set the AppId is stored straight away and the update service
        		// is not contacted.
        		if("true".equals(Properties.getProperty("isArchos"))){
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putInt("AppId", appID);
                    ed.commit();
        		} else {
        			// A user id of -1 means no one is logged in. Then the service call is skipped,
        			// errorMessage stays as it was, and the AppId is stored below.
        			if(Reader.getInstance().getUserId() != -1) {
		        		ApplicationUpdateService updateService = new ApplicationUpdateService(Reader.getInstance().getUserId(), Reader.getInstance().getDeviceId(), appID);
		        		try {
		                    // The error text is set before the call and cleared only when execute
		                    // returns normally. Any of the three caught exceptions therefore
		                    // leaves the connection error in place.
		                    this.errorMessage = getResources().getString(R.string.login_connection_error);
							updateService.execute();
							this.errorMessage = null;
						} catch (IOException e) {
			                Log.e(LOGTAG, "IOException", e);
						} catch (SAXException e) {
			                Log.e(LOGTAG, "SAXException", e);
						} catch (ParserConfigurationException e) {
			                Log.e(LOGTAG, "ParserConfigurationException", e);
						}
						//getting response and check it
						ApplicationUpdateService.ApplicationUpdateResponse updateServiceResponse = updateService.getResponse();
						// Success needs a response that exists, isn't a fault and has status "0".
						// Anything else logs what is known and picks a message.
						if(updateServiceResponse == null || updateServiceResponse.isFault() || updateServiceResponse.getStatus() == null || !updateServiceResponse.getStatus().equals("0")) {
							//finish connecting with errors (logtag & messages)
							if(updateServiceResponse == null) {
								Log.e(LOGTAG, "fatal error updateServiceResponse is null");
							} else {
								Log.e(LOGTAG, TextHelper.startBuilder("faultCode:").append(updateServiceResponse.getFaultCode()).toString());
								Log.e(LOGTAG, TextHelper.startBuilder("faultString:").append(updateServiceResponse.getFaultString()).toString());
								Log.e(LOGTAG, TextHelper.startBuilder("faultcode:").append(updateServiceResponse.getFaultcode()).toString());
								Log.e(LOGTAG, TextHelper.startBuilder("faultmsg:").append(updateServiceResponse.getFaultMessage()).toString());
								Log.e(LOGTAG, TextHelper.startBuilder("status:").append(updateServiceResponse.getStatus()).toString());
							}
							// Only these three fault messages replace the message with a specific
							// one. Any other failure gets the generic connection error.
							if(updateServiceResponse != null && updateServiceResponse.getFaultMessage() != null && "ERR_MISSING_PARAM".equalsIgnoreCase(updateServiceResponse.getFaultMessage())) {
								errorMessage = this.getResources().getString(R.string.ERR_MISSING_PARAM);		
							} else if(updateServiceResponse != null && updateServiceResponse.getFaultMessage() != null && "ERR_REFUSED".equalsIgnoreCase(updateServiceResponse.getFaultMessage())) {
								errorMessage = this.getResources().getString(R.string.ERR_REFUSED);
							} else if(updateServiceResponse != null && updateServiceResponse.getFaultMessage() != null && "ERR_DB_FAILURE".equalsIgnoreCase(updateServiceResponse.getFaultMessage())) {
								errorMessage = this.getResources().getString(R.string.ERR_DB_FAILURE);
							} else {
								errorMessage = this.getResources().getString(R.string.login_connection_error);
							}
						}
        			}
                    // If the AppId stored before differs from the new one, the method returns
                    // false without storing it, so registration is tried again on the next start.
                    // Either way errorMessage stays set, and init shows it when no copy runs.
                    if(errorMessage != null) {
                    	Log.e(LOGTAG, TextHelper.startBuilder("ErrorMessage = ").append(errorMessage).toString());
                    	if(sp.getInt("AppId", 0) != appID)
                    		return false;
                    }		            
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putInt("AppId", appID);
                    ed.commit();
        		}
        	}
        }
		// An upgrade that finds nothing to move returns false even though isUpgrade was true.
		return copyFiles;
	}
    
    /**
     * Keeps the check, which can do file and network work, off the UI thread, then picks the next
     * step on the UI thread in onPostExecute.
     */
    public class CheckCopyFilesFromOldVersionTask extends AsyncTask<Void, String, Boolean> {
    	
    	public Boolean checkCopyNeeded() {
    		return copyFilesFromOldVersion();
    	}

    	@Override
    	public Boolean doInBackground(Void... params) {
    		return checkCopyNeeded();
    	}

    	@Override
    	public void onPostExecute(Boolean result) {
    		super.onPostExecute(result);
    		// copyFilesFromOldVersion returns a primitive boolean, so the boxed result is never
    		// null here.
    		if(result) {
    			new CopyFiles().execute((Void)null);
    		} else {
        		init();
    		}
    	}
    }
    
    public class CopyFiles extends AsyncTask<Void, String, Void> {

    	public CopyFiles() {
            Log.d(LOGTAG, "Init - Upgrade reader: copying files");
            // Kept in the activity field rather than in the task, so onPause can dismiss it as
            // well.
            progressDialog = new ProgressDialog(InitActivity.this);
		}

    	/**
    	 * Moves the contents of the private "ebook" directory into the stored library location.
    	 * When the location equals the private directory, or there is too little space, or
    	 * anything throws, it leaves the files alone and the preference and reader point at the
    	 * private directory.
    	 */
    	public Void copyLibraryFiles() {
            try {
				File dir = InitActivity.this.getDir("ebook", MODE_PRIVATE);
				if (dir == null) {
					return null;
	            }
				
	            SharedPreferences sp = InitActivity.this.getSharedPreferences(InitActivity.this.getApplicationContext().getPackageName() + ".BookList", InitActivity.this.MODE_PRIVATE);
				String oldelibLocation = sp.getString("libraryLocation", "");
				if("".equals(oldelibLocation)) {
		            File newlocation = Reader.getWritableDir(InitActivity.this);

		            SharedPreferences.Editor ed = sp.edit();
		            ed.putString("libraryLocation", newlocation.getAbsolutePath());
		            ed.commit();
		            
		            oldelibLocation = newlocation.getAbsolutePath();
		            Reader.updateDirName(newlocation.getAbsolutePath());
				}
	            File oldLibrary = new File(oldelibLocation);
	            // Source and destination are the same, so nothing needs to move.
	            if(oldLibrary.getAbsolutePath().equals(dir.getAbsolutePath())) {
	            	return null;
	            }
	            long size = FileUtil.dirSize(dir);
	            oldLibrary.mkdirs();
	            StatFs fs = new StatFs(oldLibrary.getAbsolutePath());
	            // Free bytes are free blocks times block size. For example, 10,000 blocks of 4096
	            // bytes give 40,960,000 bytes, which would allow a library of at most 35,718,143
	            // bytes, since the free space must be strictly greater than size plus 5,242,880.
	            long blocks = fs.getFreeBlocks();
	            long available = blocks*fs.getBlockSize();
	        	if(available <= size + TRESHHOLD_SIZE) { // nie je dostatocne miesto, nic nemaz ani nekopiruj ale nastav kniznicu naspat do app directory
	                SharedPreferences.Editor ed = sp.edit();
	                ed.putString("libraryLocation", dir.getAbsolutePath());
	                ed.commit();
		            Reader.updateDirName(dir.getAbsolutePath());
	            	return null;
	            }
	            // Index files already at the destination are deleted first. copyDir never copies
	            // these names, so the destination does not keep stale copies of them.
	            for(File f : oldLibrary.listFiles()) {
	            	if(f!=null && ".library".equalsIgnoreCase(f.getName())) {
	            		f.delete();
	            	}
	                if(f!=null && ".imageBookLibrary".equalsIgnoreCase(f.getName())) {
	                    f.delete();
	                }
	                if(f!=null && ".groupsLibrary".equalsIgnoreCase(f.getName())) {
	                    f.delete();
	                }
	                if(f!=null && ".audioBookLibrary".equalsIgnoreCase(f.getName())) {
	                    f.delete();
	                }
	            }
	            //copy folder
	            InitActivity.this.copyDir(dir, oldLibrary);
	            
	            for(File f : oldLibrary.listFiles()) {
	                if(f!=null && ".imageBookLibrary".equalsIgnoreCase(f.getName())) {
	                    f.delete();
	                }
	                if(f!=null && ".groupsLibrary".equalsIgnoreCase(f.getName())) {
	                    f.delete();
	                }
	                if(f!=null && ".audioBookLibrary".equalsIgnoreCase(f.getName())) {
	                    f.delete();
	                }
	            }

            } catch (Exception e) {
            	Log.e(LOGTAG, "Exception during coping");
            	Log.e(LOGTAG, Log.getStackTraceString(e));
	            // Whatever the failure, the library is pointed back at the private directory and
	            // the reader is updated to match.
	            File dir = InitActivity.this.getDir("ebook", MODE_PRIVATE);
	            SharedPreferences sp2 = InitActivity.this.getSharedPreferences(InitActivity.this.getApplicationContext().getPackageName() + ".BookList", InitActivity.this.MODE_PRIVATE);
	            SharedPreferences.Editor ed = sp2.edit();
	            ed.putString("libraryLocation", dir.getAbsolutePath());
	            ed.commit();
	            Reader.updateDirName(dir.getAbsolutePath());
            }
			return null;
		}
		
		
		
    	@Override
    	public Void doInBackground(Void... params) {
    		return copyLibraryFiles();
    	}
    	
    	

    	@Override
    	public void onPreExecute() {
    		super.onPreExecute();
            progressDialog.setMessage(InitActivity.this
                    .getResources().getString(
                            R.string.book_loading_copy));
            progressDialog.show();
    	}
    	
    	@Override
    	public void onPostExecute(Void v) {
    		super.onPostExecute(v);
            if (progressDialog != null && progressDialog.isShowing())
            	progressDialog.dismiss();
            finish();
        	Intent intent = new Intent(InitActivity.this, InitActivity.class);
        	startActivity(intent);
        	
    	}
    }

    /**
     * Recursively moves oldLibrary into the directory oldLibrary2. A directory named "app_ebook"
     * is flattened: its children go straight into oldLibrary2. Any other directory is recreated by
     * name under oldLibrary2, its children are moved, and then it is deleted. File.delete removes
     * a directory only when it is empty, so a directory keeps any skipped or failed child. For
     * example, app_ebook/books/a.epub ends up at oldLibrary2/books/a.epub.
     */
    private void copyDir(File oldLibrary, File oldLibrary2) {
    	Log.i(LOGTAG,"copying " + oldLibrary);
    	if(oldLibrary == null) {
    		return;
    	}
		if(oldLibrary.isDirectory() ){
			// An unreadable directory lists as null; it is left in place.
			if(oldLibrary.listFiles() == null) return;
			if("app_ebook".equalsIgnoreCase(oldLibrary.getName())) {
				for(File f : oldLibrary.listFiles()) {
					copyDir(f, oldLibrary2);
				}
			} else {
				File newDir = new File(oldLibrary2, oldLibrary.getName());
				newDir.mkdirs();
				for(File f : oldLibrary.listFiles()) {
					copyDir(f, newDir);
				}
				oldLibrary.delete();
			}
		} else {
			// These five index names are never copied at any depth and stay in the source. Names
			// such as ".readerNew" are not in this list and are copied.
			if(".reader".equalsIgnoreCase(oldLibrary.getName())) {
				return;
			}
			if(".library".equalsIgnoreCase(oldLibrary.getName())) {
				return;
			}
			if(".imageBookLibrary".equalsIgnoreCase(oldLibrary.getName())) {
				return;
			}
			if(".groupsLibrary".equalsIgnoreCase(oldLibrary.getName())) {
				return;
			}
			if(".audioBookLibrary".equalsIgnoreCase(oldLibrary.getName())) {
				return;
			}
			FileInputStream fis = null;
			FileOutputStream fos = null;
			try {
				Log.i(LOGTAG,"copying..." + oldLibrary.getAbsolutePath());
				fis = new FileInputStream(oldLibrary);
				fos = new FileOutputStream(new File(oldLibrary2, oldLibrary.getName()));
				int n = -1;
    			byte[] buffer = new byte[512];
				// read returns up to 512 bytes per call and -1 at the end. Only the n bytes
				// actually read are written, so a final short chunk is copied exactly.
				while((n=fis.read(buffer))!=-1) {
					fos.write(buffer, 0, n);
				}
				// The source is deleted only after the whole loop finished without an exception.
				// If opening, reading or writing fails, the original stays in place.
				oldLibrary.delete();
			} catch(FileNotFoundException fnf) {
				Log.w(LOGTAG, fnf);
			} catch(IOException ioe) {
				Log.w(LOGTAG, ioe);
			} finally {
				// Each stream is closed separately, so a failure closing one doesn't prevent
				// closing the other.
				if(fis!=null) {
					try {
						fis.close();
					} catch(IOException ioe) {
						Log.w(LOGTAG, ioe);
					}
				}
				if(fos!=null) {
					try {
						fos.close();
					} catch(IOException ioe) {
						Log.w(LOGTAG, ioe);
					}
				}
			}
		}
	}

    /**
     * Shows a pending error, or initializes the reader library and starts
     * the splash timer
     */
    private void init() {
        // Called on the UI thread from CheckCopyFilesFromOldVersionTask.onPostExecute.
        Log.i(LOGTAG, "starting init");
        if (errorMessage != null) {
            try {
                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setMessage(errorMessage)
                        .setPositiveButton(
                                "close",
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog,
                                            int i) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                }).show();
            } catch (WindowManager.BadTokenException bte) {
                // The activity window can already be gone when the task finishes. The failed
                // dialog is reported to Crashlytics instead of crashing.
                Crashlytics.logException(bte);
            }
            return;
        }
        // Tells the Worker service to cancel notifications before the reader is initialized.
        Intent intent = new Intent(this, Worker.class);
        intent.putExtra("sk.dordaro.android.eBookReader.ServiceType",
                "sk.dordaro.android.eBookReader.CancelNotifications");
        startService(intent);
        try {
            initialize(this);
            // A user id of -1 is turned into UnsupportedOperationException on purpose, so the
            // anonymous case goes to the branded-reader branch below. Reader.getInstance also
            // throws that exception when no reader exists, as the catches further down show, and
            // that case ends up in the same branch.
            if(Reader.getInstance().getUserId() == -1)
            	throw new UnsupportedOperationException("Anonymous user");
            splashTimerThread.start();
        } catch (IOException ioe) {
            Log.e(LOGTAG, "IOException", ioe);
            // A failed initialization shows a dialog that finishes the activity. The splash timer
            // is never started.
            dialogMessage = "could not initialize";
            uiHandler.post(showMessageDialog);
        } catch (UnsupportedOperationException euoe) { // anonymous user: ask installed branded readers whether to import their accounts
            Log.i(LOGTAG, "EPubRefusedException", euoe);
        	Messenger msg;
        	// Holds only the connections still waiting for a reply. Callbacks remove entries,
        	// which also makes late or repeated replies no-ops.
        	final HashMap<String, UpgradeServiceConnection> connections = new HashMap<String, UpgradeServiceConnection>();
        	brandCount = 0;
        	brandResponseCount = 0;
        	final UpgradeServiceClientHandler.UpgradeServiceResponse replies = new UpgradeServiceClientHandler.UpgradeServiceResponse() {
        		
        		// Becomes true when any branded reader reports a logged-in user and never resets,
        		// so one logged-in reply out of several is enough to open the import screen.
        		boolean importRequested = false;
        		
				@Override
				public void onReaderSettingsReceived(String packageName, ImportReaderSettings settings) {
					
				}
				
				@Override
				public void onReaderLibraryImageBooksReceived(String packageName, ArrayList<ImportImageBook> importImageBooks) {
					
				}
				
				@Override
				public void onReaderLibraryEBooksReceived(String packageName, ArrayList<ImportEbook> importEbooks) {
					
				}
				
				@Override
				public void onReaderInfoReceived(String packageName, boolean isLoggedIn, String accountName, String deviceNickname, boolean isDeviceActivated) {
					// A reply after the wait below has ended was counted already.
					if (!connections.containsKey(packageName))
						return;
					brandResponseCount++;
					if(isLoggedIn)
						importRequested = true;
					unbindService(connections.get(packageName));
					connections.remove(packageName);
					// Acts only when the last expected reply arrives.
					if(brandCount == brandResponseCount) {
						// With no logged-in reader, the reader is created if it is missing and the
						// splash timer starts. For example, with two readers installed, one
						// replies logged out and the other times out: the count reaches 2 == 2,
						// importRequested is false, and the splash proceeds.
						if(importRequested) {
							Intent i = new Intent(InitActivity.this, ImportAccountActivity.class);
							startActivity(i);
							finish();
						} else {
						    try {
						        try {
						            Reader.getInstance();
				                } catch (UnsupportedOperationException e) {
				                    // Creates a reader with empty account data and -1 ids, the
				                    // same call used at startup when no reader exists.
				                    Reader.createNewReader(null, null, -1, -1, null, null, null, null, null, null, InitActivity.this);
				                }
				            } catch (NoSuchAlgorithmException e) {
				                Log.e(LOGTAG, "NoSuchAlgorithmException", e);
				            } catch (NoSuchPaddingException e) {
				                Log.e(LOGTAG, "NoSuchPaddingException", e);
				            } catch (InvalidKeyException e) {
				                Log.e(LOGTAG, "InvalidKeyException", e);
				            } catch (IOException e) {
				                Log.e(LOGTAG, "IOException", e);
				            }
						    
							splashTimerThread.start();
						}
					}
				}

				@Override
				public void serviceConnected(String packageName) {
					// Called once binding completes. It asks for the reader info, and the answer
					// comes back through the messenger to onReaderInfoReceived.
					UpgradeServiceConnection u = connections.get(packageName);
					u.getReaderInfo();
				}
			};
        	// One Messenger is shared by all connections, so every reply arrives at the same
        	// replies object.
        	msg = new Messenger(new UpgradeServiceClientHandler(replies));
     	   	// Only installed packages are counted and bound, so brandCount equals the number of
     	   	// entries put into connections.
     	   	for(String packageName : ImportAccountFragment.KNOWN_PACKAGE_NAMES) {
                if (UpgradeServiceConnection.detectInstalled(this, packageName)) {
                	brandCount++;
                	connections.put(packageName, UpgradeServiceConnection.connectToBrandedReader(this, packageName, msg));
                }
            }
     	   	// A reader that can't be bound or doesn't answer in time counts as one without a login,
     	   	// so the splash still ends.
     	   	uiHandler.postDelayed(new Runnable() {
     	   		// Runs BRAND_REPLY_TIMEOUT (10,000 ms) later and sends a synthetic "not logged in"
     	   		// reply for each package still pending. The key set is copied first because each
     	   		// reply removes its entry from the map while the loop runs.
     	   		public void run() {
     	   			for (String packageName : new ArrayList<String>(connections.keySet())) {
     	   				replies.onReaderInfoReceived(packageName, false, null, null, false);
     	   			}
     	   		}
     	   	}, BRAND_REPLY_TIMEOUT);
     	   	// With no branded reader installed there is nothing to wait for. The reader is ensured
     	   	// and the splash starts now. The delayed runnable later finds an empty map and does
     	   	// nothing.
     	   	if(brandCount == 0) {
                try {
                    try {
                        Reader.getInstance();
                    } catch (UnsupportedOperationException e1) {
                        Reader.createNewReader(null, null, -1, -1, null, null, null, null, null, null, this);
                    }
                } catch (NoSuchAlgorithmException e) {
                    Log.e(LOGTAG, "NoSuchAlgorithmException", e);
                } catch (NoSuchPaddingException e) {
                    Log.e(LOGTAG, "NoSuchPaddingException", e);
                } catch (InvalidKeyException e) {
                    Log.e(LOGTAG, "InvalidKeyException", e);
                } catch (IOException e) {
                    Log.e(LOGTAG, "IOException", e);
                }
     	   		splashTimerThread.start();
     	   	}
        }

    }

    /**
     * Initializes reader library and checks book statuses and download books
     * that was supposed to be downloading
     * @throws IOException if error occurs
     */
    public static void initialize(Context con) throws IOException {
        // Makes the reader check its library, then looks at the last ping. If lastPing plus 5000
        // days is still before now, lastPing is reset, the state save is tried with any failure
        // ignored, the account is marked ERR_COULD_NOT_CONNECT, and no downloads are resumed.
        // Otherwise every ebook, image book and audio book still in DOWNLOADING state gets its
        // download task sent to the Worker service.
        ApplicationContext appContext = (ApplicationContext) con
                .getApplicationContext();
        appContext.getReaderInstance().checkLibrary();
        Calendar now = Calendar.getInstance();
        // TODO: poriesit, aby to nebola konstanta v kode
        Calendar lastPingPlus = Calendar.getInstance();
        lastPingPlus.setTime(appContext.getReaderInstance()
                .getLastPing());
        lastPingPlus.add(Calendar.DAY_OF_MONTH, 5000);
        if (lastPingPlus.before(now)) {
            appContext
                    .getReaderInstance()
                    .setLastPing(
                            new GregorianCalendar(1970, 0, 1, 10, 0, 0).getTime()); // nastavisme lastPing na 1.1.1970 10:00:00
            // Failure to save is ignored on purpose: the in-memory lastPing and account status
            // below still take effect for this run.
            try {
                appContext.getReaderInstance().saveState(); // ulozime stav
                // , s tym ze
                // sa ak nezdari
                // ulozit nic ne
                // deje, v tomto
                // pripade je ulo
                // zenie zbytocne
            } catch (Exception exc) {
            }
            appContext.getReaderInstance().setAccountStatus(
                    "ERR_COULD_NOT_CONNECT");
        } else { // kontrolujeme stiahnute kcnihy
            for (EBook b : appContext.getReaderInstance().getLibrary()) {
                if (b.getType() == EBook.EBookTypes.DOWNLOADING) {
                    Intent intent = new Intent(con, Worker.class);
                    // The action ends with the book id, so each book's intent is distinct from the
                    // others.
                    intent.setAction("sk.dordaro.android.eBookReader.AddTask"
                            + b.getId());
                    intent.putExtra("sk.dordaro.android.eBookReader.ServiceType",
                            "sk.dordaro.android.eBookReader.AddTask");
                    intent.putExtra("sk.dordaro.android.eBookReader.Task", new Task(
                            Task.TaskTypes.DOWNLOAD_BOOK, b.getId()));
                    con.startService(intent);
                }
            }
            for (ImageBook b : appContext.getReaderInstance()
                    .getImageBookLibrary()) {
                if (b.getType() == ImageBook.ImageBookTypes.DOWNLOADING) {
                    Intent intent = new Intent(con, Worker.class);
                    intent.setAction("sk.dordaro.android.eBookReader.AddTask"
                            + b.getId());
                    intent.putExtra("sk.dordaro.android.eBookReader.ServiceType",
                            "sk.dordaro.android.eBookReader.AddTask");
                    intent.putExtra(
                            "sk.dordaro.android.eBookReader.Task",
                            new Task(Task.TaskTypes.DOWNLOAD_IMAGE_BOOK, b
                                    .getId()));
                    con.startService(intent);
                }
            }
            for (AudioBook b : appContext.getReaderInstance()
                    .getAudioBookLibrary()) {
                if (b.getType() == AudioBook.AudioBookTypes.DOWNLOADING) {
                    Intent intent = new Intent(con, Worker.class);
                    intent.setAction("sk.dordaro.android.eBookReader.AddTask"
                            + b.getId());
                    intent.putExtra("sk.dordaro.android.eBookReader.ServiceType",
                            "sk.dordaro.android.eBookReader.AddTask");
                    intent.putExtra(
                            "sk.dordaro.android.eBookReader.Task",
                            new Task(Task.TaskTypes.DOWNLOAD_AUDIO_BOOK, b
                                    .getId()));
                    con.startService(intent);
                }
            }
        }
    }

    /**
     * Makes sure a reader instance exists and sends the Google Conversion
     * Ping for the current locale.
     */
    private void sendGoogleConversionPing() {
        // Only the language code of the default locale is checked. "sk" picks the first label, and
        // every other language uses the second.
        boolean isSlovak = Locale.getDefault().getLanguage().equals("sk");
        try {
            Reader.getInstance().getSettings();
        } catch (UnsupportedOperationException e) {
            // When no reader exists one is created with empty account data. A failure here is only
            // logged, and the ping is still sent.
            try {
                Reader.createNewReader(null, null, -1, -1, null, null, null, null, null, null, this);
                Reader.getInstance().getSettings();
            } catch(Exception e1) {
                Log.e(LOGTAG, e1.toString());
            }
            Log.e(LOGTAG, e.toString());
        }
        if (isSlovak) {
            // Slovakia
            GoogleConversionPing.recordConversionPing(this.getApplicationContext(), "YOUR_CONVERSION_ID",
                    "YOUR_SK_CONVERSION_LABEL", "lumio-sk-android", false);
        }
        else {
            // Czech
            GoogleConversionPing.recordConversionPing(this.getApplicationContext(), "YOUR_CONVERSION_ID",
                    "YOUR_CZ_CONVERSION_LABEL", "lumio-cz-android", false);
        }

    }

    /**
     * Method to show application start up on position where application was last
     */
    private void startAppOnLastPosition() {
        // With the "last reading position" preference, the screen stored as the last position is
        // opened. A stored value outside these five cases opens nothing. In this branch no
        // notification extras are passed on.
        if (EBooksActivity.ShowAfterStart.LAST_READING_POSITION == SharedPreferencesManager
                .getShowAfterStart(this)) {
            switch (SharedPreferencesManager.getAppLastPosition(this)) {
            case E_AUDIOBOOKS:
                Intent i = new Intent().setClass(this,
                        EAudiobooksActivity.class);
                startActivity(i);
                break;
            case E_BOOKS:
                Intent i1 = new Intent().setClass(this, EBooksActivity.class);
                startActivity(i1);
                break;
            case E_DOCUMENTS:
                Intent i2 = new Intent()
                        .setClass(this, EDocumentsActivity.class);
                startActivity(i2);
                break;
            case E_MAGAZINES:
                Intent i3 = new Intent().setClass(this,
                        EMagazinesActivity.class);
                startActivity(i3);
                break;
            case E_SHOP:
                Intent i4 = new Intent().setClass(this, EShopActivity.class);
                startActivity(i4);
                break;
            }
        } else {
            // notifMessage comes from the launch intent in onCreate, so a notification's id and
            // text are passed to the ebook list.
            if (notifMessage != null) {
                Intent intent = new Intent().setClass(this, EBooksActivity.class);
                intent.putExtra("notif", notifId);
                intent.putExtra("notif_message", notifMessage); 
                startActivity(intent);
            } else {
                Intent intent = new Intent().setClass(this, EBooksActivity.class);
                startActivity(intent);            	
            }
        }
    }

    /**
     * On create
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. Crash reporting and the reader instance, the latter made by
        // sendGoogleConversionPing, are set up before the certificate check uses
        // Reader.getInstance.
        super.onCreate(savedInstanceState);
        // Crashlytics
        Fabric.with(this, new Crashlytics());
    
        // Send the Google Conversion Ping for the current locale
        sendGoogleConversionPing();

        Log.i(LOGTAG, "init activity on create");
        try {
        	// Limited to Android 4.4 (KITKAT) and later, where
        	// ActivityManager.clearApplicationUserData exists. When the certificate text names the
        	// refused organization, a dialog that can't be cancelled offers only to wipe app data,
        	// and the return skips the rest of startup.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				Certificate cert = Reader.getInstance().getCertificate();
				if(cert!=null) {
					if(cert.toString().contains("O=northshelf")) {
						new AlertDialog.Builder(this)
						.setTitle("Aktualizace bezpečnosti")
						.setMessage("Z bezpečnostních důvodů jsme byli nuceni vás odhlásit z aplikace Lumio čtečka. Znovu spusťte aplikaci a zadejte své přihlašovací údaje.")
						.setCancelable(false)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) {
					        			((ActivityManager)getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData();
					        			
					        }
					    })					 
						.setIcon(android.R.drawable.ic_dialog_alert)
						.show();
						{
							return;
						}
					} else {
						if(cert.toString().contains("O=lumio")) {
							Log.e("cert is OK", "cert is O=lumio");
						} else {
							Log.e("certificat", "certificate neni O=northshelf ani O=lumio. " + cert.toString());
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception in the certificate check, including a missing reader instance, is only
			// logged, and startup continues.
			Log.e("deleteDataError", "error while deleting data");
		}
        
        
		SharedPreferences sp = getSharedPreferences(getApplicationContext().getPackageName() + ".BookList", MODE_PRIVATE);
        // Until the walkthrough has been marked as shown, it replaces the whole startup sequence.
        if(!sp.getBoolean("walkthrough_shown", false)) {
    		Intent n = new Intent(InitActivity.this, WalkThroughActivity.class);
    		finish();
    		startActivity(n);
    		return;
        }
        
    	Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt returns 0 when the key is absent, so 0 means the activity was not opened from
            // a notification.
            if (extras.getInt("notif") != 0) {
                notifId = extras.getInt("notif");
                notifMessage = extras.getString("notif_message");
                Intent intent = new Intent(this, Worker.class);
                intent.putExtra("sk.dordaro.android.eBookReader.ServiceType",
                        "sk.dordaro.android.eBookReader.CancelNotifications");
                startService(intent);
            }
        }

        // A window feature must be requested before setContentView, so this call has to stay ahead
        // of the layout.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.splash);
        // sdDir is null when no card directory is available, and several checks below depend on
        // that.
        final File sdDir = Reader.getSdCardDir(this);
        final SharedPreferences prop = sp;
        String currentLibraryLocation = prop.getString("libraryLocation", "");
		Log.i(LOGTAG, "SD dir=" + sdDir);
        File readerDir = new File(Reader.getPhoneDir(this), ".reader");
        // Leads to a storage dialog in two cases. First: no .reader in the phone directory, no
        // card, and a stored location that isn't the private "app_ebook" directory. Second: the
        // library is on the card but external storage can't be written. With internal installation
        // disabled the user can only close the app. Otherwise they can move the library to the
        // phone directory and continue with the copy check.
        if ((!readerDir.exists() && sdDir == null && !currentLibraryLocation.contains("app_ebook")) 
        		|| (sdDir != null && currentLibraryLocation.startsWith(sdDir.getAbsolutePath()) && !Environment.getExternalStorageDirectory().canWrite())) {
			Log.i(LOGTAG, "init activity not SD dialog");
			Log.i(LOGTAG, TextHelper.startBuilder("podmienka ").append(sdDir == null).append(!currentLibraryLocation
				.contains("app_ebook")).append(sdDir != null && currentLibraryLocation.startsWith(sdDir.getAbsolutePath())).append(!Environment.getExternalStorageDirectory().canWrite())
				.toString());
			if("true".equals(Properties.getProperty("disableInternalInstalation"))) {
				new AlertDialog.Builder(this)
						.setCancelable(false)
						.setMessage(
								R.string.login_cannot_load_sd_card)
						.setPositiveButton(R.string.login_btn_error,
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog,
											int which) {
										finish();
										dialog.dismiss();
									}
								}).show();
			} else {
				new AlertDialog.Builder(this)
					.setCancelable(false)
					.setMessage(
							R.string.sd_card_not_exists)
					.setPositiveButton(R.string.download_book_btn_yes,
							new DialogInterface.OnClickListener() {
	
								public void onClick(
										DialogInterface dialog,
										int which) {
                                    try {
                                        // The new location is saved before the reader is updated
                                        // and the check task runs, so copyFilesFromOldVersion
                                        // reads the phone directory path.
                                        SharedPreferences.Editor ed = prop.edit();
                                        ed.putString("libraryLocation", Reader.getPhoneDir(InitActivity.this).getAbsolutePath());
                                        ed.commit();
                                        Reader.getInstance().updateReaderDirName(Reader.getPhoneDir(InitActivity.this).getAbsolutePath());
                                        dialog.dismiss();
                                        new CheckCopyFilesFromOldVersionTask().execute((Void)null);
                                    } catch (UnsupportedOperationException e) {
                                        // no reader instance, nothing to update
                                    	}
								}
	
							}).setNegativeButton(R.string.download_book_btn_no,
								new DialogInterface.OnClickListener() {
	
									public void onClick(
											DialogInterface dialog,
											int which) {
										finish();
										dialog.dismiss();
									}
								}).show();
			}
        } else {
        	// With no card and internal installation disabled there is nowhere to keep the
        	// library, so only a closing error is offered. In every other case the copy check
        	// starts.
        	if(sdDir == null && "true".equals(Properties.getProperty("disableInternalInstalation"))) {
	        		new AlertDialog.Builder(this)
	                .setCancelable(false)
	                .setMessage(R.string.login_cannot_load_sd_card)
	                .setPositiveButton(R.string.login_btn_error,
	                        new DialogInterface.OnClickListener() {
	
	                            public void onClick(DialogInterface dialog,
	                                    int i) {
	                        		finish();
	                                dialog.dismiss();
	                            }
	                        }).show();
        	} else {
        		new CheckCopyFilesFromOldVersionTask().execute((Void)null);
        	}
        }
        // A static shared with SpinnerButton. It is set on every path through onCreate except the
        // early returns for the certificate and the walkthrough.
        SpinnerButton.ACTUAL_KOEFICIENT = this.getResources().getConfiguration().fontScale;
    }

    /**
     * On pause
     */
    @Override
    public void onPause() {
        // The copy progress dialog is dismissed whenever the activity pauses, so it is not left
        // showing over a window that is going away.
        super.onPause();
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Override touch event to do action when touch on screen
     * @return always true
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Skip or finish the splash

        if ((event.getAction() == MotionEvent.ACTION_DOWN))
            splashActive = false;

        // Every touch is consumed. Only ACTION_DOWN ends the splash, and the timer thread notices
        // it on its next 100 ms check.
        return true;
    }

}
