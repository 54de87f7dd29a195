package sk.dordaro.android.eBookReader.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.Vector;

import unnamed.TextHelper;

/**
 * Keeps three neighbouring strings (left, center, right index) around the current position; loads
 * run on a background thread, notifications and rebalancing on the UI thread.
 */
public class StringCache {
	public static final String TAG = TextHelper.appendSimpleName(StringCache.class, TextHelper.startBuilder("eBookReader - "));

	public volatile String leftString = null;
	public volatile String centerString = null;
	public volatile String rightString = null;

	public volatile int leftIndex = 0;
	public volatile int centerIndex = 1;
	public volatile int rightIndex = 2;

	public StringCacheListener listener = null;

	public Handler handlerUI = null;
	public Handler handlerBackground = null;
	public HandlerThread backgroundThread = null;

	// indexes whose loaded content was null; balancing does not load them again
	public Vector<Integer> nullContents = new Vector<>();


	public Runnable balanceTask = new Runnable() {
		@Override
		public void run() {
			balanceCache();
		}
	};

	public StringCache() {
		handlerUI = new Handler();
		// init second thread to 'load from source thread'
		backgroundThread = new HandlerThread(StringCache.class.getSimpleName());
		backgroundThread.start();

		handlerBackground = new Handler(backgroundThread.getLooper());
		Log.d(TAG, "Initialized");
	}

	// loading posted on background thread
	private void loadString(final int index) {
		if (handlerBackground != null) {
			handlerBackground.post(new Runnable() {
				@Override
				public void run() {
					final StringCacheListener currentListener = listener;
					if (currentListener == null) {
						Log.d(TAG, "Drop loadString task ! no listener");
						return;
					}

					// A slot that is already filled is not loaded again.
					if ((index == leftIndex) && (leftString != null))
						return;
					if ((index == centerIndex) && (centerString != null))
						return;
					if ((index == rightIndex) && (rightString != null))
						return;
					//check index here, if index is out of range
					if (Math.abs(index - centerIndex) > 1) {
						Log.d(TAG, "Drop loadString task ! index out of cache range");
						return;
					}

					final long _start = System.currentTimeMillis();
					Log.d(TAG, "Loading data in background");
					final String s = currentListener.loadStringForIndex(index);
					// The result is stored only in the slot whose index still matches, so a shift
					// during loading does not put it in the wrong place; the lock keeps the check and
					// the store together against a shift on the UI thread.
					synchronized (StringCache.this) {
						if (leftIndex == index)
							leftString = s;
						if (centerIndex == index)
							centerString = s;
						if (rightIndex == index)
							rightString = s;
					}

					final long _finish = System.currentTimeMillis();
					Log.d(TAG, TextHelper.startBuilder("Data loaded in ")
							.append(_finish - _start).append("ms").toString());
					//send notification on UI thread
					final Handler currentHandlerUI = handlerUI;
					if (currentHandlerUI != null) {
						currentHandlerUI.post(new Runnable() {
							@Override
							public void run() {
								Log.d(TAG, "Reader notified of data load");
								if (listener != null)
									listener.stringHasLoaded(index, s);
							}
						});
					}
					// Null results are remembered so balanceCache does not retry that index
					// forever.
					if (s == null)
						nullContents.add(index);

					// balanceCache is posted on UI thread
					if (currentHandlerUI != null) {
						currentHandlerUI.post(balanceTask);
					}
				}
			});
		}
	}

	/**
	 * Runs on the UI thread; requests every empty slot not marked as null content.
	 */
	public void balanceCache() {
		Log.d(TAG, "Should balance load after a string was inserted");
		if (leftString == null) {
			Log.d(TAG, TextHelper.startBuilder("Balance: should load index: ")
					.append(leftIndex).toString());
			if (!nullContents.contains(leftIndex)) {
				loadString(leftIndex);
			}
		}
		if (centerString == null) {
			Log.d(TAG, TextHelper.startBuilder("Balance: should load index: ")
					.append(centerIndex).toString());
			if (!nullContents.contains(centerIndex)) {
				loadString(centerIndex);
			}
		}
		if (rightString == null) {
			Log.d(TAG, TextHelper.startBuilder("Balance: should load index: ")
					.append(rightIndex).toString());
			if (!nullContents.contains(rightIndex)) {
				loadString(rightIndex);
			}
		}
	}

	public void destroy() {
		if (backgroundThread != null) {
			backgroundThread.quit();
		}

		handlerBackground = null;
		handlerUI = null;
		leftString = null;
		centerString = null;
		rightString = null;
		listener = null;

		Log.d(TAG, "Destroyed !");
	}

	public synchronized String getStringForIndex(int index) {
		Log.d(TAG, "Get string for index: " + index);
		if (leftIndex == index) {
			// cache hit - move mid to right, left to mid
			Log.d(TAG, "Get string for index: " + index + " LEFT CACHE");

			// Index 0 has no left neighbour, so the window does not shift below 0 and left is
			// returned as is.
			if (index != 0) {
				rightIndex = centerIndex;
				rightString = centerString;
				centerIndex = leftIndex;
				centerString = leftString;
				leftIndex = centerIndex - 1;
				leftString = null;
				handlerUI.post(balanceTask);
				return centerString;
			} else {
				return leftString;
			}
		} else if (centerIndex == index) {
			// cache hit - mid in cache, right and left may be fetched
			Log.d(TAG, "Get string for index: " + index + " CENTER CACHE");
			handlerUI.post(balanceTask);
			return centerString;
		} else if (rightIndex == index) {
			// cache hit - move mid to left, right to mid
			Log.d(TAG, "Get string for index: " + index + " RIGHT CACHE");
			leftIndex = centerIndex;
			leftString = centerString;
			centerIndex = rightIndex;
			centerString = rightString;
			rightIndex = centerIndex + 1;
			rightString = null;
			handlerUI.post(balanceTask);
			return centerString;
		} else {
			// cache totally not hit, reset cache, refill

			Log.d(TAG, "Get string for index: " + index + " NO CACHE - loading");
			leftString = null;
			centerString = null;
			rightString = null;

			// On a miss the window is recentred on the requested index (starting at 0 for index 0)
			// and null is returned; the listener is told when the string arrives.
			leftIndex = Math.max(index - 1, 0);
			centerIndex = leftIndex + 1;
			rightIndex = leftIndex + 2;
			loadString(index);
			handlerUI.post(balanceTask);
		}
		Log.d(TAG, "Return: null");
		return null;
	}

	public synchronized void init(int index) {
		// Does nothing once the left slot holds a string, so a repeated call keeps the cache.
		if (leftString != null)
			return;
		Log.d(TAG, "Init for index: " + index);
		if (index > 0) {
			leftIndex = index - 1;
			centerIndex = index;
			rightIndex = index + 1;
			loadString(centerIndex);
			loadString(leftIndex);
			loadString(rightIndex);
		} else {
			// At position 0 the window is 0, 1, 2 so no negative index is requested.
			leftIndex = 0;
			centerIndex = 1;
			rightIndex = 2;
			loadString(leftIndex);
			loadString(centerIndex);
			loadString(rightIndex);
		}
	}

	public void setListener(StringCacheListener listener) {
		this.listener = listener;
	}

	public interface StringCacheListener {
		String loadStringForIndex(int index);

		void stringHasLoaded(int index, String string);
	}
}
