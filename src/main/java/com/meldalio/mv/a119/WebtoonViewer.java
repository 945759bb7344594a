/*
 * Shows one story of a packaged comic as a vertically scrolling strip of images. It writes each
 * image's asset bytes into a padded private temp file on a worker thread, then decodes that file
 * into a bitmap when the list binds the row. Temp files live in a ring of MAX_IMAGE_CNT (9) slots,
 * indexed by image index % 9 in arPageInfo and arBoolBitmap. Bitmaps live in a ring of five,
 * indexed by position % 5. init() resets this state for storyIndex, and initImage() shows the
 * cover and a progress dialog and starts the first loads. When the last of those loads finishes,
 * initHandler attaches the adapter. Pinch and double tap change realDisplayImageWidth through
 * WebtoonAdapter.setScale, and a single tap opens the story and bookmark menu.
 */
package com.meldalio.mv.a119;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalin.crypto.B;
import com.lorsalin.crypto.Bc;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Random;

public class WebtoonViewer extends Activity {

	// 초기로드 이미지 수
	private static final int INIT_IMAGE_CNT 	= 5;
	// 이미지 로드 수
	private static final int LOAD_IMAGE_CNT 	= 5;
	// 풀 이미지 수
	private static final int MAX_IMAGE_CNT 		= INIT_IMAGE_CNT + LOAD_IMAGE_CNT - 1;
	// 리스트
	private ListView list								= null;
	// 커버 이미지
	private Bitmap coverBitmap 					= null;
	// 웹툰 이미지
	private Bitmap[] arBitmap						= null;
	// 웹툰 어댑터
	private WebtoonAdapter webtoonAdapter 	= null;
	// 이미지 페이지 정보
	private PageInfo[] arPageInfo					= null;
	// 프로세스 다이얼로그
	private ProgressDialog pDialog 				= null;
	// 커버 이미지 뷰
	private ImageView coverImageView 			= null;
	// 만화 아이디
	private String comicId							= "";
	// 컨텐츠 아이디
	private String contentId						= "";
	// 컨텐츠 이름
	private String contentNm						= "";
	// 표지 이미지 경로
	private String coverImagePath					= "";
	// 이미지 갯수
	private int imageCount							= 0;
	// 디스플레이 이미지 가로 길이
	private int displayImageWidth 				= 0;
	// 실제 디스플리에 표현되는 이미지의 가로길이 (확대 축소시 가로길이)
	private int realDisplayImageWidth			= 0;
	// 실제 디스플레이에 표현되는 이미지의 세로길이 배열
	private int[] arRealDisplayImageHeight		= null;
	// 확대가능한 맥스
	private int maxScaleRate 						= 0;
	// 스토리 인덱스
	private int storyIndex 							= 0;
	// 시작 스토리 인덱스
	private int firstStoryIndex 					= 1;
	// 마지막 스토리 인덱스
	private int lastStoryIndex 					= 1;
	// 북마크 인덱스
	private int bookMark 							= 0;
	// 컨텐츠 언어
	private int contentLocale						= 0;
	
	// 이미지 상태
	private boolean[] arBoolBitmap				= null;
	// init 시작여부
	private boolean init								= false;
	// 확대 모드 여부
	private boolean multi							= false;
	// multi touch 중 여부
	private boolean multiMove						= false;
	// 가로, 세로 모드
	private boolean landscape						= false;
	// double touch 2번할 경우 원상복귀
	private boolean doubleFlag						= false;
	// scroll flag;
	private boolean scrollFlag						= false;
	// 리스트 에서 달려 왔는지
	private boolean listFlag						= false;
	// 북마크 이미지 팝업
	private PopupWindow bookmarkPopupImage		= null;
	// 타이틀 팝업
	private PopupWindow titlePopup 				= null;
	// 컨텐츠 키
	private byte[] key								= null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.webtoon);
		
		comicId = getIntent().getStringExtra("comicId");
		contentId = getIntent().getStringExtra("contentId");
		contentNm = getIntent().getStringExtra("contentNm");
		coverImagePath = getIntent().getStringExtra("coverImagePath");
		storyIndex = getIntent().getIntExtra("storyIndex", 0);
		// Without a storyIndex extra the story starts at 0, although firstStoryIndex, which
		// disables "previous", is 1.
		contentLocale = getIntent().getIntExtra("contentLocale", Util.localeCode(WebtoonViewer.this));
		listFlag = getIntent().getBooleanExtra("listFlag", false);
		// -1 means no bookmark is saved; onPrepareOptionsMenu hides the bookmark-move item in that
		// case, and book_mark_set writes this same key.
		bookMark = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE).getInt("book_mark", -1);
		
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			landscape = true;
		}
		
		try {
			// The key file's text is base64-decoded and handed, with a second decoded constant, to
			// CryptoModule.decryptAESKey; decompImage later uses the result. On failure key stays
			// null and init still runs.
			byte[] enc_aes_key = BaseN.std64.decode(new ContentsParser(this, "content.key").getKey());
			key = new CryptoModule().decryptAESKey(BaseN.std64.decode("MIIBIjANBgkqhkiG9w0XWORATFKHJJ6KCFYEBkWJRUYReMtklfKxlu2ZNL4gw7I/KX+T56oDBx/cs1VAurONqeN/fcwn5XWN4fCq5b4Xi/5uy92HkfK50+u5lYhVqhSnlJ6pArXVW4quBTlNXvikU7EmGZvlXJBQYnzQKALdUto8DpyYd+tR4Bnd1dmon6Y0ABQYoU0KFSfZ35NmNmW8v5BzArXkGE/bsg/OT7+MNhyg/XPBu7e+Yx9wrgaPKMSy0736/4KFuPd2ijcwTwv0kTdE6kFRMy0cTYTeG/LbVw6lWk6IFXwRSRv7IKAFkxoppP//43hFpmKRJDlKWt85FmWbsb8fIA5D8OrDeQtZA1y5aqd+j+mT3lebleK841RpFmLFUYFM"), enc_aes_key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		init();
	}
	
	@Override
	public void onDestroy() {
		recycleImageAll();
		Util.deleteTempFile(this);
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Both branches clear zoom and restore the base width, which is the display width minus
		// the same 6-pixel margin that init uses; only the landscape flag differs.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { // 가로 일 경우
			landscape = true;
			multi = false;
			doubleFlag = false;
			displayImageWidth = getWindowManager().getDefaultDisplay().getWidth() - 6;
			realDisplayImageWidth = displayImageWidth;
		} else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) { // 세로 일 경우
			landscape = false;
			multi = false;
			doubleFlag = false;
			displayImageWidth = getWindowManager().getDefaultDisplay().getWidth() - 6;
			realDisplayImageWidth = displayImageWidth;
		}
		
		// Closing the menu makes the next open run onPrepareOptionsMenu again, so the
		// orientation-dependent items are rebuilt.
		closeOptionsMenu();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		
		switch(keyCode) {
			// The menu key is swallowed while zoomed. Every other key goes to super.
			case KeyEvent.KEYCODE_MENU:
				if(multi) {
					flag = true;
				} else {
					flag = super.onKeyDown(keyCode, event);
				}
				break;
			case KeyEvent.KEYCODE_BACK:
			default:
				flag = super.onKeyDown(keyCode, event);
				break;
		}
		
		return flag;
	}
	
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// Trackball events are consumed so they never reach the list.
		return true;
	}
	
	@Override
	public void onOptionsMenuClosed(Menu menu) {
		// The title popup opened in onPrepareOptionsMenu lasts only as long as the menu.
		if(titlePopup != null && titlePopup.isShowing()) {
			titlePopup.dismiss();
		}
		
		super.onOptionsMenuClosed(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		showTitlePopup();
		
		// When firstStoryIndex equals lastStoryIndex only this first branch runs, leaving "next"
		// enabled.
		if(storyIndex == firstStoryIndex) {
			menu.findItem(R.id.previous_story).setEnabled(false);
			menu.findItem(R.id.next_story).setEnabled(true);
		} else if(storyIndex == lastStoryIndex) {
			menu.findItem(R.id.previous_story).setEnabled(true);
			menu.findItem(R.id.next_story).setEnabled(false);
		} else {
			menu.findItem(R.id.previous_story).setEnabled(true);
			menu.findItem(R.id.next_story).setEnabled(true);
		}
		
		if(bookMark == storyIndex) {
			menu.findItem(R.id.book_mark).setEnabled(false);
		} else {
			menu.findItem(R.id.book_mark).setEnabled(true);
			if(bookMark == -1) {
				menu.findItem(R.id.book_mark_move).setVisible(false);
			} else {
				menu.findItem(R.id.book_mark_move).setVisible(true);
			}
		}
		
		// In landscape the items that start other activities are hidden.
		if(landscape) {
			menu.findItem(R.id.contents_continue).setVisible(false);
			menu.findItem(R.id.other_contents).setVisible(false);
		} else {
			menu.findItem(R.id.contents_continue).setVisible(true);
			menu.findItem(R.id.other_contents).setVisible(true);
		}
		
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webtoon_viewer_menu, menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = false;

		if(titlePopup != null && titlePopup.isShowing()) {
			titlePopup.dismiss();
		}
		
		switch (item.getItemId()) {
			case R.id.previous_story:
				// The list is detached before the arrays are rebuilt; initHandler attaches the
				// adapter again once the new story's first images are ready.
				list.setAdapter(null);
				
				storyIndex--;
				
				init();
				
				flag = true;

				break;
			case R.id.next_story:
				list.setAdapter(null);
				
				storyIndex++;

				init();

				flag = true;

				break;
			case R.id.book_mark_set:
				Util.centerShowToast(this, R.string.book_mark_set, Toast.LENGTH_SHORT);
				
	        	// The bookmark icon appears 200 ms after the toast; the Handler is created on the
	        	// UI thread, so the popup is shown there.
	        	new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						showBookmarkImage();
					}
				}, 200);
	        	
	        	SharedPreferences pref = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
	        	
	        	bookMark = storyIndex;
	        	
	        	// commit() writes synchronously; onCreate reads this key on the next launch.
	        	pref.edit().putInt("book_mark", bookMark).commit();
	        	
				flag = true;
				
				break;
			case R.id.book_mark_move:
				Util.centerShowToast(this, R.string.book_mark_move, Toast.LENGTH_SHORT);
				
				storyIndex = bookMark;
				
				list.setAdapter(null);
				
				init();
				
				flag = true;
				
				break;
			case R.id.contents_continue:
				startActivity(new Intent(this, ContentsContinue.class)
					.putExtra("comicId", comicId)
					.putExtra("contentId", contentId)
					.putExtra("contentLocale", contentLocale));
				
				finish();
				
				flag = true;
				
				break;
			case R.id.list:
				
				// Only when the caller set listFlag is the series list reopened with the same
				// content; in both cases this activity finishes.
				if(listFlag) {
					Log.d("KDH", "contentLocale : " + contentLocale);
					
					startActivity(new Intent(this, SeriesListViewer.class)
						.putExtra("comicId", comicId)
						.putExtra("contentId", contentId)
						.putExtra("contentType", Constants.CONTENT_TYPE_WEBTOON)
						.putExtra("contentNm", contentNm)
						.putExtra("coverImagePath", coverImagePath)
						.putExtra("contentLocale", contentLocale));
				}
				
				finish();
			  			  
	            flag = true;
	            
	            break;
			case R.id.other_contents:
				
				startActivity(new Intent(this, OtherContents.class)
					.putExtra("contentId", contentId));
				
				finish();
				
				flag = true;
				
				break;
		}
		
		return flag;
	}
	
	private void init() {
		// Temp files from the previous story are removed before the new story writes its own.
		Util.deleteTempFile(this);
		
		HashMap<String, String> contentInfo = new ContentsParser(this, "content.pkg").packageContentInfo(storyIndex);
		
		// All three counts come from the package entry for storyIndex; lastStoryIndex drives the
		// "next" item in the menu.
		imageCount = Util.toInt(contentInfo.get("imageCount"));
		maxScaleRate = Util.toInt(contentInfo.get("imageScale"));
		lastStoryIndex = Util.toInt(contentInfo.get("storyCnt"));

		// arBitmap is null only on the first call; later stories recycle the old bitmaps first.
		if(arBitmap != null) {
			recycleImageAll();
		}
		
		// bitmap 배열을 초기화 한다
		arBitmap = new Bitmap[imageCount <= INIT_IMAGE_CNT ? INIT_IMAGE_CNT : imageCount];
		// bitmap height 배열을 초기화 한다.
		arRealDisplayImageHeight = new int[imageCount <= INIT_IMAGE_CNT ? INIT_IMAGE_CNT : imageCount];
		// bitmap 상태 배열을 초기화 한다
		arBoolBitmap = new boolean[imageCount <= MAX_IMAGE_CNT ? MAX_IMAGE_CNT : imageCount];
		// 페이지 정보 배열을 초기화 한다
		arPageInfo = new PageInfo[imageCount <= MAX_IMAGE_CNT ? MAX_IMAGE_CNT : imageCount];
		// 페이지 정보 객체들을 초기화 한다
		for(int i = 0; i < arPageInfo.length; i++) {
			// Each slot's PageInfo holds the source path set in setBitmapImage and the temp file
			// name and padding lengths set in decompImage.
			arPageInfo[i] = new PageInfo(WebtoonViewer.this);
		}
		
		webtoonAdapter = new WebtoonAdapter(this, R.layout.webtoon_list);
		
		// 웹툰 리스트를 생성한다
		list = (ListView) findViewById(R.id.list);
		list.setOnTouchListener(new EventHandler());
		list.setOnScrollListener(new OnScrollListener() {
			// prePosition survives between scroll callbacks and marks the middle row from the last
			// change.
			private int prePosition = 0;
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// 실제 화면에 보여지는 이미지 마지막 id
				int lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
				
				// 현재 중간에 위치한 이미지 아이디
				int nowPosition = (int) Math.ceil((firstVisibleItem + lastVisibleItem) / 2.0f);
				
				// 이전이미지 아이디와 현재 중간에 위치한 이미지 아이디가 다르면 이미지 로드 처리
				if(nowPosition != prePosition) {
					int loadImageIndex = 0;
					// The prefetch looks four rows past the middle in the scroll direction;
					// scrolling down to middle 3 loads image 7 into slot 7.
					if(nowPosition > prePosition) {
						loadImageIndex = nowPosition + 4;
					} else {
						loadImageIndex = nowPosition - 4;
					}
					
					// Targets before the first image or past the last are skipped.
					if(loadImageIndex >= 0 && loadImageIndex <= imageCount - 1) {
						setBitmapImage(loadImageIndex);
					}
					
					prePosition = nowPosition;
				}
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					// onDoubleTap reads scrollFlag and ignores double taps while the list is
					// moving.
					scrollFlag = false;
				} else {
					scrollFlag = true;
				}
			}
		});
		
		// 이미지를 표현할 화면 가로 길이 초기화
		displayImageWidth = getWindowManager().getDefaultDisplay().getWidth() - 6;
		
		// 이미지가 실제로 표시될 화면 가로 길이 초기화
		realDisplayImageWidth = displayImageWidth;
		
		initImage();
	}
	
	private void initImage() {
		// While init is true, finished loads report to initHandler only as a group, and
		// BitmapImageView draws nothing.
		init = true;
		
		// 커버 이미지를 셋팅
		InputStream is = null;
		try {
			is = getAssets().open(coverImagePath);
			coverBitmap = BitmapFactory.decodeStream(is);						
		} catch (Exception e) {
		} finally {
			try { is.close(); } catch (Exception e) {}
		}
		
		// 커버 이미지 뷰 생성 및 이미지 설정
		if(coverImageView == null) {
			coverImageView = (ImageView) findViewById(R.id.cover_image);
			coverImageView.setLayoutParams(new FrameLayout.LayoutParams(getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight()));			
		} else {
			coverImageView.setVisibility(View.VISIBLE);
		}
		coverImageView.setImageBitmap(coverBitmap);
		
		// 이미지 초기화
		int initImageLen = INIT_IMAGE_CNT <= imageCount ? INIT_IMAGE_CNT : imageCount;
		for(int i = 0; i < initImageLen; i++) {
			setBitmapImage(i);
		}
		
		// 프로세스 다이얼로그 셋팅
		pDialog = new ProgressDialog(WebtoonViewer.this);
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pDialog.setMessage("Loading..");
		pDialog.setCancelable(false);
		pDialog.show();
	}
	
	private void setBitmapImage(int loadImageIndex) {
		// Image 12 maps to slot 3. arBoolBitmap marks a slot whose file is being written, and it
		// is set before the thread starts, so repeated requests for a busy slot are ignored.
		int bitmapIndex = loadImageIndex % MAX_IMAGE_CNT;
		
		if(!arBoolBitmap[bitmapIndex]) {
			arBoolBitmap[bitmapIndex] = true;
			
			// The slot's previous temp file is deleted before the slot is reused for another
			// image.
			if(!arPageInfo[bitmapIndex].getTmpFileName().equals("")) {
				deleteFile(arPageInfo[bitmapIndex].getTmpFileName());
			}
			
			arPageInfo[bitmapIndex].setPageInfo(storyIndex, loadImageIndex, Constants.CONTENT_TYPE_WEBTOON);
			
			LoadImageThread loadImageThread = new LoadImageThread(bitmapIndex);
			loadImageThread.start();
		}
	}
	
	private void decompImage(int index, String imageName) {
		InputStream is = null;
		FileOutputStream fos = null;
		Random ran = new Random();
		
		// Names and padding are random decimal digits; the padding byte counts are stored so that
		// loadImageFile can skip them. For example, a 19-digit head gives a head length of 19.
		String tmpFileName = "KDH_FILE_" + String.valueOf(index) + String.valueOf(Math.abs(ran.nextLong()));
		String headPadding = String.valueOf(Math.abs(ran.nextLong()));
		String tailPadding = String.valueOf(Math.abs(ran.nextLong()));
		
		try {
			is = getAssets().open(imageName);
			fos = openFileOutput(tmpFileName, Context.MODE_PRIVATE);
			
			// head
			fos.write(headPadding.getBytes());
			
			// Decrypt
			B.load();
			Bc cip = new Bc(1048576 + 32);
			cip.init(512, key, Constants.IV);
			// Both buffers are sized from available(), and the whole asset is read with one read
			// call.
			byte[] src = new byte[is.available()];
			byte[] dec = new byte[is.available()];
			is.read(src);
			int decLen = cip.update(dec, 0, src);
			decLen += cip.final0(dec, decLen);
			// Only the first decLen bytes of dec are written, the total returned by update and
			// final0.
			fos.write(dec, 0, decLen);
			
			// tail
			fos.write(tailPadding.getBytes());
			
			fos.flush();
			
			// PageInfo is updated only after the whole file is written; on an exception the slot
			// keeps its earlier name and lengths.
			arPageInfo[index].setTmpFileName(tmpFileName);
			arPageInfo[index].setTmpFileHeadLen(headPadding.getBytes().length);
			arPageInfo[index].setTmpFileTailLen(tailPadding.getBytes().length);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(is != null) is.close();
				if(fos != null) fos.close();
			} catch(Exception e) { e.printStackTrace(); }
		}
		
	}
	
	private void loadImageFile(ViewWrapper wrapper, int loadIndex, int bitmapIndex) {
		FileInputStream fis = null;
		
		// A slot whose thread is still writing its file is read once the thread reports back.
		if(arBoolBitmap[bitmapIndex]) return;
		
		try {
			// The bitmap ring entry loses its previous image here, because five entries serve
			// every row.
			recycleImage(loadIndex);
			
			fis = openFileInput(arPageInfo[bitmapIndex].getTmpFileName());
			
			// byte size
			int decompLen = fis.available() - arPageInfo[bitmapIndex].getTmpFileHeadLen() - arPageInfo[bitmapIndex].getTmpFileTailLen();
			
			byte[] decompImage = new byte[fis.available()];
			fis.read(decompImage);
			arBitmap[loadIndex] = BitmapFactory.decodeByteArray(decompImage, arPageInfo[bitmapIndex].getTmpFileHeadLen(), decompLen);
			// 실제 디스플레이되는 이미지 높이
			arRealDisplayImageHeight[loadIndex] = realDisplayImageWidth * arBitmap[loadIndex].getHeight() / arBitmap[loadIndex].getWidth();
			
			// The row's layout holds only the one BitmapImageView, re-added at the current size.
			wrapper.getLinearLayout().removeAllViews();
			
			BitmapImageView imageView = wrapper.getImageView();
			imageView.setImage(loadIndex);
			
			wrapper.getLinearLayout().addView(imageView, new LinearLayout.LayoutParams(realDisplayImageWidth, arRealDisplayImageHeight[loadIndex]));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(fis != null) {
				try {
					fis.close();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void recycleImage(int index) {
		// The null and recycled checks let recycleImageAll run over entries that never held a
		// bitmap or were already freed.
		if(arBitmap[index] != null && !arBitmap[index].isRecycled()) {
			arBitmap[index].recycle();
		}
	}
	
	private void recycleImageAll() {
		for(int i = 0; i < arBitmap.length; i++) {
			recycleImage(i);
		}
	}
	
	private void showTitlePopup() {
		if(titlePopup != null && titlePopup.isShowing()) {
			titlePopup.dismiss();
		}
		
    	View titleLayout = View.inflate(this, R.layout.title_layout, null);
    	// The popup is full width, 40 px high and focusable.
    	titlePopup = new PopupWindow(titleLayout, getWindowManager().getDefaultDisplay().getWidth(), 40, true);
    	titlePopup.showAtLocation(list, Gravity.TOP | Gravity.RIGHT, 0, 0);
    	
    	// The title slides from its place up by the parent's height over 800 ms.
    	Animation animation = new TranslateAnimation(
    			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
    			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f);

    	animation.setDuration(800);
    	
    	LinearLayout titleLinear = (LinearLayout) titleLayout.findViewById(R.id.title_linear);
    	TextView title = (TextView) titleLayout.findViewById(R.id.title);
    	title.setText(contentNm);
    	titleLinear.startAnimation(animation);
	}
    
	private void showBookmarkImage() {
		if(bookmarkPopupImage != null && bookmarkPopupImage.isShowing()) {
			// Any pending dismiss message is dropped before the showing popup is replaced, so it
			// cannot close the new one.
			bookmarkHandler.removeMessages(0);
			bookmarkPopupImage.dismiss();
		}
		
    	View bookmarkLayout = View.inflate(this, R.layout.bookmark_image, null);
    	bookmarkPopupImage = new PopupWindow(bookmarkLayout, 50, 50, false);
    	bookmarkPopupImage.showAtLocation(list, Gravity.TOP | Gravity.RIGHT, 0, 0);
    	
    	// The icon slides right by the parent's width over 800 ms, and bookmarkHandler dismisses
    	// the popup when the 800 ms end.
    	Animation animation = new TranslateAnimation(
    		    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
    		    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

    	animation.setDuration(800);
    	
    	ImageView bookmarkImage = (ImageView) bookmarkLayout.findViewById(R.id.bookmark_image);
    	bookmarkImage.startAnimation(animation);
    	
    	bookmarkHandler.sendEmptyMessageDelayed(0, 800);
	}
	
	/**
	 * This Handler is built when the activity is created, on the UI thread, so the dismissal runs
	 * there.
	 */
	private Handler bookmarkHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case 0:
					if(bookmarkPopupImage.isShowing()) {
						bookmarkPopupImage.dismiss();						
					}
					
					break;
				default:
					break;
			}
		}
	};
	
	private class LoadImageThread extends Thread {
		private int bitmapIndex = 0;
		
		public LoadImageThread(int bitmapIndex) {
			this.bitmapIndex = bitmapIndex;
		}
		
		@Override
		public void run() {
			// decompImage runs off the UI thread; the busy flag clears only after it returns.
			decompImage(bitmapIndex, arPageInfo[bitmapIndex].getContentsFilePath());
			
			arBoolBitmap[bitmapIndex] = false;
			
			if(init) {
				// During startup only the load that finds every initial slot free sends message 0.
				int initImageLen = INIT_IMAGE_CNT <= imageCount ? INIT_IMAGE_CNT : imageCount;
				for(int i = 0; i < initImageLen; i++) {
					if(arBoolBitmap[i]) {
						return;
					}
				}
				
				initHandler.sendEmptyMessage(0);
			} else {
				// Rows bound while this slot was being written are bound again.
				initHandler.sendEmptyMessage(1);
			}
		}
	}
	
	/**
	 * Message 0 finishes startup; message 1 only rebinds the visible rows.
	 */
	private Handler initHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1) {
				webtoonAdapter.notifyDataSetChanged();
				return;
			}
			// Two of the first threads can both see every slot free; only the first report counts.
			if(!init) return;
			
			// adapter를 listView에 셋팅
			list.setAdapter(webtoonAdapter);
			
			// init flag false 변경
			init = false;
			
			// 커버 이미지 화면에서 안보이게
			coverImageView.setVisibility(View.INVISIBLE);
			
			// 프로세스 다이알로그 종료
			if(pDialog.isShowing()) {
				pDialog.dismiss();
				
				// 커버 이미지 뷰에서 bitmap image를 지운다
				if(coverBitmap != null && !coverBitmap.isRecycled()) {
					coverImageView.setImageBitmap(null);
					coverBitmap.recycle();
				}
			}
			
			// Opening the bookmarked story shows the bookmark icon.
			if(storyIndex == bookMark) {
	        	new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						showBookmarkImage();
					}
				}, 200);				
			}
		}
	};
	
	// onTouchEvent절 이벤트 처리를 담당하게 된다
	protected class EventHandler extends SimpleOnGestureListener implements OnTouchListener {
		private GestureDetector detector = new GestureDetector(this);
		private float oldMultiDistance = 0;
		private float nowMultiDistance = 0;
	    
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if(multi) {
				return true;
			} else {
				return super.onFling(e1, e2, velocityX, velocityY/100);
			}
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}
		
		@Override
		public void onShowPress(MotionEvent e) {
			super.onShowPress(e);
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// A single tap opens the menu only when not zoomed.
			if(!multi) {
				openOptionsMenu();
			}
			return false;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if(scrollFlag) {
				return true;
			}
			
			// The first double tap doubles the width and the second halves it, for example 714 →
			// 1428 → 714; at 714, setScale's first branch also clears multi.
			if(doubleFlag) { // double touch 2번 째 일경우 원래대로 복귀
				webtoonAdapter.setScale(0.5f);
				doubleFlag = false;
			} else {
				webtoonAdapter.setScale(2f);
				multi = true;
				doubleFlag = true;
			}
			
			return false;
		}
		
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return super.onDoubleTapEvent(e);
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// getAction is compared unmasked, so ACTION_POINTER_2_DOWN marks the second finger
			// going down.
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					multiMove = false;
					break;
				case MotionEvent.ACTION_POINTER_2_DOWN :
					multi = true;
					multiMove = true;
					
					float oldX = event.getX(0) - event.getX(1);
					float oldY = event.getY(0) - event.getY(1);
					
					// For example, dx 30 and dy 40 give a distance of 50.
					oldMultiDistance = FloatMath.sqrt(oldX * oldX + oldY * oldY); // 두좌표의 거리 계산
					nowMultiDistance = 0;
					break;
				case MotionEvent.ACTION_MOVE:
					if(multi && multiMove) {
						float nowX = event.getX(0) - event.getX(1);
						float nowY = event.getY(0) - event.getY(1);
						
						// The first move after the second finger lands compares with that landing
						// distance; later moves compare with the previous move, so the scale
						// factors compound, for example 50 → 55 gives 1.1.
						if(nowMultiDistance != 0) {
							oldMultiDistance = nowMultiDistance;							
						}
						
						nowMultiDistance = FloatMath.sqrt(nowX * nowX + nowY * nowY); // 두좌표의 거리 계산
						
						float multiScale = nowMultiDistance / oldMultiDistance;
						
						webtoonAdapter.setScale(multiScale);
						// Pinch moves are consumed here, so the detector never sees them.
						return true;
					}
					
					break;
			}

			return detector.onTouchEvent(event);
		}
	}
	
	private class BitmapImageView extends View {
		private int loadIndex = 0;
		
		public BitmapImageView(Context context, int loadIndex) {
			super(context);
			
			this.loadIndex = loadIndex;
		}
		
		public void setImage(int loadIndex) {
			this.loadIndex = loadIndex;
		}
		
		@Override
		public void onDraw(Canvas canvas) {	
			// Nothing is drawn during startup or after the bitmap was recycled; otherwise the
			// whole bitmap is stretched to the current display size.
			if(!init) {
				if(arBitmap[loadIndex] != null && !arBitmap[loadIndex].isRecycled()) {
					int bw = arBitmap[loadIndex].getWidth();
					int bh = arBitmap[loadIndex].getHeight();
					
					Rect src = new Rect(0, 0, bw, bh);
					Rect dst = new Rect(0, 0, realDisplayImageWidth, arRealDisplayImageHeight[loadIndex]);
					
					canvas.drawBitmap(arBitmap[loadIndex], src, dst, null);
				}
			}
		}
	}
	
	private class ViewWrapper {
		/**
		 * Holds a row's view and its BitmapImageView and is stored as the row's tag.
		 */
		View view = null;
		ImageView webtoonImage = null;
		BitmapImageView imageView = null;
		
		public ViewWrapper(View view, BitmapImageView imageView) {
			this.view = view;
			this.imageView = imageView;
		}
		
		public View getView() {
			return view;
		}
		
		public BitmapImageView getImageView() {
			return imageView;
		}
		
		public LinearLayout getLinearLayout() {
			return (LinearLayout) view.findViewById(R.id.linear);
		}
		
		public ImageView getWebtoonImage() {
			if(webtoonImage == null) {
				webtoonImage = (ImageView) view.findViewById(R.id.webtoon_img);
			}
			
			return webtoonImage;
		}		
	}
	
	private class WebtoonAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private Context context = null;
		private int layout = 0;
		private int nowPosition = 0;
		private View nowConvertView = null; 
		private ViewGroup nowParent = null;
		
		public WebtoonAdapter(Context context, int layout) {
			this.context = context;
			this.layout = layout;
			
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return imageCount;
		}

		@Override
		public String getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Position 12 uses slot 3 and bitmap entry 2.
			int bitmapIndex = position % MAX_IMAGE_CNT;
			int loadIndex = position % INIT_IMAGE_CNT;
			ViewWrapper wrapper = null;
			
			if(convertView == null) {
				convertView = inflater.inflate(layout, parent, false);
				// A new row gets its own BitmapImageView; reused rows keep theirs and
				// loadImageFile points it at the new entry.
				wrapper = new ViewWrapper(convertView, new BitmapImageView(context, loadIndex));
				convertView.setTag(wrapper);
			} else {
				wrapper = (ViewWrapper) convertView.getTag();
			}
			
			loadImageFile(wrapper, loadIndex, bitmapIndex);
			
			// The last bound row is remembered, and setScale resizes and rebinds only that row.
			nowPosition = position;
			nowConvertView = convertView;
			nowParent = parent;
			
			return convertView;
		}
		
		private void setScale(float scale) {
			// Only the bitmap entry of the last bound row gets a new height; the shared width
			// applies to all rows.
			int loadIndex = nowPosition % INIT_IMAGE_CNT;
			int nowWidth = (int) (realDisplayImageWidth * scale);
			
			// Below the base width the zoom snaps back, the height comes from the bitmap ratio
			// again, and zoom mode ends.
			if(nowWidth <= displayImageWidth) {
				realDisplayImageWidth = displayImageWidth;
				arRealDisplayImageHeight[loadIndex] =  realDisplayImageWidth * arBitmap[loadIndex].getHeight() / arBitmap[loadIndex].getWidth();
				multi = false;
				doubleFlag = false;
			} else if(nowWidth > displayImageWidth * maxScaleRate) {
				// Clamp: with a base width of 714 and maxScaleRate 3, a width of 2856 becomes
				// 2142, and the height scales by 2142/1428 (4284 → 6426).
				arRealDisplayImageHeight[loadIndex] = displayImageWidth * maxScaleRate * arRealDisplayImageHeight[loadIndex] / realDisplayImageWidth;
				realDisplayImageWidth = displayImageWidth * maxScaleRate;
			} else {
				realDisplayImageWidth = (int) (realDisplayImageWidth * scale);
				arRealDisplayImageHeight[loadIndex] = (int) (arRealDisplayImageHeight[loadIndex] * scale);
			}
			
			// The remembered row is rebound at the new size, and the list is then told to redraw
			// all rows.
			getView(nowPosition, nowConvertView, nowParent);
			notifyDataSetChanged();
		}
	}

}
