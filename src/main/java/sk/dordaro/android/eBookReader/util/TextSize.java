package sk.dordaro.android.eBookReader.util;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;

import sk.dordaro.android.eBookReader.view.ReaderWebViewInterface;

/**
 * A font size step of the e-book reader. The stored index is the ordinal of
 * WebSettings.TextSize (older settings files kept that enum), and each index has a zoom percent.
 */
public class TextSize {

	/**
	 * Zoom percent per index, the same as WebSettings.TextSize SMALLEST to LARGEST.
	 */
	public static final int[] VALUES = {50, 75, 100, 150, 200};

	private int index;

	public TextSize(int index) {
		this.index = index;
	}

	/**
	 * Starts from the step closest to the view's current zoom.
	 */
	public static TextSize initTextSize(ReaderWebViewInterface webView) {
		int zoom = webView.getTextZoom();
		int best = 0;
		for (int i = 1; i < VALUES.length; i++) {
			if (Math.abs(VALUES[i] - zoom) < Math.abs(VALUES[best] - zoom)) {
				best = i;
			}
		}
		return new TextSize(best);
	}

	/**
	 * Zoom percent for the index, -1 for an index without a step.
	 */
	public static int getValueForIndex(int index) {
		return index >= 0 && index < VALUES.length ? VALUES[index] : -1;
	}

	/**
	 * The WebSettings.TextSize for the index, null for an index without a step.
	 */
	public static WebSettings.TextSize getTextSizeValueForIndex(int index) {
		WebSettings.TextSize[] sizes = WebSettings.TextSize.values();
		return index >= 0 && index < sizes.length ? sizes[index] : null;
	}

	/**
	 * One step up; the largest step only on large screens or high densities. False when at the limit.
	 */
	public boolean increase(int screenLayout, int densityDpi) {
		int max = (screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE || densityDpi >= DisplayMetrics.DENSITY_XHIGH)
				? VALUES.length - 1 : VALUES.length - 2;
		if (index >= max) {
			return false;
		}
		index++;
		return true;
	}

	/**
	 * One step down; false when already at the smallest step.
	 */
	public boolean decrease() {
		if (index <= 0) {
			return false;
		}
		index--;
		return true;
	}

	public int getCurrentTextSizeInt() {
		return getValueForIndex(index);
	}

	public int getCurrentValueIndex() {
		return index;
	}
}
