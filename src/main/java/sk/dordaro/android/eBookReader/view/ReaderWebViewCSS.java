/*
 * Shows one book chapter as HTML laid out in CSS columns and pages through it sideways, driving
 * page-side JavaScript (functions.js and wooky.selection) through javascript: URLs. Loading runs
 * as a chain of callbacks: loadDataWithBaseURL resets paging state, onPageFinished injects
 * functions.js, NOTIFY.jsLoaded sends initEBook and applyStyle, styleApplied asks for
 * getContentWidth, and contentWidth sets pageCount before pageLoaded marks the page finished.
 * Taps, swipes, key presses and volume keys become page indexes, which are turned into scroll
 * offsets from the width, columnGap and scrollXOffset and sent back to the page. Text selection
 * runs the other way: JavaScript reports selection rectangles, two drag handles on a child
 * DragLayer follow them, and dragging a handle sends new positions back.
 */
package sk.dordaro.android.eBookReader.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.blahti.drag.DragController;
import com.blahti.drag.DragLayer;
import com.blahti.drag.DragListener;
import com.blahti.drag.DragSource;
import com.blahti.drag.MyAbsoluteLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.activity.AbstractActivity;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.EBookBookmark;
import sk.dordaro.android.eBookReader.ebook.ReaderSettings;
import sk.dordaro.android.eBookReader.sub.Interval;
import sk.dordaro.android.eBookReader.util.LineHeight;
import sk.dordaro.android.eBookReader.util.SharedPreferencesManager;

/**
 * Most state is public fields shared between the UI thread and callbacks from JavaScript. The
 * bridge methods run on a WebView background thread, so most of them post their work to handler to
 * run on the thread that built the view.
 */
public class ReaderWebViewCSS extends WebView implements ReaderWebViewInterface, TextSelectionJavascriptInterfaceListener, DragListener {

    public static final String LOGTAG = "eBookReaderCSS";
    public static final String TESTPAGETAG = "TestWidth";

    /**
     * These ids are stored as the handle views' tags, read back on touch down, and compared in
     * onDragMove to tell which end of the selection is moving.
     */
    public static final int SELECTION_START_HANDLE = 0;
    public static final int SELECTION_END_HANDLE = 1;

    static {
        Pattern.compile("(.*<[\\ ]*body[^>]*>)(.*)(</[\\ ]*body[\\ ]*>.*)",
                Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
    }

    /**
     * Load progress in percent from the WebChromeClient. It is reset to 0 for each new chapter,
     * and onDraw waits for 100.
     */
    public int progress = 0;
    /**
     * Set by pageLoaded and cleared by each new load. Long presses are ignored until it is true.
     */
    public boolean isPageFinish = false;
    /**
     * Set once styleApplied runs. contentWidth calls pageLoaded only when it is true, so a content
     * width that arrives earlier does not mark the page finished.
     */
    public boolean isEBookInit = false;
    public double jsLoadedValue;

    /**
     * Colours stored by setColorScheme. They are applied to the page again after each page finish
     * and after styleApplied.
     */
    public int fontColor;
    public int backgroundColor;

    /**
     * Raw view pixel position of the last ACTION_DOWN. onTouchEvent measures swipe distance from
     * it, and onLongPress sends it to the page after converting it to page units.
     */
    public double lastTouchX = 0;
    public double lastTouchY = 0;
    /**
     * Page index at the last touch down. Swipe paging, the canScroll checks and getCurrentInterval
     * all count from it rather than from the live scroll position.
     */
    public int lastTouchPageIndex = 0;

    /**
     * Holds 15 in dp at first. The constructor replaces it with the matching pixel value for the
     * display.
     */
    public double touchSensitivityPx = 15;
    /**
     * Wall-clock milliseconds at touch down. A release within 350 ms of it uses the smaller swipe
     * threshold in onTouchEvent.
     */
    public long lastTouchTime = 0;

    /**
     * Filled by setReaderListener and never removed here. A listener added twice receives every
     * event twice.
     */
    public List<ReaderViewListener> listeners = new ArrayList<ReaderViewListener>();
    /**
     * Bound to the looper of the thread that built the view. Bridge callbacks and selection
     * updates post to it so they touch views on that thread.
     */
    public final Handler handler = new Handler();
    /**
     * Cached by onSingleTapConfirmed. doubleTapElementAtPoint falls back to it when the page found
     * no element under the tap.
     */
    public HitTestResult lastHitTestResult = null;

    /**
     * Chapter character count reported by the page. It is sent to listeners with pageCount only
     * when both are above 0.
     */
    public int chapterCharCount = 0;
    /**
     * Page count worked out in contentWidth. It is 0 between a new load and the width callback, so
     * until then every next-page request turns into onNextChapter.
     */
    public int pageCount = 0;
    /**
     * Chapter width in view pixels. Scroll positions are divided by it to give fractions for
     * listeners; while it is 0 those float divisions give infinity or NaN rather than throwing.
     */
    public int contentWidth = 0;

    /**
     * Extra pixels added per page to the page stride. With 0, page n starts at n × (width +
     * columnGap).
     */
    public double scrollXOffset = 0;
    /**
     * Layout values read from XML attributes, in pixels except numberColumns. mainTextZoom keeps
     * the percent last given to setTextZoom.
     */
    public int numberColumns = 1;
    public int columnGap = 0;
    public int leftRightPadding = 0;
    public int marginTopBottom = 0;
    public int mainTextZoom = 0;

    public GestureDetector gestureDetector;
    public TextSelectionJavascriptInterface textSelectionJSInterface;
    public DragController mDragController;
    public ImageView mStartSelectionHandle;
    public ImageView mEndSelectionHandle;
    public DragLayer mSelectionDragLayer;

    /**
     * Selection rectangle in view pixels, set by tsjiSelectionChanged and cleared when selection
     * mode ends. startSelectionMode does nothing while it is null.
     */
    public Rect mSelectionBounds = null;
    /**
     * Offset of the finger inside the touched handle, in page units. onDragMove subtracts it so
     * the handle does not jump under the finger.
     */
    public double mCurrentSelectionTouchRelativeX = 0;
    public double mCurrentSelectionTouchRelativeY = 0;
    /**
     * Tag of the handle being dragged, or -1 when no handle is held.
     */
    public int mLastTouchedSelectionHandle = -1;

    public boolean selectionModeActive = false;
    /**
     * When true, a single tap starts a selection (longTouch) instead of checking for a highlight.
     * Each selection change clears it.
     */
    public boolean shouldStartHighlightOnSingleTouch = false;
    public boolean webViewMeasured = false;
    /**
     * False until the first selection rectangle whose left is less than its right. For that
     * rectangle the top is moved down to the bottom, and later rectangles keep their own top.
     */
    public boolean isSelectedWord = false;
    /**
     * Set by destroy. loadUrl checks it so no load reaches the WebView afterwards.
     */
    public boolean webViewDestroyed;
    /**
     * Last start-handle position. A value of 0 means the handle has just been placed, which turns
     * off the jump guard in drawSelectionHandles.
     */
    public int lastHandleLeftPositionX = 0;
    public int lastHandleLeftPositionY = 0;

    /**
     * Matches a whole script of the form window.location="#id" and captures the id. runJavaScript
     * turns such scripts into scrollToElementId instead of loading them.
     */
    public Pattern anchorPattern = Pattern.compile("window\\.location=\"#(.+)\"");


    /**
     * Reads the column layout from XML attributes and sets the colours and layer type. It then
     * registers the two JavaScript bridges and the WebView clients, builds the gesture detector
     * and selection handles, and decodes the note icons.
     */
    @SuppressLint("NewApi")
    public ReaderWebViewCSS(Context context, AttributeSet attrs) {
        super(context, attrs);

        new Runnable() {
            @Override
            public void run() {
                for (ReaderViewListener listener : listeners) {
                    listener.onPageLoaded();
                }
            }
        };

        // Defaults of one column and 0 px for the gap, padding and margin apply when the layout
        // leaves the attributes out.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ReaderWebViewCSS);
        numberColumns = attributes.getInt(R.styleable.ReaderWebViewCSS_number_columns, 1);
        columnGap = attributes.getDimensionPixelSize(R.styleable.ReaderWebViewCSS_column_gap, 0);
        leftRightPadding = attributes.getDimensionPixelSize(R.styleable.ReaderWebViewCSS_left_right_padding, 0);
        marginTopBottom = attributes.getDimensionPixelSize(R.styleable.ReaderWebViewCSS_margin_top_bottom, 0);
        mainTextZoom = 0;

        touchSensitivityPx = AbstractActivity.dipToPx(context, (float) touchSensitivityPx);
        // Only stores black text on white. The colours reach the page after it finishes loading.
        setColorScheme(Color.BLACK, Color.WHITE);
        getSettings().setAppCacheEnabled(false);

        // The preference chooses software, hardware or the default layer type for drawing the
        // WebView.
        switch (SharedPreferencesManager.getHwAcceleration(getContext())) {
            case SW: {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            break;
            case HW: {
                setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
            break;
            default: {
                setLayerType(View.LAYER_TYPE_NONE, null);
            }
            break;
        }
        // The transparent background lets changeColorScheme set the visible background later.
        setBackgroundColor(Color.TRANSPARENT);


        setDrawingCacheEnabled(false);
        // In the layout editor, setup stops here and onDraw draws preview rectangles. No
        // JavaScript, gesture detector or selection layer is created.
        if (this.isInEditMode()) return;

        getSettings().setJavaScriptEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // The page reaches these callbacks as window.NOTIFY, for example
        // window.NOTIFY.doubleTapElementAtPoint in handleDoubleTap.
        addJavascriptInterface(new MyJavascriptInterface(), "NOTIFY");
        textSelectionJSInterface = new TextSelectionJavascriptInterface(context, this);
        // The selection bridge is built with this view as its listener, so its page-side calls
        // come back to the tsji methods below.
        addJavascriptInterface(textSelectionJSInterface, textSelectionJSInterface.getInterfaceName());

        // Must run before the gesture handlers, which read mSelectionDragLayer.getParent() on
        // every tap and long press.
        setupSelectionHandles(context);

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress = newProgress;
            }
        });

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (url.contains("#")) return;
                Log.i(LOGTAG, "onPageFinished:" + url);
                loadUrl("javascript: (function() { " + "var script=document.createElement('script');" + "script.type='text/javascript';" + "script.src='file:///android_asset/functions.js';" + "document.getElementsByTagName('head').item(0).appendChild(script);" + "console.log('Loaded functions.js');" + "})()");
                changeColorScheme(fontColor, backgroundColor);
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                super.onScaleChanged(view, oldScale, newScale);
            }

            // Every navigation is given to listeners as onNewPage. Returning true keeps the
            // WebView itself from loading anything.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                for (ReaderViewListener listener : listeners) {
                    listener.onNewPage(url);
                }
                return true;
            }

        });

        // Long clicks are consumed and switched off so the WebView's own selection does not start.
        // Long presses are handled by gestureDetector instead.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        setLongClickable(false);
        setHapticFeedbackEnabled(false);

        // onDown returns true, so on ACTION_DOWN the detector reports the event as consumed.
        // onTouchEvent ignores that result on down and reads it only on up.
        gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            public boolean onDown(MotionEvent e) {
                return true;
            }

            // A long press with no selection layer attached asks the page to select at the last
            // touch point, converted to page units. A long press while the layer is attached ends
            // selection mode and tells listeners it was cancelled.
            public void onLongPress(MotionEvent e) {
                if (isPageFinish) {
                    if (mSelectionDragLayer.getParent() == null) {
                        Log.d(LOGTAG, String.format(Locale.US, "LONGTOUCH, " + "javascript:wooky.selection.longTouch(%f, %f);", lastTouchX, lastTouchY));
                        loadUrl(String.format(Locale.US,
                                "javascript:wooky.selection.longTouch(%f, %f);",
                                getDensityIndependentValueByScale(lastTouchX, ReaderWebViewCSS.this.getContext()),
                                getDensityIndependentValueByScale(lastTouchY, ReaderWebViewCSS.this.getContext())));

                    } else {
                        endSelectionMode(true);
                    }
                }
            }

            // Taps in the middle 80 % of the height turn the page when they land in a side strip
            // as wide as leftRightPadding. Example: height 1000, width 800, padding 40; a tap at
            // (780, 500) is inside 100..900 and past 760, so it goes to the next page. Other taps
            // go to the page as checkHighlight, or as longTouch when
            // shouldStartHighlightOnSingleTouch is set.
            public boolean onSingleTapUp(MotionEvent e) {
                Log.w(LOGTAG, "onSingleTapUp");
                double newX = getDensityIndependentValueByScale(e.getX(), ReaderWebViewCSS.this.getContext());
                double newY = getDensityIndependentValueByScale(e.getY(), ReaderWebViewCSS.this.getContext());
                if (mSelectionDragLayer.getParent() == null && e.getY() > (getHeight() / 10) && e.getY() < ((getHeight() * 9) / 10)) {
                    // check if single touch nextpage or prevpage
                    if (e.getX() > getWidth() - ReaderWebViewCSS.this.leftRightPadding) {
                        // lastTouchPageIndex was set by this tap's own ACTION_DOWN, because
                        // onTouchEvent feeds the detector before it looks at the action. At the
                        // last page this call tells listeners onNextChapter instead.
                        if (canScrollNextPage())
                            scrollNextPage();

                        return true;
                    }

                    if (e.getX() < ReaderWebViewCSS.this.leftRightPadding) {
                        if (canScrollPrevPage())
                            scrollPrevPage();

                        return true;
                    }
                }
                if (shouldStartHighlightOnSingleTouch) {
                    loadUrl(String.format(Locale.US, "javascript:wooky.selection.longTouch(%f, %f);", newX, newY));
                } else {
                    loadUrl(String.format(Locale.US, "javascript:wooky.selection.checkHighlight(%f, %f);", newX, newY));
                }

                return true;
            }

            // Flings and scrolls are not used here. Swipe paging is measured in onTouchEvent on
            // ACTION_UP.
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }

            public void onShowPress(MotionEvent e) {

            }

            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }
        });

        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            // Runs only once the double-tap timeout has passed. It takes WebView's hit test for
            // the last touch and caches it for doubleTapElementAtPoint. Link and email hits go to
            // listeners on the handler, email addresses with a mailto: prefix.
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Log.w(LOGTAG, " setOnDoubleTapListener onSingleTapConfirmed");
                final HitTestResult hitResult = getHitTestResult();
                lastHitTestResult = hitResult;
                if (hitResult != null) {
                    Log.i(LOGTAG, "2: getExtra = " + hitResult.getExtra() + "\t\t Type=" + hitResult.getType());
                    if (hitResult.getType() == HitTestResult.SRC_ANCHOR_TYPE || hitResult.getType() == HitTestResult.EMAIL_TYPE) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (ReaderViewListener listener : listeners) {
                                    String url = hitResult.getExtra();
                                    if (hitResult.getType() == HitTestResult.EMAIL_TYPE)
                                        url = "mailto:" + hitResult.getExtra();
                                    listener.onLinkClicked(url);
                                }
                            }
                        });
                    }
                }
                return false;
            }

            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }

            // The tap is converted to page units and passed to handleDoubleTap. The answer comes
            // back through NOTIFY.doubleTapElementAtPoint.
            public boolean onDoubleTap(MotionEvent e) {
                double newX = getDensityIndependentValueByScale(e.getX(), ReaderWebViewCSS.this.getContext());
                double newY = getDensityIndependentValueByScale(e.getY(), ReaderWebViewCSS.this.getContext());
                handleDoubleTap(newX, newY);
                return false;
            }
        });

// create images from resources
        Resources res = getResources();
        // One note icon per highlight colour, decoded once when the view is built.
        icon_note_blue = BitmapFactory.decodeResource(res, R.drawable.icon_note_blue);
        icon_note_orange = BitmapFactory.decodeResource(res, R.drawable.icon_note_orange);
        icon_note_green = BitmapFactory.decodeResource(res, R.drawable.icon_note_green);
        icon_note_pink = BitmapFactory.decodeResource(res, R.drawable.icon_note_pink);
        icon_note_purple = BitmapFactory.decodeResource(res, R.drawable.icon_note_purple);
    }

    /**
     * From KitKat on, the framework gets an action mode that does nothing, so the system selection
     * toolbar does not start; selection uses the page script and drag handles instead.
     */
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            return dummyActionMode();
        else
            return super.startActionMode(callback, type);
    }

    /**
     * Same version split as the two-argument overload above.
     */
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            return dummyActionMode();
        else
            return super.startActionMode(callback);
    }

    /**
     * Every setter ignores its argument and every getter returns null, including getMenu and
     * getMenuInflater.
     */
    private ActionMode dummyActionMode() {
        return new ActionMode() {
            @Override
            public void setTitle(CharSequence title) {
            }

            @Override
            public void setTitle(int resId) {
            }

            @Override
            public void setSubtitle(CharSequence subtitle) {
            }

            @Override
            public void setSubtitle(int resId) {
            }

            @Override
            public void setCustomView(View view) {
            }

            @Override
            public void invalidate() {
            }

            @Override
            public void finish() {
            }

            @Override
            public Menu getMenu() {
                return null;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public CharSequence getSubtitle() {
                return null;
            }

            @Override
            public View getCustomView() {
                return null;
            }

            @Override
            public MenuInflater getMenuInflater() {
                return null;
            }
        };
    }

    /**
     * Posted so it runs on the UI thread after any pending layout change. The start handle is
     * placed one icon width left of the selection's top-left corner, and the end handle at its
     * bottom-right, kept at 0 or more.
     */
    private void drawSelectionHandles() {
        handler.post(new Runnable() {
            public void run() {
                MyAbsoluteLayout.LayoutParams startLp = (MyAbsoluteLayout.LayoutParams) mStartSelectionHandle
                        .getLayoutParams();

                int oldIconXPosition = startLp.x;
                int oldIconYPosition = startLp.y;

                int endLp_oldIconYPosition = ((MyAbsoluteLayout.LayoutParams) mEndSelectionHandle
                        .getLayoutParams()).y;

                if (startLp != null) {
                    startLp.x = mSelectionBounds.left - mStartSelectionHandle.getDrawable().getIntrinsicWidth();
                    startLp.y = mSelectionBounds.top;

                    // Jump guard: after the first placement, the start handle keeps its old y when
                    // the new top is 100 px or more away and the old start was above the end
                    // handle. Example: old y 400, new top 250, diff 150, end handle at 600, so y
                    // stays 400.
                    int diffY = oldIconYPosition - startLp.y;
                    if ((diffY >= 100 || diffY <= -100)
                            && lastHandleLeftPositionY != 0 && oldIconYPosition < endLp_oldIconYPosition) {
                        startLp.y = oldIconYPosition;
                    }

                    // Same guard across: a move of 300 px or more in x keeps the old x.
                    // startSelectionMode resets the last position to 0 so the first placement is
                    // never held back.
                    int diffx = oldIconXPosition - startLp.x;
                    if ((diffx >= 300 || diffx <= -300)
                            && lastHandleLeftPositionX != 0) {
                        startLp.x = oldIconXPosition;
                    }

                    mStartSelectionHandle.setLayoutParams(startLp);
                    lastHandleLeftPositionX = startLp.x;
                    lastHandleLeftPositionY = startLp.y;

                }
                MyAbsoluteLayout.LayoutParams endLp = (MyAbsoluteLayout.LayoutParams) mEndSelectionHandle
                        .getLayoutParams();
                if (endLp != null) {
                    endLp.x = mSelectionBounds.right;
                    endLp.y = mSelectionBounds.bottom;
                    endLp.x = endLp.x < 0 ? 0 : endLp.x;
                    endLp.y = endLp.y < 0 ? 0 : endLp.y;
                    mEndSelectionHandle.setLayoutParams(endLp);
                }
            }
        });
    }

    /**
     * Page index from the horizontal scroll, rounded to the nearest page. For example, scrollX
     * 1500 with a page stride of 1000 gives round(1.5) = 2. The stride is the width plus the
     * column gap and scrollXOffset, the same as in the paging code.
     */
    private int getActualPageIndex() {
        // A scroll of 0 returns page 0 without dividing.
        if (getScrollX() == 0) return 0;
        double pageStride = getWidth() + columnGap + scrollXOffset;
        int value = (int) Math.round((getScrollX() / pageStride));
        Log.i("SCROLL", "ACTUAL PAGE INDEX " + String.valueOf(value) + " | " + String.valueOf((getScrollX() / pageStride)));
        return (int) Math.round((getScrollX() / pageStride));
    }

    /**
     * Only the last page has a side effect here: when index + 1 reaches pageCount, listeners get
     * onNextChapter and no scroll happens. Example: pageCount 5 and lastTouchPageIndex 4 give 5 >=
     * 5, so the chapter changes.
     */
    private boolean canScrollNextPage() {
        Log.i("SCROLL", "CAN NEXT PAGE " + String.valueOf(lastTouchPageIndex) + " | " + String.valueOf(lastTouchPageIndex + 1) + " / " + String.valueOf(pageCount));
        if (lastTouchPageIndex + 1 >= pageCount) {
            for (ReaderViewListener listener : listeners)
                listener.onNextChapter();

            return false;
        }

        return true;
    }

    /**
     * On page 0, listeners get onPrevChapter and the call returns false.
     */
    private boolean canScrollPrevPage() {
        Log.i("SCROLL", "CAN PREV PAGE " + String.valueOf(lastTouchPageIndex) + " | " + String.valueOf(lastTouchPageIndex - 1) + " / " + String.valueOf(pageCount));
        if (lastTouchPageIndex <= 0) {
            for (ReaderViewListener listener : listeners)
                listener.onPrevChapter();
            return false;
        }
        return true;
    }

    /**
     * Steps back one page from the live scroll position, not from lastTouchPageIndex. Example:
     * width 800, gap 40, offset 0, current page 2; newScrollX = 800 + 40 = 840. With contentWidth
     * 4200 listeners receive 0.2 and (800 + 840) / 4200 ≈ 0.39.
     */
    private void scrollPrevPage() {
        final int actualPageIndex = ReaderWebViewCSS.this.getActualPageIndex();
        final int newPageIndex = actualPageIndex - 1;
        Log.i("SCROLL", "PREV PAGE " + String.valueOf(newPageIndex));
        final double newScrollX = getWidth() * newPageIndex + (columnGap * newPageIndex) + scrollXOffset * newPageIndex;
        scrollToByJS(newScrollX);
        for (ReaderViewListener listener : listeners) {
            listener.onScrollPage((float) newScrollX / contentWidth);
            listener.onScrollPageChanged((float) newScrollX / contentWidth, (float) (getWidth() + newScrollX) / contentWidth);
        }
    }

    /**
     * Mirror of scrollPrevPage one page forward. There is no bounds check here; the tap path
     * checks canScrollNextPage first.
     */
    private void scrollNextPage() {
        final int actualPageIndex = ReaderWebViewCSS.this.getActualPageIndex();
        final int newPageIndex = actualPageIndex + 1;
        Log.i("SCROLL", "NEXT PAGE " + String.valueOf(newPageIndex));
        final double newScrollX = getWidth() * newPageIndex + (columnGap * newPageIndex) + scrollXOffset * newPageIndex;
        scrollToByJS(newScrollX);
        for (ReaderViewListener listener : listeners) {
            listener.onScrollPage((float) newScrollX / contentWidth);
            listener.onScrollPageChanged((float) newScrollX / contentWidth, (float) (getWidth() + newScrollX) / contentWidth);
        }
    }

    /**
     * The shifted bounds go only into the log. The drag itself starts from handle view v inside
     * mSelectionDragLayer, with the view as drag info and a move action.
     */
    private boolean startDrag(View v) {
        Rect bounds = new Rect(mSelectionBounds);
        bounds.left -= getScrollX() - 20;
        bounds.right -= getScrollX() + 20;
        Log.d(LOGTAG, "onDragStart Left: " + bounds.left + " Right: " + bounds.right);

        Object dragInfo = v;
        mDragController.startDrag(v, mSelectionDragLayer, dragInfo, DragController.DRAG_ACTION_MOVE);
        return true;
    }

    public Bitmap icon_note_blue;
    public Bitmap icon_note_orange;
    public Bitmap icon_note_green;
    public Bitmap icon_note_pink;
    public Bitmap icon_note_purple;

    /**
     * Preview for the layout editor: green rectangles show the text area. Example for two columns:
     * width 800, padding 40; widthColumn = (800 - 160) / 2 = 320, so the rectangles span 40..360
     * and 440..760.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (this.isInEditMode()) {
            if (this.numberColumns == 2) {
                int widthColumn = (this.getWidth() - (2 * this.leftRightPadding) * this.numberColumns) / this.numberColumns;
                Paint p = new Paint();
                p.setColor(Color.GREEN);
                canvas.drawRect(this.leftRightPadding, this.marginTopBottom, this.leftRightPadding + widthColumn, this.getHeight() - this.marginTopBottom, p);
                canvas.drawRect(this.leftRightPadding * 3 + widthColumn, this.marginTopBottom, (widthColumn * 2) + (this.leftRightPadding * 3), this.getHeight() - this.marginTopBottom, p);
                p.setColor(Color.BLACK);
            } else {
                Paint p = new Paint();
                p.setColor(Color.GREEN);
                canvas.drawRect(this.leftRightPadding, this.marginTopBottom, this.getWidth() - this.leftRightPadding, this.getHeight() - this.marginTopBottom, p);
                p.setColor(Color.BLACK);
            }
            return;
        }
        // Once the page is finished, fully loaded and sized, it draws normally. Until then each
        // draw calls invalidate, so the view keeps redrawing until loading completes.
        if (this.isPageFinish && progress == 100 && getWidth() != 0 && getHeight() != 0) {
            super.onDraw(canvas);
            return;
        }
        if (canvas != null)
            super.onDraw(canvas);
        invalidate();
    }

    /**
     * D-pad arrows turn pages directly, up and left going back and down and right going forward.
     * They skip the canScroll checks, so they never change chapter.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                scrollPrevPage();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                scrollNextPage();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                scrollPrevPage();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                scrollNextPage();
                return true;
            default:
                return false;
        }
    }

    /**
     * Returning false without calling super leaves key-down events to other handlers and keeps
     * WebView's own key scrolling out.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reads the width from the previous layout, so the first measure before any layout leaves
        // the flag false.
        if (getWidth() != 0) this.webViewMeasured = true;

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The detector sees every event first. The swipe distances are taken before ACTION_DOWN
     * overwrites the last touch point.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Log.w(LOGTAG, " onTouchEvent " + ev.getX() + " y " + ev.getY() + "action " + ev.getAction());
        double diffX = ev.getX() - lastTouchX;
        double diffY = ev.getY() - lastTouchY;
        boolean isGesture = gestureDetector.onTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                Log.w(LOGTAG, " onTouchEvent MotionEvent.ACTION_DOWN");
                // Only ACTION_DOWN reaches WebView's own handler, which it needs for hit tests.
                // Moves are consumed without super, so dragging never scrolls the WebView itself.
                super.onTouchEvent(ev);
                lastTouchPageIndex = getActualPageIndex();
                lastTouchX = ev.getX();
                lastTouchY = ev.getY();
                lastTouchTime = Calendar.getInstance().getTimeInMillis();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                return true;
            }
            case MotionEvent.ACTION_UP: {
                Log.w(LOGTAG, " onTouchEvent MotionEvent.ACTION_UP");
                // A tap already handled by onSingleTapUp stops here. While the selection layer is
                // attached, releases do not turn pages.
                if (isGesture) return true;

                if (mSelectionDragLayer.getParent() != null) return true;
                long timeNow = Calendar.getInstance().getTimeInMillis();

                // Releases within 350 ms count as a swipe after a tenth of the view; slower ones
                // need a third. Example: width 800, height 1200, a 200 ms swipe with dx -150 and
                // dy 20; threshold 80, aspectRatio = 150 / (20 × 800/1200) ≈ 11.3, so it goes to
                // the next page. The same swipe over 500 ms needs 266 px.
                int xTouchThreshold = (timeNow - lastTouchTime < 350) ? this.getWidth() / 10 : this.getWidth() / 3;
                int yTouchThreshold = (timeNow - lastTouchTime < 350) ? this.getHeight() / 10 : this.getHeight() / 3;
                int forceTouchEvent = 0;

                // dy is scaled by width/height so diagonal swipes are judged against the view's
                // shape. A dy of 0 makes the ratio infinite, which counts as horizontal; dx and dy
                // both 0 give NaN, and no branch below fires.
                double aspectRatio = (1.0 * Math.abs(diffX)) / (1.0 * (Math.abs(diffY) * (this.getWidth() / (double) this.getHeight())));

                if ((diffX < -xTouchThreshold && aspectRatio > 1)) {
                    forceTouchEvent = 1;
                }
                if ((diffX > xTouchThreshold && aspectRatio > 1)) {
                    forceTouchEvent = -1;
                }

                // Brightness logic!
                int moveY = (diffY < -yTouchThreshold && aspectRatio < 1 && lastTouchY > 100) ? 1 : 0;

                if (moveY == 1)
                    for (ReaderViewListener listener : listeners)
                        listener.setBrightnessGesto(1);

                moveY = (diffY > yTouchThreshold && aspectRatio < 1 && lastTouchY > 100) ? -1 : 0;

                if (moveY == -1)
                    for (ReaderViewListener listener : listeners)
                        listener.setBrightnessGesto(-1);

                boolean doScroll = false;

                //Generation value of current page index
                int newPageIndex = lastTouchPageIndex;
                // Paging counts from lastTouchPageIndex, and each canScroll call may trigger a
                // chapter change instead.
                if (forceTouchEvent == 1 && canScrollNextPage()) {
                    newPageIndex = ReaderWebViewCSS.this.lastTouchPageIndex + 1;
                    doScroll = true;
                }
                if (forceTouchEvent == -1 && canScrollPrevPage()) {
                    newPageIndex = ReaderWebViewCSS.this.lastTouchPageIndex - 1;
                    doScroll = true;
                }
                if (doScroll) {
                    final double newScrollX = getWidth() * newPageIndex + (columnGap * newPageIndex) + scrollXOffset * newPageIndex;
                    scrollToByJS(newScrollX);

                    for (ReaderViewListener listener : listeners) {
                        listener.onScrollPage((float) newScrollX / contentWidth);
                        listener.onScrollPageChanged((float) newScrollX / contentWidth, (float) (getWidth() + newScrollX) / contentWidth);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The flag is checked again inside a lock on this view, so loads queued by callbacks do
     * nothing after destroy. A NullPointerException from WebView.loadUrl is dropped, and that load
     * is lost.
     */
    @Override
    public void loadUrl(String url) {
        Log.i(LOGTAG, "loadUrl : " + url);
        if (!webViewDestroyed) {
            synchronized (this) {
                if (!webViewDestroyed) {
                    try {
                        super.loadUrl(url);
                    } catch (NullPointerException e) {
                    }
                }
            }
        }
    }

    /**
     * Stops loading, then clears the cache, drawing cache and history, and frees memory. The view
     * stays usable afterwards; destroy is separate.
     */
    @Override
    public void cleanup() {
        Log.d(LOGTAG, "ReaderWebView - cleanup");
        stopLoading();
        this.clearCache(true);
        this.destroyDrawingCache();
        this.clearHistory();
        cleanupApi7Up();
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
    public void cleanupApi7Up() {
        this.freeMemory();
    }

    @Override
    public void destroy() {
        // The flag is set before the WebView is torn down, so later loadUrl calls return early.
        webViewDestroyed = true;
        super.destroy();
    }

    @Override
    public void setReaderListener(ReaderViewListener listener) {
        listeners.add(listener);
    }

    @Override
    public int getWholeContentheight() {
        // Content height from WebView is in page units; multiplying by the scale gives screen
        // pixels.
        return (int) (getScale() * getContentHeight());
    }

    @Override
    public int getReaderHeight() {
        return getHeight();
    }

    @Override
    public int getReaderWidth() {
        return getWidth();
    }

    /**
     * Uses the page of the last touch. Example: index 2, width 800, gap 40; pageStartX 1680, and
     * with contentWidth 4200 the fractions are 0.4..≈0.59. While contentWidth is 0 both stay 0.
     * Each fraction goes into a copy of the book's last position, and the book turns it into a
     * global position for the Interval.
     */
    @Override
    public Interval getCurrentInterval(AbstractBook book) {
        double pageStartX = getWidth() * lastTouchPageIndex + (columnGap * lastTouchPageIndex) + scrollXOffset * lastTouchPageIndex;
        double startPosition = 0;
        double endPosition = 0;
        if (contentWidth != 0) {
            startPosition = pageStartX / contentWidth;
            endPosition = (pageStartX + getWidth()) / contentWidth;
        }
        EBookBookmark startBookmark = new EBookBookmark(book.getLastPosition());
        startBookmark.setCurrentPosition((float) startPosition);
        startBookmark.setGlobalPosition(book.getPosition(startBookmark).getGlobalPosition());
        EBookBookmark endBookmark = new EBookBookmark(book.getLastPosition());
        endBookmark.setCurrentPosition((float) endPosition);
        endBookmark.setGlobalPosition(book.getPosition(endBookmark).getGlobalPosition());
        return new Interval(startBookmark.getGlobalPosition(), endBookmark.getGlobalPosition());
    }

    /**
     * Only stores the colours; changeColorScheme applies them to the page.
     */
    @Override
    public void setColorScheme(int font_color, int back_color) {
        this.fontColor = font_color;
        this.backgroundColor = back_color;
    }

    /**
     * Three backgrounds are recognised: white, black and the scheme-2 colour, each with its own
     * drawable and inner-div colour. Any other background leaves the view's background as it is
     * and the inner div at the first value.
     */
    @Override
    public void changeColorScheme(int fontcolor, int backgroundcolor) {
        setColorScheme(fontcolor, backgroundcolor);
        String innerBackgroundColor = "#ffffff";
        switch (backgroundcolor) {
            case Color.WHITE:
                this.setBackgroundResource(R.drawable.reading_background_normal);
                this.setBackgroundColor(Color.WHITE);
                break;
            case Color.BLACK:
                this.setBackgroundResource(R.drawable.reading_background_dark);
                this.setBackgroundColor(Color.BLACK);
                innerBackgroundColor = "black";
                break;
            case ReaderSettings.BACKGROUND_COLOR_SCHEME2:
                this.setBackgroundResource(R.drawable.reading_background_sepia);
                this.setBackgroundColor(0xFFF5EFDC);
                innerBackgroundColor = "#f5efdc";
                break;
        }

        // substring(2) drops the alpha byte from the 8-digit hex of an opaque colour; for example
        // Color.BLACK gives ff000000 and then 000000. The script adds a '*' rule with !important
        // for the text colour to the last style sheet. It then walks the DOM, parses each node's
        // computed rgb() colour and recolours it when, as written, red is within 30 of the
        // background or green or blue differ from it by more than 30.
        String changeColorJS = " var hexcolor = '" + Integer.toHexString(backgroundcolor).substring(2) + "';\n" +
                "\tvar backr = parseInt(hexcolor.substr(0,2),16);\n" +
                "\tvar backg = parseInt(hexcolor.substr(2,2),16);\n" +
                "\tvar backb = parseInt(hexcolor.substr(4,2),16);\n" +
                "\tconsole.log('Wooky: changing color scheme: ' + hexcolor + ' ' + backr + ' ' + backg + ' ' + backb);\n" +
                "\tfunction changeColor(object) {\n" +
                "  \tvar len = object.childNodes.length;\n" +
                "  \tif(len == 0) return;\n" +
                "\n" +
                "\t\tif(document.defaultView.getComputedStyle(object, null) != null && object.style != undefined ) {\n" +
                "\t\t\tvar currentcolor = document.defaultView.getComputedStyle(object, null).color;\n" +
                "\t\t\tif (currentcolor) {\n" +
                "\t\t\t\tvar digits = /(.*?)rgb\\((\\d+), (\\d+), (\\d+)\\)/.exec(currentcolor);\n" +
                "\t\t\t\tvar red = parseInt(digits[2]);\n" +
                "\t\t\t\tvar green = parseInt(digits[3]);\n" +
                "\t\t\t\tvar blue = parseInt(digits[4]);\n" +
                "\t\t\t\tif (Math.abs(backr - red) < " + 30 + " || Math.abs(backg - green) > " + 30 + " || Math.abs(backb - blue) > " + 30 + ") {\n" +
                "\t\t\t\t\tobject.style.color=\"#" + Integer.toHexString(fontcolor).substring(2) + "\";\n" +
                "\t\t\t\t} \n" +
                "\t\t\t}\n" +
                " \t}\n" +
                "\t\t\n" +
                "\t\tvar i;\n" +
                "\t\tfor(i=0; i<len; i++) {\n" +
                "\t\t\tchangeColor(object.childNodes[i]);\n" +
                "\t\t}\n" +
                "\t}\n" +
                "var styleSheetIndex = (document.styleSheets.length > 0) ? document.styleSheets.length - 1 : 0;\n" +
                "mySheet = document.styleSheets[styleSheetIndex];\n" +
                "var selector = '*';\n" +
                "var newRule = 'color: #" + Integer.toHexString(fontcolor).substring(2) + " !important';\n" +
                "mySheet.addRule(selector, newRule);\n" +
                "changeColor(document);\n";

        // The inner div's background is set separately because the page gives it its own
        // background colour.
        String changeInnerColorJs = "var elem = document.getElementById('wooky-inner-div');\n" +
                "if (elem) { elem.style.backgroundColor = \"" + innerBackgroundColor + "\"; console.log('Wooky: changeInnerColorJs');}";

        // runJavaScript wraps each script in a function, so the two scripts' variables stay apart.
        runJavaScript(changeColorJS);
        runJavaScript(changeInnerColorJs);
    }

    @Override
    public void setStartHighlightOnSingleTouch(boolean shouldStart) {
        shouldStartHighlightOnSingleTouch = shouldStart;
    }

    /**
     * Visible markers are cleared before the page redraws the highlights;
     * highlightMarkersPositionsUpdated later fills the list again. Passing null calls the
     * deserializer with no argument.
     */
    @Override
    public void applyHighlights(final String serializedData) {
        if (visible_highlight_markers == null)
            visible_highlight_markers = new ArrayList<HighlightMark>();
        else
            visible_highlight_markers.clear();

        Log.i(LOGTAG, "applyHighlights ! " + serializedData);
        if (serializedData != null)
            loadUrl("javascript:wooky.selection.deserializeHighlights(" + jsString(serializedData) + ");");
        else
            loadUrl("javascript:wooky.selection.deserializeHighlights();");
    }

    /**
     * New highlights and notes always start blue, and new notes start with empty text.
     */
    public void addNewHighlight() {
        loadUrl("javascript:wooky.selection.addNewHighlight('blue')");
    }

    public List<HighlightMark> visible_highlight_markers;

    public void addNewNote() {
        loadUrl("javascript:wooky.selection.addNewNote('blue', '')");
    }

    /**
     * Indexes go in as plain numbers and texts through jsString. The same holds for
     * updateHighlight, removeHighlight and removeNote.
     */
    public void updateNote(int startIndex, int endIndex, String text, String oldText) {
        loadUrl("javascript:wooky.selection.updateNote(" + startIndex + "," + endIndex + "," + jsString(text) + "," + jsString(oldText) + ")");
    }

    public void updateHighlight(int startIndex, int endIndex, String text) {
        loadUrl("javascript:wooky.selection.updateHighlight(" + startIndex + "," + endIndex + "," + jsString(text) + ")");
    }

    public void removeHighlight(int startIndex, int endIndex, String text) {
        loadUrl("javascript:wooky.selection.removeHighlight(" + startIndex + "," + endIndex + "," + jsString(text) + ")");
    }

    private static String jsString(String value) {
        return JSONObject.quote(value).replace("%", "\\u0025");
    }

    /**
     * Clears the selection in the page, then ends selection mode without a cancel notice to
     * listeners.
     */
    public void cancelCurrentHighlight() {
        loadUrl("javascript:wooky.selection.clearSelection()");
        endSelectionMode(false);
    }

    public void removeNote(int startIndex, int endIndex, String text) {
        loadUrl("javascript:wooky.selection.removeNote(" + startIndex + "," + endIndex + "," + jsString(text) + ")");
    }

    public class MyJavascriptInterface {

        final ReaderWebViewCSS getOuter() {
            return ReaderWebViewCSS.this;
        }

        @JavascriptInterface
        public void log(String text) {
            Log.d(LOGTAG, "JS log: " + text);
        }

        @JavascriptInterface
        public void showHTML(String html) {
            Toast.makeText(getContext(), html, Toast.LENGTH_SHORT).show();
        }

        /**
         * Written straight from the bridge thread without posting. It must arrive before
         * contentWidth for the character count to be reported.
         */
        @JavascriptInterface
        public void currentCharCount(int count) {
            chapterCharCount = count;
        }

        /**
         * The width arrives as a string in page units and is converted to view pixels. If the view
         * has no width yet, the width saved for this orientation is used, and with none saved
         * listeners get onFatalErrorOcurred. The first real width per orientation is saved for
         * that fallback.
         */
        @JavascriptInterface
        public void contentWidth(final String width_str, final double pages) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.i(TESTPAGETAG, "contentWidth(width_str: " + width_str + "), pages: " + pages + ")");

                        double width = getDensityDependentValueByScale(Double.parseDouble(width_str), getContext());
                        Log.i(TESTPAGETAG, "contentWidth width= " + getDensityDependentValueByScale(Double.parseDouble(width_str), getContext()) + " getDensityDependentValueByScale(Double.parseDouble(width_str): " + Double.parseDouble(width_str) + ")");
                        Log.i(TESTPAGETAG, "contentWidth getWidth(): " + getWidth());
                        Log.i(TESTPAGETAG, "contentWidth width_str: " + width_str);

                        contentWidth = (int) width;
                        int webViewWidth = getWidth();

                        if (webViewWidth == 0) {
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                                webViewWidth = SharedPreferencesManager.getWebViewPortraitWidth(getContext());
                            else
                                webViewWidth = SharedPreferencesManager.getWebViewLandscapeWidth(getContext());
                            if (webViewWidth == 0) {
                                for (ReaderViewListener l : listeners) l.onFatalErrorOcurred();
                                return;
                            }
                        } else {
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                if (SharedPreferencesManager.getWebViewPortraitWidth(getContext()) == 0)
                                    SharedPreferencesManager.setWebViewPortraitWidth(getContext(), webViewWidth);
                            } else if (SharedPreferencesManager.getWebViewLandscapeWidth(getContext()) == 0)
                                SharedPreferencesManager.setWebViewLandscapeWidth(getContext(), webViewWidth);
                        }

                        // One page is added when the part left over past whole view widths is at
                        // least half a width. Example: view 800, pages 5, contentWidth 4300; the
                        // remainder is 300, so the count stays 5. With 4500 the remainder is 500,
                        // giving 6.
                        pageCount = (int) pages;
                        int contentWidthRoundingDiff = contentWidth % webViewWidth;

                        if (contentWidthRoundingDiff >= (webViewWidth / 2)) {
                            pageCount += 1;
                        }
                        Log.i(TESTPAGETAG, "contentWidth device width=webViewWidth: " + webViewWidth);
                        Log.i(TESTPAGETAG, "contentWidth width from JS=width_str: " + width_str);
                        Log.i(TESTPAGETAG, "contentWidth device width=scrollXOffset: " + scrollXOffset);


                    } catch (NumberFormatException e) {
                        Log.e(LOGTAG, "Error loading page, content width is not number");
                    }
                    // Reached even when the width did not parse; pageCount then keeps its earlier
                    // value, which is 0 after a new load. Calling pageLoaded here posts once more
                    // before listeners hear of it.
                    if (MyJavascriptInterface.this.getOuter().isEBookInit) pageLoaded();
                    if (pageCount > 0 && chapterCharCount > 0)
                        for (ReaderViewListener l : listeners)
                            l.onChapterCharsCount(chapterCharCount, pageCount);
                }
            });
        }

        /**
         * When the page found no element (both arguments null), an image hit from the last
         * confirmed single tap is reported as an IMG double touch. Otherwise the element's tag and
         * src go to listeners.
         */
        @JavascriptInterface
        public void doubleTapElementAtPoint(final String tagName, final String src) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(LOGTAG, "1, elementAtPosition");
                    Log.d(LOGTAG, "2, elementAtPosition argument: " + tagName);
                    Log.d(LOGTAG, "3, elementAtPosition argument: " + src);
                    if (tagName == null && src == null) {
                        if (lastHitTestResult != null) {
                            Log.i(LOGTAG, "3: (hitcache) getExtra = " + lastHitTestResult.getExtra() + "\t\t Type=" + lastHitTestResult.getType());
                            if (lastHitTestResult.getType() == HitTestResult.IMAGE_TYPE) {
                                for (ReaderViewListener listener : listeners)
                                    listener.onDoubleTouch("IMG", lastHitTestResult.getExtra());
                            }
                        }
                    } else {
                        for (ReaderViewListener listener : listeners)
                            listener.onDoubleTouch(tagName, src);
                    }
                }
            });
        }

        /**
         * The marker list is rebuilt from the JSON array. Null or empty input leaves it empty, and
         * on a parse error it keeps the marks read before the bad entry.
         */
        @JavascriptInterface
        public void highlightMarkersPositionsUpdated(final String markersJson) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (visible_highlight_markers == null)
                        visible_highlight_markers = new ArrayList<HighlightMark>();
                    else
                        visible_highlight_markers.clear();

                    if (markersJson != null && markersJson.length() != 0) {
                        try {
                            JSONArray markers = new JSONArray(markersJson);
                            for (int i = 0; i < markers.length(); i++) {
                                HighlightMark mark = new HighlightMark(markers.getJSONObject(i));
                                visible_highlight_markers.add(mark);
                            }
                        } catch (JSONException e) {
                            Log.e(LOGTAG, "Error parsing highlight json array !", e);
                        }
                        Log.d(LOGTAG, "Updated highlight markers, count:" + visible_highlight_markers.size());
                    }
                }
            });
        }

        /**
         * Sends the view's size, column gap and paddings to the page after converting them to page
         * units. The third applyStyle argument is the column width less 10; for example 400 across
         * two columns gives 190. initEBook is queued before applyStyle, and the page answers with
         * styleApplied.
         */
        @JavascriptInterface
        public void jsLoaded(final double value) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    double webViewHeight = getHeight();
                    double webViewWidth = getWidth();
                    double paddingColumnGap = ReaderWebViewCSS.this.columnGap;
                    double horizontalPadding = ReaderWebViewCSS.this.leftRightPadding;
                    double verticalPadding = ReaderWebViewCSS.this.marginTopBottom;

                    jsLoadedValue = value;
                    webViewHeight = getDensityIndependentValueByScale(webViewHeight, ReaderWebViewCSS.this.getContext());
                    paddingColumnGap = getDensityIndependentValueByScale(paddingColumnGap, ReaderWebViewCSS.this.getContext());
                    webViewWidth = getDensityIndependentValueByScale(webViewWidth, ReaderWebViewCSS.this.getContext());
                    horizontalPadding = getDensityIndependentValueByScale(horizontalPadding, ReaderWebViewCSS.this.getContext());
                    verticalPadding = getDensityIndependentValueByScale(verticalPadding, ReaderWebViewCSS.this.getContext());

                    double lineHeight = LineHeight.getLineHeight(ReaderWebViewCSS.this.getContext());
                    ReaderWebViewCSS.this.loadUrl("javascript:initEBook();");
                    ReaderWebViewCSS.this.loadUrl("javascript:applyStyle(" + webViewHeight + "," + webViewWidth + "," + (webViewWidth / (double) numberColumns - 10) + "," + paddingColumnGap + "," + horizontalPadding + "," + verticalPadding + "," + ReaderWebViewCSS.this.numberColumns + "," + lineHeight + ");");
                }
            });
        }

        /**
         * Invalidates so onDraw sees the finished state, then tells listeners the page is ready.
         */
        @JavascriptInterface
        public void pageLoaded() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                    Log.i(LOGTAG, "1, page loading finish");
                    isPageFinish = true;
                    for (ReaderViewListener listener : listeners)
                        listener.onPageLoaded();
                }
            });
        }

        @JavascriptInterface
        public void selectedTextEmpty() {
            Toast.makeText(getContext(), getResources().getString(R.string.n_highlights_nothing_selected),
                    Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void sendOnTouchEvent() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (ReaderViewListener listener : listeners) {
                        listener.onTouch();
                    }
                }
            });
        }

        /**
         * Listeners receive single taps through onDoubleTouch, the same callback as double taps,
         * without the hit-test fallback.
         */
        @JavascriptInterface
        public void singleTapElementAtPoint(final String tagName, final String src) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(LOGTAG, "1, elementAtPosition");
                    Log.d(LOGTAG, "2, elementAtPosition argument: " + tagName);
                    Log.d(LOGTAG, "3, elementAtPosition argument: " + src);
                    for (ReaderViewListener listener : listeners)
                        listener.onDoubleTouch(tagName, src);
                }
            });
        }

        /**
         * isEBookInit is set before the width request so the contentWidth answer goes on to
         * pageLoaded. Colours are applied again because applyStyle has just restyled the page.
         */
        @JavascriptInterface
        public void styleApplied() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    isEBookInit = true;
                    changeColorScheme(fontColor, backgroundColor);
                    loadUrl("javascript:getContentWidth();");
                }
            });
        }

        /**
         * Turns an element position from the page into a page index. From KitKat on, y in page
         * units is converted to pixels and divided by the view width; for example 2000 px over 800
         * gives page 2. Earlier versions divide x by the column height (view height less both
         * margins) and by the column count.
         */
        @JavascriptInterface
        public void shouldScrollToElementPosition(final int x, final int y) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    int newPageIndex = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        final double finalWidth = getWidth();
                        Log.w(LOGTAG, "TEST final offset=" + y);
                        Log.w(LOGTAG, "TEST final width=" + finalWidth);
                        final double finalOffset = getDensityDependentValueByScale(y, ReaderWebViewCSS.this.getContext());
                        newPageIndex = (int) (finalOffset / finalWidth);
                    } else {
                        double offset = getDensityDependentValueByScale(x, ReaderWebViewCSS.this.getContext());
                        final double finalHeight = getHeight();

                        Log.w(LOGTAG, "TEST final offset=" + offset);
                        offset = getDensityDependentValueByScale(x, ReaderWebViewCSS.this.getContext());
                        final double finalOffset = offset;
                        double finalForDivide = finalHeight - (2 * ReaderWebViewCSS.this.marginTopBottom);

                        newPageIndex = (int) (finalOffset / finalForDivide / (double) numberColumns);
                        Log.w(LOGTAG, "TEST final pageNumber=" + newPageIndex);

                    }
                    // Unlike the other paging code, this target is 1 px past the page start.
                    final double newScrollX = getWidth() * newPageIndex + ((ReaderWebViewCSS.this.columnGap) * newPageIndex) + 1 + scrollXOffset * newPageIndex;
                    Log.i(TESTPAGETAG, "shouldScrollToElementPosition targetScrollX=" + newScrollX);
                    Log.i(TESTPAGETAG, "shouldScrollToElementPosition columnGap=" + ReaderWebViewCSS.this.columnGap);
                    scrollToByJS(newScrollX);
                    for (ReaderViewListener listener : listeners) {
                        listener.onScrollPage((float) newScrollX / contentWidth);
                        listener.onScrollPageChanged((float) newScrollX / contentWidth, (float) (getWidth() + newScrollX) / contentWidth);
                    }
                }
            });
        }

        /**
         * Answered on the bridge thread and returned to the page. It returns 1 when x1 and x2 fall
         * on different pages, and on the same page returns 2 when x1 lies in the first tenth of
         * its column, otherwise 0. Example: column height 1000, one column, x1 at 2050 px and x2
         * at 2600 px; both are on page 2, and (2.05 - 2) × 10 truncates to 0, so the result is 2.
         */
        @JavascriptInterface
        public int shouldUseSpanMethod(int x1, int x2) {
            double pageHeight = ReaderWebViewCSS.this.getHeight() - ReaderWebViewCSS.this.marginTopBottom * 2;
            double actualYPositionValue = ReaderWebViewCSS.this.getDensityDependentValue(x1, ReaderWebViewCSS.this.getContext()) / pageHeight;
            int actualPageNumber = (int) (actualYPositionValue / (double) ReaderWebViewCSS.this.numberColumns);
            int imagePotentialPageNumber = (int) (ReaderWebViewCSS.this.getDensityDependentValue(x2, ReaderWebViewCSS.this.getContext()) / pageHeight / (double) ReaderWebViewCSS.this.numberColumns);
            if (actualPageNumber == imagePotentialPageNumber) {
                int actualColumn = (int) (ReaderWebViewCSS.this.getDensityDependentValue(x1, ReaderWebViewCSS.this.getContext()) / pageHeight);
                if ((int) ((actualYPositionValue - actualColumn) * 10.0) == 0) return 2;
                else return 0;
            }
            return 1;
        }
    }

    /**
     * x and y are already in page units; elementFromPoint reads them relative to the visible
     * viewport.
     */
    public void handleDoubleTap(double x, double y) {
        runJavaScript("var elem = document.elementFromPoint(" + x + "," + y + ");  if (elem)" + "window.NOTIFY.doubleTapElementAtPoint(elem.tagName, elem.src);" + "  else window.NOTIFY.doubleTapElementAtPoint(null, null); ");
    }

    /**
     * Returns the percent last passed in, not the scaled value given to WebSettings.
     */
    @Override
    public int getTextZoom() {
        return mainTextZoom;
    }

    @Override
    public WebSettings.TextSize getTextSize() {
        return getSettings().getTextSize();
    }

    @Override
    public void setTextSize(WebSettings.TextSize size) {
        getSettings().setTextSize(size);
    }

    @Override
    public void setTextZoom(int percent) {
        mainTextZoom = percent;
        // The percent is divided by the screen density before it reaches WebSettings. At density
        // 2, 100 becomes 50.
        getSettings().setTextZoom((int) getDensityIndependentValueByScale(percent, getContext()));
    }

    /**
     * Empty scripts are ignored. A script that is exactly a window.location="#id" jump becomes
     * scrollToElementId. Other scripts are wrapped in a function unless they already start with
     * "javascript" in any case; "foo()" becomes "javascript:(function() { foo();})()".
     */
    @Override
    public void runJavaScript(String script) {
        if (script == null || script.length() == 0) {
            return;
        }
        Matcher m = anchorPattern.matcher(script);
        if (m.matches()) {
            scrollToElementId(m.group(1));
            return;
        }
        StringBuilder sb = new StringBuilder(script.length() + 32);
        if (!script.toLowerCase().startsWith("javascript")) {
            sb.append("javascript:(function() { ");
            sb.append(script);
            sb.append(";})()");
        } else {
            sb.append(script);
        }
        loadUrl(sb.toString());
    }

    /**
     * The quoted id makes a call that does not match anchorPattern, so runJavaScript wraps it and
     * loads it rather than coming back here.
     */
    @Override
    public void scrollToElementId(String id) {
        final StringBuilder sb = new StringBuilder(256);
        sb.append("scrollToElementId(");
        sb.append(jsString(id));
        sb.append(");");
        runJavaScript(sb.toString());
    }


    /**
     * Turns a chapter fraction into a page index and truncates it. Example: contentWidth 4000,
     * width 800, fraction 1.0 gives page 5; with pageCount 5 it steps back once to 4, and with gap
     * 40 the scroll is 3360. Listeners and lastTouchPageIndex are not updated here.
     */
    @Override
    public void scrollToPosition(final double newXScale) {
        int newPageIndex = (int) (contentWidth * newXScale / getWidth());
        if (newPageIndex >= pageCount)
            newPageIndex--;

        Log.d(LOGTAG, "Should sroll to %:" + newXScale + " page:" + newPageIndex);

        final double newScrollX = getWidth() * newPageIndex + ((columnGap) * newPageIndex) + scrollXOffset * newPageIndex;
        scrollToByJS(newScrollX);
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        // Forwards with no page list, so this load also resets paging state and strips the head.
        loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl, null);
    }


    public void logHtmlLines(String html) {
        String[] split = html.split("\n");
        for (String string : split) logHtmlChunks(string);
    }

    /**
     * Logcat cuts long messages, so each line is logged in 4076-character pieces. Example: 10000
     * characters log as 0..4076, 4076..8152 and then the rest from 8152. A line of exactly 4076
     * logs once, and an empty line logs nothing.
     */
    public void logHtmlChunks(String html) {
        int duplet = 4076;
        int start = 0;
        int end = start + duplet;
        while (end <= html.length()) {
            Log.d("BOOK HTML", html.substring(start, end));
            start += duplet;
            end += duplet;
        }

        if (start < html.length())
            Log.d("BOOK HTML", html.substring(start));
    }

    /**
     * Resets every paging and load flag before the new chapter loads, so stale values are not
     * used. The page list is ignored, and the whole chapter is logged line by line.
     */
    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl, List<ReaderWebView.Page> pages) {
        Log.i(LOGTAG, "0, loading new page length " + data.length());
        progress = 0;
        contentWidth = 0;
        pageCount = 0;
        isPageFinish = false;
        isEBookInit = false;
        logHtmlLines(data);
        super.loadDataWithBaseURL(baseUrl, stripHeadSection(data), mimeType, encoding, historyUrl);
    }

    /**
     * Removes the head section from the loaded HTML.
     *
     * @param html raw loaded html
     * @return html without its head section
     */
    public String stripHeadSection(String html) {
        // The match is lazy and spans lines, so each lowercase <head>…</head> pair is removed
        // separately. A tag written in capitals or with attributes does not match and stays in the
        // page.
        return html.replaceAll("(?s)<head>.*?</head>", "");
    }

    public void scrollToByJS(double targetX) {
        scrollToByJS(targetX, 0);
    }

    /**
     * targetY is not sent; only x, converted to page units, goes to scrollToPosition. Locale.US
     * keeps the decimal point a dot, which the script needs.
     */
    public void scrollToByJS(double targetX, double targetY) {
        Log.i(TESTPAGETAG, "scrollToByJS x=" + targetX);
        Log.i(TESTPAGETAG, "scrollToByJS getDensityIndependentValueByScale(x, getContext())=" + getDensityIndependentValueByScale(targetX, getContext()));
        loadUrl(String.format(Locale.US, "javascript:scrollToPosition(%f);", getDensityIndependentValueByScale(targetX, getContext())));
    }

    /**
     * Initializes the drag layer and the handles used for changing the text selection.
     *
     * @param context is WebView context
     */
    public void setupSelectionHandles(Context context) {
        // Setup handles for changing selection
        mSelectionDragLayer = (DragLayer)
                ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.textselection_drag_layer, null);

        // A DragController maintains the state
        // for a drag and drop operation.
        mDragController = new DragController(context);

        // Register self as DragListener
        mDragController.setDragListener(this);

        // Register DragLayer as drop target
        mDragController.addDropTarget(mSelectionDragLayer);

        // Specify the container that is
        // used to commuinicate drag events
        // to the drag controller.
        mSelectionDragLayer.setDragController(mDragController);

        // Get references to handle images
        // that are used for changing selection
        mStartSelectionHandle = (ImageView) mSelectionDragLayer
                .findViewById(R.id.startHandle);

        // We need to give an numeric identifier
        // to both of handlers used for changing
        // selection
        mStartSelectionHandle.setTag(SELECTION_START_HANDLE);

        // Each handle is tagged with its id so one shared touch listener can tell them apart.
        mEndSelectionHandle = (ImageView) mSelectionDragLayer
                .findViewById(R.id.endHandle);

        mEndSelectionHandle.setTag(SELECTION_END_HANDLE);

        // Register on touch listener
        // to each selection change handler.
        // This is needed to detect if user
        // starts to dragging start or end
        // selection handler
        View.OnTouchListener textSelectionHandleOnTouchListener = new View.OnTouchListener() {
            // Only ACTION_DOWN is handled. It records which handle was touched and where inside
            // it, in page units, then hands the drag to the controller.
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                Log.w(LOGTAG, "onTouch event : " + event.getX() + " , " + event.getY());

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Detect which selection handler user is touching/using
                        mLastTouchedSelectionHandle = (Integer) v.getTag();
                        // Setup touch relative position based on event position
                        mCurrentSelectionTouchRelativeX = getDensityIndependentValueByScale(event.getX(), ReaderWebViewCSS.this.getContext());
                        mCurrentSelectionTouchRelativeY = (getDensityIndependentValueByScale(event.getY(), ReaderWebViewCSS.this.getContext()));

                        // startDrag returns true, so the handle consumes the down and the drag
                        // controller takes over the following moves.
                        return startDrag(v);
                }
                return false;
            }
        };

        mStartSelectionHandle.setOnTouchListener(textSelectionHandleOnTouchListener);
        mEndSelectionHandle.setOnTouchListener(textSelectionHandleOnTouchListener);
    }

    /**
     * Built from one marker object in the page's JSON. getInt throws when highlightId, pageNumber
     * or topOffset is missing, and then colorClass stays null and the error is logged.
     */
    public static class HighlightMark {
        public enum COLOR {
            BLUE, ORANGE, GREEN, PINK, PURPLE
        }

        public String colorClass;

        public HighlightMark(JSONObject jsonObj) {
            try {
                jsonObj.getInt("highlightId");
                jsonObj.getInt("pageNumber");

                jsonObj.getInt("topOffset");
                colorClass = jsonObj.getString("colorClass");

                COLOR noteThemeColor;
                // The theme colour is chosen by the class suffix: yellow counts as orange, red as
                // pink, and unknown suffixes fall back to blue.
                if (colorClass.endsWith("blue")) {
                    noteThemeColor = COLOR.BLUE;
                } else if (colorClass.endsWith("orange") || colorClass.endsWith("yellow")) {
                    noteThemeColor = COLOR.ORANGE;
                } else if (colorClass.endsWith("green")) {
                    noteThemeColor = COLOR.GREEN;
                } else if (colorClass.endsWith("pink") || colorClass.endsWith("red")) {
                    noteThemeColor = COLOR.PINK;
                } else if (colorClass.endsWith("purple")) {
                    noteThemeColor = COLOR.PURPLE;
                } else {
                    noteThemeColor = COLOR.BLUE;
                }
            } catch (JSONException e) {
                Log.e(LOGTAG, "Error parsing highlight item object !", e);
            }
        }
    }

    /**
     * Scrolls a WebView across while the animation runs. Example: start 0, target 1600; at
     * interpolated time 0.5 it scrolls to 800, with y kept at 0.
     */
    public static class WebViewScrollAnimation extends Animation {
        public WebView webView;
        public int startOffset;
        public int scrollDelta;


        public WebViewScrollAnimation(WebView webview, int currentScroll, int newScroll) {
            startOffset = currentScroll;
            scrollDelta = newScroll - currentScroll;
            webView = webview;
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation transformation) {
            super.applyTransformation(interpolatedTime, transformation);

            webView.scrollTo((int) (startOffset + (interpolatedTime * scrollDelta)), 0);
        }

    }

    @Override
    public void onDragStart(DragSource source, Object info, int dragAction) {
    }

    /**
     * After a handle is let go, the page reports the selection again, and tsjiSelectionChanged
     * moves the handles to the snapped bounds.
     */
    @Override
    public void onDragEnd() {
        loadUrl("javascript:wooky.selection.selectionChanged();");
    }

    /**
     * Converts drag-layer pixels to page units, then removes the finger's offset inside the
     * handle. The start handle sits one icon width left of the text, so that width is added back.
     * Example at density 2: x 300 px is 150; offset 30 less icon 40 px (20) gives 10, so 140 is
     * sent. Points at 0 or below are ignored.
     */
    @Override
    public void onDragMove(int x, int y) {
        Log.d(LOGTAG, "onDragMove " + x + " " + y + " " + mLastTouchedSelectionHandle);

        Context frameString = getContext();

        double newXPosition = getDensityIndependentValueByScale(x, frameString);
        double newYPosition = getDensityIndependentValueByScale(y, frameString);

        double newXPositionEnd = getDensityIndependentValueByScale(x, frameString);
        double newYPositionEnd = getDensityIndependentValueByScale(y, frameString);

        Log.d(LOGTAG, "onDragMove " + x + " " + y + " " + mLastTouchedSelectionHandle
                + " " + newXPositionEnd + " " + newYPositionEnd);

        if (mLastTouchedSelectionHandle == SELECTION_START_HANDLE) {
            if (newXPosition > 0 && newYPosition > 0) {
                newXPosition = newXPosition
                        - (mCurrentSelectionTouchRelativeX - getDensityIndependentValueByScale(
                        mStartSelectionHandle.getDrawable().getIntrinsicWidth(),
                        ReaderWebViewCSS.this.getContext()));

                newYPosition = newYPosition
                        - (mCurrentSelectionTouchRelativeY);

                loadUrl(String.format(Locale.US, "javascript: wooky.selection.setStartPos(%f, %f);", newXPosition, newYPosition));
            }

        }
        if (mLastTouchedSelectionHandle == SELECTION_END_HANDLE) {
            if (newXPositionEnd > 0 && newYPositionEnd > 0) {
                newXPositionEnd = newXPositionEnd
                        - (mCurrentSelectionTouchRelativeX);

                newYPositionEnd = newYPositionEnd
                        - (mCurrentSelectionTouchRelativeY);
                String url = (String.format(Locale.US, "javascript: wooky.selection.setEndPos(%f, %f);", newXPositionEnd, newYPositionEnd));
                Log.d(LOGTAG, "onDragMove " + url);

                loadUrl(url);
            }
        }
    }

    /**
     * Posted so it runs after tasks already queued. It detaches the handle layer, resets the
     * bounds, held handle and word flag, and clears the page selection. Listeners get
     * onTextSelectionCancelled only when notifyCancelled is true.
     */
    public void endSelectionMode(final boolean notifyCancelled) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(LOGTAG, "Text selection , end selection mode !");
                removeView(mSelectionDragLayer);
                if (getParent() != null && selectionModeActive) {
                }
                mSelectionBounds = null;
                mLastTouchedSelectionHandle = -1;
                isSelectedWord = false;
                loadUrl("javascript: wooky.selection.clearSelection();");
                if (notifyCancelled && listeners != null && !listeners.isEmpty())
                    for (ReaderViewListener l : listeners) l.onTextSelectionCancelled();
            }
        });
    }

    /**
     * Posted; it needs mSelectionBounds and adds the layer without checking for a parent, so
     * callers check that first, as tsjiSelectionChanged does. drawSelectionHandles posts again, so
     * the handles are placed after the layer is resized below.
     */
    public void startSelectionMode() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(LOGTAG, "Text selection , start selection mode !");
                if (mSelectionBounds == null) return;
                addView(mSelectionDragLayer);

                lastHandleLeftPositionX = 0;
                lastHandleLeftPositionY = 0;

                drawSelectionHandles();

                // resize absolute layout container to fill maximum content on screen
                int height = (int) Math.ceil(getDensityDependentValueByScale(getContentHeight(), ReaderWebViewCSS.this.getContext()));

                ViewGroup.LayoutParams lp = mSelectionDragLayer.getLayoutParams();
                lp.height = height;
                lp.width = contentWidth;

                mSelectionDragLayer.setLayoutParams(lp);
            }
        });
    }

    /**
     * dp to pixels using densityDpi / 160; at 320 dpi, 10 becomes 20.
     */
    public double getDensityDependentValue(double val, Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        double multiplier = outMetrics.densityDpi / 160.0;
        return val * multiplier;
    }

    /**
     * Example: view width 800, val 400, at 320 dpi; scale = (800 / 400) / 2 = 1, and the result is
     * 400 × 2 × 1 = 800.
     */
    public double getNewMetricsDensityDependentValueByScale(double val, Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        Log.w(LOGTAG, "getNewMetricsDensityDependentValueByScale val " + val);
        double widthPixels = this.getWidth();
        double scale = widthPixels / val;
        scale = getDensityIndependentValue(scale, context);
        Log.w(LOGTAG, val + "getNewMetricsDensityDependentValueByScale scale " + scale);
        double multiplier = outMetrics.densityDpi / 160.0;
        return val * multiplier * scale;
    }

    /**
     * Page units to view pixels. scale is density divided by densityDpi / 160, which is 1 when the
     * two agree; at 320 dpi and density 2.0, 10 becomes 20.
     */
    public double getDensityDependentValueByScale(double val, Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        double scale = getDensityIndependentValue(outMetrics.density, context);
        Log.i(TESTPAGETAG, "getDensityDependentValueByScale metrics.density=" + outMetrics.density);
        Log.i(TESTPAGETAG, "getDensityDependentValueByScale scale=" + scale);
        Log.i(TESTPAGETAG, "getDensityDependentValueByScale val=" + val);
        Log.i(TESTPAGETAG, "getDensityDependentValueByScale metrics.densityDpi=" + outMetrics.densityDpi);
        Log.i(TESTPAGETAG, "getDensityDependentValueByScale return=" + outMetrics.densityDpi / 160.0 * val * scale);
        double multiplier = outMetrics.densityDpi / 160.0;
        return val * multiplier * scale;
    }

    /**
     * Inverse of getDensityDependentValue: pixels to dp; at 320 dpi, 20 becomes 10.
     */
    public double getDensityIndependentValue(double val, Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        double multiplier = outMetrics.densityDpi / 160.0;
        return val / multiplier;
    }

    /**
     * View pixels to page units, the inverse of getDensityDependentValueByScale; at 320 dpi and
     * density 2.0, 300 px becomes 150. Every touch and size sent to the page goes through this.
     */
    public double getDensityIndependentValueByScale(double val, Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        double scale = getDensityIndependentValue(outMetrics.density, context);
        double multiplier = outMetrics.densityDpi / 160.0;
        return val / multiplier / scale;
    }

    /**
     * Fakes a swipe through onTouchEvent with down, move and up stamped at one time, so the 350 ms
     * rule picks the width/10 threshold. Volume-down swipes right by 580 px, which counts as
     * previous page; any other key swipes left by 400 px, which counts as next page, provided the
     * distance beats a tenth of the width.
     */
    @Override
    public void volumeScroll(int keyCode) {
        Log.i(LOGTAG, "volume Scroll " + keyCode);

        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis();
        int newFirstX = 600;
        int newSecondX = 800;
        int newLastX = 1180;
        if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            newLastX = 200;
            newSecondX = 300;
        }
        int metaState = 0;

        MotionEvent motionEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, newFirstX, 200, metaState);
        this.dispatchTouchEvent(motionEvent);
        MotionEvent motionEvent2 = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_MOVE, newSecondX, 180, metaState);
        this.dispatchTouchEvent(motionEvent2);
        MotionEvent motionEvent3 = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, newLastX, 180, metaState);
        this.dispatchTouchEvent(motionEvent3);
    }

    @Override
    public void tsjiSetContentWidth(float val) {
    }

    @Override
    public void log(String message) {
        Log.d(LOGTAG, "WebTextselection log, javascriptside: " + message);
    }

    @Override
    public void tsjiEndSelectionMode() {
        endSelectionMode(true);
    }

    @Override
    public void tsjiJSError(String msg) {
        Log.d(LOGTAG, "Error, textselection, javascriptside: " + msg);
    }

    /**
     * endSelectionMode posts its own cleanup, so listeners hear of the highlight before the
     * handles are removed. No cancel notice is sent.
     */
    @Override
    public void tsjiOnHighlightSelected(final int id, final int pageIndex, final String serializationString) {
        handler.post(new Runnable() {
            public void run() {
                endSelectionMode(false);
                for (ReaderViewListener l : listeners)
                    l.onHighlightSelected(id, pageIndex, serializationString);
            }
        });
    }

    @Override
    public void resetPageBreaks() {
    }

    /**
     * Same order as for highlights: listeners get the note's new and old text before the selection
     * cleanup runs.
     */
    @Override
    public void tsjiOnNoteSelected(final int id, final int pageIndex, final String newText, final String oldText) {
        handler.post(new Runnable() {
            public void run() {
                endSelectionMode(false);
                for (ReaderViewListener l : listeners)
                    l.onNoteSelected(id, pageIndex, newText, oldText);
            }
        });
    }

    @Override
    public void tsjiSerialized_highlights(final String serializedString) {
        Log.d(LOGTAG, "Highlight serialization performed ! " + serializedString);
        handler.post(new Runnable() {
            public void run() {
                for (ReaderViewListener l : listeners) {
                    l.onHighlightsChanged(serializedString);
                }
            }
        });
    }

    /**
     * Both rectangles arrive as JSON in page units and are converted to view pixels; padding is
     * then subtracted (the bottom uses bottom padding). The layer is attached if needed, the
     * handles are moved and listeners get the selected text. A JSON error skips all of this and is
     * logged.
     */
    @Override
    public void tsjiSelectionChanged(final String currentSetialization, final String selectedText, final String selRectJson, final String boundRectJson) {
        Log.d(LOGTAG, "Selection changed, currentSetialization: " + currentSetialization + " text " + selectedText + " hamdlebounds" + selRectJson);

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any selection change ends the one-tap highlight mode.
                    setStartHighlightOnSingleTouch(false);
                    JSONObject jsonObj = new JSONObject(boundRectJson);
                    JSONObject handleJsonObj = new JSONObject(selRectJson);
                    Log.d(LOGTAG, "Selection changed  left : " + handleJsonObj.getInt("left") + " , top " + handleJsonObj.getInt("top") + " , right " + handleJsonObj.getInt("right") + " , bottom " + handleJsonObj.getInt("bottom"));
                    Log.d(LOGTAG, "tsjiSelectionChanged selectionBoundsObject by scale left : " + getDensityDependentValueByScale(handleJsonObj.getInt("left"), ReaderWebViewCSS.this.getContext()) + " , top " + getDensityDependentValueByScale(handleJsonObj.getInt("top"), ReaderWebViewCSS.this.getContext()) + " , right " + getDensityDependentValueByScale(handleJsonObj.getInt("right"), ReaderWebViewCSS.this.getContext()) + " , bottom " + getDensityDependentValueByScale(handleJsonObj.getInt("bottom"), ReaderWebViewCSS.this.getContext()));

                    Rect rect = new Rect();
                    rect.left = (int) getDensityDependentValueByScale(handleJsonObj.getInt("left"), ReaderWebViewCSS.this.getContext());
                    rect.top = (int) getDensityDependentValueByScale(handleJsonObj.getInt("top"), ReaderWebViewCSS.this.getContext());
                    rect.right = (int) getDensityDependentValueByScale(handleJsonObj.getInt("right"), ReaderWebViewCSS.this.getContext());
                    rect.bottom = (int) getDensityDependentValueByScale(handleJsonObj.getInt("bottom"), ReaderWebViewCSS.this.getContext());
                    if (!isSelectedWord) {
                        if (rect.left < rect.right) {
                            rect.top = rect.bottom;
                            isSelectedWord = true;
                        }

                    }
                    rect.left = rect.left - getPaddingLeft();
                    rect.top = rect.top - getPaddingTop();
                    rect.right = rect.right - getPaddingLeft();
                    rect.bottom = rect.bottom - getPaddingBottom();

                    mSelectionBounds = rect;

                    Log.d(LOGTAG, "tsjiSelectionChanged menuBoundsObject " + " left : " + jsonObj.getInt("left") + " , top " + jsonObj.getInt("top") + " , right " + jsonObj.getInt("right") + " , bottom " + jsonObj.getInt("bottom"));
                    // The menu rectangle is widened by 25 page units above and below before
                    // conversion.
                    int paddingSelectionIcon = 25;
                    Rect menuBounds = new Rect();
                    menuBounds.left = (int) getDensityDependentValueByScale(jsonObj.getInt("left"), ReaderWebViewCSS.this.getContext());
                    menuBounds.top = (int) getDensityDependentValueByScale(jsonObj.getInt("top") - paddingSelectionIcon, ReaderWebViewCSS.this.getContext());
                    menuBounds.right = (int) getDensityDependentValueByScale(jsonObj.getInt("right"), ReaderWebViewCSS.this.getContext());
                    menuBounds.bottom = (int) getDensityDependentValueByScale(jsonObj.getInt("bottom") + paddingSelectionIcon, ReaderWebViewCSS.this.getContext());

                    menuBounds.left = menuBounds.left - getPaddingLeft();
                    menuBounds.top = menuBounds.top - getPaddingTop();
                    menuBounds.right = menuBounds.right - getPaddingLeft();
                    menuBounds.bottom = menuBounds.bottom - getPaddingTop();

                    // startSelectionMode posts, so it adds the layer after this runnable ends.
                    // This drawSelectionHandles call is also posted and runs before that addition.
                    if (mSelectionDragLayer.getParent() == null) startSelectionMode();

                    drawSelectionHandles();

                    if (listeners != null && !listeners.isEmpty())
                        for (ReaderViewListener l : listeners) l.onTextSelected(selectedText);
                } catch (JSONException e) {
                    Log.e(LOGTAG, "Error, selectionChanged, ", e);
                }
            }
        });
    }

    @Override
    public void tsjiSelectionTriedWithNul() {
        Log.d(LOGTAG, "Selection tried with null!");
        // Called from the selection bridge when a selection could not be made; it shows a short
        // toast.
        Toast.makeText(this.getContext(), R.string.n_highlights_toast_selection_unsuccestull, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void tsjiStartSelectionMode() {
        startSelectionMode();
    }
}
