/*
 * Shows one audio book, found through the "BOOK_ID" intent extra, as three swipeable tabs holding
 * its content, bookmark and note lists. onCreate resolves the book first and only then builds the
 * pager, because every page is created from the book's id. The tab strip is tied to the pager, and
 * the close button ends the activity.
 */
package sk.dordaro.android.eBookReader.activity;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.TabPageIndicator;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.AudioBook;
import sk.dordaro.android.eBookReader.ebook.Reader;
import sk.dordaro.android.eBookReader.fragment.AudioBookBookmarksListFragment;
import sk.dordaro.android.eBookReader.fragment.AudioBookContentListFragment;
import sk.dordaro.android.eBookReader.fragment.AudioBookNotesListFragment;

public class EAudioBookContentActivity extends AbstractActivity {

    /**
     * Set in onCreate before the adapter exists. getItem reads its id on every page creation, so
     * pages assume it is non-null.
     */
    public AudioBook book;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.n_ebook_content);

        final View closeButton = this.findViewById(R.id.Button_navigation_ebookContent_close);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EAudioBookContentActivity.this.finish();
            }
        });

        final String bookId = this.getIntent().getStringExtra("BOOK_ID");
        // A missing or empty id ends the screen at once. The return keeps onCreate from going on
        // to build pages after finish().
        if (bookId == null || bookId.length() == 0) {
            this.finish();
            return;
        }
        this.book = Reader.getInstance().getAudioBook(bookId);
        // An id that Reader does not know also finishes the activity, so the adapter below never
        // sees a null book.
        if (book == null) {
            this.finish();
            return;
        }

        final ViewPager viewPager = (ViewPager) this.findViewById(R.id.ViewPager_eBookContent_container);
        final AudioBookContentPagerAdapter myViewPagerAdapter = new AudioBookContentPagerAdapter(this.getSupportFragmentManager());
        viewPager.setAdapter(myViewPagerAdapter);

        final TabPageIndicator indicator = (TabPageIndicator) this.findViewById(R.id.TabPageIndicator_titles);
        // The indicator takes its tab labels from getPageTitle and follows the pager's current
        // page.
        indicator.setViewPager(viewPager);
    }

    public class AudioBookContentPagerAdapter extends FragmentPagerAdapter {

        public AudioBookContentPagerAdapter(FragmentManager fm) {

            super(fm);
        }

        @Override
        public Fragment getItem(int index) {

            // Positions 0 to 2 match getCount, so the null fallback is reached only for an index
            // outside that range.
            switch (index) {
                case 0:
                    return AudioBookContentListFragment.getInstance(book.getId());
                case 1:
                    return AudioBookBookmarksListFragment.getInstance(book.getId());
                case 2:
                    return AudioBookNotesListFragment.getInstance(book.getId());
            }
            return null;
        }

        @Override
        public int getCount() {

            // This must equal the number of cases handled in getItem and getPageTitle.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            switch (position) {
                case 0:
                    return EAudioBookContentActivity.this.getString(R.string.nav_ebook_content_Button_content);
                case 1:
                    return EAudioBookContentActivity.this.getString(R.string.nav_ebook_content_Button_bookmarks);
                case 2:
                    return EAudioBookContentActivity.this.getString(R.string.ebook_content_highlights_title);
            }
            return null;
        }
    }
}
