/*
 * Turns a book's spine into two-page landscape gallery items and binds each item to a view. The
 * constructor walks the spine once, putting page 0 alone on the right of an initial item and then
 * pairing each odd page (left) with the even page after it (right). getView reads both sides of an
 * item, hands their page names to the shared lazy thumbnail loader as one key and writes 1-based
 * page numbers into the two side labels. A null book or an empty spine leaves the list null, and
 * getCount then reports no items.
 */
package sk.dordaro.android.eBookReader.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.ImageBookSpine;
import sk.dordaro.android.eBookReader.util.LazyImageBookThumbLoader;

public class ImageBookSpineGalleryLandscapeAdapter extends BaseAdapter {
   
   public static final String LOGTAG = "eBookReader";
   
   
   public LayoutInflater inflater;
   public Context context;
   public List<LandscapePage> itemList;
   public LazyImageBookThumbLoader lazyLoader;
   public AbstractBook iBook;
   
   // Background resource applied to gallery images
   public int mGalleryItemBackground;


   
   public ImageBookSpineGalleryLandscapeAdapter(Context _c, AbstractBook _book, LazyImageBookThumbLoader _lazy) {
      // On this early return the context, inflater, loader and book also stay null; only getCount
      // and getItem check for the null list.
      if (_book == null || _book.getSpine() == null || _book.getSpine().size() < 1) {
         itemList = null;
         return;
      }

      this.context = _c;

      // make an array pairing pages in landscape mode
      itemList = new ArrayList<LandscapePage>(_book.getSpine().size()/2 + 1);
      
      // handle the zero element
      itemList.add(new LandscapePage());
      
      // Example with five spine pages: 0 fills the right of the initial item, 1 opens a second
      // item and 2 fills its right, 3 opens a third and 4 fills its right, giving (-,0), (1,2),
      // (3,4). Four pages end with (3,-). Either way the capacity size/2 + 1 equals the final
      // count.
      for (int i=0;i<_book.getSpine().size();i++) {
         // make a spine and put it in an array 
         ImageBookSpine spine = _book.getSpine().get(i);
         // An even index always lands on the last item, which is the leading item for index 0 and
         // otherwise the item opened by the odd index just before it.
         if (i % 2 == 0) { // even pages - put it in right side of list element
            itemList.get(itemList.size() - 1).rightSpine = spine;
            itemList.get(itemList.size() - 1).rightIndex = i;
         } else { // odd pages - put it in left side, create new list element 
            LandscapePage oddPage = new LandscapePage();
            oddPage.leftSpine = spine;
            oddPage.leftIndex = i;
            itemList.add(oddPage);
         }
      }

      iBook = _book;
      inflater = LayoutInflater.from(_c);
      this.lazyLoader = _lazy;
   }

   @Override
   public int getCount() {
      if (itemList == null) {
         return 0;
      }
      return itemList.size();
   }
   
   @Override
   public Object getItem(int _position) {
      if (itemList == null) {
         return null;
      }
      // The name comes from the left page when present, otherwise from the right one, so the first
      // item yields the name of spine page 0.
      return itemList.get(_position).getPageName();
   }
   
   @Override
   public long getItemId(int _position) {
      return _position;
   }
   

   /**
    * Wrapper class for coupled book page elements
    */
   public class LandscapePage {
      
      public ImageBookSpine leftSpine;
      public ImageBookSpine rightSpine;
      /**
       * Indexes are spine positions, and a side without a spine keeps 0, so check the matching
       * spine field before using an index.
       */
      public int leftIndex;
      public int rightIndex;
      
      public LandscapePage() {
         leftSpine = null;
         rightSpine = null;
         leftIndex = 0;
         rightIndex = 0;
      }
      
      public String getPageName() {
          if (leftSpine != null) {
            return leftSpine.getPage().getName();
         } else {
            if (rightSpine != null) {
               return rightSpine.getPage().getName();
            } else {
               // Items built by the constructor each get at least one spine, so this branch is not
               // reached for them.
               return null;
            }
         }
      }
      
   }

   @Override
   public View getView(int _position, View _reusable, ViewGroup _parent) {
      LandscapePage item = itemList.get(_position);
      String leftPageName;
      String rightPageName;
      
      if (_reusable == null) {
                
         // Inflated without a parent, so layout parameters declared on the root of
         // gallery_item_landscape are not applied.
         _reusable = inflater.inflate(R.layout.gallery_item_landscape, null);
      }

      ImageView galleryImage = (ImageView) _reusable.findViewById(R.id.gallery_image);

      if (item.leftSpine != null) {
         leftPageName = item.leftSpine.getPage().getName();
      } else {
         leftPageName = null;
      }
      if (item.rightSpine != null) {
         rightPageName = item.rightSpine.getPage().getName();
      } else {
         rightPageName = null;
      }
      // One key per item is built from both names, with null standing for an absent side.
      lazyLoader.setImageBitmap(galleryImage, new LazyImageBookThumbLoader.MapKey(leftPageName, rightPageName));

      // The field stays 0 unless assigned from outside, and setBackgroundResource with 0 removes
      // the background.
      galleryImage.setBackgroundResource(mGalleryItemBackground);
      
      TextView galleryText = (TextView) _reusable.findViewById(R.id.gallery_text_left);
      TextView galleryTextRight = (TextView) _reusable.findViewById(R.id.gallery_text_right);

      if (item.leftSpine != null) {
         if (galleryText != null) {
            // Labels are 1-based: spine index 3 is shown as 4.
            galleryText.setText("" + String.valueOf((item.leftIndex + 1)));
         }
      }
      if (item.rightSpine != null) {
         if (galleryTextRight != null) {
            String stringOdd = "";
            if (item.leftSpine != null) {
               stringOdd += " - ";
            }
            galleryTextRight.setText(String.valueOf((item.rightIndex + 1)));
         }
      }
      
      return _reusable;
   }
}
