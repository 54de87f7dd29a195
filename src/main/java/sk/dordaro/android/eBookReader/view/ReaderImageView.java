/*
 * Shows one or two page bitmaps side by side and turns touch gestures into panning, pinch zoom,
 * clicks and page swipes. setImageBitmap and setImageBitmap2 store each page with a matrix from
 * bitmap pixels to its logical page size, and shift page 2 right by page1Width. onDraw applies
 * imageMatrix, plus any running scroll animation, to both pages and their addons, normally through
 * the offscreen bmCanvas. onTouchEvent moves through the TOUCH_STATE_* values; on release,
 * checkBounds sends swipes to the listener and snaps the view back into relativeBounds through
 * scrollTo. Positions passed around are fractions of the combined image size.
 */
package sk.dordaro.android.eBookReader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.ImageBookAddon;

/**
 * The combined image is page1Width + page2Width wide and as tall as the taller page; imageMatrix
 * maps it to view pixels, with scale in values[0] and [4] and translation in values[2] and [5].
 */
public class ReaderImageView extends View
{
	/**
	 * Bit set of the TOUCH_MODE_* and ALLOW_VERTICAL_SWIPE flags, set by setTouchMode; without the
	 * snap bit checkBounds does nothing.
	 */
	public int touchMode = 0;
	/**
	 * Holds one of the TOUCH_STATE_* values; onDraw also reads it to pick the filtered paint only
	 * when idle.
	 */
	public int touchState = 0;
	public Matrix imageMatrix = new Matrix();
	/**
	 * Snapshot of imageMatrix taken when a gesture starts; each move rebuilds imageMatrix from it
	 * plus the total offset, so per-event rounding does not build up.
	 */
	public Matrix touchSavedMatrix = new Matrix();
	/**
	 * Finger distance when the second pointer went down; it is the divisor of the pinch scale.
	 */
	public float touchOldDist = 0;
	/**
	 * Down position while scrolling; the midpoint between the two fingers while zooming.
	 */
	public PointF touchStartPos = new PointF();
	/**
	 * Time of ACTION_DOWN; used at release to tell long presses and quick flicks apart.
	 */
	public long touchLastTime = 0;
	/**
	 * Non-null while an animated scroll runs; its transform is pre-concatenated onto imageMatrix
	 * wherever current values are read, and finishAnimation folds it in for good.
	 */
	public Animation animation = null;
	public final static String LOGTAG = "eBookReader";

	// bity
	// |aaaa|0100
	// |0000|0010
	// |0000|0001
	public final static int TOUCH_MODE_ALLOW_ZOOMIN = Integer.parseInt("0001", 2);
	public final static int TOUCH_MODE_SNAP_TO_BOUNDS = Integer.parseInt("0010", 2);
	public final static int ALLOW_VERTICAL_SWIPE = Integer.parseInt("0100", 2);
	/**
	 * A scale under 1.1 times the fitted scale counts as full-page view; swipes are dispatched
	 * only then.
	 */
	public final static float ZOOM_TRESHOLD = 1.1f;

	/**
	 * Reused buffer that animation.getTransformation fills on each read.
	 */
	public Transformation trans = new Transformation();
	public ReaderImageListener listener = null;
	/**
	 * Filled in onSizeChanged with the view's position on screen.
	 */
	public int[] screenLocation = new int[2];

	/**
	 * Time of the last single click; a click that follows within the double-tap timeout is
	 * reported as a double click.
	 */
	public long firstClickTime = 0;

	/**
	 * Rectangle, in fractions of the combined image size, that should fill the view when fitted;
	 * the default is the whole image.
	 */
	public RectF relativeBounds = new RectF(0.0f, 0.0f, 1.0f, 1.0f);

	/**
	 * Set at release from the scroll distance, consumed by checkBounds, and cleared on every new
	 * down.
	 */
	public boolean canRightSwipe = false;
	public boolean canLeftSwipe = false;
	public boolean canTopSwipe = false;
	public boolean canBottomSwipe = false;

	/**
	 * Distance between the first two pointers, read through reflection on getX(int) and getY(int).
	 * Pointers at (100,200) and (400,600) give sqrt(300² + 400²) = 500. Any reflective failure
	 * returns 0, which stays under the touch slop, so no zoom starts.
	 */
	private float spacing(MotionEvent event)
	{
		try
		{
			Method getX = MotionEvent.class.getMethod("getX", new Class[] { int.class });
			float x = ((Float) getX.invoke(event, 0)).floatValue() - ((Float) getX.invoke(event, 1)).floatValue();
			Method getY = MotionEvent.class.getMethod("getY", new Class[] { int.class });
			float y = ((Float) getY.invoke(event, 0)).floatValue() - ((Float) getY.invoke(event, 1)).floatValue();
			return (float) Math.sqrt(x * x + y * y);
		}
		catch (IllegalAccessException e)
		{
			return 0.0f;
		}
		catch (IllegalArgumentException e)
		{
			return 0.0f;
		}
		catch (InvocationTargetException e)
		{
			return 0.0f;
		}
		catch (NoSuchMethodException e)
		{
			return 0.0f;
		}
		catch (SecurityException e)
		{
			return 0.0f;
		}
	}

	/**
	 * Distance from the start position to the primary pointer, compared with the touch slop to
	 * turn a press into a scroll.
	 */
	private float spacing(PointF startPos, MotionEvent event)
	{
		float x = startPos.x - event.getX();
		float y = startPos.y - event.getY();
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Writes the average of the two pointers into point; on any reflective failure point keeps its
	 * old value.
	 */
	private void midPoint(PointF point, MotionEvent event)
	{
		try
		{
			Method getX = MotionEvent.class.getMethod("getX", new Class[] { int.class });
			float x = ((Float) getX.invoke(event, 0)).floatValue() + ((Float) getX.invoke(event, 1)).floatValue();
			Method getY = MotionEvent.class.getMethod("getY", new Class[] { int.class });
			float y = ((Float) getY.invoke(event, 0)).floatValue() + ((Float) getY.invoke(event, 1)).floatValue();
			point.set(x / 2, y / 2);
		}
		catch (IllegalAccessException e)
		{
		}
		catch (IllegalArgumentException e)
		{
		}
		catch (InvocationTargetException e)
		{
		}
		catch (NoSuchMethodException e)
		{
		}
		catch (SecurityException e)
		{
		}
	}

	public ReaderImageView(Context context)
	{
		this(context, null);
	}

	public ReaderImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		try
		{
			// Field initializers have already run, so if reflection fails the default values 255,
			// 5 and 6 stay in place.
			MotionEvent_ACTION_MASK = MotionEvent.class.getField("ACTION_MASK").getInt(null);
			MotionEvent_ACTION_POINTER_DOWN = MotionEvent.class.getField("ACTION_POINTER_DOWN").getInt(null);
			MotionEvent_ACTION_POINTER_UP = MotionEvent.class.getField("ACTION_POINTER_UP").getInt(null);
		}
		catch (IllegalAccessException e)
		{
		}
		catch (IllegalArgumentException e)
		{
		}
		catch (NoSuchFieldException e)
		{
		}
		catch (SecurityException e)
		{
		}
		setFocusable(true);
		setFocusableInTouchMode(true);
		image = null;
		image2 = null;
		page1Width = 0;
		page1Height = 0;
		page2Width = 0;
		page2Height = 0;
		// Only paintPage1 filters bitmaps; paintPage2 stays unfiltered for drawing during touch
		// and animation.
		paintPage1.setFlags(Paint.FILTER_BITMAP_FLAG);
	}

	/**
	 * Always returns null, so callers asking for a drawing cache get no bitmap.
	 */
	@Override
	public Bitmap getDrawingCache(boolean autoScale)
	{
		return null;
	}

	@Override
	public int getDrawingCacheBackgroundColor()
	{
		return Color.WHITE;
	}

	/**
	 * Page bitmaps may be smaller or larger than their logical page size; matrixPage1 and
	 * matrixPage2 scale them to fit.
	 */
	public Bitmap image;
	public Bitmap image2;
	public Paint paintPage1 = new Paint();
	public Paint paintPage2 = new Paint();
	public Matrix matrixPage1 = new Matrix();
	public Matrix matrixPage2 = new Matrix();
	public int page1Width = 0;
	public int page1Height = 0;
	public int page2Width = 0;
	public int page2Height = 0;
	/**
	 * Defaults that the constructor overwrites from the MotionEvent constants when reflection
	 * succeeds.
	 */
	public int MotionEvent_ACTION_MASK = 255;
	public int MotionEvent_ACTION_POINTER_DOWN = 5;
	public int MotionEvent_ACTION_POINTER_UP = 6;
	/**
	 * Overlays drawn on each page; each view rectangle is given in fractions of that page's bitmap
	 * size.
	 */
	public List<ImageBookAddon> addons1 = null;
	public List<ImageBookAddon> addons2 = null;
	public AbstractBook book = null;
	/**
	 * Created on the constructing thread; it runs the delayed invalidate after an animated scroll.
	 */
	public Handler handler = new Handler();
	public Thread sharpen = null;
	/**
	 * When true, bmCanvas already holds the finished frame and onDraw only copies it; every change
	 * to images, touch or size resets it.
	 */
	public volatile boolean wasSharpen = false;
	public volatile boolean isSharping = false;
	/**
	 * Lock held by onDraw while it recreates and draws into bmCanvas.
	 */
	public Object bmSync = new Object();

	/**
	 * Pages sit side by side, so two 600-wide pages give 1200; the height is the larger page
	 * height, e.g. 800 for pages of 800 and 780.
	 */
	private float getImageWidth()
	{
		return page1Width + page2Width;
	}

	private float getImageHeight()
	{
		return Math.max(page1Height, page2Height);
	}

	public void setImageBook(AbstractBook book)
	{
		this.book = book;
	}

	@Deprecated
	public void setImageBitmap(Bitmap bm)
	{
		if (bm != null)
		{
			setImageBitmap(bm, bm.getWidth(), bm.getHeight(), null);
		}
	}

	/**
	 * The bitmap is scaled to actualWidth x actualHeight; a 300x400 bitmap with 600x800 gives a 2
	 * by 2 scale. matrixPage2 is rebuilt too, because its shift depends on page1Width.
	 */
	public synchronized void setImageBitmap(Bitmap image, int actualWidth, int actualHeight, List<ImageBookAddon> addons1)
	{
		this.image = image;
		this.page1Width = actualWidth;
		this.page1Height = actualHeight;
		this.addons1 = addons1;

		matrixPage1 = new Matrix();
		if (this.image != null && !this.image.isRecycled())
		{
			matrixPage1.setScale((float) this.page1Width / image.getWidth(), (float) this.page1Height / image.getHeight());
		}

		// Page 2 is shifted to the new page1Width only when a page-1 bitmap was given.
		if (image2 != null && !image2.isRecycled())
		{
			if (image != null)
			{
				matrixPage2.setTranslate(this.page1Width, 0);
				matrixPage2.preScale((float) page2Width / image2.getWidth(), (float) page2Height / image2.getHeight());
			}
		}

		// A new page makes any cached sharpened frame stale, so the flag is cleared and a running
		// sharpen thread is interrupted.
		wasSharpen = false;
		if (sharpen != null && sharpen.isAlive())
		{
			sharpen.interrupt();
		}
	}

	/**
	 * Translate followed by preScale scales the bitmap first and then moves it, so with page1Width
	 * 600 page 2 starts at x = 600.
	 */
	public synchronized void setImageBitmap2(Bitmap image2, int width, int height, List<ImageBookAddon> addons2)
	{
		this.image2 = image2;
		this.page2Width = width;
		this.page2Height = height;
		this.addons2 = addons2;

		matrixPage2 = new Matrix();
		if (this.image2 != null && !this.image2.isRecycled())
		{
			matrixPage2.setTranslate(page1Width, 0);
			matrixPage2.preScale((float) this.page2Width / image2.getWidth(), (float) this.page2Height / image2.getHeight());
		}

		wasSharpen = false;
		if (sharpen != null && sharpen.isAlive())
		{
			sharpen.interrupt();
		}
	}

	public int backgroundColor = Color.BLACK;

	public void setBackgroundCanvasColor(int color)
	{
		backgroundColor = color;
	}

	/**
	 * Posted 600 ms after a 500 ms animated scroll starts, so one more frame is drawn after the
	 * animation has ended.
	 */
	public Runnable updateBitmapCanvas = new Runnable()
	{
		public void run()
		{
			Log.i(LOGTAG, "invalidated");
			invalidate();
		}
	};
	/**
	 * Offscreen RGB_565 frame of the same size as the view canvas.
	 */
	public Bitmap bmCanvas = null;

	@Override
	public void onDraw(Canvas canvas)
	{
		synchronized (bmSync)
		{
			// Recreated when missing or when the canvas size changes; if memory runs out the whole
			// frame is skipped.
			if (bmCanvas == null || bmCanvas.getWidth() != canvas.getWidth() || bmCanvas.getHeight() != canvas.getHeight())
			{
				try
				{
					bmCanvas = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.RGB_565);

				}
				catch (OutOfMemoryError outOfMemoryError)
				{
					Log.w(LOGTAG, "createBitmap failed, not enough memory... " + outOfMemoryError.getStackTrace().toString());
					return;
				}
				wasSharpen = false;
				Log.i(LOGTAG, "deviceCamvas: " + bmCanvas.getWidth() + "x" + bmCanvas.getHeight());
			}

			// A running animation changes every frame, so the cached sharpened frame is dropped.
			if (animation != null)
			{
				wasSharpen = false;
				if (sharpen != null && sharpen.isAlive())
				{
					sharpen.interrupt();
				}
			}

			if (wasSharpen == false)
			{
				Log.i(LOGTAG, "not drawing sharpen");
				// draw into bmCanvas unless a sharpen pass is running
				Canvas targetCanvas = canvas;
				// When isSharping is false the frame goes into bmCanvas and is copied to the
				// screen; otherwise it is drawn straight onto the view canvas.
				boolean sharp = false;
				if (!isSharping)
				{
					sharp = true;
					targetCanvas = new Canvas(bmCanvas);
				}
				targetCanvas.drawColor(backgroundColor);

				// uchova si doterajsiu maticu platna
				final int restore = targetCanvas.save();
				// && binds tighter than ||, so drawing happens when either page bitmap is usable.
				if (image != null && !image.isRecycled() || image2 != null && !image2.isRecycled())
				{
					Matrix matrix = new Matrix(imageMatrix);

					// invalidate keeps frames coming while the animation runs; once it has ended,
					// finishAnimation folds its last transform into imageMatrix and clears it.
					if (animation != null)
					{
						animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), trans);
						matrix.preConcat(trans.getMatrix());
						invalidate();// pokracovat v animacii
						if (animation.hasEnded())
						{
							finishAnimation();
						}
					}
					// The canvas matrix is reset to identity first, so only imageMatrix and the
					// animation transform apply.
					targetCanvas.setMatrix(new Matrix());

					// nastavi transformacnu maticu
					targetCanvas.concat(matrix);

					// Filtered paint only when idle and not animating; unfiltered paint while
					// touching or animating.
					Paint paint = (touchState == TOUCH_STATE_NONE && animation == null) ? paintPage1 : paintPage2;

					Paint linePaint = new Paint();
					linePaint.setColor(Color.argb(64, 0, 0, 174));

					Paint iconLinePaint = new Paint();
					iconLinePaint.setColor(Color.argb(255, 0, 0, 0));
					// Saved so page 2 is drawn under the same transform as page 1.
					Matrix saveCanvasMatrix = targetCanvas.getMatrix();

					// vykresli canvas
					if (image != null && !image.isRecycled())
					{
						targetCanvas.drawBitmap(image, matrixPage1, paint);
						if (addons1 != null && book != null)
						{
							// format je relativne poziciovat hore zlava a
							// rozmery
							// podla razeru image.getWidth()
							float scale = (float) image.getWidth() / page1Width;
							// scale is bitmap width over logical width; with a 300-pixel bitmap
							// for a 600-wide page it is 0.5, so a 40-pixel icon is offset by 20
							// bitmap pixels, which matrixPage1 maps back to 40.
							for (ImageBookAddon addon : addons1)
							{
								// An addon without an icon gets a horizontal line along the bottom
								// edge of its rectangle, from the mapped left x to the mapped
								// right x.
								if (addon.getIcon() == null)
								{
									float[] linePoints = new float[] { image.getWidth() * addon.getViewRectangle().left,
											image.getHeight() * addon.getViewRectangle().top };
									matrixPage1.mapPoints(linePoints);
									float[] linePoints2 = new float[] { image.getWidth() * addon.getViewRectangle().right,
											image.getHeight() * addon.getViewRectangle().bottom };
									matrixPage1.mapPoints(linePoints2);
									targetCanvas.drawLine(linePoints[0], linePoints2[1], linePoints2[0], linePoints2[1], iconLinePaint);
								}
								else
								{
									// The icon file is decoded on every draw; if decoding returns
									// null, the icon is skipped.
									Bitmap bm = BitmapFactory.decodeFile(new File(book.getAddonIconLocation(), addon.getIcon().getIconContentId(book.getAddonVersion()))
											.getAbsolutePath());
									if (bm != null)
									{
										// Places the icon so its bottom-right corner meets the
										// rectangle's bottom-right corner.
										float[] iconPoints = new float[] { image.getWidth() * addon.getViewRectangle().right - bm.getWidth() * scale,
												image.getHeight() * addon.getViewRectangle().bottom - bm.getHeight() * scale };
										matrixPage1.mapPoints(iconPoints);
										targetCanvas.drawBitmap(bm, iconPoints[0], iconPoints[1], paint);
									}
								}
							}
						}
					}
					// Page 2 and its addons are drawn the same way, with matrixPage2.
					if (image2 != null && !image2.isRecycled())
					{
						targetCanvas.setMatrix(saveCanvasMatrix);
						targetCanvas.drawBitmap(image2, matrixPage2, paint);
						if (addons2 != null && book != null)
						{
							// format je relativne poziciovat hore zlava a
							// rozmery
							// podla razeru image.getWidth()
							float scale = (float) image2.getWidth() / page2Width;
							for (ImageBookAddon addon : addons2)
							{
								if (addon.getIcon() == null)
								{
									float[] linePoints = new float[] { image2.getWidth() * addon.getViewRectangle().left,
											image2.getHeight() * addon.getViewRectangle().top };
									matrixPage2.mapPoints(linePoints);
									float[] linePoints2 = new float[] { image2.getWidth() * addon.getViewRectangle().right,
											image2.getHeight() * addon.getViewRectangle().bottom };
									matrixPage2.mapPoints(linePoints2);
									targetCanvas.drawLine(linePoints[0], linePoints2[1], linePoints2[0], linePoints2[1], iconLinePaint);
								}
								else
								{
									Bitmap bm = BitmapFactory.decodeFile(new File(book.getAddonIconLocation(), addon.getIcon().getIconContentId(book.getAddonVersion()))
											.getAbsolutePath());
									if (bm != null)
									{
										float[] iconPoints = new float[] { image2.getWidth() * addon.getViewRectangle().right - bm.getWidth() * scale,
												image2.getHeight() * addon.getViewRectangle().bottom - bm.getHeight() * scale };
										matrixPage2.mapPoints(iconPoints);

										targetCanvas.drawBitmap(bm, iconPoints[0], iconPoints[1], paint);
									}
								}
							}
						}
					}
				}
				// Undoes the matrix changes made since save.
				targetCanvas.restoreToCount(restore);
				// bmCanvas is copied to the screen only when this frame was drawn into it.
				if (sharp)
				{
					if (touchState == TOUCH_STATE_NONE && animation == null)
					{
						canvas.drawBitmap(bmCanvas, new Matrix(), null);
					}
					else
					{
						canvas.drawBitmap(bmCanvas, new Matrix(), null);
					}
				}
			}
			else
			{
				// Reuses the cached frame without redrawing the pages.
				canvas.drawBitmap(bmCanvas, new Matrix(), null);
				Log.i(LOGTAG, "drawing sharpen");
			}
		}
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// On the first layout the old size is zero, so the view animates to fit relativeBounds;
		// later resizes only correct the position.
		if (oldw != 0 && oldh != 0)
		{
			checkBounds();
		}
		else
		{
			animateToBounds();
		}

		this.getLocationOnScreen(screenLocation);
	}

	private void dispatchClick(final PointF pos, RelativePosition relPos, final PointF screenPos, final boolean fullPage)
	{
		// The click time is taken before posting. With a previous click at 1000 ms, this one at
		// 1200 ms and a 300 ms timeout, 200 ≤ 300 makes it a double click.
		final long clickTime = Calendar.getInstance().getTimeInMillis();

		getHandler().post(new Runnable()
		{
			public void run()
			{
				if ((clickTime - firstClickTime) <= ViewConfiguration.getDoubleTapTimeout())
				{
					if (listener != null)
					{
						listener.onDoubleClick(pos, relPos, screenPos);
					}
				}
				else
				{
					// uloz si cas noveho kliku
					firstClickTime = Calendar.getInstance().getTimeInMillis();
					if (listener != null)
					{
						listener.onClick(pos, relPos, screenPos, fullPage);
					}
				}
			}
		});
	}

	private void dispatchLongClick(final PointF pos, RelativePosition relPos, final PointF screenPos)
	{
		// Posted so the listener runs after the current touch event has been handled.
		getHandler().post(new Runnable()
		{
			public void run()
			{
				if (listener != null)
				{
					listener.onLongClick(pos, relPos, screenPos);
				}
			}
		});
	}

	private void dispatchLeftSwipe()
	{
		getHandler().post(new Runnable()
		{

			// If the listener handles the swipe, the running animation is dropped at once.
			public void run()
			{
				if (listener != null && listener.onLeftSwipe())
				{
					finishAnimation();
				}
			}
		});
	}

	private void dispatchRightSwipe()
	{
		getHandler().post(new Runnable()
		{
			public void run()
			{
				if (listener != null && listener.onRightSwipe())
				{
					finishAnimation();
				}
			}
		});

	}

	private void dispatchBottomSwipe()
	{
		getHandler().post(new Runnable()
		{
			public void run()
			{
				if (listener != null && listener.onBottomSwipe())
				{
					finishAnimation();
				}
			}
		});
	}

	private void dispatchTopSwipe()
	{
		getHandler().post(new Runnable()
		{

			public void run()
			{
				if (listener != null && listener.onTopSwipe())
				{
					finishAnimation();
				}
			}
		});
	}

	/**
	 * NONE is idle, MOUSE a finger down that has not moved past the slop, SCROLL panning, ZOOM
	 * pinching.
	 */
	final static int TOUCH_STATE_NONE = 0;
	final static int TOUCH_STATE_SCROLL = 1;
	final static int TOUCH_STATE_ZOOM = 2;
	final static int TOUCH_STATE_MOUSE = 3;

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{

		// With no pages every event is consumed and ignored.
		if (image == null && image2 == null)
		{
			return true;
		}
		// Any touch makes a sharpened frame stale and interrupts the sharpen thread.
		if (sharpen != null && sharpen.isAlive())
		{
			sharpen.interrupt();
		}
		wasSharpen = false;
		// Masking strips the pointer index bits so the POINTER_DOWN and POINTER_UP codes compare
		// correctly.
		int action = event.getAction() & MotionEvent_ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN)
		{
			canTopSwipe = false;
			canBottomSwipe = false;
			canRightSwipe = false;
			canLeftSwipe = false;
			touchSavedMatrix.set(imageMatrix);
			touchStartPos.set(event.getX(), event.getY());
			touchLastTime = Calendar.getInstance().getTimeInMillis();
			touchState = TOUCH_STATE_MOUSE;
		}
		else if (action == MotionEvent_ACTION_POINTER_DOWN)
		{
			canTopSwipe = false;
			canBottomSwipe = false;
			canRightSwipe = false;
			canLeftSwipe = false;
			// A pinch starts only when the fingers are farther apart than the touch slop;
			// otherwise the state stays as it was.
			touchOldDist = spacing(event);

			if (touchOldDist > ViewConfiguration.get(getContext()).getScaledTouchSlop())
			{
				touchSavedMatrix.set(imageMatrix);
				midPoint(touchStartPos, event);
				touchState = TOUCH_STATE_ZOOM;
			}
		}
		else if (action == MotionEvent.ACTION_UP)
		{
			if (touchState == TOUCH_STATE_SCROLL)
			{
				long releaseTime = Calendar.getInstance().getTimeInMillis();

				// The swipe threshold is half the view width, or an eighth for a release within
				// the double-tap timeout: in an 800-pixel view a slow drag needs over 400 pixels
				// and a quick flick over 100. The vertical tests use the same width-based
				// threshold.
				int scrollOffsetWidth = getWidth() / 2;

				if ((releaseTime - touchLastTime) < ViewConfiguration.getDoubleTapTimeout())
					scrollOffsetWidth = getWidth() / 8;

				if ((event.getX() - touchStartPos.x) > scrollOffsetWidth)
				{
					canRightSwipe = true;
				}
				if (touchStartPos.x - event.getX() > scrollOffsetWidth)
				{
					canLeftSwipe = true;
				}

				if ((event.getY() - touchStartPos.y) > scrollOffsetWidth)
				{
					canBottomSwipe = true;
				}
				if (touchStartPos.y - event.getY() > scrollOffsetWidth)
				{
					canTopSwipe = true;
				}

				// checkBounds dispatches any flagged swipe and snaps the image back into bounds.
				checkBounds();
				touchState = TOUCH_STATE_NONE;
			}
			else if (touchState == TOUCH_STATE_MOUSE)
			{
				long releaseTime = Calendar.getInstance().getTimeInMillis();
				// A long press is decided only at release: held past the long-press timeout
				// without moving past the slop.
				if ((releaseTime - touchLastTime) > ViewConfiguration.getLongPressTimeout())
				{
					dispatchLongClick(getRelativePosition(event.getX(), event.getY()), getRelativePagePosition(event.getX(), event.getY()), new PointF(event.getX(),
							event.getY()));

				}

				else
				{
					dispatchClick(getRelativePosition(event.getX(), event.getY()), getRelativePagePosition(event.getX(), event.getY()), new PointF(event.getX(), event.getY()),
							isFullPageMode());

				}
				touchState = TOUCH_STATE_NONE;
			}
			else
			{
				// Ends a pinch, or a release while already idle, by snapping into bounds.
				checkBounds();
				touchState = TOUCH_STATE_NONE;
			}
		}
		else if (action == MotionEvent_ACTION_POINTER_UP)
		{
			// Lifting one of two fingers ends the gesture; later moves do nothing while the state
			// is NONE.
			checkBounds();
			touchState = TOUCH_STATE_NONE;
		}
		else if (action == MotionEvent.ACTION_MOVE)
		{
			if (touchState == TOUCH_STATE_MOUSE)
			{
				if (spacing(touchStartPos, event) >= ViewConfiguration.get(getContext()).getScaledTouchSlop())
				{
					touchState = TOUCH_STATE_SCROLL;
				}
			}

			if (touchState == TOUCH_STATE_SCROLL)
			{
				// Rebuilt from the snapshot so the offset is always measured from the down
				// position.
				imageMatrix.set(touchSavedMatrix);

				// Vertical panning is allowed when the flag is set or when zoomed in; in full-page
				// view without the flag only horizontal movement follows the finger.
				if ((touchMode & ALLOW_VERTICAL_SWIPE) != 0 || isFullPageMode() == false)
				{
					imageMatrix.postTranslate(event.getX() - touchStartPos.x, event.getY() - touchStartPos.y);
				}
				else
				{
					imageMatrix.postTranslate(event.getX() - touchStartPos.x, 0);
				}
			}
			else if (touchState == TOUCH_STATE_ZOOM)
			{
				float[] imageActualMatrixValues = new float[9];
				// Values are read before imageMatrix is reset, so actualScale is the scale after
				// the previous move.
				getActualMatrixValues(imageActualMatrixValues);
				float newDist = spacing(event);
				imageMatrix.set(touchSavedMatrix);
				float scale = newDist / touchOldDist;

				if (scale > 1)
				{
					// stops zooming in further once the image is over 4x the fitted size
					float t = getWidth() / (relativeBounds.width() * getImageWidth());
					float actualScale = imageActualMatrixValues[0];

					touchSavedMatrix.getValues(imageActualMatrixValues);
					// t is the fitted width scale. With t 0.5, actualScale 2.5 (5 times the fit),
					// saved scale 1.25 and a pinch ratio of 2.2, 2.75 > 2.5 and 5 > 4, so scale
					// becomes 2.5 / 1.25 = 2 and the zoom stays at 2.5.
					if ((imageActualMatrixValues[0] * scale > actualScale) && ((actualScale / t) > 4))
					{
						scale = actualScale / imageActualMatrixValues[0];
					}
				}

				// vypocita stred
				PointF startPoint = new PointF();
				midPoint(startPoint, event);
				// Moves by the midpoint's travel, then scales around the current midpoint, so the
				// content under the fingers follows them.
				imageMatrix.postTranslate(startPoint.x - touchStartPos.x, startPoint.y - touchStartPos.y);
				imageMatrix.postScale(scale, scale, startPoint.x, startPoint.y);
			}
		}
		// Every event asks for a redraw and is consumed.
		invalidate();
		return true;
	}

	// Finish animation immediately
	private void finishAnimation()
	{
		// Folds the animation's current transform into imageMatrix, so the image stays where the
		// animation shows it, then drops the animation.
		if (animation != null && (image != null || image2 != null))
		{
			animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), trans);
			imageMatrix.preConcat(trans.getMatrix());
		}
		animation = null;
	}

	private void checkBounds()
	{
		if (image == null && image2 == null)
		{
			return;
		}

		if ((touchMode & TOUCH_MODE_SNAP_TO_BOUNDS) == 0)
		{
			return;
		}

		float[] imageActualMatrixValues = new float[9];
		getActualMatrixValues(imageActualMatrixValues);
		// relativeLevel is current scale over fitted scale. A view of 800x1200 showing a 1200x800
		// image gives wLevel 0.667 and hLevel 1.5, so screenLevel is 0.667; a scale of 0.7 gives
		// 1.05, which is full-page view.
		float actualLevel = imageActualMatrixValues[0];
		RectF actualRect = getActualViewBounds();

		float wLevel = getWidth() / (relativeBounds.width() * getImageWidth());
		float hLevel = getHeight() / (relativeBounds.height() * getImageHeight());
		float screenLevel = (wLevel > hLevel ? hLevel : wLevel);
		float relativeLevel = actualLevel / screenLevel;

		if (Math.abs(relativeLevel) < ZOOM_TRESHOLD)
		{
			if (canLeftSwipe)
			{
				dispatchLeftSwipe();
			}
			if (canRightSwipe)
			{
				dispatchRightSwipe();
			}
			if (canBottomSwipe)
			{
				dispatchBottomSwipe();
			}
			if (canTopSwipe)
			{
				dispatchTopSwipe();
			}
		}
		// Cleared after every check, so one release dispatches each swipe at most once.
		canTopSwipe = false;
		canBottomSwipe = false;
		canRightSwipe = false;
		canLeftSwipe = false;

		// Below 0.9 of the fitted scale the view animates back to relativeBounds and skips edge
		// correction; this happens whether or not the zoom-in bit is set.
		if ((touchMode & TOUCH_MODE_ALLOW_ZOOMIN) != 0 && relativeLevel < 0.9f)
		{
			animateToBounds();
			return;

		}
		// nezmensuj obrazok nad jeho bounds
		if ((touchMode & TOUCH_MODE_ALLOW_ZOOMIN) == 0 && relativeLevel < 0.9f)
		{
			animateToBounds();
			return;
		}

		float x = actualRect.left;
		float y = actualRect.top;

		// If the visible area is wider than the bounds, the bounds are centred: visible width 1.2
		// against bounds 0 to 1 gives dx 0.1 and x = -0.1. Otherwise a visible edge past a bounds
		// edge is pulled back to it.
		float dx = (actualRect.width() - relativeBounds.width()) / 2;
		if (dx >= 0)
		{
			// vystred
			x = relativeBounds.left - dx;
		}
		else
		{
			if (actualRect.left < relativeBounds.left)
			{
				// dame posunut len vpravo + posun o x(ak sa to da)
				x = relativeBounds.left;
			}
			if (actualRect.right > relativeBounds.right)
			{
				// dame posunut len vlavo + posun o x(ak sa to da)
				x = relativeBounds.right - actualRect.width();
			}
		}

		float dy = (actualRect.height() - relativeBounds.height()) / 2;
		if (dy >= 0)
		{
			// vystred
			y = relativeBounds.top - dy;
		}
		else
		{
			if (actualRect.top < relativeBounds.top)
			{
				// dame posunut len dole + posun o y(ak sa to da)
				y = relativeBounds.top;
			}
			if (actualRect.bottom > relativeBounds.bottom)
			{
				// dame posunut len hore + posun o y(ak sa to da)
				y = relativeBounds.bottom - actualRect.height();
			}
		}

		if (x != actualRect.left || y != actualRect.top || actualLevel != actualLevel)
		{
			// Keeps the current scale and animates to the corrected origin.
			scrollTo(x, y, actualLevel, true);
		}
	}

	private void scrollToBounds(RectF bounds, boolean useAnimation)
	{
		if (image != null || image2 != null)
		{
			// Before layout the size is zero and nothing happens; onSizeChanged fits the view
			// later.
			if (getWidth() != 0 && getHeight() != 0)
			{
				float x = bounds.left;
				float y = bounds.top;
				// bounds su relativne k velkosti rectu
				float screenLevel = 0;
				float wLevel = getWidth() / (bounds.width() * getImageWidth());
				float hLevel = getHeight() / (bounds.height() * getImageHeight());
				if (wLevel > hLevel) // height limits the scale, center horizontally
				{
					screenLevel = hLevel;
					float dy = (bounds.height() * getWidth() * getImageHeight() - bounds.width() * getHeight() * getImageWidth()) / (getHeight() * 2) / getImageWidth();
					x -= dy;
				}
				else // width limits the scale, center vertically
				{
					screenLevel = wLevel;
					// In an 800x1200 view showing a 1200x800 image with whole bounds, width limits
					// the scale, dx = (1200·1200 − 800·800) / 1600 / 800 = 0.625 and y becomes
					// −0.625: the 533-pixel-high image gets 333-pixel margins, and 333 / 533 =
					// 0.625.
					float dx = (bounds.width() * getHeight() * getImageWidth() - bounds.height() * getWidth() * getImageHeight()) / (getWidth() * 2) / getImageHeight();
					y -= dx;
				}

				scrollTo(x, y, screenLevel, useAnimation);
			}
		}
	}

	private void getActualMatrixValues(float[] values)
	{
		// vrati aktualne hodnoty matice
		if (animation == null)
		{
			imageMatrix.getValues(values);
		}
		if (animation != null) // ak existuje animacia
		{
			Matrix animationMatrix = new Matrix(imageMatrix);
			animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), trans);
			animationMatrix.preConcat(trans.getMatrix());
			animationMatrix.getValues(values);
		}
	}

	public void scrollToBounds()
	{
		scrollToBounds(relativeBounds, false);
	}

	public void scrollToBounds(RectF bounds)
	{
		scrollToBounds(bounds, false);
	}

	public void animateToBounds()
	{
		scrollToBounds(relativeBounds, true);
	}

	public void animateToBounds(RectF bounds)
	{
		scrollToBounds(bounds, true);
	}

	private void scrollTo(float x, float y, float targetImageLevelMatrix, boolean useAnimation)
	{
		if (image == null && image2 == null)
		{
			return;
		}

		// finishAnimation runs first, so imageMatrix includes any partly finished animation before
		// the new target is measured from it.
		wasSharpen = false;
		if (sharpen != null && sharpen.isAlive())
		{
			sharpen.interrupt();
		}
		finishAnimation();

		float[] imageActualMatrixValues = new float[9];
		getActualMatrixValues(imageActualMatrixValues);
		// vypocita pozicie
		float targetX = -x * getImageWidth();
		float targetY = -y * getImageHeight();

		if (useAnimation) // ak je nastavena animacia
		{
			float scaleX = targetImageLevelMatrix / imageActualMatrixValues[0];
			float scaleY = targetImageLevelMatrix / imageActualMatrixValues[4];
			// The translation is divided by the current scale because the animation matrix is
			// pre-concatenated and acts before imageMatrix's scale.
			float transX = (targetX * targetImageLevelMatrix - imageActualMatrixValues[2]) / imageActualMatrixValues[0];
			float transY = (targetY * targetImageLevelMatrix - imageActualMatrixValues[5]) / imageActualMatrixValues[4];

			AnimationSet mAS = new AnimationSet(true);
			Animation animation = new ScaleAnimation(1, scaleX, 1, scaleY);
			mAS.addAnimation(animation);
			animation = new TranslateAnimation(0, transX, 0, transY);
			mAS.addAnimation(animation);
			mAS.setDuration(500);
			this.animation = mAS;
			// Both animations use absolute values, so the sizes passed here do not change their
			// result.
			this.animation.initialize(10, 10, 10, 10);
			this.animation.startNow();

			handler.postDelayed(updateBitmapCanvas, 600);
		}
		else
		// bez animacie
		{
			// vynuluje doterajsiu maticu trasfromacie(nastavi na identify)
			imageMatrix.reset();
			// nastavi level
			imageMatrix.setScale(targetImageLevelMatrix, targetImageLevelMatrix);
			// nastavi nove posuny
			imageMatrix.preTranslate(targetX, targetY);
		}
		invalidate();

	}

	public RectF getBounds()
	{
		// Returns the field itself, so changes to it affect later fitting and snapping.
		return relativeBounds;
	}

	public void setBounds(RectF bounds)
	{
		// null resets the bounds to the whole image.
		if (bounds == null)
		{
			relativeBounds = new RectF(0, 0, 1, 1);
		}
		else
		{
			relativeBounds = bounds;
		}
	}

	/**
	 * Returns the visible rectangle in coordinates relative to the image size
	 **/
	public RectF getActualRect()
	{
		// Maps the view's corners into image-relative coordinates.
		PointF topPoint = getRelativePosition(0, 0);
		PointF bottomPoint = getRelativePosition(getWidth(), getHeight());
		return new RectF(topPoint.x, topPoint.y, bottomPoint.x, bottomPoint.y);
	}

	/**
	 * Returns the visible rectangle in coordinates relative to the image size
	 **/
	public RectF getActualViewBounds()
	{
		// Computed straight from the matrix values, including any running animation; checkBounds
		// uses it.
		if (image == null && image2 == null)
			return new RectF(0, 0, 1, 1);

		float[] imageActualMatrixValues = new float[9];
		getActualMatrixValues(imageActualMatrixValues);

		float x = -imageActualMatrixValues[2] / (imageActualMatrixValues[0] * getImageWidth());
		float y = -imageActualMatrixValues[5] / (imageActualMatrixValues[4] * getImageHeight());
		float width = getWidth() / (imageActualMatrixValues[0] * getImageWidth());
		float height = getHeight() / (imageActualMatrixValues[4] * getImageHeight());

		return new RectF(x, y, x + width, y + height);
	}

	public RelativePosition getRelativePagePosition(float x, float y)
	{
		if (image == null && image2 == null)
			return new RelativePosition(0, 0, 0);

		float[] imageActualMatrixValues = new float[9];
		getActualMatrixValues(imageActualMatrixValues);

		if (page1Width > 0 && page1Height > 0)
		{
			// With two 600-wide pages at scale 1 and no shift, a tap at x 900 gives 1.5 on page 1,
			// so page 2 is used: 1 + 1.5 − 1200/600 = 0.5.
			float finalX = (x - imageActualMatrixValues[2]) / (imageActualMatrixValues[0] * page1Width);
			// With no second page, page-1 coordinates are returned even past 1.
			if (page2Width == 0 || finalX <= 1)
			{
				float finalY = (y - imageActualMatrixValues[5]) / (imageActualMatrixValues[4] * page1Height);
				return new RelativePosition(0, finalX, finalY);
			}
		}

		if (page2Width > 0 && page2Height > 0)
		{
			// If page 1 has zero size, every position is reported on page 2.
			float finalX = 1 + (x - imageActualMatrixValues[2]) / (imageActualMatrixValues[0] * page2Width) - getImageWidth() / page2Width;

			float finalY = (y - imageActualMatrixValues[5]) / (imageActualMatrixValues[4] * page2Height);
			return new RelativePosition(1, finalX, finalY);
		}
		return new RelativePosition(0, 0, 0);

	}

	public PointF getRelativePosition(float x, float y)
	{
		if (image == null && image2 == null)
			return new PointF(0, 0);

		float[] imageActualMatrixValues = new float[9];
		getActualMatrixValues(imageActualMatrixValues);

		// vrati pointf relativne k celkovej sirke obrazka
		float finalX = (x - imageActualMatrixValues[2]) / (imageActualMatrixValues[0] * getImageWidth());
		float finalY = (y - imageActualMatrixValues[5]) / (imageActualMatrixValues[4] * getImageHeight());
		return new PointF(finalX, finalY);
	}

	public boolean isFullPageMode()
	{
		// With no pages it counts as full-page view; otherwise it uses the same relative-scale
		// test as checkBounds.
		if (image == null && image2 == null)
			return true;
		float[] imageActualMatrixValues = new float[9];
		getActualMatrixValues(imageActualMatrixValues);

		float actualLevel = imageActualMatrixValues[0];
		float wLevel = getWidth() / (relativeBounds.width() * getImageWidth());
		float hLevel = getHeight() / (relativeBounds.height() * getImageHeight());
		float screenLevel = (wLevel > hLevel ? hLevel : wLevel);
		actualLevel = actualLevel / screenLevel;

		return (Math.abs(actualLevel) < ZOOM_TRESHOLD);
	}

	// converts dp(density pixels to pixels)
	public int dipToPx(float dp)
	{
		// The pixel value is truncated toward zero by the int cast.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	/**
	 * A swipe callback returns true to make the view drop its running animation at once.
	 */
	public interface ReaderImageListener
	{
		void onClick(PointF imagePosition, RelativePosition relativePagePosition, PointF screenPosition, boolean fullPage);

		boolean onTopSwipe();

		boolean onBottomSwipe();

		boolean onLeftSwipe();

		boolean onRightSwipe();

		void onLongClick(final PointF imagePosition, RelativePosition relativePagePosition, final PointF screenPosition);

		void onDoubleClick(final PointF imagePosition, RelativePosition relativePagePosition, final PointF screenPosition);
	}

	public void setReaderImageListener(ReaderImageListener listener)
	{
		this.listener = listener;
	}

	public void setTouchMode(int newTouchMode)
	{
		touchMode = newTouchMode;
	}

	public void moveRight()
	{
		// Shifts by 90% of the visible width, clamped at the image's right edge: visible 0.2 to
		// 0.6 becomes 0.56 to 0.96, and 0.5 to 0.9 becomes 0.6 to 1.0.
		if (image == null && image2 == null)
			return;

		// nastavi imageviev posun o velkost
		RectF visibleRect = getActualRect();
		float left = visibleRect.left + visibleRect.width() * 0.9f;
		float right = visibleRect.right + visibleRect.width() * 0.9f;
		float top = visibleRect.top;
		float bottom = visibleRect.bottom;
		if (right > 1)
		{
			left = 1 - visibleRect.width();
			right = 1;
		}

		// The target is fitted with animation, which may centre it on the axis that does not limit
		// the scale.
		scrollToBounds(new RectF(left, top, right, bottom), true);
	}

	/**
	 * imageNum is 0 for page 1 and 1 for page 2; x and y are fractions of that page.
	 */
	public class RelativePosition extends PointF
	{
		public int imageNum = 0;

		public RelativePosition(int imageNum, float x, float y)
		{
			super(x, y);
			this.imageNum = imageNum;
		}

		public int getImageNumber()
		{
			return imageNum;
		}
	}

	public void moveLeft()
	{
		if (image == null && image2 == null)
			return;

		// nastavi imageviev posun o velkost
		RectF visibleRect = getActualRect();
		float left = visibleRect.left - visibleRect.width() * 0.9f;
		float right = visibleRect.right - visibleRect.width() * 0.9f;
		float top = visibleRect.top;
		float bottom = visibleRect.bottom;
		// The leftward move is clamped at 0, keeping the visible width.
		if (left < 0)
		{
			right = visibleRect.width();
			left = 0;
		}

		scrollToBounds(new RectF(left, top, right, bottom), true);
	}

	public void moveDown()
	{
		if (image == null && image2 == null)
			return;

		// nastavi imageviev posun o velkost
		RectF visibleRect = getActualRect();
		float left = visibleRect.left;
		float right = visibleRect.right;
		float top = visibleRect.top + visibleRect.height() * 0.9f;
		float bottom = visibleRect.bottom + visibleRect.height() * 0.9f;
		// The downward move is clamped at the bottom edge, keeping the visible height.
		if (bottom > 1)
		{
			top = 1 - visibleRect.height();
			bottom = 1;
		}

		scrollToBounds(new RectF(left, top, right, bottom), true);
	}

	public void moveUp()
	{
		if (image == null && image2 == null)
			return;

		// nastavi imageviev posun o velkost
		RectF visibleRect = getActualRect();
		float left = visibleRect.left;
		float right = visibleRect.right;
		float top = visibleRect.top - visibleRect.height() * 0.9f;
		float bottom = visibleRect.bottom - visibleRect.height() * 0.9f;
		// The upward move is clamped at 0, keeping the visible height.
		if (top < 0)
		{
			bottom = visibleRect.height();
			top = 0;
		}

		scrollToBounds(new RectF(left, top, right, bottom), true);
	}

}
