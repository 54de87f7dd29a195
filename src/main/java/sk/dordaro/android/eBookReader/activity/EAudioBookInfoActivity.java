/*
 * Shows the detail screen for one audiobook, loaded by the int id passed in the starting intent.
 * It fills in the title, authors, duration, speakers, description and cover, then shows buttons
 * and a progress bar chosen by the ordinal of the book's type. While resumed, it listens for two
 * broadcasts: one rebuilds the view, and the other stores a chapter's download percentage and
 * redraws the download bar. Book-list refreshes, downloads and cancellations are sent as requests
 * to the Worker service, built from a service-type string and a Task. handleItemData is the only
 * code that assigns mProgressBar, so it must run before any progress method that does not check
 * for null.
 */
package sk.dordaro.android.eBookReader.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.AudioBook;
import sk.dordaro.android.eBookReader.ebook.ConnectionChangeReceiver;
import sk.dordaro.android.eBookReader.ebook.EshopUrl;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.ebook.Task;
import sk.dordaro.android.eBookReader.ebook.Worker;
import sk.dordaro.android.eBookReader.service.AudiobooksService;
import sk.dordaro.android.eBookReader.service.AudiobooksTask;
import sk.dordaro.android.eBookReader.util.SharedPreferencesManager;

import unnamed.TextHelper;

/**
 * If no book loads in onCreate, the activity finishes there, so Android skips onResume and later
 * code can treat mEBook as non-null.
 */
public class EAudioBookInfoActivity extends MainAbstractActivity
{
    public static final String TAG = TextHelper.appendSimpleName(EAudioBookInfoActivity.class, TextHelper.startBuilder("WookySuperReader - "));
    
    /**
     * Intent extra key for the int id of the audiobook to show; the default -1 means no id was
     * passed.
     */
    public static final String LIBRARY_ITEM = "LIBRARY_ITEM";
    
    /**
     * Set once in onCreate; its type is changed in place to DOWNLOADING when the user confirms a
     * download, and the view switches below read that type.
     */
    public AudioBook mEBook = null;
    
    public ProgressBar mProgressBar;
    
    /**
     * Lets onPause unregister only after onResume has registered both receivers, because
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    public boolean receiversRegistered = false;
    
    /**
     * Created lazily in onResume and reused, so the same instance is registered on resume and
     * unregistered on pause.
     */
    public BroadcastReceiver announceReceiver = null;
    
    public BroadcastReceiver downloadedSizeReceiver = null;
    
    /**
     * Text for the cancel-download dialog; showDownloadingProgress assigns it before installing
     * the listener that reads it.
     */
    public String message;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.n_about_ebook);
        
        initializeBackButtons();
        initializeSettingsButton();
        
        if (getIntent() != null)
        {
            // The id reaches the Reader as a string key, so the int extra is converted with
            // String.valueOf.
            int libraryItemId = getIntent().getIntExtra(LIBRARY_ITEM, -1);
            if (libraryItemId != -1)
            {
                // Loading and view binding share one try block, so an exception in either leaves
                // mEBook null and the screen closes below.
                try{
                    mEBook = Reader.getInstance().loadAudioBook(String.valueOf(libraryItemId));
                    if (mEBook != null)
                        handleItemData(mEBook);
                        
                }catch(Exception e){
                    mEBook = null;
                    Log.d(TAG, "Cannot open book :",e);
                }
            }
        }
        
        // initializeNavigation switches on mEBook's type, so it must run only once a book is
        // loaded.
        if (mEBook != null)
        {
            initializeNavigation();
            findViewById(R.id.RelativeLayout_about_book_ratingBarArea).setVisibility(View.GONE);
        }
        else
            finish();
    }
    
    @Override
    public void onPause()
    {
        
        // Receivers are registered in onResume, so removing them here keeps broadcasts from
        // reaching a paused screen.
        if (receiversRegistered)
        {
            unregisterReceiver(announceReceiver);
            unregisterReceiver(downloadedSizeReceiver);
            
            receiversRegistered = false;
        }
        
        super.onPause();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        // Each resume queues a book-list refresh with the Worker service, using the AddTask
        // service type and a DOWNLOAD_BOOK_LIST task.
        Intent managerIntent = new Intent(this, Worker.class);
        managerIntent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
        managerIntent.putExtra("sk.dordaro.android.eBookReader.Task", new Task(Task.TaskTypes.DOWNLOAD_BOOK_LIST));
        startService(managerIntent);
        
        try
        {
            if (announceReceiver == null)
                announceReceiver = new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        // Any ANNOUNCE broadcast rebuilds the type-dependent parts of the screen,
                        // whatever the broadcast carries.
                        callUpdateEBookView(EAudioBookInfoActivity.this);
                        
                    }
                };
                
            if (downloadedSizeReceiver == null)
                downloadedSizeReceiver = new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        try
                        {
                            // The broadcast carries the book id, the chapter's file id as a
                            // numeric string and the downloaded percentage as a float, which
                            // defaults to 0 when absent.
                            Bundle readIntent = intent.getExtras();
                            String downloadedBookId = readIntent.getString("sk.dordaro.android.eBookReader.BookId");
                            float percentDownloaded = readIntent.getFloat("sk.dordaro.android.eBookReader.SizePercent", 0);
                            
                            AudioBook downloadingEBook = Reader.getInstance().getAudioBook(downloadedBookId);
                            // A broadcast for a book the Reader does not know is ignored.
                            if (downloadingEBook == null)
                                return;
                            // The percentage is stored on the matching chapter, then the bar is
                            // redrawn from the book's overall downloaded size.
                            downloadingEBook.getChapterById(Integer.valueOf(readIntent.getString("sk.dordaro.android.eBookReader.FileId"))).setDownloadedSize(percentDownloaded);
                            callUpdateDownloadingProgress(EAudioBookInfoActivity.this);
                        }
                        catch (UnsupportedOperationException e)
                        {
                            Log.w(TAG,e);
                        }
                        
                    }
                };
                
            // If registration throws IllegalArgumentException, the empty catch skips the flag
            // update, so onPause will not try to unregister.
            registerReceiver(announceReceiver, new IntentFilter("sk.dordaro.android.eBookReader.ANNOUNCE"));
            registerReceiver(downloadedSizeReceiver, new IntentFilter("sk.dordaro.android.eBookReader.ANNOUNCE_DOWNLOADED_SIZE"));
            
            receiversRegistered = true;
        }
        catch (IllegalArgumentException e)
        {
            
        }
        
        // Refreshes the reading bar on every resume, for example after returning from the player
        // with a new position.
        updateReadingProgress();
    }
    
    /**
     * These static helpers let the anonymous listeners and receivers call the private instance
     * methods through an explicit activity reference.
     */
    public static void callUpdateEBookView(EAudioBookInfoActivity e)
    {
        e.updateEBookView();
    }
    
    public static void callUpdateDownloadingProgress(EAudioBookInfoActivity e)
    {
        e.updateDownloadingProgress();
    }
    
    public static void callShowDownloadingProgress(EAudioBookInfoActivity e)
    {
        e.showDownloadingProgress();
    }
    
    public static void callPerformDownloadAudioBook(EAudioBookInfoActivity e, String arg)
    {
        e.performDownloadAudioBook(arg);
    }
    
    public static void callOpenBookReader(EAudioBookInfoActivity e, AbstractBook arg)
    {
        e.openBookReader(arg);
    }
    
    public static void callHideMenu(EAudioBookInfoActivity e,MenuViewSelector selector, boolean arg)
    {
        e.hideMenu(selector, arg);
    }
    
    /**
     * No-op: nothing on this screen reacts to search text.
     */
    @Override
    public void searchAreaTextChanged(String text)
    {
    }
    
    /**
     * No-op: this screen has no settings menu of its own to close.
     */
    @Override
    public void closeSettingsMenu()
    {
    }
    
    /**
     * Runs after an ANNOUNCE broadcast and right after a download starts; every branch rebuilds
     * the navigation buttons for the current type.
     */
    private void updateEBookView()
    {
        // cases are AudioBook.AudioBookTypes ordinals
        switch (mEBook.getType().ordinal())
        {
            case 1:
            {
                initializeNavigation();
                
                // For ordinal 1 the bar and the cancel button are hidden and the bar is reset to
                // 0.
                findViewById(R.id.Button_about_book_cancelDownload).setVisibility(View.INVISIBLE);
                mProgressBar.setProgress(0);
                mProgressBar.setVisibility(View.INVISIBLE);
                break;
            }
            case 2:
            case 3:
                initializeNavigation();
                break;
            case 0:
            case 4:
            {
                findViewById(R.id.Button_about_book_cancelDownload).setVisibility(View.INVISIBLE);
                // The old drawable's bounds are copied onto the reading-style replacement, so the
                // new drawable draws at the size the bar already had.
                Rect bounds = mProgressBar.getProgressDrawable().getBounds();
                mProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.n_emagazine_listitem_reading_progress));
                mProgressBar.getProgressDrawable().setBounds(bounds);
                // Setting 0 first makes the next call a real change, so the new drawable is
                // updated even when the percentage equals the previous value.
                mProgressBar.setProgress(0);
                // The fraction is scaled and truncated, for example 0.376 becomes 37.
                mProgressBar.setProgress((int) (getReadedPercenatage(mEBook) * 100));
                initializeNavigation();
            }
                break;
            default:
                ;
        }
        
    }
    
    private void updateReadingProgress()
    {
        // mProgressBar is null if handleItemData never ran; when mEBook is null the percentage is
        // simply 0.
        if (mProgressBar != null)
        {
            mProgressBar.setProgress(0);
            mProgressBar.setProgress((int) (getReadedPercenatage(mEBook) * 100));
        }
    }
    
    private void handleItemData(final AudioBook item)
    {
        
        // An empty language setting falls back to "cs" for choosing descriptions.
        String userPrefLang = Reader.getInstance().getSettings().getLanguage();
        if ("".equals(userPrefLang))
            userPrefLang = "cs";
            
        // The only place mProgressBar is assigned, which every later progress update depends on.
        mProgressBar = (ProgressBar) this.findViewById(R.id.ProgressBar_about_book);
        
        // title
        ((TextView) this.findViewById(R.id.TextView_about_book_title)).setText(item.getTitle());
        
        // authors, comma separated
        List<String> authors = item.getAuthors();
        // A book without authors gets an empty author line.
        String authorsString = authors.size() > 0 ? authors.get(0) : "";
        
        // Joins authors with ", ", so ["A", "B", "C"] becomes "A, B, C".
        for (int i = 1; i < authors.size(); i++)
        {
            authorsString = authorsString.concat(TextHelper.startBuilder(", ").append(authors.get(i)).toString());
        }
        ((TextView) this.findViewById(R.id.TextView_about_book_autor)).setText(authorsString);
        
        // descriptions - text search by default user language preferences
        StringBuilder sbDescriptions = new StringBuilder();
        // Every description in the preferred language is appended with no separator between them.
        for (AudioBook.AudioBookDescription desc : item.getDescriptions())
        {
            if (userPrefLang.equals(desc.getLanguage()))
                sbDescriptions.append(desc.getDescription());
        }
        // If no description matches the language, the first description is used, whatever its
        // language.
        if (("".equals(sbDescriptions.toString())) && (item.getDescriptions().size() > 0))
            sbDescriptions.append(item.getDescriptions().get(0).getDescription());
            
        // duration, speakers
        ((TextView) this.findViewById(R.id.TextView_about_book_publisher)).setText(AudioBook.getElapsedTimeHoursMinutesString(item.getDuration()));
        List<String> speakers = item.getSpeakers();
        // Stays null when there are no speakers, which hides the speaker view below.
        String subjectsString = null;
        
        if (speakers != null && speakers.size() > 0) {
            subjectsString = speakers.get(0);

            // Joins speakers with ", " in the same way as the authors.
            for (int i = 1; i < speakers.size(); i++)
                subjectsString = subjectsString.concat(TextHelper.startBuilder(", ").append(speakers.get(i)).toString());

        }
        
        // append adds to the text the view already has, so any text set in the layout stays in
        // front of the speaker names.
        if (subjectsString != null)
            ((TextView) this.findViewById(R.id.TextView_about_book_speaker)).append(subjectsString);
        else
            this.findViewById(R.id.TextView_about_book_speaker).setVisibility(View.GONE);
            
        // moreHeading
        ((TextView) this.findViewById(R.id.aboutBook_TextView_moreHeading)).setText(this.getResources().getText(R.string.about_audiobook_TextView_more));
        
        // description
        if (!"".equals(sbDescriptions.toString().trim()))
        {
            ((TextView) this.findViewById(R.id.TextView_about_book_description)).setText(sbDescriptions.toString());
        }
        else
        {
            ((TextView) this.findViewById(R.id.TextView_about_book_description)).setText(this.getResources().getText(R.string.about_audiobook_TextView_description));
        }
        
        // cover image
        Bitmap cover = item.getCoverImageBitmapHQ();
        ImageView coverView = (ImageView) this.findViewById(R.id.ImageView_about_book_cover);
        // getDimension returns pixels as a float; the int cast truncates it, and the cover is laid
        // out as a square of that size.
        int coverSize = (int) getResources().getDimension(R.dimen.audiobook_about_coverImage);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(coverSize, coverSize);
        // Margins in LayoutParams are raw pixels, so this 10 is pixels, not dp.
        params.setMargins(0, 0, 10, 0);
        
        coverView.setLayoutParams(params);
        if (cover != null)
            coverView.setImageBitmap(cover);
        else
            coverView.setImageResource(R.drawable.default_cover);
            
        // cases are AudioBook.AudioBookTypes ordinals
        switch (item.getType().ordinal())
        {
            // Every branch hides the ratings count; ordinals 2 and 3 show the download bar, and 0
            // and 4 show the reading bar.
            case 2:
            case 3: {
                this.showDownloadingProgress();
                this.findViewById(R.id.TextView_about_book_ratingsCount).setVisibility(View.INVISIBLE);
                break;
            }
            case 0:
            case 4:
            {
                // The bar is made visible here because the reading style for 0 and 4 must be seen.
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.n_emagazine_listitem_reading_progress));
                mProgressBar.setProgress(0);
                mProgressBar.setProgress((int) (getReadedPercenatage(item) * 100));
                this.findViewById(R.id.TextView_about_book_ratingsCount).setVisibility(View.INVISIBLE);
                
            }
            break;
            default:
                this.findViewById(R.id.TextView_about_book_ratingsCount).setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Returns 0 for a null book or one with no saved position; otherwise the saved position
     * computes its own global percentage for this book.
     */
    private float getReadedPercenatage(AudioBook book)
    {
        float result = 0;
        
        if (book == null)
            result = 0;
        else if (book.getLastPositionAudioBook() == null)
            result = 0;
        else
            result = book.getLastPositionAudioBook().getGlobalPositionPercentage(book,this);
            
        return result;
    }
    
    /**
     * Called from onCreate and again on each view update, so click listeners are replaced each
     * time instead of stacking.
     */
    private void initializeNavigation()
    {
        ((ImageView) findViewById(R.id.ImageView_navigation_icon)).setImageResource(R.drawable.n_audiobooks_nav_icon);
        
        ((TextView) findViewById(R.id.ImageView_navigation_aboutEBook_heading)).setText(this.getResources().getString(R.string.nav_about_AudioBook_TextView_heading));
        this.initializeSettingsButtons();
        this.initializeSharingButton();
        
        // Despite its name, btn_share_aboutBook holds the download button; the share button is
        // wired in initializeSharingButton.
        Button btn_share_aboutBook = (Button) this.findViewById(R.id.Button_navigation_aboutEBook_download);
        Button btn_read_aboutBook = (Button) this.findViewById(R.id.Button_navigation_aboutEBook_read);
        
        // cases are AudioBook.AudioBookTypes ordinals
        switch (mEBook.getType().ordinal())
        {
            // Ordinals 0 and 4 get the same setup: the download button is hidden and the read
            // button opens the player.
            case 0:
                btn_share_aboutBook.setVisibility(View.GONE);
                btn_read_aboutBook.setVisibility(View.VISIBLE);
                
                btn_read_aboutBook.setOnClickListener(new View.OnClickListener()
                {
                    
                    @Override
                    public void onClick(View v)
                    {
                        
                        callOpenBookReader(EAudioBookInfoActivity.this, mEBook);
                    }
                });
                
                break;
            case 4:
                btn_share_aboutBook.setVisibility(View.GONE);
                btn_read_aboutBook.setVisibility(View.VISIBLE);
                
                btn_read_aboutBook.setOnClickListener(new View.OnClickListener()
                {
                    
                    @Override
                    public void onClick(View v)
                    {
                        
                        callOpenBookReader(EAudioBookInfoActivity.this, mEBook);
                    }
                });
                
                break;
            case 1:
                btn_share_aboutBook.setVisibility(View.VISIBLE);
                btn_read_aboutBook.setVisibility(View.GONE);
                
                // The Wi-Fi check runs when the navigation is built, not on click, so the dialog
                // shows the error text only if Wi-Fi was missing at build time.
                final String downloadMessage = (SharedPreferencesManager.downloadWifiOnly(this)
                        && !ConnectionChangeReceiver.isConnectedWifi(EAudioBookInfoActivity.this)) ? getResources().getString(R.string.download_book_server_wifierror)
                        : getResources().getString(R.string.download_audiobook_server);

                btn_share_aboutBook.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        
                        AlertDialog.Builder builder = new AlertDialog.Builder(EAudioBookInfoActivity.this).setCancelable(false).setMessage(downloadMessage)
                                .setPositiveButton(R.string.download_book_btn_yes, new DialogInterface.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        
                                        // The download is queued first, then the type is set to
                                        // DOWNLOADING so the view rebuild shows the downloading
                                        // state, and then the bar is shown.
                                        callPerformDownloadAudioBook(EAudioBookInfoActivity.this, mEBook.getId());
                                        mEBook.setType(AudioBook.AudioBookTypes.DOWNLOADING);
                                        callUpdateEBookView(EAudioBookInfoActivity.this);
                                        callShowDownloadingProgress(EAudioBookInfoActivity.this);
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton(R.string.download_book_btn_no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        
                                        dialog.dismiss();
                                    }
                                });
                        builder.show();
                    }
                });
                
                break;
            // Ordinal 3 shows download progress and also allows opening the player.
            case 3:
                showDownloadingProgress();
                btn_share_aboutBook.setVisibility(View.GONE);
                btn_read_aboutBook.setVisibility(View.VISIBLE);
                btn_read_aboutBook.setOnClickListener(new View.OnClickListener()
                {
                    
                    @Override
                    public void onClick(View v)
                    {
                        
                        callOpenBookReader(EAudioBookInfoActivity.this, mEBook);
                    }
                });
                
                break;
            // Ordinal 2 hides both buttons and shows only the download bar; it falls through to
            // the empty default.
            case 2:
                
                btn_share_aboutBook.setVisibility(View.GONE);
                btn_read_aboutBook.setVisibility(View.GONE);
                showDownloadingProgress();
            default:
        }
    }
    
    private void initializeSettingsButtons()
    {
        Button btn_settings_aboutBook = (Button) this.findViewById(R.id.Button_navigation_aboutBook_settings_settings);
        // Opens SettingsActivity and then asks the parent to hide its settings menu.
        btn_settings_aboutBook.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(EAudioBookInfoActivity.this, SettingsActivity.class);
                EAudioBookInfoActivity.this.startActivity(i);
                callHideMenu(EAudioBookInfoActivity.this, MenuViewSelector.SETTINGS, true);
            }
        });
    }
    
    private void initializeSharingButton()
    {
        
        try
        {
            // The share area is shown only when the Reader has a user id other than -1.
            if (Reader.getInstance().getUserId() == -1)
            {
                ((LinearLayout) this.findViewById(R.id.navigation_aboutBook_settings_share_container)).setVisibility(View.GONE);
                return;
            }
            else
            {
                ((LinearLayout) this.findViewById(R.id.navigation_aboutBook_settings_share_container)).setVisibility(View.VISIBLE);
            }
        }
        catch (UnsupportedOperationException e)
        {
            ((LinearLayout) this.findViewById(R.id.navigation_aboutBook_settings_share_container)).setVisibility(View.GONE);
            return;
        }
        
        Button btn_share_aboutBook = (Button) this.findViewById(R.id.Button_navigation_aboutBook_settings_share);
        btn_share_aboutBook.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                String urlToShare = mEBook.getDetailUrl();
                
                // The link falls back from the book's detail URL to the selected e-shop's URL, and
                // then to a default string resource.
                if (urlToShare == null)
                {
                    EshopUrl eshopUrl = Reader.getInstance().getSelectedEshop();
                    if (eshopUrl != null)
                        urlToShare = eshopUrl.getEshopUrl();
                    else
                        urlToShare = getString(R.string.sharing_default_url);
                        
                }
                
                // Html.fromHtml decodes HTML entities in the stored URL, e.g. &amp; becomes &.
                urlToShare = Html.fromHtml(urlToShare).toString();
                // Replaces "//m." with "//", so a host starting with "m." loses that prefix.
                urlToShare = urlToShare.replace("//m.", "//");
                
                // The book title is passed to MessageFormat as argument 0 of the sharing text
                // resource.
                String textToShare = MessageFormat.format(getResources().getString(R.string.sharing_text), mEBook.getTitle());
                
                // The shared text is the message, a newline and the link; the book's name is used
                // as the subject.
                Intent intent = ShareCompat.IntentBuilder.from(EAudioBookInfoActivity.this).setText(textToShare + "\n" + urlToShare).setSubject(mEBook.getName())
                        .setType("text/plain").getIntent();
                startActivity(Intent.createChooser(intent, getString(R.string.nav_about_eBook_menu_share)));
                
            };
        });
    }
    
    /**
     * Stores the book as the last audiobook and saves the settings before opening the player.
     */
    private void openBookReader(AbstractBook book)
    {
        
        Context context = this;
        Reader.getInstance().getSettings().setLastAudioBookId(book.getId());
        
        try
        {
            Reader.getInstance().getSettings().saveState();
            
        }
        catch (FileNotFoundException e)
        {
            
            Log.e(TAG, "FileNotFoundException", e);
            
            Toast toast = Toast.makeText(context, R.string.open_book_error, Toast.LENGTH_LONG);
            toast.show();
        }
        catch (IOException e)
        {
            Log.e(TAG, "IOException", e);
            Toast toast = Toast.makeText(context, R.string.open_book_error, Toast.LENGTH_LONG);
            toast.show();
        }
        startActivity(new Intent(this, EAudiobooksReaderActivity.class));
        
        return;
    }
    
    /**
     * Queues a DOWNLOAD_AUDIO_BOOK task with the book id as its only argument, using the same
     * AddTask request as the list refresh.
     */
    private void performDownloadAudioBook(String id)
    {
        Intent intent = new Intent(this, Worker.class);
        intent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
        intent.putExtra("sk.dordaro.android.eBookReader.Task",
                new Task(Task.TaskTypes.DOWNLOAD_AUDIO_BOOK, new String[] {
                        id
                }));
        startService(intent);
    }
    
    /**
     * Switches the bar to the download drawable, keeping the old bounds, shows the current
     * downloaded size and installs the cancel-button dialog.
     */
    private void showDownloadingProgress()
    {
        mProgressBar.setVisibility(View.VISIBLE);
        
        Rect bounds = mProgressBar.getProgressDrawable().getBounds();
        mProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.n_emagazine_listitem_download_progress));
        mProgressBar.getProgressDrawable().setBounds(bounds);
        
        mProgressBar.setProgress(0);
        Log.d(TAG, TextHelper.startBuilder("Progress bar visibility = ").append(mProgressBar.getVisibility()).toString());
        // The book's downloaded size is truncated to int and used directly as the progress value.
        mProgressBar.setProgress((int) mEBook.getSizeDownloaded());
        message = getResources().getString(R.string.download_audiobook_server_cancel);
        
        findViewById(R.id.Button_about_book_cancelDownload).setVisibility(View.VISIBLE);
        findViewById(R.id.Button_about_book_cancelDownload).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                AlertDialog.Builder builder = new AlertDialog.Builder(EAudioBookInfoActivity.this).setCancelable(false).setMessage(message)
                        .setPositiveButton(R.string.download_book_btn_yes, new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                
                                // Confirming the cancel sends two requests: one to the Worker
                                // service to cancel the download for this book id, and one to
                                // AudiobooksService to stop the service for this audiobook.
                                Intent intent = new Intent(EAudioBookInfoActivity.this, Worker.class);
                                intent.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.CancelDownloadAudioBook");
                                intent.putExtra("sk.dordaro.android.eBookReader.BookId", mEBook.getId());
                                EAudioBookInfoActivity.this.startService(intent);

                                Intent intentAudiobooksService = new Intent(EAudioBookInfoActivity.this, AudiobooksService.class);
                                intentAudiobooksService.putExtra("audiobooks_task", new AudiobooksTask(AudiobooksTask.TaskTypes.AUDIOBOOKS_STOP_SERVICE));
                                intentAudiobooksService.putExtra("arg_audiobook_id", mEBook.getId());
                                EAudioBookInfoActivity.this.startService(intentAudiobooksService);

                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.download_book_btn_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                
                                dialog.dismiss();
                            }
                        });
                builder.show();
                
            }
        });
        
    }
    
    /**
     * Updates only the value; it relies on showDownloadingProgress having already set the download
     * drawable and made the bar visible.
     */
    private void updateDownloadingProgress()
    {
        mProgressBar.setProgress((int) mEBook.getSizeDownloaded());
    }
    
}
