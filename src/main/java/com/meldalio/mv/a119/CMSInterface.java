/*
 * Client for a comics content server: each public request method posts a form-encoded body to one
 * server script, parses the reply with CMSInterfaceParser, and either returns a success flag or
 * result code, or copies the returned records into local tables through ContentsInfoData. List
 * fetches fan out: every content id in a list triggers getContent, which writes the content row,
 * its story rows and placeholder image rows whose bytes are filled in later by previewImageDown or
 * getImage. The private *DataSet helpers share the contentsInfoData field, so a caller must assign
 * it before contentDataSet, storyDataSet or imageDataSet run. Login credentials are AES-encrypted,
 * Base64-encoded and kept in SharedPreferences.
 */
package com.meldalio.mv.a119;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

/**
 * Each method opens its own connection and parser per call; only the connection and
 * database-helper fields carry over between calls, so one instance used from several threads
 * shares them.
 */
public class CMSInterface {
	/**
	 * Used for every toast, every SharedPreferences lookup and every ContentsInfoData built by
	 * this class.
	 */
	private Context context = null;
	/**
	 * Set by the methods that talk plain http (list, comic, content, story and rating-stat
	 * fetches); each call overwrites whatever the previous call left here.
	 */
	private URLConnection urlConnection = null;
	/**
	 * Database helper shared by the private *DataSet methods; contentDataSet, storyDataSet and
	 * imageDataSet read it without creating one, so the public method or helper above them must
	 * assign a fresh instance first.
	 */
	private ContentsInfoData contentsInfoData = null;
	/**
	 * Set by the methods that talk https (sign-up, sign-in, sign-off, rating and password calls);
	 * overwritten on every such call.
	 */
	private HttpsURLConnection httpsURLConnection = null;

	/**
	 * Stores the context only; no network or database work happens until a method is called.
	 */
	public CMSInterface(Context context) {
		this.context = context;
	}

	/**
	 * Registers an account and returns true only when the reply's resultCode is "0000". Code 9000
	 * shows its own localized toast, any other code shows the server's resultMsg, and a network
	 * failure shows server_error; each failure path returns false.
	 */
	public boolean signUp(String userId, String passwd, String email, String newsLetter, int locale) {
		boolean result = false;
		InputStream is = null;
		OutputStream out = null;

		// Password and email go through Uri.encode so characters such as & or = cannot split the
		// form body; userId and newsLetter are sent as given. Example: userId "ann", passwd "a&b"
		// gives "user_id=ann&password=a%26b&email=...".
		String data = "user_id=" + userId + "&password=" + Uri.encode(passwd) + "&email=" + Uri.encode(email) + "&news_letter_flag=" + newsLetter + "&target=1"
				+ "&locale=" + locale;

		try {
			String strUrl = "https://api.comicshop.example/interface/SignUp.php";
			URL url = new URL(strUrl);

			// The cast holds because the URL uses the https scheme, for which openConnection
			// returns an HttpsURLConnection.
			httpsURLConnection = (HttpsURLConnection) url.openConnection();

			httpsURLConnection.setConnectTimeout(Constants.TIME_OUT);
			httpsURLConnection.setReadTimeout(Constants.TIME_OUT);

			// Enabling output makes the request a POST once the body is written; the body must be
			// written and flushed before getInputStream, which sends the request and waits for the
			// reply.
			httpsURLConnection.setDoOutput(true);

			out = httpsURLConnection.getOutputStream();
			// getBytes uses the platform default charset, which is UTF-8 on Android.
			out.write(data.getBytes());
			out.flush();

			is = httpsURLConnection.getInputStream();

			CMSInterfaceParser cmsInterfaceParser = new CMSInterfaceParser();
			// getResult turns the reply into a flat map; this method reads its resultCode and
			// resultMsg keys.
			HashMap<String, String> joinResult = cmsInterfaceParser.getResult(is);

			// If the reply has no resultCode key, get returns null and equals throws a
			// NullPointerException, which the generic catch below logs, leaving the result false
			// with no toast.
			if (joinResult.get("resultCode").equals("0000")) {
				result = true;
			} else {
				switch (Util.toInt(joinResult.get("resultCode"))) {
				case 9000:
					Util.centerShowToast(context, R.string.error_code_9000, Toast.LENGTH_SHORT);
					break;
				default:
					Util.centerShowToast(context, joinResult.get("resultMsg"), Toast.LENGTH_SHORT);
					break;
				}

				result = false;
			}
		} catch (IOException e) {
			e.printStackTrace();

			Util.centerShowToast(context, R.string.server_error, Toast.LENGTH_SHORT);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing in finally releases both streams whether the request succeeded or threw; an
			// exception from close is logged and does not change the return value.
			try {
				if (out != null)
					out.close();

				if (is != null)
					is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Sends one user id to the server and returns true only when it answers "0000"; code 9001
	 * shows its own localized toast, other codes show resultMsg.
	 */
	public boolean checkUserId(String userId) {
		boolean result = false;
		InputStream is = null;
		OutputStream out = null;

		// The id is appended without encoding, so it must not contain form delimiters such as & or
		// =.
		String data = "user_id=" + userId;

		try {
			String strUrl = "https://api.comicshop.example/interface/CheckUserId.php";
			URL url = new URL(strUrl);

			httpsURLConnection = (HttpsURLConnection) url.openConnection();

			httpsURLConnection.setConnectTimeout(Constants.TIME_OUT);
			httpsURLConnection.setReadTimeout(Constants.TIME_OUT);

			httpsURLConnection.setDoOutput(true);

			out = httpsURLConnection.getOutputStream();
			out.write(data.getBytes());
			out.flush();

			is = httpsURLConnection.getInputStream();

			CMSInterfaceParser cmsInterfaceParser = new CMSInterfaceParser();
			HashMap<String, String> checkIdResult = cmsInterfaceParser.getResult(is);

			if (checkIdResult.get("resultCode").equals("0000")) {
				result = true;
			} else {
				switch (Util.toInt(checkIdResult.get("resultCode"))) {
				case 9001:
					Util.centerShowToast(context, R.string.error_code_9001, Toast.LENGTH_SHORT);
					break;
				default:
					Util.centerShowToast(context, checkIdResult.get("resultMsg"), Toast.LENGTH_SHORT);
					break;
				}

				result = false;
			}
		} catch (IOException e) {
			e.printStackTrace();

			Util.centerShowToast(context, R.string.server_error, Toast.LENGTH_SHORT);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();

				if (is != null)
					is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Logs in and returns true when the parsed "result" is "T", after saving the session into
	 * user_info_preferences. When it is "F" the resultCode picks a toast, except 9026, which signs
	 * off and then signs in again through signOff(userId, passwd, true) and returns that outcome.
	 */
	public boolean signIn(String userId, String passwd) {
		boolean result = false;
		InputStream is = null;
		OutputStream out = null;

		String data = "user_id=" + userId + "&password=" + Uri.encode(passwd);

		try {
			String strUrl = "https://api.comicshop.example/interface/SignIn.php";
			URL url = new URL(strUrl);

			httpsURLConnection = (HttpsURLConnection) url.openConnection();

			httpsURLConnection.setConnectTimeout(Constants.TIME_OUT);
			httpsURLConnection.setReadTimeout(Constants.TIME_OUT);

			httpsURLConnection.setDoOutput(true);

			out = httpsURLConnection.getOutputStream();
			out.write(data.getBytes());
			out.flush();

			is = httpsURLConnection.getInputStream();

			CMSInterfaceParser cmsInterfaceParser = new CMSInterfaceParser();
			// getLoginResult is used instead of getResult because this reply carries result,
			// loginTime and loginToken in addition to the codes.
			HashMap<String, String> loginResult = cmsInterfaceParser.getLoginResult(is);

			if (loginResult.get("result").equals("T")) {
				// Each value is committed separately and synchronously, in the order shown, so a
				// reader that runs between commits may see only some of them.
				SharedPreferences pref = context.getSharedPreferences("user_info_preferences", Activity.MODE_PRIVATE);
				pref.edit().putBoolean("result", true).commit();
				// The id and password are AES-encrypted by aseEncrypto and then Base64-encoded so
				// the bytes fit in a string preference; reading them back needs Base64 decoding
				// followed by aseDecrypto.
				pref.edit().putString("userId", BaseN.std64.encode(aseEncrypto(userId))).commit();
				pref.edit().putString("passwd", BaseN.std64.encode(aseEncrypto(passwd))).commit();
				pref.edit().putString("loginTime", loginResult.get("loginTime")).commit();
				pref.edit().putString("loginToken", loginResult.get("loginToken")).commit();

				result = true;
			} else if (loginResult.get("result").equals("F")) {
				result = false;

				switch (Util.toInt(loginResult.get("resultCode"))) {
				case 9002:
					Util.centerShowToast(context, R.string.error_code_9002, Toast.LENGTH_SHORT);
					break;
				case 9019:
					Util.centerShowToast(context, R.string.error_code_9019, Toast.LENGTH_SHORT);
					break;
				case 9025:
					Util.centerShowToast(context, R.string.error_code_9025, Toast.LENGTH_SHORT);
					break;
				case 9026:
					// signOff with resign set clears the stored login flag and, if the server
					// accepted the sign-off, calls signIn again with the same credentials, so this
					// branch returns the second login attempt's outcome.
					result = signOff(userId, passwd, true);
					break;
				case 9036:
					Util.centerShowToast(context, R.string.error_code_9036, Toast.LENGTH_SHORT);
					break;
				default:
					Util.centerShowToast(context, loginResult.get("resultMsg"), Toast.LENGTH_SHORT);
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();

			Util.centerShowToast(context, R.string.server_error, Toast.LENGTH_SHORT);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();

				if (is != null)
					is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Posts the credentials to the sign-off script; on "0000" it clears the stored login flag and
	 * returns true, or, when resign is set, returns the result of a fresh signIn instead. Codes
	 * 9019 and 9027 have their own toasts.
	 */
	public boolean signOff(String userId, String passwd, boolean resign) {
		boolean result = false;
		InputStream is = null;
		OutputStream out = null;

		// The same body shape as signIn: id raw, password URI-encoded.
		String data = "user_id=" + userId + "&password=" + Uri.encode(passwd);

		try {
			String strUrl = "https://api.comicshop.example/interface/SignOff.php";
			URL url = new URL(strUrl);

			httpsURLConnection = (HttpsURLConnection) url.openConnection();

			httpsURLConnection.setConnectTimeout(Constants.TIME_OUT);
			httpsURLConnection.setReadTimeout(Constants.TIME_OUT);

			httpsURLConnection.setDoOutput(true);

			out = httpsURLConnection.getOutputStream();
			out.write(data.getBytes());
			out.flush();

			is = httpsURLConnection.getInputStream();

			CMSInterfaceParser cmsInterfaceParser = new CMSInterfaceParser();
			HashMap<String, String> logoutResult = cmsInterfaceParser.getResult(is);

			if (logoutResult.get("resultCode").equals("0000")) {
				SharedPreferences pref = context.getSharedPreferences("user_info_preferences", Activity.MODE_PRIVATE);
				// Only the boolean flag is reset; the stored encrypted id, password, loginTime and
				// loginToken stay in place.
				pref.edit().putBoolean("result", false).commit();

				result = true;

				if (resign) {
					// Called only after a successful sign-off, which is how signIn recovers from
					// code 9026.
					result = signIn(userId, passwd);
				}
			} else {
				switch (Util.toInt(logoutResult.get("resultCode"))) {
				case 9019:
					Util.centerShowToast(context, R.string.error_code_9019, Toast.LENGTH_SHORT);
					break;
				case 9027:
					Util.centerShowToast(context, R.string.error_code_9027, Toast.LENGTH_SHORT);
					break;
				default:
					Util.centerShowToast(context, logoutResult.get("resultMsg"), Toast.LENGTH_SHORT);
					break;
				}

				result = false;
			}
		} catch (IOException e) {
			e.printStackTrace();

			Util.centerShowToast(context, R.string.server_error, Toast.LENGTH_SHORT);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();

				if (is != null)
					is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Fetches the featured list over plain http and, for each service entry, records its content
	 * ids through listDataSet, which also calls getContent for every id, so one call makes one
	 * list request plus one request per content id. After all entries are written, nowDate is
	 * stored under lastUpdateKey in list_info_preferences and true is returned.
	 */
	public boolean getFeaturedList(String lastUpdateKey, String lastUpdate, String nowDate, int locale) {
		boolean result = false;
		InputStream is = null;
		OutputStream out = null;

		// lastUpdate is what the caller stored last time under lastUpdateKey; it is sent unencoded
		// as last_update_date alongside the locale.
		String data = "last_update_date=" + lastUpdate + "&locale=" + locale + "&target=1";

		try {
			String strUrl = "http://api.comicshop.example/interface/FeaturedList.php";
			URL url = new URL(strUrl);
			// Plain http, so the generic URLConnection field is used rather than the https one.
			urlConnection = url.openConnection();

			urlConnection.setConnectTimeout(Constants.TIME_OUT);
			urlConnection.setReadTimeout(Constants.TIME_OUT);

			urlConnection.setDoOutput(true);

			out = urlConnection.getOutputStream();
			out.write(data.getBytes());
			out.flush();

			is = urlConnection.getInputStream();

			CMSInterfaceParser cmsInterfaceParser = new CMSInterfaceParser();
			// getContentList returns Object values: "result" and "language" as strings and
			// "serviceList" as a list of maps, each with "type" and a String[] under "contentId".
			HashMap<String, Object> contentListInfo = cmsInterfaceParser.getContentList(is);

			// A missing "result" key throws NullPointerException on toString and ends in the
			// generic catch with false.
			if (contentListInfo.get("result").toString().equals("T")) {
				String language = contentListInfo.get("language").toString();
				ArrayList<HashMap<String, Object>> serviceList = (ArrayList<HashMap<String, Object>>) contentListInfo.get("serviceList");

				for (HashMap<String, Object> serviceContent : serviceList) {
					String type = serviceContent.get("type").toString();
					String[] contentId = (String[]) serviceContent.get("contentId");
					// Non-genre lists always use genre "0", which is part of the row key
					// (language, content_id, type, genre) in list_update_info_table.
					String genre = "0";

					listDataSet(locale, nowDate, language, contentId, type, genre);
				}

				SharedPreferences pref = context.getSharedPreferences("list_info_preferences", Activity.MODE_PRIVATE);
				// The new date is written only after every entry is processed, so an exception
				// inside the loop leaves the old date and the next call sends the old
				// last_update_date again.
				pref.edit().putString(lastUpdateKey, nowDate).commit();

				result = true;
			} else if (contentListInfo.get("result").toString().equals("F")) {
				result = false;
			}
		} catch (IOException e) {
			e.printStackTrace();

			Util.centerShowToast(context, R.string.server_error, Toast.LENGTH_SHORT);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();

				if (is != null)
					is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Same flow as getFeaturedList against the hot-now script: one list request, then listDataSet
	 * per service entry with the entry's type and genre "0", then nowDate saved under
	 * lastUpdateKey.
	 */
	public boolean getHotNowList(String lastUpdateKey, String lastUpdate, String nowDate, int locale) {
		boolean result = false;
		InputStream is = null;
		OutputStream out = null;

		// The body is identical to the featured and free lists; only the script differs.
		String data = "last_update_date=" + lastUpdate + "&locale=" + locale + "&target=1";

		try {
			String strUrl = "http://api.comicshop.example/interface/HotNowList.php";
			URL url = new URL(strUrl);
			urlConnection = url.openConnection();

			urlConnection.setConnectTimeout(Constants.TIME_OUT);
			urlConnection.setReadTimeout(Constants.TIME_OUT);

			urlConnection.setDoOutput(true);

			out = urlConnection.getOutputStream();
			out.write(data.getBytes());
			out.flush();

			is = urlConnection.getInputStream();

			CMSInterfaceParser cmsInterfaceParser = new CMSInterfaceParser();
			HashMap<String, Object> contentListInfo = cmsInterfaceParser.getContentList(is);

			// Rows are keyed by type as well as id, so a content id that also appears in another
			// list gets a separate list_update_info_table row.
			if (contentListInfo.get("result").toString().equals("T")) {
				String language = contentListInfo.get("language").toString();
				ArrayList<HashMap<String, Object>> serviceList = (ArrayList<HashMap<String, Object>>) contentListInfo.get("serviceList");

				for (HashMap<String, Object> serviceContent : serviceList) {
					String type = serviceContent.get("type").toString();
					String[] contentId = (String[]) serviceContent.get("contentId");
					String genre = "0";

					listDataSet(locale, nowDate, language, contentId, type, genre);
				}

				SharedPreferences pref = context.getSharedPreferences("list_info_preferences", Activity.MODE_PRIVATE);
				// Only reached when every service entry was written without an exception.
				pref.edit().putString(lastUpdateKey, nowDate).commit();

				result = true;
			} else if (contentListInfo.get("result").toString().equals("F")) {
				result = false;
			}
		} catch (IOException e) {
			e.printStackTrace();

			Util.centerShowToast(context, R.string.server_error, Toast.LENGTH_SHORT);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();

				if (is != null)
					is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Same flow as getFeaturedList against the free-list script: each content id gets a list row
	 * and a getContent call, and nowDate is saved only after the whole loop.
	 */
	public boolean getFreeList(String lastUpdateKey, String lastUpdate, String nowDate, int locale) {
		boolean result = false;
		InputStream is = null;
		OutputStream out = null;

		// last_update_date lets the server decide what to send back relative to the caller's
		// previous fetch.
		String data = "last_update_date=" + lastUpdate + "&locale=" + locale + "&target=1";

		try {
			String strUrl = "http://api.comicshop.example/interface/FreeList.php";
			URL url = new URL(strUrl);
			urlConnection = url.openConnection();

			urlConnection.setConnectTimeout(Constants.TIME_OUT);
			urlConnection.setReadTimeout(Constants.TIME_OUT);

			urlConnection.setDoOutput(true);

			out = urlConnection.getOutputStream();
			out.write(data.getBytes());
			out.flush();

			is = urlConnection.getInputStream();

			CMSInterfaceParser cmsInterfaceParser = new CMSInterfaceParser();
			HashMap<String, Object> contentListInfo = cmsInterfaceParser.getContentList(is);

			if (contentListInfo.get("result").toString().equals("T")) {
				String language = contentListInfo.get("language").toString();
				ArrayList<HashMap<String, Object>> serviceList = (ArrayList<HashMap<String, Object>>) contentListInfo.get("serviceList");

				for (HashMap<String, Object> serviceContent : serviceList) {
					String type = serviceContent.get("type").toString();
					// A null contentId array would throw in listDataSet's length check, ending in
					// the generic catch.
					String[] contentId = (String[]) serviceContent.get("contentId");
					String genre = "0";

					listDataSet(locale, nowDate, language, contentId, type, genre);
				}

				SharedPreferences pref = context.getSharedPreferences("list_info_preferences", Activity.MODE_PRIVATE);
				// The key is chosen by the caller, so different screens can track their own last
				// fetch of the same list.
				pref.edit().putString(lastUpdateKey, nowDate).commit();

				result = true;
			} else if (contentListInfo.get("result").toString().equals("F")) {
				result = false;
			}
		} catch (IOException e) {
			e.printStackTrace();

			Util.centerShowToast(context, R.string.server_error, Toast.LENGTH_SHORT);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();

				if (is != null)
					is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Fetches one genre's list, passing genre and order through to the server. Every returned
	 * content id is stored with type "3" and the requested genre, so each genre keeps its own
	 * rows; for example genre "5" and id "C1" give the key (language, "C1", "3", "5").
	 */
	public boolean getGenreList(String lastUpdateKey, String lastUpdate, String nowDate, int locale, String genre, String order) {
		boolean result = false;
		InputStream is = null;
		OutputStream out = null;

		// genre and order are appended unencoded, like last_update_date.
		String data = "last_update_date=" + lastUpdate + "&locale=" + locale + "&target=1" + "&genre=" + genre + "&order="
				+ order;

		try {
			String strUrl = "http://api.comicshop.example/interface/GenreList.php";
			URL url = new URL(strUrl);
			urlConnection = url.openConnection();

			urlConnection.setConnectTimeout(Constants.TIME_OUT);
			urlConnection.setReadTimeout(Constants.TIME_OUT);

			urlConnection.setDoOutput(true);

			out = urlConnection.getOutputStream();
			out.write(data.getBytes());
			out.flush();

			is = urlConnection.getInputStream();

			CMSInterfaceParser cmsInterfaceParser = new CMSInterfaceParser();
			HashMap<String, Object> contentListInfo = cmsInterfaceParser.getContentList(is);

			if (contentListInfo.get("result").toString().equals("T")) {
				String language = contentListInfo.get("language").toString();
				ArrayList<HashMap<String, Object>> serviceList = (ArrayList<HashMap<String, Object>>) contentListInfo.get("serviceList");

				for (HashMap<String, Object> serviceContent : serviceList) {
					String[] contentId = (String[]) serviceContent.get("contentId");
					// The entry's own "type" value is not read here; genre rows always use "3".
					String type = "3";

					listDataSet(locale, nowDate, language, contentId, type, genre);
				}

				SharedPreferences pref = context.getSharedPreferences("list_info_preferences", Activity.MODE_PRIVATE);
				// Stored under the caller's key, which is expected to differ per genre and order
				// when those are tracked separately.
				pref.edit().putString(lastUpdateKey, nowDate).commit();

				result = true;
			} else if (contentListInfo.get("result").toString().equals("F")) {
				result = false;
			}
		} catch (IOException e) {
			e.printStackTrace();

			Util.centerShowToast(context, R.string.server_error, Toast.LENGTH_SHORT);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();

				if (is != null)
					is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Fetches banners and stores one image_info_table row per banner with image_type "4",
	 * image_cnt equal to the banner's id and image_down "N", so the bytes are downloaded later by
	 * getImage. targetAds is stored as the content_id of every banner row.
	 */
	public boolean getBannerList(String lastUpdateKey, String lastUpdate, String nowDate, int locale, String targetAds) {
		boolean result = false;
		InputStream is = null;
		OutputStream out = null;

		String data = "last_update_date=" + lastUpdate + "&locale=" + locale + "&target=1";

		try {
			String strUrl = "http://api.comicshop.example/interface/GetBanners.php";
			URL url = new URL(strUrl);
			urlConnection = url.openConnection();

			urlConnection.setConnectTimeout(Constants.TIME_OUT);
			urlConnection.setReadTimeout(Constants.TIME_OUT);

			urlConnection.setDoOutput(true);

			out = urlConnection.getOutputStream();
			out.write(data.getBytes());
			out.flush();

			is = urlConnection.getInputStream();

			CMSInterfaceParser cmsInterfaceParser = new CMSInterfaceParser();
			HashMap<String, Object> bannerInfoList = cmsInterfaceParser.getBannerList(is);

			if (bannerInfoList.get("result").toString().equals("T")) {
				String language = bannerInfoList.get("language").toString();
				// Each banner map supplies comicId, id and phoneImg; phoneImg is the path later
				// appended to the host by imageDown.
				ArrayList<HashMap<String, String>> bannerList = (ArrayList<HashMap<String, String>>) bannerInfoList.get("bannerList");

				for (HashMap<String, String> bannerInfo : bannerList) {
					String comicId = bannerInfo.get("comicId");
					String contentId = targetAds;
					String imageType = "4";
					String imageCnt = bannerInfo.get("id");
					// "N" marks the row as not yet downloaded, which makes getImage fetch and
					// store the bytes on first display.
					String imageDown = "N";
					String imageUrl = bannerInfo.get("phoneImg");

					// bannerDataSet replaces any row with the same language, type and id, so only
					// banners present in this reply are rewritten.
					bannerDataSet(language, comicId, contentId, imageType, imageCnt, imageDown, imageUrl);
				}

				SharedPreferences pref = context.getSharedPreferences("list_info_preferences", Activity.MODE_PRIVATE);
				pref.edit().putString(lastUpdateKey, nowDate).commit();

				result = true;
			} else if (bannerInfoList.get("result").toString().equals("F")) {
				result = false;
			}
		} catch (IOException e) {
			e.printStackTrace();

			Util.centerShowToast(context, R.string.server_error, Toast.LENGTH_SHORT);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();

				if (is != null)
					is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Posts a rating and comment and returns "0000" on success, the server's resultCode otherwise,
	 * or an empty string when the request throws. On success the comment is also inserted locally
	 * through commentDataSet.
	 */
	public String setRating(String userId, String contentId, int rating, String comment, String token) {
		String result = "";
		InputStream is = null;
		OutputStream out = null;

		// The token is proven by sending SHA-1 of token + userId, Base64-encoded and then
		// URI-encoded because Base64 can contain +, / and =, which would be misread in a form
		// body. Example: token "abc" and userId "ann" hash the string "abcann".
		String data = "user_id=" + userId + "&content_id=" + contentId + "&rating=" + rating + "&comment=" + Uri.encode(comment) + "&token="
				+ Uri.encode(BaseN.std64.encode(new CryptoModule().hashSHA1(token + userId)));

		try {
			String strUrl = "https://api.comicshop.example/interface/SetRating.php";
			URL url = new URL(strUrl);

			httpsURLConnection = (HttpsURLConnection) url.openConnection();

			httpsURLConnection.setConnectTimeout(Constants.TIME_OUT);
			httpsURLConnection.setReadTimeout(Constants.TIME_OUT);

			httpsURLConnection.setDoOutput(true);

			out = httpsURLConnection.getOutputStream();
			out.write(data.getBytes());
			out.flush();

			is = httpsURLConnection.getInputStream();

			CMSInterfaceParser cmsInterfaceParser = new CMSInterfaceParser();
			HashMap<String, String> setRatingResult = cmsInterfaceParser.getResult(is);

			if (setRatingResult.get("resultCode").equals("0000")) {
				HashMap<String, String> commentInfo = new HashMap<String, String>();
				commentInfo.put("userId", userId);
				commentInfo.put("comment", comment);
				commentInfo.put("rating", String.valueOf(rating));

				// commentDataSet only inserts when this user has no row for the content yet, so a
				// changed rating does not replace an older local row.
				commentDataSet(contentId, commentInfo);

				result = "0000";
			} else {
				// Failure codes are returned to the caller without a toast; only network errors
				// show one here.
				result = setRatingResult.get("resultCode");
			}
		} catch (IOException e) {
			e.printStackTrace();

			Util.centerShowToast(context, R.string.server_error, Toast.LENGTH_SHORT);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();

				if (is != null)
					is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Checks the user's rating for a content and returns "0000" when the reply says "T" and its
	 * checksum matches, "9019" on a mismatch, the server's resultCode on "F", and an empty string
	 * on an exception or any other reply. The rating value itself is neither returned nor stored.
	 */
	public String getRating(String userId, String contentId, String token) {
		String result = "";
		InputStream is = null;
		OutputStream out = null;

		// Same token proof as setRating: Base64 of SHA-1 over token + userId, URI-encoded.
		String data = "user_id=" + userId + "&content_id=" + contentId + "&token=" + Uri.encode(BaseN.std64.encode(new CryptoModule().hashSHA1(token + userId)));

		try {
			String strUrl = "https://api.comicshop.example/interface/GetRating.php";
			URL url = new URL(strUrl);

			httpsURLConnection = (HttpsURLConnection) url.openConnection();

			httpsURLConnection.setConnectTimeout(Constants.TIME_OUT);
			httpsURLConnection.setReadTimeout(Constants.TIME_OUT);

			httpsURLConnection.setDoOutput(true);

			out = httpsURLConnection.getOutputStream();
			out.write(data.getBytes());
			out.flush();

			is = httpsURLConnection.getInputStream();

			CMSInterfaceParser cmsInterfaceParser = new CMSInterfaceParser();
			HashMap<String, String> ratingInfo = cmsInterfaceParser.getRatingInfo(is);

			if (ratingInfo.get("result").equals("T")) {
				String rating = ratingInfo.get("rating");
				// The expected checksum is Base64 of SHA-256 over userId followed by the returned
				// rating; for userId "ann" and rating "4" the hashed text is "ann4".
				String checksum = BaseN.std64.encode(new CryptoModule().hashSHA256(userId + rating));

				if (checksum.equals(ratingInfo.get("checksum"))) {
					result = "0000";
				} else {
					result = "9019";
				}
			} else if (ratingInfo.get("result").equals("F")) {
				result = ratingInfo.get("resultCode");
			}
		} catch (IOException e) {
			e.printStackTrace();

			Util.centerShowToast(context, R.string.server_error, Toast.LENGTH_SHORT);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();

				if (is != null)
					is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Downloads all comments for a content and inserts each through commentDataSet, returning true
	 * on "T". Codes 9014 and 9028 fail silently, 9019 shows its localized toast and any other code
	 * shows resultMsg.
	 */
	public boolean getRatingComments(String contentId) {
		boolean result = false;
		InputStream is = null;
		OutputStream out = null;

		String data = "content_id=" + contentId;

		try {
			String strUrl = "https://api.comicshop.example/interface/GetRatingComments.php";
			URL url = new URL(strUrl);

			httpsURLConnection = (HttpsURLConnection) url.openConnection();

			httpsURLConnection.setConnectTimeout(Constants.TIME_OUT);
			httpsURLConnection.setReadTimeout(Constants.TIME_OUT);

			httpsURLConnection.setDoOutput(true);

			out = httpsURLConnection.getOutputStream();
			out.write(data.getBytes());
			out.flush();

			is = httpsURLConnection.getInputStream();

			CMSInterfaceParser cmsInterfaceParser = new CMSInterfaceParser();
			HashMap<String, Object> commentListInfo = cmsInterfaceParser.getCommentList(is);

			if (commentListInfo.get("result").toString().equals("T")) {
				ArrayList<HashMap<String, String>> commentList = (ArrayList<HashMap<String, String>>) commentListInfo.get("commentList");

				// Each comment map must carry userId, comment and rating, the keys commentDataSet
				// reads.
				for (HashMap<String, String> commentInfo : commentList) {
					commentDataSet(contentId, commentInfo);
				}

				result = true;
			} else if (commentListInfo.get("result").toString().equals("F")) {
				switch (Util.toInt(commentListInfo.get("resultCode").toString())) {
				case 9014:
					break;
				case 9028:
					break;
				case 9019:
					Util.centerShowToast(context, R.string.error_code_9019, Toast.LENGTH_SHORT);
					break;
				default:
					Util.centerShowToast(context, commentListInfo.get("resultMsg").toString(), Toast.LENGTH_SHORT);
					break;
				}

				result = false;
			}
		} catch (IOException e) {
			e.printStackTrace();

			Util.centerShowToast(context, R.string.server_error, Toast.LENGTH_SHORT);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();

				if (is != null)
					is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Fetches a content's rating statistics over plain http and upserts ratingCount and rating
	 * into content_rating_info_table; returns true on "T". Code 9014 is silent, other failure
	 * codes show resultMsg.
	 */
	public boolean getContentRating(String contentId) {
		boolean result = false;
		InputStream is = null;
		OutputStream out = null;

		String data = "content_id=" + contentId;

		try {
			String strUrl = "http://api.comicshop.example/interface/GetContentRatingStat.php";
			URL url = new URL(strUrl);
			urlConnection = url.openConnection();

			urlConnection.setConnectTimeout(Constants.TIME_OUT);
			urlConnection.setReadTimeout(Constants.TIME_OUT);

			urlConnection.setDoOutput(true);

			out = urlConnection.getOutputStream();
			out.write(data.getBytes());
			out.flush();

			is = urlConnection.getInputStream();

			CMSInterfaceParser cmsInterfaceParser = new CMSInterfaceParser();
			HashMap<String, String> contentRating = cmsInterfaceParser.getContentRating(is);

			if (contentRating.get("result").equals("T")) {
				// contentRatingSet creates its own ContentsInfoData, so no field set-up is needed
				// here.
				contentRatingSet(contentId, contentRating.get("ratingCount"), contentRating.get("rating"));

				result = true;
			} else if (contentRating.get("result").equals("F")) {
				switch (Util.toInt(contentRating.get("resultCode").toString())) {
				case 9014:
					break;
				default:
					Util.centerShowToast(context, contentRating.get("resultMsg"), Toast.LENGTH_SHORT);
					break;
				}

				result = false;
			}
		} catch (IOException e) {
			e.printStackTrace();

			Util.centerShowToast(context, R.string.server_error, Toast.LENGTH_SHORT);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();

				if (is != null)
					is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Fetches one comic and upserts its comic_info_table row keyed by the reply's language and the
	 * requested comicId. When contentInclude is nonzero the reply also carries a contentList, and
	 * each entry is stored through contentDataSet with its stories, previews and thumbnails.
	 */
	public boolean getComic(int locale, String comicId, int contentInclude) {
		boolean result = false;
		InputStream is = null;
		OutputStream out = null;

		String data = "locale=" + locale + "&comic_id=" + comicId + "&target=1" + "&content_include=" + contentInclude;

		try {
			String strUrl = "http://api.comicshop.example/interface/GetComic.php";
			URL url = new URL(strUrl);
			urlConnection = url.openConnection();

			urlConnection.setConnectTimeout(Constants.TIME_OUT);
			urlConnection.setReadTimeout(Constants.TIME_OUT);

			urlConnection.setDoOutput(true);

			out = urlConnection.getOutputStream();
			out.write(data.getBytes());
			out.flush();

			is = urlConnection.getInputStream();

			CMSInterfaceParser cmsInterfaceParser = new CMSInterfaceParser();
			// contentInclude is passed to the parser as well, so the parser knows whether to read
			// the contentList.
			HashMap<String, Object> comicInfo = cmsInterfaceParser.getComicInfo(is, contentInclude);

			if (comicInfo.get("result").toString().equals("T")) {
				// Assigned before any helper runs, because contentDataSet and its callees use this
				// field.
				contentsInfoData = new ContentsInfoData(context);

				String language = comicInfo.get("language").toString();
				String genre = comicInfo.get("genre").toString();
				String comicNm = comicInfo.get("comicNm").toString();

				// Story and picture authors arrive as nested maps; a missing key in either throws
				// NullPointerException, caught by the generic catch with false.
				HashMap<String, String> storyAuthInfo = (HashMap<String, String>) comicInfo.get("storyAuthInfo");
				String storyAuthorNm = storyAuthInfo.get("authorNm").toString();
				String storyProfile = storyAuthInfo.get("profile").toString();
				String storyMajorComics = storyAuthInfo.get("majorComics").toString();

				HashMap<String, String> pictureAuthInfo = (HashMap<String, String>) comicInfo.get("pictureAuthInfo");
				String pictureAuthorNm = pictureAuthInfo.get("authorNm").toString();
				String pictureProfile = pictureAuthInfo.get("profile").toString();
				String pictureMajorComics = pictureAuthInfo.get("majorComics").toString();

				String comicRate = comicInfo.get("comicRate").toString();

				String[] columns = { "comic_id" };
				String selection = "language=? and comic_id=?";
				String[] selectionArgs = { language, comicId };
				// A select for the key decides between update and insert, giving one row per
				// language and comic id.
				ArrayList<HashMap<String, String>> contentsResultData = contentsInfoData.select("comic_info_table", columns, selection, selectionArgs,
						null, null, null);

				ContentValues values = new ContentValues();
				values.put("language", language);
				values.put("comic_id", comicId);
				values.put("genre", genre);
				values.put("comic_name", comicNm);
				values.put("story_author_name", storyAuthorNm);
				values.put("story_author_profile", storyProfile);
				values.put("story_author_major_comics", storyMajorComics);
				values.put("pic_author_name", pictureAuthorNm);
				values.put("pic_author_profile", pictureProfile);
				values.put("pic_author_major_comics", pictureMajorComics);
				values.put("comic_rate", comicRate);

				if (contentsResultData != null && !contentsResultData.isEmpty()) {
					contentsInfoData.update("comic_info_table", values, selection, selectionArgs);
				} else {
					contentsInfoData.insert("comic_info_table", values);
				}

				// Contents are written only after the comic row, in reply order.
				if (contentInclude != 0) {
					ArrayList<HashMap<String, Object>> contentList = (ArrayList<HashMap<String, Object>>) comicInfo.get("contentList");

					for (HashMap<String, Object> contentInfo : contentList) {
						contentDataSet(contentInfo);
					}
				}

				result = true;
			} else if (comicInfo.get("result").toString().equals("F")) {
				result = false;
			}
		} catch (IOException e) {
			e.printStackTrace();

			Util.centerShowToast(context, R.string.server_error, Toast.LENGTH_SHORT);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();

				if (is != null)
					is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Fetches one content and stores it through contentDataSet; returns true on "T". Code 9016 is
	 * silent, 9022 and 9023 have localized toasts, and other codes show resultMsg. listDataSet
	 * calls this once per listed id.
	 */
	public boolean getContent(int locale, String contentId) {
		boolean result = false;
		InputStream is = null;
		OutputStream out = null;

		String data = "locale=" + locale + "&content_id=" + contentId + "&target=1";

		try {
			String strUrl = "http://api.comicshop.example/interface/GetContent.php";
			URL url = new URL(strUrl);
			urlConnection = url.openConnection();

			urlConnection.setConnectTimeout(Constants.TIME_OUT);
			urlConnection.setReadTimeout(Constants.TIME_OUT);

			urlConnection.setDoOutput(true);

			out = urlConnection.getOutputStream();
			out.write(data.getBytes());
			out.flush();

			is = urlConnection.getInputStream();

			CMSInterfaceParser cmsInterfaceParser = new CMSInterfaceParser();
			HashMap<String, Object> contentInfo = cmsInterfaceParser.getContentInfo(is);

			if (contentInfo.get("result").toString().equals("T")) {
				// Must precede contentDataSet, which reads the field without creating one.
				contentsInfoData = new ContentsInfoData(context);
				contentDataSet(contentInfo);

				result = true;
			} else if (contentInfo.get("result").toString().equals("F")) {
				switch (Util.toInt(contentInfo.get("resultCode").toString())) {
				case 9016:
					break;
				case 9022:
					Util.centerShowToast(context, R.string.error_code_9022, Toast.LENGTH_SHORT);
					break;
				case 9023:
					Util.centerShowToast(context, R.string.error_code_9023, Toast.LENGTH_SHORT);
					break;
				default:
					Util.centerShowToast(context, contentInfo.get("resultMsg").toString(), Toast.LENGTH_SHORT);
					break;
				}

				result = false;
			}
		} catch (IOException e) {
			e.printStackTrace();

			Util.centerShowToast(context, R.string.server_error, Toast.LENGTH_SHORT);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();

				if (is != null)
					is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Fetches only the story entries of a content and upserts each through storyDataSet, which
	 * also adds an image row per story. contentId comes from the argument while language, comicId
	 * and unitNo come from the reply. Code 9017 is silent; 9022 and 9023 have localized toasts.
	 */
	public boolean getContentStory(int locale, String contentId) {
		boolean result = false;
		InputStream is = null;
		OutputStream out = null;

		String data = "locale=" + locale + "&content_id=" + contentId + "&target=1";

		try {
			String strUrl = "http://api.comicshop.example/interface/GetContentStory.php";
			URL url = new URL(strUrl);
			urlConnection = url.openConnection();

			urlConnection.setConnectTimeout(Constants.TIME_OUT);
			urlConnection.setReadTimeout(Constants.TIME_OUT);

			urlConnection.setDoOutput(true);

			out = urlConnection.getOutputStream();
			out.write(data.getBytes());
			out.flush();

			is = urlConnection.getInputStream();

			CMSInterfaceParser cmsInterfaceParser = new CMSInterfaceParser();
			HashMap<String, Object> storyInfoList = cmsInterfaceParser.getStoryList(is);

			if (storyInfoList.get("result").toString().equals("T")) {
				String language = storyInfoList.get("language").toString();
				String comicId = storyInfoList.get("comicId").toString();
				String unitNo = storyInfoList.get("unitNo").toString();
				ArrayList<HashMap<String, String>> storyList = (ArrayList<HashMap<String, String>>) storyInfoList.get("storyList");

				for (HashMap<String, String> storyInfo : storyList) {
					// A new helper is assigned on every iteration, right before storyDataSet reads
					// the field.
					contentsInfoData = new ContentsInfoData(context);
					storyDataSet(language, comicId, contentId, unitNo, storyInfo);
				}

				result = true;
			} else if (storyInfoList.get("result").toString().equals("F")) {
				switch (Util.toInt(storyInfoList.get("resultCode").toString())) {
				case 9017:
					break;
				case 9022:
					Util.centerShowToast(context, R.string.error_code_9022, Toast.LENGTH_SHORT);
					break;
				case 9023:
					Util.centerShowToast(context, R.string.error_code_9023, Toast.LENGTH_SHORT);
					break;
				default:
					Util.centerShowToast(context, storyInfoList.get("resultMsg").toString(), Toast.LENGTH_SHORT);
					break;
				}

				result = false;
			}
		} catch (IOException e) {
			e.printStackTrace();

			Util.centerShowToast(context, R.string.server_error, Toast.LENGTH_SHORT);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();

				if (is != null)
					is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Asks the server to reset the password for userId and returns true on "0000"; code 9030 shows
	 * its localized toast, other codes show resultMsg.
	 */
	public boolean resetPasswd(String userId) {
		boolean result = false;
		InputStream is = null;
		OutputStream out = null;

		String data = "user_id=" + userId;

		try {
			String strUrl = "https://api.comicshop.example/interface/ResetPasswd.php";
			URL url = new URL(strUrl);

			httpsURLConnection = (HttpsURLConnection) url.openConnection();

			httpsURLConnection.setConnectTimeout(Constants.TIME_OUT);
			httpsURLConnection.setReadTimeout(Constants.TIME_OUT);

			httpsURLConnection.setDoOutput(true);

			out = httpsURLConnection.getOutputStream();
			out.write(data.getBytes());
			out.flush();

			is = httpsURLConnection.getInputStream();

			CMSInterfaceParser cmsInterfaceParser = new CMSInterfaceParser();
			HashMap<String, String> resetPasswdResult = cmsInterfaceParser.getResult(is);

			if (resetPasswdResult.get("resultCode").equals("0000")) {
				result = true;
			} else {
				switch (Util.toInt(resetPasswdResult.get("resultCode"))) {
				case 9030:
					Util.centerShowToast(context, R.string.error_code_9030, Toast.LENGTH_SHORT);
					break;
				default:
					Util.centerShowToast(context, resetPasswdResult.get("resultMsg"), Toast.LENGTH_SHORT);
					break;
				}

				result = false;
			}
		} catch (IOException e) {
			e.printStackTrace();

			Util.centerShowToast(context, R.string.server_error, Toast.LENGTH_SHORT);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();

				if (is != null)
					is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * For each content id, upserts a list_update_info_table row keyed by (language, id, type,
	 * genre) with update_date set to the passed date (callers pass nowDate), then fetches that
	 * content with getContent. An empty array writes nothing and makes no requests.
	 */
	private void listDataSet(int locale, String lastUpdate, String language, String[] contentId, String type, String genre) {
		// getContent assigns a new helper to this field on each call, so from the second iteration
		// on the select below runs on the helper that getContent left behind.
		contentsInfoData = new ContentsInfoData(context);

		for (int i = 0, contentIdLen = contentId.length; i < contentIdLen; i++) {
			String[] columns = { "content_id" };
			String selection = "language=? and content_id=? and type=? and genre=?";
			String[] selectionArgs = { language, contentId[i], type, genre };
			ArrayList<HashMap<String, String>> listResultData = contentsInfoData.select("list_update_info_table", columns, selection, selectionArgs,
					null, null, null);

			ContentValues values = new ContentValues();
			// On update only update_date changes; the key columns are added below only for an
			// insert.
			values.put("update_date", lastUpdate);

			if (listResultData != null && !listResultData.isEmpty()) {
				contentsInfoData.update("list_update_info_table", values, selection, selectionArgs);
			} else {
				values.put("language", language);
				values.put("content_id", contentId[i]);
				values.put("type", type);
				values.put("genre", genre);

				contentsInfoData.insert("list_update_info_table", values);
			}

			// The boolean from getContent is ignored, so one failed content fetch neither stops
			// the loop nor prevents the caller from saving its new list date.
			getContent(locale, contentId[i]);
		}
	}

	/**
	 * Writes one parsed content into the local tables in this order: its stories, its preview
	 * image rows, the contents_info_table row (upsert keyed by language, comic and content id),
	 * and finally the phone and banner thumbnail image rows. Reads the contentsInfoData field, so
	 * the caller must set it first.
	 */
	private void contentDataSet(HashMap<String, Object> contentInfo) {
		String language = contentInfo.get("language").toString();
		String comicId = contentInfo.get("comicId").toString();
		String contentId = contentInfo.get("contentId").toString();
		String unitNo = contentInfo.get("unitNo").toString();
		String publishDate = contentInfo.get("publishDate").toString();
		String price = contentInfo.get("price").toString();
		String viewType = contentInfo.get("viewType").toString();
		String target = contentInfo.get("target").toString();
		String contentNm = contentInfo.get("contentNm").toString();
		String desc = contentInfo.get("desc").toString();
		String synopsis = contentInfo.get("synopsis").toString();
		String publisher = contentInfo.get("publisher").toString();
		String phoneThumb = contentInfo.get("phoneThumb").toString();
		String bannerThumb = contentInfo.get("bannerThumb").toString();

		ArrayList<HashMap<String, String>> storyList = (ArrayList<HashMap<String, String>>) contentInfo.get("storyList");
		// A null storyList or previewList throws NullPointerException here, which propagates to
		// the calling request method's generic catch.
		for (HashMap<String, String> storyInfo : storyList) {
			storyDataSet(language, comicId, contentId, unitNo, storyInfo);
		}

		ArrayList<HashMap<String, String>> previewList = (ArrayList<HashMap<String, String>>) contentInfo.get("previewList");
		for (HashMap<String, String> previewInfo : previewList) {
			String index = previewInfo.get("index");
			String type = previewInfo.get("type");
			String previewTarget = previewInfo.get("target");
			String previewPath = previewInfo.get("previewPath");

			// Only previews whose target is "0" get an image row; their type and index become
			// image_type and image_cnt, with image_down "N" until previewImageDown fetches them.
			if (previewTarget.equals("0")) {
				imageDataSet(language, comicId, contentId, type, index, "N", previewPath);
			}
		}

		String packageNm = contentInfo.get("packageNm").toString();
		String displayNm = contentInfo.get("displayNm").toString();

		// Defaults apply when ratingInfo is absent or empty, so the row stores "0" for both rather
		// than nulls.
		String ratingCount = "0";
		String rating = "0";
		HashMap<String, Object> ratingInfo = (HashMap<String, Object>) contentInfo.get("ratingInfo");
		if ((ratingInfo != null) && (!ratingInfo.isEmpty())) {
			ratingCount = ratingInfo.get("ratingCount").toString();
			rating = ratingInfo.get("rating").toString();
		}

		String updateDate = contentInfo.get("updateDate").toString();
		String downloadCnt = contentInfo.get("downloadCnt").toString();

		String[] columns = new String[1];
		columns[0] = "content_id";
		String selection = "language=? and comic_id=? and content_id=?";
		String[] selectionArgs = new String[3];
		selectionArgs[0] = language;
		selectionArgs[1] = comicId;
		selectionArgs[2] = contentId;
		// The lookup only decides between update and insert; the update rewrites every column from
		// this reply.
		ArrayList<HashMap<String, String>> contentsResultData = contentsInfoData.select("contents_info_table", columns, selection, selectionArgs, null,
				null, null);

		ContentValues values = new ContentValues();
		values.put("language", language);
		values.put("comic_id", comicId);
		values.put("content_id", contentId);
		values.put("unit_no", unitNo);
		values.put("publish_date", publishDate);
		values.put("price", price);
		values.put("view_type", viewType);
		values.put("target", target);
		values.put("content_nm", contentNm);
		values.put("desc", desc);
		values.put("synopsis", synopsis);
		values.put("publisher", publisher);
		values.put("phone_thumb", phoneThumb);
		values.put("banner_thumb", bannerThumb);
		values.put("package_nm", packageNm);
		values.put("display_nm", displayNm);
		values.put("rating_count", ratingCount);
		values.put("rating", rating);
		values.put("update_date", updateDate);
		values.put("download_cnt", downloadCnt);

		if (contentsResultData != null && !contentsResultData.isEmpty()) {
			contentsInfoData.update("contents_info_table", values, selection, selectionArgs);
		} else {
			contentsInfoData.insert("contents_info_table", values);
		}

		// Thumbnails use image_type "2" for the phone image and "3" for the banner, both with
		// image_cnt "0". imageDataSet never rewrites an existing row, so a changed thumbnail path
		// does not replace one already stored.
		imageDataSet(language, comicId, contentId, "2", "0", "N", phoneThumb);

		imageDataSet(language, comicId, contentId, "3", "0", "N", bannerThumb);
	}

	/**
	 * Upserts one story row keyed by language, comic id, content id and story number, then adds
	 * its image row with image_type "5" and image_cnt equal to the story number. Reads the
	 * contentsInfoData field, so the caller must set it first.
	 */
	private void storyDataSet(String language, String comicId, String contentId, String unitNo, HashMap<String, String> storyInfo) {
		String storyNo = storyInfo.get("no");
		String storyTitle = storyInfo.get("storyTitle");
		String storyImg = storyInfo.get("storyImg");

		String[] columns = { "content_id" };
		String selection = "language=? and comic_id=? and content_id=? and story_no=?";
		String[] selectionArgs = { language, comicId, contentId, storyNo };
		ArrayList<HashMap<String, String>> storyResultData = contentsInfoData.select("story_info_table", columns, selection, selectionArgs, null, null,
				null);

		ContentValues values = new ContentValues();
		values.put("language", language);
		values.put("comic_id", comicId);
		values.put("content_id", contentId);
		values.put("story_no", storyNo);
		values.put("story_title", storyTitle);
		values.put("unit_no", unitNo);

		if (storyResultData != null && !storyResultData.isEmpty()) {
			contentsInfoData.update("story_info_table", values, selection, selectionArgs);
		} else {
			contentsInfoData.insert("story_info_table", values);
		}

		// The story image row is insert-only through imageDataSet, so bytes already downloaded for
		// it are kept.
		imageDataSet(language, comicId, contentId, "5", storyNo, "N", storyImg);
	}

	/**
	 * Inserts a comment only when none exists for this content and user; an existing row keeps its
	 * old comment and rating. Replaces the shared contentsInfoData field with a new helper.
	 */
	private void commentDataSet(String contentId, HashMap<String, String> commentInfo) {
		contentsInfoData = new ContentsInfoData(context);

		String userId = commentInfo.get("userId");
		String comment = commentInfo.get("comment");
		String rating = commentInfo.get("rating");

		String[] columns = { "content_id" };
		String selection = "content_id=? and user=?";
		String[] selectionArgs = { contentId, userId };
		ArrayList<HashMap<String, String>> commentResultData = contentsInfoData.select("comment_info_table", columns, selection, selectionArgs, null,
				null, null);

		if (commentResultData == null || commentResultData.isEmpty()) {
			ContentValues values = new ContentValues();
			values.put("content_id", contentId);
			values.put("user", userId);
			values.put("comment", comment);
			values.put("rating", rating);

			contentsInfoData.insert("comment_info_table", values);
		}
	}

	/**
	 * Upserts the rating count and average for one content, keyed by content_id alone; replaces
	 * the shared contentsInfoData field.
	 */
	private void contentRatingSet(String contentId, String ratingCount, String rating) {
		contentsInfoData = new ContentsInfoData(context);

		String[] columns = { "content_id" };
		String selection = "content_id=?";
		String[] selectionArgs = { contentId };
		ArrayList<HashMap<String, String>> ratingResultData = contentsInfoData.select("content_rating_info_table", columns, selection, selectionArgs,
				null, null, null);

		ContentValues values = new ContentValues();
		values.put("content_id", contentId);
		values.put("rating_count", ratingCount);
		values.put("rating", rating);

		if (ratingResultData != null && !ratingResultData.isEmpty()) {
			contentsInfoData.update("content_rating_info_table", values, selection, selectionArgs);
		} else {
			contentsInfoData.insert("content_rating_info_table", values);
		}
	}

	/**
	 * Replaces a banner image row: any row matching language, image type and image count is
	 * deleted and a new one inserted. Because the delete ignores comic and content ids, a banner
	 * id keeps one row per language, and previously downloaded bytes are dropped along with the
	 * old row.
	 */
	private void bannerDataSet(String language, String comicId, String contentId, String imageType, String imageCnt, String imageDown, String imageUrl) {
		contentsInfoData = new ContentsInfoData(context);

		String[] columns = { "content_id" };
		String selection = "language=? and image_type=? and image_cnt=?";
		String[] selectionArgs = { language, imageType, imageCnt };
		ArrayList<HashMap<String, String>> imageResultData = contentsInfoData.select("image_info_table", columns, selection, selectionArgs, null, null,
				null);

		if (imageResultData != null && !imageResultData.isEmpty()) {
			// Deleting then inserting, rather than updating, also resets image_down to the value
			// passed in ("N" from getBannerList), forcing a new download on next display.
			contentsInfoData.delete("image_info_table", selection, selectionArgs);
		}

		ContentValues values = new ContentValues();
		values.put("language", language);
		values.put("comic_id", comicId);
		values.put("content_id", contentId);
		values.put("image_type", imageType);
		values.put("image_cnt", imageCnt);
		values.put("image_down", imageDown);
		values.put("image_url", imageUrl);

		contentsInfoData.insert("image_info_table", values);
	}

	/**
	 * Adds an image row only when none exists for the five-part key; an existing row keeps its
	 * URL, image_down flag and stored bytes. Reads the contentsInfoData field without assigning
	 * it.
	 */
	private void imageDataSet(String language, String comicId, String contentId, String imageType, String imageCnt, String imageDown, String imageUrl) {
		String[] columns = { "content_id" };
		String selection = "language=? and comic_id=? and content_id=? and image_type=? and image_cnt=?";
		String[] selectionArgs = { language, comicId, contentId, imageType, imageCnt };
		ArrayList<HashMap<String, String>> imageResultData = contentsInfoData.select("image_info_table", columns, selection, selectionArgs, null, null,
				null);

		if (imageResultData == null || imageResultData.isEmpty()) {
			ContentValues values = new ContentValues();
			values.put("language", language);
			values.put("comic_id", comicId);
			values.put("content_id", contentId);
			values.put("image_type", imageType);
			values.put("image_cnt", imageCnt);
			values.put("image_down", imageDown);
			values.put("image_url", imageUrl);

			contentsInfoData.insert("image_info_table", values);
		}
	}

	/**
	 * Downloads the preview images (image types "0" and "1") of one content in image_cnt order,
	 * storing the bytes and flipping image_down to "Y" for each success. A failed download is
	 * skipped and stays "N", so a later call retries it. Network work runs on the calling thread.
	 */
	public ArrayList<HashMap<String, String>> previewImageDown(String language, String comicId, String contentId) {
		contentsInfoData = new ContentsInfoData(context);

		String[] columns = { "image_type", "image_cnt", "image_down", "image_url" };
		String selection = "language=? and comic_id=? and content_id=? and image_type in (?, ?)";
		String[] selectionArgs = { language, comicId, contentId, "0", "1" };
		String orderBy = "image_cnt asc";
		ArrayList<HashMap<String, String>> imageResultData = contentsInfoData.select("image_info_table", columns, selection, selectionArgs, null, null,
				orderBy);

		if (imageResultData != null && !imageResultData.isEmpty()) {
			for (HashMap<String, String> imageInfoData : imageResultData) {
				// Rows already marked "Y" are skipped, so repeat calls only fetch what is still
				// missing.
				if (imageInfoData.get("image_down").equals("N")) {
					byte[] imageData = imageDown(imageInfoData.get("image_url"));

					if (imageData == null) {
						continue;
					}

					ContentValues values = new ContentValues();
					values.put("image_down", "Y");
					values.put("image", imageData);

					String imageSelection = "language=? and comic_id=? and content_id=? and image_type=? and image_cnt=?";
					String[] imageSelectionArgs = { language, comicId, contentId, imageInfoData.get("image_type"), imageInfoData.get("image_cnt") };
					contentsInfoData.update("image_info_table", values, imageSelection, imageSelectionArgs);
				}
			}
		}

		return imageResultData;
	}

	/**
	 * Synchronous image lookup: with no row it downloads, inserts a "Y" row and decodes; with a
	 * "Y" row it reads the stored bytes; with an "N" row it downloads and updates. Returns null
	 * for a null or empty URL, any database failure or a failed download. A download here runs on
	 * the calling thread, which Android forbids on the main thread.
	 */
	public Bitmap getImage(String language, String comicId, String contentId, String imageType, String imageCnt, String imageUrl) {
		Bitmap image = null;

		if (imageUrl != null && !imageUrl.equals("")) {
			contentsInfoData = new ContentsInfoData(context);

			String[] columns = { "image_down" };
			String selection = "language=? and comic_id=? and content_id=? and image_type=? and image_cnt=?";
			String[] selectionArgs = { language, comicId, contentId, imageType, imageCnt };
			ArrayList<HashMap<String, String>> imageResultData = null;

			try {
				imageResultData = contentsInfoData.select("image_info_table", columns, selection, selectionArgs, null, null, null);
			} catch (Exception e) {
				// A database error returns the still-null image rather than propagating.
				return image;
			}

			if (imageResultData == null || imageResultData.isEmpty()) {
				byte[] imageData = imageDown(imageUrl);

				if (imageData == null) {
					return null;
				}

				ContentValues values = new ContentValues();
				values.put("language", language);
				values.put("comic_id", comicId);
				values.put("content_id", contentId);
				values.put("image_type", imageType);
				values.put("image_cnt", imageCnt);
				values.put("image_down", "Y");
				values.put("image_url", imageUrl);
				values.put("image", imageData);

				try {
					contentsInfoData.insert("image_info_table", values);
				} catch (Exception e) {
					return image;
				}

				try {
					// decodeByteArray returns null, not an exception, when the bytes are not a
					// decodable image, so callers must handle a null Bitmap.
					image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
				} catch (Exception e) {
					return image;
				}
			} else {
				byte[] imageData = null;

				// Only the first matching row's flag is consulted.
				if (imageResultData.get(0).get("image_down").equals("Y")) {
					String[] imageColumns = new String[1];
					imageColumns[0] = "image";

					try {
						imageData = contentsInfoData.imageSelect("image_info_table", imageColumns, selection, selectionArgs);
					} catch (Exception e) {
						return image;
					}

					if (imageData == null) {
						return null;
					}
				} else {
					imageData = imageDown(imageUrl);

					if (imageData == null) {
						return null;
					}

					ContentValues values = new ContentValues();
					values.put("image_down", "Y");
					values.put("image", imageData);

					try {
						contentsInfoData.update("image_info_table", values, selection, selectionArgs);
					} catch (Exception e) {
						return image;
					}
				}

				try {
					image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
				} catch (Exception e) {
					return image;
				}
			}
		}

		return image;
	}

	/**
	 * Asynchronous variant that fills imageView: stored bytes are decoded immediately on the
	 * calling thread, otherwise the view is cleared and an ImageView-less ImageThread downloads,
	 * stores and hands the bytes back through the Handler below. Must be called on a thread with a
	 * Looper, normally the main thread.
	 */
	public void getImage(String language, String comicId, String contentId, String imageType, String imageCnt, String imageUrl, final ImageView imageView) {

		// An empty or null URL clears the view first.
		if (imageUrl == null || imageUrl.equals("")) {

			imageView.setImageBitmap(null);
		}

		// The no-argument Handler binds to the calling thread's Looper, which is why handleMessage
		// can touch the view; on a thread without a Looper this constructor throws.
		Handler handler = new Handler() {
			@Override
			public synchronized void handleMessage(Message msg) {
				byte[] imageData = null;

				try {
					// what 0 means the download or store failed and clears the view; what 1
					// carries the downloaded bytes in obj.
					switch (msg.what) {
					case 0:
						imageView.setImageBitmap(null);

						break;
					case 1:
						imageData = (byte[]) msg.obj;
						Bitmap image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
						imageView.setImageBitmap(image);

						break;
					}
				} catch (Exception e) {
					imageView.setImageBitmap(null);
				}
			}
		};

		contentsInfoData = new ContentsInfoData(context);

		String[] columns = { "image_down" };
		String selection = "language=? and comic_id=? and content_id=? and image_type=? and image_cnt=?";
		String[] selectionArgs = { language, comicId, contentId, imageType, imageCnt };
		ArrayList<HashMap<String, String>> imageResultData = null;

		try {
			imageResultData = contentsInfoData.select("image_info_table", columns, selection, selectionArgs, null, null, null);
		} catch (Exception e) {
			return;
		}

		// Carries the row key and URL to the thread, using the camel-case keys ImageThread reads.
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("language", language);
		data.put("comicId", comicId);
		data.put("contentId", contentId);
		data.put("imageType", imageType);
		data.put("imageCnt", imageCnt);
		data.put("imageUrl", imageUrl);

		if (imageResultData == null || imageResultData.isEmpty()) {
			// insertFlag true because no row exists yet; the thread gets the current helper
			// instance, so later reassignment of the field by other calls does not affect it.
			new ImageThread(handler, true, data, contentsInfoData).start();

			imageView.setImageBitmap(null);
		} else {

			if (imageResultData.get(0).get("image_down").equals("Y")) {
				byte[] imageData = null;

				String[] imageColumns = new String[1];
				imageColumns[0] = "image";

				try {
					imageData = contentsInfoData.imageSelect("image_info_table", imageColumns, selection, selectionArgs);
				} catch (Exception e) {
					return;
				}

				if (imageData == null) {
					imageView.setImageBitmap(null);

				} else {
					imageView.setImageBitmap(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
				}
			} else {
				// A row exists but holds no bytes, so the thread updates it instead of inserting.
				new ImageThread(handler, false, data, contentsInfoData).start();

				imageView.setImageBitmap(null);
			}
		}
	}

	/**
	 * Downloads the bytes at imageUrl, which is a path appended to the fixed host, and returns
	 * null when Util.isConnect reports no connection or any error occurs. The response is read in
	 * 1 KB chunks into memory; a 2500-byte image arrives as 1024 + 1024 + 452 bytes.
	 */
	private byte[] imageDown(String imageUrl) {
		byte[] imageData = null;
		InputStream is = null;
		ByteArrayOutputStream baos = null;

		if (!Util.isConnect(context)) {
			return imageData;
		}

		String strUrl = "http://api.comicshop.example" + imageUrl;

		try {
			URL url = new URL(strUrl);
			// This local variable shadows the urlConnection field, so downloads, including those
			// on ImageThread, leave the shared field untouched.
			URLConnection urlConnection = url.openConnection();

			urlConnection.setConnectTimeout(Constants.TIME_OUT);
			urlConnection.setReadTimeout(Constants.TIME_OUT);

			is = urlConnection.getInputStream();
			baos = new ByteArrayOutputStream();

			byte[] buffer = new byte[1024];
			int bytesRead = -1;

			while ((bytesRead = is.read(buffer)) != -1) {
				baos.write(buffer, 0, bytesRead);
			}

			// The array is built only after the read loop reaches end of stream, so a read error
			// midway returns null rather than partial data.
			imageData = baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null)
					is.close();

				if (baos != null)
					baos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return imageData;
	}

	/**
	 * Encrypts strValue with AES using Constants.IV; the key is recovered on every call by passing
	 * the Base64-decoded embedded constant and the decoded content.key value from ContentsParser
	 * to decryptAESKey. Returns null if any step throws.
	 */
	private byte[] aseEncrypto(String strValue) {
		byte[] cryptoValue = null;

		try {
			CryptoModule cryptoModule = new CryptoModule();
			byte[] aseCryptoKey = BaseN.std64.decode(new ContentsParser(context, "content.key").getKey());
			byte[] key = cryptoModule.decryptAESKey(BaseN.std64.decode(
					"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnXbtzmKncy3SGR7yi8J/MC+J79uKGf/nc3AJbaBZyaM/bxsa7HWJ8aBy7w8Xc/9yr36IsqA16+d4sHiQobUqjD4qYvQZI2wcCJgODjnuK2VuZTdaFUITYrkVSUBbWwd1IjgMr+uU3Iit7ebqx9D3JXXYxC9OKDjC82SvJwF9y7OvWiQkSB/nto/OR1+HEdty/CJNs7u+Hn7deguHOAPe2691/0OPbFg9bnbiNdp9hSyA2xDYHw2uMUSjO/RvOv3zCt3BRBkNMPz8FRXMaavuyR//88dAttJBCGzPGw53BoNigf7kDV9U0WtXoBlNM7d9prv+w+vG9uzeagV398OdBwIDAQAB"),
					aseCryptoKey);

			cryptoValue = cryptoModule.encryptAESData(key, Constants.IV, strValue);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return cryptoValue;
	}

	/**
	 * Reverses aseEncrypto with the same key recovery and IV; the input must be the raw bytes, so
	 * a value read from preferences needs Base64 decoding first. Returns null if any step throws.
	 */
	public String aseDecrypto(byte[] byteValue) {
		String planValue = null;

		try {
			CryptoModule cryptoModule = new CryptoModule();
			byte[] aseCryptoKey = BaseN.std64.decode(new ContentsParser(context, "content.key").getKey());
			byte[] key = cryptoModule.decryptAESKey(BaseN.std64.decode(
					"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnXbtzmKncy3SGR7yi8J/MC+J79uKGf/nc3AJbaBZyaM/bxsa7HWJ8aBy7w8Xc/9yr36IsqA16+d4sHiQobUqjD4qYvQZI2wcCJgODjnuK2VuZTdaFUITYrkVSUBbWwd1IjgMr+uU3Iit7ebqx9D3JXXYxC9OKDjC82SvJwF9y7OvWiQkSB/nto/OR1+HEdty/CJNs7u+Hn7deguHOAPe2691/0OPbFg9bnbiNdp9hSyA2xDYHw2uMUSjO/RvOv3zCt3BRBkNMPz8FRXMaavuyR//88dAttJBCGzPGw53BoNigf7kDV9U0WtXoBlNM7d9prv+w+vG9uzeagV398OdBwIDAQAB"),
					aseCryptoKey);

			planValue = cryptoModule.decryptAESData(key, Constants.IV, byteValue);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return planValue;
	}

	/**
	 * Background worker for the ImageView variant of getImage: downloads one image, writes it to
	 * image_info_table by insert or update as insertFlag says, then posts the bytes to the
	 * handler.
	 */
	private class ImageThread extends Thread {
		/**
		 * Handler of the thread that called getImage; messages sent here run on that thread.
		 */
		private Handler handler = null;
		/**
		 * True when no row exists for the key and one must be inserted; false when a row exists
		 * with image_down "N" and must be updated.
		 */
		private boolean insertFlag = false;
		/**
		 * Holds language, comicId, contentId, imageType, imageCnt and imageUrl, as filled in by
		 * getImage.
		 */
		private HashMap<String, String> data = null;
		/**
		 * The helper instance handed over by getImage, used instead of the outer field for this
		 * thread's writes.
		 */
		private ContentsInfoData contentsInfoData = null;

		public ImageThread(Handler handler, boolean insertFlag, HashMap<String, String> data, ContentsInfoData contentsInfoData) {
			this.handler = handler;
			this.insertFlag = insertFlag;
			this.data = data;
			this.contentsInfoData = contentsInfoData;
		}

		@Override
		public void run() {
			// imageDown is the outer class's method and uses the outer context for its
			// connectivity check.
			byte[] imageData = imageDown(data.get("imageUrl"));

			if (imageData == null) {
				// A failed download sends what 0 so the handler clears the view.
				handler.sendEmptyMessage(0);
			} else {

				if (insertFlag) {
					ContentValues values = new ContentValues();
					values.put("language", data.get("language"));
					values.put("comic_id", data.get("comicId"));
					values.put("content_id", data.get("contentId"));
					values.put("image_type", data.get("imageType"));
					values.put("image_cnt", data.get("imageCnt"));
					// The row is stored as downloaded, with the bytes, so the next getImage call
					// for this key reads it from the table.
					values.put("image_down", "Y");
					values.put("image_url", data.get("imageUrl"));
					values.put("image", imageData);

					try {
						contentsInfoData.insert("image_info_table", values);
					} catch (Exception e) {
						handler.sendEmptyMessage(0);
					}
				} else {
					// The same five-part key getImage used for its lookup, rebuilt from the passed
					// map.
					String selection = "language=? and comic_id=? and content_id=? and image_type=? and image_cnt=?";
					String[] selectionArgs = { data.get("language"), data.get("comicId"), data.get("contentId"), data.get("imageType"),
							data.get("imageCnt") };

					ContentValues values = new ContentValues();
					values.put("image_down", "Y");
					values.put("image", imageData);

					try {
						contentsInfoData.update("image_info_table", values, selection, selectionArgs);
					} catch (Exception e) {
						handler.sendEmptyMessage(0);
					}
				}

				// obtainMessage places the byte array in obj, which handleMessage casts back to
				// byte[] for what 1.
				Message message = handler.obtainMessage(1, imageData);
				handler.sendMessage(message);
			}
		}
	}
}
