/*
 * Shows a tabbed contents screen for one book whose id arrives in the BOOK_ID extra, and closes
 * itself when the id is missing or no e-book or image book matches it. An inner pager adapter
 * chooses tabs by book type: an e-book gets content, bookmarks and, when showHighlightsTab is
 * true, highlights; an image book gets only bookmarks; any other type gets none. Activity results
 * are passed on to the Facebook SDK's active Session.
 */
package sk.dordaro.android.eBookReader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.Session;
import com.viewpagerindicator.TabPageIndicator;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.fragment.EBookBookmarksListFragment;
import sk.dordaro.android.eBookReader.fragment.EBookContentListFragment;
import sk.dordaro.android.eBookReader.fragment.EBookHighlightsListFragment;

import unnamed.TextHelper;

/**
 * Activity for showing list of content items
 */
public class EBookContentActivity extends AbstractActivity
{
    public final String TAG = TextHelper.appendSimpleName( EBookContentActivity.class, TextHelper.startBuilder( "WookySuperReader: " ) );
    
    public AbstractBook book;
    
    /**
     * Read only by getCount. getItem and getPageTitle still map position 2 to highlights, so when
     * this is false the pager simply never asks for that position.
     */
    public boolean showHighlightsTab = true;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.n_ebook_content);

        final View ButtonExit = findViewById(R.id.Button_navigation_ebookContent_close);
        ButtonExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        
        String bookId = getIntent().getStringExtra( "BOOK_ID" );
        if( bookId == null || bookId.length() == 0 ) {
            // Each finish is followed by return, because finish does not end onCreate and the
            // pager setup would otherwise run without a book.
            finish();
            return;
        }
        
        Reader reader = Reader.getInstance();
        // E-books are searched first, and image books are used as the fallback for the same id.
        book = reader.getEBook( bookId );
        if (book == null) {
            book = reader.getImageBook( bookId );
        }

        if( book == null ) {
            finish();
            return;
        }
        
        // The pager is set up only after book is known, because the adapter reads book on every
        // call.
        ViewPager vp = (ViewPager)findViewById( R.id.ViewPager_eBookContent_container );
        EBookContentPagerAdapter adapter = new EBookContentPagerAdapter( getSupportFragmentManager() );
        vp.setAdapter( adapter );
        
        TabPageIndicator tpi = (TabPageIndicator)findViewById( R.id.TabPageIndicator_titles );
        tpi.setViewPager( vp );
        
        
    }
    
    /**
     * As an inner class, the adapter reads book and showHighlightsTab directly from the activity.
     */
    public class EBookContentPagerAdapter extends FragmentPagerAdapter
    {
        
        public EBookContentPagerAdapter( FragmentManager fm )
        {
            super( fm );
        }
        
        @Override
        public int getCount()
        {
          // Example: an e-book with highlights gives 3 tabs, an e-book without them gives 2, an
          // image book gives 1, and any other type gives 0.
          if (book.getBookType() == AbstractBook.AbstractBookType.EBOOK) {

              // The "Highlights" tab is counted only when showHighlightsTab is true
              if (showHighlightsTab) {
                  return 3;
              }

              return 2;
          } else if (book.getBookType() == AbstractBook.AbstractBookType.IMAGEBOOK) {
              return 1;
          }
          return 0;
        }
        
        @Override
        public Fragment getItem( int pos )
        {
          // Positions must match getPageTitle. For an e-book they are 0 content, 1 bookmarks and 2
          // highlights; for an image book, position 0 is bookmarks.
          if (book.getBookType() == AbstractBook.AbstractBookType.EBOOK) {
              switch( pos ) {
                  case 0:
                      return EBookContentListFragment.getInstance( book.getId() );
                  case 1://Bookmarks
                      return EBookBookmarksListFragment.getInstance( book.getId() );
                  case 2:// Highlights
                      return EBookHighlightsListFragment.getInstance( book.getId() );
                  default: return null;
              }
          }
          else if (book.getBookType() == AbstractBook.AbstractBookType.IMAGEBOOK) {
              switch( pos ) {
                  case 0:
                      return EBookBookmarksListFragment.getInstance( book.getId() );
                  default: return null;
              }
          }
          return null;
        }
        
        @Override
        public CharSequence getPageTitle( int position )
        {
        
          // Titles follow the same position order as getItem, so each tab label matches its
          // fragment.
          if (book.getBookType() == AbstractBook.AbstractBookType.EBOOK) {
              switch( position ) {
                  case 0:
                      return getString( R.string.nav_ebook_content_Button_content );
                  case 1:
                      return getString( R.string.nav_ebook_content_Button_bookmarks );
                  case 2:
                      return getString(R.string.ebook_content_highlights_title);
                  default:
                      return null;
              }
          }
          else if (book.getBookType() == AbstractBook.AbstractBookType.IMAGEBOOK) {
              switch( position ) {
                  case 0:
                      return getString( R.string.nav_ebook_content_Button_bookmarks );
                  default: return null;
              }
          }
          return null;
        }
        
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.w(TAG, "onActivityResult");
        // The result is passed on to the active Facebook session. Nothing is passed on if no
        // session is active.
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(this, requestCode, resultCode, data);
        }
    }
    
}
