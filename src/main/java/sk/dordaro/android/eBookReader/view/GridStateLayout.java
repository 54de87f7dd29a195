package sk.dordaro.android.eBookReader.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Item layout of a library grid; it shows the check the same way as a list row.
 */
public class GridStateLayout extends ListStateLayout {

    public GridStateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
