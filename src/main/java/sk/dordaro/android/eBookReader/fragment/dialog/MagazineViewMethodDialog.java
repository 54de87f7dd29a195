/*
 * Shows a dialog where the user picks how a magazine library is displayed (favourites, list or
 * grid) and how it is sorted (name, release date or reading). The current picks live in viewType
 * and sortOrder. Option button clicks set them, the saved bundle restores them in onCreate and
 * onCreateView, and a runnable posted 200 ms after view creation fills any still-null one from
 * SharedPreferencesManager. Each change calls a static refresh helper that marks the matching
 * button selected and clears the rest of its group. On OK, non-null picks go to the listener's
 * onShowAs and onSortBy only when both ids are set and an activity is attached. OK and cancel both
 * clear all four fields and dismiss.
 */
package sk.dordaro.android.eBookReader.fragment.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.fragment.AbstractLibraryViewFragment.ListOrder;
import sk.dordaro.android.eBookReader.fragment.dialog.IDialogListener.DialogType;
import sk.dordaro.android.eBookReader.fragment.dialog.IDialogViewMethodListener.ViewType;
import sk.dordaro.android.eBookReader.util.SharedPreferencesManager;

/**
 * Relies on AbstractDialog for getListener, setOnDialogListener and TAG, which are used throughout
 * the dialog.
 */
public class MagazineViewMethodDialog extends AbstractDialog
{
    /**
     * Returns an instance with no arguments, so setActivityId and setFragmentId must be called
     * before the dialog can load preferences or report picks.
     */
    public static DialogFragment newInstance()
    {	return new MagazineViewMethodDialog();
    }

	/* public members */
	
	public Button cancelButton, okButton;


    /**
     * The option buttons stay null until onCreateView looks them up. Every use checks for null, so
     * the refresh and setup methods can run before the view exists.
     */
    public Button favouritesButton;

    public Button listButton;

    public Button gridButton;

    public Button sortByNameButton;

    public Button sortByDateButton;

    public Button sortByReadButton;

	/**
	 * Null means nothing has been chosen yet. This lets the delayed runnable fill the value from
	 * preferences, and makes OK skip the matching callback.
	 */
	public ListOrder 			sortOrder		= null;
	public ViewType 			viewType		= null;

	/**
	 * activityId is the preference key for the view type, and fragmentId is the key for the sort
	 * order. Both must be non-null for preferences to load and for OK to report the picks.
	 */
	public String				activityId		= null;
	public String				fragmentId		= null;

	// Default listener to avoid NULL pointer exceptions 
	public IDialogViewMethodListener mDefaultListener = new IDialogViewMethodListener() 
	{
		@Override 
		public void onSortBy(ListOrder listOrder) {}
		
		@Override 
		public void onShowAs(ViewType viewType) {}

		@Override
		public void onNegativeButtonClicked(DialogType dialogType, IAbstractDialog dialog) {}
		@Override
		public void onPositiveButtonClicked(DialogType dialogType, IAbstractDialog dialog) {}
	}; 

    // Loads the user settings from preferences (unless already set) and refreshes the option buttons;
    // run with a delay from onCreateView
    public Runnable loadPrefsAndRefreshRunnable = new Runnable()
    {	@Override
    	public void run()
    	{	if(activityId!=null && fragmentId!=null && getActivity()!=null)
    		{	// restore sort type
    			// Only null fields are filled. A value restored from the bundle, or clicked during
    			// the 200 ms delay, is therefore not overwritten by the stored one.
    			if(viewType==null)
    				viewType = SharedPreferencesManager.getViewType(getActivity(), activityId); // as shown
    			if(sortOrder==null)
    				sortOrder = SharedPreferencesManager.getOrder(getActivity(), fragmentId); // have been selected by user
    		}
            // The refresh runs even when the ids or the activity are missing, so the buttons still
            // reflect whatever values are already set.
            refreshShowAs(MagazineViewMethodDialog.this);
            refreshSortType(MagazineViewMethodDialog.this);
    	}
     };

	/* getters & setters */

	public void setActivityId(String id) 	{ this.activityId = id; 	}
	public void setFragmentId(String id) 	{ this.fragmentId = id; 	}

	
	/**
	 * Takes the dialog explicitly so the anonymous click listeners and the runnable can pass
	 * MagazineViewMethodDialog.this.
	 */
	public static void refreshShowAs(MagazineViewMethodDialog mvmd)
	{	mvmd.updateShowAsState();
	}

	/**
	 * A null view type leaves all three buttons untouched. Otherwise one button is selected and
	 * the other two are cleared; for example, COMMON selects listButton and clears
	 * favouritesButton and gridButton.
	 */
	private void updateShowAsState()
	{	if(viewType!=null)			
			switch(viewType)
			{	case FAVOURITES:
				{	if(favouritesButton!=null)
						favouritesButton.setSelected(true);
					if(listButton!=null)
						listButton.setSelected(false);
					if(gridButton!=null)
						gridButton.setSelected(false);
					break;
				}
				
				case COMMON:
				{	if(favouritesButton!=null)
						favouritesButton.setSelected(false);
					if(listButton!=null)
						listButton.setSelected(true);
					if(gridButton!=null)
						gridButton.setSelected(false);
					break;
				}

				case GRID:
				{	if(favouritesButton!=null)
						favouritesButton.setSelected(false);
					if(listButton!=null)
						listButton.setSelected(false);
					if(gridButton!=null)
						gridButton.setSelected(true);
					break;
				}
					
			}
	}

	public static  void refreshSortType(MagazineViewMethodDialog mvmd)
	{	mvmd.updateSortTypeState();
	}

	/**
	 * ORDER_BY_AUTHOR has no button in this dialog, so it clears all three sort buttons. A null
	 * sortOrder leaves them unchanged.
	 */
	private void updateSortTypeState()
	{	if(sortOrder!=null)			
			switch(sortOrder)
			{	case ORDER_BY_AUTHOR:
				{	if(sortByNameButton!=null)
						sortByNameButton.setSelected(false);
					if(sortByDateButton!=null)
						sortByDateButton.setSelected(false);
					if(sortByReadButton!=null)
						sortByReadButton.setSelected(false);
					break;
				}
				case ORDER_BY_DATE_RELEASE:
				{	if(sortByNameButton!=null)
						sortByNameButton.setSelected(false);
					if(sortByDateButton!=null)
						sortByDateButton.setSelected(true);
					if(sortByReadButton!=null)
						sortByReadButton.setSelected(false);
					break;
				}
			
				case ORDER_BY_NAME:
				{	if(sortByNameButton!=null)
						sortByNameButton.setSelected(true);
					if(sortByDateButton!=null)
						sortByDateButton.setSelected(false);
					if(sortByReadButton!=null)
						sortByReadButton.setSelected(false);
					break;
				}
					
				case ORDER_BY_READING:
				{	if(sortByNameButton!=null)
						sortByNameButton.setSelected(false);
					if(sortByDateButton!=null)
						sortByDateButton.setSelected(false);
					if(sortByReadButton!=null)
						sortByReadButton.setSelected(true);
					break;
				}
			}
	}
	
	/**
	 * Each click only stores the pick and refreshes its own group. Nothing reaches the listener
	 * until OK is pressed, so cancel discards the clicks.
	 */
	private void initializeOptionButtons()
	{	if(favouritesButton!=null)
		{	favouritesButton.setOnClickListener(new OnClickListener()
			{	@Override
				public void onClick(View v)
				{	viewType = ViewType.FAVOURITES; 				
					// refresh button images
					refreshShowAs(MagazineViewMethodDialog.this);
				}
			}
			);
		}
		if(listButton!=null)
		{	listButton.setOnClickListener(new OnClickListener()
			{	@Override
				public void onClick(View v)
				{	viewType = ViewType.COMMON; 				
					// refresh button images
					refreshShowAs(MagazineViewMethodDialog.this);
				}
			}
			);
		}
		if(gridButton!=null)
		{	gridButton.setOnClickListener(new OnClickListener()
			{	@Override
				public void onClick(View v)
				{	viewType = ViewType.GRID; 				
					// refresh button images
					refreshShowAs(MagazineViewMethodDialog.this);
				}
			}
			);
		}
		if(sortByNameButton!=null)
		{	sortByNameButton.setOnClickListener(new OnClickListener()
			{	@Override
				public void onClick(View v)
				{	sortOrder = ListOrder.ORDER_BY_NAME; 				
					// refresh button images
					refreshSortType(MagazineViewMethodDialog.this);
				}
			}
			);
		}
		if(sortByDateButton!=null)
		{	sortByDateButton.setOnClickListener(new OnClickListener()
			{	@Override
				public void onClick(View v)
				{	sortOrder = ListOrder.ORDER_BY_DATE_RELEASE; 				
					// refresh button images
					refreshSortType(MagazineViewMethodDialog.this);
				}
			}
			);
		}
		if(sortByReadButton!=null)
		{	sortByReadButton.setOnClickListener(new OnClickListener()
			{	@Override
				public void onClick(View v)
				{	sortOrder = ListOrder.ORDER_BY_READING; 				
					// refresh button images
					refreshSortType(MagazineViewMethodDialog.this);
				}
			}
			);
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{   super.onCreate(savedInstanceState);
	
	// Reload state
        if(savedInstanceState!=null)
        {	Log.d(TAG, new StringBuilder("On create saved bundle:")
				.append(savedInstanceState.toString()).toString());
        	// restore state
        	sortOrder = savedInstanceState.containsKey("SORT_TYPE") ? ListOrder.values()[savedInstanceState.getInt("SORT_TYPE")] : null;
        	// Ordinals map back through values(), so the enum order must stay the same as when the
        	// bundle was saved; a missing key leaves the value null.
        	viewType = savedInstanceState.containsKey("SHOW_AS") ? ViewType.values()[savedInstanceState.getInt("SHOW_AS")] : null;
        	// Using getString with a default keeps an id set through the setter when the bundle
        	// has no entry for it or holds null.
        	activityId = savedInstanceState.getString("ACTIVITY_ID", activityId);
        	fragmentId = savedInstanceState.getString("FRAGMENT_ID", fragmentId);
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{   View view = inflater.inflate(R.layout.n_dialog_magazines_view_method, container, false);

		// Swaps in the no-op listener when the listener is missing or of another type, because the
		// OK handler casts the listener to IDialogViewMethodListener.
		if(this.getListener()==null || !(this.getListener() instanceof IDialogViewMethodListener))
		{	Log.e(TAG, "Wrong listener instance or listener is NULL!. Setting default one.");
			this.setOnDialogListener(mDefaultListener);
		}

        // If inflation gives no view, the superclass view is returned and none of the buttons are
        // wired.
        if(view==null)
            return super.onCreateView(inflater, container, savedInstanceState);

        // Set-up heading
        TextView headingTextView = (TextView)view.findViewById(R.id.TextView_dialog_heading);

        // set header to "Magazine view method" text
        headingTextView.setText(getResources().getString(R.string.dialog_viewMethod_TextView_heading));

        // Set-up buttons
        cancelButton = (Button)view.findViewById(R.id.Button_dialog_left);
        okButton     = (Button)view.findViewById(R.id.Button_dialog_right);

        // Must run after cancelButton and okButton are assigned, since it attaches click handlers
        // only to buttons that are non-null.
        setupDialogButtons();

        favouritesButton = (Button)view.findViewById(R.id.Button_dialog_viewMethod_favourites);
        listButton       = (Button)view.findViewById(R.id.Button_dialog_viewMethod_list);
        gridButton       = (Button)view.findViewById(R.id.Button_dialog_viewMethod_grid);
        sortByNameButton = (Button)view.findViewById(R.id.Button_dialog_viewMethod_title);
        sortByDateButton = (Button)view.findViewById(R.id.Button_dialog_viewMethod_date);
        sortByReadButton = (Button)view.findViewById(R.id.Button_dialog_viewMethod_read);

        // Must follow the six lookups above for the same reason: a button still null at this point
        // gets no click handler.
        initializeOptionButtons();

        
        // Same restore as in onCreate; fields left null are filled from preferences by the delayed
        // runnable.
        if(savedInstanceState!=null)
        {	// restore state
        	sortOrder = savedInstanceState.containsKey("SORT_TYPE") ? ListOrder.values()[savedInstanceState.getInt("SORT_TYPE")] : null;
        	viewType = savedInstanceState.containsKey("SHOW_AS") ? ViewType.values()[savedInstanceState.getInt("SHOW_AS")] : null;
        }

        // The runnable is posted through the decor view's handler with a 200 ms delay instead of
        // running now. When it runs, it loads any missing values from preferences and refreshes
        // both button groups.
        Handler refreshShowAsAndSortTypeButtonsStatusHandler = getActivity().getWindow().getDecorView().getHandler();
        refreshShowAsAndSortTypeButtonsStatusHandler.postDelayed(loadPrefsAndRefreshRunnable, 200);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	// The ids are saved even when null, so a restore writes back exactly what was here.
    	outState.putString("ACTIVITY_ID", activityId);
    	outState.putString("FRAGMENT_ID", fragmentId);
    	// Both keys are written together or not at all; if either is null nothing is saved and
    	// restore leaves both null so the stored values are loaded.
    	if(sortOrder!=null && viewType!=null)
    	{	outState.putInt 	("SORT_TYPE", sortOrder.ordinal());
    		outState.putInt		("SHOW_AS", viewType.ordinal());
    	}
    }

    public void setupDialogButtons()
	{   // Set-up listener on cancel button
        if(cancelButton!=null)
        {   cancelButton.setOnClickListener(new OnClickListener()
            {   @Override
                public void onClick(View v)
                {
                    // The listener is notified before the fields are cleared, so it still sees the
                    // current values through the dialog it is passed.
                    getListener().onNegativeButtonClicked(  DialogType.VIEW_METHOD,
                            						MagazineViewMethodDialog.this);

                    // reset all values to null
                    activityId		= null;
                    fragmentId		= null;
                    viewType		= null;
                    sortOrder		= null;

                    // Close dialog
                    MagazineViewMethodDialog.this.dismiss();
                }
            }
            );

            // Set alternative text if necessary
            cancelButton.setText(getResources().getString(R.string.dialog_Button_cancel));
        }

        // Set-up listener on OK button
        if(okButton!=null)
        {   okButton.setOnClickListener(new OnClickListener()
            {   @Override
                public void onClick(View v)
                {
                    getListener().onPositiveButtonClicked(  DialogType.VIEW_METHOD,
                    										MagazineViewMethodDialog.this);

                	// Picks are dropped unless both ids are set and an activity is attached. For
                	// example, with viewType set and sortOrder null, only onShowAs is called.
                	if(activityId!=null && fragmentId!=null && getActivity()!=null)
                	{	if(viewType!=null)
                		{	((IDialogViewMethodListener)getListener()).onShowAs(viewType);
                		}
                		if(sortOrder!=null)
                		{	((IDialogViewMethodListener)getListener()).onSortBy(sortOrder);
                		}
                	}                	
                    // reset all values to null
                    activityId		= null;
                    // Clearing the fields means a reused instance starts empty, and its next
                    // refresh loads from preferences again.
                    fragmentId		= null;
                    viewType		= null;
                    sortOrder		= null;

                    // Close dialog
                    MagazineViewMethodDialog.this.dismiss();
                }
            }
            );
            // Set alternative text if necessary
            okButton.setText(getResources().getString(R.string.dialog_Button_ok));
        }
	} // end of setupDialogButtons
	
	
} // end of MagazineViewMethodDialog
