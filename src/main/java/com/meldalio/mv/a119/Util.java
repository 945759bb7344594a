package com.meldalio.mv.a119;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

import java.util.Locale;

/**
 * Helpers shared by the screens: number parsing, the content locale code, the network state,
 * toasts, the store page of a content and the sweep of the viewers' temp files.
 */
public class Util {

	/** Korean devices get LOCALE_KR, every other language LOCALE_US. */
	public static int localeCode(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		return Locale.KOREAN.getLanguage().equals(locale.getLanguage()) ? Constants.LOCALE_KR : Constants.LOCALE_US;
	}

	/** 0 for null, empty or non-numeric text. */
	public static int toInt(String value) {
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return 0;
		}
	}

	/** 0 for null, empty or non-numeric text. */
	public static float toFloat(String value) {
		try {
			return Float.parseFloat(value);
		} catch (Exception e) {
			return 0f;
		}
	}

	public static boolean isConnect(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void showToast(Context context, int resId, int duration) {
		Toast.makeText(context, resId, duration).show();
	}

	public static void centerShowToast(Context context, int resId, int duration) {
		centerShowToast(context, context.getString(resId), duration);
	}

	public static void centerShowToast(Context context, String text, int duration) {
		Toast toast = Toast.makeText(context, text, duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/** Opens the store's page of the content's package. */
	public static void contentDetail(Context context, String packageName) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** Deletes every decrypted page file the viewers left in the files directory. */
	public static void deleteTempFile(Context context) {
		for (String name : context.fileList()) {
			if (name.startsWith(Constants.TEMP_FILE_NAME)) context.deleteFile(name);
		}
	}
}
