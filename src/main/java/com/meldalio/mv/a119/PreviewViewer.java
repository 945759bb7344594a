/*
 * Full-screen viewer that pages through the preview images of one content item, fetched through
 * CMSInterface with the locale and the comic and content ids from the intent. A touch on the left
 * or right third of the screen moves the index and calls loadImage. loadImage frees the previous
 * bitmap, fetches the new one and slides it in from the side the user moved toward. Touches are
 * swallowed while a slide runs, so the index cannot change mid-animation.
 */
package com.meldalio.mv.a119;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class PreviewViewer extends Activity {
	
	private ImageView previewImage = null;
	private Bitmap previewBitmap = null;
	private CMSInterface cmsInterface = null;
	
	private ArrayList<HashMap<String, String>> imageData = null;
	private String locale = "";
	private String comicId = "";
	private String contentId = "";
	private int imageLen = 0;
	private int imageIndex = 0;
	private int displayWidth = 0;
	
	private boolean startAnim = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(getIntent().getStringExtra("contentNm"));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.preview_viewer);
		// The width is read once, and both the touch zones and the slide distance use it.
		displayWidth = getWindowManager().getDefaultDisplay().getWidth();
		
		cmsInterface = new CMSInterface(this);
		locale = String.valueOf(Util.localeCode(this));
		comicId = getIntent().getStringExtra("comicId");
		contentId = getIntent().getStringExtra("contentId");
		imageData = cmsInterface.previewImageDown(locale, comicId, contentId);
		imageLen = imageData.size();

		previewImage = (ImageView)findViewById(R.id.preview_image);
		// Touching the left third shows the previous image, the right third the next one
		previewImage.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN :	{
						// startAnim is set in transAnim and cleared only when the animation ends.
						if (startAnim) {
							return true;
						}
						
						// With a width of 480, x below 160 goes back, x above 320 goes forward,
						// and the middle band only consumes the touch.
						if (event.getX() < (displayWidth/3)) {
							if (imageIndex == 0) {
								Util.centerShowToast(PreviewViewer.this, R.string.first_page, Toast.LENGTH_SHORT);
							} else {
								imageIndex--;
								loadImage(true);
							}
						} else if (event.getX() > (displayWidth*2/3)) {
							// With no images, imageLen-1 is -1, so index 0 already counts as the
							// last page and nothing is loaded.
							if (imageIndex >= imageLen-1) {
								Util.centerShowToast(PreviewViewer.this, R.string.last_preview, Toast.LENGTH_SHORT);
							} else {
								imageIndex++;
								loadImage(false);
							}
						}
						
						result = true;
						break;
					}
				}
				return result;
			}
		});
		
		// With an empty list no image is loaded at all.
		if (imageLen > 0) loadImage(false);
	}
	
	private void loadImage(boolean fromLeft) {
		// The old bitmap is recycled before the new one is fetched, so only one preview bitmap is
		// held at a time.
		if (previewBitmap != null && !previewBitmap.isRecycled())	previewBitmap.recycle();
		HashMap<String, String> imageInfo = imageData.get(imageIndex);
		previewBitmap = cmsInterface.getImage(locale, comicId, contentId, imageInfo.get("image_type"), imageInfo.get("image_cnt"), imageInfo.get("image_url"));
		// setImageBitmap wraps the bitmap in a BitmapDrawable, and the cast on the next line
		// relies on that.
		previewImage.setImageBitmap(previewBitmap);
		((BitmapDrawable)previewImage.getDrawable()).setAntiAlias(true);
		previewImage.startAnimation(transAnim(fromLeft));
	}
	
	private Animation transAnim(boolean fromLeft) {
		startAnim = true;
		// The image starts one screen width to the left when going back, or to the right when
		// going forward, and ends in place after 1000 ms.
		Animation trans = new TranslateAnimation((fromLeft?-displayWidth:displayWidth), 0, 0, 0);
		trans.setDuration(1000);
		trans.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) { }
			public void onAnimationRepeat(Animation animation) { }
			public void onAnimationEnd(Animation animation) { startAnim = false; }
		});
		return trans;
	}
}
