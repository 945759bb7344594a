/*
 * Shows the stories of one comic as a list and opens the matching viewer when a row is tapped.
 * onCreate reads the comic's identifiers from the launching Intent, builds the rows from a local
 * join of story and type-5 image records, and closes the screen if no rows come back.
 * SeriesListAdapter draws the number and subtitle of each row with a default thumbnail. The scroll
 * listener requests real thumbnails for the visible rows only when the list is first shown or when
 * scrolling stops.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

/*
 ***********************************************************************
 * Module:  SeriesListViewer.java
 * Purpose: 시리즈 목록 화면
 ***********************************************************************
 */
public class SeriesListViewer extends Activity {
    /** member variable */
    private CMSInterface cmsInterface = null;
    /**
     * Rows from the local query, keyed by the names in sStory; both the adapter and the listeners
     * read this same list.
     */
    private ArrayList<HashMap<String,String>> listData = null;
    
    /**
     * The "" defaults are replaced in onCreate, and getStringExtra gives null for any extra that
     * is missing.
     */
    private String comicId = "";                            //만화ID
    private String contentId = "";                          //회차ID
    private String contentNm = "";                          //만화제목
    private String coverImagePath = "";                     //표지경로
    private int contentType = 0;                            //콘텐츠타입(1:만화, 2:웹툰)
    private int contentLocale = 0;                          //언어정보
    
    @Override
    public void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        
        /* 전달 정보 */
        this.comicId = getIntent().getStringExtra("comicId");
        this.contentId = getIntent().getStringExtra("contentId");
        this.contentNm = getIntent().getStringExtra("contentNm");
        this.contentType = getIntent().getIntExtra("contentType", 0);
        this.coverImagePath = getIntent().getStringExtra("coverImagePath");
        // When no locale extra is passed, the value from Util.localeCode(this) is used instead.
        this.contentLocale = getIntent().getIntExtra("contentLocale", Util.localeCode(this));
        
        setTitle(contentNm);
        
        /* Full 모드로 설정 */
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        /* 화면 설정 */
        setContentView(R.layout.series_list_viewer);
        
        /* CMS 인터페이스 초기화 */
        cmsInterface = new CMSInterface(this);
        
        /* TODO 시리즈 데이터 조회 */
        if(Util.isConnect(this) == true) {
            // This runs only when Util.isConnect reports true; the list below is built from the
            // local store in either case.
            new CMSInterface(this).getContentStory(contentLocale, contentId);
        }
        
        /* 만화데이터 조회(저장소) */
        String[] sStory = {"storyTitle", "unitNo", "storyNo", "imageCnt", "imageUrl"};
        // sStory gives the row keys in the same order as the five selected columns, and "storyNo"
        // is read back by that key on click and in the adapter.
        StringBuffer sb = new StringBuffer();
        sb.append("select story.story_title as story_title");
        sb.append("     , story.unit_no as unit_no");
        sb.append("     , story.story_no as story_no");
        sb.append("     , image.image_cnt as image_cnt");
        sb.append("     , image.image_url as image_url");
        sb.append("  from story_info_table story");
        sb.append("     , image_info_table image");
        sb.append(" where story.language = image.language");
        sb.append("   and story.comic_id = image.comic_id");
        sb.append("   and story.content_id = image.content_id");
        // A story is paired with the image whose image_cnt equals its story_no, within the same
        // language, comic and content.
        sb.append("   and story.story_no = image.image_cnt");
        // contentLocale is an int, so it is appended as is; the two string IDs go through
        // quoteLiteral first.
        sb.append("   and story.language = '" + contentLocale + "'");
        sb.append("   and story.comic_id = '" + quoteLiteral(comicId) + "'");
        sb.append("   and story.content_id = '" + quoteLiteral(contentId) + "'");
        sb.append("   and image.image_type = '5'");
        // The cast sorts story numbers as numbers, so "10" comes after "9" and not after "1".
        sb.append(" order by cast(story.story_no as integer) asc");
        
        listData = new ContentsInfoData(this).readableQuery(sb.toString(), sStory, null);
        // With a null or empty result the screen shows a toast and closes, and the return keeps
        // the listeners from being set on an empty list.
        if(listData == null || listData.isEmpty() == true) {
            /* 시리즈 정보를 받아올 수 없다면 종료 */
            Util.centerShowToast(this, R.string.story_list_fail, Toast.LENGTH_SHORT);
            finish();
            return;
        }
     
        // 시리즈 목록 데이터 연결
        ListView seriesList = (ListView) findViewById(R.id.series_list);
        seriesList.setAdapter(new SeriesListAdapter(this, listData));
        seriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The story number from the row is passed on as storyIndex, not the row position;
                // for example, row 0 with storyNo "3" opens story 3.
                int storyIndex = Util.toInt(listData.get(position).get("storyNo"));
                // Content types other than series and webtoon do nothing on tap.
                if(contentType == Constants.CONTENT_TYPE_SERIES) {
                    /* 만화 타입 - 만화뷰어로 전환*/
                    startActivity(new Intent(SeriesListViewer.this, ComicViewer.class)
                                        .putExtra("comicId", comicId)
                                        .putExtra("contentId", contentId)
                                        .putExtra("contentType", contentType)
                                        .putExtra("storyIndex", storyIndex)
                                        .putExtra("contentNm", contentNm)
                                        .putExtra("coverImagePath", coverImagePath)
                                        .putExtra("contentLocale", contentLocale));
                } else if(contentType == Constants.CONTENT_TYPE_WEBTOON) {
                    /* 웹툰 타입 - 웹툰뷰어로 전환 */
                    startActivity(new Intent(SeriesListViewer.this, WebtoonViewer.class)
                                        .putExtra("comicId", comicId)
                                        .putExtra("contentId", contentId)
                                        .putExtra("storyIndex", storyIndex)
                                        .putExtra("contentNm", contentNm)
                                        .putExtra("coverImagePath", coverImagePath)
                                        .putExtra("contentLocale", contentLocale)
                                        .putExtra("listFlag", false));
                    
                }
                
            }
        });
        
        // 스크롤이 멈췄을 때만 보이는 항목의 이미지를 요청
        seriesList.setOnScrollListener(new AbsListView.OnScrollListener() {
            // These hold the last scroll position seen while loading was off, so that it can be
            // replayed once scrolling stops.
            private int tmpFirstVisibleItem = 0;
            private int tmpVisibleItemCount = 0;
            private int tmpTotalItemCount = 0;
            
            // Starts true, so the first onScroll, before any scroll state change, loads the
            // thumbnails of the rows shown first.
            private boolean loadImageFlag = true;
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
                // The zero check skips calls made before any row is laid out.
                if(loadImageFlag == true && visibleItemCount != 0){
                    for(int i = 0; i < visibleItemCount; i++){
                        HashMap<String,String> data = listData.get(firstVisibleItem + i);
                        // Child i of the list shows adapter row firstVisibleItem + i; for example,
                        // first visible 3 with 4 visible covers rows 3 to 6 through children 0 to
                        // 3.
                        ImageView image = (ImageView) view.getChildAt(i).findViewById(R.id.series_image);
                        // "5" is the same image type the query filters on, and imageCnt and
                        // imageUrl come from the row's joined image record.
                        cmsInterface.getImage(String.valueOf(contentLocale),
                                comicId,
                                contentId,
                                "5",
                                data.get("imageCnt"),
                                data.get("imageUrl"),
                                image);
                    }
                } else {
                    // While loading is off, only the position is recorded.
                    tmpFirstVisibleItem = firstVisibleItem;
                    tmpVisibleItemCount = visibleItemCount;
                    tmpTotalItemCount = totalItemCount;
                }
            }
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState){
                // At idle, loading is switched on just long enough to replay onScroll with the
                // recorded position, then switched off again. Any other state switches it off, so
                // thumbnails are not requested during a drag or fling.
                switch(scrollState){
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        loadImageFlag = true;
                        onScroll(view, tmpFirstVisibleItem, tmpVisibleItemCount, tmpTotalItemCount);
                        loadImageFlag = false;
                        break;
                    default:
                        loadImageFlag = false;
                        break;
                }
            }
        });
    }
    
    /**
     * SQL 문자열 리터럴 내부에 들어갈 값의 작은따옴표를 이스케이프
     */
    private static String quoteLiteral(String value) {
        // String.valueOf turns null into "null", and each single quote is doubled, so O'Neil
        // becomes O''Neil inside the literal.
        return String.valueOf(value).replace("'", "''");
    }
    
    /**
     * 시리즈 목록 어댑터
     */
    private class SeriesListAdapter extends BaseAdapter {
        /** adapter variable */
        private LayoutInflater inflater = null;
        /**
         * This is the same list object the activity holds, not a copy.
         */
        private ArrayList<HashMap<String,String>> listData = null;
        
        public SeriesListAdapter(Context context, ArrayList<HashMap<String,String>> listData) {
            this.listData = listData;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int pos) {
            // This returns the position itself and not the row map; callers read rows from
            // listData directly.
            return pos;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup viewGroup) {
            // A recycled row view is reused, and only a new one is inflated.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.series_list, viewGroup, false);
            }
            
            HashMap<String,String> data = listData.get(pos);
            
            // 이미지 초기화
            ImageView seriesImage = (ImageView) convertView.findViewById(R.id.series_image);
            // Resetting to the default thumbnail keeps a recycled view from showing the image of
            // its previous row until the scroll listener requests the right one.
            seriesImage.setImageResource(R.drawable.default_thumb);
            
            // 시리즈 번호
            TextView seriesTitle = (TextView) convertView.findViewById(R.id.series_title);
            // The title is story_title_1, a space, the story number, then story_title_2; with
            // storyNo "3" it reads string 1 + " 3" + string 2.
            seriesTitle.setText(getResources().getString(R.string.story_title_1) + " " +
                    data.get("storyNo") +
                    getResources().getString(R.string.story_title_2));
            
            // 시리즈 소제목
            TextView seriesSubTitle = (TextView) convertView.findViewById(R.id.series_sub_title);
            seriesSubTitle.setText(data.get("storyTitle"));
            
            return convertView;
        }

    }
    
}
