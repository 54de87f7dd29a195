/*
 * Backs a list or shelf of books with a flat list of rows, where each row is either a book or a
 * separator heading. Each kind has its own layout, reused through a view holder. Book rows show
 * the cover bitmap; while it is missing they show a default cover and send a cover download task
 * to the Worker service. The status icon depends on filterType: download state when it is 1,
 * otherwise reading progress rounded to a 5% step. Separator rows are disabled, so they cannot be
 * selected.
 */
package sk.dordaro.android.eBookReader.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.EBook;
import sk.dordaro.android.eBookReader.ebook.Task;
import sk.dordaro.android.eBookReader.ebook.Worker;

public class BookLibraryAdapter extends BaseAdapter {

   public static final String LOGTAG = "eBookReader";
   
   /**
    * Caches a row's child views so getView looks them up only when the row is inflated. Separator
    * rows fill only title.
    */
   public static class ViewHolder{
      public TextView title;
      public TextView author;
      public ImageView coverImage;
      public ImageView statusImage;
   }
   
   public final static int TYPE_COUNT = 2;
   
   public final static int TYPE_ITEM_BOOK = 0;
   public final static int TYPE_ITEM_SEPARATOR = 1;

   public LayoutInflater inflater;
   
   /**
    * Rows in display order. getView, getItem and getItemViewType index it directly by position.
    */
   public List<ListItem> items;

   /**
    * A value of 1 shows each book's storage or download state as the status icon. Any other value,
    * including the default 0, shows reading progress.
    */
   public int filterType = 0;
   
   /**
    * Layout inflated for book rows; separators always use book_list_separator.
    */
   public int itemResId = R.layout.book_list_item;

   /**
    * When true, title and author are shown only for books without a cover bitmap.
    */
   public boolean shelfView = false;

   public BookLibraryAdapter(Context context) {
      inflater = LayoutInflater.from(context);
      items = new ArrayList<ListItem>();
   }

   public BookLibraryAdapter(Context context, int filterType) {
      this(context);
      this.filterType = filterType;
   }

   public BookLibraryAdapter(final Context ctx, int filterType, int itemResourceId, boolean shelfView) {
      this(ctx, filterType);
      this.shelfView = shelfView;
      this.filterType = filterType;
      this.itemResId = itemResourceId;
   }

   /**
    * Gives reading progress as a fraction. For image books it is the page index over the spine
    * size, so page 30 of 120 gives 0.25. For other books it is the position's global position.
    * Float division means a zero spine size does not throw.
    */
   private float getReadedPercenatage(AbstractBook book) {
      if (book == null) {
         return 0;
      }
      if (book.getBookType() == AbstractBook.AbstractBookType.IMAGEBOOK) {
         float length = book.getLastPositionImageBook().getPageIndex();
         float size = book.getSpineSize();
         return length / size;
      }
      else {
         return book.getPosition().getGlobalPosition();
      }
   }

   public void addEBook(EBook book) {
      items.add(new ListItem(book));
   }
   
   public void addSeparator(String separatorText) {
      items.add(new ListItem(separatorText));
   }

   @Override
   public int getCount() {
      return items.size();
   }

   @Override
   public int getViewTypeCount() {
      return TYPE_COUNT;
   }

   /**
    * Books and separators use different view types, so a recycled view always matches its row's
    * layout.
    */
   @Override
   public int getItemViewType(int position) {
      ListItem item = items.get(position);
      return item.isEBook() ? TYPE_ITEM_BOOK : TYPE_ITEM_SEPARATOR;
   }
   
   @Override
   public boolean areAllItemsEnabled() {
      return false;
   }

   /**
    * Separator rows cannot be clicked or selected, which is why areAllItemsEnabled returns false.
    */
   @Override
   public boolean isEnabled(int position) {
      return getItemViewType(position) != TYPE_ITEM_SEPARATOR;
   }
   
   @Override
   public long getItemId(int position) {
      return position;
   }

   @Override
   public ListItem getItem(int position) {
      return items.get(position);
   }

   /**
    * Rounds the fraction to the nearest multiple of 5 percent. t is per with its remainder modulo
    * 5 removed, and a remainder above 2.5 adds 5. For 0.388, per is 38.8 and t is 38 - 3 = 35; the
    * remainder 3.8 lifts it to 40. For 0.42 the remainder 2 keeps 40, and a remainder of exactly
    * 2.5 rounds down.
    */
   public int getStatusImgResId(float readPercentage) {
      float per = readPercentage * 100;
      int t = (int) (Math.floor(per) - Math.floor(per % 5));
      float mod = per - t;
      if (mod > 2.5) {
         t += 5;
      }
      switch (t) {
      case 5:
         return R.drawable.icon_book_status_05;
      case 10:
         return R.drawable.icon_book_status_10;
      case 15:
         return R.drawable.icon_book_status_15;
      case 20:
         return R.drawable.icon_book_status_20;
      case 25:
         return R.drawable.icon_book_status_25;
      case 30:
         return R.drawable.icon_book_status_30;
      case 35:
         return R.drawable.icon_book_status_35;
      case 40:
         return R.drawable.icon_book_status_40;
      case 45:
         return R.drawable.icon_book_status_45;
      case 50:
         return R.drawable.icon_book_status_50;
      case 55:
         return R.drawable.icon_book_status_55;
      case 60:
         return R.drawable.icon_book_status_60;
      case 65:
         return R.drawable.icon_book_status_65;
      case 70:
         return R.drawable.icon_book_status_70;
      case 75:
         return R.drawable.icon_book_status_75;
      case 80:
         return R.drawable.icon_book_status_80;
      case 85:
         return R.drawable.icon_book_status_85;
      case 90:
         return R.drawable.icon_book_status_90;
      case 95:
         return R.drawable.icon_book_status_95;
      case 100:
         return R.drawable.icon_book_status_100;
      default:
      // The default label shares case 0, so any value outside 0 to 100 shows the empty-progress
      // icon.
      case 0:
         return R.drawable.icon_book_status_00;
      }
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
       ViewHolder holder;
       int type = getItemViewType(position);
       ListItem item = items.get(position);
       
       // New views are inflated per type, and their holder is stored as the tag. Recycled views
       // reuse that tag, and the view types ensure they are of the same kind.
       if (convertView == null) {
           holder = new ViewHolder();
           
           switch (type) {
           case TYPE_ITEM_BOOK:
              convertView = inflater.inflate(itemResId, null);
              holder.coverImage = (ImageView) convertView.findViewById(R.id.book_item_cover_image);
              holder.title = (TextView) convertView.findViewById(R.id.book_item_name);
              holder.author = (TextView) convertView.findViewById(R.id.book_item_author);
              holder.statusImage = (ImageView) convertView.findViewById(R.id.book_item_status_image);
              break;
           case TYPE_ITEM_SEPARATOR:
              convertView = inflater.inflate(R.layout.book_list_separator, null);
              holder.title = (TextView) convertView.findViewById(R.id.book_item_separator);
              break;
           }
           convertView.setTag(holder);
       }
       else {
           holder = (ViewHolder) convertView.getTag();
       }
       
       switch (type) {
       case TYPE_ITEM_BOOK:
          EBook book = item.book;
          Bitmap bitmap = book.getCoverImageBitmap();
          // Without a cover bitmap the default image is shown. When the book has a preview URL and
          // an id, a cover download task is also sent, on every bind while the bitmap is still
          // missing.
          if (bitmap != null) {
             holder.coverImage.setImageBitmap(bitmap);
          } else {
            holder.coverImage.setImageResource(R.drawable.default_cover);
            if (book.getPreviewUrl() != null && book.getId() != null) {
               Intent taskIntent = new Intent(inflater.getContext(), Worker.class);
               taskIntent.putExtra("sk.dordaro.android.eBookReader.ServiceType",  "sk.dordaro.android.eBookReader.AddTask");
               Task task = new Task(Task.TaskTypes.DOWNLOAD_EBOOK_COVER, book.getId());
               taskIntent.putExtra("sk.dordaro.android.eBookReader.Task", task);
               inflater.getContext().startService(taskIntent);
            }
          }
          // On a shelf the cover already shows the book, so title and author are set only when
          // there is no cover and are cleared otherwise.
          if (!shelfView || bitmap == null) {
             holder.title.setText(book.getTitle());
             // Authors are joined with ", ", so A and B become "A, B". An empty list leaves the
             // text empty.
             StringBuilder authors = new StringBuilder();
             boolean first = true;
             for (String author : book.getAuthors()) {
                if (!first) {
                   authors.append(", ");
                }
                first = false;
                authors.append(author);
             }
             holder.author.setText(authors);
          } else {
             holder.title.setText("");
             holder.author.setText("");
          }
          if (filterType == 1) {
             // Order matters here: a LOCAL_PREVIEW not marked "yes" as a sample must be caught
             // first, or the next branch would show it as local.
             if (book.getType() == EBook.EBookTypes.LOCAL_PREVIEW && !book.getIsSample().equals("yes")) {
                holder.statusImage.setImageResource(R.drawable.icon_book_status_server);
                // Recycled rows may still carry the blinking animation of a downloading book, so
                // every other state clears it.
                holder.statusImage.clearAnimation();
             }
             else if (book.getType() == EBook.EBookTypes.LOCAL || book.getType() == EBook.EBookTypes.LOCAL_PREVIEW) {
                holder.statusImage.setImageResource(R.drawable.icon_book_status_local);
                holder.statusImage.clearAnimation();
             }
             else if (book.getType() == EBook.EBookTypes.SERVER) {
                holder.statusImage.setImageResource(R.drawable.icon_book_status_server);
                holder.statusImage.clearAnimation();
             }
             else if (book.getType() == EBook.EBookTypes.DOWNLOADING) {
                holder.statusImage.setImageResource(R.drawable.icon_book_status_downloading);
                // Fades from opaque to invisible in 500 ms and back, repeating until cleared.
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                alphaAnimation.setDuration(500);
                alphaAnimation.setRepeatCount(Animation.INFINITE);
                alphaAnimation.setRepeatMode(Animation.REVERSE);
                holder.statusImage.setAnimation(alphaAnimation);
             }
          }
          else {
             holder.statusImage.setImageResource(getStatusImgResId(getReadedPercenatage(book)));
             holder.statusImage.clearAnimation();
          }
          break;
          
       case TYPE_ITEM_SEPARATOR:
          holder.title.setText(item.separatorText);
          break;
       }
       
       return convertView;
   }

   /**
    * Replaces the list without notifying observers, so the list view changes only when the caller
    * refreshes it.
    */
   public void removeAllItems() {
      items = new ArrayList<ListItem>();
      
   }
   
   /**
    * A row holds either separator text or a book, and isEBook decides which. A null book therefore
    * makes a separator row with no text.
    */
   public class ListItem {
      public String separatorText = null;
      
      public EBook book = null;
      
      public ListItem(String text) {
         separatorText = text;
      }
      
      public ListItem(EBook book) {
         this.book = book;
      }
      
      public boolean isEBook() {
         return book != null;
      }
   }
}
