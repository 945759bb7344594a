/*
 * Shows the ratings and comments stored for one content item and lets the signed-in user look up
 * or submit their own. onCreate reads the content id, rater count and average rating from the
 * launching intent and recovers the user id from preferences. It then fills the list from the
 * local comment_info_table through loadList. The register button asks the CMS whether this user
 * has already rated the item. It then opens either a read-only summary dialog (ratingComplete) or
 * an entry dialog (ratingRegister) whose successful submit reloads the list. Authentication result
 * codes clear the stored user id and close the screen.
 */
package com.meldalio.mv.a119;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class RatingViewer extends Activity {

	/** 평점, 댓글 리스트 */
	private ListView ratingList = null;
	
	/** CMS 인터페이스 */
	private CMSInterface cmsInterface = null;
	
	/** 콘텐츠 정보 데이타 */
	private ContentsInfoData contentsInfoData = null;
	
	/** 콘텐츠 ID */
	private String contentId = "";
	
	/** 평점 등록자수 */
	private String ratingCount = "";
	
	/** 평균 평점 */
	private float rating = 0;
	
	/** 등록 정보 프리퍼런스 */
	private SharedPreferences pref = null;
	
	/** 현재 로그인된 사용자 아이디 */
	private String userId = "";
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The title comes from the contentNm extra of the launching intent.
		setTitle(getIntent().getStringExtra("contentNm"));
		// Window flags are set before setContentView so the layout is inflated into the
		// full-screen window.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.rating_viewer);

        contentId = getIntent().getStringExtra("contentId");
        ratingCount = getIntent().getStringExtra("ratingCount");
        // The average rating falls back to 0 when the extra is absent, while ratingCount is kept
        // as text and is only ever concatenated into the dialog captions.
        rating = getIntent().getFloatExtra("rating", 0);
        
        cmsInterface = new CMSInterface(this);
        contentsInfoData = new ContentsInfoData(this);
        pref = getSharedPreferences("user_info_preferences", MODE_PRIVATE);
        // The preference holds the encoded form of the id, which is decoded with BaseN.std64 and
        // then passed through cmsInterface.aseDecrypto. Every later CMS call uses this result.
        userId = cmsInterface.aseDecrypto(BaseN.std64.decode(pref.getString("userId", "")));
        
        findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without a connection the click does nothing and shows no message.
				boolean connCheck = Util.isConnect(RatingViewer.this);
				if(connCheck){
					//평점, 댓글등록
					String token = pref.getString("loginToken", "");

					// 평점, 댓글조회
					String resultCode = cmsInterface.getRating(userId, contentId, token);
					
					// 결과코드
					switch(Util.toInt(resultCode)) {
					// A stored rating routes to the summary dialog, which reads the user's row
					// from the local table rather than from this response.
					case 0: //평점, 댓글이 등록되어있는 경우
						ratingComplete();
						break;
					
					// Code 9014 is the normal "not yet rated" answer here, so it opens the entry
					// dialog instead of showing an error.
					case 9014: //평점, 댓글이 아직 등록되지 않은 경우
						ratingRegister();
						break;
						
					case 9019: //인증되지 않은 사용자
						Util.centerShowToast(RatingViewer.this, R.string.error_code_9019, Toast.LENGTH_SHORT);
						
						// Clearing userId makes the next screen start without a signed-in user,
						// and finish() closes this screen without reloading the list.
						pref.edit().putString("userId", "").commit();
						finish();
						break;
					
					case 9025: //사용자 서비스 체크된 경우
						Util.centerShowToast(RatingViewer.this, R.string.error_code_9025, Toast.LENGTH_SHORT);
						break;
						
					case 9028: //유효하지 않는 토큰인 경우
						Util.centerShowToast(RatingViewer.this, R.string.error_code_9028, Toast.LENGTH_SHORT);
						
						pref.edit().putString("userId", "").commit();
						finish();
						break;
						
					// Any other code shows the 9014 error text.
					default:
						Util.centerShowToast(RatingViewer.this, R.string.error_code_9014, Toast.LENGTH_SHORT);
						break;
					}
				}
			}
		});

        //리스트 업데이트
        ratingList = (ListView)findViewById(R.id.rating_list);
        // The first load passes true so the CMS is asked for comments before the local rows are
        // bound.
        loadList(true);
    }

    /**
     * 리스트 불러오기
     * 
     * @param	init	최초실행 여부
     */
    private void loadList(boolean init) {
    	boolean connCheck = Util.isConnect(this);
    	
    	// 목록 업데이트
        if(connCheck && init) {
        	// Only the first load, and only with a connection, calls getRatingComments. Reloads
        	// after a registration bind whatever the local table already holds.
        	cmsInterface.getRatingComments(contentId);
        }
        
        // 리스트에 반영
    	String[] columns = {"user", "comment", "rating"};
        String selection = "content_id=?";
    	String[] selectionArgs = {contentId}; 

        // A new adapter is built on every call, replacing the previous one, so the ListView
        // redraws from the freshly selected rows.
        ArrayList<HashMap<String, String>> listData = contentsInfoData.select("comment_info_table", columns, selection, selectionArgs, null, null, null);
		RatingAdapter adapter = new RatingAdapter(RatingViewer.this, listData);
		ratingList.setAdapter(adapter);
    }
    
    /**
     * 등록 완료 팝업
     */
	private void ratingComplete(){
		String[] columns = {"comment", "rating"};
        String selection = "content_id=? and user=?";
    	String[] selectionArgs = {contentId, userId}; 

        // The filter uses both content id and user id, so only this user's own entry is returned.
        ArrayList<HashMap<String, String>> listData = contentsInfoData.select("comment_info_table", columns, selection, selectionArgs, null, null, null);
        // When no matching row exists locally, no dialog is shown at all.
        if(listData != null && !listData.isEmpty()){
        	// Only the first matching row is shown if several exist.
        	HashMap<String, String> data = listData.get(0);
        	
        	// 등록된 평점, 댓글 보여주기
        	LinearLayout completeLayout = (LinearLayout)View.inflate(RatingViewer.this, R.layout.dialog_rating_complete, null);
        	RatingBar myRating = (RatingBar)completeLayout.findViewById(R.id.my_rating);
        	myRating.setRating(Util.toFloat(data.get("rating")));

        	TextView ratingMsg = (TextView)completeLayout.findViewById(R.id.rating_msg);
        	ratingMsg.setText(data.get("comment"));
        	
        	TextView ratingAverageText = (TextView)completeLayout.findViewById(R.id.rating_average_text);
        	// Caption example: with ratingCount "12" the text is the average label, then "(", then
        	// "12", then the person label, then ")".
        	ratingAverageText.setText(getResources().getString(R.string.contents_info_rating_average) + "(" + ratingCount + getResources().getString(R.string.contents_info_rating_person) + ")");
        	
        	RatingBar ratingAverage = (RatingBar)completeLayout.findViewById(R.id.rating_average);
        	ratingAverage.setRating(rating);
        	
        	AlertDialog.Builder ratingCompleteDialog = new AlertDialog.Builder(this);
        	ratingCompleteDialog.setView(completeLayout);
        	
        	// A null listener makes the OK button simply dismiss the dialog.
        	ratingCompleteDialog.setPositiveButton(getResources().getString(R.string.ok),  null);
        	ratingCompleteDialog.show();
        }
	}
	
	/**
	 * 평점, 댓글 등록
	 */
	private void ratingRegister(){
		LinearLayout registLayout = (LinearLayout)View.inflate(RatingViewer.this, R.layout.dialog_rating_regist, null);
    	
    	TextView ratingAverageText = (TextView)registLayout.findViewById(R.id.rating_average_text);
    	ratingAverageText.setText(getResources().getString(R.string.contents_info_rating_average) + "(" + ratingCount + getResources().getString(R.string.contents_info_rating_person) + ")");
    	
    	RatingBar ratingAverage = (RatingBar)registLayout.findViewById(R.id.rating_average);
    	// The float field: the average rating passed in the intent.
    	ratingAverage.setRating(rating);
    	
    	// The user's own score, read inside onClick.
    	final RatingBar myRating = (RatingBar)registLayout.findViewById(R.id.rating);
    	final EditText comment = (EditText)registLayout.findViewById(R.id.comment);

    	AlertDialog.Builder ratingRegistDialog = new AlertDialog.Builder(this);
    	ratingRegistDialog.setView(registLayout);
    	
    	ratingRegistDialog.setPositiveButton(getResources().getString(R.string.rating_register), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The bar's float value is rounded to a whole number before sending, so 3.5
				// becomes 4 and 2.4 becomes 2.
				int userRating = Math.round(myRating.getRating());
				String userComment = comment.getText().toString();
				
				// The token is read at click time, not when the dialog was built.
				String token = pref.getString("loginToken", "");
				
				// 평점, 댓글 등록
				String resultCode = cmsInterface.setRating(userId, contentId, userRating, userComment, token);
				
				// 결과코드
				switch(Util.toInt(resultCode)) {
				case 0: //등록성공
					Util.centerShowToast(RatingViewer.this, R.string.rating_ragister_success, Toast.LENGTH_SHORT);
					
					// Passing false skips the CMS fetch and rebinds the list from the local table.
					loadList(false);
					break;
					
				case 9013: //평점, 댓글 수정실패
					Util.centerShowToast(RatingViewer.this, R.string.error_code_9013, Toast.LENGTH_SHORT);
					break;
					
				case 9019: //인증되지 않은 사용자
					Util.centerShowToast(RatingViewer.this, R.string.error_code_9019, Toast.LENGTH_SHORT);
					
					pref.edit().putString("userId", "").commit();
					finish();
					break;
					
				case 9020: //잘못된 파라메터
					Util.centerShowToast(RatingViewer.this, R.string.error_code_9020, Toast.LENGTH_SHORT);
					break;
				
				// 로그아웃 된 경우
				case 9025:
					// For 9025 the stored password is decoded the same way as userId, the session
					// is signed off, and a fresh signIn is attempted. The rating is resent only if
					// signIn returns true.
					String passwd = cmsInterface.aseDecrypto(BaseN.std64.decode(pref.getString("passwd", "")));
					cmsInterface.signOff(userId, passwd, false);
            		if(cmsInterface.signIn(userId, passwd)){
            			// The token is read again after signIn so the retry uses the current
            			// preference value rather than the one read before signing in.
            			token = pref.getString("loginToken", "");
            			resultCode = cmsInterface.setRating(userId, contentId, userRating, userComment, token);
            			// The retry compares the raw result string to "0000" instead of going
            			// through Util.toInt.
            			if(resultCode.equals("0000")){
            				Util.centerShowToast(RatingViewer.this, R.string.rating_ragister_success, Toast.LENGTH_SHORT);
            				
    						loadList(false);
            			}
            			else{
            				Util.centerShowToast(RatingViewer.this, R.string.error_code_9013, Toast.LENGTH_SHORT);
            			}
            		}
					// If signIn returns false, no message is shown.
					break;
					
				default:
					Util.centerShowToast(RatingViewer.this, R.string.error_code_9013, Toast.LENGTH_SHORT);
					break;
				}
			}
		});
    	// A null listener lets Cancel just dismiss the dialog without sending anything.
    	ratingRegistDialog.setNegativeButton(getResources().getString(R.string.cancel), null);
    	ratingRegistDialog.show();
	}
	
	/**
	 * 평점, 댓글 정보 리스트 어댑터 정의
	 */
    private class RatingAdapter extends BaseAdapter {

		/** 레이아웃 inflater */
		private LayoutInflater inflater = null;
		
		/** 리스트 데이타 */
		ArrayList<HashMap<String, String>> listData = null;

		/**
		 * 생성자
		 *
		 * @param context 컨텍스트
		 * @param listData 리스트 데이타
		 */
		public RatingAdapter(Context context, ArrayList<HashMap<String, String>> listData){
			// The list is held by reference and is not watched for changes; loadList builds a new
			// adapter instead of updating this one.
			this.listData = listData;
			
	        inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		}
		
		/**
		 * @return listData.size() 반환
		 */
		public int getCount() {
			return listData.size();
		}

		/**
		 * @return 리스트 아이템의 포지션 반환
		 */
		public Object getItem(int position) {
			// getItem returns the position itself as a boxed Integer, not the row map.
			return position;
		}

		/**
		 * @return 리스트 아이템의 포지션 ID
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * 리스트 만들기
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled convertView still shows an earlier row, so every field below is set on
			// each call to overwrite it.
			if(v == null) {
				v = inflater.inflate(R.layout.rating_list, parent, false);
			}
			
			HashMap<String, String> data = listData.get(position);
			
			// 일련번호
			TextView number = (TextView)v.findViewById(R.id.number);
			// Numbering is 1-based: position 0 shows "1.".
			number.setText(String.valueOf(position + 1) + ".");
			
			// 댓글
			TextView ratingMsg = (TextView)v.findViewById(R.id.rating_msg);
	        ratingMsg.setText(data.get("comment"));
			
			// 평점
	        RatingBar rating = (RatingBar)v.findViewById(R.id.rating);
	        // The stored rating string is converted with Util.toFloat before it is shown on the
	        // bar.
	        rating.setRating(Util.toFloat(data.get("rating")));
	        
	        // 등록자
	        TextView user = (TextView)v.findViewById(R.id.user);
	        user.setText(data.get("user"));
	        
			return v;
		}


    }

}
