/*
 * Stores the reader's settings and small bits of state in one private SharedPreferences file,
 * through static getters and setters that each map one value to a fixed key. Enum settings are
 * saved as their ordinal and rebuilt by indexing values(). Some keys get a genre id or the current
 * user id appended, and the e-shop URL set is kept as one comma-joined string. The generic get/put
 * helpers do the actual file access for most typed accessors, while the e-shop and cache-time
 * methods open the file themselves. Every write is committed synchronously on the calling thread.
 */
package sk.dordaro.android.eBookReader.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Set;

import sk.dordaro.android.eBookReader.activity.EBooksActivity;
import sk.dordaro.android.eBookReader.activity.MainAbstractActivity;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.fragment.AbstractLibraryViewFragment;
import sk.dordaro.android.eBookReader.fragment.dialog.IDialogViewMethodListener;

import unnamed.TextHelper;

public class SharedPreferencesManager {
	/**
	 * Name of the single preferences file; every method here opens it with MODE_PRIVATE, so all
	 * keys below share one namespace.
	 */
	public static final String SHARED_PREFS_GLOBAL_NAME = "SHARED_PREFS_WOOKY_SUPER_READER";

	/**
	 * The stored key is the string value, not the constant name: changing a value leaves settings
	 * already saved under the old key unread.
	 */
	public static final String SHARED_PREF_SHOW_AFTER_START = "SHARED_PREF_SHOW_AFTER_START";
	public static final String SHARED_PREF_LAST_TIME_RATE_ME_SHOWED = "SHARED_PREF_LAST_TIME_RATE_ME_SHOWED";
	public static final String SHARED_PREF_LANDSCAPE_WEBVIEW_WIDTH = "SHARED_PREF_LANDSCAPE_WEBVIEW_WIDTH";
	public static final String SHARED_PREF_PORTRAIT_WEBVIEW_WIDTH = "SHARED_PREF_PORTRAIT_WEBVIEW_WIDTH";
	public static final String SHARED_PREF_ESHOP_ALL_URLS = "SHARED_PREF_ESHOP_ALL_URLS";
	public static final String SHARED_PREF_CACHE_UPDATETIME = "SHARED_PREF_CACHE_UPDATETIME";
	public static final String SHARED_PREF_LIST_VIEW_SHOW_AS = "SHARED_PREF_LIST_VIEW_SHOW_AS_";
	public static final String SHARED_PREF_LIST_VIEW_ORDER_BY = "SHARED_PREF_LIST_VIEW_ORDER_BY_";
	public static final String SHARED_PREF_EBOOKS_LIST_VIEW_SHOW_AS
			= "SHARED_PREF_EBOOKS_LIST_VIEW_SHOW_AS";
	public static final String SHARED_PREF_EBOOKS_LIST_VIEW_ORDER_BY
			= "SHARED_PREF_EBOOKS_LIST_VIEW_ORDER_BY";
	public static final String SHARED_PREF_EMAGAZINES_LIST_VIEW_SHOW_AS
			= "SHARED_PREF_EMAGAZINES_LIST_VIEW_SHOW_AS";
	public static final String SHARED_PREF_EMAGAZINES_LIST_VIEW_ORDER_BY
			= "SHARED_PREF_EMAGAZINES_LIST_VIEW_ORDER_BY";
	/**
	 * Its stored string differs from the constant name; saved positions live under that string, so
	 * keep it as is.
	 */
	public static final String SHARED_PREF_APP_LAST_POSITION = "SHARED_PREF_LAST_POSITION";
	public static final String SHARED_PREF_SHOULD_LOAD_LAST_OPENED_BOOK = "SHARED_PREF_SHOULD_LOAD_LAST_OPENED_BOOK";
	public static final String SHARED_PREF_SHOW_HELP_TIPS = "SHARED_PREF_SHOW_HELP_TIPS";
	public static final String SHARED_PREF_SOUND_VOLUME_PAGING = "SHARED_PREF_SOUND_VOLUME_PAGING";
	public static final String SHARED_PREF_SOUND_PAGETURN = "SHARED_PREF_SOUND_PAGETURN";
	public static final String SHARED_PREF_SHOW_RATE_ME_DIALOG = "SHARED_PREF_SHOW_RATE_ME_DIALOG";
	public static final String SHARED_PREF_AUTO_DOWNLOAD_CONTENT = "SHARED_PREF_AUTO_DOWNLOAD_CONTENT";
	public static final String SHARED_PREF_DOWNLOAD_WIFI_ONLY = "SHARED_PREF_DOWNLOAD_WIFI_ONLY";
	public static final String SHARED_PREF_HW_ACCELERATION = "SHARED_PREF_HW_ACCELERATION";
	public static final String SHARED_PREF_NAVIGATION_BAR_HIDE = "SHARED_PREF_NAVIGATION_BAR_HIDE";
	public static final String SHARED_PREF_AUDIOBOOKS_STORAGE_TARGET_DIR
			= "SHARED_PREF_AUDIOBOOKS_STORAGE_TARGET_DIR";

	/**
	 * Threshold for shouldUpdateCache: 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	public static long DAY_IN_MILISECONDS = 86400000;

	/**
	 * Saves the ordinal, so reordering or inserting ShowAfterStart constants changes what already
	 * stored values mean.
	 */
	public static void saveShowAfterStart(EBooksActivity.ShowAfterStart showAfterStart, Context context) {
		putInteger(context, SHARED_PREF_SHOW_AFTER_START, showAfterStart.ordinal());
	}

	/**
	 * Default 1 picks the second constant when nothing is saved, but a null context makes
	 * getInteger return 0 and so the first constant; a stored number past the end of values()
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static EBooksActivity.ShowAfterStart getShowAfterStart(Context context) {
		return EBooksActivity.ShowAfterStart.values()[getInteger(context, SHARED_PREF_SHOW_AFTER_START, 1)];
	}

	/**
	 * The key is built from the e-books view prefix and genreId through TextHelper.concatStrings,
	 * giving each genre list its own view type.
	 */
	public static void saveViewType(IDialogViewMethodListener.ViewType viewType, Context context, String genreId) {
		putInteger(context, TextHelper.concatStrings(SHARED_PREF_EBOOKS_LIST_VIEW_SHOW_AS, genreId), viewType.ordinal());
	}

	/**
	 * Reads the key formed as prefix + genreId; with nothing saved the default 0 yields the first
	 * ViewType.
	 */
	public static IDialogViewMethodListener.ViewType getViewType(Context context, String genreId) {
		return IDialogViewMethodListener.ViewType.values()[getInteger(context,
				SHARED_PREF_EBOOKS_LIST_VIEW_SHOW_AS + genreId, 0)];
	}

	/**
	 * Sort order is kept per genre by ordinal, under the e-books order-by prefix plus genreId.
	 */
	public static void saveOrder(AbstractLibraryViewFragment.ListOrder sortListOrder, Context context, String genreId) {
		putInteger(context, TextHelper.concatStrings(SHARED_PREF_EBOOKS_LIST_VIEW_ORDER_BY, genreId),
				sortListOrder.ordinal());
	}

	/**
	 * Default 0 yields the first ListOrder constant when the genre has no saved order.
	 */
	public static AbstractLibraryViewFragment.ListOrder getOrder(Context context, String genreId) {
		return AbstractLibraryViewFragment.ListOrder.values()[getInteger(context, SHARED_PREF_EBOOKS_LIST_VIEW_ORDER_BY + genreId, 0)];
	}

	public static void setShouldLoadLastOpenedBook(boolean shouldLoadLastOpenedBook, Context context) {
		putBoolean(context, SHARED_PREF_SHOULD_LOAD_LAST_OPENED_BOOK, shouldLoadLastOpenedBook);
	}

	public static boolean shouldLoadLastOpenedBook(Context context) {
		return getBoolean(context, SHARED_PREF_SHOULD_LOAD_LAST_OPENED_BOOK, false);
	}

	/**
	 * Default 1 selects the second MainMenuSelector; the null-context and ordinal rules of
	 * getShowAfterStart apply here too.
	 */
	public static MainAbstractActivity.MainMenuSelector getAppLastPosition(Context context) {
		return MainAbstractActivity.MainMenuSelector.values()[getInteger(context, SHARED_PREF_APP_LAST_POSITION, 1)];
	}

	public static void saveAppLastPosition(MainAbstractActivity.MainMenuSelector appLastPosition, Context context) {
		putInteger(context, SHARED_PREF_APP_LAST_POSITION, appLastPosition.ordinal());
	}

	/**
	 * The key ends with the user id Reader reports at call time, so each user keeps a separate
	 * flag.
	 */
	public static void setShouldRateMeDialogShow(Context context, boolean show) {
		putBoolean(context, TextHelper.startBuilder(SHARED_PREF_SHOW_RATE_ME_DIALOG)
				.append(Reader.getInstance().getUserId()).toString(), show);
	}

	/**
	 * Defaults to true, so a user with no saved flag gets true; a null context still yields false
	 * through getBoolean.
	 */
	public static boolean getShouldRateMeDialogShow(Context context) {
		return getBoolean(context, TextHelper.startBuilder(SHARED_PREF_SHOW_RATE_ME_DIALOG).append(Reader.getInstance().
				getUserId()).toString(), true);
	}

	public static boolean showHelpTips(Context context) {
		return getBoolean(context, SHARED_PREF_SHOW_HELP_TIPS, false);
	}

	public static void saveShowHelpTips(Context context, boolean showHelpTips) {
		putBoolean(context, SHARED_PREF_SHOW_HELP_TIPS, showHelpTips);
	}

	public static void saveVolumePaging(Context context, boolean volumePaging) {
		putBoolean(context, SHARED_PREF_SOUND_VOLUME_PAGING, volumePaging);
	}

	public static boolean volumePaging(Context context) {
		// Defaults to true when never saved.
		return getBoolean(context, SHARED_PREF_SOUND_VOLUME_PAGING, true);
	}

	public static void saveSoundPageTurn(Context context, boolean pageturn) {
		putBoolean(context, SHARED_PREF_SOUND_PAGETURN, pageturn);
	}

	public static boolean soundPageTurn(Context context) {
		return getBoolean(context, SHARED_PREF_SOUND_PAGETURN, true);
	}

	/**
	 * Per-user timestamp read from the same key form as the setter; 0 when never saved or when the
	 * context is null.
	 */
	public static long getLastTimeRateMeShowed(Context context) {
		return getLong(context, TextHelper.startBuilder(SHARED_PREF_LAST_TIME_RATE_ME_SHOWED)
				.append(Reader.getInstance().getUserId()).toString(), 0);
	}

	public static void setLastTimeRateMeShowed(Context context, long value) {
		putLong(context, TextHelper.startBuilder(SHARED_PREF_LAST_TIME_RATE_ME_SHOWED).append(Reader.getInstance().getUserId()).
				toString(), value);
	}

	/**
	 * 0 when no width has been saved.
	 */
	public static int getWebViewLandscapeWidth(Context context) {
		return getInteger(context, SHARED_PREF_LANDSCAPE_WEBVIEW_WIDTH, 0);
	}

	public static void setWebViewLandscapeWidth(Context context, int value) {
		putInteger(context, SHARED_PREF_LANDSCAPE_WEBVIEW_WIDTH, value);
	}

	public static int getWebViewPortraitWidth(Context context) {
		return getInteger(context, SHARED_PREF_PORTRAIT_WEBVIEW_WIDTH, 0);
	}

	public static void setWebViewPortraitWidth(Context context, int value) {
		putInteger(context, SHARED_PREF_PORTRAIT_WEBVIEW_WIDTH, value);
	}

	/**
	 * Rebuilds the set from the comma-joined string written by setEshopUrls; a missing key gives
	 * an empty set.
	 */
	public static Set<String> getEshopUrls(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_GLOBAL_NAME, Context.MODE_PRIVATE);
		String list = prefs.getString(SHARED_PREF_ESHOP_ALL_URLS, null);
		if (list == null)
			return new LinkedHashSet<>();
		else {
			// Splitting on every comma means a URL that itself contains a comma comes back as
			// separate entries.
			String[] stringArray = TextUtils.split(list, ",");
			// LinkedHashSet keeps the saved order and drops repeats, e.g. "a,b,a" gives [a, b].
			Set<String> buffer = new LinkedHashSet<>();
			for (String value : stringArray) {
				buffer.add(value);
			}
			return buffer;
		}
	}

	/**
	 * Joins the set with commas in its iteration order; a null or empty set stores null, which
	 * SharedPreferences treats as removing the key, so getEshopUrls then returns an empty set.
	 */
	public static void setEshopUrls(Context context, Set<String> urls) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_GLOBAL_NAME, Context.MODE_PRIVATE);
		String list = null;
		if (urls != null && urls.size() > 0)
			list = TextUtils.join(",", urls);
		prefs.edit().putString(SHARED_PREF_ESHOP_ALL_URLS, list).commit();

	}

	/**
	 * True once more than one day has passed since setCacheUpdated. With no stored time the
	 * default 0 makes the gap the whole epoch time, so the first check is true. Example: saved
	 * 1,000,000 and now 87,400,001 gives 86,400,001 > 86,400,000, true; exactly one day gives
	 * false, as does a clock set before the saved time.
	 */
	public static boolean shouldUpdateCache(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_GLOBAL_NAME, Context.MODE_PRIVATE);
		long lastUpdate = prefs.getLong(SHARED_PREF_CACHE_UPDATETIME, 0);
		long nowMili = Calendar.getInstance().getTimeInMillis();
		return nowMili - lastUpdate > DAY_IN_MILISECONDS;
	}

	/**
	 * Records the current time, starting the next one-day interval checked by shouldUpdateCache.
	 */
	public static void setCacheUpdated(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_GLOBAL_NAME, Context.MODE_PRIVATE);
		prefs.edit().putLong(SHARED_PREF_CACHE_UPDATETIME, Calendar.getInstance().getTimeInMillis()).commit();
	}

	/**
	 * A null context returns false whatever defaultValue is, so getters with a true default still
	 * give false then.
	 */
	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		if (context == null) {
			return false;
		}

		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_GLOBAL_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(key, defaultValue);
	}

	/**
	 * Returns 0 rather than defaultValue for a null context; for the enum getters that means the
	 * first constant.
	 */
	public static int getInteger(Context context, String key, int defaultValue) {
		if (context == null) {
			return 0;
		}

		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_GLOBAL_NAME, Context.MODE_PRIVATE);
		return prefs.getInt(key, defaultValue);
	}

	/**
	 * Returns 0 rather than defaultValue for a null context.
	 */
	public static long getLong(Context context, String key, long defaultValue) {
		if (context == null) {
			return 0;
		}

		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_GLOBAL_NAME, Context.MODE_PRIVATE);
		return prefs.getLong(key, defaultValue);
	}

	/**
	 * With a null context nothing is saved. commit() writes synchronously and its success result
	 * is ignored; the other put helpers behave the same way.
	 */
	public static void putBoolean(Context context, String key, boolean value) {
		if (context == null) {
			return;
		}

		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_GLOBAL_NAME, Context.MODE_PRIVATE);
		prefs.edit().putBoolean(key, value).commit();
	}

	public static void putInteger(Context context, String key, int value) {
		if (context == null) {
			return;
		}

		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_GLOBAL_NAME, Context.MODE_PRIVATE);
		prefs.edit().putInt(key, value).commit();
	}

	public static void putLong(Context context, String key, long value) {
		if (context == null) {
			return;
		}

		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_GLOBAL_NAME, Context.MODE_PRIVATE);
		prefs.edit().putLong(key, value).commit();
	}

	public static void saveAutoDownloadContent(Context context, boolean autoDownloadcontent) {
		putBoolean(context, SHARED_PREF_AUTO_DOWNLOAD_CONTENT, autoDownloadcontent);
	}

	public static void saveDownloadWifiOnly(Context context, boolean downloadWifiOnly) {
		putBoolean(context, SHARED_PREF_DOWNLOAD_WIFI_ONLY, downloadWifiOnly);
	}

	public static boolean downloadWifiOnly(Context context) {
		return getBoolean(context, SHARED_PREF_DOWNLOAD_WIFI_ONLY, false);
	}

	public static boolean autoDownloadContent(Context context) {
		return getBoolean(context, SHARED_PREF_AUTO_DOWNLOAD_CONTENT, false);
	}

	/**
	 * Default is NONE's ordinal, 0; since the value is stored as an ordinal, the order NONE, SW,
	 * HW must stay fixed.
	 */
	public static Hw getHwAcceleration(Context context) {
		return Hw.values()[getInteger(context, SHARED_PREF_HW_ACCELERATION, Hw.NONE.ordinal())];
	}

	public static void setHwAcceleration(Context context, Hw hwAcceleration) {
		putInteger(context, SHARED_PREF_HW_ACCELERATION, hwAcceleration.ordinal());
	}

	public static void putString(Context context, String key, String value) {
		if (context == null) {
			return;
		}

		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_GLOBAL_NAME, Context.MODE_PRIVATE);
		prefs.edit().putString(key, value).commit();

	}

	/**
	 * A null context returns the empty string, not defaultValue, so getAudiobooksStorageTargetDir
	 * gives null when unset but an empty string without a context.
	 */
	public static String getString(Context context, String key, String defaultValue) {
		if (context == null) {
			return "";
		}

		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_GLOBAL_NAME, Context.MODE_PRIVATE);
		return prefs.getString(key, defaultValue);
	}

	public static void saveNavigationBarHide(Context context, boolean navigationBarHide) {
		putBoolean(context, SHARED_PREF_NAVIGATION_BAR_HIDE, navigationBarHide);
	}

	public static boolean navigationBarHide(Context context) {
		return false;
	}

	public static String getAudiobooksStorageTargetDir(Context context) {
		return getString(context, SHARED_PREF_AUDIOBOOKS_STORAGE_TARGET_DIR, null);
	}

	public static void setAudiobooksStorageTargetDir(Context context, String targetDir) {
		putString(context, SHARED_PREF_AUDIOBOOKS_STORAGE_TARGET_DIR, targetDir);
	}

	/**
	 * Persisted by ordinal under SHARED_PREF_HW_ACCELERATION.
	 */
	public enum Hw {NONE, SW, HW}
}
