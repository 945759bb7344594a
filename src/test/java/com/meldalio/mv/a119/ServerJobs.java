package com.meldalio.mv.a119;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Shared steps of the server job tests: the stand-in, the launcher's menu, screens started from intents. */
final class ServerJobs {

	private ServerJobs() { }

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until done holds (background downloads post their results); fails after 10 s. */
	static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Brings up the stand-in, starts the launcher, chooses an item of its options menu; the intent it starts. */
	static Intent menu(int itemId) throws Exception {
		Activity main = Launch.launch();
		Launch.openedMenu(main).performIdentifierAction(itemId, 0);
		idle();
		return shadowOf(main).getNextStartedActivity();
	}

	/** Starts the screen an intent names, as Android would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent intent) throws Exception {
		T activity = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		idle();
		return activity;
	}

	/** Starts a tab's screen from the intent the tab was given (Robolectric's TabHost keeps the intents). */
	static Activity tab(TabActivity host, String tag) throws Exception {
		return open(shadowOf(shadowOf(host.getTabHost()).getSpecByTag(tag)).getContentAsIntent());
	}

	static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** Each list row as "title amount". */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(text(row, R.id.contents_title) + " " + text(row, R.id.contents_amt));
		}
		return rows;
	}

	static Bitmap bitmap(ImageView view) {
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	/** The dialogs still showing, oldest first. */
	static List<AlertDialog> showing() {
		List<AlertDialog> dialogs = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) dialogs.add((AlertDialog) d);
		return dialogs;
	}

	static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** A user id no earlier run has taken. */
	static String newId() {
		return "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 11);
	}

	/** A fresh account at the stand-in, password pass12; its user id. */
	static String signedUp() throws Exception {
		String id = newId();
		post("SignUp", "user_id=" + id + "&password=pass12&email=me@example.com&news_letter_flag=0&target=1&locale=1");
		return id;
	}

	/** A fresh account, signed up and signed in at the stand-in over HTTPS: {user id, login token}. */
	static String[] signedIn() throws Exception {
		String id = signedUp();
		String reply = post("SignIn", "user_id=" + id + "&password=pass12");
		return new String[] {id, value(reply, "login_token")};
	}

	/** The text of an element of a reply. */
	static String value(String xml, String tag) {
		return xml.replaceAll(".*<" + tag + ">(.*)</" + tag + ">.*", "$1");
	}

	/** The stand-in's raw reply to a POST (brought up first). */
	static String post(String endpoint, String body) throws Exception {
		stubs.ContentServer.start();
		URLConnection c = new URL("https://api.comicshop.example/interface/" + endpoint + ".php").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
