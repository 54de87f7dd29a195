package sk.dordaro.android.eBookReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Row layout of a library list that shows whether its book is checked while the list is being
 * edited: the check is the layout's activated state, which its children and state drawables
 * follow.
 */
public class ListStateLayout extends LinearLayout {

    public ListStateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCheck(boolean checked) {
        setActivated(checked);
    }
}
