package com.meldalio.mv.a119;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;

/**
 * Hosts four tabs, each running its own activity that receives the same contentId extra this
 * screen was started with.
 */
public class OtherContents extends TabActivity {
	
	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		TabHost tabHost = getTabHost();
		String contentId = getIntent().getStringExtra("contentId");
		
		ImageView title1 = new ImageView(this);
		ImageView title2 = new ImageView(this);
		ImageView title3 = new ImageView(this);
		ImageView title4 = new ImageView(this);
		title1.setImageDrawable(getResources().getDrawable(R.drawable.tab_recommend));
		// Each indicator is sized from the "off" image's pixel bounds and given weight 1, so the
		// four tabs share spare width equally.
		title1.setLayoutParams(new LinearLayout.LayoutParams(getBitmapOfWidth(R.drawable.tab_recommend_off), getBitmapOfHeight(R.drawable.tab_recommend_off), 1));
		title2.setImageDrawable(getResources().getDrawable(R.drawable.tab_popularity));
		title2.setLayoutParams(new LinearLayout.LayoutParams(getBitmapOfWidth(R.drawable.tab_popularity_off), getBitmapOfHeight(R.drawable.tab_popularity_off), 1));
		title3.setImageDrawable(getResources().getDrawable(R.drawable.tab_free));
		title3.setLayoutParams(new LinearLayout.LayoutParams(getBitmapOfWidth(R.drawable.tab_free_off), getBitmapOfHeight(R.drawable.tab_free_off), 1));
		title4.setImageDrawable(getResources().getDrawable(R.drawable.tab_genre));
		title4.setLayoutParams(new LinearLayout.LayoutParams(getBitmapOfWidth(R.drawable.tab_genre_off), getBitmapOfHeight(R.drawable.tab_genre_off), 1));
		tabHost.addTab(tabHost.newTabSpec("Recommend").setIndicator(title1).setContent(
													new Intent(this, RecommendContents.class).putExtra("contentId", contentId)));
		tabHost.addTab(tabHost.newTabSpec("Popularity").setIndicator(title2).setContent(
													new Intent(this, PopularityContents.class).putExtra("contentId", contentId)));
		tabHost.addTab(tabHost.newTabSpec("Free").setIndicator(title3).setContent(
													new Intent(this, FreeContents.class).putExtra("contentId", contentId)));
		tabHost.addTab(tabHost.newTabSpec("Genre").setIndicator(title4).setContent(
													new Intent(this, GenreContents.class).putExtra("contentId", contentId)));
	}
	
	/**
	 * Returns the resource's decoded width, or 0 if decoding throws.
	 */
	public int getBitmapOfWidth(int id) {
		int w = 0;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Only the bounds are read, so no pixel memory is allocated for the bitmap.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(getResources(), id, options);
			w = options.outWidth;
		} catch (Exception e) { }
		return w;
	}
	
	/**
	 * Same as getBitmapOfWidth but returns the height; 0 on failure.
	 */
	public int getBitmapOfHeight(int id) {
		int h = 0;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(getResources(), id, options);
			h = options.outHeight;
		} catch (Exception e) { }
		return h;
	}
}
