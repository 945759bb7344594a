/*
 * Activity listing the other contents of the comic given by the "comicId" extra. It marks the
 * content named by "contentId" as installed. When the device is online it first asks the CMS to
 * refresh the comic, then reads the comic name and the content rows from the local database, and
 * shows them in a list through ContentsContinueAdapter. A scroll listener asks the CMS for
 * thumbnails of the visible rows only once scrolling stops. Clicking a row or its intro button
 * opens ContentsIntroduction, and the buy button either shows a toast for the installed content or
 * opens the content's detail page by package name.
 */
package com.meldalio.mv.a119;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class ContentsContinue extends Activity {
	
	private CMSInterface cmsInterface = null;
	private ArrayList<HashMap<String, String>> listData = null;
	private int locale = 0;
	private String comicId = "";
	private String thisContentId = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		comicId = getIntent().getStringExtra("comicId");
		thisContentId = getIntent().getStringExtra("contentId");
		// When the intent has no "contentLocale" extra, the device's locale code from
		// Util.localeCode is used.
		locale = getIntent().getIntExtra("contentLocale", Util.localeCode(this));
		
		// CMS와 통신하기 위한 객체
		cmsInterface = new CMSInterface(this);
		// Without a connection, the screen shows whatever is already stored in the local tables.
		if(Util.isConnect(this) == true) {
			// 인터넷에 연결이 되었다면 서버와 통신하여 해당 comic의 정보를 최신화 시킨다.
			cmsInterface.getComic(locale, comicId, Constants.CONTENT_TYPE_SERIES);
		}
		
		ContentsInfoData contentsInfoData = new ContentsInfoData(this);
		/*** 상단바의 컨텐츠 제목 부분 설정 ***/
		String[] itemNameList = { "comic_name" };
		// The same filter on language and comic_id is reused for both the title query and the list
		// query.
		String selection = "language=? and comic_id=?";
		String[] selectionArgs = { String.valueOf(locale), comicId };
		ArrayList<HashMap<String, String>> titleListData = contentsInfoData.select(
				Constants.COMIC_INFO_TABLE, 
				itemNameList, 
				selection, 
				selectionArgs, 
				null, 
				null, 
				null);
		// If no comic row matches, the title is empty instead of failing on get(0).
		if(titleListData != null && !titleListData.isEmpty() == true) {
			setTitle(titleListData.get(0).get("comic_name"));
		} else {
			setTitle("");
		}
		
		// 단말기의 status bar를 제거
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.contents_continue);
		
		// contentsInfoData에서 같은 story의 다른 컨텐츠의 목록을 가져옴
		itemNameList = new String[] 
		    { "comic_id", 
		      "content_id", 
		      "content_nm", 
		      "desc", 
		      "price", 
		      "package_nm", 
		      "phone_thumb" };
		// Rows are sorted by unit_no in ascending order, so the list follows unit order.
		String orderBy = "unit_no asc";
		listData = contentsInfoData.select(
				Constants.CONTENTS_INFO_TABLE, 
				itemNameList, 
				selection, 
				selectionArgs, 
				null, 
				null, 
				orderBy);
		// The adapter and the listeners below share this list, so a list position is also an index
		// into listData.
		ContentsContinueAdapter adapter = new ContentsContinueAdapter(this, listData);
		ListView contentsList = (ListView) findViewById(R.id.content_continue_list);
		contentsList.setAdapter(adapter);
		
		// list scroll 되었을시
		contentsList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			// These fields hold the last visible range seen while scrolling, so it can be replayed
			// when the list comes to rest.
			private int tmpFirstVisibleItem = 0;
			private int tmpVisibleItemCount = 0;
			private int tmpTotalItemCount = 0;
			private boolean loadImageFlag = true;
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// loadImageFlag starts true, so the first onScroll after layout loads thumbnails.
				// While the list moves, calls only record the visible range. For example, if
				// scrolling ends with first=5 and count=4, going idle replays onScroll and
				// requests thumbnails for rows 5 to 8.
				if(visibleItemCount != 0 && loadImageFlag == true) {
					// 실제로 보여지는 리스트의 thumbnail 이미지를 가져오기 위한 for문
					for( int i = 0; i < visibleItemCount; i++ ){
						// contentsInfoData에서 리스트의 해당하는 아이템의 데이터를 가져옴
		  				HashMap<String, String> data = listData.get(firstVisibleItem + i);
		  				// Child i of the list is the row at position firstVisibleItem + i, so the
		  				// child view and the data row match.
		  				ImageView contentsImage = (ImageView) view.getChildAt(i).findViewById(R.id.contents_image);
		  				// getImage 메소드를 통해서 CMS에 thumbnail 이미지를 요청
		  				cmsInterface.getImage(String.valueOf(locale), 
		  						data.get("comic_id"), 
		  						data.get("content_id"), 
		  						"2", 
		  						"0", 
		  						data.get("phone_thumb"), 
		  						contentsImage);
					}
				} else {
					// 이벤트 발생 시점의 보여지는 아이템의 위치를 임시 변수에 저장한다.
					tmpFirstVisibleItem = firstVisibleItem;
					tmpVisibleItemCount = visibleItemCount;
					tmpTotalItemCount = totalItemCount;
				}
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 현재 scroll이 멈춘 상태라면 현재 items의 중 layout상에 보여지는 아이템들의 이미지를 불러온다.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					loadImageFlag = true;
					// The flag is set true only for this replayed call and is cleared right after,
					// so onScroll calls that come while the list is idle do not request images
					// again.
					onScroll(view, tmpFirstVisibleItem, tmpVisibleItemCount, tmpTotalItemCount);
					loadImageFlag = false;
				} else {
					loadImageFlag = false;
				}
			}
		});

		// list 클릭시 해당 아이템의 소개창을 보여준다.
		contentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, String> data = listData.get(position);
				boolean buyFlag = false;
				// The buy flag is true only for the content this screen was opened for.
				if(data.get("content_id").equals(thisContentId) == true) {
					buyFlag = true;
				}
				startActivity(new Intent(ContentsContinue.this, ContentsIntroduction.class)
					.putExtra("buy", buyFlag)
					.putExtra("menu", false)
					.putExtra("comicId", data.get("comic_id"))
					.putExtra("contentId", data.get("content_id")));
			}
		});
	}
	
	/**
	 * getItem returns the position and not the row map; callers read rows from listData.
	 */
	private class ContentsContinueAdapter extends BaseAdapter {

		private ArrayList<HashMap<String, String>> listData = null;
		private LayoutInflater inflater = null;

		public ContentsContinueAdapter(Context context, ArrayList<HashMap<String, String>> listData) {
			this.listData = listData;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return listData.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// 리스트의 해당하는 아이템의 데이터를 가져옴
			final HashMap<String, String> data = listData.get(position);
			// Rows are recycled. Every view and listener below is reset on each bind, so a reused
			// row never keeps the previous row's data or click handlers.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.contents_continue_list, parent, false);
			}
			ImageView contentsImage = (ImageView) convertView.findViewById(R.id.contents_image);
			// thumbnail 이미지 설정
			contentsImage.setImageResource(R.drawable.default_thumb);
			TextView contentsTitle = (TextView) convertView.findViewById(R.id.contents_title);
			// 컨텐츠 이름 설정
			contentsTitle.setText(data.get("content_nm"));
			TextView contentsExplanation = (TextView) convertView.findViewById(R.id.contents_explanation);
			// 컨텐츠 설명 설정
			contentsExplanation.setText(data.get("desc"));
			TextView contentsAmt = (TextView) convertView.findViewById(R.id.contents_amt);
			// 컨텐츠 금액 설정 또는 설치되었음을 설정
			if(data.get("content_id").equals(thisContentId) == true) {
				contentsAmt.setText("Installed");
			} else {
				String price = data.get("price");
				// The price is compared as text: exactly "0.00" shows Free, and any other value is
				// prefixed with "$", so "1.99" shows $1.99.
				if(price.equals("0.00") == true) {
					contentsAmt.setText("Free");
				} else {
					contentsAmt.setText("$"+price);
				}
			}
			
			// 컨텐츠 소개로 이동하게 하기 위한 버튼
			ImageButton contentsIntroButton = (ImageButton) convertView.findViewById(R.id.contents_intro);
			contentsIntroButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean buyFlag = false;
					if(data.get("content_id").equals(thisContentId) == true) {
						buyFlag = true;
					} 
					startActivity(new Intent(ContentsContinue.this, ContentsIntroduction.class)
					.putExtra("buy", buyFlag)
					.putExtra("menu", false)
					.putExtra("comicId", data.get("comic_id"))
					.putExtra("contentId", data.get("content_id")));
				}
			});
			// Buttons inside a list row must not take focus, or the row would stop receiving the
			// ListView's item clicks.
			contentsIntroButton.setFocusable(false);
			
			// 구매 버튼
			ImageButton contentsBuy = (ImageButton) convertView.findViewById(R.id.contents_buy);
			contentsBuy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 이미 설치되었다면 toast message를 보여준다.
					if(data.get("content_id").equals(thisContentId) == true) {
						// For the installed content, the buy button only shows a toast and opens
						// nothing.
						Util.centerShowToast(ContentsContinue.this, R.string.buy_complete, Toast.LENGTH_SHORT);
					} else {
						Util.contentDetail(ContentsContinue.this, data.get("package_nm"));
					}
				}
			});
			contentsBuy.setFocusable(false);
			return convertView;
		}
	}
}
