/*
 * Shows one image file, named by an intent extra, full screen, and zooms in on a double tap.
 * onCreate finishes at once when the extra is absent; otherwise it decodes the file and gives the
 * bitmap to a ReaderImageView on a white background with a touch listener. The listener leaves
 * swipes, single clicks and long clicks unhandled. In full-page mode a double tap animates to a
 * rectangle doubleTapZoom times smaller than the view, centred on the tap and shifted to stay
 * inside the image bounds. Outside full-page mode it calls the no-argument animateToBounds.
 */
package sk.dordaro.android.eBookReader.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.view.ReaderImageView;
import sk.dordaro.android.eBookReader.view.ReaderImageView.ReaderImageListener;
import sk.dordaro.android.eBookReader.view.ReaderImageView.RelativePosition;

public class ImageZoomActivity extends AbstractActivity {

	public static final String LOGTAG = "eBookReader";
	
	public static final String IMAGE_PATH = "image_path";
	

	/**
	 * Static and not final, so a change affects every instance; at 2 the zoomed rectangle covers
	 * half the view's width and height.
	 */
	public static float doubleTapZoom = 2.0f;
	
	public ReaderImageView readerImageView;
	
        @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		
		String imagePath = intent.getStringExtra(IMAGE_PATH);
		if (imagePath == null) {
			finish();
			return;
		}

		Log.d(LOGTAG, "Image path: " + imagePath);
		
		// Window features must be requested before content is set, so this call has to stay ahead
		// of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.image_zoom_layout);
        
        Uri imageUri = Uri.parse(imagePath);
        // getPath works both for a file URI and for a bare path such as /sdcard/a.png. decodeFile
        // returns null for a missing or undecodable file.
        Bitmap imageBitmap = BitmapFactory.decodeFile(imageUri.getPath());

    	readerImageView = (ReaderImageView) findViewById(R.id.image);
    	readerImageView.setBackgroundColor(Color.WHITE);
    	readerImageView.setBackgroundCanvasColor(Color.WHITE);
    	// The two touch flags are combined into one mask with bitwise OR.
    	readerImageView.setTouchMode(ReaderImageView.TOUCH_MODE_ALLOW_ZOOMIN | ReaderImageView.TOUCH_MODE_SNAP_TO_BOUNDS);

        readerImageView.setImageBitmap(imageBitmap);

        readerImageView.setReaderImageListener(new ReaderImageListener() {

         @Override
         public boolean onLeftSwipe() {
            // Swipes are not handled here, and each swipe callback returns false.
            return false;
         }

         @Override
         public boolean onRightSwipe() {
            return false;
         }

         @Override
         public boolean onTopSwipe() {
            return false;
         }

         @Override
         public boolean onBottomSwipe() {
            return false;
         }

         @Override
         public void onClick(PointF absolutePoint,
               RelativePosition position, PointF relativePoint, boolean clickOnImage) {
            
         }

         @Override
         public void onDoubleClick(PointF absolutePoint,
               RelativePosition position, PointF relativePoint) {
            if (readerImageView.isFullPageMode()) {
               
               RectF viewBounds = readerImageView.getActualViewBounds();
               float imageAreaHeight = viewBounds.height();
               float imageAreaWidth = viewBounds.width();

               // Crop image view
               float cropWidth = imageAreaWidth / doubleTapZoom;
               float cropHeight = imageAreaHeight / doubleTapZoom;
               
               // Example: a 1000x800 view gives a 500x400 crop, and a tap at (100, 300) gives left
               // -150, top 100, right 350 and bottom 500.
               float left = absolutePoint.x - cropWidth / 2.0f;
               float top = absolutePoint.y - cropHeight / 2.0f;
               float right = left + cropWidth;
               float bottom = top + cropHeight;
               
               RectF actualBounds = readerImageView.getBounds();
               // Clamping moves the crop without shrinking it, so the zoom factor is kept. With
               // bounds starting at 0, left -150 becomes 0 and right becomes 500.
               if (left < actualBounds.left || right > actualBounds.right) {
                  // Too left or right
                  if (left < actualBounds.left) {
                     left = actualBounds.left;
                     right = left + cropWidth;
                  } else if (right > actualBounds.right) {
                     right = actualBounds.right;
                     left = right - cropWidth;
                  }
               }
               // The vertical edges are clamped the same way, by shifting the crop down or up by
               // the overshoot.
               if (top < actualBounds.top || bottom > actualBounds.bottom) {
                  // Too top or bottom
                  if (top < actualBounds.top) {
                     top = actualBounds.top;
                     bottom = top + cropHeight;
                  } else if (bottom > actualBounds.bottom) {
                     bottom = actualBounds.bottom;
                     top = bottom - cropHeight;
                  }
               }
               
               
               RectF bounds = new RectF(left, top, right, bottom);
               readerImageView.animateToBounds(bounds);
               
            } else {
               readerImageView.animateToBounds();
            }
            
         }

         @Override
         public void onLongClick(PointF absolutePoint,
               RelativePosition position, PointF relativePoint) {
            
         }
	        
        });
        
	}
	
}
