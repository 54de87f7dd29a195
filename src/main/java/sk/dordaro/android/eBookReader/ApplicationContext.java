/*
 * Prepares the shared Reader singleton when the process starts, then sets up Firebase, resets
 * magazine labels and creates the cookie sync manager. Activities reach the same Reader through
 * getReaderInstance. If the Reader cannot be prepared, the failure is only logged as a warning and
 * startup continues.
 */
package sk.dordaro.android.eBookReader;

import android.app.Application;
import android.util.Log;
import android.webkit.CookieSyncManager;

import com.google.firebase.FirebaseApp;

import sk.dordaro.android.eBookReader.ebook.Reader;

public class ApplicationContext extends Application{

   public static final String LOGTAG = "eBookReader";

   public ApplicationContext() {
      super();
   }

   public Reader getReaderInstance() {
      return Reader.getInstance();
   }

   @Override
   public void onCreate() {
      super.onCreate();
      try {
         Reader.prepare(this);
      }
      catch (UnsupportedOperationException e) {
         Log.w(LOGTAG, e);
      }
      FirebaseApp.initializeApp(this);
      Reader.resetMagazinesLabels();
      CookieSyncManager.createInstance(this.getApplicationContext());
   }
}
