/*
 * Builds one walkthrough page, choosing its image, title and text from the position stored in the
 * arguments (0 to 9). Any other position leaves the layout as inflated. A skip button on every
 * page calls the IWalkthroughSkipable listener. The listener is either passed to the factory or,
 * if absent, taken from the host context in onAttach. WalkthroughItemLayout caps its measured
 * width and height by sizes read from BoundedView attributes.
 */
package sk.dordaro.android.eBookReader.fragment;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.activity.IWalkthroughSkipable;

public class WalkThroughItemFragment extends Fragment {
	
	public static final String ARGS_POSITION = "arg_position";
	/**
	 * Skip listener; null until set by the factory or by onAttach, and not kept across fragment
	 * recreation.
	 */
	public IWalkthroughSkipable mWTSkipable;
	
	/**
	 * The listener lives in a field, not in the arguments, so a fragment recreated by the system
	 * takes it from its host in onAttach; skipping without one only logs to Crashlytics.
	 */
	public static WalkThroughItemFragment createFragment(int position, IWalkthroughSkipable listener) {
		WalkThroughItemFragment f = new WalkThroughItemFragment();
		f.setSkipWalkthroughListener(listener);
		
		Bundle args = new Bundle();
		args.putInt(WalkThroughItemFragment.ARGS_POSITION, position);
		f.setArguments(args);
		return f;
	}
	
	private void setSkipWalkthroughListener(IWalkthroughSkipable listener)
	{
		mWTSkipable = listener;
	}

	@Override public void onAttach(Context context) {
		super.onAttach(context);
		// A listener given to the factory takes priority; the host is used only when none is set
		// and it implements the interface.
		if (mWTSkipable == null && context instanceof IWalkthroughSkipable) {
			mWTSkipable = (IWalkthroughSkipable) context;
		}
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		View view = inflater.inflate(R.layout.walkthrough_item, container, false);		
		
		ImageView image = (ImageView) view.findViewById(R.id.ImageView_walkthrough_item_image);
		TextView title = (TextView) view.findViewById(R.id.TextView_walkthrough_item_title);
		TextView text = (TextView) view.findViewById(R.id.TextView_walkthrough_item_text);
		Button mSkipWalkthrough = (Button)view.findViewById(R.id.ImageView_walkthrough_btn_skipButton);
		mSkipWalkthrough.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				// Without a listener the click does nothing except report a logged exception.
				if (mWTSkipable != null)
				{
					mWTSkipable.skipWalkthrught();
				}
				else
				{
					Crashlytics.logException(new Exception("Error: Waklthrough skip listener is not set!!!"));
				}												
			}
		});
		
		// A missing position falls back to 0, the first page.
		int argPosition = getArguments().getInt(WalkThroughItemFragment.ARGS_POSITION, 0);
		switch (argPosition) {
		case 0:		
			// Only the first page shows the big title and hides the separator; every later case
			// shows the separator.
			view.findViewById(R.id.TextView_walkthrough_item_title_BIG).setVisibility(View.VISIBLE);
			image.setImageResource(R.drawable.walkthrough1);		
			view.findViewById(R.id.View_walkthrough_separator).setVisibility(View.GONE);
			title.setText(R.string.walkthrough_step1_title);
			text.setText(R.string.walkthrough_step1_text);		
			break;
			
		case 1:		
			image.setImageResource(R.drawable.walkthrough2);
			view.findViewById(R.id.View_walkthrough_separator).setVisibility(View.VISIBLE);
			title.setText(R.string.walkthrough_step2_title);
			text.setText(R.string.walkthrough_step2_text);		
			break;
			
		case 2:		
			image.setImageResource(R.drawable.walkthrough3);
			view.findViewById(R.id.View_walkthrough_separator).setVisibility(View.VISIBLE);
			title.setText(R.string.walkthrough_step3_title);
			text.setText(R.string.walkthrough_step3_text);		
			break;
			
		case 3:		
			image.setImageResource(R.drawable.walkthrough4);
			view.findViewById(R.id.View_walkthrough_separator).setVisibility(View.VISIBLE);
			title.setText(R.string.walkthrough_step4_title);
			text.setText(R.string.walkthrough_step4_text);		
			break;
			
		case 4:		
			image.setImageResource(R.drawable.walkthrough5);
			view.findViewById(R.id.View_walkthrough_separator).setVisibility(View.VISIBLE);
			title.setText(R.string.walkthrough_step5_title);
			text.setText(R.string.walkthrough_step5_text);		
			break;
			
			
		// Position 5 shows the audiobooks page with walkthrough10, so positions 6 to 9 use the
		// step6 to step9 resources.
		case 5:		
			image.setImageResource(R.drawable.walkthrough10);
			view.findViewById(R.id.View_walkthrough_separator).setVisibility(View.VISIBLE);
			title.setText(R.string.walkthrough_stepAudiobooks_title);
			text.setText(R.string.walkthrough_stepAudiobooks_text);
			break;		
			
		case 6:		
			image.setImageResource(R.drawable.walkthrough6);		
			view.findViewById(R.id.View_walkthrough_separator).setVisibility(View.VISIBLE);
			title.setText(R.string.walkthrough_step6_title);
			text.setText(R.string.walkthrough_step6_text);		
			break;
			
		case 7:		
			image.setImageResource(R.drawable.walkthrough7);
			view.findViewById(R.id.View_walkthrough_separator).setVisibility(View.VISIBLE);
			title.setText(R.string.walkthrough_step7_title);
			text.setText(R.string.walkthrough_step7_text);		
			break;
			
		case 8:		
			image.setImageResource(R.drawable.walkthrough8);
			view.findViewById(R.id.View_walkthrough_separator).setVisibility(View.VISIBLE);
			title.setText(R.string.walkthrough_step8_title);
			text.setText(R.string.walkthrough_step8_text);		
			break;
			
		case 9:		
			image.setImageResource(R.drawable.walkthrough9);
			view.findViewById(R.id.View_walkthrough_separator).setVisibility(View.VISIBLE);
			title.setText(R.string.walkthrough_step9_title);
			text.setText(R.string.walkthrough_step9_text);		
			break;
			
		default:
			break;
		}
		
		return view;
	}

	public static class WalkthroughItemLayout extends LinearLayout {
		public int maxWidth = 0;
		public int maxHeight = 0;

		public WalkthroughItemLayout(Context context, AttributeSet attrs) {
			super(context, attrs);

			// Index 1 of BoundedView becomes the maximum width and index 0 the maximum height; a
			// value of 0 leaves that side unbounded.
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.BoundedView);
			maxWidth = a.getDimensionPixelSize(1, 0);
			maxHeight = a.getDimensionPixelSize(0, 0);
			a.recycle();
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The offered size is replaced only when the bound is positive and smaller, keeping
			// the spec's mode; e.g. offered height 900 px with maxHeight 500 measures at 500 px,
			// while 400 px stays unchanged.
			int width = MeasureSpec.getSize(widthMeasureSpec);
			if (maxWidth > 0 && maxWidth < width) {
				int widthMode = MeasureSpec.getMode(widthMeasureSpec);
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, widthMode);
			}
			int height = MeasureSpec.getSize(heightMeasureSpec);
			if (maxHeight > 0 && maxHeight < height) {
				int heightMode = MeasureSpec.getMode(heightMeasureSpec);
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, heightMode);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}
}
