/*
 * Rescales a button's text when it is built, using a reference size taken once from the first
 * instance in the process and a divisor of 15, or 20 on large and extra-large screens.
 */
package sk.dordaro.android.eBookReader.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class SpinnerButton extends AppCompatButton {

    /**
     * These are static, so all instances share one reference size and one scaling factor.
     */
    public static float ACTUAL_KOEFICIENT = 1.0f;
    public static float ACTUAL_SIZE = 0; //zisti ides rozmer textu button neprispoosobeneho na konfiguraciu
    public static boolean set = false;

    public SpinnerButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        adjustTextSize(context);
    }

    public SpinnerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        adjustTextSize(context);
    }

    public SpinnerButton(Context context) {
        super(context);
        adjustTextSize(context);
    }

    public void adjustTextSize(Context context){
        // getTextSize returns pixels, and the size captured here is never updated after the first
        // button.
        if(!set){
            set = true;
            ACTUAL_SIZE = getTextSize();
        }

        float coef = 15.0f;
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE ||
                (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            coef = 20.0f;
        }

        // setTextSize(float) takes sp. For example, with a reference size of 30 px and a divisor
        // of 15, k is 2, so a 30 px button becomes 15 sp. With a factor of 1, the first button
        // always ends up at the divisor in sp.
        float k = ACTUAL_SIZE / coef;

        setTextSize(getTextSize() / (ACTUAL_KOEFICIENT * k));
    }
}
