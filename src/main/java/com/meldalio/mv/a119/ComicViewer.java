/*
 * An Android activity that shows one comic, or one story of a series, from encrypted assets,
 * either a whole page at a time or one cut of a page at a time. onCreate reads the intent extras
 * and the saved settings and derives the decryption key, then init reads the story's package data
 * and builds the views. initLoadImage then starts background threads that decrypt nearby pages
 * into temporary files. When the current page and its two neighbours are ready, loadHandler
 * decodes them and calls loadImage. loadImage fits the image to the screen, picks a scroll
 * position, has setLayout arrange the views, and then scrolls, animates or plays sound.
 * EventHandler (touch) and autoViewHandler (a timer) change imageIndex, bitmapIndex and cutIndex
 * and call loadImage again, so most behaviour rests on the shared fields below.
 */
package com.meldalio.mv.a119;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalin.crypto.B;
import com.lorsalin.crypto.Bc;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Random;

/**
 * The UI thread shares arLoadImage and arPageInfo with the BackLoadImage worker threads. The
 * workers also read initLoading and bitmapIndex, so these fields must stay valid while decryption
 * runs in the background.
 */
public class ComicViewer extends Activity {
	
	/** 포인터 관리 */
	private ScrollView scrollView = null;
	/**
	 * Most horizontal scroll calls add displayWidth, because leftImageView fills the first
	 * displayWidth pixels of mainLinear. An x of 0 therefore puts the left edge of the current
	 * image at the left of the screen.
	 */
	private HorizontalScrollView hscrollView = null;
	private FrameLayout frameLayout = null;
	private LinearLayout linear = null;
	/**
	 * In cut mode these two layouts sit above and below mainLinear, each displayHeight/2 tall.
	 * This is why vertical scrolls in cut mode add displayHeight/2.
	 */
	private LinearLayout upMaskLinear = null;
	private LinearLayout downMaskLinear = null;
	private LinearLayout mainLinear = null;
	
	/** 비트맵 관리 */
	private Bitmap coverBitmap = null;
	/**
	 * A 1x1 bitmap made in init. It is stretched over the neighbour views in cut mode and stored
	 * in the ring slot beyond the first or last page. recycleImage only clears a slot holding it
	 * and never recycles it, because several slots and views share it.
	 */
	private Bitmap maskImage = null;
	/**
	 * Indexed by ring slot, not by page number. The page in a slot is found through arPageInfo at
	 * the same index.
	 */
	private Bitmap[] arBitmapImage = null;
	
	/** 파일정보관리 */	
	private PageInfo[] arPageInfo = null;
	
	/** 파일정보 */
	private String comicId = "";
	private String contentId = "";
	private String contentNm = "";
	private String coverImagePath = "";
	/**
	 * Preferences key for the bookmark, "book_mark_" plus the story index. init rebuilds it, so
	 * each story keeps its own bookmark.
	 */
	private String strBookMark = "";
	
	/** 멀티터치 시작, 종료 좌표 */
	private int[] maxMultiPoint = new int[4];
	
	/** 이미지 인덱스 */
	private int imageIndex = 0;
	/**
	 * Ring slot of the current page. It moves to (bitmapIndex+1)%7 going forward and to
	 * (bitmapIndex+6)%7 going back, and initLoadImage resets it to 3.
	 */
	private int bitmapIndex = 0;
	/**
	 * Position of the shown cut within the current page, from 0 to getCutLength()-1. It only has
	 * meaning while boolCut is true.
	 */
	private int cutIndex = 0;
	/**
	 * Written by MainImageView.onDraw after it draws a cut. The zoom-out and overlay effects read
	 * these to draw the cut being left.
	 */
	private int preBitmapIndex = 0;
	private int preCutIndex = 0;
	
	/** 디스플레이 관리 */
	private int displayWidth = 0;
	/**
	 * In landscape init and onConfigurationChanged double this value, so a page is laid out twice
	 * the screen height. Code that needs the real screen height then divides by 2.
	 */
	private int displayHeight = 0;	
	/**
	 * Size on screen of the whole current bitmap after fitting and any zoom. loadImage computes
	 * it, and setLayout and the custom views read it.
	 */
	private int cutRealDisplayWidth = 0;
	private int cutRealDisplayHeight = 0;
	
	/** 포인터 좌표 */
	private int nowPointX = 0;
	/**
	 * Scroll target relative to the current image. In portrait page mode nowPointX also collects
	 * the drag distance that ACTION_UP tests against the page-turn threshold.
	 */
	private int nowPointY = 0;
	/**
	 * The value nowPointX had when a fling or auto-view step began. pageMoveAnimation uses it so
	 * the slide starts from where the drag left the page.
	 */
	private int prePointX = 0;
	
	/** 첫번째 인덱스 및 마지막 인덱스 */
	private int firstIndex = 0;
	/**
	 * firstIndex is always 0. init sets lastIndex to imageCount-1 for the current story.
	 */
	private int lastIndex = 0;
	
	/** 북마크 관리 */
	private int bookMark = 0;
	
	/** 이미지 영역 바탕색 */
	private int maskColor = 0;
	
	/** 이전 이미지 이동거리 */
	private float nowDistanceX = 0f;
	
	/** 멀티터치 스케일 */
	private float multiScale = 0f;
	
	/** 멀티터치 원본이미지 너비, 높이 */
	private int multiImageWidth = 0;
	/**
	 * The zoomed size from the previous loadImage call. A value of 0 means no zoom has been
	 * applied yet in this activity.
	 */
	private int multiImageHeight = 0;
	
	/** 멀티터치 최대 가능 스케일 ( content.pkg 에서 관리 ) */
	private int maxScaleRate = 0;
	
	/** 오버레이 컷, 이미지 */
	private int[] overlayCut = null;
	/**
	 * Slot and cut rectangle of the previous cut, which OverlayImageView draws over the new one
	 * during the "or" effect.
	 */
	private int overlayIndex = 0;
	
	/** 이미지 로딩상태 관리(View Only) */
	private boolean[] arLoadImage = null;
	
	/** 컷 모드 체크 */
	private boolean boolCut = false;
	
	/** 뷰 모드 체크 */
	private boolean viewFlag = false;
	
	/** 가로모드 체크 */
	private boolean landscape = false;
	/**
	 * Set by onConfigurationChanged for a single loadImage pass. During that pass sounds and cut
	 * effects are skipped, and the pass clears it again.
	 */
	private boolean landscapeFlag = false;
	
	/** 초기 로딩창 체크 */
	private boolean initLoading = false;
	
	/** 멀티터치 상태 체크 */
	private boolean multi = false;
	/**
	 * multi is true while a zoom gesture is active. multiCheck tells whether the image is still
	 * zoomed after loadImage, and ACTION_UP copies it into multi so a zoom survives the finger
	 * lifting.
	 */
	private boolean multiCheck = false;
	
	/** 애니메이션 관리 */
	private boolean startAnim = false; // 애니메이션 중복 방지
	/**
	 * While outAnim is true, MainImageView draws the previous cut instead of the current one.
	 */
	private boolean outAnim = false; // 애니메이션 좌표 관리
	private boolean outAnimFlag = false; // 효과별 배열 호출
	private boolean overlayAnimFlag = false; // 오버레이 설정
	/**
	 * 0 turns vibration off. Any other value gives a vibration of value*500 ms in vibratorAnim.
	 */
	private int vibeAnimValue = 0;
	
	/** 페이지 뷰 모드 관리 */
	private int autoViewValue = 0;
	/**
	 * Seconds between auto-view steps. A value of 0 stops the chain in autoViewHandler.
	 */
	private boolean autoViewFlag = false;
	/**
	 * Pauses auto view without ending it. It is set on touch down and while the options menu is
	 * open, and cleared again on release or menu close.
	 */
	private boolean stopFlag = false;
	private boolean animFlag = false;
	
	/** ProgressDialog 인스턴스 */
	private ProgressDialog pDialog = null;
	
	/** 메인, 좌, 우 뷰 */
	private LeftImageView leftImageView = null;
	private MainImageView mainImageView = null;
	private RightImageView rightImageView = null;
	private OverlayImageView overlayImageView = null;
	/**
	 * Plain ImageView with FIT_CENTER, used for the current page in portrait page mode.
	 * MainImageView is used in cut mode and landscape.
	 */
	private ImageView mainImageView2 = null;
	
	/** 코어 설정 정보 */
	private int storyIndex = 0;			// 현재 스토리 인덱스
	private int firstStoryIndex = 1; 	// 첫번째 스토리 인덱스
	private int lastStoryIndex = 1;		// 마지막 스토리 인덱스
	private int contentType  = 0;		// 콘텐츠 종류(0: 만화, 1: 시리즈)
	private int contentLocale = 0;
	
	/** 팝업 관리 */
	private PopupWindow bookmarkPopupImage = null;
	private PopupWindow titlePopup = null;
	
	/** 암호화 관리 - Secure Key 관리 */
	private byte[] key = null;
	
	/**
	 * Created lazily on first use and released in onDestroy. cutMediaPlayer is reset and reused
	 * for every cut sound.
	 */
	private MediaPlayer pageMediaPlayer = null;
	private MediaPlayer cutMediaPlayer = null;
	private boolean soundFlag = false;
	
	/** 
	 * 하나의 View 객체 (mainLinear) 하위에 뷰가 배치됨
	 * 1. leftView 
	 * 2. mainView
	 * 3. rightView
	 * 4-2. mainView2
	 * 4-1. upMaskView, mainView, downMaskView ( cut이 지정된 경우 좌우는 maskView로 처리 )
	 * 세로 모드 일경우
	 * 지정된 컷모드가 아닐 경우 4-2
	 * 
	 * 두개의 레이아웃 (linear, mainLinear )
	 * */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comic_viewer);
        
        // Any extra missing from the intent is left null here. coverImagePath is opened as an
        // asset when MainImageView draws the cover.
        comicId = getIntent().getStringExtra("comicId");
        contentId = getIntent().getStringExtra("contentId");
        contentNm = getIntent().getStringExtra("contentNm");
        coverImagePath = getIntent().getStringExtra("coverImagePath");
        // When the caller gives no content type the viewer treats the content as a comic. The
        // locale defaults to the device value from Util.localeCode.
        contentType = getIntent().getIntExtra("contentType", Constants.CONTENT_TYPE_COMIC);
        contentLocale = getIntent().getIntExtra("contentLocale", Util.localeCode(this));
        
        // Only a series takes its story index from the intent. For a comic storyIndex stays 0,
        // which selects the package data and bookmark key for story 0.
        if(contentType == Constants.CONTENT_TYPE_SERIES) {
        	storyIndex = getIntent().getIntExtra("storyIndex", 0);	
        }
        
		try{
			// The Base64 value read from the content.key asset is passed as the second argument to
			// CryptoModule.decryptAESKey, together with a fixed Base64 value. If any step throws,
			// the trace is printed and key stays null.
			byte[] aseCryptoKey = BaseN.std64.decode(new ContentsParser(this, "content.key").getKey());
			key = new CryptoModule().decryptAESKey(BaseN.std64.decode("MIIBIjANBgkqhkiG9w0XWORATFKHJJ6KCFYEBkWJRUYReMtklfKxlu2ZNL4gw7I/KX+T56oDBx/cs1VAurONqeN/fcwn5XWN4fCq5b4Xi/5uy92HkfK50+u5lYhVqhSnlJ6pArXVW4quBTlNXvikU7EmGZvlXJBQYnzQKALdUto8DpyYd+tR4Bnd1dmon6Y0ABQYoU0KFSfZ35NmNmW8v5BzArXkGE/bsg/OT7+MNhyg/XPBu7e+Yx9wrgaPKMSy0736/4KFuPd2ijcwTwv0kTdE6kFRMy0cTYTeG/LbVw6lWk6IFXwRSRv7IKAFkxoppP//43hFpmKRJDlKWt85FmWbsb8fIA5D8OrDeQtZA1y5aqd+j+mT3lebleK841RpFmLFUYFM"), aseCryptoKey);
		}catch(Exception e){
			e.printStackTrace();
		}
        
        SharedPreferences pref = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        boolean boolVibeAnim = pref.getBoolean(getResources().getString(R.string.vibration_mode_key), false);
        // The stored strength is read only while the vibration switch is on. Otherwise
        // vibeAnimValue is forced to 0, which disables shaking.
        if(boolVibeAnim) vibeAnimValue = pref.getInt(getResources().getString(R.string.vibration_mode_key) + "_value", 0);
        else vibeAnimValue = 0;

        autoViewFlag = pref.getBoolean(getResources().getString(R.string.view_mode_key), false);
        autoViewValue = pref.getInt(getResources().getString(R.string.view_mode_key)+"_value", 0);
        animFlag = pref.getBoolean(getResources().getString(R.string.animation_mode_key), false);
        
        soundFlag = pref.getBoolean(getResources().getString(R.string.sound_mode_key), false);
        
        // Must run after the settings above are read, because init ends in initLoadImage, which
        // starts loading with the current storyIndex.
        init();	// 자원 설정, 수평 스크롤링 설정
	}
	
	@Override
	public void onDestroy() {
		// Frees the bitmaps and clears autoViewFlag so the next pending autoViewHandler tick does
		// not post another. It then deletes the decrypted temp files and releases both players.
		recycleImageAll();
		autoViewFlag = false;
		Util.deleteTempFile(this);
		if(pageMediaPlayer != null) pageMediaPlayer.release();
		if(cutMediaPlayer != null) cutMediaPlayer.release();
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Landscape doubles the layout height. A page is then drawn at screen width and scrolled
		// vertically through two screen-heights, as in init.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			landscape = true;
			landscapeFlag = true;
			displayWidth = getWindowManager().getDefaultDisplay().getWidth();
			displayHeight = getWindowManager().getDefaultDisplay().getHeight()*2;
        } else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        	landscape = false;
        	landscapeFlag = true;
        	displayWidth = getWindowManager().getDefaultDisplay().getWidth();
			displayHeight = getWindowManager().getDefaultDisplay().getHeight();
        }
		
		// After the first load finishes, the current page or cut is reloaded for the new size.
		// During the first load only the cover view is resized, because loadHandler will run
		// loadImage itself.
		if(!initLoading) {
			closeOptionsMenu();
			loadImage(false);
		} else {
			mainLinear.removeAllViews();
			mainLinear.addView(mainImageView, new LinearLayout.LayoutParams(displayWidth, displayHeight));
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean onKeyDown = true;
		// Back shares the default branch and goes to the framework. Menu is consumed and opens the
		// menu only when no zoom is active.
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
			default:
				onKeyDown = super.onKeyDown(keyCode, event);
				break;
			case KeyEvent.KEYCODE_MENU:
				if(!multi)
					openOptionsMenu();
				break;	
		}
		
		return onKeyDown;
	}
	
	@Override
	public boolean onTrackballEvent(MotionEvent event){
		// Consumes every trackball event so it cannot move the scroll views.
		return true;
	}
	
	@Override
	public void onOptionsMenuClosed(Menu menu) {
		// Resumes auto view, which onPrepareOptionsMenu paused when the menu opened.
		if(autoViewFlag) stopFlag = false;
		if(titlePopup != null && titlePopup.isShowing()) titlePopup.dismiss();
		super.onOptionsMenuClosed(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The title popup appears each time the menu is prepared and is dismissed when the menu
		// closes or an item is chosen.
		showTitlePopup();
		if(autoViewFlag){
			stopFlag = true;
		}
		
		// For a comic, the first- and last-page items are disabled at the ends. For a series, the
		// story items are hidden instead. With a single story (storyIndex 1, firstStoryIndex 1,
		// lastStoryIndex 1), the first branch wins, so next and last story stay visible.
		switch(contentType){
			case Constants.CONTENT_TYPE_COMIC:
				if(imageIndex == firstIndex) {
					menu.findItem(R.id.first_page).setEnabled(false);
					menu.findItem(R.id.last_page).setEnabled(true);
				} else if(imageIndex == lastIndex) {
					menu.findItem(R.id.first_page).setEnabled(true);
					menu.findItem(R.id.last_page).setEnabled(false);
				} else {
					menu.findItem(R.id.first_page).setEnabled(true);
					menu.findItem(R.id.last_page).setEnabled(true);
				}
			break;
			case Constants.CONTENT_TYPE_SERIES:
				if(storyIndex == firstStoryIndex) {
					menu.findItem(R.id.first_story).setVisible(false);
					menu.findItem(R.id.previous_story).setVisible(false);
					menu.findItem(R.id.last_story).setVisible(true);
					menu.findItem(R.id.next_story).setVisible(true);
				} else if(storyIndex == lastStoryIndex) {
					menu.findItem(R.id.first_story).setVisible(true);
					menu.findItem(R.id.previous_story).setVisible(true);
					menu.findItem(R.id.last_story).setVisible(false);
					menu.findItem(R.id.next_story).setVisible(false);
				} else {
					menu.findItem(R.id.first_story).setVisible(true);
					menu.findItem(R.id.previous_story).setVisible(true);
					menu.findItem(R.id.last_story).setVisible(true);
					menu.findItem(R.id.next_story).setVisible(true);
				}
			break;
		}
		
		// bookMark -1 means no bookmark exists for this story. The visibility of the move item is
		// only updated when the current page is not the bookmarked one.
		if(bookMark == imageIndex) {
			menu.findItem(R.id.book_mark).setEnabled(false);
		} else {
			menu.findItem(R.id.book_mark).setEnabled(true);					
			if(bookMark == -1) {
				menu.findItem(R.id.book_mark_move).setVisible(false);
			} else {
				menu.findItem(R.id.book_mark_move).setVisible(true); 
			}
		}
		
		// The cut-view item appears only when the current page's PageInfo reports cut data.
		if(boolCut) {
			menu.findItem(R.id.page_view).setVisible(true);
			menu.findItem(R.id.cut_view).setVisible(false);
		} else {
			menu.findItem(R.id.page_view).setVisible(false);
			menu.findItem(R.id.cut_view).setVisible(arPageInfo[bitmapIndex].isCutView());
		}
		
		// In landscape, the continue and other-contents items are hidden.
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
		MenuInflater viewMenu = getMenuInflater();
		
		switch(contentType){
			case Constants.CONTENT_TYPE_COMIC:
				viewMenu.inflate(R.menu.comic_viewer_menu, menu);
				break;
			case Constants.CONTENT_TYPE_SERIES:
				viewMenu.inflate(R.menu.series_viewer_menu, menu);
				break;
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(titlePopup != null && titlePopup.isShowing()) titlePopup.dismiss();
		
		switch(item.getItemId()) {
			case R.id.list:
				finish();
				break;
			// Jumping to the first or last page leaves cut mode and runs initLoadImage, which
			// rebuilds the whole ring around the new imageIndex with bitmapIndex 3.
			case R.id.first_page:
				Util.centerShowToast(this, R.string.first_page_go, Toast.LENGTH_SHORT);
				autoViewFlag = false;
				boolCut = false;
				imageIndex = firstIndex;
				initLoadImage();
				break;
			case R.id.last_page:
				Util.centerShowToast(this, R.string.last_page_go, Toast.LENGTH_SHORT);
				autoViewFlag = false;
				boolCut = false;
				imageIndex = lastIndex;
				initLoadImage();
				break;
			// A full reload happens only when the bookmark is on another page. If the reader is
			// already there, only the toast is shown.
			case R.id.book_mark_move:
				autoViewFlag = false;
				Util.centerShowToast(this, R.string.book_mark_move, Toast.LENGTH_SHORT);		
				if(imageIndex != bookMark) {
					imageIndex = bookMark;
					initLoadImage();
				}
				break;
			// The bookmark is stored under this story's key. In page mode the badge appears after
			// 200 ms. In cut mode it is not shown.
			case R.id.book_mark_set:
				Util.centerShowToast(this, R.string.book_mark_set, Toast.LENGTH_SHORT);
				SharedPreferences pref = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
				bookMark = imageIndex;
				pref.edit().putInt(strBookMark, bookMark).commit();
				if(!boolCut) {
			        new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							showBookmarkImage();						
						}
					}, 200);
				}
				if(autoViewFlag) stopFlag = false;
				break;
			case R.id.gallery_view:
				autoViewFlag = false;
				Intent galleryIntent = new Intent(this, GalleryViewer.class);
				galleryIntent.putExtra("imageIndex", String.valueOf(imageIndex));
				galleryIntent.putExtra("storyIndex", String.valueOf(storyIndex));
				startActivityForResult(galleryIntent, Constants.GALLERY_ACTIVITY);
				break;
			// Entering cut mode always starts at cut 0. viewFlag makes loadImage scroll straight
			// to the cut without the page slide or a cut effect.
			case R.id.cut_view:
				Util.centerShowToast(this, R.string.cut_view, Toast.LENGTH_SHORT);
				if(!boolCut) {
					boolCut = true;
					outAnimFlag = false;
					viewFlag = true;
					cutIndex = 0;
					loadImage(false);
				}
				if(autoViewFlag) stopFlag = false;
				break;
			// Leaving cut mode reloads the same page fitted whole. viewFlag again suppresses the
			// page slide.
			case R.id.page_view:
				Util.centerShowToast(this, R.string.page_view, Toast.LENGTH_SHORT);
				if(boolCut){
					boolCut = false;
					outAnimFlag = false;
					viewFlag = true;
					loadImage(false);
				}
				if(autoViewFlag) stopFlag = false;
				break;
			case R.id.configuration:
				autoViewFlag = false;
				startActivityForResult(new Intent(this, ConfigurationViewer.class), Constants.CONFIGURATION_ACTIVITY);
				break;
			case R.id.contents_continue:
				autoViewFlag = false;
				startActivity(new Intent(this, ContentsContinue.class)
									.putExtra("comicId", comicId)
									.putExtra("contentId", contentId)
									.putExtra("contentLocale", contentLocale));
				finish();
				break;
			case R.id.other_contents:
				autoViewFlag = false;
				startActivity(new Intent(this, OtherContents.class).putExtra("contentId", contentId));
				finish();
				break;
			// The four story items set storyIndex and call init, which reloads the package data,
			// resets imageIndex itself and then moves to that story's bookmark if it has one.
			case R.id.previous_story:
				Util.centerShowToast(this, R.string.previous_story_go, Toast.LENGTH_SHORT);
				autoViewFlag = false;
				storyIndex--;
				imageIndex = 0;
				init();
				break;
			case R.id.next_story:
				Util.centerShowToast(this, R.string.next_story_go, Toast.LENGTH_SHORT);
				autoViewFlag = false;
				storyIndex++;
				imageIndex = 0;
				init();
				break;
			case R.id.first_story:
				Util.centerShowToast(this, R.string.first_story_go, Toast.LENGTH_SHORT);
				autoViewFlag = false;
				storyIndex = firstStoryIndex;
				imageIndex = 0;
				init();
				break;
			case R.id.last_story:
				Util.centerShowToast(this, R.string.last_story_go, Toast.LENGTH_SHORT);
				autoViewFlag = false;
				storyIndex = lastStoryIndex;
				imageIndex = 0;
				init();
				break;
			// Returning false for unknown items lets the framework handle them.
			default:
				return false;
		}
		
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case Constants.GALLERY_ACTIVITY:
			if(resultCode == RESULT_OK) {
				// The gallery returns the chosen page as a string extra. It is parsed with
				// Util.toInt and the ring is rebuilt around that page.
				imageIndex = Util.toInt(data.getStringExtra("imageIndex"));
				initLoadImage();
			}
			break;
		case Constants.CONFIGURATION_ACTIVITY:
			SharedPreferences pref = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
			boolean boolVibeAnim = pref.getBoolean(getResources().getString(R.string.vibration_mode_key), false);
			if(boolVibeAnim) vibeAnimValue = pref.getInt(getResources().getString(R.string.vibration_mode_key) + "_value", 0);
			else vibeAnimValue = 0;
			// Settings are read again after the configuration screen, just as in onCreate.
			// nowDistanceX is reset so the next page slide has no leftover direction.
			nowDistanceX = 0;
			autoViewFlag = pref.getBoolean(getResources().getString(R.string.view_mode_key), false);
			autoViewValue = pref.getInt(getResources().getString(R.string.view_mode_key)+"_value", 0);
			// Restarts the auto view chain with the new interval, in place of a tick still pending.
			autoViewHandler.removeMessages(0);
			autoViewHandler.sendEmptyMessageDelayed(0, autoViewValue * 1000);
			animFlag = pref.getBoolean(getResources().getString(R.string.animation_mode_key), false);
			soundFlag = pref.getBoolean(getResources().getString(R.string.sound_mode_key), false);
			if(autoViewFlag) stopFlag = false;
			break;
		}
		
	}
	
	/** 자원 설정 */
	private void init() {
		SharedPreferences pref = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
		// Each story has its own bookmark key. -1 is read back when no bookmark exists.
		strBookMark = "book_mark_"+storyIndex;
		bookMark = pref.getInt(strBookMark, -1);
		imageIndex = 0;
		
		if(bookMark != -1)  imageIndex = bookMark;		// 북마크가 있으면 해당 인덱스부터 시작
		
		// package content.pkg 설정에서 값 호출(imageCount, bgColor, imageScale, storyCnt)
		HashMap<String, String> packageContentInfo = new ContentsParser(this, "content.pkg").packageContentInfo(storyIndex);
		// imageCount sets lastIndex below, and imageScale caps the zoom in loadImage. Both are
		// parsed with Util.toInt.
		int imageCount = Util.toInt(packageContentInfo.get("imageCount"));
		maxScaleRate = Util.toInt(packageContentInfo.get("imageScale"));
		
		// background color 설정 
		if(packageContentInfo.get("bgColor") != null && !packageContentInfo.get("bgColor").equals("")) {
			// bgColor goes to Color.parseColor, for example "#FFFFFF". A missing or empty value
			// falls back to black, and this colour fills every mask and background.
			maskColor = Color.parseColor(packageContentInfo.get("bgColor"));
		} else {
			maskColor = Color.BLACK;
		}
		
		// storyCnt becomes lastStoryIndex. firstStoryIndex stays 1, so story menus treat stories
		// as numbered from 1.
		lastStoryIndex = Util.toInt(packageContentInfo.get("storyCnt"));
		
		firstIndex = 0;
    	
		lastIndex = imageCount - 1;
        
		displayWidth = getWindowManager().getDefaultDisplay().getWidth();
		displayHeight = getWindowManager().getDefaultDisplay().getHeight();
        
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			landscape = false;
        } else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			landscape = true;
			// As in onConfigurationChanged, landscape lays the page out twice the screen height.
			displayHeight *= 2;
        }
        
		GridView gridView = (GridView) findViewById(R.id.grid);	
		// All gestures come through this one listener set on the grid view. The image views only
		// draw.
		gridView.setOnTouchListener(new EventHandler(this));
		
		hscrollView = (HorizontalScrollView) findViewById(R.id.hscroll);
		hscrollView.setBackgroundColor(maskColor);

		scrollView = (ScrollView) findViewById(R.id.scroll);
		scrollView.setBackgroundColor(maskColor);
		
		// The layouts and views are created again on every init call, so a story change replaces
		// the previous view tree.
		mainLinear = new LinearLayout(this);
		mainLinear.setOrientation(LinearLayout.HORIZONTAL);
		mainLinear.setBackgroundColor(maskColor);	
		
		upMaskLinear = new LinearLayout(this);
		upMaskLinear.setBackgroundColor(maskColor);
		
		downMaskLinear = new LinearLayout(this);
		downMaskLinear.setBackgroundColor(maskColor);
        

		// A fresh mask bitmap on each init call. The previous one is no longer referenced.
		maskImage = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		
		// Seven slots form a ring around bitmapIndex. The current page sits at bitmapIndex, pages
		// -1, -2 and -3 at (bitmapIndex+6)%7, +5 and +4, and pages +1, +2 and +3 at +1, +2 and +3.
		// With bitmapIndex 3, page -1 is in slot 2 and page +3 in slot 6. Only the current slot
		// and its two neighbours hold decoded bitmaps; the outer slots hold just a decrypted temp
		// file, or null.
		// Kept across stories, so initLoadImage recycles the previous story's bitmaps.
		if(arBitmapImage == null) arBitmapImage = new Bitmap[Constants.BITMAP_MAX_INDEX];
		// Load flags and page records start empty for the new story. arBitmapImage keeps its old
		// entries until initLoadImage frees them.
		arLoadImage = new boolean[Constants.BITMAP_MAX_INDEX];
		arPageInfo = new PageInfo[Constants.BITMAP_MAX_INDEX];
		
		for(int i=0; i<Constants.BITMAP_MAX_INDEX; i++) {
			arPageInfo[i] = new PageInfo(this);
		}
		
		leftImageView = new LeftImageView(this);
		mainImageView = new MainImageView(this);
		rightImageView = new RightImageView(this);
		mainImageView2 = new ImageView(this);
		mainImageView2.setScaleType(ImageView.ScaleType.FIT_CENTER);
		linear = new LinearLayout(this);
		linear.setOrientation(LinearLayout.VERTICAL);
		overlayImageView = new OverlayImageView(this);
		overlayImageView.setVisibility(View.INVISIBLE);
		frameLayout = (FrameLayout) findViewById(R.id.frame);
		// Must run last, because it uses the views, arrays and indices set above.
		initLoadImage();
	}
	
	/** 초기 이미지 로딩 */
	private void initLoadImage() {
		// Deletes every earlier temp file before new pages are decrypted. initLoading makes the
		// views draw only the cover and makes BackLoadImage report to loadHandler.
		Util.deleteTempFile(this);
		initLoading = true;
		boolCut = false;
		outAnimFlag = false;
		viewFlag = true;
		nowPointX = 0;
		nowPointY = 0;		
		cutRealDisplayWidth = displayWidth;
		cutRealDisplayHeight = displayHeight;
		recycleImageAll();	
		
		// Slot 3 is the middle of the ring, so slots 0 to 6 hold pages imageIndex-3 to
		// imageIndex+3 with no wrap-around.
		bitmapIndex = 3;
		
		// At the first page, nothing lies to the left. Slot 2 gets the mask image and slots 0 and
		// 1 stay empty. For a three-page story (lastIndex 2) opened at page 0, slots 3, 4 and 5
		// load pages 0, 1 and 2, and slot 6 stays null.
		if(imageIndex == firstIndex)	{
			arBitmapImage[bitmapIndex-3] = null;
			arBitmapImage[bitmapIndex-2] = null;
			arBitmapImage[bitmapIndex-1] = maskImage;	// 빈 이미지
			setBitmapImage(bitmapIndex, imageIndex);		
			if(lastIndex > 0) setBitmapImage(bitmapIndex+1, imageIndex+1);
			else arBitmapImage[bitmapIndex+1] = maskImage;
			if(lastIndex > 1) {
				setBitmapImage(bitmapIndex+2, imageIndex+2);
			} else {
				arBitmapImage[bitmapIndex+2] = null;
			}
			if(lastIndex > 2) {
				setBitmapImage(bitmapIndex+3, imageIndex+3);
			} else {
				arBitmapImage[bitmapIndex+3] = null;
			}
		} else if(imageIndex == lastIndex) {
			arBitmapImage[bitmapIndex+3] = null;
			arBitmapImage[bitmapIndex+2] = null;
			arBitmapImage[bitmapIndex+1] = maskImage;
			setBitmapImage(bitmapIndex, imageIndex);
			if(lastIndex > 0) setBitmapImage(bitmapIndex-1, imageIndex-1);
			else arBitmapImage[bitmapIndex-1] = maskImage;
			if(lastIndex > 1) {
				setBitmapImage(bitmapIndex-2, imageIndex-2);
			} else {
				arBitmapImage[bitmapIndex-2] = null;
			}
			if(lastIndex > 2) {
				setBitmapImage(bitmapIndex-3, imageIndex-3);
			} else {
				arBitmapImage[bitmapIndex-3] = null;
			}
		} else {
			// A page in the middle always has both neighbours. Outer slots load only if their page
			// exists. With lastIndex 5 and imageIndex 1, slots 0 and 1 stay null, and slots 5 and
			// 6 load pages 3 and 4.
			setBitmapImage(bitmapIndex, imageIndex);
			setBitmapImage(bitmapIndex-1, imageIndex-1);
			setBitmapImage(bitmapIndex+1, imageIndex+1);
			
			if(lastIndex > 2 && imageIndex > firstIndex + 1) {
				setBitmapImage(bitmapIndex-2, imageIndex-2);
			} else {
				arBitmapImage[bitmapIndex-2] = null;
			}
			if(lastIndex > 2 && imageIndex < lastIndex-1) {
				setBitmapImage(bitmapIndex+2, imageIndex+2);
			} else {
				arBitmapImage[bitmapIndex+2] = null;
			}
			if(lastIndex > 3 && imageIndex > firstIndex + 2) {
				setBitmapImage(bitmapIndex-3, imageIndex-3);
			} else {
				arBitmapImage[bitmapIndex-3] = null;
			}
			if(lastIndex > 3 && imageIndex < lastIndex-2) {
				setBitmapImage(bitmapIndex+3, imageIndex+3);
			} else {
				arBitmapImage[bitmapIndex+3] = null;
			}
		}
		
		// This dialog cannot be cancelled and blocks the screen. loadHandler dismisses it once the
		// current page and its neighbours are decoded.
		pDialog = new ProgressDialog(this);
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pDialog.setMessage("Loading..");
		pDialog.setCancelable(false);
		pDialog.show();
		
	}
	
	/** 이미지 로딩 */
	private synchronized void loadImage(boolean boolLoad) {
		
		/* 좌, 우 스크롤 체크 */
		if(boolLoad) { 
			// boolLoad is true only after a caller has already moved bitmapIndex one step. This
			// block shifts the window. At either end the neighbour slot beyond the edge just gets
			// the mask.
			if(imageIndex == firstIndex) {
				int leftImageIndex = (bitmapIndex+6)%7;
				recycleImage(leftImageIndex);	// bitmapIndex -1 전에 recycle
				arBitmapImage[leftImageIndex] = maskImage;	// 좌측 빈 이미지 설정
			} else if (imageIndex == lastIndex) {
				int rightImageIndex = (bitmapIndex+1)%7;
				recycleImage(rightImageIndex);	// bitmapIndex +1 전에 recycle
				arBitmapImage[rightImageIndex] = maskImage;	// 우측 빈 이미지 설정
			} else if (nowDistanceX > 0) { // 좌로 스크롤 
				int leftImage3Index = (bitmapIndex+4)%7;
				recycleImage(leftImage3Index);	// bitmapIndex -3 전에 recycle 4 mod7
				if(!arPageInfo[leftImage3Index].getTmpFileName().equals("")) {
					deleteFile(arPageInfo[leftImage3Index].getTmpFileName());	// 마지막 인덱스의 임시 파일 삭제
				}
				if(imageIndex > firstIndex + 2) setBitmapImage(leftImage3Index, imageIndex-3);
				int rightImage2Index = (bitmapIndex+2)%7;
				recycleImage(rightImage2Index);	// bitmapIndex +2 전에 recycle
				arBitmapImage[rightImage2Index] = null;	// 우측 빈 이미지 설정
				int leftImageIndex = (bitmapIndex+6)%7;
				loadImageFile(leftImageIndex);
			} else { // 우로 스크롤
				int rightImage3Index = (bitmapIndex+3)%7;
				recycleImage(rightImage3Index);	// bitmapIndex +3 전에 recycle 3 mod 7
				if(!arPageInfo[rightImage3Index].getTmpFileName().equals("")) {
					deleteFile(arPageInfo[rightImage3Index].getTmpFileName());	// 이전 인덱스의 임시 파일 삭제
				}
				if(imageIndex < lastIndex-2) setBitmapImage(rightImage3Index, imageIndex+3);
				int leftImage2Index = (bitmapIndex+5)%7;
				recycleImage(leftImage2Index);	// bitmapIndex -2 전에 recycle
				arBitmapImage[leftImage2Index] = null;	// 좌측 빈 이미지 설정
				int rightImageIndex = (bitmapIndex+1)%7;
				loadImageFile(rightImageIndex);
			}
		} 
		
		/** 애니메이션 체크 */
		
		if(animFlag && boolCut && arPageInfo[bitmapIndex].isCutEffect() && 
				(arPageInfo[bitmapIndex].getCutEffect(cutIndex).equals("zo") || arPageInfo[bitmapIndex].getCutEffect(cutIndex).equals("fo") || arPageInfo[bitmapIndex].getCutEffect(cutIndex).equals("or"))) {
			// "zo" and "fo" set outAnimFlag so that setLayout leaves the old cut in place for the
			// outgoing effect. "or" sets overlayAnimFlag so that setLayout adds the overlay view.
			// Effects are used only with animations on and in cut mode.
			if(arPageInfo[bitmapIndex].getCutEffect(cutIndex).equals("zo") || arPageInfo[bitmapIndex].getCutEffect(cutIndex).equals("fo")) {
				outAnimFlag = true;
				overlayAnimFlag = false;
			}
			else if(arPageInfo[bitmapIndex].getCutEffect(cutIndex).equals("or")) {
				outAnimFlag = false;
				overlayAnimFlag = true;
			}
		} else {
			outAnimFlag = false;
			overlayAnimFlag = false;
		}
		
		// The pixel size of the decoded current bitmap. All sizes below are ratios against it.
		int loadImageWidth = arBitmapImage[bitmapIndex].getWidth();
		int loadImageHeight = arBitmapImage[bitmapIndex].getHeight();
		int cutRealImageWidth = 0;
		int cutRealImageHeight = 0;
		
		/* 가로, 세로 중 비율이 높은 쪽에 맞춤 */
		
		if(boolCut) {
			
			/* 전체 디스플레이에서 해당컷이 차지해야하는 가로, 세로 */
			int cutImageWidth = arPageInfo[bitmapIndex].getCutWidth(cutIndex);
			int cutImageHeight = arPageInfo[bitmapIndex].getCutHeight(cutIndex);
			
			/* width, height 배율만큼 전체 디스플레이에서의 가로세로 */
			int cutDisplayWidth = displayWidth * loadImageWidth / cutImageWidth;
			int cutDisplayHeight = 0;
			
			if(landscape) {
				// In landscape the real screen height is displayHeight/2, because the layout
				// height was doubled.
				cutDisplayHeight = displayHeight / 2 * loadImageHeight / cutImageHeight;
			} else {
				cutDisplayHeight = displayHeight * loadImageHeight / cutImageHeight;
			}
			float cutImageWidthRate = (float) cutImageWidth / (float)displayWidth;
			float cutImageHeightRate = 0;
			if(landscape) {
				cutImageHeightRate =  (float) cutImageHeight / (float)(displayHeight / 2);
			} else {
				cutImageHeightRate =  (float) cutImageHeight / (float)displayHeight;
			}
			
			// The screen side the cut fills more tightly decides the scale. Take an 800x1200 page
			// with a 400x300 cut on a 480x800 portrait screen. The width rate 0.833 beats the
			// height rate 0.375, so the page is drawn 960 wide and 1200/0.833 = 1440 high, and the
			// cut fills the screen width.
			if(cutImageWidthRate >= cutImageHeightRate) {
				cutRealDisplayWidth = cutDisplayWidth;
				cutRealDisplayHeight = (int)(loadImageHeight / cutImageWidthRate);
			} else {
				cutRealDisplayWidth = (int)(loadImageWidth / cutImageHeightRate);
				cutRealDisplayHeight = cutDisplayHeight;
			}
			
			// The cut's size on screen. In the example it is 960*400/800 = 480 by 1440*300/1200 =
			// 360.
			cutRealImageWidth = cutRealDisplayWidth * cutImageWidth / loadImageWidth;
			cutRealImageHeight = cutRealDisplayHeight * cutImageHeight / loadImageHeight;
			
		} else {
			// Page mode fits the whole page. An 800x1200 page on 480x800 has rates 1.667 and 1.5,
			// so it becomes 480 wide and 1200/1.667 = 720 high.
			float cutImageWidthRate = (float) loadImageWidth / (float)displayWidth;
			float cutImageHeightRate = (float) loadImageHeight / (float)displayHeight;
			if(cutImageWidthRate >= cutImageHeightRate) {
				cutRealDisplayWidth = displayWidth;
				cutRealDisplayHeight = (int)(loadImageHeight / cutImageWidthRate);
			} else {
				cutRealDisplayWidth = (int)(loadImageWidth / cutImageHeightRate);
				cutRealDisplayHeight = displayHeight;
			}
		}
		
		// The fitted size before zoom. The centring below divides by it to scale the cut's screen
		// size by the zoom factor.
		int preImageWidth = cutRealDisplayWidth;
		int preImageHeight = cutRealDisplayHeight;
		
		/* 멀티 터치는 fit 영역적용처리된 값을 기준으로 처리 */
		if(multi) {
			// multiImageWidth(imageView), cutRealDisplayWidth(이전 resize된 값)
			if(multiImageWidth == 0) { // 빈값
				// First zoom in this activity: only enlarging applies. A scale of 1 or less ends
				// the zoom at once.
				if(multiScale > 1) {
					cutRealDisplayWidth *= multiScale;
					cutRealDisplayHeight *= multiScale;
				} else {
					multiCheck = false;
				}
			} else if((int)(multiImageWidth * multiScale) > cutRealDisplayWidth * maxScaleRate) { // max 중심				
				cutRealDisplayWidth *= maxScaleRate;
				cutRealDisplayHeight *= maxScaleRate;
				multiCheck = true;
			} else if((int)(multiImageWidth * multiScale) <= cutRealDisplayWidth) { // min 중심
				multiCheck = false;
			} else {
				cutRealDisplayWidth = (int)(multiImageWidth * multiScale);
				cutRealDisplayHeight = (int)(multiImageHeight * multiScale);
				multiCheck = true;
			}		
			// Kept for the next gesture step. cutRealDisplayWidth is refitted on every call, so
			// the zoom carries over through these fields.
			multiImageWidth = cutRealDisplayWidth;
			multiImageHeight = cutRealDisplayHeight;
		}
		
		if(boolCut) {
			// The cut's top-left corner on the scaled page. In the example above, a cut at x 200
			// on the 800-wide page gives 200*960/800 = 240.
			int pointX = arPageInfo[bitmapIndex].getCutInfo(cutIndex, 0) * cutRealDisplayWidth / loadImageWidth;
			int pointY = arPageInfo[bitmapIndex].getCutInfo(cutIndex, 1) * cutRealDisplayHeight / loadImageHeight;
			// Centres the cut on screen by taking half the unused screen width or height from its
			// corner. Continuing the example, a cut at y 300 gives pointY 360, and 360-(800-360)/2
			// = 140, while x stays 240 because the cut fills the width.
			nowPointX = pointX - (displayWidth - cutRealDisplayWidth * cutRealImageWidth / preImageWidth) / 2;
			if(landscape) {
				nowPointY = pointY - ((displayHeight / 2 - cutRealDisplayHeight * cutRealImageHeight / (preImageHeight))/2);
			} else {
				nowPointY = pointY - (displayHeight - cutRealDisplayHeight * cutRealImageHeight / preImageHeight) / 2;	
			}
			
			// Pan limits while zoomed, as minX, minY, maxX, maxY. In cut mode the maximum reflects
			// the corner point through the centred position, using the formula 2*now-point.
			maxMultiPoint[0] = pointX;
			maxMultiPoint[1] = pointY;
			maxMultiPoint[2] = (nowPointX - pointX) * 2 + pointX;
			maxMultiPoint[3] = (nowPointY - pointY) * 2 + pointY;
			
		} else {  
			
			// A zoomed page starts centred, for example (960-480)/2 = 240 across. An unzoomed page
			// scrolls to its origin.
			if(multiCheck) { // 멀티
				nowPointX = (cutRealDisplayWidth-displayWidth)/2;
				
				if(landscape) {
					nowPointY = (cutRealDisplayHeight-displayHeight/2)/2;
				} else {
					nowPointY = (cutRealDisplayHeight-displayHeight)/2;
				}
				
			} else {
				nowPointX = 0;
				nowPointY = 0;
			}
			
			/* 멀티 케이스 처리를 위해 기존값 유지 */
			maxMultiPoint[0] = 0;
			maxMultiPoint[1] = 0;
			maxMultiPoint[2] = cutRealDisplayWidth-displayWidth;
			
			if(landscape) {
				maxMultiPoint[3] = cutRealDisplayHeight-displayHeight/2;
			} else {
				maxMultiPoint[3] = cutRealDisplayHeight-displayHeight;
			}
			
		}
		
		// The layout must exist before scrolling, since the scroll views clamp positions to their
		// content.
		setLayout();
		
		
		// Portrait page mode shows the page in the plain ImageView, which scales it itself.
		if(!boolCut && !landscape) {
			mainImageView2.setImageBitmap(arBitmapImage[bitmapIndex]);
		}
		
		// page 사운드 재생
		if(!boolCut && !multi && soundFlag && !viewFlag && !landscapeFlag)	pagePlaySound();
		
		// cut 사운드 재생
		if(boolCut && !multi && soundFlag && !viewFlag && !landscapeFlag){
			// A cut sound plays only when the cut is marked for it and the move was a normal step,
			// not a zoom, mode switch or rotation.
			if(arPageInfo[bitmapIndex].getSound(cutIndex))	cutPlaySound();
		}
		
		// In cut mode, viewFlag marks an explicit entry such as the first load or a mode switch,
		// and gives a plain scroll. Otherwise the new cut's effect code picks the transition.
		if(boolCut && !multi && !landscapeFlag) {
			if(viewFlag) {
				viewFlag = false;
				imageScrollToAnim(animFlag, nowPointX, nowPointY);
				vibratorAnim();
			} else {
				/* 애니메이션 */
				if(animFlag && arPageInfo[bitmapIndex].isCutEffect()) {
					// The zoom-out pivot is the centre of the cut being left, as a fraction of its
					// bitmap. A cut spanning 100 to 500 and 200 to 600 on an 800x1200 page gives
					// 0.375 and 0.333.
					if(arPageInfo[bitmapIndex].getCutEffect(cutIndex).equals("zo")) {
						int[] preCutImage = arPageInfo[preBitmapIndex].getCutInfo(preCutIndex);
						
						float zoomOutX = (float)(preCutImage[2] + preCutImage[0]) / 2 / (float)arBitmapImage[preBitmapIndex].getWidth();
						float zoomOutY = (float)(preCutImage[3] + preCutImage[1]) / 2 / (float)arBitmapImage[preBitmapIndex].getHeight();
						zoomOutAnimation(zoomOutX, zoomOutY);
						
					} else if(arPageInfo[bitmapIndex].getCutEffect(cutIndex).equals("zi")) {			
						// The zoom-in pivot is the centre of the new cut as a fraction of the
						// current bitmap. That fraction matches the view, because the view shows
						// the whole page scaled.
						float zoomInX = (float)(arPageInfo[bitmapIndex].getCutInfo(cutIndex, 2) + arPageInfo[bitmapIndex].getCutInfo(cutIndex, 0)) / 2 / loadImageWidth;
						float zoomInY = (float)(arPageInfo[bitmapIndex].getCutInfo(cutIndex, 3) + arPageInfo[bitmapIndex].getCutInfo(cutIndex, 1)) / 2 / loadImageHeight;
						
						zoomInAnimation(zoomInX, zoomInY);
					} else if(arPageInfo[bitmapIndex].getCutEffect(cutIndex).equals("or")) {
						// The overlay effect needs the previous slot and cut rectangle, which
						// MainImageView recorded when it last drew a cut.
						overlayIndex = preBitmapIndex;
						overlayCut = arPageInfo[preBitmapIndex].getCutInfo(preCutIndex);
						overlayAnimation();
					} else if(arPageInfo[bitmapIndex].getCutEffect(cutIndex).equals("fo")) {
						fadeOutAnimation();
					} else if(arPageInfo[bitmapIndex].getCutEffect(cutIndex).equals("fi")) {
						fadeInAnimation();
					} else {
						imageScrollToAnim(animFlag, nowPointX, nowPointY);
						vibratorAnim();
					}
				} else {
					imageScrollToAnim(animFlag, nowPointX, nowPointY);
					vibratorAnim();
				}
				/* 끝 */
			}
		} else if(multi) {
			// While zooming, the position is applied now and again 50 ms later, once the views
			// re-added by setLayout have been laid out.
			imageSmoothScrollTo(nowPointX, nowPointY);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					imageSmoothScrollTo(nowPointX, nowPointY);						
				}
			}, 50);
		} else if(landscapeFlag) {
			// A rotation scrolls without a page slide, and landscapeFlag is cleared so later calls
			// behave normally.
			imageScrollToAnim(animFlag, nowPointX, nowPointY);	
			landscapeFlag = false;
		} else if(viewFlag) {
			viewFlag = false;
			imageScrollToAnim(animFlag, nowPointX, nowPointY);	
			vibratorAnim();
		} else {
			// The remaining case is an ordinary page turn, which slides the new page in.
			pageMoveAnimation();
		}
		
		// Arriving on the bookmarked page in page mode shows the badge after 200 ms.
		if(!boolCut && !multi && imageIndex == bookMark) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					showBookmarkImage();						
				}
			}, 200);
		}
	}
	
	private void setLayout() {
		// The frame is rebuilt on every call, because the overlay view is present only during the
		// "or" effect.
		frameLayout.removeAllViews();
		
		// The overlay sits under linear, which is added after it. Both cover the whole scrollable
		// area: the image plus the two side views across, and the image plus the two half-height
		// masks down.
		if(overlayAnimFlag && boolCut && !viewFlag && !multi) {
			frameLayout.addView(overlayImageView, new FrameLayout.LayoutParams(cutRealDisplayWidth + displayWidth*2, cutRealDisplayHeight + displayHeight));
			frameLayout.addView(linear, new FrameLayout.LayoutParams(cutRealDisplayWidth + displayWidth*2, cutRealDisplayHeight + displayHeight));
		} else {
			frameLayout.addView(linear, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		}
		
		linear.removeAllViews();
		
		// In cut mode, blank bands of displayHeight/2 above and below let a cut at the top or
		// bottom of the page be scrolled to the screen centre.
		if(boolCut) {
			linear.addView(upMaskLinear, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, displayHeight/2));
			linear.addView(mainLinear, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			linear.addView(downMaskLinear, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, displayHeight/2));
		} else {
			linear.addView(mainLinear, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		
		// mainLinear is kept as it is only for a zoom-out or fade-out on a cut after the first,
		// with no zoom, rotation or explicit entry. The old cut then keeps drawing until
		// outAnimListener rebuilds the row.
		if(landscapeFlag || viewFlag || !outAnimFlag || !boolCut || (boolCut && multi) || (boolCut && cutIndex == 0)) {
			mainLinear.removeAllViews();
			// Portrait, or landscape in cut mode, places the neighbour views on both sides of the
			// current image, each one screen wide.
			if(!landscape || (landscape && boolCut)) {
				// A fitted image narrower than the screen still gets a full-width cell in page
				// mode, where the ImageView centres it.
				if(displayWidth > cutRealDisplayWidth) {
					mainLinear.addView(leftImageView, new LinearLayout.LayoutParams(displayWidth, cutRealDisplayHeight));
					if(boolCut) {
						mainLinear.addView(mainImageView, new LinearLayout.LayoutParams(cutRealDisplayWidth, cutRealDisplayHeight));
					} else {
						mainLinear.addView(mainImageView2, new LinearLayout.LayoutParams(displayWidth, cutRealDisplayHeight));
					}
					mainLinear.addView(rightImageView, new LinearLayout.LayoutParams(displayWidth, cutRealDisplayHeight));
				} else if(displayHeight > cutRealDisplayHeight) {
					mainLinear.addView(leftImageView, new LinearLayout.LayoutParams(displayWidth, displayHeight));
					if(boolCut) {
						mainLinear.addView(mainImageView, new LinearLayout.LayoutParams(cutRealDisplayWidth, cutRealDisplayHeight));
					} else {
						mainLinear.addView(mainImageView2, new LinearLayout.LayoutParams(cutRealDisplayWidth, displayHeight));
					}
					mainLinear.addView(rightImageView, new LinearLayout.LayoutParams(displayWidth, displayHeight));
				} else {
					mainLinear.addView(leftImageView, new LinearLayout.LayoutParams(displayWidth, cutRealDisplayHeight));
					if(boolCut) {
						mainLinear.addView(mainImageView, new LinearLayout.LayoutParams(cutRealDisplayWidth, cutRealDisplayHeight));
					} else {
						mainLinear.addView(mainImageView2, new LinearLayout.LayoutParams(cutRealDisplayWidth, cutRealDisplayHeight));
					}
					mainLinear.addView(rightImageView, new LinearLayout.LayoutParams(displayWidth, cutRealDisplayHeight));
				}
			} else {
				// 가로모드 페이지 뷰는 메인 뷰 하나만 배치
				if(boolCut) {
					// Landscape page mode shows the current page alone in MainImageView at full
					// layout size.
					mainLinear.addView(mainImageView, new LinearLayout.LayoutParams(cutRealDisplayWidth, cutRealDisplayHeight));
				} else if(landscape) {
					mainLinear.addView(mainImageView, new LinearLayout.LayoutParams(displayWidth, displayHeight));
				} else if(displayWidth > cutRealDisplayWidth) {
					mainLinear.addView(mainImageView2, new LinearLayout.LayoutParams(displayWidth, cutRealDisplayHeight));
				} else if(displayHeight > cutRealDisplayHeight) {
					mainLinear.addView(mainImageView2, new LinearLayout.LayoutParams(displayWidth, cutRealDisplayHeight));
				} else {
					mainLinear.addView(mainImageView2, new LinearLayout.LayoutParams(displayWidth, cutRealDisplayHeight));
				}
			}
		}
	}

	private void showTitlePopup() {
		// Only one title popup exists at a time. A new one replaces any still showing.
		if(titlePopup != null && titlePopup.isShowing()) {
			titlePopup.dismiss();
		}
		
		View titleLayout = View.inflate(this, R.layout.title_layout, null); 
		// The popup is full width, 40 px high and focusable.
		titlePopup = new PopupWindow(titleLayout, displayWidth, 40, true);
		titlePopup.showAtLocation(mainLinear, Gravity.RIGHT | Gravity.TOP, 0, 0);
		
		// The title slides upward by the height of its parent over 800 ms.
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
			bookmarkHandler.removeMessages(0);
			bookmarkPopupImage.dismiss();
		}
		
		View bookmarkLayout = View.inflate(this, R.layout.bookmark_image, null); 
		// A 50x50 badge that takes no focus, so touches keep reaching the page.
		bookmarkPopupImage = new PopupWindow(bookmarkLayout, 50, 50, false);
		bookmarkPopupImage.showAtLocation(mainLinear, Gravity.RIGHT | Gravity.TOP, 0, 0);
		
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f);
		animation.setDuration(800);
		
		ImageView bookmarkImage = (ImageView) bookmarkLayout.findViewById(R.id.bookmark_image);
		
		bookmarkImage.startAnimation(animation);
		// The dismiss message is timed to the 800 ms slide. An earlier pending dismiss was removed
		// above so it cannot close this new badge early.
		bookmarkHandler.sendEmptyMessageDelayed(0, 800);
	}
	
	private void imageScrollToAnim(boolean smooth, final int x, final int y) {
		// The scroll is repeated 50 ms later, so it also holds after the layout pass that follows
		// a view rebuild.
		if(smooth) {
			imageSmoothScrollTo(x, y);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					imageSmoothScrollTo(x, y);		
				}
			}, 50);
		} else {
			imageScrollTo(x, y);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					imageScrollTo(x, y);
				}
			}, 50);
		}
	}
	
	private void imageSmoothScrollTo(int x, int y) {
		// Landscape page mode has no side views, so x is not offset there.
		if(landscape && !boolCut) {
			hscrollView.smoothScrollTo(x, 0);
		} else {
			hscrollView.smoothScrollTo(displayWidth + x, 0);
		}
		
		if(boolCut) {
			// Cut mode adds the height of the upper mask band.
			scrollView.smoothScrollTo(0, displayHeight / 2 + y);
		} else {
			scrollView.smoothScrollTo(0, y);
		}
	}
	
	private void imageScrollTo(int x, int y) {
		// Immediate scroll with the same offsets as imageSmoothScrollTo, except that the landscape
		// page case also adds displayWidth.
		hscrollView.scrollTo(displayWidth + x, y);
		
		if(boolCut) {
			scrollView.scrollTo(0, displayHeight / 2 + y);
		} else {
			scrollView.scrollTo(0, y);
		}
	}
	
	private void recycleImage(int index) {
		// The isRecycled check stops a slot that still points at a freed bitmap from being
		// recycled twice.
		if(arBitmapImage[index] != null && !arBitmapImage[index].isRecycled()) {				
			if(arBitmapImage[index] == maskImage) {					
				arBitmapImage[index] = null;
			} else {
				arBitmapImage[index].recycle();
			}
		}
	}
	
	private void recycleImageAll() {
		// The side views and the plain ImageView are detached before the loop frees the slots they
		// draw from. Only mainImageView stays attached.
		frameLayout.removeAllViews();	
		frameLayout.addView(linear, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		linear.removeAllViews();
		linear.addView(mainLinear, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mainLinear.removeAllViews();
		mainLinear.addView(mainImageView, new LinearLayout.LayoutParams(displayWidth, displayHeight));
		
		
		for(int i=0; i<Constants.BITMAP_MAX_INDEX; i++) {
			recycleImage(i);
		}
	}
	
	/** 복호화 후 임시파일 저장 */
	private void decompImage(int index, String imageName) {
		/* 임시파일 설정 */
		InputStream is = null;
		FileOutputStream fos = null;
		
		// Each temp file gets a random name. Its head and tail padding are decimal strings of
		// random longs, so their lengths vary, and the lengths are recorded for loadImageFile.
		Random ran = new Random();
		String tmpFileName = "KDH_FILE_" + String.valueOf(index) + String.valueOf(Math.abs(ran.nextLong()));
		String headPadding = String.valueOf(Math.abs(ran.nextLong()));
		String tailPadding = String.valueOf(Math.abs(ran.nextLong()));
		
		try {
			is = getAssets().open(imageName);
			fos = openFileOutput(tmpFileName, MODE_PRIVATE);
			fos.write(headPadding.getBytes());
			
			/** Decrypt */
			B.load();

			// B.load() runs before the Bc object is created. The result is written into dec, and
			// off plus fin gives how many of its bytes are written.
			Bc c = new Bc(1024 * 1024 + 32);
			c.init(512, key, Constants.IV);

			// Both arrays are sized from is.available() before reading, and the asset is read with
			// a single read call.
			byte src[] = new byte[is.available()];
			byte dec[] = new byte[is.available()];
			
			is.read(src);
			int off = c.update(dec, 0, src);
			int fin = c.final0(dec, off);
			
			fos.write(dec, 0, off+fin);
			/** Decrypted */
			
			fos.write(tailPadding.getBytes());
			// The name and padding lengths below are recorded only after every write succeeds. On
			// an exception nothing is recorded for this slot.
			fos.flush();
			
			/** 임시 파일 설정 */
			arPageInfo[index].setTmpFileName(tmpFileName);
			arPageInfo[index].setTmpFileHeadLen(headPadding.getBytes().length);
			arPageInfo[index].setTmpFileTailLen(tailPadding.getBytes().length);
			
		} catch(Exception e) {
			// Failures are printed and swallowed. The caller's thread still marks the slot as
			// finished.
			e.printStackTrace();
		} finally {
			try {
				if(is != null) is.close();
				if(fos != null) fos.close();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/** 디코딩 */
	private void loadImageFile(int index) {
		FileInputStream fis = null;

		try {
			// Reads the whole padded temp file for this slot.
			fis = openFileInput(arPageInfo[index].getTmpFileName());			
			
			// Strips both paddings. A file of 19 head bytes, 50000 image bytes and 18 tail bytes
			// decodes 50000 bytes starting at offset 19.
			int dataLen = fis.available() - arPageInfo[index].getTmpFileHeadLen() - arPageInfo[index].getTmpFileTailLen();
			byte[] data = new byte[fis.available()];
			fis.read(data);
			// BitmapFactory returns null for undecodable data. On an exception the slot keeps its
			// previous value.
			arBitmapImage[index] = BitmapFactory.decodeByteArray(data, arPageInfo[index].getTmpFileHeadLen(), dataLen);
			
		} catch(Exception e) {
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
	
	/** 이미지 설정 */
	private void setBitmapImage(int bitIndex, int imgIndex) {
		// The page record is filled on this thread so its file path and cut data are ready at
		// once. Only decryption runs in the background, and nothing is decoded here.
		arPageInfo[bitIndex].setPageInfo(storyIndex, imgIndex, contentType);
		// The constructor marks the slot busy before the thread starts.
		BackLoadImage backLoadImage = new BackLoadImage(bitIndex);
		backLoadImage.start();		
	}
	
	/** 이미지 로딩 상태 체크(viewOnly) */
	private boolean isLoading(int index) {
		boolean isLoading = false;
		
		// Callers pass bitmapIndex±1, which can be -1 or 7. Adding 7 wraps both, so -1 becomes 6
		// and 7 becomes 0.
		int mainIndex = (index+7)%7;
		int leftIndex = (index+6)%7;
		int rightIndex = (index+1)%7;
		
		// The target slot and both of its neighbours must be done, since the move decodes a
		// neighbour's temp file straight away. Otherwise a toast is shown and the caller stays on
		// the current page.
		if(arLoadImage[mainIndex] || arLoadImage[leftIndex] || arLoadImage[rightIndex]){
			isLoading = true;
			Util.centerShowToast(this, R.string.loading, Toast.LENGTH_SHORT);
		}
		
		return isLoading;
	}
	
	private void pageMoveAnimation(){
		// startAnim blocks flings, scrolls and auto-view steps until the slide ends.
		startAnim = true;
		imageScrollTo(nowPointX, 0);
		
		// Going back slides in from the left and going forward from the right. Subtracting
		// prePointX continues from the drag: going forward after a 60 px drag on a 480 px screen
		// starts at 420.
		Animation pageMoveAnim = new TranslateAnimation(
					(nowDistanceX > 0) ? -displayWidth - prePointX : displayWidth - prePointX, 0f, 0f, 0f);
		pageMoveAnim.setDuration(800);
		pageMoveAnim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// At the end the scroll returns to the current image's origin and input is allowed
				// again.
				imageScrollTo(0, 0);
				startAnim = false;
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {}
		});
		mainLinear.setAnimation(pageMoveAnim);
		pageMoveAnim.startNow();
		
	}
	
	private void fadeInAnimation() {
		// Unlike the "out" effects, this leaves outAnim false, so MainImageView draws the new cut
		// while it fades in.
		startAnim = true;		
		Animation fadeInAnim = new AlphaAnimation(0f, 1f);
		fadeInAnim.setDuration(800);
		fadeInAnim.setAnimationListener(inAnimListener);
		mainImageView.setAnimation(fadeInAnim);
		fadeInAnim.startNow();
		
		// The view is already scrolled to the new cut when the fade begins.
		imageScrollTo(nowPointX, nowPointY);
	}
	
	private void fadeOutAnimation() {
		// outAnim makes MainImageView keep drawing the previous cut while it fades.
		// outAnimListener then switches to the new cut.
		outAnim = true;
		startAnim = true;
		Animation fadeOutAnim = new AlphaAnimation(1f, 0f);
		fadeOutAnim.setDuration(800);
		fadeOutAnim.setAnimationListener(outAnimListener);
		mainImageView.setAnimation(fadeOutAnim);
		fadeOutAnim.startNow();
	}
	
	private void zoomInAnimation(float x, float y) {
		// The new cut grows from 10% to full size about its own centre.
		startAnim = true;
		// The pivot is relative to the view itself, so x and y are fractions of the view size.
		Animation zoomInAnim = new ScaleAnimation(0.1f, 1f, 0.1f, 1f, Animation.RELATIVE_TO_SELF, x, Animation.RELATIVE_TO_SELF,  y);
		zoomInAnim.setDuration(800);
		zoomInAnim.setAnimationListener(inAnimListener);
		mainImageView.setAnimation(zoomInAnim);
		zoomInAnim.startNow();
		
		imageScrollTo(nowPointX, nowPointY);
	}
	
	private void zoomOutAnimation(float x, float y) {
		// The previous cut shrinks to 10% about its centre. After that outAnimListener shows the
		// new cut.
		outAnim = true;
		startAnim = true;
		Animation zoomOutAnim = new ScaleAnimation(1f, 0.1f, 1f, 0.1f, Animation.RELATIVE_TO_SELF, x, Animation.RELATIVE_TO_SELF,  y);
		zoomOutAnim.setDuration(800);
		zoomOutAnim.setAnimationListener(outAnimListener);
		mainImageView.setAnimation(zoomOutAnim);
		zoomOutAnim.startNow();
	}
	
	private void overlayAnimation() {
		startAnim = true;
		// The overlay view draws the previous cut on top while linear fades in below it.
		overlayImageView.setVisibility(View.VISIBLE);
		// imageScrollTo adds displayWidth, so this scrolls to the start of the image row and to
		// the top of the cut band.
		imageScrollTo(-displayWidth, 0);
		
		Animation fadeInAnim = new AlphaAnimation(0f, 1f);
		fadeInAnim.setDuration(800);
		linear.setAnimation(fadeInAnim);
		fadeInAnim.startNow();
		
		// As the overlay fades out, its start listener scrolls to the new cut, and its end
		// listener hides the overlay and runs the shake.
		Animation fadeOutAnim = new AlphaAnimation(1f, 0f);
		fadeOutAnim.setDuration(800);
		fadeOutAnim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				overlayImageView.setVisibility(View.INVISIBLE);
				vibratorAnim();
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {
				imageScrollToAnim(false, nowPointX, nowPointY);
			}
		});
		overlayImageView.setAnimation(fadeOutAnim);
		fadeOutAnim.startNow();
		
		// startAnim is cleared here straight away rather than when the fades end, so input is not
		// blocked during this effect.
		startAnim = false;
	}
	
	public void vibratorAnim(){
		// The shake runs only with animations on, in cut mode, with a non-zero strength and a cut
		// whose vibration value is the string "true".
		if(animFlag && boolCut && vibeAnimValue != 0 && arPageInfo[bitmapIndex].getVibration(cutIndex).equals("true")) {
			startAnim = true;
			Vibrator vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			// Strength 2 gives a 1000 ms vibration and a 1000 ms shake of 2*5 = 10 cycles.
			vibe.vibrate(vibeAnimValue * 500);
			Animation vibeAnim = AnimationUtils.loadAnimation(this, R.anim.shake);
			vibeAnim.setDuration(vibeAnimValue * 500);
			CycleInterpolator cycleInterpolator = new CycleInterpolator(vibeAnimValue * 5);
			vibeAnim.setInterpolator(cycleInterpolator);
			mainImageView.setAnimation(vibeAnim);
			vibeAnim.startNow();	
			vibeAnim.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					startAnim = false;
				}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationStart(Animation animation) {}
			});
		} else {
			// Effect listeners end by calling this method, so this branch is where their animation
			// lock is released when no shake follows.
			startAnim = false;
		}
	}
	
	private AnimationListener inAnimListener = new AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			vibratorAnim();
		}
		@Override
		public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationStart(Animation animation) {
			// The scroll is set again when the effect starts, so the cut is centred during the
			// animation.
			imageScrollTo(nowPointX, nowPointY);
		}
		
	};
	
	private AnimationListener outAnimListener = new AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			// After the old cut has gone, the row is rebuilt for cut mode, the view jumps to the
			// new cut and the optional shake follows.
			outAnim = false;
			mainLinear.removeAllViews();
			mainLinear.addView(leftImageView, new LinearLayout.LayoutParams(displayWidth, cutRealDisplayHeight));
			mainLinear.addView(mainImageView, new LinearLayout.LayoutParams(cutRealDisplayWidth, cutRealDisplayHeight));
			mainLinear.addView(rightImageView, new LinearLayout.LayoutParams(displayWidth, cutRealDisplayHeight));
			imageScrollToAnim(false, nowPointX, nowPointY);
			vibratorAnim();
		}
		@Override
		public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationStart(Animation animation) {}
	};
	
	private void pagePlaySound(){
		// One player for the default page sound, created on first use and restarted on each page
		// turn.
		if(pageMediaPlayer == null){
			pageMediaPlayer = MediaPlayer.create(this, R.raw.sound_default);
		}
		pageMediaPlayer.start();
	}
	
	private void cutPlaySound(){
		try{
			// The cut's sound path is opened as an asset. The player is reset before reuse, and
			// any failure is silently ignored.
			AssetFileDescriptor afd = getAssets().openFd(arPageInfo[bitmapIndex].getSoundPath(cutIndex));
			if(cutMediaPlayer == null)	cutMediaPlayer = new MediaPlayer();
			else						cutMediaPlayer.reset();
			cutMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			cutMediaPlayer.prepare();
			cutMediaPlayer.start();
		}catch(Exception e){}
	}
		
	/** Main Image View */
	private class MainImageView extends View {
		/**
		 * The size of the last bitmap drawn. The outgoing effects use it to redraw the previous
		 * cut after bitmapIndex has moved on.
		 */
		private int imageWidth = 0;
		private int imageHeight = 0;
		/**
		 * The edges of the shown cut in view pixels. They are kept so the outgoing effects can
		 * mask the previous cut the same way.
		 */
		private int mask_left = 0;
		private int mask_top = 0;
		private int mask_right = 0;
		private int mask_bottom = 0;
		
		/**
		 * The display size of the previous cut's page, used to draw it during an outgoing effect.
		 */
		private int preCutRealDisplayWidth = 0;
		private int preCutRealDisplayHeight = 0;
		
		
		public MainImageView(Context context) {
			super(context);
		}
		
		@Override
		public void onDraw(Canvas canvas) {
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			
			if(!initLoading) {
				// During a zoom-out or fade-out, the previous page is drawn at its old size and
				// everything outside the old cut is masked.
				if(!landscapeFlag && outAnim) {
					
					Rect mainImageRect = new Rect(0, 0, imageWidth, imageHeight);
					Rect displayImageRect = new Rect(0, 0, preCutRealDisplayWidth, preCutRealDisplayHeight);
					canvas.drawBitmap(arBitmapImage[preBitmapIndex], mainImageRect, displayImageRect, paint);
					
					if(boolCut) {
						paint.setColor(maskColor);
						
						if(mask_left > 0) {
							canvas.drawRect(0, 0, mask_left, preCutRealDisplayHeight, paint);
						}
						
						if(mask_top > 0) {
							canvas.drawRect(0, 0, preCutRealDisplayWidth, mask_top, paint);
						}
						
						// The right and bottom masks here start 2 px inside the stored edges, and
						// they use <= where the normal draw below uses <.
						if(mask_right <= preCutRealDisplayWidth) {
							canvas.drawRect(mask_right-2, 0, preCutRealDisplayWidth, preCutRealDisplayHeight, paint);		
						}
						
						if(mask_bottom <= preCutRealDisplayHeight) {
							canvas.drawRect(0, mask_bottom-2, preCutRealDisplayWidth, preCutRealDisplayHeight, paint);
						}
					}	
				}else {
					// Normal drawing: the size comes from the current bitmap each time, so it
					// follows page changes.
					imageWidth = arBitmapImage[bitmapIndex].getWidth();
					imageHeight = arBitmapImage[bitmapIndex].getHeight();
					if(boolCut) {
						Rect mainImageRect = new Rect(0, 0, imageWidth, imageHeight);
						Rect displayImageRect = new Rect(0, 0, cutRealDisplayWidth, cutRealDisplayHeight);
						canvas.drawBitmap(arBitmapImage[bitmapIndex], mainImageRect, displayImageRect, paint);
						
						paint.setColor(maskColor);
						
						/**인덱스 설정*/
						
						mask_left = arPageInfo[bitmapIndex].getCutInfo(cutIndex, 0) * cutRealDisplayWidth / imageWidth;
						if(mask_left > 0) {
							canvas.drawRect(0, 0, mask_left, cutRealDisplayHeight, paint);
						}
						
						mask_top = arPageInfo[bitmapIndex].getCutInfo(cutIndex, 1) * cutRealDisplayHeight / imageHeight;
						if(mask_top > 0) {
							canvas.drawRect(0, 0, cutRealDisplayWidth, mask_top, paint);
						}
						
						mask_right = arPageInfo[bitmapIndex].getCutInfo(cutIndex, 2) * cutRealDisplayWidth / imageWidth;
						if(mask_right < cutRealDisplayWidth) {
							canvas.drawRect(mask_right, 0, cutRealDisplayWidth, cutRealDisplayHeight, paint);
						}
						
						mask_bottom = arPageInfo[bitmapIndex].getCutInfo(cutIndex, 3) * cutRealDisplayHeight / imageHeight;
						if(mask_bottom < cutRealDisplayHeight) {
							canvas.drawRect(0, mask_bottom, cutRealDisplayWidth, cutRealDisplayHeight, paint);
						}
						
						// These values feed the next cut change, where the zoom-out and overlay
						// effects read them.
						preBitmapIndex = bitmapIndex;
						preCutIndex = cutIndex;
						preCutRealDisplayWidth = cutRealDisplayWidth;
						preCutRealDisplayHeight = cutRealDisplayHeight;
						
					} else {
						// The fitted page is centred, and a side larger than the screen starts at
						// 0. A 480x720 page on 480x800 is drawn at y 40.
						int x = (displayWidth - cutRealDisplayWidth) /2;
						int y = (displayHeight - cutRealDisplayHeight) /2;
						if(cutRealDisplayWidth > displayWidth) x = 0;
						if(cutRealDisplayHeight > displayHeight) y = 0;
						
						Rect mainImageRect = new Rect(0, 0, imageWidth, imageHeight);
						Rect displayImageRect = new Rect(x, y, cutRealDisplayWidth + x, cutRealDisplayHeight + y);
						canvas.drawBitmap(arBitmapImage[bitmapIndex], mainImageRect, displayImageRect, paint);
					}
				}
			} else {
				
				InputStream is = null;
				
				try {
					is = getAssets().open(coverImagePath);
					// Until loading ends, every redraw decodes the cover asset again and stretches
					// it over the whole display. loadHandler recycles the last decoded cover.
					coverBitmap = BitmapFactory.decodeStream(is);
					Rect mainImageRect = new Rect(0, 0, coverBitmap.getWidth(), coverBitmap.getHeight());
					Rect displayImageRect = new Rect(0, 0, displayWidth, displayHeight);
					canvas.drawBitmap(coverBitmap, mainImageRect, displayImageRect, paint);
				} catch(Exception e) {
					e.printStackTrace();
				} finally {
					try {
						is.close();
					} catch(Exception e) {}
				}
			}
		}
	}

	/** Overlay Image View */
	private class OverlayImageView extends ImageView {
		
		public OverlayImageView(Context context) {
			super(context);
		}
		
		@Override
		public void onDraw(Canvas canvas) {
			if(!initLoading) {
				if(overlayAnimFlag) {
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					
					// The previous cut alone is fitted to the screen by the same rule loadImage
					// uses for cuts. A 400x300 cut on a 480x800 portrait screen becomes 480x360.
					int cutImageWidth = overlayCut[2]-overlayCut[0];
					int cutImageHeight = overlayCut[3]-overlayCut[1];
					
					float cutWidthRate = (float) cutImageWidth / (float)displayWidth;
					float cutHeightRate = 0;
					
					if(landscape) {
						cutHeightRate = (float) cutImageHeight / (float)(displayHeight/2);
					} else {
						cutHeightRate = (float) cutImageHeight / (float)displayHeight;
					}
					
					int realWidth = 0;				
					int realHeight = 0;
					
					if(cutWidthRate >= cutHeightRate) {
						realWidth = displayWidth;
						realHeight = (int)(cutImageHeight / cutWidthRate);
					} else {
						realWidth = (int)(cutImageWidth / cutHeightRate);
						
						if(landscape) {
							realHeight = displayHeight/2;
						} else {
							realHeight = displayHeight;
						}
					}
					
					Rect mainImageRect = new Rect(overlayCut[0], overlayCut[1], overlayCut[2], overlayCut[3]);
					Rect displayImageRect = new Rect(0, 0, realWidth, realHeight);
					// The drawing is shifted past the left view and the upper mask to the new
					// cut's scroll position and centred on screen. For the 480x360 example, tranY
					// is nowPointY+400+220.
					int tranX = nowPointX + displayWidth + (displayWidth - realWidth) / 2;
					int tranY = 0;
					if(landscape) {
						tranY = nowPointY + displayHeight/2 + (displayHeight/2 - realHeight) / 2;
					} else {
						tranY = nowPointY + displayHeight/2 + (displayHeight-realHeight) /2;
					}
					canvas.translate(tranX, tranY);
					canvas.drawBitmap(arBitmapImage[overlayIndex], mainImageRect, displayImageRect, paint);
				}
			}
		}
	}
	
	private class BackLoadImage extends Thread {
		private int btIndex = 0;
		
		public BackLoadImage(int btIndex) {
			this.btIndex = btIndex;
			// Marked busy before the thread starts, so a slot still waiting to run counts too.
			arLoadImage[btIndex] = true;
		}
		
		@Override
		public void run() {
			// Runs on this worker thread. The busy flag is cleared even when decryption failed.
			decompImage(btIndex, arPageInfo[btIndex].getContentsFilePath());
			arLoadImage[btIndex] = false;
			
			// During the first load only the current slot and its neighbours, slots 2 to 4,
			// report. The outer slots finish silently.
			if(initLoading) {
				if(btIndex < bitmapIndex-1 || btIndex > bitmapIndex+1) {
				} else {
					callHandler();
				}
			}
		}
		
		private void callHandler() {
			int leftIndex = (bitmapIndex+6)%7;
			int rightIndex = (bitmapIndex+1)%7;
			
			// Posting to loadHandler moves decoding onto the UI thread, and it happens only after
			// the other two central slots are done as well.
			if(!arLoadImage[bitmapIndex] && !arLoadImage[leftIndex] && !arLoadImage[rightIndex]) {
				loadHandler.sendEmptyMessage(0);
			}	
		}
	}

	/** Right Image View */
	private class RightImageView extends View {
		
		public RightImageView(Context context) {
			super(context);
		}
		
		@Override
		public void onDraw(Canvas canvas) {
			if(!initLoading) {
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				// In cut mode the side views only show the stretched background colour.
				if(boolCut){
					Rect maskImageRect = new Rect(0, 0, maskImage.getWidth(), maskImage.getHeight());
					Rect displayImageRect = new Rect(0, 0, displayWidth, cutRealDisplayHeight);
					canvas.drawBitmap(maskImage, maskImageRect, displayImageRect, paint);
				}else {
					// In page mode the next page is stretched to a screen width at the fitted
					// height, so it appears beside the current page while dragging.
					int rightImageIndex = (bitmapIndex+1)%7;
					int x = (displayWidth - cutRealDisplayWidth) /2;
					int y = (displayHeight - cutRealDisplayHeight) /2;
					Rect rightImageRect = new Rect(0, 0, arBitmapImage[rightImageIndex].getWidth(), arBitmapImage[rightImageIndex].getHeight());
					Rect displayImageRect = new Rect(x, y, displayWidth + x, cutRealDisplayHeight + y);
					canvas.drawBitmap(arBitmapImage[rightImageIndex], rightImageRect, displayImageRect, paint);
				}
			}
		}
	}


	/** Left Image View */
	private class LeftImageView extends View {
		
		public LeftImageView(Context context) {
			super(context);
		}
		
		@Override
		public void onDraw(Canvas canvas) {
			if(!initLoading) {
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				// Same as RightImageView, but for the left side.
				if(boolCut){
					Rect maskImageRect = new Rect(0, 0, maskImage.getWidth(), maskImage.getHeight());
					Rect displayImageRect = new Rect(0, 0, displayWidth, cutRealDisplayHeight);
					canvas.drawBitmap(maskImage, maskImageRect, displayImageRect, paint);
				}else {
					// Slot (bitmapIndex+6)%7 holds the previous page.
					int leftImageIndex = (bitmapIndex+6)%7;					
					int x = (displayWidth - cutRealDisplayWidth) /2;
					int y = (displayHeight - cutRealDisplayHeight) /2;
					Rect leftImageRect = new Rect(0, 0, arBitmapImage[leftImageIndex].getWidth(), arBitmapImage[leftImageIndex].getHeight());
					Rect displayImageRect = new Rect(x, y, displayWidth + x, cutRealDisplayHeight + y);
					canvas.drawBitmap(arBitmapImage[leftImageIndex], leftImageRect, displayImageRect, paint);
				}
			}
		}
	}

	/** Extend GestureDetector */
	protected class EventHandler extends GestureDetector.SimpleOnGestureListener implements OnTouchListener{
		/**
		 * The activity itself; onSingleTapConfirmed casts it back to ComicViewer to open the menu.
		 */
		private Context context = null;
		/**
		 * Receives every event onTouch does not handle itself, and calls back onScroll, onFling
		 * and the tap methods below.
		 */
		private GestureDetector detector = new GestureDetector(this);
		
		/**
		 * The last finger position seen while panning a zoomed image.
		 */
		private float multiPointX = 0f; 
		private float multiPointY = 0f;
		/**
		 * Finger spacings from the previous and current pinch steps. Their ratio is the zoom step.
		 */
		private float oldMultiDistance = 0f;
		private float nowMultiDistance = 0f;
		
		private long lastDownTime = 300;
		
		/**
		 * Stops a second last-page dialog from opening while one is shown. Every way of closing it
		 * clears this flag.
		 */
		private boolean showDialog = false;
		
		/**
		 * Set once a one-finger drag has begun, so a second finger then does not start a pinch.
		 */
		private boolean move = false;
		private boolean multiMove = false;
		/**
		 * Set by a double-tap zoom so the following moves are ignored until the finger lifts.
		 */
		private boolean boolDoubleFlag = false;
		
		public EventHandler(Context context) {
			this.context = context;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Any touch pauses auto view until release.
					if(autoViewFlag) stopFlag = true;
					// While zoomed, a touch only records the pan anchor. Returning false keeps the
					// gesture detector out of it.
					if(multi) {
						multiPointX = event.getX();
						multiPointY = event.getY();
						
						if(multiCheck) {
							// Double-tap while zoomed is timed here. lastDownTime holds the previous
							// down time, and two downs within 300 ms halve the scale. Its start
							// value of 300 lies far in the past, so the first down never counts.
							long nowDownTime = System.currentTimeMillis();
							long time  = nowDownTime - lastDownTime;
							lastDownTime = nowDownTime;
							
							if(time < 300) {
								boolDoubleFlag = true;
								multiScale = 0.5f;
								loadImage(false);
								multi = multiCheck;
							}
						}
						
						return false;
					}
					// A touch that is not zoomed goes on to the gesture detector at the end of
					// onTouch.
					break;
				case MotionEvent.ACTION_UP:
					if(autoViewFlag) stopFlag = false;
					move = false;
					boolDoubleFlag = false;
					
					// The zoom stays active after release only if loadImage left the image zoomed.
					if(multi) {
						multiMove = false;
						multi = multiCheck;
						return false;
					} else {						
						// In portrait page mode, the drag collected by onScroll decides on release
						// whether the page turns.
						if(!boolCut && !landscape) {
							// Drags of at least 10% of the width turn the page on release, e.g. 48
							// px on a 480 px screen. The synthetic velocity -SENSITIVITY-nowPointX
							// is below -SENSITIVITY (-500) for a positive drag.
							if(displayWidth + Math.abs(nowPointX) >= (float)displayWidth * 1.1f && 
									((imageIndex != firstIndex && nowPointX < 0) || (imageIndex != lastIndex && nowPointX > 0))) {
								int direction = 0;
								if(nowPointX > 0)		direction = 1;
								else if(nowPointX < 0)	direction = -1;
								
								// bitmapIndex+direction may be -1 or 7, and isLoading wraps it. If
								// the target is still decrypting, the page springs back.
								if(isLoading(bitmapIndex+direction)) {
									nowPointX = 0;
									imageSmoothScrollTo(nowPointX, 0);
									return true;
								}else {
									if(nowPointX > 0)	onFling(event, event, (-Constants.SENSITIVITY - nowPointX), 0);
									else				onFling(event, event, (Constants.SENSITIVITY - nowPointX), 0);
									return true;
								}
							}else {
								// A long drag at either end does not turn. Dragging back at the
								// first page shows a toast, and dragging forward at the last page
								// opens the end dialog.
								if(displayWidth + Math.abs(nowPointX) >= (float)displayWidth * 1.1f) {
									if(nowPointX < 0) 		Util.centerShowToast(context, R.string.first_page, Toast.LENGTH_SHORT);
									else if(nowPointX > 0) 	lastPage();
								}	
							}
							// Any shorter drag springs back to the page origin.
							if(nowPointX != 0) {
								nowPointX = 0;
								imageSmoothScrollTo(nowPointX, 0);
							}	
						}	
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// Ignores moves after a double tap until the finger lifts.
					if(boolDoubleFlag) return true;	
					
					if(multi) {
																		
						if(multiMove) {
							float nowX = event.getX(0) - event.getX(1);
							float nowY = event.getY(0) - event.getY(1);
							// The first step keeps the spacing from ACTION_POINTER_2_DOWN, because
							// nowMultiDistance starts at 0. Spacing going from 200 to 220 px gives
							// a step of 1.1.
							if(nowMultiDistance != 0) oldMultiDistance = nowMultiDistance;
							
							nowMultiDistance = FloatMath.sqrt((nowX*nowX) + (nowY*nowY));							
							multiScale = nowMultiDistance / oldMultiDistance;
							
							loadImage(false);
							return false;
						} else {
							// A pan step is kept only when it stays inside maxMultiPoint, and then
							// the anchor moves to the finger. An out-of-range step is undone and
							// the anchor stays put.
							move = true;
							nowPointX += (int)(multiPointX - event.getX());
							if(nowPointX >= maxMultiPoint[0] && nowPointX <= maxMultiPoint[2]) {
								multiPointX -= (int)(multiPointX - event.getX());
							} else {
								nowPointX -= (int)(multiPointX - event.getX());
							}
							
							nowPointY += (int)(multiPointY - event.getY());
							if(nowPointY >= maxMultiPoint[1] && nowPointY <= maxMultiPoint[3]) {
								multiPointY -= (int)(multiPointY - event.getY());
							} else {
								nowPointY -= (int)(multiPointY - event.getY());
							}
							imageSmoothScrollTo(nowPointX, nowPointY);
							
							return false;
						}
					} else {						
						// Without zoom, drags go to the gesture detector. Returning here means the
						// call at the end of onTouch is not reached.
						move = true;
						return detector.onTouchEvent(event);
					}
				// ACTION_POINTER_2_DOWN is a second finger going down, and ACTION_POINTER_2_UP it
				// going up. Zoom starts only if no one-finger drag has begun, auto view is off and
				// maxScaleRate is above 1.
				case MotionEvent.ACTION_POINTER_2_DOWN:
					if(!move && !autoViewFlag && maxScaleRate > 1) {
						// The first pinch in page mode scrolls to the origin before zooming.
						if(!boolCut && !multiCheck) imageSmoothScrollTo(0, 0);

						multi = true;
						multiMove = true;
						multiCheck = true;
						float oldX = event.getX(0) - event.getX(1);
						float oldY = event.getY(0) - event.getY(1);
						
						// Starting spacing between the two fingers.
						oldMultiDistance = FloatMath.sqrt((oldX*oldX) + (oldY*oldY));
						nowMultiDistance = 0;
					}
					return false;			
				case MotionEvent.ACTION_POINTER_2_UP:
					// Lifting the second finger changes nothing here. The zoom ends on ACTION_UP.
					return false;
			}
			return detector.onTouchEvent(event);
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// A double tap doubles the size from the last zoom state, clamped by maxScaleRate in
			// loadImage. A fitted width of 480 becomes 960.
			if(!multiCheck && !autoViewFlag && maxScaleRate > 1) {
				boolDoubleFlag = true;
				multiScale = 2;
				multi = true;
				multiCheck = true;
				loadImage(false);
			}
			return false;
		}
		
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return super.onDoubleTapEvent(e);
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true makes the detector keep tracking the gesture, so later scrolls and
			// flings are reported.
			return true;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {	
			
			// Landscape page mode reads vertical velocity, because pages there scroll up and down.
			if(landscape && !boolCut) {
				nowDistanceX = velocityY;
			} else {
				nowDistanceX = velocityX;
			}
			
			// GestureDetector passes velocities here, in pixels per second. Anything slower than
			// SENSITIVITY (500) either way is ignored, as is any fling during an animation. A positive velocity
			// is a swipe to the right and goes back.
			if(!startAnim && !( (nowDistanceX >= 0) && (nowDistanceX < Constants.SENSITIVITY) ) && !((nowDistanceX <= 0 && nowDistanceX > -Constants.SENSITIVITY))) {
				
				// The drag offset is saved for the slide start, and the target position resets to
				// the page origin.
				prePointX = nowPointX;
				nowPointX = 0;
				boolean boolLoad = true;
				
				// In cut mode, going back from cut 0 lands on the last cut of the previous page,
				// and going forward from the last cut lands on cut 0 of the next page. Moving
				// within a page skips the window shift.
				if(boolCut) {
					if(nowDistanceX > 0) { 		// left
						if(cutIndex == 0) {
						
							if(imageIndex == firstIndex) {
								Util.centerShowToast(context, R.string.first_page, Toast.LENGTH_SHORT);
								return true;
							} else if(isLoading(bitmapIndex-1)) {
								imageSmoothScrollTo(prePointX, nowPointY);
								return true;
							}else {
								imageIndex--;
								bitmapIndex = (bitmapIndex+6)%7;
								// The previous page's cut count is known, since setBitmapImage
								// filled its PageInfo when the slot was loaded.
								cutIndex = arPageInfo[bitmapIndex].getCutLength()-1;
							}
						} else {
							cutIndex--;
							boolLoad = false;
						}
					} else if(nowDistanceX < 0) { 	// right
						if(cutIndex == arPageInfo[bitmapIndex].getCutLength()-1) {
							if(imageIndex == lastIndex) {
								lastPage();
								return true;
							} else if(isLoading(bitmapIndex+1)) {
								imageSmoothScrollTo(prePointX, nowPointY);
								return true;
							}else {
								imageIndex++;
								bitmapIndex = (bitmapIndex+1)%7;
								cutIndex = 0;
							}
						} else {
							cutIndex++;
							boolLoad = false;
						}
					}
				}else {
					// Page mode: at either end the view springs back instead of turning. A
					// neighbour still decrypting returns it to the drag position.
					if(nowDistanceX > 0) { 		// left
						if(imageIndex == firstIndex) {
							imageSmoothScrollTo(0, 0);
							Util.centerShowToast(context, R.string.first_page, Toast.LENGTH_SHORT);
							return true;
						}else if(isLoading(bitmapIndex-1)) {
							imageSmoothScrollTo(prePointX, nowPointY);
							return true;
						}else {
							imageIndex--;
							bitmapIndex = (bitmapIndex+6)%7;
						} 	 
					} else if(nowDistanceX < 0) { 	// right
						if(imageIndex == lastIndex) {
							imageSmoothScrollTo(0, 0);
							lastPage();
							return true;
						}else if(isLoading(bitmapIndex+1)) {
							imageSmoothScrollTo(prePointX, nowPointY);
							return true;
						}else {
							imageIndex++;
							bitmapIndex = (bitmapIndex+1)%7;
						}
					}
				}
				// boolLoad is false only for a move within one page, where the window of pages
				// stays the same.
				loadImage(boolLoad);
			} 	
			return true;
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Ignored while an animation holds startAnim.
			if(startAnim) {
				return true;
			} else {				
				boolean onScroll = true;
				// Zoom pan through the detector adds distanceX to x and nowPointY to itself.
				if(multi) {
					nowPointX += distanceX;
					nowPointY += nowPointY;
					imageSmoothScrollTo(nowPointX, nowPointY);
					onScroll = false;
				} else {
					// Landscape page mode scrolls vertically and keeps nowPointY within one screen
					// height, in [0, displayHeight/2). A step that would leave that range is
					// undone.
					if(landscape) {
						if(!boolCut) {
							nowPointY += (int)distanceY;
							if(nowPointY >= 0 && nowPointY < displayHeight/2) {
								imageSmoothScrollTo(0, nowPointY);
							} else {
								nowPointY -= (int)distanceY;
							}
						}
					} else {
						// distanceX is positive when the finger moves left. nowPointX therefore
						// grows for a forward drag, which ACTION_UP reads as a turn to the next
						// page.
						if(!boolCut) {
							nowPointX += distanceX;
							imageSmoothScrollTo(nowPointX, 0);
						}
					}	
				}
				return onScroll;
			}
		}
		
		@Override
		public void onShowPress(MotionEvent e) {
			super.onShowPress(e);
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Taps in the left third go back and in the right third go forward, through synthetic
			// flings that always pass the SENSITIVITY threshold. The middle third, and any tap in
			// landscape page mode, opens the menu.
			if(!(landscape && !(landscape && boolCut)) && (e.getX() <= displayWidth / 3)) {
				onFling(e, e, e.getX() + Constants.SENSITIVITY, 0);
			} else if(!(landscape && !(landscape && boolCut)) && (e.getX() >= displayWidth * 2/3)) {
				onFling(e, e, e.getX() - displayWidth - Constants.SENSITIVITY, 0);
			} else {
				((ComicViewer)context).openOptionsMenu();
			}
			
			return true;
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Consumes the tap-up, so taps are reported through onSingleTapConfirmed.
			return true;
		}
		
		private void lastPage() {
			// A list dialog shown at the end. Item 0 opens the continue screen and item 1 the
			// other-contents screen, and both finish this activity.
			if(!showDialog){
				showDialog = true;
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
				alertDialog.setTitle(getResources().getString(R.string.last_page_title));
				alertDialog.setAdapter(new LastPageAdapter(
						context, 
						R.layout.comic_lastpage,
						getResources().getStringArray(R.array.last_page)
						), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
									case 0: // contents Continue
										startActivity(new Intent(context, ContentsContinue.class)
														.putExtra("comicId", comicId)
														.putExtra("contentId", contentId)
														.putExtra("contentLocale", contentLocale));
										showDialog = false;
										finish();
										break;
									case 1: // other contents list view
										startActivity(new Intent(context, OtherContents.class)
															.putExtra("contentId", contentId));
										showDialog = false;
										finish();
										break;
									default:
										break;
								}
							}
						});
				alertDialog.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showDialog = false;
					}
				});
				alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showDialog = false;
					}
				});
				alertDialog.show();
			}
		}
	}
	
	private Handler bookmarkHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case 0:
					// Sent 800 ms after the badge appears.
					if(bookmarkPopupImage.isShowing()) bookmarkPopupImage.dismiss();
					break;				
			}
		}
	};
	
	/** 이미지 로딩 */
	private Handler loadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case 0:
					// Reached only while initLoading is true, when bitmapIndex is 3, so
					// bitmapIndex-1 and +1 need no wrapping. Neighbours are skipped at the ends
					// because initLoadImage put the empty mask there. A message sent before a
					// neighbour's thread started, or a second one, finds a slot busy or the
					// first load done, and is dropped.
					if(!initLoading || arLoadImage[bitmapIndex-1] || arLoadImage[bitmapIndex] || arLoadImage[bitmapIndex+1]) break;
					loadImageFile(bitmapIndex);		// current 이미지 디코딩 처리 
					
					if(imageIndex != firstIndex) loadImageFile(bitmapIndex-1);	// previous 이미지 디코딩 처리
					
					if(imageIndex != lastIndex)  loadImageFile(bitmapIndex+1); // next 이미지 디코딩 처리
					
					// viewFlag makes the first display a plain scroll without a page slide.
					viewFlag = true;
					loadImage(false);	// 전체 이미지 디코딩 완료 후 

					// Starts the auto-view chain. It reposts itself only while auto view is on
					// with a non-zero interval.
					autoViewHandler.sendEmptyMessageDelayed(0, autoViewValue * 1000);
					
					// Cleared only here, so the views stop drawing the cover once the pages are
					// decoded.
					if(pDialog.isShowing()) {
						initLoading = false;
						pDialog.dismiss();
						if(coverBitmap != null && !coverBitmap.isRecycled()) coverBitmap.recycle();
					}
					break;				
			}
		}
	};
	
	/** 자동뷰 설정 */
	private Handler autoViewHandler = new Handler() {
		// In landscape page mode each page takes two ticks. The first scrolls to the lower half,
		// and the second turns the page.
		private boolean showLowerHalf = true;
		@Override
		public void handleMessage(Message msg) {
			// When auto view is off or the interval is 0, nothing is reposted and the chain ends.
			if(autoViewFlag && autoViewValue != 0) {
				// A paused or busy tick does nothing but still reposts, so auto view resumes on
				// its own.
				if(!startAnim && !stopFlag) {
					nowDistanceX = 0;
					prePointX = nowPointX;
					
					if(boolCut) {
						if(cutIndex == arPageInfo[bitmapIndex].getCutLength()-1) {
							if(imageIndex == lastIndex) {
								autoViewFlag = false;
								return;
							} else if(isLoading(bitmapIndex+1)) {
								// 다음 이미지가 로딩 중이면 이번 주기는 넘어감
							}else {
								imageIndex++;
								bitmapIndex = (bitmapIndex+1)%7;
								cutIndex = 0;
								loadImage(true);
							}
						} else {
							cutIndex++;
							loadImage(false);
						}
						
					} else if(landscape && showLowerHalf) {
						// After the lower half, the next tick turns the page, and showLowerHalf is
						// set again for the new page.
						showLowerHalf = false;
						imageSmoothScrollTo(0, displayHeight/2);
					} else {
						if(imageIndex == lastIndex) {
							autoViewFlag = false;
							return;
						} else if(isLoading(bitmapIndex+1)) {
							// skip
						}else {						
							imageIndex++;
							bitmapIndex = (bitmapIndex+1)%7;
							loadImage(true);	
							if(landscape) showLowerHalf = true;
						}
					}
				}
				// Every active tick schedules the next one, autoViewValue seconds later.
				autoViewHandler.sendEmptyMessageDelayed(0, autoViewValue * 1000);	
			}
		}
	};
}
