/*
 * Shows a list of contents for the device locale, sorted either by latest update or by download
 * count, and two image buttons switch between the sorts. On creation, if a connection is
 * available, it asks CMSInterface for the hot list covering the span from the date stored under a
 * locale-specific preference key up to now. It then reads the list from the local database. Each
 * loadList call runs a join query, builds a fresh OtherContentsAdapter and installs that adapter's
 * scroll and click listeners on the ListView.
 */
package com.meldalio.mv.a119;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class PopularityContents extends Activity {
	
	private OtherContentsAdapter adapter = null;
	private ListView popularityList = null;
	
	private ImageButton updateBtn = null;
	private ImageButton rankBtn = null;
	
	private String thisContentId = "";
	private int locale = 0;
	
	private boolean updateFlag = true;	// true: update, false: rank
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.popularity_contents);
		thisContentId = getIntent().getStringExtra("contentId");
		
		locale = Util.localeCode(PopularityContents.this);
		String pref_key = "";
		// The Korean locale has its own preference key, and every other locale shares the English
		// key.
		switch (locale) {
			case Constants.LOCALE_KR :	pref_key = "popularity_last_date_kr";
										break;
			default :	pref_key = "popularity_last_date_en";
										break;
		}
		
		if (Util.isConnect(PopularityContents.this)) {
			SharedPreferences lastUpdateDatePreferences =	getSharedPreferences("list_info_preferences", MODE_PRIVATE);
			// When no value is stored, the 14-character default is used as the start; end_date
			// uses the same 14-digit yyyyMMddHHmmss layout.
			String start_date = lastUpdateDatePreferences.getString(pref_key, "00000000000000");
			String end_date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			// This runs only when Util.isConnect reports a connection. Offline, the list is built
			// from whatever the database already holds.
			new CMSInterface(PopularityContents.this).getHotNowList(pref_key, start_date, end_date, locale);
		}
		
		updateBtn = (ImageButton) findViewById(R.id.update);
		updateBtn.setImageResource(R.drawable.btn_update_on);
		updateBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View updateClick) {
				// Clicking the button that is already selected does nothing. Only a real switch
				// swaps the images, flips the flag and queries again.
				if (!updateFlag) {
					updateBtn.setImageResource(R.drawable.btn_update_on);
					rankBtn.setImageResource(R.drawable.btn_rank_off);
					updateFlag = true;
					loadList();
				}
			}
		});
		
		rankBtn = (ImageButton) findViewById(R.id.rank);
		rankBtn.setImageResource(R.drawable.btn_rank_off);
		rankBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View rankClick) {
				if (updateFlag) {
					updateBtn.setImageResource(R.drawable.btn_update_off);
					rankBtn.setImageResource(R.drawable.btn_rank_on);
					updateFlag = false;
					loadList();
				}
			}
		});
		
		// The list must be looked up before loadList runs, because loadList sets its adapter.
		popularityList = (ListView) findViewById(R.id.popularity_list);
		
		loadList();
	}
	
	/**
	 * Returning true marks every trackball event as handled here.
	 */
	@Override
	public boolean onTrackballEvent(MotionEvent event) { return true; }
	
	private void loadList() {
		ContentsInfoData contentsInfoData = new ContentsInfoData(this);

		// These names match the select aliases, giving one map key per column for each row.
		String[] columns =	{"comic_id", "content_id", "price", "content_nm", "desc", "phone_thumb", "package_nm", "rating", "update_date", "download_cnt"};
		StringBuffer queryString = new StringBuffer();
		queryString.append("select content.comic_id as comic_id");
		queryString.append("     , content.content_id as content_id");
		queryString.append("     , content.price as price");
		queryString.append("     , content.content_nm as content_nm");
		queryString.append("     , content.desc as desc");
		queryString.append("     , content.phone_thumb as phone_thumb");
		queryString.append("     , content.package_nm as package_nm");
		queryString.append("     , content.rating as rating");
		queryString.append("     , content.update_date as update_date");
		queryString.append("     , content.download_cnt as download_cnt");
		queryString.append("  from list_update_info_table list");
		queryString.append("     , contents_info_table content");
		queryString.append(" where list.content_id = content.content_id");
		queryString.append("   and list.language = content.language");
		// The locale code is inserted as a quoted literal and must match the stored language
		// value.
		queryString.append("   and list.language = '"+locale+"'");
		queryString.append("   and list.type = '1'");
		if (updateFlag)	queryString.append(" order by content.update_date desc;");
		else						queryString.append(" order by cast(content.download_cnt as integer) desc;");
		ArrayList<HashMap<String, String>> listData = contentsInfoData.readableQuery(queryString.toString(), columns, null);
		
		// Creating a new adapter each time also resets its scroll listener's state, so the first
		// visible thumbnails load on the next layout.
		adapter = new OtherContentsAdapter(this, thisContentId, locale, listData);
		popularityList.setAdapter(adapter);
		popularityList.setOnScrollListener(adapter.otherScrollListener);
		popularityList.setOnItemClickListener(adapter.otherItemClickListener);
	}
}
