package sk.dordaro.android.eBookReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * List of linked accounts inside the scrolling settings screen; it takes the height of all its
 * rows, so it never scrolls by itself.
 */
public class LinkedAccountsListView extends ListView {

    public LinkedAccountsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called when the adapter's accounts have changed: refreshes the rows and sets the list's
     * height to the sum of their heights and dividers.
     */
    public void handleAdapterItems() {
        ListAdapter adapter = getAdapter();
        if (adapter == null) return;
        if (adapter instanceof BaseAdapter) ((BaseAdapter) adapter).notifyDataSetChanged();

        int widthSpec = MeasureSpec.makeMeasureSpec(Math.max(getWidth(), 0), getWidth() > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED);
        int height = getPaddingTop() + getPaddingBottom();
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, this);
            if (item == null) continue;
            item.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight();
        }
        height += getDividerHeight() * Math.max(adapter.getCount() - 1, 0);

        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.height = height;
            setLayoutParams(params);
        }
    }
}
