/*
 * Shows the e-book library as a device tab or a cloud tab, each in list or grid form, inside one
 * fragment container, and forwards the navigation bar's select-all, cancel, remove, modify-list
 * and view-type actions to whichever fragment is current through mListener. On first creation it
 * picks the starting tab from stored preferences and then handles any notification extras on the
 * launching intent. After recreation it rebuilds the tab state and listener from the saved bundle
 * and the fragment manager. While resumed, it attaches itself to a DetachableResultReceiver and
 * asks the Worker service to add a book-list download task, and result codes 0 and 1 show and hide
 * a progress bar. replaceListViews is the one place that swaps fragments, and it keeps
 * mActualFragment, mViewType, mListener, the tab buttons and the modify-list button in step.
 */
package sk.dordaro.android.eBookReader.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.ebook.Task;
import sk.dordaro.android.eBookReader.ebook.Worker;
import sk.dordaro.android.eBookReader.fragment.AbsEbooksFragment;
import sk.dordaro.android.eBookReader.fragment.AbstractLibraryViewFragment;
import sk.dordaro.android.eBookReader.fragment.EBooksCloudGridFragment;
import sk.dordaro.android.eBookReader.fragment.EBooksCloudListFragment;
import sk.dordaro.android.eBookReader.fragment.EBooksDeviceGridFragment;
import sk.dordaro.android.eBookReader.fragment.EBooksDeviceListFragment;
import sk.dordaro.android.eBookReader.fragment.EBooksGridFragment;
import sk.dordaro.android.eBookReader.fragment.EBooksListFragment;
import sk.dordaro.android.eBookReader.fragment.dialog.AppRater;
import sk.dordaro.android.eBookReader.fragment.dialog.IAbstractDialog;
import sk.dordaro.android.eBookReader.fragment.dialog.IDialogCancelDownloadingListener;
import sk.dordaro.android.eBookReader.fragment.dialog.IDialogListener;
import sk.dordaro.android.eBookReader.fragment.dialog.IDialogViewMethodListener;
import sk.dordaro.android.eBookReader.fragment.dialog.ViewMethodDialog;
import sk.dordaro.android.eBookReader.util.DetachableResultReceiver;
import sk.dordaro.android.eBookReader.util.SharedPreferencesManager;

import unnamed.TextHelper;

public class EBooksActivity extends MainAbstractActivity implements IDialogCancelDownloadingListener, IDialogViewMethodListener,
        DetachableResultReceiver.Receiver {

    /**
     * Key under which the chosen view type is stored in preferences and handed to
     * ViewMethodDialog; it is the simple class name, so renaming the class changes which stored
     * view type is read.
     */
    public static final String activityId = EBooksActivity.class.getSimpleName();
    /**
     * Log tag built from a fixed prefix followed by this class's simple name.
     */
    public static final String TAG = TextHelper.appendSimpleName(EBooksActivity.class, TextHelper.startBuilder("WookySuperReader: "));
    /**
     * Saved-state key holding the ordinal of mActualFragment; onCreate turns it back into a tab by
     * indexing ListViewSelector.values().
     */
    public static final String BUNDLE_ACTUAL_SELECTED_TAB = "BUNDLE_ACTUAL_SELECTED_TAB";

    /**
     * The two library tabs, DEVICE with ordinal 0 and CLOUD with ordinal 1; the tab is saved by
     * ordinal, so reordering these constants changes which tab a saved bundle restores.
     */
    public enum ListViewSelector {
        DEVICE, CLOUD;
    }

    /**
     * Start choice read from preferences in onCreate: CLOUD_LIBRARY opens the cloud tab,
     * LAST_READING_POSITION opens the device tab and may reopen the last e-book, and DEFAULT and
     * WOOKY_LIBRARY both open the device tab.
     */
    public enum ShowAfterStart {
        WOOKY_LIBRARY, CLOUD_LIBRARY, LAST_READING_POSITION, DEFAULT;
    }

    public Button mContextButtonModifyList;
    public Button mContextButtonSettings;
    public TextView mContextButtonVariableServer;
    public TextView mContextButtonWalkthrough;
    public Button mContextButtonViewType;
    public Button mContextButtonNotificationList;

    /**
     * View type of the fragment now shown; replaceListViews compares it, together with
     * mActualFragment, with the requested tab and type to skip rebuilding the same fragment. Both
     * start null, so the first replaceListViews call always builds a fragment.
     */
    public ViewType mViewType;
    public ListViewSelector mActualFragment;
    public Button mTabCloudButton;
    public Button mTabDeviceButton;

    /**
     * Contract for the current library fragment. Because replaceListViews assigns
     * AbstractLibraryViewFragment instances to mListener, that fragment class has to implement
     * this interface.
     */
    public interface EBooksViewInterface {
        void onSelectAllButtonClicked();

        void onCancelSelectionButtonClicked();

        /**
         * @param fromTab 0: remove selected items.
         */
        void onRemoveItemsButtonClicked(int fromTab);

        void onModifyListButtonClicked();
    }

    /**
     * The fragment currently in the container. It stays null until replaceListViews runs or a
     * restored list or grid fragment is found, and every navigation handler checks it before
     * forwarding a click.
     */
    public EBooksViewInterface mListener;
    public final int CONTAINER_LAYOUT_ID = R.id.RelativeLayout_eBooks_container;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // cancel previous notifications
        Intent intent = new Intent(this, Worker.class);
        // Every creation first sends the Worker service a CancelNotifications request, the same
        // request onNewIntent sends when it handles a notification.
        intent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.CancelNotifications");
        startService(intent);

        setContentView(R.layout.n_ebooks);
        super.setActualMenuItem(MainMenuSelector.E_BOOKS);
        super.initializeViews(false);
        super.initializeSearchButtons();
        // The navigation and tab buttons must be wired before the branches below, because
        // replaceListViews and the restore path call setSelected on mTabCloudButton and
        // mTabDeviceButton.
        initializeNavigation();
        initializeTabButtons();
        if (savedInstanceState == null) {
            // we are starting from scratch
            ShowAfterStart showAfterStart = SharedPreferencesManager.getShowAfterStart(this);
            // The modify-list button starts hidden; only the DEVICE branch of replaceListViews
            // makes it visible again, so it stays hidden when the cloud tab opens first.
            final Button mButtonModifyList = (Button) findViewById(R.id.Button_navigation_main_settings_modifyList);
            mButtonModifyList.setVisibility(View.GONE);
            // For example, a stored LAST_READING_POSITION builds the device fragment first, then
            // opens the last e-book only if shouldLoadLastOpenedBook allows it.
            switch (showAfterStart) {
                case CLOUD_LIBRARY:
                    replaceListViews(ListViewSelector.CLOUD, false, SharedPreferencesManager.getViewType(this, activityId));
                    break;
                case LAST_READING_POSITION:
                    replaceListViews(ListViewSelector.DEVICE, false, SharedPreferencesManager.getViewType(this, activityId));
                    if (SharedPreferencesManager.shouldLoadLastOpenedBook(this)) {
                        openLastBook(AbstractBook.AbstractBookType.EBOOK);
                    }
                    break;
                case DEFAULT:
                case WOOKY_LIBRARY:
                    replaceListViews(ListViewSelector.DEVICE, false, SharedPreferencesManager.getViewType(this, activityId));
                    break;
            }

            // The Handler is created on the thread running onCreate, which is the main thread, so
            // receiver callbacks posted through it can touch views. onResume depends on this field
            // being set.
            resultReceiver = new DetachableResultReceiver(new Handler());

            // Process task notifications
            onNewIntent(this.getIntent());
        } else {
            // we are restoring after reset
            Fragment fragment = getSupportFragmentManager().findFragmentById(CONTAINER_LAYOUT_ID);
            // The listener is recovered only when the existing fragment is a list or grid
            // fragment. Otherwise mListener stays null and the select, cancel, remove and modify
            // buttons do nothing until the next replaceListViews.
            if (fragment != null && (fragment instanceof EBooksListFragment || fragment instanceof EBooksGridFragment)) {
                mListener = (EBooksViewInterface) fragment;
            }
            // mViewType is read from preferences rather than from the bundle. Because of this, a
            // later replaceListViews with the same tab and the stored type returns early instead
            // of rebuilding the restored fragment.
            if (savedInstanceState.containsKey(BUNDLE_ACTUAL_SELECTED_TAB)) {
                int selectedTab = savedInstanceState.getInt(BUNDLE_ACTUAL_SELECTED_TAB);
                // Converts the saved ordinal back to the enum, for example 1 becomes CLOUD, which
                // selects the cloud tab and hides the modify-list button.
                this.mActualFragment = ListViewSelector.values()[selectedTab];
                this.mViewType = SharedPreferencesManager.getViewType(this, activityId);
                final Button mButtonModifyList = (Button) findViewById(R.id.Button_navigation_main_settings_modifyList);
                switch (mActualFragment) {
                    case CLOUD:
                        mTabCloudButton.setSelected(true);
                        mButtonModifyList.setVisibility(View.GONE);
                        break;
                    case DEVICE:
                        mTabDeviceButton.setSelected(true);
                        mButtonModifyList.setVisibility(View.VISIBLE);
                        break;
                }
            }
            // Reuses the receiver saved by onSaveInstanceState; if reading it throws, a fresh
            // receiver bound to the main thread is used instead.
            try {
                this.resultReceiver = savedInstanceState.getParcelable("RESULT_RECEIVER");
            } catch (Exception e) {
                this.resultReceiver = new DetachableResultReceiver(new Handler());
            }
        }

        // app rater
        try {
            // The rating dialog is offered only when the preference allows it and the user id is
            // non-zero. An UnsupportedOperationException from this block is swallowed so creation
            // still finishes.
            if (SharedPreferencesManager.getShouldRateMeDialogShow(this) &&
                    (Reader.getInstance().getUserId() != 0)) {
                AppRater.app_launched(this, getSupportFragmentManager(), new AppRater.RateMeDialog());
            }
        } catch (UnsupportedOperationException e) {
        }
    }

    /**
     * Wires the confirm-area buttons. Cancel and remove hide the confirm area before forwarding to
     * the current fragment; select-all only forwards.
     */
    private void initializeNavigation() {
        findViewById(R.id.Button_navigation_main_cancelSelection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideConfirmAreaFromCancelSelection(EBooksActivity.this, true);
                if (mListener != null) {
                    mListener.onCancelSelectionButtonClicked();
                }
            }
        });
        findViewById(R.id.Button_navigation_main_selectAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSelectAllButtonClicked();
                }
            }
        });
        findViewById(R.id.Button_navigation_main_removeSelected).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideConfirmAreaFromRemoveItems(EBooksActivity.this, true);
                if (mListener != null) {
                    mListener.onRemoveItemsButtonClicked(0);
                }
            }
        });
        initializeSettingsButtons();
    }

    /**
     * Wires the settings-menu entries. Every handler that opens something or changes the list also
     * closes the SETTINGS menu, and modify-list additionally shows the confirm area before telling
     * the fragment.
     */
    private void initializeSettingsButtons() {
        mContextButtonSettings = (Button) findViewById(R.id.Button_navigation_main_settings_settings);
        mContextButtonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EBooksActivity.this, SettingsActivity.class);
                startActivity(intent);
                hideMenuFromSettingsClick(EBooksActivity.this, MenuViewSelector.SETTINGS, true);
            }
        });
        mContextButtonModifyList = (Button) findViewById(R.id.Button_navigation_main_settings_modifyList);
        // Hidden here; it becomes visible only when the device tab is shown.
        mContextButtonModifyList.setVisibility(View.GONE);
        findViewById(R.id.Button_navigation_main_settings_modifyList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmAreaFromModifyList(EBooksActivity.this, true);
                hideMenuFromModifyListClick(EBooksActivity.this, MenuViewSelector.SETTINGS, true);
                if (mListener != null) {
                    mListener.onModifyListButtonClicked();
                }
            }
        });
        mContextButtonViewType = (Button) findViewById(R.id.Button_navigation_main_settings_viewType);
        mContextButtonViewType.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // fragmentId stays empty unless the current fragment is a library fragment that
                // returns a non-empty id. The view-method dialog opens only in that case, but the
                // settings menu is closed either way.
                String fragmentId = "";
                final Fragment fragment = getSupportFragmentManager().findFragmentById(CONTAINER_LAYOUT_ID);
                try {
                    if (fragment != null && fragment instanceof AbstractLibraryViewFragment) {
                        fragmentId = ((AbstractLibraryViewFragment) fragment).getFragmentId();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (fragmentId != null && !"".equals(fragmentId)) {
                    onShowViewMethodDialog(fragmentId);
                }
                hideMenuFromViewTypeClick(EBooksActivity.this, MenuViewSelector.SETTINGS, true);
            }
        });
        mContextButtonWalkthrough = (TextView) findViewById(R.id.Button_navigation_main_settings_walkthrough);
        mContextButtonWalkthrough.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EBooksActivity.this, WalkThroughActivity.class);
                hideMenuFromWalkthroughClick(EBooksActivity.this, MenuViewSelector.SETTINGS, true);
                EBooksActivity.this.startActivity(intent);
            }
        });
        mContextButtonVariableServer = (TextView) findViewById(R.id.Button_navigation_main_settings_variable_server);

        mContextButtonNotificationList = (Button) findViewById(R.id.Button_navigation_main_notifications_viewType);
        mContextButtonNotificationList.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EBooksActivity.this, NotificationListActivity.class);
                hideMenuFromNotificationsClick(EBooksActivity.this, MenuViewSelector.SETTINGS, true);
                startActivity(intent);
            }
        });
    }

    /**
     * Each tab button rebuilds the list using the view type stored in preferences, with a slide
     * animation, and then closes both the settings and main menus. Tapping the tab already shown
     * with an unchanged type leaves the fragment alone because replaceListViews returns early, but
     * the menus still close.
     */
    private void initializeTabButtons() {
        mTabCloudButton = (Button) findViewById(R.id.Button_eBooks_cloud);
        mTabDeviceButton = (Button) findViewById(R.id.Button_eBooks_device);
        mTabCloudButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceListViews(ListViewSelector.CLOUD, true, SharedPreferencesManager.getViewType(EBooksActivity.this, activityId));
                hideSettingsMenuFromCloudTab(EBooksActivity.this, MenuViewSelector.SETTINGS, true);
                hideMainMenuFromCloudTab(EBooksActivity.this, MenuViewSelector.MAIN, true);
            }
        });
        mTabDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceListViews(ListViewSelector.DEVICE, true, SharedPreferencesManager.getViewType(EBooksActivity.this, activityId));
                hideSettingsMenuFromDeviceTab(EBooksActivity.this, MenuViewSelector.SETTINGS, true);
                hideMainMenuFromDeviceTab(EBooksActivity.this, MenuViewSelector.MAIN, true);
            }
        });
    }

    @Override
    public void onPause() {
        // Detaches this activity from the receiver before pausing; onResume attaches it again.
        resultReceiver.setListener(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // When setListener reports false, the receiver is asked to resend the last data it holds.
        if (!resultReceiver.setListener(this)) {
            resultReceiver.resendLastData();
        }
        Intent intent = new Intent(this, Worker.class);
        // Each resume queues a DOWNLOAD_BOOK_LIST task and passes the receiver along, so the
        // service can report back through onReceiveResult with codes 0 and 1.
        intent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
        intent.putExtra("sk.dordaro.android.eBookReader.Task", new Task(Task.TaskTypes.DOWNLOAD_BOOK_LIST));
        intent.putExtra("RESULT_RECEIVER", resultReceiver);
        // Calling the callback directly with code 0 shows the progress bar at once, before the
        // service is started and before it has reported anything.
        onReceiveResult(0, null);
        startService(intent);
        initializeBanner();
        resetButtons();
    }

    /**
     * Reapplies the string resources to the tab and settings labels. Each field is checked for
     * null because the lookups that set them may not have run.
     */
    private void resetButtons() {
        if (mTabCloudButton != null) {
            mTabCloudButton.setText(R.string.ebooks_Button_tabCloud);
        }
        if (mTabDeviceButton != null) {
            mTabDeviceButton.setText(R.string.ebooks_Button_tabDevice);
        }
        if (mContextButtonModifyList != null) {
            mContextButtonModifyList.setText(R.string.nav_main_Button_settings_modify);
        }
        if (mContextButtonSettings != null) {
            mContextButtonSettings.setText(R.string.nav_about_eBook_menu_settings);
        }
        if (mContextButtonViewType != null) {
            mContextButtonViewType.setText(R.string.dialog_viewMethod_TextView_heading);
        }
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        Log.d(TAG, "Received service result (resultrecv): " + resultCode);
        View progressBar = findViewById(R.id.ProgressBar_navigation_eShop_loading);
        if (progressBar != null) {
            // 0: service started, 1: service finished
            switch (resultCode) {
                case 0:
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    progressBar.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * We got a new intent, it could be notification clicked, so we take some action for that option
     */
    @Override
    public void onNewIntent(Intent intent) {
        // Acts only when a non-zero "notif" code is present; a missing key reads as 0, so ordinary
        // launches fall through untouched.
        final Bundle extras = intent.getExtras();
        if (extras != null && extras.getInt("notif") != 0) {
            // Cancel notifications
            Intent cancelNotificationsIntent = new Intent(this, Worker.class);
            cancelNotificationsIntent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.CancelNotifications");
            startService(cancelNotificationsIntent);

            if (extras.getInt("notif") >= 10000 &&
                    extras.getInt("notif") <= 10100) {
                // Not catching news in app
                String format = extras.getString("notif_message");
            }

            // Three exclusive outcomes: a cancel_bookID asks for confirmation to cancel that
            // download, otherwise a read_bookID opens that e-book, and otherwise the notification
            // list is shown.
            if (extras.getString("cancel_bookID") != null) {
                final String cancelBookId = extras.getString("cancel_bookID");
                if (cancelBookId != null) {
                    String cancel_message = getResources().getString(R.string.download_book_server_cancel);
                    // The dialog cannot be dismissed by back or an outside touch. Yes sends a
                    // CancelDownload request with the book id to the Worker service and shows a
                    // toast; No only dismisses it.
                    new AlertDialog.Builder(this).setCancelable(false).setMessage(cancel_message).setPositiveButton(
                            R.string.download_book_btn_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    Intent intent = new Intent(EBooksActivity.this, Worker.class);
                                    intent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.CancelDownload");
                                    intent.putExtra("sk.dordaro.android.eBookReader.BookId", cancelBookId);
                                    EBooksActivity.this.startService(intent);

                                    dialog.dismiss();

                                    Toast.makeText(EBooksActivity.this, EBooksActivity.this.getResources().getText(R.string.cancelDownloadEbook), Toast.LENGTH_LONG)
                                            .show();
                                }
                            }).setNegativeButton(R.string.download_book_btn_no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
            } else {
                if (extras.getString("read_bookID") != null) {
                    // Case 1
                    // No 1. User opens Reader. Present reading UI
                    final String readBookId = extras.getString("read_bookID");
                    if (readBookId != null) {
                        // set last opened ebookid ad start reading
                        Reader.getInstance().getSettings().setLastEBookId(readBookId);
                        Reader.getInstance().getSettings().setLastImageBookId(null);
                        Reader.getInstance().getSettings().setLastAudioBookId(null);
                        openLastBook(AbstractBook.AbstractBookType.EBOOK);
                    }
                } else {
                    // Case 2
                    // No 2. User opens Reader. Present NotificationList
                    Intent notificationListIntent = new Intent(this, NotificationListActivity.class);
                    // Starts the notification list with the new-task and clear-top flags, and
                    // forwards the notification code and message unchanged.
                    notificationListIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    notificationListIntent.putExtra("notif", extras.getInt("notif"));
                    notificationListIntent.putExtra("notif_message", extras.getString("notif_message"));
                    startActivity(notificationListIntent);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key resets the magazine labels and then still goes through the default key
        // handling, so back keeps its normal effect.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Reader.resetMagazinesLabels();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // ordinal() needs mActualFragment to be set, which replaceListViews does on first creation
        // and the restore path does when the saved tab key is present.
        outState.putInt(BUNDLE_ACTUAL_SELECTED_TAB, mActualFragment.ordinal());
        outState.putParcelable("RESULT_RECEIVER", this.resultReceiver);
    }

    /**
     * Replace the device / cloud library fragment and adjust state of the tab buttons
     *
     * @param listItem Item type
     */
    public void replaceListViews(ListViewSelector listItem, boolean withAnimation, ViewType viewType) {
        // A request for the tab and view type already shown returns early, without a transaction,
        // animation or confirm-area change. For example, onShowAs(GRID) while the device grid is
        // shown changes nothing.
        if (mActualFragment == listItem && this.mViewType == viewType) {
            return;
        }
        this.mViewType = viewType;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        switch (listItem) {
            case CLOUD:
                Log.i(TAG, "replaceListViews CLOUD");
                if (withAnimation) {
                    // The cloud tab slides in with the left animations, while the device tab uses
                    // the right ones, so switching tabs moves the content in opposite directions.
                    ft.setCustomAnimations(R.anim.slide_fragment_out_left, R.anim.slide_fragment_in_left);
                }
                AbstractLibraryViewFragment cloudFragment;
                // Any view type other than GRID, including null, produces a list fragment.
                if (this.mViewType != ViewType.GRID) {
                    cloudFragment = new EBooksCloudListFragment();
                } else {
                    cloudFragment = new EBooksCloudGridFragment();
                }
                // Passes any non-empty search text to the new fragment before it is attached, so
                // the new list starts filtered the same way as the old one.
                if (searchEditText != null && searchEditText.getText() != null && searchEditText.getText().length() > 0) {
                    cloudFragment.setSearchTextBeforeAttach(searchEditText.getText().toString());
                }
                // mListener points at the new fragment before the commit, so button clicks go to
                // it even while the transaction is still pending.
                mListener = cloudFragment;
                ft.replace(CONTAINER_LAYOUT_ID, cloudFragment);
                mActualFragment = ListViewSelector.CLOUD;
                mTabCloudButton.setSelected(true);
                mTabDeviceButton.setSelected(false);
                final Button modifyListButton = (Button) findViewById(R.id.Button_navigation_main_settings_modifyList);
                modifyListButton.setVisibility(View.GONE);
                break;
            case DEVICE:
                Log.i(TAG, "replaceListViews DEVICE");
                if (withAnimation) {
                    ft.setCustomAnimations(R.anim.slide_fragment_in_right, R.anim.slide_fragment_out_right);
                }
                AbstractLibraryViewFragment deviceFragment;
                if (this.mViewType != ViewType.GRID) {
                    deviceFragment = new EBooksDeviceListFragment();
                } else {
                    deviceFragment = new EBooksDeviceGridFragment();
                }
                if (searchEditText != null && searchEditText.getText() != null && searchEditText.getText().length() > 0) {
                    deviceFragment.setSearchTextBeforeAttach(searchEditText.getText().toString());
                }
                mListener = deviceFragment;
                ft.replace(CONTAINER_LAYOUT_ID, deviceFragment);
                mActualFragment = ListViewSelector.DEVICE;
                mTabDeviceButton.setSelected(true);
                mTabCloudButton.setSelected(false);
                final Button modifyListButton2 = (Button) findViewById(R.id.Button_navigation_main_settings_modifyList);
                modifyListButton2.setVisibility(View.VISIBLE);
                break;
        }
        // Every real swap hides the confirm area, so a selection started in the old fragment
        // cannot stay open over the new one.
        super.hideConfirmArea(true);
        // Runs as a normal commit; FragmentTransaction.commit throws IllegalStateException if it
        // is called after the activity state has been saved.
        ft.commit();
    }

    /**
     * This helper, like the ones below it, only forwards to the activity's own confirm-area or
     * hideMenu method with unchanged arguments; its name records which handler calls it.
     */
    private static void hideConfirmAreaFromCancelSelection(EBooksActivity activity, boolean animation) {
        activity.hideConfirmArea(animation);
    }

    private static void hideConfirmAreaFromRemoveItems(EBooksActivity activity, boolean animation) {
        activity.hideConfirmArea(animation);
    }

    private static void showConfirmAreaFromModifyList(EBooksActivity activity, boolean animation) {
        activity.showConfirmArea(animation);
    }

    private static void hideMenuFromViewTypeClick(EBooksActivity activity, MenuViewSelector menuItemSelected, boolean withAnimation) {
        activity.hideMenu(menuItemSelected, withAnimation);
    }

    private static void hideMenuFromWalkthroughClick(EBooksActivity activity, MenuViewSelector menuItemSelected, boolean withAnimation) {
        activity.hideMenu(menuItemSelected, withAnimation);
    }

    private static void hideMenuFromNotificationsClick(EBooksActivity activity, MenuViewSelector menuItemSelected, boolean withAnimation) {
        activity.hideMenu(menuItemSelected, withAnimation);
    }

    private static void hideMenuFromModifyListClick(EBooksActivity activity, MenuViewSelector menuItemSelected, boolean withAnimation) {
        activity.hideMenu(menuItemSelected, withAnimation);
    }

    private static void hideMenuFromSettingsClick(EBooksActivity activity, MenuViewSelector menuItemSelected, boolean withAnimation) {
        activity.hideMenu(menuItemSelected, withAnimation);
    }

    private static void hideSettingsMenuFromCloudTab(EBooksActivity activity, MenuViewSelector menuViewSelector, boolean withAnimation) {
        activity.hideMenu(menuViewSelector, withAnimation);
    }

    private static void hideMainMenuFromCloudTab(EBooksActivity activity, MenuViewSelector menuViewSelector, boolean withAnimation) {
        activity.hideMenu(menuViewSelector, withAnimation);
    }

    private static void hideSettingsMenuFromDeviceTab(EBooksActivity activity, MenuViewSelector menuViewSelector, boolean withAnimation) {
        activity.hideMenu(menuViewSelector, withAnimation);
    }

    private static void hideMainMenuFromDeviceTab(EBooksActivity activity, MenuViewSelector menuViewSelector, boolean withAnimation) {
        activity.hideMenu(menuViewSelector, withAnimation);
    }

    @Override
    public void onCancelAllDownloadsButtonClicked() {
        // Only logs the click; no downloads are touched here.
        Log.d(TAG, "onCancelAllDownloadsButtonClicked()");

    }

    @Override
    public void onSortBy(AbstractLibraryViewFragment.ListOrder sortOption) {
        Log.d(TAG, "onSortBy(" + sortOption + ")");
        Fragment fragment = getSupportFragmentManager().findFragmentById(CONTAINER_LAYOUT_ID);
        try {
            if (fragment != null && fragment instanceof AbstractLibraryViewFragment) {
                ((AbstractLibraryViewFragment) fragment).saveOrderPreference(sortOption);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNegativeButtonClicked(IDialogListener.DialogType dialogType, IAbstractDialog dialog) {
    }

    @Override
    public void onShowAs(ViewType type) {
        // The type is saved before the swap because tab clicks read it from preferences. A changed
        // type rebuilds the current tab's fragment without animation, while the same type is a
        // no-op.
        Log.d(TAG, "onShowAs(" + type + ")");
        SharedPreferencesManager.saveViewType(type, this, activityId);
        replaceListViews(mActualFragment, false, type);
    }

    public void onShowViewMethodDialog(String fragmentId) {
        // Tells the dialog which activity and fragment it configures, so choices it reports
        // through onShowAs and onSortBy apply to this screen's stored view type and the current
        // fragment.
        DialogFragment dialog = ViewMethodDialog.newInstance();
        if (dialog instanceof ViewMethodDialog) {
            ((ViewMethodDialog) dialog).setActivityId(EBooksActivity.activityId);
            ((ViewMethodDialog) dialog).setFragmentId(fragmentId);
        }
        showDialog(dialog, this);
    }

    @Override
    public void onPositiveButtonClicked(IDialogListener.DialogType dialogType, IAbstractDialog dialog) {

    }

    @Override
    public void searchAreaTextChanged(String s) {
        final Fragment mFragmentCloud = getSupportFragmentManager().findFragmentById(R.id.RelativeLayout_eBooks_container);
        try {
            ((AbsEbooksFragment) mFragmentCloud).filterAdapter(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void closeSettingsMenu() {
    }

    private void initializeBanner() {
    }
}
