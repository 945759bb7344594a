/*
 * Launches the app the way the system would: the package's launch intent is resolved to its
 * activity class, the activity is set up, and a touch on its screen opens the options menu.
 * openedMenu reads the window's options panel through reflection to get the menu the window
 * actually opened. The tests check the title, the visible menu items, the cover fitted to the
 * display, and that a webtoon view type hides Configuration.
 */
package com.meldalio.mv.a119;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start (job 1): the launcher intent opens ContentsMain; a touch opens the options menu. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	/** Brings up the content server stand-in, starts the launcher activity as Android would and touches its screen. */
	static Activity launch() throws Exception {
		// The server is started first, so it is up before the activity makes any request.
		stubs.ContentServer.start();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.meldalio.mv.a119");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (100, 100) is the touch that should open the menu.
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// Runs what the touch posted to the main looper before the menu is read.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The options menu the window opened (the panel's menu). */
	static Menu openedMenu(Activity activity) throws Exception {
		Object window = activity.getWindow();
		// getPanelState is not public API, so it is found and called through reflection.
		java.lang.reflect.Method state = window.getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
		state.setAccessible(true);
		Object panel = state.invoke(window, android.view.Window.FEATURE_OPTIONS_PANEL, false);
		java.lang.reflect.Field open = panel.getClass().getDeclaredField("isOpen");
		open.setAccessible(true);
		// Returns null when the options panel exists but is closed, so a test can tell "not
		// opened" apart from an empty menu.
		if (!open.getBoolean(panel)) return null;
		java.lang.reflect.Field menu = panel.getClass().getDeclaredField("menu");
		menu.setAccessible(true);
		return (Menu) menu.get(panel);
	}

	/**
	 * Joins the titles of the visible items with ", " in menu order; hidden items are skipped.
	 */
	static String visibleItems(Menu menu) {
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) items.append(items.length() == 0 ? "" : ", ").append(menu.getItem(i).getTitle());
		}
		return items.toString();
	}

	@Test
	public void launcherShowsCoverTitleAndMenu() throws Exception {
		Activity activity = launch();
		Menu menu = openedMenu(activity);
		// Printed for the test log only; the assertions follow.
		System.out.println("Title: " + activity.getTitle());
		System.out.println("Menu: " + visibleItems(menu));

		assertEquals("Sample Comic", activity.getTitle().toString());
		assertEquals("Introduction, Configuration, Continue, Other contents, View", visibleItems(menu));
		ImageView cover = activity.findViewById(R.id.cover);
		android.view.Display display = activity.getWindowManager().getDefaultDisplay();
		// The cover bitmap is sized to the display in both width and height.
		assertEquals(display.getWidth(), ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
		assertEquals(display.getHeight(), ((BitmapDrawable) cover.getDrawable()).getBitmap().getHeight());
	}

	@Test
	@Config(qualifiers = "w300dp-h450dp-mdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the platform's scaling, which hands back a bitmap already at its size
	public void coverAtTheDisplaySizeStaysDrawable() throws Exception {
		// At 300x450 dp and mdpi the display is 300x450 px, the cover's own size, so the bitmap
		// shown must be the cover at that size and must not be recycled.
		ImageView cover = launch().findViewById(R.id.cover);
		assertEquals(450, ServerJobs.bitmap(cover).getHeight()); // main/cover.png, 300x450
		assertFalse(ServerJobs.bitmap(cover).isRecycled());
	}

	@Test
	public void webtoonHidesConfiguration() throws Exception {
		Activity activity = launch();
		((java.util.Map<String, String>) ViewerRig.field(activity, "contentInfo")).put("viewType", "2");
		// After viewType is forced to "2" in contentInfo, calling onPrepareOptionsMenu again on
		// the open menu hides Configuration.
		Menu menu = openedMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		assertEquals("Introduction, Continue, Other contents, View", visibleItems(menu));
	}
}
