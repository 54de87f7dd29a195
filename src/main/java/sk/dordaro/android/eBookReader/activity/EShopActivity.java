/*
 * Shows an e-shop inside a WebView and keeps the user signed in there. onCreate picks a start URL
 * from the selected e-shop region or the app language. With no user it loads a registration page;
 * otherwise EShopLoadPage fetches a login token in the background, appends it to the URL and loads
 * it. After each page finishes while the activity is shown, injected JavaScript reports the page's
 * "signedin" meta value through SHOPNOTIFY, and a failed sign-in or changed user triggers another
 * token load, up to MAX_REPEAT times. A WebHistory stack records visited URLs with their scroll
 * offsets so positions can be restored.
 */
package sk.dordaro.android.eBookReader.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import java.io.IOException;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.EshopUrl;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.eshopApi.EShopLoginService;
import sk.dordaro.android.eBookReader.eshopApi.EShopSamplePlayerService;

public class EShopActivity extends MainAbstractActivity {
    public WebView webView = null;
    public Button mNavigtionSettingsButton;
    public View mNavigtionSettings, mNavigtionMenu;
    public int pageLoadCount = 0;
	/**
	 * Written by the background task and read on the main thread. It is false from onPreExecute
	 * until a token is appended, and onResume sets it back to true.
	 */
	public volatile boolean eshopUrlTokenLoaded = true;
    /**
     * Caps consecutive token reloads; pageLoadCount is reset when a page reports "1", and on pause
     * and resume.
     */
    public static final int MAX_REPEAT = 5;
    /**
     * Static, so it is shared by every instance. When set, onCreate skips computing a start URL
     * and onResume loads it once. It is cleared on stop and on non-back keys.
     */
    public static String eshopUrl = null;
    public final static String LOGTAG = "eBookReader";
    /**
     * The top entry is the page being shown; its scroll offsets are saved before leaving it and
     * reapplied when a page finishes loading.
     */
    public Stack<WebHistory> history = new Stack<EShopActivity.WebHistory>();
	public boolean isShowingActivity = false;
	/**
	 * The user id the last token was issued for, or -1 after a failed login; pageLoaded compares
	 * it with the current reader user to notice a user change.
	 */
	public volatile int loggedUserId = -1;
	public String firstUrl = "";
	public boolean exitRequested = false;
	public boolean isPress = false; // opens the press section of the e-shop

    public ProgressBar mLoadingBar;

	public static void hideMenuFromActivity(EShopActivity activity, MainAbstractActivity.MenuViewSelector menuViewSelector, boolean visible) {
		activity.hideMenu(menuViewSelector, visible);
	}

	private void initializeSettingsButtons() {
		Button buttonNavigtionSettings;
		buttonNavigtionSettings = (Button)findViewById(R.id.Button_navigation_eShop_settings_settings);
		buttonNavigtionSettings.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						Intent intent = new Intent(EShopActivity.this, SettingsActivity.class);
						startActivity(intent);
						hideMenuFromActivity(EShopActivity.this, MainAbstractActivity.MenuViewSelector.SETTINGS, true);
					}
				});
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	Intent intent = getIntent();
        // Only the exact extra value "press" switches to the press links; any other value or none
        // keeps the normal shop links.
        String type = intent.getStringExtra("sk.dordaro.android.eBookReader.Type");
        if ("press".equals(type))
        	isPress = true;
    	setContentView(R.layout.n_eshop);
    	
    	super.setActualMenuItem(MainAbstractActivity.MainMenuSelector.E_SHOP);
    	super.initializeViews(false);

    	initializeSettingsButtons();

        mLoadingBar = (ProgressBar)findViewById(R.id.ProgressBar_navigation_eShop_loading);
        
        // Every creation starts the web session with no stored cookies, so sign-in depends on the
        // token appended to the URL.
        CookieManager.getInstance().removeAllCookie();
        webView = (WebView) findViewById(R.id.WebView_eShop);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
        	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        
        // The name must match window.SHOPNOTIFY in checkLoginJavascript, or the sign-in report
        // never reaches Java.
        webView.addJavascriptInterface(new MyJavascriptInterface(), "SHOPNOTIFY");
        
        webView.setWebChromeClient(new WebChromeClient() {
        	@Override
        	public void onProgressChanged(WebView view, int progress) {
                if (progress == 100) {
                    mLoadingBar.setVisibility(View.INVISIBLE);
                } else {
                    mLoadingBar.setVisibility(View.VISIBLE);
                }
        	}
        });
        
        webView.setWebViewClient(new WebViewClient() {
        	
        	
        	@Override
    		public void onPageFinished(WebView view, String url) {
            	Log.i(LOGTAG, new StringBuilder().append("onPageFinished(").append(isShowingActivity).append("): ").append(url == null ? null : url.replaceFirst("[?&].*$", "")).toString());

        		// The sign-in check runs only while the activity is between onResume and onPause.
        		if (isShowingActivity) {
            		view.loadUrl("javascript:" + checkLoginJavascript);
        		}
        		if (!history.empty()) {
        			// Scroll is restored only when the page sits at the origin, so a position the
        			// user or page already reached is not overridden.
        			if (webView.getScrollX()==0 && webView.getScrollY()==0)
        				webView.scrollTo(history.peek().scrollX, history.peek().scrollY);
        		}
    			Log.i(LOGTAG, new StringBuilder().append("history:").append(history).toString());
        	}
        	
        	@Override
        	public void onPageStarted(WebView view, String url, Bitmap favicon) {
        		Log.i(LOGTAG, "onPageStarted: "+ (url == null ? null : url.replaceFirst("[?&].*$", "")));
        	}
        	
        	@Override
        	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        		Log.i(LOGTAG, "onReceiveError:"+errorCode);
        	}

        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		// String.replace rewrites every "http:" in the URL, including any inside the
        		// query.
        		if (url.contains("http:"))
        			url = url.replace("http:", "https:");
        		if (firstUrl .equals(""))
        			firstUrl = url;
				// Sample links start the player service instead of loading. Both branches return
				// true, so the WebView never navigates on its own; each page load goes through
				// this code or loadUrl.
				if (url.contains("index_mobile") && url.contains("save_sample"))
					startService(new Intent(EShopActivity.this, EShopSamplePlayerService.class).putExtra("arg_url", url));
        		else {
            		Log.i(LOGTAG, new StringBuilder().append("shouldOverrideUrlLoading url:").append(url).toString());
            		// The outgoing page's scroll is stored before the new entry is pushed.
            		if (!history.empty())
            			history.peek().setScroll(webView.getScrollX(), webView.getScrollY());
            		
        			webView.loadUrl(url);
        			history.push(new WebHistory(url));
        			return true;
				}
        		return true;
        	}
        });
		String startUrl = null;
        if (eshopUrl == null) {
        	EshopUrl selectedEshop = getReader().getSelectedEshop();
    		String country;
        	if (selectedEshop == null) {
        		// "cs" maps to "CZ"; any other language is uppercased, e.g. "en" becomes "EN",
        		// which below takes the CZ links because only "SK" is tested.
        		country = getReader().getSettings().getLanguage();
				if (country.equals("cs"))
					country = "CZ";
				else
					country = country.toUpperCase();
            } else {
				country = selectedEshop.getRegionCode();
            }

            // startUrl keeps the plain link without a token; only the background task adds the
            // token.
            if (Reader.getInstance().getUserId() != -1) {
        		int shopUrlId;
        		int shopPressUrlId;
				if (country.equals("SK")) {
					shopPressUrlId = R.string.link_shop_press_sk;
					shopUrlId = R.string.link_shop_sk;
				} else {
					shopPressUrlId = R.string.link_shop_press_cz;
					shopUrlId = R.string.link_shop_cz;
				}

				if (isPress) {
					startUrl = getResources().getString(shopPressUrlId);
					new EShopLoadPage().execute(getResources().getString(shopPressUrlId));
				} else {
        			startUrl = getResources().getString(shopUrlId);
					new EShopLoadPage().execute(getResources().getString(shopUrlId));
				}
            } else {
            	String registerUrl;
				if (country.equals("SK"))
					registerUrl = getResources().getString(R.string.link_register_sk);
				else
					registerUrl = getResources().getString(R.string.link_register_cz);

				startUrl = registerUrl;
				// The registration page needs no token, so it is loaded directly.
				webView.loadUrl(registerUrl);
			}
        }
        
    	// The new history holds exactly one entry: the pending eshopUrl if one was set, otherwise
    	// the start URL chosen above.
    	history = new Stack<EShopActivity.WebHistory>();
    	history.push(new WebHistory(eshopUrl == null? startUrl: eshopUrl));
    }

    /**
     * Defines a lookup for a meta tag by name and passes the content of the "signedin" meta to
     * pageLoaded.
     */
    public static final String checkLoginJavascript = 
    		"function getMetaContents(mn) {\n"
    		+ "  var m = document.getElementsByTagName('meta');\n"
    		+ "  for(var i in m) {\n"
    		+ "    if(m[i].name == mn) {\n"
    		+ "      return(m[i].content);\n"
    		+ "    }\n"
    		+ "  }\n"
    		+ "};\n"
    		+ "window.SHOPNOTIFY.pageLoaded(getMetaContents(\"signedin\"));";
    
    public class WebHistory {
    	public String url;
    	public int scrollX = 0;
    	public int scrollY = 0; 
    	public WebHistory(String url) {
    		this.url = url;
    	}
    	
    	public void setScroll(int scrollX, int scrollY) {
    		this.scrollX = scrollX;
    		this.scrollY = scrollY; 
    	}
    	
    	@Override
    	public String toString() {
    		return new StringBuilder().append("url:").append(url).toString();
    	}
    }
    
    /**
     * AsyncTask runs doInBackground off the main thread and runs onPreExecute and onPostExecute on
     * it, so webView is touched only in the latter two.
     */
    public class EShopLoadPage extends AsyncTask<String, Void, Void> {

    	public String url = null;
    	@Override
    	public Void doInBackground(String... params) {
			// With no argument url stays null and loadResolvedUrl loads nothing.
			if (params == null || params.length < 1)
				return null;
			url = params[0];
			// url is already set, so with no user the plain URL is still loaded in onPostExecute.
			final int userId = getReader().getUserId();
			if (userId == - 1)
				return null;;
			final EShopLoginService service = new EShopLoginService(userId, getReader().getDeviceId());
			try {
				service.execute();
				final EShopLoginService.EShopLoginResponse response = service.getResponse();
				// Any fault, a status other than "active" (any case) or a missing or empty token
				// counts as failure. url then stays without a token and eshopUrlTokenLoaded stays
				// false.
				if (response.isFault() || response.getStatus() == null || !response.getStatus().equalsIgnoreCase("active") || response.getToken() == null || response.getToken().length()<=0) {
					loggedUserId = -1;
					Log.e(LOGTAG, new StringBuilder().append("EShopLoginService failed:").append(response).toString());
				} else {
					loggedUserId = userId;
					String token = response.getToken();
					if (token.startsWith("?"))
						token = token.substring(1);
					if (url.endsWith("?"))
						url = new StringBuilder().append(url).append(token).toString();
					else if (url.contains("&") || url.contains("?"))
						url = new StringBuilder().append(url).append("&").append(token).toString();
					else
						url = new StringBuilder().append(url).append("?").append(token).toString();
					eshopUrlTokenLoaded = true;
				}
			} catch (final IOException e) {
				// Each exception is only logged; onPostExecute still loads url, which then has no
				// token.
				Log.e(LOGTAG, "IOException", e);
			} catch (final SAXException e) {
				Log.e(LOGTAG, "SAXException", e);
			} catch (final ParserConfigurationException e) {
				Log.e(LOGTAG, "ParserConfigurationException", e);
			}
			return null;
    	}
    	
		@Override
		public void onPostExecute(Void result) {
			loadResolvedUrl();
		}

		@Override
		public void onPreExecute() {
			eshopUrlTokenLoaded = false;
		}
		
		public void loadResolvedUrl() {
			// the query part carries the login token and is kept out of the log
	    	Log.i(LOGTAG, new StringBuilder().append("url0:").append(url == null ? null : url.replaceFirst("[?&].*$", "")).toString());
			if (url != null)
				webView.loadUrl(url);
		}
    }

    public class MyJavascriptInterface {

        @JavascriptInterface
        public void pageLoaded(final String signedIn) {
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
        	Log.i(LOGTAG, new StringBuilder().append("pageLoaded(").append(eshopUrlTokenLoaded).append(", ").append(loggedUserId).append(", ").append(getReader().getUserId()).append("):").append(signedIn).toString());
			// A missing or empty sign-in value, or no reader user, stops here without touching
			// pageLoadCount.
			if (signedIn == null || signedIn.length()==0 )
				return;
            if (Reader.getInstance().getUserId() == -1)
            	return;

            else if (signedIn.trim().equals("1"))
        		pageLoadCount = 0;
            
            // The post-increment allows at most MAX_REPEAT reloads in a row: counts 0 to 4 pass
            // and 5 stops. A reload happens when a finished token load met a page reporting "0",
            // or when the token user differs from the current user.
            if (pageLoadCount++ < MAX_REPEAT
            		&& ( (eshopUrlTokenLoaded && signedIn.startsWith("0")) || loggedUserId != getReader().getUserId())
            		)
	            mainHandler.post(new Runnable() {
	                @Override
	                public void run() {
	            		// Falls back to eshopUrl only when the WebView has no URL. A URL whose
	            		// host is none of the shop hosts gets no token appended.
	            		String url = webView.getUrl();
	            		Log.d(LOGTAG, "WebView URL ! " + (url == null ? null : url.replaceFirst("[?&].*$", "")));
	                	if (url == null || url.length()==0)
	                		url = eshopUrl;
	                	else if (!isEshopUrl(url))
	                		return;
	                	if (url != null && url.length()!=0)
	                		new EShopLoadPage().execute(url);
	                }
	            });
            }
          });
        }
    }
    
    /**
     * Handler() binds to the looper of the thread that builds the activity, which is the main
     * thread.
     */
    public final Handler mainHandler = new Handler();

    /**
     * A URL with no host, or one not matching the host of any of the four shop links
     * (case-insensitive), returns false.
     */
    private boolean isEshopUrl(String url) {
    	String host = Uri.parse(url).getHost();
    	if (host == null)
    		return false;
    	int[] ids = {R.string.link_shop_sk, R.string.link_shop_cz, R.string.link_shop_press_sk, R.string.link_shop_press_cz};
    	for (int id : ids) {
    		if (host.equalsIgnoreCase(Uri.parse(getResources().getString(id)).getHost()))
    			return true;
    	}
    	return false;
    }

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		if (!history.empty()) {
    			// Dropping the top entry makes the previous page's saved scroll the one
    			// onPageFinished restores.
    			final String url = history.pop().url;
    			if (!history.empty()) {
    				for (int i = 0 ; i< history.size(); i++) {
    				}
    				final WebHistory webHistory = history.peek();
    				Log.i(LOGTAG, new StringBuilder().append("retreving url from history:").append(webHistory.url).toString());
    			}
    		}
    	}
    	
    		
    	// Back goes through WebView history first. Only when none is left does it set
    	// exitRequested, so the finish override actually closes the activity.
    	if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
    		webView.goBack();
			return true;
    	} else
        if (keyCode == KeyEvent.KEYCODE_BACK && !webView.canGoBack()) {
			exitRequested = true;
			finish();
            return true;
        }

        // Any other key drops a pending eshopUrl and gets the default handling.
        eshopUrl = null;
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public void onPause() {
    	super.onPause();
    	pageLoadCount = 0;
		// Saves the scroll of the visible page so it can be reapplied after returning.
		if (!history.empty())
			history.peek().setScroll(webView.getScrollX(), webView.getScrollY());
		isShowingActivity = false;
	}

	
	@Override
	public void onResume() {
    	super.onResume();

    	pageLoadCount = 0;
    	isShowingActivity   = true;
    	// Reset so sign-in reports can trigger token reloads again even after a failed token load.
    	eshopUrlTokenLoaded = true;
    	new WebView(this);
    	webView.getSettings().setBuiltInZoomControls(true);
    	// A scale of 0 leaves the WebView on its default zoom.
    	webView.setInitialScale(0);

		if (eshopUrl != null) {
        	history.push(new WebHistory(eshopUrl));
    		webView.loadUrl(eshopUrl);
    		eshopUrl= null;
    	}
	}

	@Override
	public void onStop() {
		super.onStop();
		eshopUrl = null;
	}
	
    @Override
    public void finish() {
    	if (exitRequested)
    		super.finish();
    }

	@Override
	public void closeSettingsMenu() {
	}

	@Override
	public void searchAreaTextChanged(String text) {
	}


}
