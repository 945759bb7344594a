/*
 * Shows a packaged content's cover image full screen and offers a menu, opened by touching the
 * screen, that leads to the introduction, settings, resume, other contents and viewer screens.
 * onCreate reads the content description from content.info and the cover data from
 * main/content.xml in the app assets. It keeps the content's fields, name, cover path and locale
 * in fields that every later menu action forwards as intent extras. The view item picks the next
 * screen from the content's view type and any saved bookmark.
 */
package com.meldalio.mv.a119;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.HashMap;

public class ContentsMain extends Activity {

	/**
	 * Filled once in onCreate and read again by the menu methods, so those methods depend on
	 * onCreate having run first.
	 */
	private HashMap<String, String> contentInfo 			= null;
	private String 					coverImagePath 			= "";
	private String 					contentNm 				= "";
	/**
	 * Numeric locale passed to the introduction, resume and viewer screens.
	 */
	private int 					contentLocale 			= 0;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		contentInfo 	= new ContentsParser(this, "content.info").contentInfo();
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.contents_main);		
		
		// A missing or empty contentLang falls back to the device locale code, and any other value
		// is parsed as a number.
		if(contentInfo.get("contentLang") == null || contentInfo.get("contentLang").equals("")) {
			contentLocale 	= Util.localeCode(this);
		} else {
			contentLocale 	= Util.toInt(contentInfo.get("contentLang"));
		}
		
		HashMap<String, String> mainInfo 	= new ContentsParser(this, "main/content.xml").mainInfo();
		// The image path is relative to the main folder, so for example cover.jpg resolves to the
		// asset main/cover.jpg.
		coverImagePath 	= "main/"+mainInfo.get("imagePath");
		contentNm 		= mainInfo.get("contentNm");
		
		this.setTitle(contentNm);
		
		ImageView cover = (ImageView)findViewById(R.id.cover);
		
		InputStream is = null;
		
		try {
			is = getAssets().open(coverImagePath);			
			
			Display display 	= getWindowManager().getDefaultDisplay();
			int displayWidth 	= display.getWidth();
			int displayHeight	= display.getHeight();
			
			Bitmap bitmap 		= BitmapFactory.decodeStream(is);
			// Stretches to the exact display width and height, so the cover's aspect ratio is not
			// kept. Passing false skips filtering.
			Bitmap scaledBitmap 	= Bitmap.createScaledBitmap(bitmap, displayWidth, displayHeight, false);
			// At the display size already, the scaled bitmap is the decoded one, which stays.
			if(scaledBitmap != bitmap) bitmap.recycle();
			
			cover.setImageBitmap(scaledBitmap);
			
		} catch (Exception e) {
			// A missing or unreadable cover only logs the error, and the screen stays up without
			// an image.
			e.printStackTrace();
		} finally {
			try{
				// If opening the asset failed, is is still null here, and the resulting exception
				// is swallowed by the empty catch.
				is.close();
			}catch(Exception e) {}
		}
		
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Webtoon content has no settings screen, so the configuration item is hidden each time
		// the menu is prepared.
		if(Util.toInt(contentInfo.get("viewType")) == Constants.CONTENT_TYPE_WEBTOON) {
			menu.findItem(R.id.configuration).setVisible(false);
		}
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.contents_intro:
				startActivity(new Intent(this, ContentsIntroduction.class)
							.putExtra("contentLocale", contentLocale)
							.putExtra("contentNm", contentNm)
							.putExtra("buy", true)
							.putExtra("menu", true)
							);
				return true;
			case R.id.configuration:
				startActivity(new Intent(this, ConfigurationViewer.class));
				return true;
			case R.id.contents_continue:
				startActivity(new Intent(this, ContentsContinue.class)
							.putExtra("comicId", contentInfo.get("comicId"))
							.putExtra("contentId", contentInfo.get("contentId"))
							.putExtra("contentLocale", contentLocale)
							);
				return true;			
			case R.id.other_contents:				
				startActivity(new Intent(this, OtherContents.class)
							.putExtra("contentId", contentInfo.get("contentId"))
							);
				return true;
			case R.id.contents_view:
				// Comic content opens its viewer directly. Webtoon content opens at a saved
				// bookmark if there is one, and every other type goes through the series list.
				int contentType = Util.toInt(contentInfo.get("viewType"));
				if(contentType == Constants.CONTENT_TYPE_COMIC) {
					startActivity(new Intent(this, ComicViewer.class)
					 			  .putExtra("comicId", contentInfo.get("comicId"))
					 			  .putExtra("contentId", contentInfo.get("contentId"))
					 			  .putExtra("contentType", contentType)
					 			  .putExtra("contentNm", contentNm)
					 			  .putExtra("coverImagePath", coverImagePath)
					 			  .putExtra("contentLocale", contentLocale)
					 			 );
				} else if(contentType == Constants.CONTENT_TYPE_WEBTOON){
					// The default preferences file, named after the package, stores book_mark, and
					// -1 means no story has been bookmarked.
					if(getSharedPreferences(getPackageName()+"_preferences", MODE_PRIVATE).getInt("book_mark", -1) != -1) {
						int storyIndex = getSharedPreferences(getPackageName()+"_preferences", MODE_PRIVATE).getInt("book_mark", -1);
						startActivity(new Intent(this, WebtoonViewer.class)
						  			.putExtra("comicId", contentInfo.get("comicId"))
						  			.putExtra("contentId", contentInfo.get("contentId"))
						  			.putExtra("storyIndex", storyIndex)
						  			.putExtra("contentNm", contentNm)
						  			.putExtra("coverImagePath", coverImagePath)
						  			.putExtra("contentLocale", contentLocale)
						  			.putExtra("listFlag", true)
						  			);
					} else {
						startActivity(new Intent(this, SeriesListViewer.class)
									 .putExtra("comicId", contentInfo.get("comicId"))
									 .putExtra("contentId", contentInfo.get("contentId"))
									 .putExtra("contentType", contentType)
									 .putExtra("contentNm", contentNm)
									 .putExtra("coverImagePath", coverImagePath)
									 .putExtra("contentLocale", contentLocale)
									 );
					}
				} else {
					startActivity(new Intent(this, SeriesListViewer.class)
								 .putExtra("comicId", contentInfo.get("comicId"))
								 .putExtra("contentId", contentInfo.get("contentId"))
								 .putExtra("contentType", contentType)
								 .putExtra("contentNm", contentNm)
								 .putExtra("coverImagePath", coverImagePath)
								 .putExtra("contentLocale", contentLocale)
								 );
				}
				return true;
		}
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		// Only the initial press opens the menu and is consumed, while other touch actions return
		// false.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			openOptionsMenu();
			return true;
		}
		return false;
	}
	
}
