/*
 * Shows a book chapter in a continuously scrolling WebView and reports scrolling, taps and
 * chapter-boundary crossings to registered ReaderViewListener objects. Loading content resets the
 * view and clears isPageFinish. When the WebView finishes the page, the colour script runs and
 * calls back through the NOTIFY bridge, which sets isPageFinish and posts onPageLoaded to
 * listeners. Touch handling, scroll limits and auto-scroll movement all wait on isPageFinish.
 * Auto-scroll is a Runnable that reposts itself on scrollHandler until stopScroll clears isScroll.
 */
package sk.dordaro.android.eBookReader.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import sk.dordaro.android.eBookReader.activity.AbstractActivity;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.sub.Interval;

import unnamed.TextHelper;

public class ReaderScrollWebView extends WebView implements ReaderWebViewInterface
{
	/**
	 * Upper bound of scrollSpeed; lower values scroll faster.
	 */
	public static final int SCROLL_MAX_VALUE = 20;
	/**
	 * Colours are ARGB ints; the colour script writes only their low 24 bits as CSS hex.
	 */
	public int fontColor;
	public int backgroundColor;

	public GestureDetector gestureDetector;
	/**
	 * Bottom scroll limit in screen pixels. It is set from content height times scale in
	 * scrollToPosition and reset to 0 on each load. scrollTo treats any y beyond it as the end of
	 * the chapter and divides by it for scroll fractions.
	 */
	public int maxY = 0;
	public List<ReaderViewListener> listeners = new ArrayList<ReaderViewListener>();
	/**
	 * True only between the NOTIFY.pageLoaded callback and the next load or chapter jump.
	 */
	public boolean isPageFinish = false;
	/**
	 * Given in dp and turned into pixels in the constructor; a touch that moves less than this on
	 * both axes counts as a tap.
	 */
	public float touchSensitivityPx = 15;
	public float lastTouchX;
	public float lastTouchY;
	public int lastScrollY;
	public long lastTouchTime;
	/**
	 * Delay factor for auto-scroll, kept between 0 and SCROLL_MAX_VALUE by the tap handlers; each
	 * step waits scrollSpeed * 5 ms.
	 */
	public int scrollSpeed = 10;
	public boolean isScroll = false;

	public ReaderScrollWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.touchSensitivityPx = AbstractActivity.dipToPx(context, touchSensitivityPx);
		this.fontColor = Color.BLACK;
		this.backgroundColor = Color.WHITE;
		this.clearCache(true);
		this.getSettings().setJavaScriptEnabled(true);

		setMapTrackballToArrowKeys(true);

		// The recolour script and the double-tap script call back into Java through this name as
		// window.NOTIFY.
		addJavascriptInterface(new MyJavascriptInterface(), "NOTIFY");

		this.setWebChromeClient(new WebChromeClient()
		{
		});

		setWebViewClient(new WebViewClient()
		{

			// Each finished page gets the current colours reapplied, and the final NOTIFY call in
			// that script is what marks the page ready.
			public void onPageFinished(WebView view, String url)
			{

				super.onPageFinished(view, url);
				changeColorScheme(fontColor, backgroundColor);

			};

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				for (ReaderViewListener listener : listeners)
				{
					listener.onNewPage(url);
				}
				return (true);
			}

		});

		gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener()
		{

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e)
			{
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e)
			{
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				return false;
			}

			@Override
			public boolean onDown(MotionEvent e)
			{
				return false;
			}
		});

		gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener()
		{

			// Reached for taps that onTouchEvent forwards to the detector: those in the top or
			// bottom tenth, or in the middle third. It reports the current speed before onTouch.
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				// one tap without move/scroll

				for (ReaderViewListener listener : listeners)
				{
					listener.onScrollSpeedChange(scrollSpeed);
				}

				for (ReaderViewListener listener : listeners)
				{
					listener.onTouch();
				}
				return false;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e)
			{
				// double click with move/scroll after first click
				return false;
			}

			// The page resolves the double-tapped element through handleDoubleTap, and the result
			// comes back through MyJavascriptInterface.doubleTapElementAtPoint.
			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				handleDoubleTap(e.getX(), e.getY());
				return false;
			}
		});

	}

	public void calculateAllPages(AbstractBook book, int height)
	{
		Log.d("eBookReader", "Compute all pages is not valid for this view");
	}

	@Override
	public void runJavaScript(String javascript)
	{
		// Any script run, including the recolour on each page load, halts auto-scroll.
		stopScroll();
		// Bare statements are wrapped in an immediately invoked function so loadUrl can run them
		// as a javascript: URL; text already starting with "javascript" is passed on unchanged.
		if (!javascript.toLowerCase().startsWith("javascript"))
			javascript = "javascript:(function() { " + javascript + ";})()";
		loadUrl(javascript);
		Log.i("eBookReader", "javaScript: " + javascript);
	}

	public boolean isScrolling()
	{
		return isScroll;
	}

	@Override
	public Interval getCurrentInterval(AbstractBook book)
	{
		return null;
	}

	/**
	 * Posunie stranu na zadanu poziciu.
	 * 
	 * @param position
	 *            pozicia ako pomer z rozsahu 0 az 1. 0 je auplny vrch a 1 je uplne dole.
	 * @see ReaderViewListener#onPageLoaded()
	 */
	@Override
	public void scrollToPosition(double position)
	{
		// Content height is not known before the page is ready, so the request is ignored until
		// then.
		if (!isPageFinish)
			return;
		// Example: content height 2000 CSS px at scale 1.5 gives maxY 3000, so position 0.5
		// scrolls to y 1500.
		maxY = (int) (this.getContentHeight() * getScale());

		scrollTo(0, (int) (position * maxY));
	}

	@Override
	public void volumeScroll(int pos)
	{
		// nerobi nič
	}

	@Override
	public void scrollToElementId(String id)
	{
		// nothing to do

	}

	@Override
	public int getTextZoom()
	{
		return (this.getSettings().getTextZoom());
	}

	@Override
	public void setTextZoom(int textZoom)
	{
		this.getSettings().setTextZoom(textZoom);
	}

	@Override
	public void loadDataWithBaseURL(final String baseUrl, final String content, final String mimeType, final String encoding, final String historyUrl)
	{
		this.loadDataWithBaseURL(baseUrl, content, mimeType, encoding, historyUrl, null);
	}

	@Override
	public void loadDataWithBaseURL(final String baseUrl, final String content, final String mimeType, final String encoding, final String historyUrl,
			final List<ReaderWebView.Page> pages)
	{
		// Clears all per-page state so touch deltas and scroll limits from the old page cannot
		// affect the new one; isPageFinish stays false until the new page's recolour script
		// reports back.
		stopScroll();
		this.maxY = 0;
		this.isPageFinish = false;
		lastTouchY = 0;
		lastTouchX = 0;
		lastTouchTime = 0;
		lastScrollY = 0;
		Log.i("eBookReader", TextHelper.startBuilder("0, loading new page length ").append(content.length()).toString());
		super.loadDataWithBaseURL(baseUrl, content, mimeType, encoding, historyUrl);
	}

	@Override
	public void setReaderListener(ReaderViewListener listener)
	{
		listeners.add(listener);
	}

	@Override
	public void setTextSize(WebSettings.TextSize textSize)
	{
		this.getSettings().setTextSize(textSize);
	}

	@Override
	public WebSettings.TextSize getTextSize()
	{
		return (this.getSettings().getTextSize());
	}

	@Override
	public int getWholeContentheight()
	{
		return (int) (this.getContentHeight() * getScale());
	}

	@Override
	public void setColorScheme(int font, int background)
	{
		this.fontColor = font;
		this.backgroundColor = background;
		setBackgroundColor(background);
	}

	@Override
	public void changeColorScheme(int font, int background)
	{
		setColorScheme(font, background);

		// Sets body text and background to the given colours, then walks the DOM recursively. Any
		// element whose computed text colour equals the background, and so would be invisible,
		// gets the font colour. The background is written as rgb(r, g, b) to match the computed
		// style format, so 0xFFFFFFFF becomes rgb(255, 255, 255). substring(2) drops the alpha
		// byte from the eight-digit hex, so 0xFF000000 becomes #000000.
		runJavaScript("function changeColor(object) {\n" + "  var len = object.childNodes.length;\n"
				+ "  if(len == 0)\n" + "    return;\n" + "\n" + "  if(document.defaultView.getComputedStyle(object, null) != null) {\n"
				+ "    if(document.defaultView.getComputedStyle(object, null).color == \"rgb("
				+ ((background & 0xff0000) >> 16) + ", " + ((background & 0xff00) >> 8) + ", " + (background & 0xff)
				+ ")\" && object.style != undefined)\n" + "      object.style.color=\"#"
				+ Integer.toHexString(font).substring(2) + "\";\n" + "  }  \n" + "\n" + "  var i;\n"
				+ "  for(i=0; i<len; i++) {\n" + "    changeColor(object.childNodes[i]);\n" + "  }\n" + "}\ndocument.getElementsByTagName('body')[0].style.color = '#"
				+ Integer.toHexString(font).substring(2) + "';"
				+ "document.getElementsByTagName('body')[0].style.backgroundColor = \"#"
				+ Integer.toHexString(background).substring(2) + "\";" + "changeColor(document);\n"
				+ "window.NOTIFY.pageLoaded('done');");
	}

	public void setScrollSpeed(int scrollSpeed)
	{
		this.scrollSpeed = scrollSpeed;
	}

	@Override
	public void setStartHighlightOnSingleTouch(boolean state)
	{
		// noop
	}

	@Override
	public int getReaderWidth()
	{
		return (this.getWidth());
	}

	@Override
	public int getReaderHeight()
	{
		return (this.getHeight());
	}

	@Override
	public void addNewHighlight()
	{
	}

	@Override
	public void removeHighlight(int highlightBegin, int highlightEnd, String displayedText)
	{
	}

	@Override
	public void cancelCurrentHighlight()
	{
	}

	@Override
	public void addNewNote()
	{
	}

	@Override
	public void updateHighlight(int annotationId, int annotationBegin, String highlightText)
	{
	}

	@Override
	public void removeNote(int highlightBegin, int highlightEnd, String displayedText)
	{
	}

	@Override
	public void updateNote(int annotationId, int annotationBegin, String annotationText, String highlightText)
	{
	}

	@Override
	public void applyHighlights(String annotationsString)
	{
	}

	/**
	 * pageLoaded posts its listener calls to scrollHandler, while doubleTapElementAtPoint calls
	 * listeners directly on the thread the page script uses.
	 */
	public class MyJavascriptInterface
	{
		public void pageLoaded(String text)
		{
			Log.i("eBookReader", "1, page loading finish");

			isPageFinish = true;
			// Sets the ready flag first, so listeners reacting to onPageLoaded can already scroll
			// and receive touches.
			scrollHandler.post(pageLoadedNotifier);
		}

		public void doubleTapElementAtPoint(String src, String href)
		{
			Log.d("eBookReader", "1, elementAtPosition");
			Log.d("eBookReader", "2, elementAtPosition argument: " + src);
			Log.d("eBookReader", "3, elementAtPosition argument: " + href);

			for (ReaderViewListener listener : listeners)
			{
				listener.onDoubleTouch(src, href);
			}
		}

	}

	/**
	 * Created without a looper argument, so posted tasks run on the thread that built this view;
	 * both pageLoadedNotifier and autoScrollTask run there.
	 */
	public final Handler scrollHandler = new Handler();

	public final Runnable pageLoadedNotifier = new Runnable()
	{

		@Override
		public void run()
		{
			// Requests a redraw with the new colours before listeners are told the page is ready.
			invalidate();
			for (ReaderViewListener listener : listeners)
			{
				listener.onPageLoaded();
			}
		}
	};

	public void handleDoubleTap(float x, float y)
	{
		// Touch coordinates are divided by the scale to get CSS pixels for elementFromPoint; the
		// callback sends the tag name as src and the src attribute as href.
		float scale = getScale();
		runJavaScript("var elem = document.elementFromPoint(" + (x / scale) + "," + (y / scale)
				+ "); window.NOTIFY.doubleTapElementAtPoint(elem.tagName, elem.getAttribute('src')); ");
	}

	@Override
	public void onWindowVisibilityChanged(int visibility)
	{
		super.onWindowVisibilityChanged(visibility);

		// Without this, the self-reposting autoScrollTask would keep scrolling while the window is
		// hidden.
		if (visibility != View.VISIBLE)
			stopScroll();
	}

	@Override
	public void scrollTo(int x, int y)
	{
		// If at first page and scroll on top then get prev chapter
		if (isPageFinish)
		{
			// Pulling down from the top by more than one view height asks for the previous
			// chapter; with height 800, y -801 qualifies. Scrolling stops and returns to the top,
			// and clearing isPageFinish blocks further scroll and touch handling until the next
			// page reports ready.
			if (this.getHeight() > 0 && y < -this.getHeight())
			{
				stopScroll();
				super.scrollTo(0, 0);
				// Prevent scroll event, next page dispatch
				isPageFinish = false;
				for (ReaderViewListener listener : listeners)
				{
					listener.onPrevChapter();
					return;
				}
			}
			else if (y > maxY)
			{
				stopScroll();
				super.scrollTo(0, 0);
				// Prevent scroll event, next page dispatch
				isPageFinish = false;
				for (ReaderViewListener listener : listeners)
				{
					listener.onNextChapter();
					return;
				}
			}
		}
		super.scrollTo(x, y);
		// Example: scrollY 1500, height 800 and maxY 3000 report 0.5 as the top fraction and about
		// 0.767 as the bottom one.
		if (isPageFinish)
		{
			for (ReaderViewListener listener : listeners)
			{
				listener.onScrollPage((float) this.getScrollY() / maxY);
				listener.onScrollPageChanged((float) this.getScrollY() / maxY, (float) (this.getScrollY() + this.getHeight()) / maxY);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Events are consumed without action until the page is ready, so no tap or drag can act on
		// a half-loaded page.
		if (!isPageFinish) // nenastavujem onlick pokial sa nenatiahne stranka
			return true;

		float deltaX = ev.getX() - lastTouchX;
		float deltaY = ev.getY() - lastTouchY;
		switch (ev.getAction())
		{

			// The down point, scroll offset and time become the reference for the move and up
			// cases that follow.
			case MotionEvent.ACTION_DOWN:
				super.onTouchEvent(ev);
				lastTouchX = ev.getX();
				lastTouchY = ev.getY();
				lastScrollY = this.getScrollY();
				lastTouchTime = Calendar.getInstance().getTimeInMillis();
				gestureDetector.onTouchEvent(ev);
				return true;

			case MotionEvent.ACTION_MOVE:
				gestureDetector.onTouchEvent(ev);
				stopScroll();
				// The drag follows the finger from the scroll offset recorded at touch-down. With
				// scroll 1000, down at y 500 and the finger at 400, deltaY is -100 and this calls
				// scrollTo(0, 1100), which may cross a chapter boundary.
				scrollTo(0, (int) (lastScrollY - deltaY));
				break;

			case MotionEvent.ACTION_UP:
				long currentTouchTime = Calendar.getInstance().getTimeInMillis();
				long deTime = currentTouchTime - lastTouchTime;

				// Only near-stationary touches are handled on release; drags end here with no
				// further action. A press longer than 350 ms is replayed to the WebView as up,
				// down, up, so the WebView receives a complete tap of its own.
				if (Math.abs(deltaX) < touchSensitivityPx && Math.abs(deltaY) < touchSensitivityPx)
				{
					// this is kind of a WA for GestureDetector double tap
					if (deTime > 350)
					{
						ev.setAction(MotionEvent.ACTION_UP);
						super.onTouchEvent(ev);

						ev.setAction(MotionEvent.ACTION_DOWN);
						super.onTouchEvent(ev);

						ev.setAction(MotionEvent.ACTION_UP);
						super.onTouchEvent(ev);
					}
					else if (lastTouchY > this.getHeight() / 10 && lastTouchY < this.getHeight() * 9 / 10)
					{
						// Inside the middle band of the height, a right-third tap starts
						// auto-scroll or, if already running, lowers scrollSpeed by 2 down to 0,
						// which shortens the delay and speeds it up. The left third raises it by 2
						// up to SCROLL_MAX_VALUE, slowing it; 20 plus 2 is clamped back to 20.
						if (lastTouchX > this.getWidth() * 2 / 3)
						{
							if (!isScroll)
								startScroll();
							else
							{
								this.scrollSpeed -= 2;
								if (this.scrollSpeed < 0)
									scrollSpeed = 0;
								for (ReaderViewListener listener : listeners)
								{
									listener.onScrollSpeedChange(scrollSpeed);
								}
							}
						}
						else if (lastTouchX < this.getWidth() / 3)
						{
							if (!isScroll)
								startScroll();
							else
							{
								this.scrollSpeed += 2;
								if (this.scrollSpeed > SCROLL_MAX_VALUE)
									scrollSpeed = SCROLL_MAX_VALUE;
								for (ReaderViewListener listener : listeners)
								{
									listener.onScrollSpeedChange(scrollSpeed);
								}
							}
						}
						else
							gestureDetector.onTouchEvent(ev);
					}
					else
					{
						gestureDetector.onTouchEvent(ev);
					}
				}

				return true;

			default:
				return false;
		}
		return false;

	}

	/**
	 * Removing the callback drops the pending run, and clearing isScroll makes any run that still
	 * fires return without reposting.
	 */
	public void stopScroll()
	{
		isScroll = false;
		scrollHandler.removeCallbacks(autoScrollTask);
	}

	/**
	 * The isScroll check happens under the lock, so two callers of this method cannot both post
	 * the task.
	 */
	public synchronized void startScroll()
	{
		if (isScroll)
			return;
		isScroll = true;
		// Only one task chain runs: the guard stops a second post, and stopScroll removes the
		// pending run.
		scrollHandler.post(autoScrollTask);

	}

	public final Runnable autoScrollTask = new Runnable()
	{

		@Override
		public void run()
		{
			if (!isScroll)
				return;

			// Speeds below half the maximum move 2 px per step instead of 1. Speed 10 moves 1 px
			// every 50 ms; speed 6 moves 2 px every 30 ms. Nothing moves while the page is not
			// ready, but the chain keeps reposting.
			int scrollPixels = 1;
			if (scrollSpeed < SCROLL_MAX_VALUE / 2)
				scrollPixels = 2;
			if (isPageFinish)
				scrollBy(0, scrollPixels);

			// Each run schedules the next, so the chain lives until stopScroll; speed 0 reposts
			// with no delay.
			scrollHandler.postDelayed(autoScrollTask, scrollSpeed * 5);
		}
	};

	@Override
	public void resetPageBreaks()
	{
	}

	@Override
	public void cleanup()
	{
	}

}
