package com.meldalio.mv.a119;

import android.app.Activity;
import android.content.Intent;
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

/**
 * 무료 서비스 목록화면 Activity
 * 
 */
public class FreeContents extends Activity {

	/** 업데이트, 랭킹순 화면에 보여지는 스토리 목록 표시를 위한 Adapter 객체 */
	private OtherContentsAdapter adapter = null;

	/** 스토리 목록을 보여주는 ListView */
	private ListView freeList = null;

	/** 업데이트 기준의 목록을 보기 위한 버튼 이미지 */
	private ImageButton updateBtn = null;

	/** 랭킹 기준의 목록을 보기 위한 버튼 이미지 */
	private ImageButton rankBtn = null;

	/** 현재 보고있는 스토리 정보를 나타내는 중심 스토리가 되는 스토리 아이디 */
	private String thisContentId = "";

	/** 어플리케이션 언어 코드 */
	private int locale = 0;

	/** 업데이트, 랭킹순 목록 여부 */
	private boolean updateFlag = true;

	/**
	 * Fetches the free list when a network connection is available, then shows it from the local
	 * tables in update or ranking order.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.free_contents);

		Intent intent = getIntent();
		thisContentId = intent.getStringExtra("contentId");
		locale = Util.localeCode(this);

		// 마지막 스토리 정보 업데이트 일자를 가져오기 위한 SharedPreferences의 키값
		String key = "";
		// Any non-zero locale code shares the "en" date key. The key is passed to getFreeList
		// along with the stored date.
		switch (locale) {
		case Constants.LOCALE_KR:
			key = "free_last_date_kr";
			break;
		default:
			key = "free_last_date_en";
			break;
		}

		// 네트워크 연결 확인
		boolean connCheck = Util.isConnect(this);
		// Without a connection nothing is fetched, and the list below shows only what the local
		// tables already hold.
		if (connCheck == true) {
			// SharedPreferences에 저장된 마지막 스토리 정보 업데이트 일자를 가져온다.
			SharedPreferences listInfo = getSharedPreferences("list_info_preferences", MODE_PRIVATE);
			// Used when nothing is stored under this key. It has 14 digits, the same
			// yyyyMMddHHmmss shape as currentTime.
			String lastUpdate = listInfo.getString(key, "00000000000000");

			// 현재 시간을 구한다.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			String currentTime = format.format(new Date());

			// CMS 인터페이스 클래스와 연결하여 무료서비스 전체 목록을 가져오는 함수를 호출한다.
			CMSInterface cmsInterface = new CMSInterface(this);
			cmsInterface.getFreeList(key, lastUpdate, currentTime, locale);
		}

		// UI에서 작업할 객체들을 매핑한다.
		updateBtn = (ImageButton) findViewById(R.id.update);
		updateBtn.setImageResource(R.drawable.btn_update_on);
		updateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list reloads only when the order actually changes, so tapping the already
				// active button does nothing.
				if (updateFlag == false) {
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
			@Override
			public void onClick(View v) {
				if (updateFlag == true) {
					updateBtn.setImageResource(R.drawable.btn_update_off);
					rankBtn.setImageResource(R.drawable.btn_rank_on);
					updateFlag = false;
					loadList();
				}
			}
		});

		freeList = (ListView) findViewById(R.id.free_list);
		loadList();
	}

	/** 트랙볼의 이벤트를 처리하지 못하게 한다. */
	@Override
	public boolean onTrackballEvent(MotionEvent e) {
		return true;
	}

	/** SQLite에서 스토리 리스트를 가져와 ListView에 보여주는 메소드 */
	private void loadList() {
		// DB에서 스토리 정보를 가져오기 위한 쿼리 결과 리스트용 String 배열
		String[] queryColumns = { "comic_id", "content_id", "price",
				"content_nm", "desc", "phone_thumb", "package_nm",
				"rating", "update_date", "download_cnt" };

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
		// locale is an int, so the language column is compared with its decimal text, for example
		// '0'. The type '2' limits rows to this list.
		queryString.append("   and list.language = '" + locale + "'");
		queryString.append("   and list.type = '2'");
		if (updateFlag == true) {
			queryString.append(" order by content.update_date desc;");
		}
		else {
			// download_cnt is cast so that ranking sorts by number. As text, '9' would sort above
			// '10'.
			queryString.append(" order by cast(content.download_cnt as integer) desc;");			
		}

		ContentsInfoData contentsInfoData = new ContentsInfoData(this);
		ArrayList<HashMap<String, String>> listData = contentsInfoData.readableQuery(queryString.toString(),
				queryColumns, null);

		// OtherContentsAdapter 객체를 생성하고 ListView에 연동시킨다.
		adapter = new OtherContentsAdapter(this, thisContentId, locale, listData);
		// Each load builds a new adapter and rebinds the scroll and click listeners from it, so
		// the listeners always belong to the current data.
		freeList.setAdapter(adapter);
		freeList.setOnScrollListener(adapter.otherScrollListener);
		freeList.setOnItemClickListener(adapter.otherItemClickListener);
	}
}
