/*
 * Shows the last walkthrough page. When Reader reports a user id other than -1, it shows a single
 * continue button and drops the separator and the padding between the two parts. Otherwise the
 * inflated continue, login and register buttons stay. Each button finishes the host activity and,
 * except for the logged-in continue, starts the chosen next activity. WalkthroughItemLayout is a
 * LinearLayout whose measured width and height are capped by sizes read from BoundedView
 * attributes.
 */
package sk.dordaro.android.eBookReader.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.activity.InitActivity;
import sk.dordaro.android.eBookReader.activity.LoginActivity;
import sk.dordaro.android.eBookReader.activity.RegistrationActivity;
import sk.dordaro.android.eBookReader.ebook.Reader;

public class WalkThroughContinueFragment extends Fragment {
	
	public Button continueButton;	
	public Button registerButton;
	public Button loginButton;
	public Button continueLoggedInButton;
	
	public static WalkThroughContinueFragment createFragment() {
		return new WalkThroughContinueFragment();
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		
		View view = inflater.inflate(R.layout.walkthrough_continue, container, false);
		
		continueButton = (Button) view.findViewById(R.id.Button_walktthrough_continue_to_wooky);		
		loginButton = (Button) view.findViewById(R.id.Button_walktthrough_login);
		registerButton = (Button) view.findViewById(R.id.Button_walktthrough_register);
		continueLoggedInButton = (Button) view.findViewById(R.id.Button_walktthrough_continue_to_wooky_logged_in);

		// Any exception while reading the user leaves the layout as inflated, so the screen falls
		// back to the not-logged-in buttons.
		try {
			Reader r = Reader.getInstance();
			if (r.getUserId() != -1){
				loginButton.setVisibility(View.GONE);
				registerButton.setVisibility(View.GONE);
				continueButton.setVisibility(View.GONE);
				continueLoggedInButton.setVisibility(View.VISIBLE);
				view.findViewById(R.id.View_walkthrough_cotinue_separator).setVisibility(View.GONE);
				
				// The nested layout is set to full parent width and content height, replacing the
				// params from the XML.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				view.findViewById(R.id.LinearLayout_walkthrough_nested_layout).setLayoutParams(params);

				// The left padding is used as the side value for each part; e.g. a left padding of
				// 16 gives the top part (16, 16, 16, 0) and the bottom part (16, 0, 16, 16), so
				// the two parts sit flush.
				int sidePdding = view.findViewById(R.id.LinearLayout_walkthrough_part_top).getPaddingLeft();
				view.findViewById(R.id.LinearLayout_walkthrough_part_top).setPadding(sidePdding, sidePdding, sidePdding, 0);
				sidePdding = view.findViewById(R.id.LinearLayout_walkthrough_part_bottom).getPaddingLeft();
				view.findViewById(R.id.LinearLayout_walkthrough_part_bottom).setPadding(sidePdding, 0, sidePdding, sidePdding);

			}
		} catch (Exception e) {}

		
		continueButton.setOnClickListener(new View.OnClickListener() { 
			@Override public void onClick(View v) {
				Intent intent = new Intent(getActivity(), InitActivity.class);
				// finish() only requests closing, so the activity can still start the next one on
				// the following line; the walkthrough is then not left on the back stack.
				getActivity().finish();
				getActivity().startActivity(intent);
			}
		});
		
		continueLoggedInButton.setOnClickListener(new View.OnClickListener() { 
			@Override public void onClick(View v) {
				// Only closes the walkthrough, returning to whatever activity lies beneath it.
				getActivity().finish();
			}
		});
		
		loginButton.setOnClickListener(new View.OnClickListener() { 
			@Override public void onClick(View v) {
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				getActivity().finish();
				getActivity().startActivity(intent);			
			}
		});	
		
		registerButton.setOnClickListener(new View.OnClickListener() { 
			@Override public void onClick(View v) {
				Intent intent = new Intent(getActivity(), RegistrationActivity.class);
				getActivity().finish();
				getActivity().startActivity(intent);							
			}
		});	
		
		return view;
	}

	public static class WalkthroughItemLayout extends LinearLayout {
		public int maxWidth = 0;
		public int maxHeight = 0;

		public WalkthroughItemLayout(Context context, AttributeSet attrs) {
			super(context, attrs);

			// Index 1 of BoundedView is read as the maximum width and index 0 as the maximum
			// height; 0 means no bound.
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.BoundedView);
			maxWidth = a.getDimensionPixelSize(1, 0);
			maxHeight = a.getDimensionPixelSize(0, 0);
			a.recycle();
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// A bound applies only when it is positive and smaller than the size offered; the mode
			// is kept. E.g. offered 1200 px with maxWidth 800 gives 800 px, while offered 600 px
			// stays 600 px.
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
