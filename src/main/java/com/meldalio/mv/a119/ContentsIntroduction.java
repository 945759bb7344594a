/*
 * Shows the detail screen for one content item: cover image, author, genre, publisher, publish
 * date, average rating, synopsis, and then either a rating panel or a buy and preview panel.
 * onCreate picks one of two data paths from the "buy" intent extra. Content that is not bought is
 * read from local database tables through ContentsInfoData, after a server refresh when a
 * connection exists. Bought content is parsed from asset files, and its stored rating row is
 * merged in. Fields set in onCreate are later read by the context menu handlers, the login dialog
 * and the rating click listener. Rating needs a login that is less than one day old; otherwise a
 * login dialog opens, and it links to the join and password reset dialogs.
 */
package com.meldalio.mv.a119;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * 콘텐츠 상세정보 화면 처리
 */
public class ContentsIntroduction extends Activity {

    /**
     * Created in onCreate and shared by the refresh, image, sign in, sign up, sign off, id check
     * and password reset calls, so every handler below relies on onCreate having run first.
     */
    private CMSInterface cmsInterface = null;

    /**
     * Set only on the bought path. The view menu item that reads it is only added when buyFlag is
     * true, so that handler finds it filled.
     */
    private HashMap<String, String> contentInfo = null; // 콘텐츠 정보
    /**
     * Filled from the first query row or from main/content.xml. The code reads keys such as
     * storyAuthor, genre, publishDate, ratingCount, rating, price and imageThumb from it. If it
     * stays null, onCreate shows an error toast and finishes before building the rest of the
     * screen.
     */
    private HashMap<String, String> contentIntro = null; // 콘텐츠 상세정보
    /**
     * Stays null when contentIntro is null, because it is only looked up and registered in the
     * success branch of onCreate.
     */
    private TextView contextMenu = null; // context 메뉴

    /**
     * Taken as passed in the intent and forwarded to the viewers, not read from contentIntro.
     */
    private String contentNm = ""; // 콘텐츠명
    /**
     * Falls back to the device's current locale code when the caller passes no "contentLocale"
     * extra.
     */
    private int contentLocale = 0; // 콘텐츠 지역코드

    /**
     * Chooses both the data source in onCreate and which panel is added: the rating panel when
     * true, the buy and preview panel when false.
     */
    private boolean buyFlag = false; // 구매 여부(true : 구매, false : 미구매)
    /**
     * When true, the context menu gains the continue and other-episode items, independent of
     * buyFlag.
     */
    private boolean menuFlag = false; // 이어보기 메뉴 표시(true : 표시, false : 미표시)

    /* login dialog */
    private boolean loginFlag = false; // 로그인 성공여부

    /* 코믹정보 */
    private String comicId = ""; // 코믹 아이디

    /* 콘텐츠 정보 */
    private String contentId = ""; // 콘텐츠 아이디
    /**
     * Set in onCreate to "0" when the detail map has no count or an empty one. It is forwarded
     * unchanged to RatingViewer.
     */
    private String ratingCount = ""; // 별점을 남긴 평가자 수
    /**
     * Keeps 0 unless the detail map holds a non-empty rating. It is shown on the rating bar and
     * forwarded to RatingViewer.
     */
    private float floatRating = 0; // 별점

    /* join dialog */
    private String joinId = ""; // 회원가입시 입력한 아이디
    /**
     * These join fields outlive each join dialog instance, so a reopened dialog is refilled with
     * what passed validation. A field that failed validation is cleared to "" before the dialog is
     * rebuilt.
     */
    private String joinPasswd = ""; // 회원가입시 입력한 비밀번호
    private String joinEmail = ""; // 회원가입시 입력한 이메일

    /* 전역 상수 */
    private static final int CONTENTS_VIEW_MENU = 0; // 콘텐츠 보기 메뉴
    private static final int CONTENTS_CONTINUE_MENU = 1; // 콘텐츠 이어보기 메뉴
    private static final int OTHER_CONTENTS_MENU = 2; // 다른 회차 선택 메뉴

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contents_introduction);

        contentNm = getIntent().getStringExtra("contentNm");
        // The second argument is evaluated on every call, so the device locale is computed even
        // when the extra exists.
        contentLocale = getIntent().getIntExtra("contentLocale", Util.localeCode(this)); // 다운받을 당시지역 코드
        buyFlag = getIntent().getBooleanExtra("buy", false);
        menuFlag = getIntent().getBooleanExtra("menu", false);

        // Must exist before either data path runs, since both paths call it for refresh or image
        // work.
        cmsInterface = new CMSInterface(ContentsIntroduction.this);
        Bitmap cover = null;
        InputStream is = null;

        /* DB정보 조회 */
        if (!buyFlag) {
            // The device locale, not contentLocale, filters the query and the image lookup on this
            // path.
            int locale = Util.localeCode(this);
            comicId = getIntent().getStringExtra("comicId");
            contentId = getIntent().getStringExtra("contentId");

            /* 서버 연결, DB테이블 갱신 */
            if (Util.isConnect(this)) {
                // Runs before the local query so that, when connected, the query reads the
                // refreshed rows. Without a connection, whatever is already stored is used.
                cmsInterface.getComic(locale, comicId, 0);
            }

            /* 콘텐츠 정보 조회(코믹정보, 콘텐츠정보, 이미지정보 등) */
            ContentsInfoData contentsInfoData = new ContentsInfoData(ContentsIntroduction.this);
            // Eleven names, in the same order as the eleven columns in the select list below.
            String[] columns = new String[] {
                    "genre", // 장르
                    "storyAuthor", // 작가명
                    "unitNo", // 회차
                    "publishDate", // 발행일자
                    "price", // 가격
                    "contentNm", // 콘텐츠명
                    "synopsis", // 시놉시스
                    "publisher", // 퍼블리셔
                    "packageNm", // 패키지명
                    "ratingCount", // 별점을 준 사용자 수
                    "rating" // 별점
                    };

            // The query joins contents rows to comic rows on language and comic id, then filters
            // by the device locale, content id and comic id. The ids go through
            // DatabaseUtils.sqlEscapeString, which wraps them in single quotes and doubles any
            // embedded quote. Because of String.valueOf, a missing id extra becomes the text
            // 'null'.
            StringBuffer sqlQuery = new StringBuffer();
            sqlQuery.append("select comic.genre as genre"); // 장르
            sqlQuery.append("     , comic.story_author_name as story_author_name"); // 작가명
            sqlQuery.append("     , content.unit_no as unit_no"); // 회차
            sqlQuery.append("     , content.publish_date as publish_date"); // 발행일자
            sqlQuery.append("     , content.price as price"); // 가격
            sqlQuery.append("     , content.content_nm as content_nm"); // 콘텐츠명
            sqlQuery.append("     , content.synopsis as synopsis"); // 시놉시스
            sqlQuery.append("     , content.publisher as publisher"); // 퍼블리셔
            sqlQuery.append("     , content.package_nm as package_nm"); // 패키지명
            sqlQuery.append("     , content.rating_count as rating_count"); // 별점을 준 사용자 수
            sqlQuery.append("     , content.rating as rating"); // 별점
            sqlQuery.append("  from contents_info_table content");
            sqlQuery.append("  left join comic_info_table comic");
            // The comic columns are compared in the where clause, so only content rows with a
            // matching comic row in the same language are returned.
            sqlQuery.append(" where content.language = comic.language");
            sqlQuery.append("   and content.comic_id = comic.comic_id");
            sqlQuery.append("   and content.language = '" + locale + "'");
            sqlQuery.append("   and content.content_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(contentId)));
            sqlQuery.append("   and content.comic_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(comicId)));
            ArrayList<HashMap<String, String>> listData = contentsInfoData.readableQuery(sqlQuery.toString(), columns, null);

            // Only the first row is used. A null or empty result leaves contentIntro null, which
            // makes onCreate finish with the error toast.
            if (listData != null && !listData.isEmpty()) {
                // 콘텐츠 상세정보를 모두 담아낸다.
                contentIntro = listData.get(0);

                // 커버이미지 정보 조회
                String[] coverColumns = new String[] {
                        "image_url",
                        "image_cnt" // 이미지 인덱스
                        };
                // Selects rows of image type '1'. The same "1" is passed to getImage below, so the
                // two must stay in step.
                String selection = "language=? and comic_id=? and content_id=? and image_type='1'";
                String[] selectionArgs = { String.valueOf(locale), comicId, contentId };
                ArrayList<HashMap<String, String>> imageData = contentsInfoData.select("image_info_table", coverColumns, selection, selectionArgs, null,
                        null, null);

                // Only the first image row's index and url are used. With no rows, cover stays
                // null and the image view gets the default size.
                if (!imageData.isEmpty()) {
                    String imageCnt = imageData.get(0).get("image_cnt"); // 이미지 인덱스
                    String imageUrl = imageData.get(0).get("image_url"); // 이미지 url

                    // Whatever getImage returns becomes the bitmap that drives the height
                    // calculation below.
                    cover = cmsInterface.getImage(String.valueOf(locale), comicId, contentId, "1", imageCnt, imageUrl);
                }
            }
        } else {

            // 콘텐츠 정보
            contentInfo = new ContentsParser(ContentsIntroduction.this, "content.info").contentInfo();

            // 코믹 아이디
            comicId = contentInfo.get("comicId");

            // 콘텐츠 아이디
            contentId = contentInfo.get("contentId");

            // 콘텐츠 상세 정보
            contentIntro = new ContentsParser(ContentsIntroduction.this, "main/content.xml").contentIntro();

            /* 커버 이미지 */
            try {
                is = getAssets().open("main/" + contentIntro.get("imageThumb"));
                // Any failure opening or decoding the asset is only logged, cover stays null, and
                // the screen continues with the default image size.
                cover = BitmapFactory.decodeStream(is);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Closing happens in finally so the asset stream is released whether or not
                    // decoding succeeded; a close failure is only logged.
                    is.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // 서버 연결, DB테이블 갱신
            if (Util.isConnect(this)) {
                // Runs before the rating table is read below, so that, when connected, the rating
                // values read afterwards come from the refreshed table.
                cmsInterface.getContentRating(contentId);
            }

            // 별점 정보(평가자 수, 평점)를 조회해옴.
            ContentsInfoData contentsInfoData = new ContentsInfoData(ContentsIntroduction.this);
            String[] columns = new String[] {
                    "rating_count", "rating"
            };
            // The rating rows are looked up by content id alone, with no language filter, unlike
            // the query on the other path.
            String selection = "content_id=?";
            String[] selectionArgs = new String[] { contentId };
            ArrayList<HashMap<String, String>> ratingDataList = contentsInfoData.select("content_rating_info_table", columns, selection, selectionArgs,
                    null, null, null);

            // DB에 별점 정보가 있으면 상세정보에 반영한다.
            if (ratingDataList != null && !ratingDataList.isEmpty()) {

                // Only the first rating row is used.
                HashMap<String, String> ratingData = ratingDataList.get(0);

                // These values replace ratingCount and rating that came from content.xml, so the
                // database wins whenever a row exists.
                contentIntro.put("ratingCount", ratingData.get("rating_count")); // 별점을 준 사용자 수
                contentIntro.put("rating", ratingData.get("rating")); // 별점
            }

        }

        // The image is one third of the display width. Without a cover, its height is one third of
        // the display height. With a cover, the height is scaled to keep the aspect ratio, using
        // integer division. Example: a 720 px display gives width 240; a 300×450 cover gives
        // height 450*240/300 = 360.
        int width = getWindowManager().getDefaultDisplay().getWidth() / 3;
        int height = getWindowManager().getDefaultDisplay().getHeight() / 3;
        if (cover != null) {
            height = (cover.getHeight() * width) / cover.getWidth();
        }

        /* 커버 이미지 */
        ImageView contentsImage = (ImageView) findViewById(R.id.contents_image);
        // The params are set before the bitmap, so the view is sized even when cover is null and
        // no image is shown.
        contentsImage.setLayoutParams(new LayoutParams(width, height));
        contentsImage.setImageBitmap(cover);

        /* 콘텐츠 상세정보 설정 */
        if (contentIntro == null) {
            // Finishing here skips all the view setup and menu registration below, leaving
            // contextMenu null.
            Util.showToast(this, R.string.error_code_9006, Toast.LENGTH_SHORT);
            finish();
        } else {
            /* 작가명 */
            TextView author = (TextView) findViewById(R.id.author);
            // Missing values leave the layout's own text in place instead of showing " : null".
            if (contentIntro.get("storyAuthor") != null) {
                author.setText(" : " + contentIntro.get("storyAuthor"));
            }

            /* 장르 */
            TextView genre = (TextView) findViewById(R.id.genre);
            String strGenre = "";
            if (contentIntro.get("genre") != null) {
                // Codes 1 to 4 map to the romance, drama, comedy and webtoons strings. Any other
                // code leaves strGenre empty, so the label reads just " : ".
                switch (Util.toInt(contentIntro.get("genre"))) {
                    case 1:
                        strGenre = getResources().getString(R.string.contents_info_romance);
                        break;
                    case 2:
                        strGenre = getResources().getString(R.string.contents_info_drama);
                        break;
                    case 3:
                        strGenre = getResources().getString(R.string.contents_info_comedy);
                        break;
                    case 4:
                        strGenre = getResources().getString(R.string.contents_info_webtoons);
                        break;
                }
                genre.setText(" : " + strGenre);
            }

            /* 퍼블리셔 */
            TextView publisher = (TextView) findViewById(R.id.publisher);
            if (contentIntro.get("publisher") != null) {
                publisher.setText(" : " + contentIntro.get("publisher"));
            }

            /* 출판일자 */
            TextView publicationDate = (TextView) findViewById(R.id.publication_date);
            // A null or empty date shows " : ". Otherwise the string must have at least eight
            // characters, read as four-two-two digits.
            String publishDate = contentIntro.get("publishDate");
            if (publishDate == null || publishDate.equals("")) {
                publicationDate.setText(" : ");
            } else {
                // Example: "20120315" becomes " : 2012.03.15". A value shorter than eight
                // characters makes substring throw.
                publicationDate
                        .setText(" : " + publishDate.substring(0, 4) + "." + publishDate.substring(4, 6) + "." + publishDate.substring(6, 8));
            }

            /* 평점 */
            // 평점 타이틀
            TextView ratingAverageTitle = (TextView) findViewById(R.id.rating_average_title);
            // The title and the count text are separate views, so the count can change without
            // touching the title.
            ratingAverageTitle.setText(getResources().getString(R.string.contents_info_rating_average) + " : ");

            // 평점을 준 인원수
            TextView ratingAverageText = (TextView) findViewById(R.id.rating_average_text);
            // An absent or empty count shows as "0". For a count of 12, the text reads " (12 "
            // followed by the person label and ")".
            if (contentIntro.get("ratingCount") == null || contentIntro.get("ratingCount").equals("")) {
                ratingCount = "0";
            } else {
                ratingCount = contentIntro.get("ratingCount");
            }
            ratingAverageText.setText(" (" + ratingCount + " " + getResources().getString(R.string.contents_info_rating_person) + ")");

            // 별점
            RatingBar rating = (RatingBar) findViewById(R.id.rating_average);
            // An empty rating keeps floatRating at 0, so the bar shows no stars.
            if (contentIntro.get("rating") != null && !contentIntro.get("rating").equals("")) {
                floatRating = Util.toFloat(contentIntro.get("rating"));
            }
            rating.setRating(floatRating);

            /* 줄거리, 시놉시스 */
            LayoutInflater storyInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is inflated without a parent and attached below with fill-parent params.
            // Because of this, its root layout params from the XML are not applied at inflate
            // time.
            LinearLayout storyLinear = (LinearLayout) storyInflater.inflate(R.layout.contents_intro_story, null);

            // 타이틀
            TextView titleStory = (TextView) storyLinear.findViewById(R.id.title_story);
            if (contentIntro.get("contentNm") != null) {
                titleStory.setText(contentIntro.get("contentNm") + " " + getResources().getString(R.string.contents_info_story));
            }

            // 시놉시스
            TextView contentsStory = (TextView) storyLinear.findViewById(R.id.contents_story);
            if (contentIntro.get("synopsis") != null) {
                contentsStory.setText(contentIntro.get("synopsis"));
            }

            LinearLayout storyLayout = (LinearLayout) findViewById(R.id.intro_story);
            // The story block is added into the intro_story container only after its title and
            // synopsis are filled.
            storyLayout.addView(storyLinear, new LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

            /* 평점 또는 구매버튼 */
            if (buyFlag) { // 구매된 콘텐츠

                // Only one of the two panels is ever inflated, so rating_linear and buy_linear
                // never hold content at the same time.
                LayoutInflater ratingInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout ratingLinear = (LinearLayout) ratingInflater.inflate(R.layout.contents_intro_rating, null);

                // 평점 등록화면 연결
                ratingLinear.findViewById(R.id.rating_layout).setOnClickListener(ratingClickListener);
                // The whole rating row and its button share one listener, so either one starts the
                // same login check.
                ratingLinear.findViewById(R.id.rating_set).setOnClickListener(ratingClickListener);

                LinearLayout ratingLayout = (LinearLayout) findViewById(R.id.rating_linear);
                ratingLayout.addView(ratingLinear,
                        new LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            } else { // 구매되지 않은 콘텐츠

                LayoutInflater buyInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout buyLinear = (LinearLayout) buyInflater.inflate(R.layout.contents_intro_buy, null);

                // 버튼에 가격정보 부착
                Button buyBtn = (Button) buyLinear.findViewById(R.id.buy);
                // An exact "0.00" becomes "Free"; any other text gets a "$" prefix. For example,
                // "1.99" makes the button read the buy label followed by "($1.99)".
                String price = contentIntro.get("price");
                if (price.equals("0.00")) {
                    price = "Free";
                } else {
                    price = "$" + price;
                }
                buyBtn.setText(getResources().getString(R.string.contents_info_buy) + "(" + price + ")");
                buyBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 패키지명으로 스토어 바로가기
                        Util.contentDetail(ContentsIntroduction.this, contentIntro.get("packageNm"));
                    }
                });

                // preview 클릭 이벤트
                buyLinear.findViewById(R.id.preview).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The preview sends comicId and contentId from the intent extras, and the
                        // name from contentIntro rather than the contentNm field.
                        Intent intent = new Intent(ContentsIntroduction.this, PreviewViewer.class);
                        intent.putExtra("contentNm", contentIntro.get("contentNm"));
                        intent.putExtra("comicId", comicId);
                        intent.putExtra("contentId", contentId);
                        startActivity(intent);
                    }
                });

                LinearLayout buyLayout = (LinearLayout) findViewById(R.id.buy_linear);
                buyLayout.addView(buyLinear, new LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            }

            /* 콘텐츠 메뉴 */
            contextMenu = (TextView) findViewById(R.id.context_menu);
            // Registering lets openContextMenu in onKeyDown show the menu built by
            // onCreateContextMenu.
            registerForContextMenu(contextMenu); // ContextMenu init 등록
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks the back and menu keys as consumed. Other keys keep the platform's
        // default result.
        boolean result = true;

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            finish();

            break;
        case KeyEvent.KEYCODE_MENU:
            // When onCreate finished early, contextMenu is still null here.
            openContextMenu(contextMenu);

            break;

        default:
            result = super.onKeyDown(keyCode, event);

            break;
        }

        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // With neither flag set, the menu gets no title and no items.
        if (buyFlag || menuFlag) {
            menu.setHeaderTitle(getResources().getString(R.string.menu_choice));

            if (buyFlag) {
                // 콘텐츠 보기
                menu.add(0, CONTENTS_VIEW_MENU, 0, getResources().getString(R.string.menu_contents_view));
            }

            if (menuFlag) {
                // 콘텐츠 이어서 보기
                menu.add(0, CONTENTS_CONTINUE_MENU, 0, getResources().getString(R.string.menu_continue_view));

                // 다른 회차 선택보기
                menu.add(0, OTHER_CONTENTS_MENU, 0, getResources().getString(R.string.menu_other_content_view));
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
        case CONTENTS_VIEW_MENU: // 콘텐츠 보기
            // The view type decides which of the three viewers opens. It comes from content.info,
            // which is only loaded when buyFlag is true, the same condition that adds this item.
            int contentType = Util.toInt(contentInfo.get("viewType"));

            // A comic type opens ComicViewer. A webtoon with a saved bookmark opens WebtoonViewer
            // at that bookmark. Every other case, including a webtoon with no bookmark, opens
            // SeriesListViewer.
            if (contentType == Constants.CONTENT_TYPE_COMIC) { // 일반 만화용 뷰어
                Intent i = new Intent(this, ComicViewer.class);
                i.putExtra("comicId", contentInfo.get("comicId"));
                i.putExtra("contentId", contentInfo.get("contentId")); // 콘텐츠 아이디 전달

                i.putExtra("contentType", contentType);
                i.putExtra("contentNm", contentNm); // 콘텐츠명

                i.putExtra("coverImagePath", "main/" + contentIntro.get("imageThumb")); // 커버 이미지 경로 전달
                i.putExtra("contentLocale", contentLocale); // 지역 전달
                startActivity(i);
            } else if (contentType == Constants.CONTENT_TYPE_WEBTOON
                    && getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE).getInt("book_mark", -1) != -1) { // 웹툰, 북마크 위치부터 이어보기
                // The value is read again here after the condition already confirmed it is not -1,
                // which is the "no bookmark" default.
                int storyIndex = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE).getInt("book_mark", -1);

                Intent i = new Intent(this, WebtoonViewer.class);
                i.putExtra("comicId", contentInfo.get("comicId"));
                i.putExtra("contentId", contentInfo.get("contentId")); // 콘텐츠 아이디 전달

                i.putExtra("storyIndex", storyIndex); // 북마크된 위치

                i.putExtra("contentNm", contentNm); // 콘텐츠명

                i.putExtra("coverImagePath", "main/" + contentIntro.get("imageThumb")); // 커버 이미지 경로 전달
                i.putExtra("contentLocale", contentLocale); // 지역 전달
                // Only the webtoon branch sends listFlag, and it sends storyIndex instead of
                // contentType.
                i.putExtra("listFlag", true);
                startActivity(i);
            } else { // 웹툰 등의 리스트뷰어용 뷰어
                Intent i = new Intent(this, SeriesListViewer.class);
                i.putExtra("comicId", contentInfo.get("comicId"));
                i.putExtra("contentId", contentInfo.get("contentId")); // 콘텐츠 아이디 전달

                i.putExtra("contentType", contentType);
                i.putExtra("contentNm", contentNm); // 콘텐츠명

                i.putExtra("coverImagePath", "main/" + contentIntro.get("imageThumb")); // 커버 이미지 경로 전달
                i.putExtra("contentLocale", contentLocale); // 지역 전달
                startActivity(i);
            }

            // Finishing after the launch means that backing out of the viewer does not return to
            // this screen.
            finish();

            break;
        case CONTENTS_CONTINUE_MENU: // 콘텐츠 이어보기
            // Each of the two remaining items passes only the ids it needs, then also finishes
            // this screen.
            startActivity(new Intent(this, ContentsContinue.class).putExtra("comicId", comicId).putExtra("contentId", contentId));
            finish();

            break;
        case OTHER_CONTENTS_MENU: // 다른 회차 선택보기
            startActivity(new Intent(this, OtherContents.class).putExtra("contentId", contentId));
            finish();

            break;
        default:
            // Unknown ids return false so the platform can keep looking for a handler.
            result = false;

            break;
        }

        return result;
    }

    // login noti
    private void loginDialog() {

        // A new layout is inflated on each call, so every reopened login dialog starts with empty
        // fields.
        final LinearLayout loginLayout = (LinearLayout) View.inflate(ContentsIntroduction.this, R.layout.dialog_login, null);

        AlertDialog.Builder loginDialog = new AlertDialog.Builder(ContentsIntroduction.this);
        loginDialog.setTitle(getResources().getString(R.string.login_dialog_login));
        loginDialog.setView(loginLayout);
        loginDialog.setPositiveButton(getResources().getString(R.string.login_dialog_login), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (Util.isConnect(ContentsIntroduction.this)) { // 네트워크 연결
                    TextView id = (TextView) loginLayout.findViewById(R.id.id);
                    String strId = id.getText().toString(); // 아이디

                    // The checks run in this order: id length, id pattern, password length,
                    // password pattern. The pattern requires a letter first and then only letters
                    // or digits. For example, "ab12" fails on length and "1abcdef" fails on the
                    // pattern. Each failure shows a toast, opens a fresh dialog and returns.
                    if (strId.length() < 6) {
                        Util.centerShowToast(ContentsIntroduction.this, R.string.id_len_fail, Toast.LENGTH_SHORT);
                        loginDialog(); // 다시 다이얼로그 처리

                        return;
                    }

                    if (!strId.matches("^[a-zA-Z][a-zA-Z0-9]*$")) {
                        Util.centerShowToast(ContentsIntroduction.this, R.string.id_fail, Toast.LENGTH_SHORT);
                        loginDialog(); // 다시 다이얼로그 처리

                        return;
                    }

                    TextView passwd = (TextView) loginLayout.findViewById(R.id.passwd);
                    String strPasswd = passwd.getText().toString(); // 비밀번호

                    if (strPasswd.length() < 6) {
                        Util.centerShowToast(ContentsIntroduction.this, R.string.passwd_len_file, Toast.LENGTH_SHORT);
                        loginDialog(); // 다시다이얼로그 처리
                        return;
                    }

                    if (!strPasswd.matches("^[a-zA-Z][a-zA-Z0-9]*$")) {
                        Util.centerShowToast(ContentsIntroduction.this, R.string.passwd_fail, Toast.LENGTH_SHORT);
                        loginDialog(); // 다시 다이얼로그 처리

                        return;
                    }

                    // The result is kept in loginFlag, which the rating listener resets on its
                    // next click.
                    loginFlag = cmsInterface.signIn(strId, strPasswd); // 로그인 성공실패 여부

                    if (loginFlag) {
                        Util.centerShowToast(ContentsIntroduction.this, R.string.login_success, Toast.LENGTH_SHORT);
                        // On success RatingViewer receives the same id, name, count and rating
                        // that the rating listener sends for a still-valid login.
                        startActivity(new Intent(ContentsIntroduction.this, RatingViewer.class).putExtra("contentId", contentId)
                                .putExtra("contentNm", contentIntro.get("contentNm")).putExtra("ratingCount", ratingCount).putExtra("rating", floatRating));
                    } else {
                        // A failed sign-in reopens the dialog with no toast of its own in this
                        // code.
                        loginDialog(); // 다시 다이얼로그 처리
                    }
                } else { // 네트워크 단절
                    // With no connection, the toast is shown and no dialog is reopened, so the
                    // login flow ends here.
                    Util.centerShowToast(ContentsIntroduction.this, R.string.error_code_9002, Toast.LENGTH_SHORT);
                }
            }
        });
        // Opens the join dialog, which in turn returns to login through its cancel button.
        loginDialog.setNeutralButton(getResources().getString(R.string.login_dialog_join), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // join dialog 처리
                joinDialog();
            }
        });
        loginDialog.setNegativeButton(getResources().getString(R.string.login_dialog_passwd_search), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 비밀번호 찾기 dialog 처리
                TextView id = (TextView) loginLayout.findViewById(R.id.id);
                // The typed id, possibly empty, is handed to the reset dialog as a fallback for
                // when no id is stored.
                String strId = id.getText().toString();

                // resetPasswd is true here, so this message dialog's button performs the reset.
                messageDialog(R.string.login_dialog_passwd_search, R.string.passwd_search_message, R.string.passwd_search_change, true, strId);
            }
        });
        loginDialog.show();
    }

    // join noti
    private void joinDialog() {

        // The four field views are final, so the button listeners below can read them after the
        // dialog is built.
        final LinearLayout joinLayout = (LinearLayout) View.inflate(ContentsIntroduction.this, R.layout.dialog_join, null);
        final TextView id = (TextView) joinLayout.findViewById(R.id.id);
        final TextView passwd = (TextView) joinLayout.findViewById(R.id.passwd);
        final TextView rePasswd = (TextView) joinLayout.findViewById(R.id.re_passwd);
        final TextView email = (TextView) joinLayout.findViewById(R.id.email);

        // The password is prefilled into both password fields, so a retry shows a matching pair.
        id.setText(joinId);
        passwd.setText(joinPasswd);
        rePasswd.setText(joinPasswd);
        email.setText(joinEmail);

        // Focus goes to the first empty field among id, password and email, in that order. When
        // all three are filled, no focus is requested.
        if (joinId.equals("")) {
            id.requestFocus();
        } else if (joinPasswd.equals("")) {
            passwd.requestFocus();
        } else if (joinEmail.equals("")) {
            email.requestFocus();
        }

        // 중복확인
        joinLayout.findViewById(R.id.duplicate_check).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlike the login dialog, this check tests the pattern before the length. Either
                // failure clears the id field.
                String strId = id.getText().toString();

                if (!strId.matches("^[a-zA-Z][a-zA-Z0-9]*$")) {
                    messageDialog(R.string.join_duplicate_check, R.string.id_fail, R.string.ok, false, "");
                    id.setText("");

                    return;
                }

                if (strId.length() < 6) {
                    messageDialog(R.string.join_duplicate_check, R.string.id_len_fail, R.string.ok, false, "");
                    id.setText("");

                    return;
                }

                // When checkUserId returns true, a toast says the id can be used. A false result
                // shows nothing from this code.
                if (cmsInterface.checkUserId(strId)) {
                    Util.centerShowToast(ContentsIntroduction.this, R.string.join_duplicate_check_can_use, Toast.LENGTH_SHORT);
                }
            }
        });

        // 약관 dialog
        joinLayout.findViewById(R.id.terms_dialog).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                messageDialog(R.string.join_terms, R.string.terms, R.string.ok, false, "");
            }
        });

        AlertDialog.Builder joinDialog = new AlertDialog.Builder(ContentsIntroduction.this);
        joinDialog.setTitle(getResources().getString(R.string.login_dialog_join));
        joinDialog.setView(joinLayout);
        joinDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Each failed check clears only its own join field, rebuilds the join dialog from
                // the saved fields, shows a message dialog and returns. Later checks therefore
                // never see a value that failed an earlier check.
                joinId = id.getText().toString();

                /* 아이디 유효성 체크 */
                if (!joinId.matches("^[a-zA-Z][a-zA-Z0-9]*$")) {
                    joinId = "";
                    joinDialog(); // 다시 다이얼로그 처리
                    // The message dialog is built after the rebuilt join dialog, so it is the one
                    // created last.
                    messageDialog(R.string.login_dialog_join, R.string.id_fail, R.string.ok, false, "");

                    return;
                }

                if (joinId.length() < 6) {
                    joinId = "";
                    joinDialog(); // 다시 다이얼로그 처리
                    messageDialog(R.string.login_dialog_join, R.string.id_len_fail, R.string.ok, false, "");

                    return;
                }

                /* 비밀번호 유효성 체크 */
                joinPasswd = passwd.getText().toString();
                String joinRePasswd = rePasswd.getText().toString();

                // A mismatch clears the password, so the rebuilt dialog shows both password fields
                // empty.
                if (!joinPasswd.equals(joinRePasswd)) {
                    joinPasswd = "";
                    joinDialog(); // 다시 다이얼로그 처리
                    messageDialog(R.string.login_dialog_join, R.string.repasswd_fail, R.string.ok, false, "");

                    return;
                }

                // The pattern is checked before the length, the reverse of the login dialog's
                // order.
                if (!joinPasswd.matches("^[a-zA-Z][a-zA-Z0-9]*$")) {
                    joinPasswd = "";
                    joinDialog(); // 다시 다이얼로그 처리
                    messageDialog(R.string.login_dialog_join, R.string.passwd_fail, R.string.ok, false, "");

                    return;
                }

                if (joinPasswd.length() < 6) {
                    joinPasswd = "";
                    joinDialog(); // 다시다이얼로그 처리
                    messageDialog(R.string.login_dialog_join, R.string.passwd_len_file, R.string.ok, false, "");

                    return;
                }

                // A password made only of letters is rejected. Together with the earlier pattern,
                // a password must start with a letter and contain at least one digit. For example,
                // "abcdef" is rejected and "abcde1" is accepted.
                if (joinPasswd.matches("^[a-zA-Z]*$")) {
                    joinPasswd = "";
                    joinDialog(); // 다시다이얼로그 처리
                    messageDialog(R.string.login_dialog_join, R.string.passwd_valid_fail, R.string.ok, false, "");

                    return;
                }

                /* 이메일 유효성 체크 */
                joinEmail = email.getText().toString();

                // A failed match or an empty string clears only the email, so the id and password
                // come back filled.
                if (!joinEmail.matches("^.[_a-zA-Z0-9-]+@[a-zA-Z0-9-]+(.[_a-zA-Z]+)*$") || joinEmail.equals("")) {
                    joinEmail = "";
                    joinDialog(); // 다시 다이얼로그 처리
                    messageDialog(R.string.login_dialog_join, R.string.eamil_fail, R.string.ok, false, "");

                    return;
                }

                /* 약관동의 체크 */
                CheckBox agreeTerms = (CheckBox) joinLayout.findViewById(R.id.agree_terms);
                // No field is cleared on this failure, so the rebuilt dialog shows all the saved
                // values again.
                if (!agreeTerms.isChecked()) {
                    joinDialog(); // 다시 다이얼로그 처리
                    messageDialog(R.string.login_dialog_join, R.string.agree_fail, R.string.ok, false, "");

                    return;
                }

                /* 뉴스레터 선택 */
                String newsLetter = "";
                // The newsletter choice is sent as the text "1" when checked and "0" otherwise.
                CheckBox checkBox = (CheckBox) joinLayout.findViewById(R.id.newsletter);
                if (checkBox.isChecked()) {
                    newsLetter = 1 + "";
                } else {
                    newsLetter = 0 + "";
                }

                /* 회원가입 */
                int locale = Util.localeCode(ContentsIntroduction.this);
                // The join uses the device's current locale. Only a true result shows the email
                // confirmation message; false shows nothing here.
                if (cmsInterface.signUp(joinId, joinPasswd, joinEmail, newsLetter, locale)) {
                    /* 이메일 인증 안내정보 */
                    messageDialog(R.string.join_email_auth_title, R.string.join_email_auth_message, R.string.ok, false, "");
                }
            }
        });
        // Cancel goes back to a fresh login dialog, while the saved join fields stay for the next
        // join attempt.
        joinDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                loginDialog();
            }
        });
        joinDialog.show();
    }

    // 일반적인 메시지 표시 및 비밀번호 재설정
    private void messageDialog(int title, int message, int buttonName, final boolean resetPasswd, final String strId) {
        // A one-button dialog used for plain messages. When resetPasswd is true, its button also
        // runs a password reset.
        AlertDialog.Builder messageDialog = new AlertDialog.Builder(ContentsIntroduction.this);
        messageDialog.setTitle(getResources().getString(title));
        // The message is passed as a resource id, while the title and button text are resolved to
        // strings first.
        messageDialog.setMessage(message);
        messageDialog.setPositiveButton(getResources().getString(buttonName), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (resetPasswd) {
                    SharedPreferences pref = getSharedPreferences("user_info_preferences", MODE_PRIVATE);

                    // Uses the same preference file and key that the rating listener checks for a
                    // stored login.
                    String tmpUserId = pref.getString("userId", "");
                    // The reset stops with an error toast only when both the stored id and the
                    // typed id are empty.
                    if (tmpUserId == null || tmpUserId.equals("")) {
                        if (strId.equals("")) {
                            Util.centerShowToast(ContentsIntroduction.this, R.string.error_code_9030, Toast.LENGTH_SHORT);

                            return;
                        }
                    }

                    String userId = "";
                    if (tmpUserId != null && !tmpUserId.equals("")) {
                        // A stored id takes priority over the typed one. It is run through
                        // BaseN.std64.decode and then aseDecrypto before being passed on.
                        userId = cmsInterface.aseDecrypto(BaseN.std64.decode(tmpUserId));
                    } else {
                        userId = strId;
                    }

                    cmsInterface.resetPasswd(userId);
                }
            }
        });
        messageDialog.show();
    }

    // rating click listener
    private View.OnClickListener ratingClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Resetting here keeps a success from an earlier click from skipping the stored-login
            // check.
            loginFlag = false; // 로그인 여부

            SharedPreferences pref = getSharedPreferences("user_info_preferences", MODE_PRIVATE);
            String tmpUserId = pref.getString("userId", "");

            // 로그인 유지조건 판단 : 저장된 아이디가 있고 로그인 후 1일이 지나지 않은 경우
            if (tmpUserId != null && !tmpUserId.equals("")) {

                String loginTime = pref.getString("loginTime", ""); // 로그인 시간
                // Both the current time and loginDate are in epoch milliseconds, so they can be
                // compared directly.
                long nowDate = new Date().getTime(); // 현재 시간
                long loginDate = 0;
                try {
                    // The stored time must match yyyyMMddHHmmss, and one calendar day is added to
                    // it. For example, a login at 09:30 stays valid until 09:30 the next day. A
                    // missing or unparsable time throws ParseException, which leaves loginDate at
                    // 0, so the login counts as expired.
                    Date date = new SimpleDateFormat("yyyyMMddHHmmss").parse(loginTime);
                    // 로그인 시간에 하루를 더한다.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    cal.add(Calendar.DATE, +1);

                    loginDate = cal.getTimeInMillis();
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }

                // 로그인 처리
                if (nowDate < loginDate) {
                    loginFlag = true;
                } else {
                    // For an expired login, the stored id and password are decoded and signOff is
                    // called only when the "result" preference is true. loginFlag stays false, so
                    // the login dialog opens next.
                    String userId = cmsInterface.aseDecrypto(BaseN.std64.decode(tmpUserId));
                    String passwd = cmsInterface.aseDecrypto(BaseN.std64.decode(pref.getString("passwd", "")));
                    boolean result = pref.getBoolean("result", false);
                    if (result) {
                        cmsInterface.signOff(userId, passwd, false);
                    }
                }
            }

            // Either path ends here. A valid login goes straight to RatingViewer, and anything
            // else shows the login dialog.
            if (loginFlag) {
                startActivity(new Intent(ContentsIntroduction.this, RatingViewer.class).putExtra("contentId", contentId)
                        .putExtra("contentNm", contentIntro.get("contentNm")).putExtra("ratingCount", ratingCount).putExtra("rating", floatRating));
            } else {
                loginDialog();
            }
        }
    };
}
