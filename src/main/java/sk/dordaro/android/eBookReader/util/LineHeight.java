/*
 * Keeps the reader's line-height choice as an index into a fixed table of multipliers, stored in
 * private shared preferences under one key. increase and decrease move that index by one within
 * the table's bounds and report whether it moved, and getLineHeight maps the stored index back to
 * its multiplier.
 */
package sk.dordaro.android.eBookReader.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class LineHeight {

    public static final String TAG = LineHeight.class.getSimpleName();

    public static final String LINE_HEIGHT = "LINE_HEIGHT";

    public static final String INDEX = "HEIGHT_INDEX";

    /**
     * Ascending multipliers; a stored index must stay between 0 and 8, because getLineHeight reads
     * this array without a bounds check.
     */
    public static final float[] LineHeightValues = {1.0F, 1.2F, 1.5F, 1.8F, 2.1F, 2.4F, 2.7F, 3.0F, 3.3F};

    /**
     * With nothing stored, index 1 is used, which gives a multiplier of 1.2.
     */
    public static final int defaultIndex = 1;


    public static void saveLineHeightIndex(Context context, int newIndex) {
        SharedPreferences settings = context.getSharedPreferences(LINE_HEIGHT, Context.MODE_PRIVATE);
        // apply writes to disk in the background, but the preferences object already holds the new
        // value, so an immediate getLineHeight sees it.
        settings.edit().putInt(INDEX, newIndex).apply();
    }

    public static boolean increase(Context context) {
        Log.w(TAG, "increase");

        SharedPreferences userPrefs = context.getSharedPreferences(LINE_HEIGHT, Context.MODE_PRIVATE);
        int newIndexCandidate = userPrefs.getInt(INDEX, defaultIndex) + 1;
        // At index 8 the candidate is 9, so nothing is saved and false is returned.
        if (newIndexCandidate < LineHeightValues.length) {
            saveLineHeightIndex(context, newIndexCandidate);

            return true;
        }

        return false;
    }

    public static boolean decrease(Context context) {
        Log.w(TAG, "decrease");

        SharedPreferences userPrefs = context.getSharedPreferences(LINE_HEIGHT, Context.MODE_PRIVATE);
        int newIndexCandidate = userPrefs.getInt(INDEX, defaultIndex) - 1;
        if (newIndexCandidate >= 0) {
            saveLineHeightIndex(context, newIndexCandidate);

            return true;
        }

        return false;
    }

    /**
     * Get current line height chosen by the user.
     */
    public static float getLineHeight(Context context) {
        SharedPreferences userPrefs = context.getSharedPreferences(LINE_HEIGHT, Context.MODE_PRIVATE);
        int index = userPrefs.getInt(INDEX, defaultIndex);
        return LineHeightValues[index];
    }
}
