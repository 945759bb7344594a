/*
 * Builds a four-tab screen in which each tab hosts its own activity, and every tab is launched
 * with the "contentId" extra copied from this activity's intent. Each tab indicator is an
 * ImageView that shows one tab drawable and is sized to the pixel bounds of the matching "_off"
 * drawable. The two helper methods read those bounds without decoding any pixels. Tabs are added
 * in the order Recommend, Popularity, Free, Genre, so Recommend is the tab the TabHost shows
 * first.
 */
package com.meldalio.mv.a119;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;

public class OtherContents extends TabActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TabHost tabHost = getTabHost();
		// This is null when the launching intent lacks the extra, and it is passed on unchanged to
		// all four tab intents.
		String contentId = getIntent().getStringExtra("contentId");
		
		ImageView recommendTitle = new ImageView(this);
		ImageView popularityTitle = new ImageView(this);
		ImageView freeTitle = new ImageView(this);
		ImageView genreTitle = new ImageView(this);
		recommendTitle.setImageDrawable(getResources().getDrawable(R.drawable.tab_recommend));
		// The size comes from the "_off" variant, while the image drawn is the other drawable.
		// Weight 1 makes the four indicators split the tab bar width equally.
		recommendTitle.setLayoutParams(new LinearLayout.LayoutParams(getBitmapOfWidth(R.drawable.tab_recommend_off), getBitmapOfHeight(R.drawable.tab_recommend_off), 1));
		popularityTitle.setImageDrawable(getResources().getDrawable(R.drawable.tab_popularity));
		popularityTitle.setLayoutParams(new LinearLayout.LayoutParams(getBitmapOfWidth(R.drawable.tab_popularity_off), getBitmapOfHeight(R.drawable.tab_popularity_off), 1));
		freeTitle.setImageDrawable(getResources().getDrawable(R.drawable.tab_free));
		freeTitle.setLayoutParams(new LinearLayout.LayoutParams(getBitmapOfWidth(R.drawable.tab_free_off), getBitmapOfHeight(R.drawable.tab_free_off), 1));
		genreTitle.setImageDrawable(getResources().getDrawable(R.drawable.tab_genre));
		genreTitle.setLayoutParams(new LinearLayout.LayoutParams(getBitmapOfWidth(R.drawable.tab_genre_off), getBitmapOfHeight(R.drawable.tab_genre_off), 1));
		tabHost.addTab(tabHost.newTabSpec("Recommend").setIndicator(recommendTitle).setContent(
													new Intent(this, RecommendContents.class).putExtra("contentId", contentId)));
		tabHost.addTab(tabHost.newTabSpec("Popularity").setIndicator(popularityTitle).setContent(
													new Intent(this, PopularityContents.class).putExtra("contentId", contentId)));
		tabHost.addTab(tabHost.newTabSpec("Free").setIndicator(freeTitle).setContent(
													new Intent(this, FreeContents.class).putExtra("contentId", contentId)));
		tabHost.addTab(tabHost.newTabSpec("Genre").setIndicator(genreTitle).setContent(
													new Intent(this, GenreContents.class).putExtra("contentId", contentId)));
	}
	
	public int getBitmapOfWidth(int id) {
		int w = 0;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// With inJustDecodeBounds set, decodeResource only fills outWidth and outHeight and
			// allocates no bitmap.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(getResources(), id, options);
			w = options.outWidth;
		} catch (Exception e) { }
		return w;
	}
	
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
