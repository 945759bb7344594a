/*
 * Builds a recommendations screen with up to three banner images above a list of featured items.
 * With a network connection, onCreate first asks the CMS to refresh the featured list and the
 * banners, passing the last update times kept in list_info_preferences. It then reads this
 * locale's image_type 4 rows from image_info_table and places each banner by its image_cnt slot.
 * Each banner is sized from the screen width and opens ContentsContinue when tapped. loadList
 * joins list_update_info_table with contents_info_table and hands the rows to
 * OtherContentsAdapter, which also supplies the list's scroll and item-click listeners.
 */
package com.meldalio.mv.a119;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class RecommendContents extends Activity {

	/** 목록 어댑터 */
	private OtherContentsAdapter adapter = null;
	
	/** 콘텐츠 정보 데이타 */
	private ContentsInfoData contentsInfoData = null;
	
	/** CMS 인터페이스 */
	private CMSInterface cmsInterface = null;
	
	/** 추천 만화 리스트 */
	private ListView recommendList = null;
	
	/** 이미지 언어 저장 */
	private String[] localeList = null;

	/** 배너 만화 아이디 */
	private String[] comicIdList = null;
	
	/** 배너 콘텐츠 아이디 */
	private String[] contentIdList = null;
	
	/** 콘텐츠 아이디 */
	private String thisContentId = "";
	
	/** 현재 언어 */
	private int locale = 0;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.recommend_contents);
		
		// This id is passed to getBannerList and to the list adapter.
		thisContentId = getIntent().getStringExtra("contentId");

		// The locale code picks the preference keys below and filters both the banner and list
		// queries.
		locale = Util.localeCode(this);

		//네트워크 연결 체크
		boolean connCheck = Util.isConnect(this);
		
		// 배너 이미지 로드에도 쓰이므로 연결 여부와 상관없이 생성
		cmsInterface = new CMSInterface(RecommendContents.this);
		
		//네트워크가 연결 되어 있으면
		if(connCheck){
			String lastUpdateKeyList = "";
			String lastUpdateKeyBanner = "";
			
			// Only LOCALE_KR gets the _kr keys, and every other locale shares the _en keys.
			switch(locale) {
			case Constants.LOCALE_KR:
				lastUpdateKeyList = "recommend_last_date_kr";
				lastUpdateKeyBanner = "banner_last_date_kr";
				break;
			default:
				lastUpdateKeyList = "recommend_last_date_en";
				lastUpdateKeyBanner = "banner_last_date_en";
				break;
			}
			
			//현재시간을 구함
	        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	    	// The current time is written as a 14-digit yyyyMMddHHmmss string, the same shape as
	    	// the stored last-update values and their all-zero default.
	    	String nowDate = dateFormat.format(new Date());
			
			//추천 만화 리스트 정보 업데이트
	    	SharedPreferences pref = getSharedPreferences("list_info_preferences", MODE_PRIVATE);
	    	// When no update has been recorded, the default is fourteen zeros, the lowest value in
	    	// that format.
	    	String listLastUpdate = pref.getString(lastUpdateKeyList, "00000000000000");
			cmsInterface.getFeaturedList(lastUpdateKeyList, listLastUpdate, nowDate, locale);

	        // 배너업데이트
	    	String bannerLastUpdate = pref.getString(lastUpdateKeyBanner, "00000000000000");
			// The banner request also receives this screen's content id, unlike the featured-list
			// request.
			cmsInterface.getBannerList(lastUpdateKeyBanner, bannerLastUpdate, nowDate, locale, thisContentId);
		}
		
		//콘텐츠 정보 데이타베이스에서 정보를 로드함 
		contentsInfoData = new ContentsInfoData(this);

		String[] columns = {"language", "comic_id", "content_id", "image_type", "image_cnt", "image_down", "image_url"};
		
		String selection = "language=? and image_type=?";
		
		// Both values are bound as text: the locale number as its string, and image type as "4".
		String[] selectionArgs = {String.valueOf(locale), "4"};
		
		// image_cnt is cast to integer so the ordering is numeric rather than textual.
		String orderBy = "cast(image_cnt as integer) asc";
		
        ArrayList<HashMap<String, String>> bannerList = contentsInfoData.select("image_info_table", columns, selection, selectionArgs, null, null, orderBy);
        

        Bitmap bannerImage0 = null; 
        Bitmap bannerImage1 = null;
        Bitmap bannerImage2 = null;
        
        // Banner 0 spans the screen width less 6 pixels; a 480-pixel screen gives 474.
        int displayImageWidth = getWindowManager().getDefaultDisplay().getWidth() - 6;
        int displayImageHeight = 0;
        
        if(bannerList != null && !bannerList.isEmpty()){
        	// The three arrays are created only when banner rows exist. A bitmap is set only
        	// inside the loop, so the click handlers below never run with the arrays still null.
        	localeList = new String[3];
    		comicIdList = new String[3];
    		contentIdList = new String[3];
            
            for(HashMap<String, String> bannerInfo : bannerList){
            	String imageCnt = bannerInfo.get("image_cnt");
            	
            	// image_cnt 1, 2 and 3 fill slots 0, 1 and 2, and any other value is ignored. A
            	// later row with the same image_cnt overwrites the earlier one.
            	switch(Util.toInt(imageCnt)) {
	        	case 1:
	        		localeList[0] = bannerInfo.get("language");
	        		comicIdList[0] = bannerInfo.get("comic_id");
	        		contentIdList[0] = bannerInfo.get("content_id");
	        		bannerImage0 = cmsInterface.getImage(localeList[0], comicIdList[0], contentIdList[0], bannerInfo.get("image_type"), imageCnt, bannerInfo.get("image_url"));
	        		break;
	        	
	        	case 2:
	        		localeList[1] = bannerInfo.get("language");
	        		comicIdList[1] = bannerInfo.get("comic_id");
	        		contentIdList[1] = bannerInfo.get("content_id");
	        		bannerImage1 = cmsInterface.getImage(localeList[1], comicIdList[1], contentIdList[1], bannerInfo.get("image_type"), imageCnt, bannerInfo.get("image_url"));
	        		break;
	        		
	        	case 3:
	        		localeList[2] = bannerInfo.get("language");
	        		comicIdList[2] = bannerInfo.get("comic_id");
	        		contentIdList[2] = bannerInfo.get("content_id");
	        		bannerImage2 = cmsInterface.getImage(localeList[2], comicIdList[2], contentIdList[2], bannerInfo.get("image_type"), imageCnt, bannerInfo.get("image_url"));
	        		break;
	        	}
	        }
        }
        
        // 배너 0 영역을 처리함
        ImageView banner0 = (ImageView)findViewById(R.id.banner0);

        if(bannerImage0 == null) {
        	banner0.setImageBitmap(null);
        }
        else { //표시될 이미지의 가로와 세로의 비율을 구한 뒤 이미지 크기를 조정
	        // The height keeps the bitmap's aspect ratio using integer math, multiplying before
	        // dividing. For example, a 600x200 image at width 474 gives 474*200/600 = 158.
	        displayImageHeight = displayImageWidth * bannerImage0.getHeight() / bannerImage0.getWidth();
			banner0.setLayoutParams(new LinearLayout.LayoutParams(displayImageWidth, displayImageHeight));
			banner0.setPadding(0, 0, 0, 3);
	        banner0.setImageBitmap(bannerImage0);
	        banner0.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The slot values are read from the field arrays at click time, and the locale
					// text is turned back into a number for the next screen.
					startActivity(new Intent(RecommendContents.this, ContentsContinue.class)
							.putExtra("comicId", comicIdList[0])
							.putExtra("contentId", contentIdList[0])
							.putExtra("contentLocale", Util.toInt(localeList[0])));
				}
			});
        }
        
        // 배너 1 영역을 처리함
        ImageView banner1 = (ImageView)findViewById(R.id.banner1);

        if(bannerImage1 == null) {
        	banner1.setImageBitmap(null);
        }
        else { //표시될 이미지의 가로와 세로의 비율을 구한 뒤 이미지 크기를 조정
	        displayImageHeight = displayImageWidth * bannerImage1.getHeight() / bannerImage1.getWidth();
			// Banners 1 and 2 each take half the width and half the scaled height, so the same
			// 600x200 image becomes 237x79.
			banner1.setLayoutParams(new LinearLayout.LayoutParams(displayImageWidth / 2, displayImageHeight / 2));
			banner1.setPadding(0, 3, 3, 0);
	        banner1.setImageBitmap(bannerImage1);
	        banner1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(RecommendContents.this, ContentsContinue.class)
							.putExtra("comicId", comicIdList[1])
							.putExtra("contentId", contentIdList[1])
							.putExtra("contentLocale", Util.toInt(localeList[1])));
				}
			});
        }
        
        // 배너 2 영역을 처리함
        ImageView banner2 = (ImageView)findViewById(R.id.banner2);

        if(bannerImage2 == null) {
        	banner2.setImageBitmap(null);
        }
        else { //표시될 이미지의 가로와 세로의 비율을 구한 뒤 이미지 크기를 조정
	        displayImageHeight = displayImageWidth * bannerImage2.getHeight() / bannerImage2.getWidth();
	        
			banner2.setLayoutParams(new LinearLayout.LayoutParams(displayImageWidth / 2, displayImageHeight / 2));
	        banner2.setImageBitmap(bannerImage2);
	        banner2.setPadding(3, 3, 0, 0);
	        banner2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(RecommendContents.this, ContentsContinue.class)
							.putExtra("comicId", comicIdList[2])
							.putExtra("contentId", contentIdList[2])
							.putExtra("contentLocale", Util.toInt(localeList[2])));
				}
			});
        }
        
        //리스트뷰
        recommendList = (ListView)findViewById(R.id.recommend_list);
        // loadList runs whether or not the network refresh happened and reads only local tables.
        loadList();
    }
    
    /**
     * 트랙볼 이벤트를 모두 소비함
     *
     * @param event 트랙볼 이벤트
     * @return 항상 true
     */
    public boolean onTrackballEvent (MotionEvent event) {
    	return true;
    }
    
    /**
     * 리스트 불러오기
     */
    private void loadList() {
        // These names must match the "as" aliases in the query, because readableQuery uses them to
        // pull values out of each row.
        String[] columns = {"comic_id", "content_id", "price", "content_nm", "desc", "phone_thumb", "package_nm", "rating", "update_date", "download_cnt"};
        
        StringBuffer sqlQuery = new StringBuffer();
        sqlQuery.append("select content.comic_id as comic_id");
        sqlQuery.append("     , content.content_id as content_id");
        sqlQuery.append("     , content.price as price");
        sqlQuery.append("     , content.content_nm as content_nm");
        sqlQuery.append("     , content.desc as desc");
        sqlQuery.append("     , content.phone_thumb as phone_thumb");
        sqlQuery.append("     , content.package_nm as package_nm");
        sqlQuery.append("     , content.rating as rating");
        sqlQuery.append("     , content.update_date as update_date");
        sqlQuery.append("     , content.download_cnt as download_cnt");
        sqlQuery.append("  from list_update_info_table list");
        sqlQuery.append("     , contents_info_table content");
        sqlQuery.append(" where list.content_id = content.content_id");
        sqlQuery.append("   and list.language = content.language");
        // The locale is concatenated into the SQL as a quoted string, and only list rows of type
        // '0' in that locale are joined with the content rows of the same language.
        sqlQuery.append("   and list.language = '" + locale + "'");
        sqlQuery.append("   and list.type = '0'");
        // Items are ordered by update_date, newest first.
        sqlQuery.append(" order by content.update_date desc;");
        
        ArrayList<HashMap<String, String>> listData = contentsInfoData.readableQuery(sqlQuery.toString(), columns, null);
        adapter = new OtherContentsAdapter(RecommendContents.this, thisContentId, locale, listData);
        recommendList.setAdapter(adapter);
        // Both listeners come from the adapter, so scroll and item-click handling work on the same
        // rows it displays.
        recommendList.setOnScrollListener(adapter.otherScrollListener);
        recommendList.setOnItemClickListener(adapter.otherItemClickListener);
    }
}
