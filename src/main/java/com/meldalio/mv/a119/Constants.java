/*
 * App-wide constants for server access, the local SQLite database and its table names, content
 * type codes, viewer animation codes, preference file names, activity request codes, locale codes,
 * viewer tuning values and the names of files inside a content package. It also holds a fixed IV
 * and an RSA public key string used by encryption code elsewhere.
 */
package com.meldalio.mv.a119;

public class Constants {
	// 요청 url
	public static final String DOMAIN_URL = "cms.sample-store.example";
	// 연결시간 제한
	public static final int TIME_OUT = 30 * 1000;
	// sqlite db명
	public static final String CONTENTS_DB = "contents.db";
	// sqlite table명
	public static final String COMIC_INFO_TABLE = "comic_info_table";
	public static final String CONTENTS_INFO_TABLE = "contents_info_table";
	public static final String COMMENT_INFO_TABLE = "comment_info_table";
	public static final String CONTENT_RATING_INFO_TABLE = "content_rating_info_table";
	public static final String LIST_UPDATE_INFO_TABLE = "list_update_info_table";
	public static final String IMAGE_INFO_TABLE = "image_info_table";
	public static final String STORY_INFO_TABLE = "story_info_table";
	// Unit FLAG
	public static final int CONTENT_TYPE_COMIC = 0;
	/**
	 * ContentsContinue passes CONTENT_TYPE_SERIES to CMSInterface.getComic when it refreshes a
	 * comic.
	 */
	public static final int CONTENT_TYPE_SERIES = 1;
	public static final int CONTENT_TYPE_WEBTOON = 2;
	/*** Animation ***/
	// fade in/out
	public static final String FADE_IN_ANIM = "fi"; 
	public static final String FADE_OUT_ANIM = "fo";
	// zoom in/out
	public static final String ZOOM_IN_ANIM = "zi";
	public static final String ZOOM_OUT_ANIM = "zo";
	// overlay
	public static final String OVERLAY_ANIM = "or";
	/*************************/
	public static final String TEMP_FILE_NAME = "KDH_FILE_";
	/**
	 * 16 bytes, one block for the 128-bit block ciphers defined in B.
	 */
	public static final byte[] IV = { 0x12, 0x34, 0x56, 0x78, 0x12, 0x34, 0x56, 0x78,
                                      0x12, 0x34, 0x56, 0x78, 0x12, 0x34, 0x56, 0x78};
	public static final String RSA_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnXbtzmKncy3SGR7yi8J/MC+J79uKGf/nc3AJbaBZyaM/bxsa7HWJ8aBy7w8Xc/9yr36IsqA16+d4sHiQobUqjD4qYvQZI2wcCJgODjnuK2VuZTdaFUITYrkVSUBbWwd1IjgMr+uU3Iit7ebqx9D3JXXYxC9OKDjC82SvJwF9y7OvWiQkSB/nto/OR1+HEdty/CJNs7u+Hn7deguHOAPe2691/0OPbFg9bnbiNdp9hSyA2xDYHw2uMUSjO/RvOv3zCt3BRBkNMPz8FRXMaavuyR//88dAttJBCGzPGw53BoNigf7kDV9U0WtXoBlNM7d9prv+w+vG9uzeagV398OdBwIDAQAB";
	
	// 사용자 정보를 저장할 preferences 이름
	public static final String USER_INFO_FILE	= "user_info_preferences";
			
	// 리스트 정보를 저장할 preferences 이름
	public static final String LIST_INFO_FILE	= "list_info_preferences";
	
	// Activity Code
	public static final int GALLERY_ACTIVITY		= 0;
	public static final int CONFIGURATION_ACTIVITY	= 1;

	/**
	 * Locale codes like these are passed as the "language" column value in ContentsContinue's
	 * queries and as the locale argument to the CMS calls.
	 */
	public static final int LOCALE_KR = 0;		// 국내
	public static final int LOCALE_US = 1;		// 미국
	
	/*** 뷰어 관련 ***/
	public static final int BITMAP_MAX_INDEX = 7; 	// bitmap을 저장해놓고 있는 array의 index max 값
	public static final int SENSITIVITY = 500;						// 터치 민감도
	
	// 컨텐츠 패키지 관련 파일명
	public static final String CONTENT_INFO = "main/content.xml";
	public static final String KEY_DATA = "content.key";
	public static final String INFO_DATA = "content.info";
	public static final String CONTENT_DATA = "content.pkg";
	
}
