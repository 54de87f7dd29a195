/*
 * Shows the title, authors and cover of the library book whose int id arrives in the LIBRARY_ITEM
 * extra. It finds the book by scanning the Reader library and finishes when no book matches. The
 * back button and the navigation icon both go back.
 */
package sk.dordaro.android.eBookReader.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.EBook;
import sk.dordaro.android.eBookReader.ebook.Reader;

/**
 * Activity with info about current eBook
 *
 */
public class EBookRatingActivity extends AbstractActivity {

	public EBook mEBook = null;

	private void handleItemData(EBook aBook) {
		TextView textView;
		textView = (TextView) findViewById(R.id.TextView_about_book_title);
		textView.setText(aBook.getTitle());

		StringBuilder autorTextBuilder = new StringBuilder();
		boolean isFirst = true;
		// Authors are joined with ", ", so ["A", "B"] gives "A, B", and no authors give empty
		// text.
		for (String aAutor : aBook.getAuthors()) {
			if (!isFirst) {
				autorTextBuilder.append(", ");
			}
			autorTextBuilder.append(aAutor);
			isFirst = false;
		}
		textView = (TextView) findViewById(R.id.TextView_about_book_autor);
		textView.setText(autorTextBuilder);

		Bitmap coverBitmap = aBook.getCoverImageBitmap();
		ImageView imageView = (ImageView) findViewById(R.id.ImageView_about_book_cover);
		if (coverBitmap != null) {
			imageView.setImageBitmap(coverBitmap);
		}
		else {
			imageView.setImageResource(R.drawable.default_cover);
		}

		textView = (TextView) findViewById(R.id.TextView_about_book_publisher);
		textView.setVisibility(View.GONE);

	}

	private void initializeBackButton() {
		View backButton = findViewById(R.id.Button_navigation_ebookRating_backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		backButton = findViewById(R.id.ImageView_navigation_icon);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.n_about_ebook_rating);

		boolean bookFound = false;
		EBook aBook = null;
		if (getIntent() != null) {
			int aId = getIntent().getIntExtra(EBookInfoActivity.LIBRARY_ITEM, -1);
			if (aId != -1) {
				Reader reader = Reader.getInstance();

				// Each library item is checked, so when ids repeat the last match wins. Ids that
				// are not numeric become -1, and -1 was already ruled out above, so they never
				// match.
				for (EBook aItem : reader.getLibrary()) {
					int tmpId;
					try {
						tmpId = Integer.parseInt(aItem.getId());
					}
					catch (NumberFormatException exc) {
						tmpId = -1;
					}
					if (aId == tmpId) {
						mEBook = aItem;
					}
				}
				aBook = mEBook;
				if (aBook != null) {
					bookFound = true;
					handleItemData(aBook);
				}
			}
		}
		if (!bookFound) {
			finish();
		}

		// The back listeners are wired even when finish() was just called.
		initializeBackButton();
	}
}
