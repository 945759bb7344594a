package com.meldalio.mv.a119;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 장르 서비스 목록화면 Activity
 * 
 */
public class GenreContents extends Activity {

	/** 장르별 정보를 분류하기 위해 각 장르별로 유일한 ID */
	private static final int ALL_BTN = 0;
	/**
	 * These values index buttonListOn, buttonListOff and boolGetData, and are sent as the genre
	 * code, so they must stay 0 to 4.
	 */
	private static final int ROMANTIC_BTN = 1;
	private static final int DRAMA_BTN = 2;
	private static final int COMEDY_BTN = 3;
	private static final int WEBTOON_BTN = 4;

	/** 업데이트, 랭킹순 화면에 보여지는 스토리 목록 표시를 위한 Adapter 객체 */
	private OtherContentsAdapter adapter = null;

	/** 스토리 목록을 보여주는 ListView */
	private ListView genreList = null;

	/** 장르 버튼 이미지를 스크롤 시키기 위한 HorizontalScrollView */
	private HorizontalScrollView hscroll = null;

	/** 좌측으로 스크롤 가능함을 표시하는 이미지 */
	private ImageView left = null;

	/** 우측으로 스크롤 가능함을 표시하는 이미지 */
	private ImageView right = null;

	/** 현재 보고있는 스토리 정보를 나타내는 중심 스토리가 되는 스토리 아이디 */
	private String thisContentId = "";

	/** 어플리케이션 언어 코드 */
	private int locale = 0;

	/** 업데이트, 랭킹순 목록 여부 */
	private boolean updateFlag = true;

	/** 전체 버튼 */
	private ImageButton allBtn = null;

	/** 로맨스 버튼 */
	private ImageButton romanticBtn = null;

	/** 드라마 버튼 */
	private ImageButton dramaBtn = null;

	/** 코미디 버튼 */
	private ImageButton comedyBtn = null;

	/** 웹툰 버튼 */
	private ImageButton webtoonBtn = null;

	/** 업데이트 기준의 목록을 보기 위한 버튼 이미지 */
	private ImageButton updateBtn = null;

	/** 랭킹 기준의 목록을 보기 위한 버튼 이미지 */
	private ImageButton rankBtn = null;

	/** 이전의 장르 버튼을 결정하기 위한 변수 */
	private int preBtnIndex = 0;

	/** 버튼이 활성 상태일때의 이미지 ID */
	private int[] buttonListOn = new int[5];

	/** 버튼이 비활성 상태일때의 이미지 ID */
	private int[] buttonListOff = new int[5];

	/** 각 장르의 최신 정보 요청 건에 대해 기록하기 위한 변수 */
	private boolean[] boolGetData = new boolean[5];

	/** 장르 버튼의 최대 스크롤 길이 */
	private int maxWidth = 0;

	/** 장르버튼이 화면에 다 들어오지 않을 경우 스크롤을 하기 위한 변수 */
	private boolean boolScroll = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.genre_contents);

		locale = Util.localeCode(this);

		// 버튼이 활성 상태일때의 이미지 ID
		buttonListOn[0] = R.drawable.btn_all_on;
		buttonListOn[1] = R.drawable.btn_romantic_on;
		buttonListOn[2] = R.drawable.btn_drama_on;
		buttonListOn[3] = R.drawable.btn_fantasy_on;
		buttonListOn[4] = R.drawable.btn_webtoon_on;

		// 버튼이 비활성 상태일때의 이미지 ID
		buttonListOff[0] = R.drawable.btn_all_off;
		buttonListOff[1] = R.drawable.btn_romantic_off;
		buttonListOff[2] = R.drawable.btn_drama_off;
		buttonListOff[3] = R.drawable.btn_fantasy_off;
		buttonListOff[4] = R.drawable.btn_webtoon_off;

		Intent intent = getIntent();
		thisContentId = intent.getStringExtra("contentId");

		// 장르 버튼에서 하나의 버튼 이미지를 가져와 그 크기를 구한다.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), buttonListOn[0]);
		// All five genre buttons are sized from the "all" image alone.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// 장르 버튼이 나타날 화면의 길이를 구한다.
		int displayWidth = getWindowManager().getDefaultDisplay().getWidth();

		// 장르 버튼이 전부 화면에 나타나기 위한 총 길이를 구한다.
		int genreBtnWidth = width * 5;

		// 장르 버튼이 화면에서 밀려서 스크롤해야하는 총 길이를 구한다.
		maxWidth = genreBtnWidth - displayWidth;

		// 장르 버튼이 나타나는 LinearLayout과 그 버튼들이 위치한 LinearLayout
		LinearLayout genreLayout = new LinearLayout(this);

		// 장르 버튼을 HorizontalScroll을 이용해서 좌우스크롤이 가능하게 한다.
		hscroll = (HorizontalScrollView) findViewById(R.id.hscroll);
		// The inner row is exactly five button widths wide, which is the span that maxWidth is
		// derived from.
		hscroll.addView(genreLayout, new ViewGroup.LayoutParams(genreBtnWidth, height));
		hscroll.setBackgroundColor(Color.parseColor("#535353"));

		// 장르 버튼 양쪽 끝쪽에 좌우 표시를 위한 레이아웃을 만들기 위한 부분
		LinearLayout btnLayout = new LinearLayout(this);

		RelativeLayout relative = (RelativeLayout) findViewById(R.id.relative);
		relative.addView(btnLayout, new ViewGroup.LayoutParams(displayWidth, height));

		left = new ImageView(this);
		left.setImageResource(R.drawable.left);
		left.setLayoutParams(new ViewGroup.LayoutParams(height / 2, height));
		btnLayout.addView(left, new ViewGroup.LayoutParams(height / 2, height));
		left.setVisibility(View.INVISIBLE);

		LinearLayout spacerLayout = new LinearLayout(this);
		// The spacer puts the arrows at both ends: height/2 + (displayWidth - height) + height/2.
		// For height 40 on a 320 display that is 20 + 280 + 20 = 320. With an odd height, the row
		// ends one pixel short.
		btnLayout.addView(spacerLayout, new ViewGroup.LayoutParams(displayWidth - height, height));
		spacerLayout.setVisibility(View.INVISIBLE);

		right = new ImageView(this);
		right.setImageResource(R.drawable.right);
		right.setLayoutParams(new ViewGroup.LayoutParams(height / 2, height));
		btnLayout.addView(right, new ViewGroup.LayoutParams(height / 2, height));
		right.setVisibility(View.INVISIBLE);

		// 장르 버튼의 총 너비가 화면 너비보다 길때만 스크롤 가능하게 하고 스크롤가능 표시를 하기 위한 부분
		if (width * 5 > displayWidth) {
			// Example: buttons 96 wide on a 320 display give 480 in total and a maxWidth of 160.
			// When the buttons fit, maxWidth is zero or negative and scrolling stays off.
			boolScroll = true;
			right.setVisibility(View.VISIBLE);
		}

		// 장르 버튼 스크롤 리스너
		hscroll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any event other than a move while scrolling is enabled is consumed here and
				// never reaches the scroll view. When boolScroll is false, the row cannot be
				// dragged.
				if (boolScroll == true && event.getAction() == MotionEvent.ACTION_MOVE) {
					// HorizontalScrollView의 좌우 스크롤값을 구한다.
					int scrollPoint = hscroll.getScrollX();
					// The left arrow is hidden at the start. The right arrow is hidden only when
					// scrollX equals maxWidth exactly. Both are shown in between.
					if (scrollPoint == 0) {
						left.setVisibility(View.INVISIBLE);
						right.setVisibility(View.VISIBLE);
					}
					else if (scrollPoint == maxWidth) {
						left.setVisibility(View.VISIBLE);
						right.setVisibility(View.INVISIBLE);
					}
					else {
						left.setVisibility(View.VISIBLE);
						right.setVisibility(View.VISIBLE);
					}
				}
				else {
					return true;
				}
				return false;
			}
		});

		// 전체 버튼
		allBtn = new ImageButton(this);
		allBtn.setBackgroundColor(Color.WHITE);
		allBtn.setImageResource(buttonListOn[0]);
		allBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A second tap on the selected genre is ignored. This also keeps onButton from
				// darkening the button it has just lit.
				if (preBtnIndex != ALL_BTN) {
					onButton(ALL_BTN);
					loadList(ALL_BTN);
				}
			}
		});
		genreLayout.addView(allBtn, new ViewGroup.LayoutParams(width, height));

		// 로맨스 버튼
		romanticBtn = new ImageButton(this);
		romanticBtn.setBackgroundColor(Color.WHITE);
		romanticBtn.setImageResource(buttonListOff[1]);
		romanticBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (preBtnIndex != ROMANTIC_BTN) {
					onButton(ROMANTIC_BTN);
					loadList(ROMANTIC_BTN);
				}
			}
		});
		genreLayout.addView(romanticBtn, new ViewGroup.LayoutParams(width, height));

		// 드라마 버튼
		dramaBtn = new ImageButton(this);
		dramaBtn.setBackgroundColor(Color.WHITE);
		dramaBtn.setImageResource(buttonListOff[2]);
		dramaBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (preBtnIndex != DRAMA_BTN) {
					onButton(DRAMA_BTN);
					loadList(DRAMA_BTN);
				}
			}
		});
		genreLayout.addView(dramaBtn, new ViewGroup.LayoutParams(width, height));

		// 코미디 버튼
		comedyBtn = new ImageButton(this);
		comedyBtn.setBackgroundColor(Color.WHITE);
		comedyBtn.setImageResource(buttonListOff[3]);
		comedyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (preBtnIndex != COMEDY_BTN) {
					onButton(COMEDY_BTN);
					loadList(COMEDY_BTN);
				}
			}
		});
		genreLayout.addView(comedyBtn, new ViewGroup.LayoutParams(width, height));

		// 웹툰 버튼
		webtoonBtn = new ImageButton(this);
		webtoonBtn.setBackgroundColor(Color.WHITE);
		webtoonBtn.setImageResource(buttonListOff[4]);
		webtoonBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (preBtnIndex != WEBTOON_BTN) {
					onButton(WEBTOON_BTN);
					loadList(WEBTOON_BTN);
				}
			}
		});
		genreLayout.addView(webtoonBtn, new ViewGroup.LayoutParams(width, height));

		// 업데이트 버튼
		updateBtn = (ImageButton) findViewById(R.id.update);
		updateBtn.setImageResource(R.drawable.btn_update_on);
		updateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (updateFlag == false) {
					updateBtn.setImageResource(R.drawable.btn_update_on);
					rankBtn.setImageResource(R.drawable.btn_rank_off);
					updateFlag = true;
					// Switching the order keeps the current genre.
					loadList(preBtnIndex);
				}
			}
		});

		// 랭킹 버튼
		rankBtn = (ImageButton) findViewById(R.id.rank);
		rankBtn.setImageResource(R.drawable.btn_rank_off);
		rankBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (updateFlag == true) {
					updateBtn.setImageResource(R.drawable.btn_update_off);
					rankBtn.setImageResource(R.drawable.btn_rank_on);
					updateFlag = false;
					loadList(preBtnIndex);
				}
			}
		});

		genreList = (ListView) findViewById(R.id.genre_list);
		// The first load is for the all genre, matching the button images set above.
		loadList(preBtnIndex);
	}

	/** 트랙볼의 이벤트를 처리하지 못하게 한다. */
	@Override
	public boolean onTrackballEvent(MotionEvent e) {
		return true;
	}

	/**
	 * SQLite에서 스토리 리스트를 가져와 ListView에 보여주는 메소드
	 * 
	 * @param btnId
	 *            클릭한 장르 ID
	 */
	private void loadList(int btnId) {

		// btnId must be 0 to 4, or this array access throws. The server fetch runs at most once
		// per genre for each Activity instance. The flag is set only after a request is made, so a
		// genre opened while offline is retried the next time it is selected.
		if (boolGetData[btnId] == false) {
			// 네트워크 연결 확인
			boolean connCheck = Util.isConnect(this);
			if (connCheck == true) {
				// 마지막 스토리 정보 업데이트 일자를 가져오기 위한 SharedPreferences의 키값
				String key = "";
				switch (locale) {
				case Constants.LOCALE_KR:
					// For example, "genre_last_date_kr_2" for drama in locale 0.
					key = "genre_last_date_kr_" + btnId;
					break;
				default:
					key = "genre_last_date_en_" + btnId;
					break;
				}

				// SharedPreferences에 저장된 마지막 스토리 정보 업데이트 일자를 가져온다.
				SharedPreferences listInfo = getSharedPreferences("list_info_preferences", MODE_PRIVATE);
				String lastUpdate = listInfo.getString(key, "00000000000000");

				// 현재 시간을 구한다.
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
				String currentTime = format.format(new Date());

				// CMS 인터페이스 클래스와 연결하여 장르별 전체 목록을 가져오는 함수를 호출한다.
				CMSInterface cmsInterface = new CMSInterface(this);
				// The genre code sent is btnId as text, the same value that list.genre is matched
				// against below.
				cmsInterface.getGenreList(key, lastUpdate, currentTime, locale, String.valueOf(btnId), "0");

				boolGetData[btnId] = true;
			}
		}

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
		queryString.append("   and list.language = '" + locale + "'");
		// The type '3' together with list.genre limits rows to the selected genre.
		queryString.append("   and list.type = '3'");
		queryString.append("   and list.genre = '" + btnId + "'");
		if (updateFlag == true) {
			queryString.append(" order by content.update_date desc;");
		}
		else {
			// The cast makes ranking sort numerically rather than as text.
			queryString.append(" order by cast(content.download_cnt as integer) desc;");			
		}

		ContentsInfoData contentsInfoData = new ContentsInfoData(this);
		ArrayList<HashMap<String, String>> listData = contentsInfoData.readableQuery(queryString.toString(),
				queryColumns, null);

		// OtherContentsAdapter 객체를 생성하고 ListView에 연동시킨다.
		adapter = new OtherContentsAdapter(this, thisContentId, locale, listData);
		genreList.setAdapter(adapter);
		genreList.setOnScrollListener(adapter.otherScrollListener);
		genreList.setOnItemClickListener(adapter.otherItemClickListener);
	}

	/**
	 * 버튼 클릭시 이미지를 바꿔주는 함수
	 * 
	 * @param btnId
	 *            클릭한 장르 ID
	 */
	private void onButton(int btnId) {
		// The new button is lit first. Then the previous one is darkened, and only after that is
		// the new index recorded, because offButton must read the old preBtnIndex.
		switch (btnId) {
		case ALL_BTN:
			allBtn.setImageResource(buttonListOn[0]);
			break;
		case ROMANTIC_BTN:
			romanticBtn.setImageResource(buttonListOn[1]);
			break;
		case DRAMA_BTN:
			dramaBtn.setImageResource(buttonListOn[2]);
			break;
		case COMEDY_BTN:
			comedyBtn.setImageResource(buttonListOn[3]);
			break;
		case WEBTOON_BTN:
			webtoonBtn.setImageResource(buttonListOn[4]);
			break;
		}

		// 이전에 선택된 버튼을 비활성화한다.
		offButton(preBtnIndex);
		preBtnIndex = btnId;
	}

	/**
	 * 버튼을 비활성화시키는 함수
	 * 
	 * @param btnId
	 *            설정할 장르 ID
	 */
	private void offButton(int btnId) {
		switch (btnId) {
		case ALL_BTN:
			allBtn.setImageResource(buttonListOff[0]);
			break;
		case ROMANTIC_BTN:
			romanticBtn.setImageResource(buttonListOff[1]);
			break;
		case DRAMA_BTN:
			dramaBtn.setImageResource(buttonListOff[2]);
			break;
		case COMEDY_BTN:
			comedyBtn.setImageResource(buttonListOff[3]);
			break;
		case WEBTOON_BTN:
			webtoonBtn.setImageResource(buttonListOff[4]);
			break;
		}
	}
}
