/*
 * Activity for the e-documents library screen. On creation it asks the Worker service to cancel
 * notifications and inflates the shared layout with the tab bar hidden. It wires the navigation
 * and settings buttons and places a grid or list fragment in the container, chosen by the view
 * type stored for this activity. mListener always tracks the fragment currently in the container.
 * The selection, removal and modify-list buttons forward to mListener, and onShowAs swaps the
 * fragment and re-points mListener. Each onResume queues a book-list download task with Worker and
 * rechecks the login area. Search and sort callbacks go to whatever fragment is in the container
 * at that moment.
 */
package sk.dordaro.android.eBookReader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.ebook.Task;
import sk.dordaro.android.eBookReader.ebook.Worker;
import sk.dordaro.android.eBookReader.fragment.AbsEbooksFragment;
import sk.dordaro.android.eBookReader.fragment.AbstractLibraryViewFragment;
import sk.dordaro.android.eBookReader.fragment.EBooksDocumentsGridFragment;
import sk.dordaro.android.eBookReader.fragment.EBooksDocumentsListFragment;
import sk.dordaro.android.eBookReader.fragment.dialog.IAbstractDialog;
import sk.dordaro.android.eBookReader.fragment.dialog.IDialogCancelDownloadingListener;
import sk.dordaro.android.eBookReader.fragment.dialog.IDialogListener;
import sk.dordaro.android.eBookReader.fragment.dialog.IDialogViewMethodListener;
import sk.dordaro.android.eBookReader.fragment.dialog.ViewMethodDialog;
import sk.dordaro.android.eBookReader.util.SharedPreferencesManager;

import unnamed.TextHelper;

public class EDocumentsActivity extends EBooksActivity implements IDialogViewMethodListener, IDialogCancelDownloadingListener {

    public static final String TAG = TextHelper.appendSimpleName(EDocumentsActivity.class, TextHelper.startBuilder("WookySuperReader: "));
    /**
     * Key for the stored view-type preference and the id handed to ViewMethodDialog, so the chosen
     * layout is remembered separately for this activity.
     */
    public static final String activityId = EDocumentsActivity.class.getSimpleName();
    /**
     * The container fragment seen through EBooksViewInterface. It is set in onCreate, either newly
     * created or found again after recreation, and replaced in onShowAs. Click handlers null-check
     * it because a click could arrive while no fragment is linked.
     */
    public EBooksViewInterface mListener;
    /**
     * Read from preferences once in onCreate to pick the first fragment. onShowAs saves a new type
     * to preferences but does not update this field.
     */
    public ViewType mViewType;
    public final int CONTAINER_LAYOUT_ID = R.id.RelativeLayout_eBooks_container;

    // PRIVATE METHODS
    private void initializeLoginButton() {
        // Runs from onResume, so the login area's visibility is re-evaluated each time the
        // activity returns to the foreground, for example after coming back from LoginActivity.
        if(Reader.getInstance().getUserId() == -1) {
            // user is not logged in.
            findViewById(R.id.LinearLayout_eBooks_loginButtonArea).setVisibility(View.VISIBLE);

            findViewById(R.id.Button_eBooks_login).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent loginIntent = new Intent(EDocumentsActivity.this, LoginActivity.class);
                    startActivity(loginIntent);
                }
            });
        } else {
            // User is logged in.
            findViewById(R.id.LinearLayout_eBooks_loginButtonArea).setVisibility(View.GONE);
        }
    }

    private void initializeNavigation() {

        // Hides the confirm area opened by modify-list before telling the fragment, so the bar and
        // the fragment's selection mode leave together.
        findViewById(R.id.Button_navigation_main_cancelSelection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EDocumentsActivity.super.hideConfirmArea(true);
                if(mListener != null) {
                    mListener.onCancelSelectionButtonClicked();
                }
            }
        });

        findViewById(R.id.Button_navigation_main_selectAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null) {
                    mListener.onSelectAllButtonClicked();
                }
            }
        });

        // Follows the same order as cancel: close the confirm area, then ask the fragment to
        // remove its selected items. The argument is passed through unchanged.
        findViewById(R.id.Button_navigation_main_removeSelected).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EDocumentsActivity.super.hideConfirmArea(true);
                if(mListener != null) {
                    mListener.onRemoveItemsButtonClicked(2);
                }
            }
        });

        initializeSettingsButtons();
    }

    /**
     * The modify-list and import entries, and the import divider, are explicitly made visible here
     * before their listeners are set. Every handler also closes the settings menu.
     */
    private void initializeSettingsButtons() {
        ((Button)findViewById(R.id.Button_navigation_main_settings_settings)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settingsIntent = new Intent(EDocumentsActivity.this, SettingsActivity.class);

                startActivity(settingsIntent);
                EDocumentsActivity.super.hideMenu(MenuViewSelector.SETTINGS, true);
            }
        });

        ((Button)findViewById(R.id.Button_navigation_main_settings_modifyList)).setVisibility(View.VISIBLE);
        ((Button)findViewById(R.id.Button_navigation_main_settings_modifyList)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the confirm area whose cancel and remove buttons close it again, then puts
                // the fragment into its modify mode.
                EDocumentsActivity.super.showConfirmArea(true);
                EDocumentsActivity.super.hideMenu(MenuViewSelector.SETTINGS, true);
                if(mListener != null) {
                    mListener.onModifyListButtonClicked();
                }
            }
        });

        findViewById(R.id.View_navigation_main_settings_importDivider).setVisibility(View.VISIBLE);
        findViewById(R.id.Button_navigation_main_settings_import).setVisibility(View.VISIBLE);
        ((Button)findViewById(R.id.Button_navigation_main_settings_import)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EDocumentsActivity.super.hideMenu(MenuViewSelector.SETTINGS, true);

                // Import only goes ahead when the root of external storage is readable. Otherwise
                // a long toast reports the missing card and no dialog opens.
                if(Environment.getExternalStorageDirectory().canRead()) {
                    showDialog(0);
                } else {
                    Toast.makeText(EDocumentsActivity.this, R.string.sd_card_missing, Toast.LENGTH_LONG).show();
                }
            }
        });

        findViewById(R.id.Button_navigation_main_settings_viewType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts empty and is filled only when the container holds an
                // AbstractLibraryViewFragment. With no such fragment, or a null or empty id, the
                // view-method dialog is skipped but the menu is still closed.
                String fragmentId = "";
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.RelativeLayout_eBooks_container);

                if(fragment != null) {
                    try {
                        if(fragment instanceof AbstractLibraryViewFragment) {
                            fragmentId = ((AbstractLibraryViewFragment)fragment).getFragmentId();
                        }
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if(fragmentId != null && !"".equals(fragmentId)) {
                    onShowViewMethodDialog(fragmentId);
                }
                EDocumentsActivity.super.hideMenu(MenuViewSelector.SETTINGS, true);
            }
        });

        findViewById(R.id.Button_navigation_main_settings_walkthrough).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent walkThroughIntent = new Intent(EDocumentsActivity.this, WalkThroughActivity.class);
                EDocumentsActivity.super.hideMenu(MenuViewSelector.SETTINGS, true);
                startActivity(walkThroughIntent);
            }
        });

        findViewById(R.id.Button_navigation_main_notifications_viewType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent notificationListIntent = new Intent(EDocumentsActivity.this, NotificationListActivity.class);
                EDocumentsActivity.super.hideMenu(MenuViewSelector.SETTINGS, true);
                startActivity(notificationListIntent);
            }
        });

    }

    /**
     * Only logs the click. No download is cancelled here.
     */
    @Override
    public void onCancelAllDownloadsButtonClicked() {
        Log.d(TAG, "onCancelAllDownloadsButtonClicked()");
    }

    // Activity Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sends the same cancel-notifications request that onNewIntent sends for notification
        // intents.
        Intent cancelNotifications = new Intent(this, Worker.class);
        cancelNotifications.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.CancelNotifications");
        startService(cancelNotifications);

        setContentView(R.layout.n_ebooks);

        findViewById(R.id.LinearLayout_ebooks_tabBar_container).setVisibility(View.GONE);
        setActualMenuItem(MainMenuSelector.E_DOCUMENTS);
        super.initializeViews(false);
        super.initializeSearchButtons();
        initializeNavigation();

        // nastavenie zobrazovaneho typu
        mViewType = SharedPreferencesManager.getViewType(this, activityId);        // load from preferences

        // After recreation the fragment manager has already restored the container fragment and
        // any open dialog. So instead of creating a new fragment, mListener is re-linked to the
        // restored one, and this activity is set again as the listener of a restored
        // ViewMethodDialog found under the tag "dialog".
        if(savedInstanceState != null) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(CONTAINER_LAYOUT_ID);
            if(fragment != null) {
                mListener = (EBooksViewInterface) fragment;
            }

            DialogFragment viewTypeDialog = (DialogFragment)getSupportFragmentManager().findFragmentByTag("dialog");
            if(viewTypeDialog != null && viewTypeDialog instanceof ViewMethodDialog) {
                ((ViewMethodDialog)viewTypeDialog).setOnDialogListener(this);
            }
        } else {
            // prva kreacia
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_fragment_in_right, R.anim.slide_fragment_out_right);
            AbsEbooksFragment fragment = null;
            // Only GRID yields the grid fragment. Every other stored value, COMMON or FAVOURITES
            // included, falls to the list fragment.
            switch(mViewType) {
                case GRID:
                    fragment = new EBooksDocumentsGridFragment();
                    break;

                default:
                    fragment = new EBooksDocumentsListFragment();
                    break;
            }
            mListener = (EBooksViewInterface) fragment;
            transaction.replace(CONTAINER_LAYOUT_ID, fragment);
            transaction.commit();
        }

        // The last book is reopened only when both preferences agree: the start behaviour is
        // LAST_READING_POSITION, and shouldLoadLastOpenedBook is true.
        if(SharedPreferencesManager.getShowAfterStart(this) == ShowAfterStart.LAST_READING_POSITION && SharedPreferencesManager.shouldLoadLastOpenedBook(this)) {
            // load last read book
            openLastBook(AbstractBook.AbstractBookType.EBOOK);
        }
    }

    @Override
    public void onNegativeButtonClicked(IDialogListener.DialogType dialog, IAbstractDialog listDialog) {
        Log.d(TAG, "onNegativeButtonClicked(" + dialog + ")");
    }

    @Override
    public void onNewIntent(Intent intent) {
        Bundle data = intent.getExtras();
        if(data !=null) {
            // Bundle.getInt returns 0 for a missing key. So only intents carrying a non-zero
            // "notif" extra trigger the cancel-notifications request.
            if(data.getInt("notif") != 0) {
                Intent cancelNotifications = new Intent(this, Worker.class);
                cancelNotifications.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.CancelNotifications");
                startService(cancelNotifications);
            }
        }
    }

    @Override
    public void onPositiveButtonClicked(IDialogListener.DialogType dialog, IAbstractDialog listDialog) {
        Log.d(TAG, "onPositiveButtonClicked(" + dialog + ")");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume. It adds a DOWNLOAD_BOOK_LIST Task to Worker through the AddTask
        // service type, with the Task carried as an intent extra.
        Intent serviceIntent = new Intent(this, Worker.class);
        serviceIntent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
        serviceIntent.putExtra("sk.dordaro.android.eBookReader.Task", new Task(Task.TaskTypes.DOWNLOAD_BOOK_LIST));
        startService(serviceIntent);

        initializeLoginButton();
    }

    @Override
    public void onShowAs(ViewType viewType) {
        Log.d(TAG, "onShowAs(" + viewType + ")");

        // Persisted first, keyed by activityId, so the next onCreate builds the matching fragment
        // even if the transaction below changes nothing.
        SharedPreferencesManager.saveViewType(viewType, this, activityId);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if(transaction != null) {
            AbsEbooksFragment fragment = null;
            // COMMON and FAVOURITES both give the list fragment, and GRID gives the grid. Any
            // other value leaves fragment null, so the committed transaction is empty and the
            // current fragment and mListener stay as they were.
            switch(viewType) {
                case COMMON:
                    fragment = new EBooksDocumentsListFragment();
                    mListener = (EBooksViewInterface)fragment;
                    break;

                case GRID:
                    fragment = new EBooksDocumentsGridFragment();
                    mListener = (EBooksViewInterface)fragment;
                    break;

                case FAVOURITES:
                    fragment = new EBooksDocumentsListFragment();
                    mListener = (EBooksViewInterface)fragment;
                    break;
            }

            if(fragment != null) {
                transaction.replace(CONTAINER_LAYOUT_ID, fragment);
            }
            transaction.commit();
        }
    }

    @Override
    public void onShowViewMethodDialog(String fragmentId) {
        // The dialog receives this activity's id and the current fragment's id, and showDialog
        // registers this activity as its listener so that onShowAs is called back.
        DialogFragment viewTypeDialog = ViewMethodDialog.newInstance();
        if(viewTypeDialog instanceof ViewMethodDialog) {
            ((ViewMethodDialog)viewTypeDialog).setActivityId(EDocumentsActivity.activityId);
            ((ViewMethodDialog)viewTypeDialog).setFragmentId(fragmentId);
        }

        showDialog(viewTypeDialog, this);
    }

    @Override
    public void onSortBy(AbstractLibraryViewFragment.ListOrder listOrder) {
        Log.d(TAG, "onSortBy(" + listOrder + ")");

        // Sorting here only persists the order through the container fragment's
        // saveOrderPreference. Any exception it throws is printed rather than passed on.
        Fragment fragment = getSupportFragmentManager().findFragmentById(CONTAINER_LAYOUT_ID);

        if(fragment != null) {
            try {
                if(fragment instanceof AbstractLibraryViewFragment) {
                    ((AbstractLibraryViewFragment)fragment).saveOrderPreference(listOrder);
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void searchAreaTextChanged(String newText) {
        // filter the displayed list by the search text
        Fragment fragment = getSupportFragmentManager().findFragmentById(CONTAINER_LAYOUT_ID);

        // When the container is empty or holds a fragment that is not an AbsEbooksFragment, the
        // resulting exception is caught and printed. The search text is then ignored.
        try {
            ((AbsEbooksFragment) fragment).filterAdapter(newText);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
