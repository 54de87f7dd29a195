/*
 * Shows the e-shop in a WebView and signs the user in by adding a login token, fetched off the UI
 * thread, to the shop URL before loading it. onCreate picks the start page from the selected
 * e-shop region or the settings language. A signed-in user's shop or press page goes through
 * EShopLoadPage, and anyone else gets a registration page loaded directly. After each page
 * finishes, injected JavaScript reports the page's "signedin" meta tag through
 * MyJavascriptInterface, which may rerun the login task until loadRetryCount reaches MAX_REPEAT. A
 * stack of WebHistory entries keeps visited URLs and scroll offsets for the back key and for
 * restoring position.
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

import unnamed.TextHelper;

public class EShopBannerActivity extends MainAbstractActivity {

    public static final String LOGTAG = "eBookReader";
    /**
     * When set, onCreate skips choosing a start page, and every onResume pushes this URL and loads
     * it again; it is also the fallback URL in pageLoaded and one of the hosts isEshopUrl accepts.
     */
    public static String eshopUrl;
    public View mNavigtionMenu;
    public Button mNavigtionSettingsButton;

    public View mNavigtionSettings;
    public ProgressBar mLoadingBar;
    /**
     * Counts pageLoaded reports; it is reset to 0 in onPause, in onResume, and whenever the page
     * reports "1".
     */
    public int loadRetryCount = 0;
    public static final int MAX_REPEAT = 5;
    public boolean isPress = false;

    /**
     * Created with the activity on the UI thread, so runnables posted from the JavaScript bridge
     * run there.
     */
    public final Handler mainHandler = new Handler();

    public WebView webView = null;

    private void initializeSettingsButtons() {
        final Button settingsButton = (Button) findViewById(R.id.Button_navigation_eShop_settings_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(EShopBannerActivity.this, SettingsActivity.class);
                EShopBannerActivity.this.startActivity(i);
                EShopBannerActivity.super.hideMenu(MenuViewSelector.SETTINGS, true);
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String type = intent.getStringExtra("sk.dordaro.android.eBookReader.Type");
        // Calling equals on the constant keeps this false without an exception when the extra is
        // missing.
        if ("press".equals(type)) {
            isPress = true;
        }

        setContentView(R.layout.n_eshop);

        super.setActualMenuItem(MainMenuSelector.E_SHOP);
        super.initializeViews(false);
        initializeSettingsButtons();

        mLoadingBar = (ProgressBar) findViewById(R.id.ProgressBar_navigation_eShop_loading);

        CookieManager cookieManager = CookieManager.getInstance();
        // Clearing all cookies on each creation means the WebView starts without any earlier shop
        // session.
        cookieManager.removeAllCookie();

        webView = (WebView) findViewById(R.id.WebView_eShop);
        webView.getSettings()
                .setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings()
                .setJavaScriptEnabled(true);
        // Exposed as window.SHOPNOTIFY, the name that checkLoginJavascript calls.
        webView.addJavascriptInterface(new MyJavascriptInterface(), "SHOPNOTIFY");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The loading bar is hidden at full progress and shown while a page loads.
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
                Log.i(LOGTAG, TextHelper.startBuilder("onPageFinished(").append(isShowingActivity).append("): ").append(url == null ? null : url.replaceFirst("[?&].*$", "")).toString());
                // The login check is injected only between onResume and onPause.
                if (isShowingActivity) {
                    view.loadUrl("javascript:" + checkLoginJavascript);
                }

                // When I return to this activity, it will get back the page it was on
                if (!history.empty() && webView.getScrollX() == 0 && webView.getScrollY() == 0) {
                    webView.scrollTo(history.peek().scrollX, history.peek().scrollY);
                }

                Log.i(LOGTAG, TextHelper.startBuilder("history:").append(history).toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i(LOGTAG, "onPageStarted: " + (url == null ? null : url.replaceFirst("[?&].*$", "")));
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.i(LOGTAG, "onReceiveError:" + errorCode);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i(LOGTAG, "shouldOverrideUrlLoading url:" + url);
                if (!history.empty()) {
                    // The page being left keeps its scroll offsets so onPageFinished can restore
                    // them when it is shown again.
                    history.peek().setScroll(webView.getScrollX(), webView.getScrollY());
                }
                history.push(new WebHistory(url));
                webView.loadUrl(url);
                // The URL is already recorded and loaded here, so returning true keeps the WebView
                // from loading it a second time.
                return true; // URL was handled by app.
            }

        });

        String eshopUrlNow = "";
        if (eshopUrl == null) {
            String region = null;
            EshopUrl reg = getReader().getSelectedEshop();

            if (reg == null) {
                String lang = getReader().getSettings().getLanguage();
                // Only "cs" is renamed; other languages are upper-cased, so "sk" becomes "SK" and
                // "en" becomes "EN", which then uses the CZ links because only "SK" is tested
                // below.
                if (lang.equals("cs")) {
                    region = "CZ";
                } else {
                    region = lang.toUpperCase();
                }

            } else {
                region = reg.getRegionCode();
            }

            // A user id of -1 means nobody is signed in, and such a user is sent to a registration
            // page.
            if (Reader.getInstance().getUserId() != -1) {
                int resPress = -1;
                int resRedir = -1;

                if (region.equals("SK")) {
                    resPress = R.string.link_shop_press_sk;
                    resRedir = R.string.link_shop_sk;
                } else {
                    resPress = R.string.link_shop_press_cz;
                    resRedir = R.string.link_shop_cz;
                }

                if (isPress) {
                    eshopUrlNow = getResources().getString(resPress);
                    new EShopLoadPage().execute(new String[] { eshopUrlNow });
                } else {
                    eshopUrlNow = getResources().getString(resRedir);
                    // The shop page is loaded only after the login task adds a token. The press
                    // link is loaded the same way.
                    new EShopLoadPage().execute(new String[] { getResources().getString(resRedir) });
                }
            } else {
                if (region.equals("SK")) {
                    eshopUrlNow = getResources().getString(R.string.link_register_sk);
                } else {
                    eshopUrlNow = getResources().getString(R.string.link_register_cz);
                }

                webView.loadUrl(eshopUrlNow);
            }
        }
        // The history is rebuilt with one entry for the start page.
        history = new Stack<WebHistory>();
        history.push(new WebHistory(eshopUrl != null ? eshopUrl : eshopUrlNow));

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back pops the current page and loads the one below it, which stays on the stack as the
        // new current page. With [A, B], B is popped and A is loaded. With [A] or [A, A], nothing
        // is loaded and the key goes to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && !history.empty()) {
            String currentUrl = history.pop().url;
            if (!history.empty()) {
                WebHistory r = history.peek();
                Log.i(LOGTAG, TextHelper.startBuilder("retreving url from history:").append(r.url).toString());
                if (!currentUrl.equals(r.url)) {
                    webView.loadUrl(r.url);
                    return true;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving the scroll here is what onPageFinished uses to restore the position after
        // returning.
        loadRetryCount = 0;
        if (!history.empty()) {
            history.peek().setScroll(webView.getScrollX(), webView.getScrollY());
        }
        isShowingActivity = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadRetryCount = 0;
        isShowingActivity = true;
        // Resuming clears any in-progress flag, so pageLoaded may start a new token load.
        eshopUrlTokenLoaded = true;

        new WebView(EShopBannerActivity.this);
        webView.getSettings()
                .setBuiltInZoomControls(true);
        webView.setInitialScale(0);

        if (eshopUrl != null) {
            history.push(new WebHistory(eshopUrl));
            webView.loadUrl(eshopUrl);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void closeSettingsMenu() {

    }

    /**
     * Matches only scheme and host, case-insensitively, against eshopUrl and the six link
     * resources; path and query are ignored, a null eshopUrl is skipped, and a URL with no host or
     * scheme never matches.
     */
    private boolean isEshopUrl(String url) {
        Uri uri = Uri.parse(url);
        if (uri.getHost() == null || uri.getScheme() == null) {
            return false;
        }
        String[] known = { eshopUrl, getString(R.string.link_shop_sk), getString(R.string.link_shop_cz),
                getString(R.string.link_shop_press_sk), getString(R.string.link_shop_press_cz),
                getString(R.string.link_register_sk), getString(R.string.link_register_cz) };
        for (String k : known) {
            if (k == null) {
                continue;
            }
            Uri base = Uri.parse(k);
            if (uri.getHost().equalsIgnoreCase(base.getHost()) && uri.getScheme().equalsIgnoreCase(base.getScheme())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void searchAreaTextChanged(String text) {

    }

    public class MyJavascriptInterface {

        /**
         * Called from the JavaScript bridge thread, not the UI thread, so any WebView work is
         * posted to mainHandler below.
         */
        @JavascriptInterface
        public void pageLoaded(String logedInContent) {
            Log.i(LOGTAG, TextHelper.startBuilder("pageLoaded(").append(eshopUrlTokenLoaded).append(", ").append(loggedUserId).append(", ").append(getReader().getUserId()).append("):").append(logedInContent).toString());
            // Without reported content, or without a signed-in user, the report is ignored.
            if (logedInContent == null || logedInContent.length() == 0) {
                return;
            }

            if (Reader.getInstance().getUserId() == -1) {
                return;
            }

            // A page reporting "1" resets the counter, and that report still counts as one attempt
            // below.
            if (logedInContent.trim().equals("1")) {
                loadRetryCount = 0;
            }
            if (loadRetryCount++ < MAX_REPEAT) {
                // The login is rerun when a token is loaded and the page reports something
                // starting with "0", or when loggedUserId differs from the current user. For
                // example, "1" with loggedUserId already equal to the user returns here, while "1"
                // after a failed login (loggedUserId -1) reruns it.
                if (!eshopUrlTokenLoaded || !logedInContent.startsWith("0")) {
                    if (loggedUserId == getReader().getUserId()) {
                        return;
                    }
                }
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        String url = webView.getUrl();
                        Log.d(LOGTAG, "WebView URL ! " + (url == null ? null : url.replaceFirst("[?&].*$", "")));
                        // When the WebView has no URL yet, the static eshopUrl is used; only URLs
                        // on a known shop host get a token.
                        if (url == null || url.length() == 0) {
                            url = eshopUrl;
                        }
                        if (url != null && url.length() != 0 && isEshopUrl(url)) {
                            new EShopLoadPage().execute(new String[] { url });
                        }
                    }
                });
            }

        }
    }

    /**
     * onPreExecute clears eshopUrlTokenLoaded, doInBackground logs in and appends the token to
     * url, and onPostExecute loads the result on the UI thread.
     */
    public class EShopLoadPage extends AsyncTask<String, Integer, Void> {

        public String url = null;

        @Override
        public Void doInBackground(String... args) {
            if (args == null || args.length < 1) {
                return null;
            }

            // Kept in a field so loadPendingUrl can load the possibly changed URL after the
            // background work.
            url = args[0];

            final int userId = getReader().getUserId();
            if (userId == -1) {
                return null;
            }

            EShopLoginService.EShopLoginResponse loginResponse;
            final int deviceId = getReader().getDeviceId();
            EShopLoginService service = new EShopLoginService(userId, deviceId);
            try {
                service.execute();
                loginResponse = service.getResponse();
                // Login counts as successful only without a fault, with status "active" in any
                // case, and with a non-empty token.
                if (!loginResponse.isFault() && loginResponse.getStatus() != null && loginResponse.getStatus()
                        .equalsIgnoreCase("active")
                        && loginResponse.getToken() != null && loginResponse.getToken()
                        .length() > 0) {
                    loggedUserId = userId;
                    String token = loginResponse.getToken();
                    // A leading '?' on the token is dropped so the separator below is not doubled.
                    if (token.startsWith("?")) {
                        token = token.substring(1);
                    }
                    // Examples with token "t=1": "…/shop?" becomes "…/shop?t=1", "…/shop?a=1"
                    // becomes "…/shop?a=1&t=1", and "…/shop" becomes "…/shop?t=1"; a URL with '&'
                    // but no '?' also gets '&'.
                    if (url.endsWith("?")) {
                        url += token;
                    } else {
                        if (url.contains("&") || url.contains("?")) {
                            url += "&" + token;
                        } else {
                            url += "?" + token;
                        }
                    }

                    eshopUrlTokenLoaded = true;

                } else {
                    // Resetting to -1 lets the next "1" report from pageLoaded trigger another
                    // attempt. An exception below leaves loggedUserId unchanged and
                    // eshopUrlTokenLoaded false.
                    loggedUserId = -1;
                    Log.e(LOGTAG, "EShopLoginService failed:" + loginResponse);
                }
            } catch (IOException e) {
                Log.e(LOGTAG, "IOException", e);
            } catch (SAXException e) {
                Log.e(LOGTAG, "SAXException", e);
            } catch (ParserConfigurationException e) {
                Log.e(LOGTAG, "ParserConfigurationException", e);
            }

            return null;
        }

        @Override
        public void onPreExecute() {
            // before loading
            eshopUrlTokenLoaded = false;
        }

        @Override
        public void onPostExecute(Void result) {
            // after loading
            loadPendingUrl();
        }

        /**
         * url is loaded even when login failed or threw, just without a token. It stays null only
         * when no argument was given.
         */
        public void loadPendingUrl() {
            Log.i(LOGTAG, TextHelper.startBuilder("url0:").append(url == null ? null : url.replaceFirst("[?&].*$", "")).toString());
            if (url != null) {
                webView.loadUrl(url);
            }
        }
    }

    /**
     * Defines a helper that scans the page's meta tags for the given name and returns its content,
     * then passes the "signedin" meta content to SHOPNOTIFY.pageLoaded.
     */
    public static final String checkLoginJavascript = "function getMetaContents(mn) {\n" + "  var m = document.getElementsByTagName('meta');\n"
            + "  for(var i in m) {\n" + "    if(m[i].name == mn) {\n" + "      return(m[i].content);\n" + "    }\n" + "  }\n" + "};\n"
            + "window.SHOPNOTIFY.pageLoaded(getMetaContents(\"signedin\"));";

    /**
     * One visited page: its URL and the scroll offsets saved when it was left.
     */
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
            return TextHelper.startBuilder("url:").append(url).toString();
        }
    }

    /**
     * The top entry is the current page; onCreate replaces this stack, and the back key and page
     * loads push and pop it.
     */
    public Stack<WebHistory> history = new Stack<WebHistory>();

    /**
     * False from onPreExecute of an EShopLoadPage until its login succeeds, or until onResume sets
     * it again.
     */
    public boolean eshopUrlTokenLoaded = true;

    /**
     * True only between onResume and onPause; controls whether the login check is injected.
     */
    public boolean isShowingActivity = false;

    /**
     * The user id whose last login succeeded, or -1 after a failed login.
     */
    public int loggedUserId = -1;
}
