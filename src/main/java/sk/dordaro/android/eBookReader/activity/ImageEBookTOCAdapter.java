/*
 * Flattens a book's nested image table of contents into a list and shows each entry as an
 * n_toc_item row with its label, an indent and a thumbnail. The constructor builds the list
 * depth-first, so each entry is followed by its sub-entries before its next sibling. getView
 * decodes the entry's thumbnail from the book's thumbnail directory. If no bitmap results, it
 * hides the image and sends the Worker service an add-task request to prepare that thumbnail. Each
 * bound row is also logged, and getItem returns the entry's content URI.
 */
package sk.dordaro.android.eBookReader.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.AbstractBook;
import sk.dordaro.android.eBookReader.ebook.ImageBookNavPoint;
import sk.dordaro.android.eBookReader.ebook.Task;
import sk.dordaro.android.eBookReader.ebook.Worker;

import unnamed.TextHelper;

public class ImageEBookTOCAdapter extends BaseAdapter {
   
   public static final String LOGTAG = "eBookReader";

   public Context context;
   public LayoutInflater inflater;
   /**
    * Because the increment is 0, nested entries are not indented further, and every row gets 5
    * pixels of left padding.
    */
   public static final int INDENT_INCREMENT = 0;
   public LinkedList<TocElement> toc = new LinkedList<TocElement>();
   public AbstractBook book;
   
   public ImageEBookTOCAdapter(Context _c, AbstractBook _b) {
      this.context = _c;
      // The book must not be null; the list is built once here and linearizeTree needs neither the
      // inflater nor the book field.
      linearizeTree(_b.getTableOfContentImageBook(), INDENT_INCREMENT);
      inflater = LayoutInflater.from(_c);
      this.book = _b;
   }
   
   public int getCount() {
      return toc.size();
   }
   
   public Object getItem(int _position) {
      return toc.get(_position).getContentURI();
   }
   
   public long getItemId(int _position) {
      return _position;
   }
   
   public View getView(int _position, View _reusable, ViewGroup _parent) {
      if (_reusable == null) {
         _reusable = inflater.inflate(R.layout.n_toc_item, null);
      }

      TocElement item = toc.get(_position);
      
      // indent the item
      _reusable.findViewById(R.id.toc_item).setPadding(5 + item.getIndent(), 0, 0, 0);

      ImageView tocImage = (ImageView) _reusable.findViewById(R.id.toc_image);
      // If the file exists - load it from file cache
      Bitmap bitmap = null;
      // A null image id makes the child name empty, so the path is the thumbnail directory itself
      // and the isDirectory check skips decoding.
      File tmpFile = new File(book.getThumbDirName(), item.getImageIdRef() == null ? "" : item.getImageIdRef());
      if (!tmpFile.isDirectory()) {
         BitmapFactory.Options bfOpt = new BitmapFactory.Options();
         // The purgeable flag lets older Android versions reclaim the bitmap's pixel memory.
         bfOpt.inPurgeable = true;
         // decodeFile gives null for a missing or undecodable file.
         bitmap = BitmapFactory.decodeFile(tmpFile.getAbsolutePath(), bfOpt);
      }
      if (bitmap != null) {
         tocImage.setImageBitmap(bitmap);
      } else {
         tocImage.setVisibility(View.INVISIBLE);
         // Only a non-empty id starts a task, and a task is requested anew on every bind while the
         // file is still absent.
         if (item.getImageIdRef() != null && item.getImageIdRef().length() > 0) {
            Log.i(LOGTAG, TextHelper.startBuilder("creating Prepare task= ").
                  append(book.getId()).
                  append(", ").
                  append(item.getImageIdRef()).
                  toString());
            Intent intentWorker = new Intent(context, Worker.class);
            intentWorker.putExtra("sk.dordaro.android.eBookReader.ServiceType", "sk.dordaro.android.eBookReader.AddTask");
            // The task carries the book id first and the image id second.
            intentWorker.putExtra("sk.dordaro.android.eBookReader.Task", new Task(Task.TaskTypes.PREPARE_THUMBNAIL_FOR_CONTENT, new String[]{book.getId(), item.getImageIdRef()}));
            context.startService(intentWorker);
         }
      }

      TextView tocText = (TextView) _reusable.findViewById(R.id.toc_text);
      tocText.setText(item.getLabel());
      
      // The logged flag is the visibility of the whole row view, not of the thumbnail image.
      Log.i(LOGTAG, "toc item = " + _position + ", " + item.getLabel() + ", " + (_reusable.getVisibility() == View.VISIBLE));
      
      return _reusable;
   }
   
   /**
    * Create an one level list from TOC elements (imagebookNavPoints)
    * 
    * @param   tree - nested navpoints
    */
   private void linearizeTree(List<ImageBookNavPoint> tree, int indent) {
      // Stops the recursion at leaf entries, whose sub-element list is null or empty.
      if (tree == null || tree.size() < 1) {
         return;
      }
      
      for (int i=0;i<tree.size();i++) {
         TocElement el = new TocElement();
         el.setIndent(indent);
         el.setContentURI(tree.get(i).getContentURI());
         el.setImageIdRef(tree.get(i).getImageIdRef());
         el.setLabel(tree.get(i).getLabel());
         
         toc.add(el);
         // Children are added before the next sibling: A with children A1 and A2, then B, becomes
         // A, A1, A2, B.
         linearizeTree(tree.get(i).getSubElements(), indent + INDENT_INCREMENT);
      }
   }
   
   /**
    * The helper class for linearized toc element
    */
   public class TocElement {
      
      public int indent;
      public String contentURI;
      public String imageIdRef;
      public String label;
      
      public TocElement() {
         // The string fields remain null until the setters are called from linearizeTree.
         this.indent = 0;
      }
      
      public String getContentURI() {
         return this.contentURI;
      }
      
      public String getImageIdRef() {
         return this.imageIdRef;
      }
      
      public int getIndent() {
         return this.indent;
      }
      
      public String getLabel() {
         return this.label;
      }
      
      public void setContentURI(String _uri) {
         this.contentURI = _uri;
      }
      
      public void setImageIdRef(String _ir) {
         this.imageIdRef = _ir;
      }
      
      public void setIndent(int _indent) {
         this.indent = _indent;
      }
      
      public void setLabel(String _label) {
         this.label = _label;
      }
      
   }
}
