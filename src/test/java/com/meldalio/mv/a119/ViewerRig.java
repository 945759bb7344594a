package com.meldalio.mv.a119;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.android.internal.view.menu.MenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the viewer tests share: starting a screen as the app does (the sample key handed to the
 * viewers by the test, see shared/jobs.md "The content key"), waiting for the decrypt threads,
 * frames of the window (Robolectric draws nothing itself, so view animations and onDraw run only
 * when a test draws), touches, menus, and telling which decrypted page a bitmap was decoded from.
 */
final class ViewerRig {
	static final float FORWARD = -1, BACK = 1;

	private ViewerRig() {}

	static Object field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null) throw e;
			}
		}
	}

	static byte[] sampleKey() throws Exception {
		try (InputStream in = ViewerRig.class.getResourceAsStream("/sample.key")) {
			String hex = new String(in.readAllBytes(), ISO_8859_1).trim();
			byte[] key = new byte[hex.length() / 2];
			for (int i = 0; i < key.length; i++) key[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			return key;
		}
	}

	/** Starts ContentsMain from the launcher, as built from a content.info with this view_type, and picks View. */
	@SuppressWarnings("unchecked")
	static Intent viewFromMain(int viewType) throws Exception {
		Activity main = Launch.launch();
		((HashMap<String, String>) field(main, "contentInfo")).put("viewType", String.valueOf(viewType));
		select(main, R.id.contents_view);
		return shadowOf(main).getNextStartedActivity();
	}

	/** Creates the activity the intent names; a viewer gets the sample key before onCreate. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> start(Intent intent) throws Exception {
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		if (c.get() instanceof ComicViewer || c.get() instanceof WebtoonViewer) {
			Field key = cls.getDeclaredField("key");
			key.setAccessible(true);
			key.set(c.get(), sampleKey());
		}
		c.setup();
		settle(c.get());
		return c;
	}

	/** Waits for the decrypt threads, runs what they post, then draws frames until no animation runs. */
	static void settle(Activity a) throws Exception {
		for (int round = 0; round < 50; round++) {
			boolean busy = false;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				String name = t.getClass().getName();
				if (name.endsWith("$BackLoadImage") || name.endsWith("$LoadImageThread")) {
					t.join(5000);
					busy = true;
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			if (!busy && !frame(a)) return;
		}
		throw new AssertionError("the viewer did not settle");
	}

	/** One frame, drawn as the window would at the current time; true while an animation still runs. */
	static boolean frame(Activity a) throws Exception {
		View root = a.getWindow().getDecorView();
		if (root.getWidth() == 0) return false;
		Object info = field(root, "mAttachInfo");
		Field time = info.getClass().getDeclaredField("mDrawingTime");
		time.setAccessible(true);
		time.setLong(info, SystemClock.uptimeMillis());
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		shadowOf(Looper.getMainLooper()).idle();
		if (animations(root).isEmpty()) return false;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return true;
	}

	/** The view animations not yet ended, as "View:Animation", e.g. "MainImageView:ScaleAnimation". */
	static String animations(View root) {
		TreeSet<String> found = new TreeSet<>();
		collect(root, found);
		return String.join(" ", found);
	}

	private static void collect(View v, TreeSet<String> found) {
		Animation a = v.getAnimation();
		if (a != null && !a.hasEnded()) found.add(v.getClass().getSimpleName() + ":" + a.getClass().getSimpleName());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), found);
	}

	private static long down;

	private static void touch(View v, int action, float x, float y, long at) {
		MotionEvent e = MotionEvent.obtain(down, down + at, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A finger drawn across the view: FORWARD right to left, BACK left to right. */
	static void swipe(View v, float direction) {
		float from = v.getWidth() / 2f - direction * v.getWidth() / 3f, to = v.getWidth() / 2f + direction * v.getWidth() / 3f;
		float y = v.getHeight() / 2f;
		down = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, from, y, 0);
		for (int i = 1; i <= 4; i++) touch(v, MotionEvent.ACTION_MOVE, from + (to - from) * i / 4, y, 10 * i);
		touch(v, MotionEvent.ACTION_UP, to, y, 50);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A slow finger drawn up the view by dy pixels (too slow to fling), so the content moves up. */
	static void drag(View v, float dy) {
		float x = v.getWidth() / 2f, from = v.getHeight() - 10f;
		down = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, x, from, 0);
		for (int i = 1; i <= 10; i++) touch(v, MotionEvent.ACTION_MOVE, x, from - dy * i / 10, 100 * i);
		touch(v, MotionEvent.ACTION_MOVE, x, from - dy, 1500);
		touch(v, MotionEvent.ACTION_UP, x, from - dy, 1600);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A single tap at x, half way down the view, confirmed once the double-tap time has passed. */
	static void tap(View v, float x) {
		down = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, x, v.getHeight() / 2f, 0);
		touch(v, MotionEvent.ACTION_UP, x, v.getHeight() / 2f, 30);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/**
	 * The options menu as the window builds it when it opens: created by the activity's
	 * onCreateOptionsMenu from its menu resource, then prepared by onPrepareOptionsMenu. (Here the
	 * window's own panel opens only once per activity.)
	 */
	static Menu menu(Activity a) {
		Menu menu = new MenuBuilder(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Picks a menu item as the user does: the real menu's item through onOptionsItemSelected, then the menu closes. */
	static void select(Activity a, int id) throws Exception {
		Menu menu = menu(a);
		a.onOptionsItemSelected(menu.findItem(id));
		a.onOptionsMenuClosed(menu);
		settle(a);
	}

	/** The items of the prepared menu that the user can pick, by title. */
	static String usable(Activity a) {
		Menu menu = menu(a);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible() && menu.getItem(i).isEnabled()) s.append(s.length() == 0 ? "" : ", ").append(menu.getItem(i).getTitle());
		}
		a.onOptionsMenuClosed(menu);
		return s.toString();
	}

	/** The page asset of a story, decrypted here with the JDK's AES/CBC/PKCS5Padding and Constants.IV. */
	static byte[] plainPage(int story, int page) throws Exception {
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("pkg/s" + story + "/p" + page + ".dat")) {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sampleKey(), "AES"), new IvParameterSpec(Constants.IV));
			return c.doFinal(in.readAllBytes());
		}
	}

	/** The page of the story whose decrypted image the bitmap was decoded from, or -1. */
	static int pageOf(Bitmap b, int story) throws Exception {
		if (b == null || b.getWidth() != 300 || b.getHeight() != 450) return -1;
		String bytes = new String(shadowOf(b).getCreatedFromBytes(), ISO_8859_1);
		for (int page = 0; page < 4; page++) {
			try {
				if (bytes.contains(new String(plainPage(story, page), ISO_8859_1))) return page;
			} catch (java.io.FileNotFoundException e) {
				break;
			}
		}
		return -1;
	}

	/** The number of decrypted page files in the app's files directory. */
	static int tempFiles(Activity a) {
		int n = 0;
		for (String name : a.fileList()) if (name.startsWith("KDH_FILE_")) n++;
		return n;
	}
}
