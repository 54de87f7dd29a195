/*
 * Shows the first-run walkthrough as swipeable pages in a ViewPager with a circle page indicator,
 * and records in shared preferences that it has been shown. The pager uses MyAdapterHoneycomb:
 * eleven pages, ten item pages followed by a final continue page. Item fragments get this activity
 * as their IWalkthroughSkipable, and skipping jumps straight to the last page.
 */
package sk.dordaro.android.eBookReader.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.fragment.WalkThroughContinueFragment;
import sk.dordaro.android.eBookReader.fragment.WalkThroughItemFragment;
import sk.dordaro.android.eBookReader.view.CirclePageIndicator;

public class WalkThroughActivity extends FragmentActivity implements IWalkthroughSkipable{

	
	public ViewPager viewPager;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.walkthrough_activity);
    	viewPager=(ViewPager) findViewById(R.id.ViewPager_walkthrough_pager);
    	viewPager.setAdapter(getFragmentAdapter());
    	// Keeps up to three pages on each side of the current one alive, so nearby fragments are
    	// not destroyed while swiping.
    	viewPager.setOffscreenPageLimit(3);
    	CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.CirclePageIndicator_walkthrough);
		indicator.setViewPager(viewPager);
		
		// Remember that the walkthrough has been shown
		SharedPreferences prefs = getSharedPreferences(
				    getApplicationContext().getPackageName() + ".BookList", Context.MODE_PRIVATE);
				// The flag is written on every creation, into the preference file named after the
				// package plus ".BookList"; commit writes it synchronously.
				Editor editor = prefs.edit();
				editor.putBoolean("walkthrough_shown", true);
				editor.commit();
    	
    }
	
	public static class MyAdapterSupport extends FragmentPagerAdapter{

		public final IWalkthroughSkipable walkthrough;
		
		public MyAdapterSupport(FragmentManager fm,IWalkthroughSkipable walkthrough) {
			super(fm);
			this.walkthrough=walkthrough;
		}

		@Override
		public Fragment getItem(int position) {
			// Ten pages in total: positions 0 to 8 are item pages and position 9 is the continue
			// page.
			if(position < 9 )
					return WalkThroughItemFragment.createFragment(position, walkthrough);
			return WalkThroughContinueFragment.createFragment();
		}

		@Override
		public int getCount() {
			return 10;
		}
		
	}
	
	public static class MyAdapterHoneycomb extends FragmentPagerAdapter{
		
		public final IWalkthroughSkipable walkthrough;

		public MyAdapterHoneycomb(FragmentManager fm,IWalkthroughSkipable walkthrough) {
			super(fm);
			this.walkthrough=walkthrough;
		}

		@Override
		public Fragment getItem(int position) {
			// Positions 0 to 9 are item pages; position 10, the last of getCount's 11, is the
			// continue page.
			if(position<10)
				return WalkThroughItemFragment.createFragment(position, walkthrough);
			return WalkThroughContinueFragment.createFragment();
			
			
		}

		@Override
		public int getCount() {
			return 11;
		}
		
	}
	
	/**
	 * Returns the eleven-page MyAdapterHoneycomb on every SDK version.
	 */
	private FragmentPagerAdapter getFragmentAdapter(){
		
		int version = Build.VERSION.SDK_INT;
		return new MyAdapterHoneycomb(getSupportFragmentManager(), this);
			
	}

	@Override
	public void skipWalkthrught() {
		// getCount() - 1 is the continue page, index 10 with the eleven-page adapter.
		viewPager.setCurrentItem(viewPager.getAdapter().getCount()-1);
	}
	
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	public static class WalkthroughViewPager extends ViewPager {
		public WalkthroughViewPager(Context context, AttributeSet attrs) {
			super(context, attrs);
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.WalkthroughPager);
			// The values read here are not used.
			int leftFadePaddingDp = a.getDimensionPixelSize(R.styleable.WalkthroughPager_fadePaddingLeft, 0);
			int rightFadePaddingDp = a.getDimensionPixelSize(R.styleable.WalkthroughPager_fadePaddingRight, 0);
			int topFadePaddingDp = a.getDimensionPixelSize(R.styleable.WalkthroughPager_fadePaddingTop, 0);
			int bottomFadePaddingDp = a.getDimensionPixelSize(R.styleable.WalkthroughPager_fadePaddingBottom, 0);
			
			a.recycle();


		}
		/**
		 * Strength 0 removes the left fading edge on the first page; every other page shows it at
		 * full strength.
		 */
		@Override
	    public float getLeftFadingEdgeStrength() {
	        return ( getCurrentItem() == 0 ) ? 0f : 1f;
	    }
	    
	    @Override
	    public float getRightFadingEdgeStrength() {       
	        // Compares against the adapter count, so the right edge fades everywhere except on
	        // the last page.
	        return ( getAdapter() != null && getCurrentItem() == ( getAdapter().getCount() - 1 ) ) ? 0f : 1f;
	    }

		
	}

}
