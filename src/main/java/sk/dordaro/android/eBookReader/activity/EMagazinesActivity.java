/*
 * Shows the user's magazine library as a view pager with one page per library group plus a leading
 * page for all magazines. Each page is a list or grid fragment, chosen by a saved view-type
 * preference. The activity holds the pager, its GroupPagerAdapter and mListener; navigation and
 * settings buttons call mListener, and the adapter forwards each call to the fragment on the
 * current page. On resume the activity attaches a DetachableResultReceiver, asks the Worker
 * service to download the book list, and registers a broadcast receiver whose messages refresh the
 * adapter; on pause both are detached. Notification intents can cancel a magazine download or open
 * a magazine directly.
 */
package sk.dordaro.android.eBookReader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.ImageBookGroup;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.ebook.Task;
import sk.dordaro.android.eBookReader.ebook.Worker;
import sk.dordaro.android.eBookReader.fragment.AbsMagazinesFragment;
import sk.dordaro.android.eBookReader.fragment.AbstractLibraryViewFragment;
import sk.dordaro.android.eBookReader.fragment.MagazinesEmptyFragment;
import sk.dordaro.android.eBookReader.fragment.MagazinesGridFragment;
import sk.dordaro.android.eBookReader.fragment.MagazinesListFragment;
import sk.dordaro.android.eBookReader.fragment.dialog.AppRater;
import sk.dordaro.android.eBookReader.fragment.dialog.IAbstractDialog;
import sk.dordaro.android.eBookReader.fragment.dialog.IDialogListener;
import sk.dordaro.android.eBookReader.fragment.dialog.IDialogViewMethodListener;
import sk.dordaro.android.eBookReader.fragment.dialog.MagazineViewMethodDialog;
import sk.dordaro.android.eBookReader.util.DetachableResultReceiver;
import sk.dordaro.android.eBookReader.util.SharedPreferencesManager;
import sk.dordaro.android.eBookReader.view.NonSwipeableViewPager;

public class EMagazinesActivity extends MainAbstractActivity implements IDialogViewMethodListener,
        View.OnClickListener, DetachableResultReceiver.Receiver {
    public static final String TAG = "WookySuperReader: " + EMagazinesActivity.class.getSimpleName();
    /**
     * Key under which this screen's view-type preference is saved and read, used by getItem,
     * onShowAs and the view-method dialog.
     */
    public static final String activityId = EMagazinesActivity.class.getSimpleName();
    /**
     * Bundle key for the pager's paging flag, written in onSaveInstanceState and read in onCreate
     * so a rotation during list editing keeps swiping disabled.
     */
    public static final String BUNDLE_SAVED_VIEWPAGER_ENABLED = "swipeable_viewpager_enabled";

    /**
     * Row adapter that always reports 20 rows and returns null items and id 0; each row is an
     * inflated list item whose action button calls showEMagaznieInfo.
     */
    public class EMagazinesAdapter extends BaseAdapter {
        public LayoutInflater inflater;

        /**
         * Caches the row's button in the view tag so recycled rows skip findViewById.
         */
        public class EMagazineHolder {
            public Button button;
        }

        /**
         * Creates the adapter.
         *
         * @param inContext The context of this adapter.
         */
        public EMagazinesAdapter(Context inContext) {

            // The context is cast to Activity to reach its inflater, so only an Activity may be
            // passed.
            inflater =((Activity) inContext).getLayoutInflater();
        }

        @Override
        public int getCount() {

            return 20;
        }

        @Override
        public Object getItem(int position) {

            return null;
        }

        @Override
        public long getItemId(int position) {

            return 0;
        }

        /**
         * Inflates a new row only when convertView is null and stores a holder in its tag; a
         * recycled row reuses that holder. The click listener is set again on every bind, so a
         * recycled row does not keep a listener from an earlier position. If the inflater is null
         * and there is no convertView, the null convertView is returned unchanged.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            final EMagazineHolder holder;

            if (rowView == null) {
                // Get a LayoutInflater object to inflate the list item layout
                if (inflater != null) {
                    rowView = inflater.inflate(R.layout.n_emagazine_listitem, parent, false);

                    holder = new EMagazineHolder();
                    holder.button = (Button) rowView.findViewById(R.id.Button_emagazine_listitem_action);

                    rowView.setTag(holder);
                } else {
                    return rowView;
                }
            } else {
                holder = (EMagazineHolder) rowView.getTag();
            }

            holder.button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    showEMagaznieInfo();
                }
            });

            return rowView;
        }

    }

    /**
     * The fragment's page adapter, which provides the pages to the view pager widget.
     */
    public GroupPagerAdapter mAdapter;

    /**
     * The pager widget, which handles animation and allows swiping horizontally
     * between magazine groups.
     */
    public NonSwipeableViewPager mPager;

    /**
     * The pager indiciator
     */
    public PagerTabStrip titles;

    /**
     * Target of the navigation buttons; updateAdapter points it at the current GroupPagerAdapter
     * and clears it when there are no groups, so button clicks then reach no fragment.
     */
    public EBooksActivity.EBooksViewInterface mListener;

    /**
     * Created once in onResume and registered there, unregistered in onPause; receiverIsRegistered
     * records whether registration succeeded, so onPause only unregisters a receiver that was
     * actually added.
     */
    public BroadcastReceiver receiver;
    public boolean receiverIsRegistered;

    public final int CONTAINER_LAYOUT_ID = R.id.RelativeLayout_eBooks_container;

    /**
     * Filter criteria for view.
     */
    public String searchText = null;

    /**
     * Pager content used when the library has no groups: one page holding MagazinesEmptyFragment
     * with a blank title, and no entries for the title picker.
     */
    public static class EmptyPagerAdapter extends FragmentStatePagerAdapter  {
        public EmptyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return new MagazinesEmptyFragment();
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        public CharSequence[] getItems() {
            return new CharSequence[] {};
        }
    }

    /**
     * A simple pager adapter that represents {@link sk.dordaro.android.eBookReader.fragment.AbstractLibraryViewFragment}
     * objects, in sequence.
     */
    public class GroupPagerAdapter extends FragmentStatePagerAdapter implements EBooksActivity.EBooksViewInterface {
        /**
         * Groups sorted by name in setItems; page n shows items.get(n-1), because page 0 is the
         * all-magazines page.
         */
        public List<ImageBookGroup> items;
        /**
         * Collator using Czech locale rules; the canonical decomposition set in the constructor
         * makes names that differ only in Unicode composition of accented letters compare equal.
         */
        public Collator localizedCollator = Collator.getInstance(new Locale("cs"));

        public GroupPagerAdapter(FragmentManager fm) {
            super(fm);
            localizedCollator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        }

        /**
         * One page per group plus the all page, so 3 groups give 4 pages; before any list is set
         * there are no pages.
         */
        @Override
        public int getCount() {
            if (items == null){
                return 0;
            }
            // adds 1 'all shelves' fragment
            return (items.size()+1);
        }

        /**
         * Picks the fragment class by the ordinal of the saved view type: 0 gives a list fragment,
         * 1 a grid fragment, and any other ordinal leaves the result null. Page 0 gets the
         * all-magazines instance, and page n the instance for the id of items.get(n-1); for
         * example, page 2 shows the second group in sorted order. Null is also returned while
         * there are no groups.
         */
        @Override
        public Fragment getItem(int position) {

            //0 item is always the 'all' magazines fragment
            if (items == null || items.size() <= 0){
                return null;
            }

            Fragment fragment = null;

            // return fragment based on the saved view type setting
            switch (SharedPreferencesManager.getViewType(EMagazinesActivity.this, activityId).ordinal()) {
            case 0:
                if (position == 0 ) {
                    fragment = MagazinesListFragment.getAllInstance();
                }else{
                    fragment = MagazinesListFragment.getInstance(items.get(position-1).getId());
                }
                break;
            case 1:
                if (position == 0 ) {
                    fragment = MagazinesGridFragment.getAllInstance();
                }else{
                    fragment = MagazinesGridFragment.getInstance(items.get(position-1).getId());
                }
                break;
            default:
                break;
            }
            return fragment;
        }

        /**
         * Page 0's title comes from a string resource; other pages use the group name at
         * position-1, or null when no items are set.
         */
        @Override
        public CharSequence getPageTitle(int position) {

            //0 item is always the 'all' magazines fragment -> is translated via resource folder
            if(position == 0){
                return getResources().getString(R.string.magazines_tab_all);
            }

            return items != null? items.get(position-1).getGroupName() : null;
        }

        /**
         * Builds the title picker's entries, one per page in pager order, so the index picked in
         * the dialog is the page index. For example, two groups give the all-tab title followed by
         * both group names. An empty array is returned when there are no groups.
         */
        public CharSequence[] getItems() {
            if (items == null || items.size() <= 0) {
                return new CharSequence[] {};
            }

            CharSequence[] charList = new CharSequence[getCount()];
            for (int i = 0; i < getCount(); i++){
                charList[i] = getPageTitle(i);
            }
            return charList;
        }

        /**
         * Selection mode ends here, so swiping is enabled again before the current page's fragment
         * is told. The fragment is looked up through instantiateItem for the current page; a
         * fragment that does not implement EBooksViewInterface only causes a printed stack trace.
         */
        @Override
        public void onCancelSelectionButtonClicked() {
            mPager.setPagingEnabled(true);
            Object objectInstance = instantiateItem(null, mPager.getCurrentItem());
            if(objectInstance instanceof Fragment){
                Fragment fragment = (Fragment) objectInstance ;
                if (fragment != null) {
                    try {
                        ((EBooksActivity.EBooksViewInterface) fragment).onCancelSelectionButtonClicked();
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Unlike the other callbacks this leaves the paging flag untouched, keeping whatever state
         * onModifyListButtonClicked set.
         */
        @Override
        public void onSelectAllButtonClicked() {
            Object objectInstance = instantiateItem(null, mPager.getCurrentItem());
            if (!(objectInstance instanceof Fragment)) {
                return;
            }
            Fragment fragment = (Fragment) objectInstance;

            try {
                ((EBooksActivity.EBooksViewInterface) fragment).onSelectAllButtonClicked();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }

        /**
         * Removal ends selection mode: paging is re-enabled and the position value from the caller
         * is passed on unchanged to the current page's fragment.
         */
        @Override
        public void onRemoveItemsButtonClicked(int position) {
            mPager.setPagingEnabled(true);
            Object objectInstance = instantiateItem(null, mPager.getCurrentItem());
            if(objectInstance instanceof Fragment){
                Fragment fragment = (Fragment) objectInstance ;
                if (fragment != null) {
                    try {
                        ((EBooksActivity.EBooksViewInterface) fragment).onRemoveItemsButtonClicked(position);
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Paging is disabled before edit mode starts, so the user cannot swipe to another group
         * while items on this page are selected; the cancel and remove callbacks enable it again.
         */
        @Override
        public void onModifyListButtonClicked() {
            mPager.setPagingEnabled(false);
            //start sending clicked event to fragment holder
            Object objectInstance = instantiateItem(null, mPager.getCurrentItem());
            if(objectInstance instanceof Fragment){
                Fragment fragment = (Fragment) objectInstance ;
                if (fragment != null) {
                    try {
                        ((EBooksActivity.EBooksViewInterface) fragment).onModifyListButtonClicked();
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Sorts the given list in place by group name with the Czech collator, then stores that
         * same list, so the caller's list is reordered too. notifyDataSetChanged makes the pager
         * refresh its pages and titles.
         */
        public void setItems(List<ImageBookGroup> newItems) {
            Collections.sort(newItems, new Comparator<ImageBookGroup>() {
                public int compare(ImageBookGroup group1, ImageBookGroup group2) {
                    return localizedCollator.compare(group1.getGroupName(), group2.getGroupName()); // Compare group names
                }
            });
            items = newItems;
            notifyDataSetChanged();
        }
    }

    /**
     * Wires the confirm-area buttons to mListener. Cancel and remove hide the confirm area before
     * forwarding, while select all leaves it shown. When mListener is null, as with no groups,
     * each click only changes the UI.
     */
    private void initializeNavigation() {
        findViewById(R.id.Button_navigation_main_cancelSelection).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EMagazinesActivity.super.hideConfirmArea(true);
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
                EMagazinesActivity.super.hideConfirmArea(true);
                if (mListener != null) {
                    mListener.onRemoveItemsButtonClicked(1);
                }
            }
        });

        initializeSettingsButtons();
    }

    /**
     * Wires the settings-menu buttons, each of which hides the settings menu after acting. The
     * modify-list button, the view-type button and its divider are made visible here.
     */
    private void initializeSettingsButtons() {

        //onclick on Settings button show SettingActivity
        findViewById(R.id.Button_navigation_main_settings_settings).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent settingsIntent = new Intent(EMagazinesActivity.this, SettingsActivity.class);
                startActivity(settingsIntent);
                EMagazinesActivity.super.hideMenu(MenuViewSelector.SETTINGS, true);
            }
        });

             //onclick on Modify list button show "menage library" view as if the menage library button was pushed
        ((Button) findViewById(R.id.Button_navigation_main_settings_modifyList)).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.Button_navigation_main_settings_modifyList)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shows the confirm area, which cancel and remove later hide, then starts edit
                // mode in the current fragment through mListener.
                EMagazinesActivity.super.showConfirmArea(true);
                EMagazinesActivity.super.hideMenu(MenuViewSelector.SETTINGS, true);
                if (mListener != null) {
                    mListener.onModifyListButtonClicked();
                }
            }
        });

        //Onclick on change view type button display dialog as if edit button was pushed
        findViewById(R.id.View_navigation_main_settings_viewTypeDivider).setVisibility(View.VISIBLE);
        findViewById(R.id.Button_navigation_main_settings_viewType).setVisibility(View.VISIBLE);
        findViewById(R.id.Button_navigation_main_settings_viewType).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onShowViewMethodDialog(AbsMagazinesFragment.getStaticFragmentId());
                EMagazinesActivity.super.hideMenu(MenuViewSelector.SETTINGS, true);
            }
        });

        //onclick on Show Walkthrough button show "Walkthrough" activity
        findViewById(R.id.Button_navigation_main_settings_walkthrough).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent walkThroughIntent = new Intent(EMagazinesActivity.this, WalkThroughActivity.class);
                EMagazinesActivity.super.hideMenu(MenuViewSelector.SETTINGS, true);
                startActivity(walkThroughIntent);
            }
        });

        findViewById(R.id.Button_navigation_main_notifications_viewType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent notificationIntent = new Intent(EMagazinesActivity.this, NotificationListActivity.class);
                EMagazinesActivity.super.hideMenu(MenuViewSelector.SETTINGS, true);
                startActivity(notificationIntent);
            }
        });
    }

    /**
     * Clearing the adapter first forces updateAdapter to build a new one even when the group count
     * has not changed, so getItem runs again and picks fragments for a newly chosen view type.
     */
    private void recreateAdapter() {
        mAdapter = null;
        updateAdapter();
    }

    /**
     * Rebuilds the pager adapter from the library groups, or shows an empty
     * page when there are no groups.
     */
    private void updateAdapter() {
        // Groups come from the Reader singleton's library. A new adapter is built when none exists
        // or when the group count differs from the page count minus the all page. For example, an
        // adapter with 4 pages stands for 3 groups: a library of 3 groups only triggers
        // notifyDataSetChanged on the existing sorted list, while 4 groups cause a rebuild.
        List<ImageBookGroup> magazines = Reader.getInstance().getGroupsLibrary();
        if(magazines != null && magazines.size() != 0){
            if(mAdapter == null || magazines.size() != mAdapter.getCount()-1){
                mAdapter = new GroupPagerAdapter(getSupportFragmentManager());
                mListener = mAdapter;
                mAdapter.setItems(magazines);
                mPager.setAdapter(mAdapter);
                titles.setVisibility(View.VISIBLE);
                // A rebuilt adapter starts with unfiltered fragments, so a remembered search is
                // applied again to the current page.
                if(searchText != null){
                    searchAreaTextChanged(searchText);
                }
            }else{
                mAdapter.notifyDataSetChanged();
            }
        }else{
            // With no groups, the single empty page is shown and mAdapter and mListener are
            // cleared, so the next update rebuilds from scratch and navigation clicks reach no
            // fragment; the title strip is hidden.
            mPager.setAdapter(new EmptyPagerAdapter(getSupportFragmentManager()));
            mAdapter = null;
            mListener = null;
            titles.setVisibility(View.GONE);
        }
    }


    /**
     * Tapping the title strip lists every page title in a dialog and moves the pager to the chosen
     * page; the item index matches the page index because getItems follows the pager order.
     */
    @Override
    public void onClick(View v) {
        Log.d(TAG, "on click");
        final CharSequence[] items = (CharSequence[]) mAdapter.getItems();
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true);
        AlertDialog dialog = builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                mPager.setCurrentItem(item);
            }
        }).create();
        dialog.show();
    }

    /**
     * Sets up the pager, restores or creates the result receiver, and wires navigation and the
     * title strip; it may then open the last book or show the rating dialog. The pager and the
     * title strip must be assigned here because onResume calls updateAdapter, which uses both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //to cancell the open book notification if stil there
        Intent cancelNotifications = new Intent(this, Worker.class);
        // Every launch first asks the Worker service to cancel notifications.
        cancelNotifications.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.CancelNotifications");
        startService(cancelNotifications);

        //set layout
        setContentView(R.layout.n_emagazines);

        //initialize ViewPager
        mPager = (NonSwipeableViewPager) findViewById(R.id.pager);

        //initialize saved instance state if available (usually after screen rotate)
        if (savedInstanceState != null) {
            // On recreation the saved paging flag is restored, defaulting to enabled; if reading
            // the saved receiver throws, a fresh one replaces it.
            mPager.setPagingEnabled(savedInstanceState.getBoolean(BUNDLE_SAVED_VIEWPAGER_ENABLED, true));
            try {
                resultReceiver = (DetachableResultReceiver) savedInstanceState.getParcelable("RESULT_RECEIVER");
            } catch (Exception e) {
                resultReceiver = new DetachableResultReceiver(new Handler());
            }

        } else {
            // A fresh start also handles the launching intent here, because the system only calls
            // onNewIntent for intents delivered to an existing instance.
            resultReceiver = new DetachableResultReceiver(new Handler());

            /** Handle information about open book from notification **/
            onNewIntent(getIntent());

        }

        setActualMenuItem(MainMenuSelector.E_MAGAZINES);

        super.initializeViews(false);

        super.initializeSearchButtons();

        initializeNavigation();

        // Each page change reapplies the remembered search text, because filterAdapter acts only
        // on the fragment of the current page.
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                ((Button)findViewById(R.id.Button_navigation_main_settings_viewType)).setVisibility(View.VISIBLE);
                searchAreaTextChanged(searchText);
            }


            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {


            }
        });

        titles = (PagerTabStrip) findViewById(R.id.TitlePager_eMagazines);
        titles.setTabIndicatorColorResource(R.color.titlepager_indicator);
        titles.setTextColor(getResources().getColor(R.color.titlepager_text_color));
        // The activity itself handles taps on the strip; see onClick.
        titles.setOnClickListener(this);


        /** if in settings set open book activity on app start -> open it */
        if(SharedPreferencesManager.getShowAfterStart(this) == EBooksActivity.ShowAfterStart.LAST_READING_POSITION && SharedPreferencesManager.shouldLoadLastOpenedBook(this)){
            openLastBook(AbstractBook.AbstractBookType.IMAGEBOOK);
        }

        //if app should show rate me dialog -> show it after launch and saving information about launch
        if(SharedPreferencesManager.getShouldRateMeDialogShow(this) && Reader.getInstance().getUserId() != 0){
            AppRater.app_launched(this,getSupportFragmentManager(), new AppRater.RateMeDialog());
        }
    }

    /**
     * Handles notification intents, which carry a non-zero int extra notif; any other intent is
     * ignored. Notifications are cancelled first. A cancel_emagazineID extra then asks for
     * confirmation in a non-cancellable dialog and, on yes, sends that id to the Worker as a
     * download to cancel. A read_magazineID extra makes that magazine the last image book, clears
     * the last e-book and audio book, and opens it. Both extras may be handled from the same
     * intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        if (extras != null && extras.getInt("notif") != 0) {

            Intent cancelNotifications = new Intent(this, Worker.class);
            cancelNotifications.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.CancelNotifications");
            startService(cancelNotifications);

            //cancel magazine download
            if (extras.getString("cancel_emagazineID") != null){
                final String cancelMagazineId = extras.getString("cancel_emagazineID");
                if(cancelMagazineId != null){

                    String alert = this.getResources().getString(R.string.download_magazine_server_cancel);

                    new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setMessage(alert)
                            .setPositiveButton(R.string.download_book_btn_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent cancelDownloadIntent = new Intent(EMagazinesActivity.this, Worker.class);
                                    cancelDownloadIntent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.CancelDownload");
                                    cancelDownloadIntent.putExtra("sk.dordaro.android.eBookReader.BookId", cancelMagazineId);
                                    startService(cancelDownloadIntent);

                                    dialog.dismiss();

                                    Toast.makeText(EMagazinesActivity.this, EMagazinesActivity.this.getResources().getText(R.string.cancelDownloadEmagazine), Toast.LENGTH_LONG).show();
                                }
                            })
                            .setNegativeButton(R.string.download_book_btn_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();

                }
            }

            //open magazine
            if (extras.getString("read_magazineID") != null){
                String openMagazineId = extras.getString("read_magazineID");
                if(openMagazineId != null){
                    Reader.getInstance().getSettings().setLastEBookId(null);
                    Reader.getInstance().getSettings().setLastImageBookId(openMagazineId);
                    Reader.getInstance().getSettings().setLastAudioBookId(null);

                    openLastBook(AbstractBook.AbstractBookType.IMAGEBOOK);
                }
            }
        }
    }

    /**
     * Mirrors onResume: the broadcast receiver is unregistered only if its registration succeeded,
     * and the result receiver's listener is cleared before the superclass pauses.
     */
    @Override
    public void onPause() {
        if (receiverIsRegistered) {
            unregisterReceiver(receiver);
            receiverIsRegistered = false;
        }
        resultReceiver.setListener(null);
        super.onPause();
    }

    /**
     * Drives the loading indicator: code 0 shows it and code 1 hides it, while other codes and a
     * missing view are ignored. resultData is not read, so null is accepted.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        //resultcodes are: 0 - starting download, 1 - completed download
        Log.d(TAG, "Received service result (resultrecv): " + resultCode);
        View v = findViewById(R.id.ProgressBar_navigation_eShop_loading);
        if (v != null) {
            switch (resultCode) {
                case 0:
                    v.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    v.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Re-attaches this activity to the result receiver, then queues a DOWNLOAD_BOOK_LIST task with
     * the Worker and passes the receiver along, so its result codes reach onReceiveResult. The
     * indicator is shown before the service starts, so it stays visible until a result code 1
     * hides it.
     */
    @Override
    public void onResume() {
        super.onResume();
        //allways set listener
        if (!resultReceiver.setListener(this)) {
            //update UI with last received progress
            resultReceiver.resendLastData();
        }

        Intent intent = new Intent(this, Worker.class);
        intent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
        intent.putExtra("sk.dordaro.android.eBookReader.Task", new Task(Task.TaskTypes.DOWNLOAD_BOOK_LIST));
        intent.putExtra("RESULT_RECEIVER", resultReceiver);
        onReceiveResult(0, null);//show loading information (will be hidden if task finished)
        startService(intent);

        try {

            if (receiver == null) {
                // The receiver is created once and reused across resumes; every ANNOUNCE broadcast
                // refreshes the pager from the library.
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        updateAdapter();
                    }

                };
            }
            // If registration throws IllegalArgumentException the flag is not set to true, so
            // onPause skips unregistering.
            registerReceiver(receiver, new IntentFilter("sk.dordaro.android.eBookReader.ANNOUNCE"));
            receiverIsRegistered = true;
        } catch (IllegalArgumentException e) {
            //just skip including of reciver to the list.
        }

        // updating adapter
        try{
            // An UnsupportedOperationException while loading the groups is swallowed, leaving the
            // pager as it was.
            updateAdapter();
        }catch(UnsupportedOperationException e){
            //conncection problem -> can't download book list -> print empty list
        }

    }

    @Override
    public void closeSettingsMenu() {
    }

    /**
     * Saves what onCreate restores: the paging flag, so edit mode survives rotation, and the
     * result receiver.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(BUNDLE_SAVED_VIEWPAGER_ENABLED, mPager.getPagingEnabled());
        outState.putParcelable("RESULT_RECEIVER", resultReceiver);
    }

    /**
     * Stores the chosen view type under activityId and recreates the adapter, so every page is
     * rebuilt with the matching list or grid fragment.
     */
    @Override
    public void onShowAs(IDialogViewMethodListener.ViewType selectedViewType) {
        Log.d(TAG, "onShowAs("+selectedViewType+")");
        SharedPreferencesManager.saveViewType(selectedViewType, this, activityId);
        recreateAdapter();

    }

    @Override
    public void onPositiveButtonClicked(IDialogListener.DialogType type, IAbstractDialog view) {
    }

    @Override
    public void onNegativeButtonClicked(IDialogListener.DialogType type, IAbstractDialog view) {
    }

    /**
     * Shows the view method dialog.
     *
     * @param selectedFragmentId actual fragment ID string value.
     */
    public void onShowViewMethodDialog(String selectedFragmentId) {
        // Only a MagazineViewMethodDialog is given the activity id and the fragment id before it
        // is shown.
        DialogFragment fragment = MagazineViewMethodDialog.newInstance();


        if (fragment instanceof MagazineViewMethodDialog) {
            ((MagazineViewMethodDialog) fragment).setActivityId(activityId);
            ((MagazineViewMethodDialog) fragment).setFragmentId(selectedFragmentId);
        }
        showDialog(fragment, this);

    }

    /**
     * The order is saved by the current page's fragment when that fragment is an
     * AbstractLibraryViewFragment. Otherwise, or if that call throws, the order is saved directly
     * under the magazines fragment id. Nothing is saved when there is no pager or adapter, as when
     * the library has no groups.
     */
    @Override
    public void onSortBy(AbstractLibraryViewFragment.ListOrder selectedListOrder) {
        Log.d(TAG, "onSortBy("+selectedListOrder+")");
        if (mPager != null && mAdapter != null) {
            FragmentStatePagerAdapter adapter = mAdapter;
            Fragment f = (Fragment) adapter.instantiateItem(null, mPager.getCurrentItem());
            try {
                if (f != null && f instanceof AbstractLibraryViewFragment) {
                    ((AbstractLibraryViewFragment) f).saveOrderPreference(selectedListOrder);
                } else {
                    SharedPreferencesManager.saveOrder(selectedListOrder, this, AbsMagazinesFragment.getStaticFragmentId());
                }
            }catch (Exception e){
                SharedPreferencesManager.saveOrder(selectedListOrder, this, AbsMagazinesFragment.getStaticFragmentId());
                e.printStackTrace();
            }
        }

    }

    /**
     * Show message box with all E magazine info
     */
    private void showEMagaznieInfo() {

    }

    /**
     * Remembers the text so later page changes and adapter rebuilds can reapply it, then filters
     * the fragment of the current page. With no adapter, as when there are no groups, the
     * NullPointerException ends the call after the text has been stored.
     */
    @Override
    public void searchAreaTextChanged(String text) {
        this.searchText = text;
        Object objectInstance = null;
        try {
            objectInstance = mAdapter.instantiateItem(null, mPager.getCurrentItem());
        } catch (NullPointerException e) {
            e.printStackTrace();
            return;
        }
        if (objectInstance instanceof Fragment) {
            try {
                ((AbstractLibraryViewFragment) objectInstance).filterAdapter(text);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
