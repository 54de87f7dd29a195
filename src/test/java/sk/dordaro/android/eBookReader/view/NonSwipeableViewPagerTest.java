/*
 * Checks that NonSwipeableViewPager ignores a finger swipe while paging is off and turns the page
 * when paging is on. It builds a real pager with three pages inside a Robolectric activity, then
 * sends the same left swipe in both states.
 */
package sk.dordaro.android.eBookReader.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NonSwipeableViewPagerTest {

	/**
	 * Each page is a bare View that serves as its own key. The pager is sized to 480×800, so a
	 * swipe has a page width to be measured against.
	 */
	private static NonSwipeableViewPager pagerOfThreePages() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NonSwipeableViewPager pager = new NonSwipeableViewPager(activity, null);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return 3;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = new View(container.getContext());
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// the pager lays out its pages only while it is in a window
		activity.setContentView(pager);
		// Exact specs give the pager a fixed width of 480, which the swipe's distance is set
		// against.
		pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		pager.layout(0, 0, 480, 800);
		return pager;
	}

	// a finger drawn from right to left over most of the page
	private static void swipeLeft(NonSwipeableViewPager pager) {
		long down = SystemClock.uptimeMillis();
		// The finger moves from x 400 to x 60, which is 340 px, more than two thirds of the 480
		// width. The first event is DOWN, the last is UP and the rest are MOVE, each 20 ms apart.
		float[] xs = {400, 350, 250, 150, 60};
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(down, down + i * 20, action, xs[i], 400, 0);
			pager.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	@Test
	public void swipingTurnsThePageOnlyWhilePagingIsOn() {
		NonSwipeableViewPager pager = pagerOfThreePages();

		pager.setPagingEnabled(false);
		swipeLeft(pager);
		assertEquals(0, pager.getCurrentItem());

		// The same swipe is repeated, so only the flag differs between the two checks, and the
		// page moves from 0 to 1.
		pager.setPagingEnabled(true);
		swipeLeft(pager);
		assertEquals(1, pager.getCurrentItem());
	}
}
