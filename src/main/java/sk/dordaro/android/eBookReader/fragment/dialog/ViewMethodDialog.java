/*
 * Shows a dialog where the user picks how the library is displayed (favourites, list or grid) and
 * how it is sorted (title, author, release date or reading), holding the picks in showAs and
 * sortType. Each option button sets one of those fields and refreshes its group so that only the
 * matching button is selected. Before display, setActivityId and setFragmentId supply the keys
 * under which updateRunnable loads stored defaults from SharedPreferencesManager for any choice
 * still null. On OK the listener gets onPositiveButtonClicked and then onShowAs or onSortBy for
 * each non-null choice; both buttons then clear all four fields and dismiss.
 */
package sk.dordaro.android.eBookReader.fragment.dialog;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.fragment.AbstractLibraryViewFragment;
import sk.dordaro.android.eBookReader.util.SharedPreferencesManager;

import unnamed.TextHelper;

public class ViewMethodDialog extends AbstractDialog {
    /**
     * Views are looked up in onCreateView and any of them may be null if the layout lacks that id,
     * which is why every use below is null-checked.
     */
    public Button positiveButton;
    public Button negativeButton;
    public View dialogView;
    public Button favourites, list, grid, title, author, date, read;

    /**
     * Pending choices; null means nothing was picked yet, and updateRunnable then fills it from
     * the stored preference.
     */
    public AbstractLibraryViewFragment.ListOrder sortType = null;
    public IDialogViewMethodListener.ViewType showAs = null;
    /**
     * Preference keys: activityId is used for the view type, fragmentId for the sort order. Both
     * must be non-null for stored values to load and for OK to report the choices.
     */
    public String activityId = null;
    public String fragmentId = null;

    /**
     * Must run after negativeButton and positiveButton are assigned, since a null button is
     * skipped and would get no handler or label.
     */
    public void setupDialogButtons(){
        View.OnClickListener listener = null;
        if(negativeButton != null){
            listener =  new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    /*
                     * Notify the listener via onNegativeButtonClicked()
                     */
                    getListener().onNegativeButtonClicked(IDialogListener.DialogType.VIEW_METHOD, ViewMethodDialog.this);
                    // Clearing the pending state means a later onSaveInstanceState writes null ids
                    // and no ordinals, so nothing from a cancelled session is restored.
                    activityId = null;
                    fragmentId = null;
                    showAs = null;
                    sortType = null;
                    dismiss();
                }
            };
            negativeButton.setOnClickListener(listener);
            // Labels come from string resources and replace whatever text the layout defines.
            negativeButton.setText(getResources().getString(R.string.dialog_Button_cancel));
        }
        if(positiveButton != null){
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    /*
                     * Notify the listener via onPositiveButtonClicked()
                     */
                    getListener().onPositiveButtonClicked(IDialogListener.DialogType.VIEW_METHOD, ViewMethodDialog.this);
                    // Choices are reported only when both ids were set and the fragment is still
                    // attached. The casts rely on onCreateView having installed an
                    // IDialogViewMethodListener. Example: showAs GRID with sortType null calls
                    // onShowAs(GRID) only.
                    if(activityId != null && fragmentId != null && getActivity() != null) {
                        if (showAs != null) {
                            ((IDialogViewMethodListener)getListener()).onShowAs(showAs);
                        }
                        if (sortType != null) {
                            ((IDialogViewMethodListener)getListener()).onSortBy(sortType);
                        }
                    }
                    // Reset after reporting, the same as Cancel, so each opening starts from
                    // stored or restored values.
                    activityId = null;
                    fragmentId = null;
                    showAs = null;
                    sortType = null;
                    dismiss();
                }
            };
            positiveButton.setOnClickListener(listener);
            positiveButton.setText(getResources().getString(R.string.dialog_Button_ok));
        }
    }

    /**
     * Gives each option button a handler that records its value and refreshes only its own group,
     * so picking a layout leaves the current sort button highlighted and the other way round.
     */
    private void initializeOptionButtons() {
        if(favourites != null) {
            favourites.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAs = IDialogViewMethodListener.ViewType.FAVOURITES;
                    refreshShowAs(ViewMethodDialog.this);
                }
            });
        }
        if(list != null) {
            list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAs = IDialogViewMethodListener.ViewType.COMMON;
                    refreshShowAs(ViewMethodDialog.this);
                }
            });
        }
        if(grid != null) {
            grid.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAs = IDialogViewMethodListener.ViewType.GRID;
                    refreshShowAs(ViewMethodDialog.this);
                }
            });
        }
        if(title != null) {
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Buttons map to orders by position: title gives ORDER_BY_NAME, date gives
                    // ORDER_BY_DATE_RELEASE and read gives ORDER_BY_READING.
                    sortType = AbstractLibraryViewFragment.ListOrder.ORDER_BY_NAME;
                    refreshSortType(ViewMethodDialog.this);

                }
            });
        }
        if(author != null) {
            author.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sortType = AbstractLibraryViewFragment.ListOrder.ORDER_BY_AUTHOR;
                    refreshSortType(ViewMethodDialog.this);

                }
            });
        }
        if(date != null) {
            date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sortType = AbstractLibraryViewFragment.ListOrder.ORDER_BY_DATE_RELEASE;
                    refreshSortType(ViewMethodDialog.this);

                }
            });
        }
        if(read != null) {
            read.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sortType = AbstractLibraryViewFragment.ListOrder.ORDER_BY_READING;
                    refreshSortType(ViewMethodDialog.this);
                }
            });
        }
    }

    /**
     * No-op listener installed by onCreateView when no listener, or one of another type, was set,
     * so the button handlers can call getListener() and cast it without a null check.
     */
    public IDialogViewMethodListener mDefaultListener = new IDialogViewMethodListener() {
        @Override
        public void onSortBy(AbstractLibraryViewFragment.ListOrder listOrder) {}
        @Override
        public void onShowAs(ViewType viewType) {}
        @Override
        public void onNegativeButtonClicked(DialogType dialogType, IAbstractDialog dialog) {}
        @Override
        public void onPositiveButtonClicked(DialogType dialogType, IAbstractDialog dialog) {}
    };

    /**
     * Returns a dialog with no ids; the caller sets them with setActivityId and setFragmentId
     * before showing it if stored defaults should load.
     */
    public static DialogFragment newInstance() {
        return new ViewMethodDialog();
    }

    /**
     * Static entry points used by the click handlers and updateRunnable; they forward to the
     * private instance methods.
     */
    public static void refreshShowAs(ViewMethodDialog dialog) {
        dialog.updateShowAsState();
    }

    public static void refreshSortType(ViewMethodDialog dialog) {
        dialog.updateSortTypeState();
    }

    /**
     * Update button states for "Show as:" options.
     */
    private void updateShowAsState() {
        // With showAs null nothing changes and the buttons keep their current selection. Otherwise
        // exactly one of the three becomes selected and the others are cleared; e.g. GRID selects
        // grid and deselects favourites and list.
        if(showAs != null) {
            switch (showAs) {
                case COMMON:
                    if (favourites != null) {
                        favourites.setSelected(false);
                    }
                    if (list != null) {
                        list.setSelected(true);
                    }
                    if (grid != null) {
                        grid.setSelected(false);
                    }
                    break;
                case GRID:
                    if (favourites != null) {
                        favourites.setSelected(false);
                    }
                    if (list != null) {
                        list.setSelected(false);
                    }
                    if (grid != null) {
                        grid.setSelected(true);
                    }
                    break;
                case FAVOURITES:
                    if (favourites != null) {
                        favourites.setSelected(true);
                    }
                    if (list != null) {
                        list.setSelected(false);
                    }
                    if (grid != null) {
                        grid.setSelected(false);
                    }
                    break;
            }
        }
    }

    /**
     * Update button states for "Sort by:" options.
     */
    private void updateSortTypeState() {
        // Same pattern for the four sort buttons: null leaves them untouched, and ORDER_BY_AUTHOR
        // selects author while clearing title, date and read. A ListOrder value without a case
        // here also leaves them untouched.
        if(sortType != null) {
            switch (sortType) {
                case ORDER_BY_NAME:
                    if (title != null) {
                        title.setSelected(true);
                    }
                    if (author != null) {
                        author.setSelected(false);
                    }
                    if (date != null) {
                        date.setSelected(false);
                    }
                    if (read != null) {
                        read.setSelected(false);
                    }
                    break;
                case ORDER_BY_AUTHOR:
                    if (title != null) {
                        title.setSelected(false);
                    }
                    if (author != null) {
                        author.setSelected(true);
                    }
                    if (date != null) {
                        date.setSelected(false);
                    }
                    if (read != null) {
                        read.setSelected(false);
                    }
                    break;
                case ORDER_BY_DATE_RELEASE:
                    if (title != null) {
                        title.setSelected(false);
                    }
                    if (author != null) {
                        author.setSelected(false);
                    }
                    if (date != null) {
                        date.setSelected(true);
                    }
                    if (read != null) {
                        read.setSelected(false);
                    }
                    break;
                case ORDER_BY_READING:
                    if (title != null) {
                        title.setSelected(false);
                    }
                    if (author != null) {
                        author.setSelected(false);
                    }
                    if (date != null) {
                        date.setSelected(false);
                    }
                    if (read != null) {
                        read.setSelected(true);
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores ids and choices after recreation. getString falls back to the current field, so
        // a missing key keeps whatever a setter stored before.
        if(savedInstanceState != null) {
            Log.d(TAG, TextHelper.startBuilder("On create saved bundle:").append(savedInstanceState.toString()).toString());
            // Values are stored as enum ordinals, so reordering ListOrder or ViewType changes what
            // a saved bundle restores. A missing key leaves the value null.
            sortType = savedInstanceState.containsKey("SORT_TYPE") ? AbstractLibraryViewFragment.ListOrder.values()[savedInstanceState.getInt("SORT_TYPE")] : null;
            showAs = savedInstanceState.containsKey("SHOW_AS") ? IDialogViewMethodListener.ViewType.values()[savedInstanceState.getInt("SHOW_AS")] : null;
            activityId = savedInstanceState.getString("ACTIVITY_ID", activityId);
            fragmentId = savedInstanceState.getString("FRAGMENT_ID", fragmentId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	dialogView = inflater.inflate(R.layout.n_dialog_view_method, container, false);
    	
    	/*
         * Set default listener if not set yet.
         */
        if(getListener() == null || !(getListener() instanceof IDialogViewMethodListener)){
            // Any listener that is not an IDialogViewMethodListener is replaced, which is what
            // keeps the casts in the OK handler valid.
            Log.e(TAG, "Wrong listener instance or listener is NULL!. Setting default one.");
            setOnDialogListener(mDefaultListener);
        }

        // The steps below all need the inflated view, so without one the base implementation's
        // view is returned instead.
        if(dialogView == null) return super.onCreateView(inflater, container, savedInstanceState);

        /*
         * Init heading TextView
         */
        TextView heading = (TextView) dialogView.findViewById(R.id.TextView_dialog_heading);
        heading.setText(getResources().getString(R.string.dialog_viewMethod_TextView_heading));

        /*
         * Init buttons
         */
        negativeButton = (Button) dialogView.findViewById(R.id.Button_dialog_left);
        positiveButton = (Button) dialogView.findViewById(R.id.Button_dialog_right);
        // Called only after both buttons are found, since setupDialogButtons skips any button
        // still null.
        setupDialogButtons();

        favourites = (Button) dialogView.findViewById(R.id.Button_dialog_viewMethod_favourites);
        list = (Button) dialogView.findViewById(R.id.Button_dialog_viewMethod_list);
        grid = (Button) dialogView.findViewById(R.id.Button_dialog_viewMethod_grid);
        title = (Button) dialogView.findViewById(R.id.Button_dialog_viewMethod_title);
        author = (Button) dialogView.findViewById(R.id.Button_dialog_viewMethod_author);
        date = (Button) dialogView.findViewById(R.id.Button_dialog_viewMethod_date);
        read = (Button) dialogView.findViewById(R.id.Button_dialog_viewMethod_read);
        // Handlers are attached after all seven lookups for the same reason.
        initializeOptionButtons();

        // Reads the saved choices again so they are in place before the refresh. updateRunnable is
        // then posted with a 200 ms delay on the decor view's handler, so it runs after this
        // method has returned the view.
        if(savedInstanceState != null) {
            sortType = savedInstanceState.containsKey("SORT_TYPE") ? AbstractLibraryViewFragment.ListOrder.values()[savedInstanceState.getInt("SORT_TYPE")] : null;
            showAs = savedInstanceState.containsKey("SHOW_AS") ? IDialogViewMethodListener.ViewType.values()[savedInstanceState.getInt("SHOW_AS")] : null;
        }

        /*
         * Update button states, falling back to values stored in SharedPreferences
         */
        getActivity().getWindow().getDecorView().getHandler().postDelayed(updateRunnable, 200L);

    	return dialogView;
    }

    /** Loads missing states from SharedPreferences and refreshes the option buttons */
    public Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // Stored values fill only choices that are still null, so a restored or already
            // clicked choice wins. Without both ids nothing loads and the refresh below changes
            // only groups that have a choice.
            if(activityId != null && fragmentId != null && getActivity() != null) {
                if (showAs == null) {
                    showAs = SharedPreferencesManager.getViewType(getActivity(), activityId);
                }
                if (sortType == null) {
                    sortType = SharedPreferencesManager.getOrder(getActivity(), fragmentId);
                }
            }
            refreshShowAs(ViewMethodDialog.this);
            refreshSortType(ViewMethodDialog.this);

        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Ids are saved even when null; getString then restores null rather than the fallback.
        outState.putString("ACTIVITY_ID", activityId);
        outState.putString("FRAGMENT_ID", fragmentId);

        // Both values are written or neither is. If one is null, nothing is saved, and a restore
        // then leaves both null so the stored values are loaded.
        if(sortType != null && showAs != null) {
            outState.putInt("SORT_TYPE", sortType.ordinal());
            outState.putInt("SHOW_AS", showAs.ordinal());
        }
    }

    /**
     * Call before the dialog is shown; the ids decide both which stored defaults load and whether
     * OK reports the choices.
     */
    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public void setFragmentId(String fragmentId) {
        this.fragmentId = fragmentId;
    }
}
