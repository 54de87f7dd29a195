/*
 * Shows the user's audiobook library in one container view, hosting either a grid or a list
 * fragment chosen from a saved view-type preference, and swaps between them when the user picks
 * another view method. The hosted fragment is also kept in mListener, and the cancel, select-all,
 * remove and modify-list buttons forward their clicks through it. A DetachableResultReceiver
 * carries results from the Worker service back to onReceiveResult, which shows or hides a loading
 * progress bar. The receiver is saved in the instance state, attached in onResume and detached in
 * onPause. onNewIntent reads notification extras either to cancel an audiobook download or to open
 * an audiobook in the reader.
 */
package sk.dordaro.android.eBookReader.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.FileNotFoundException;
import java.io.IOException;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.ebook.Task;
import sk.dordaro.android.eBookReader.ebook.Worker;
import sk.dordaro.android.eBookReader.fragment.AbsAudioBooksFragment;
import sk.dordaro.android.eBookReader.fragment.AbstractLibraryViewFragment;
import sk.dordaro.android.eBookReader.fragment.AudiobooksGridFragment;
import sk.dordaro.android.eBookReader.fragment.AudiobooksListFragment;
import sk.dordaro.android.eBookReader.fragment.dialog.AppRater;
import sk.dordaro.android.eBookReader.fragment.dialog.IAbstractDialog;
import sk.dordaro.android.eBookReader.fragment.dialog.IDialogListener;
import sk.dordaro.android.eBookReader.fragment.dialog.IDialogViewMethodListener;
import sk.dordaro.android.eBookReader.fragment.dialog.ViewMethodDialog;
import sk.dordaro.android.eBookReader.util.DetachableResultReceiver;
import sk.dordaro.android.eBookReader.util.SharedPreferencesManager;

import unnamed.TextHelper;

/**
 * Activity for showing list of audiobooks.
 */
public class EAudiobooksActivity extends MainAbstractActivity
        implements DetachableResultReceiver.Receiver, IDialogViewMethodListener
{
    
    /**
     * Read from SharedPreferences in onCreate under activityId, and in this class used only there
     * to choose between the grid and the list fragment for the first launch.
     */
    public IDialogViewMethodListener.ViewType mViewType;
    
    
    /**
     * Key under which this screen's view type is saved and read, and the activity id handed to
     * ViewMethodDialog.
     */
    public static final String activityId = EAudiobooksActivity.class.getSimpleName();
    
    /**
     * Currently shown audiobook library fragment.
     */
    public EBooksActivity.EBooksViewInterface mListener;
    
    
    public static final String TAG = TextHelper.appendSimpleName( EAudiobooksActivity.class, TextHelper.startBuilder( "eBookReader - " ) );
    
    /**
     * Container that holds the library fragment; the view-type button looks the current fragment
     * up through this field, while the other methods use the same resource id directly.
     */
    public final int CONTAINER_LAYOUT_ID;
    
    public EAudiobooksActivity()
    {
        CONTAINER_LAYOUT_ID = R.id.RelativeLayout_AudioBooks_container;
    }
    
    /**
     * Left empty, so a request to close the settings menu does nothing extra on this screen.
     */
    @Override
    public void closeSettingsMenu()
    {
    }
    
    
    /**
     * Sets actions for navigation buttons when selecting e-Books.
     */
    private void initializeNavigation()
    {
        // Hides the confirm area before telling the fragment, so the area is hidden even when
        // mListener is null.
        findViewById( R.id.Button_navigation_main_cancelSelection ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                hideConfirmArea( true );
                if( mListener != null ) {
                    mListener.onCancelSelectionButtonClicked();
                }
            }
        } );
        // Select-all changes only the fragment's selection and leaves the confirm area showing.
        findViewById( R.id.Button_navigation_main_selectAll ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                if( mListener != null ) {
                    mListener.onSelectAllButtonClicked();
                }
            }
        } );
        // Removing the selection also hides the confirm area first; the value 3 is passed
        // unchanged to the fragment's onRemoveItemsButtonClicked.
        findViewById( R.id.Button_navigation_main_removeSelected ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                hideConfirmArea( true );
                if( mListener != null ) {
                    mListener.onRemoveItemsButtonClicked( 3 );
                }
            }
        } );
        
        // The settings buttons are wired in the same step, so this one call after setContentView
        // sets up both the selection buttons and the settings menu.
        initializeSettingsButtons();
    }
    
    /**
     * Each handler here hides the settings menu after acting. The modify-list button, the
     * view-type button and its divider are made visible here explicitly.
     */
    private void initializeSettingsButtons()
    {
        
        Button settingsButton = (Button)findViewById( R.id.Button_navigation_main_settings_settings );
        settingsButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                Intent intent = new Intent( EAudiobooksActivity.this, SettingsActivity.class );
                startActivity( intent );
                hideMenu( MenuViewSelector.SETTINGS, true );
            }
        } );
        
        Button modifyListButton = (Button)findViewById( R.id.Button_navigation_main_settings_modifyList );
        modifyListButton.setVisibility( View.VISIBLE );
        modifyListButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                // Entering modify mode shows the confirm area and closes the settings menu before
                // the fragment is told to switch modes.
                showConfirmArea( true );
                hideMenu( MenuViewSelector.SETTINGS, true );
                if( mListener != null ) {
                    mListener.onModifyListButtonClicked();
                }
            }
        } );
    
        findViewById( R.id.View_navigation_main_settings_viewTypeDivider ).setVisibility( View.VISIBLE);
        View viewTypeButton = findViewById( R.id.Button_navigation_main_settings_viewType );
        viewTypeButton.setVisibility( View.VISIBLE );
        findViewById( R.id.Button_navigation_main_settings_viewType )
                .setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View v )
                    {
                        // Stays empty when no fragment is attached, when the fragment is not an
                        // AbstractLibraryViewFragment, or when getFragmentId throws. In those
                        // cases no dialog opens, but the settings menu is still hidden.
                        String fragmentId = "";
                        Fragment currentFragment = getSupportFragmentManager()
                                .findFragmentById(CONTAINER_LAYOUT_ID);
                        try
                        {
                            if (currentFragment != null)
                            {
                                if (currentFragment instanceof AbstractLibraryViewFragment)
                                    fragmentId =((AbstractLibraryViewFragment)currentFragment)
                                            .getFragmentId();
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        
                        // Example: a list fragment whose getFragmentId returns a non-empty id
                        // opens ViewMethodDialog for that id; a null or "" id skips the dialog.
                        if(fragmentId!=null && !"".equals(fragmentId))
                        {
                            onShowViewMethodDialog(fragmentId);
                        }
                        hideMenu( MenuViewSelector.SETTINGS, true );
                    }
                } );
    
        // Hides the settings menu before starting the walkthrough, which is the reverse of the
        // order the settings button uses.
        findViewById( R.id.Button_navigation_main_settings_walkthrough )
                .setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View v )
                    {
                        Intent intent = new Intent( EAudiobooksActivity.this, WalkThroughActivity.class );
                        
                        hideMenu( MenuViewSelector.SETTINGS, true );
                        startActivity( intent );
                    }
                });
    
        // Closes the settings menu and then opens the notification list.
        findViewById( R.id.Button_navigation_main_notifications_viewType )
                .setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View v )
                    {
                        Intent intent = new Intent( EAudiobooksActivity.this, NotificationListActivity.class );
                        
                        hideMenu( MenuViewSelector.SETTINGS, true );
                        startActivity( intent );
                    }
                } );
        
    }
    
    /*-*************************************************************************************-
                                    @Override Activity methods
       -*************************************************************************************-*/
    
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        // On every creation of this screen, the Worker service is asked to cancel notifications,
        // using the service-type extra that the Worker reads.
        Intent serviceIntent = new Intent(this, Worker.class);
        serviceIntent.putExtra("sk.dordaro.android.eBookReader.ServiceType",
                "sk.dordaro.android.eBookReader.CancelNotifications");
        startService(serviceIntent);
        
        // The layout must be set before the base initializers and initializeNavigation, because
        // they all look up views by id.
        setContentView( R.layout.n_audiobooks );
        super.setActualMenuItem( MainMenuSelector.E_AUDIOBOOKS );
        super.initializeViews( false );
        super.initializeSearchButtons();
        initializeNavigation();
        mViewType = SharedPreferencesManager.getViewType( EAudiobooksActivity.this, activityId );
        
        // On a restore, the fragment manager has already recreated the library fragment and any
        // open dialog, so only the receiver, mListener and the dialog listener are reattached
        // here.
        if( savedInstanceState != null ) {
            // If the saved receiver can't be read back or cast, a new receiver on a fresh Handler
            // replaces it.
            try {
                resultReceiver = (DetachableResultReceiver) savedInstanceState.getParcelable( "RESULT_RECEIVER" );
            }
            catch( Exception e ) {
                resultReceiver = new DetachableResultReceiver( new Handler() );
            }
            // The restored fragment is cast to AbsAudioBooksFragment, the common type of the grid
            // and list audiobook fragments that this screen places in the container.
            mListener = (AbsAudioBooksFragment)getSupportFragmentManager().findFragmentById( R.id.RelativeLayout_AudioBooks_container );
            // Because savedInstanceState is not null, fragment and dialog are restored
            // automatically. We need set only their listeners.
            DialogFragment viewMethodDialog =
                    (DialogFragment)getSupportFragmentManager().findFragmentByTag("dialog");
            if (viewMethodDialog != null && viewMethodDialog instanceof ViewMethodDialog) {
                ((ViewMethodDialog) viewMethodDialog).setOnDialogListener(this);
            }
        }
        else {
            // First launch: the fragment matching the saved view type is created and placed in the
            // container.
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            
            AbstractLibraryViewFragment fragment;
            if (mViewType == IDialogViewMethodListener.ViewType.GRID) {
                fragment = new AudiobooksGridFragment();
            } else {
                fragment = new AudiobooksListFragment();
            }
            // Text already typed in the search field is handed to the new fragment before it is
            // attached.
            if (searchEditText != null && searchEditText.getText() != null
                    && searchEditText.getText().length() > 0)
            {
                fragment.setSearchTextBeforeAttach(searchEditText.getText().toString());
            }
            
            // mListener is set before the transaction commits, so the navigation buttons reach the
            // new fragment as soon as they are clicked.
            mListener = (EBooksActivity.EBooksViewInterface)fragment;
            ft.replace( R.id.RelativeLayout_AudioBooks_container, (Fragment)fragment );
            
            // The screen opens in browse mode: modify-list is offered and the confirm area is
            // hidden.
            findViewById( R.id.Button_navigation_main_settings_modifyList ).setVisibility( View.VISIBLE );
            
            hideConfirmArea( true );
            ft.commit();
            
            // A new receiver is created only on a fresh start; a restored receiver is kept from
            // the saved state.
            resultReceiver = new DetachableResultReceiver( new Handler() );
            
            // The launching intent goes through onNewIntent, so notification extras also take
            // effect when the activity is first created.
            onNewIntent( this.getIntent() );
        }
        
        // Runs on both fresh and restored creation. The last audiobook is reopened only when the
        // start preference is LAST_READING_POSITION and shouldLoadLastOpenedBook also agrees.
        if( SharedPreferencesManager.getShowAfterStart( EAudiobooksActivity.this )
            == EBooksActivity.ShowAfterStart.LAST_READING_POSITION
            && SharedPreferencesManager.shouldLoadLastOpenedBook( EAudiobooksActivity.this ) ) {
            openLastBook( AbstractBook.AbstractBookType.AUDIOBOOK );
        }

        // The rate prompt is considered only when its preference allows it and Reader holds a
        // non-zero user id.
        if( SharedPreferencesManager.getShouldRateMeDialogShow( EAudiobooksActivity.this )
                && Reader.getInstance().getUserId() != 0 ) {
            AppRater.app_launched( this, getSupportFragmentManager(), new AppRater.RateMeDialog() );
        }
    }
    
    
    @Override
    public void onResume()
    {
        super.onResume();
        // The attach here pairs with the detach in onPause. When setListener returns false,
        // resendLastData is called to replay the last result.
        if( !resultReceiver.setListener( this ) ) {
            resultReceiver.resendLastData();
        }
        
        // Each resume queues a DOWNLOAD_BOOK_LIST task on the Worker and passes resultReceiver
        // along, so the Worker's result codes can reach onReceiveResult.
        Intent intent = new Intent( this, Worker.class );
        intent.putExtra( "sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask" );
        intent.putExtra( "sk.dordaro.android.eBookReader.Task", new Task( Task.TaskTypes.DOWNLOAD_BOOK_LIST ) );
        intent.putExtra( "RESULT_RECEIVER", resultReceiver );
        
        // A direct call with code 0 shows the progress bar before the task is even sent; a later
        // result code of 1 hides it.
        onReceiveResult( 0, null );
        startService( intent );
    }
    
    @Override
    public void onPause()
    {
        // Clearing the listener before super.onPause stops the receiver from calling back into
        // this activity until onResume attaches it again.
        resultReceiver.setListener( null );
        super.onPause();
    }
    
    
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        // Stored under RESULT_RECEIVER, the same key that onCreate reads back.
        outState.putParcelable( "RESULT_RECEIVER", resultReceiver );
    }
    
    @Override
    public void onNewIntent( Intent intent )
    {
        // Acts only when the int extra "notif" is non-zero. When that extra is absent, getInt
        // gives 0 and nothing happens.
        Bundle extras = intent.getExtras();
        if( extras != null ) {
            if( extras.getInt( "notif" ) != 0 ) {
                final Intent serviceIntent = new Intent(this, Worker.class);
                serviceIntent.putExtra("sk.dordaro.android.eBookReader.ServiceType",
                        "sk.dordaro.android.eBookReader.CancelNotifications");
                startService(serviceIntent);
                // A cancel request opens a non-cancelable confirmation. "Yes" sends
                // CancelDownloadAudioBook with the id as BookId and shows a toast; "No" only
                // dismisses. Both the cancel and the read extras are checked, in that order.
                if( extras.getString( "cancel_audiobookID" ) != null ) {
                    final String audiobookID = extras.getString( "cancel_audiobookID" );
                    
                    
                    if( audiobookID != null ) {
                        
                        String message = getResources().getString( R.string.download_audiobook_server_cancel );
                        
                        AlertDialog.Builder dialog = new AlertDialog.Builder( EAudiobooksActivity.this ).setCancelable( false ).setMessage( message );
                        dialog.setPositiveButton( R.string.download_book_btn_yes, new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick( final DialogInterface dialog, int which )
                            {
                                Intent intentService = new Intent( EAudiobooksActivity.this, Worker.class );
                                // The service type is built by concatenation and comes out with
                                // the same prefix as the other service-type values.
                                intentService.putExtra( "sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader." + "CancelDownloadAudioBook" );
                                intentService.putExtra( "sk.dordaro.android.eBookReader.BookId", audiobookID );
                                startService( intentService );
                                dialog.dismiss();
                                Toast.makeText( EAudiobooksActivity.this, getResources().getText( R.string.cancelDownloadEmagazine ), Toast.LENGTH_LONG ).show();
                            }
                        } ).setNegativeButton( R.string.download_book_btn_no, new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                dialog.dismiss();
                            }
                        } ).show();
                    }
                }
                // Opening an audiobook clears the last e-book and image-book ids and stores this
                // id as the last audiobook. The reader is started with no extras, so the id
                // reaches it only through these saved settings.
                if( extras.getString( "read_audiobookID" ) != null ) {
                    final String audiobookID = extras.getString( "read_audiobookID" );
                    if( audiobookID != null ) {
                        
                        Reader.getInstance().getSettings().setLastEBookId( null );
                        Reader.getInstance().getSettings().setLastImageBookId( null );
                        Reader.getInstance().getSettings().setLastAudioBookId( audiobookID );
                        // If saving fails, the error is logged and a toast is shown, but the
                        // reader is still started.
                        try {
                            Reader.getInstance().getSettings().saveState();
                        }
                        catch( FileNotFoundException e ) {
                            Log.e( TAG, "FileNotFoundException", e );
                            Toast.makeText( EAudiobooksActivity.this, R.string.open_audiobook_error, Toast.LENGTH_LONG ).show();
                        }
                        catch( IOException e ) {
                            Log.e( TAG, "IOException", e );
                            Toast.makeText( EAudiobooksActivity.this, R.string.open_audiobook_error, Toast.LENGTH_LONG ).show();
                        }
                        Intent intentReader = new Intent();
                        intentReader.setClass( EAudiobooksActivity.this, EAudiobooksReaderActivity.class );
                        startActivity( intentReader );
                    }
                }
            }
        }
    }
   
    /**
     * Called when user selected way books were ordered.
     * 
     * @param listOrder - selected order
     */
    @Override
    public void onSortBy( AbstractLibraryViewFragment.ListOrder listOrder )
    {
        // Only passes the order to the fragment's saveOrderPreference; any exception, including
        // from a fragment that is not an AbstractLibraryViewFragment, is printed and ignored.
        Log.d( TAG, "onSortBy(" + listOrder + ")" );
        Fragment fragment = getSupportFragmentManager().findFragmentById( R.id.RelativeLayout_AudioBooks_container );
    
        if (fragment != null)
        {
            try
            {
                if (fragment instanceof AbstractLibraryViewFragment)
                    ((AbstractLibraryViewFragment) fragment).saveOrderPreference(listOrder);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Builds a ViewMethodDialog carrying this screen's activityId and the given fragmentId, and
     * shows it through the base class's showDialog with this activity as the listener.
     */
    public void onShowViewMethodDialog(String fragmentId)
    {
        DialogFragment newDialog = ViewMethodDialog.newInstance();
        if (newDialog instanceof ViewMethodDialog) {
            ((ViewMethodDialog) newDialog).setActivityId(activityId);
            ((ViewMethodDialog) newDialog).setFragmentId(fragmentId);
        }
        showDialog(newDialog, this);
    }
    
    /**
     * Saves the chosen type under activityId, then always replaces the container's fragment with a
     * new grid or list fragment, even when the same type is chosen again. mListener is updated
     * before the commit.
     */
    @Override
    public void onShowAs( IDialogViewMethodListener.ViewType viewType )
    {
        Log.d( TAG, "onShowAs(" + viewType + ")" );
        SharedPreferencesManager.saveViewType(viewType, EAudiobooksActivity.this,
                EAudiobooksActivity.activityId);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        
        if (ft != null) {
            AbsAudioBooksFragment newFragment = null;
            if (viewType == IDialogViewMethodListener.ViewType.GRID) {
                newFragment = new AudiobooksGridFragment();
                mListener = newFragment;
            } else {
                newFragment = new AudiobooksListFragment();
                mListener = newFragment;
            }
            if (newFragment != null) {
                ft.replace(R.id.RelativeLayout_AudioBooks_container, newFragment);
            }
            ft.commit();
        }
    }
    
    @Override
    public void onNegativeButtonClicked( IDialogListener.DialogType type, IAbstractDialog dialog )
    {
        // The dialog buttons are only logged; neither callback changes state.
        Log.d( TAG, "onNegativeButtonClicked(" + type + ")" );
        
    }
    
    @Override
    public void onPositiveButtonClicked( IDialogListener.DialogType type, IAbstractDialog dialog )
    {
        Log.d( TAG, "onPositiveButtonClicked(" + type + ")" );
    }
    
    /*-************************************************************************************-
                                    Search methods
      -************************************************************************************-*/
    
    @Override
    public void searchAreaTextChanged(String fragmentTag)
    {
        // The value passed as fragmentTag is used as the filter text for filterAdapter. A null
        // fragment or a fragment of another type throws, and that exception is printed and
        // ignored.
        Fragment fragment = getSupportFragmentManager()
                .findFragmentById(R.id.RelativeLayout_AudioBooks_container);
        try
        {
            ((AbsAudioBooksFragment) fragment).filterAdapter(fragmentTag);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /*-************************************************************************************-
                                    Receiver methods
      -************************************************************************************-*/

    @Override
    public void onReceiveResult( int resultCode, Bundle resultData )
    {
        // Code 1 hides the loading bar and code 0 shows it. Any other code, or a layout without
        // the bar, leaves the visibility unchanged.
        Log.d( TAG, "Received service result (resultrecv): " + resultCode );
        View progressBar = findViewById( R.id.ProgressBar_navigation_eShop_loading );
        if( progressBar != null ) {
            switch( resultCode ) {
                case 1:
                    progressBar.setVisibility( View.GONE );
                    break;
                case 0:
                    progressBar.setVisibility( View.VISIBLE );
                    break;
                default:
            }
        }
    }
    
}
