/*
 * Tests ContentsIntroduction for the installed content and for another content, and PreviewViewer,
 * against the local content server. ServerJobs helpers open screens from menus, tabs and started
 * intents, read views, and turn the network off. The same screens are thus checked both with
 * server data and with what was stored in SQLite on the first visit. Touches on the preview are
 * counted by the toasts they raise and the bitmap left on screen.
 */
package com.meldalio.mv.a119;

import static com.meldalio.mv.a119.ServerJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 (introduction of this content), 3 (introduction of another content) and 4 (preview). */
@RunWith(RobolectricTestRunner.class)
public class IntroductionJobsTest {

	/** Job 3 as a list row starts it: Spring Letters 2 (C0005, $1.99) in the Popularity tab. */
	private static ContentsIntroduction fromList() throws Exception {
		// Opens Other contents, switches to the Popularity tab, clicks row 1 and opens the
		// activity that click started.
		Activity popularity = tab(open(menu(R.id.other_contents)), "Popularity");
		shadowOf((ListView) popularity.findViewById(R.id.popularity_list)).performItemClick(1);
		return open(next(popularity));
	}

	/** Touches the preview at x; the text of the toast the touch showed, or null. */
	private static String tap(ImageView view, float x) {
		// Counting toasts before the touch keeps an earlier toast from being taken as this touch's
		// answer.
		int toasts = ShadowToast.shownToastCount();
		long now = SystemClock.uptimeMillis();
		// Only an ACTION_DOWN at y 100 is sent; the x position decides the direction, with 10
		// going back and 300 going forward in the tests below.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 100, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // the slide animation ends
		return ShadowToast.shownToastCount() == toasts ? null : ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void ownIntroductionShowsPackageDetailsAndServerRating() throws Exception {
		Intent intent = menu(R.id.contents_intro);
		String[] user = signedIn(); // one rating at least, so the panel has something to show
		// A rating is posted first; the test expects "0000" from setRating.
		assertEquals("0000", new CMSInterface(RuntimeEnvironment.getApplication()).setRating(user[0], "C0001", 4, "", user[1]));
		ContentsIntroduction intro = open(intent);
		// The statistics are fetched straight from the server so the screen can be compared with
		// them.
		String stat = post("GetContentRatingStat", "content_id=C0001");
		assertTrue(new CMSInterface(intro).getContentRating("C0001")); // the stored statistics count as success

		assertEquals(" : A. Author", text(intro, R.id.author));
		assertEquals(" : Drama", text(intro, R.id.genre));
		assertEquals(" : Sample Press", text(intro, R.id.publisher));
		assertEquals(" : 2011.03.15", text(intro, R.id.publication_date));
		assertEquals("A short sample comic that carries its pages, stories and sounds as assets.", text(intro, R.id.contents_story));
		ImageView cover = intro.findViewById(R.id.contents_image);
		assertEquals(450, bitmap(cover).getHeight()); // main/cover.png
		// The cover is laid out at one third of the display width.
		assertEquals(intro.getWindowManager().getDefaultDisplay().getWidth() / 3, cover.getLayoutParams().width);
		assertEquals(" (" + value(stat, "rating_count") + " ratings)", text(intro, R.id.rating_average_text));
		// The tolerance of 0.25 lets the bar round the server's average to its step.
		assertEquals(Float.parseFloat(value(stat, "rating")), ((RatingBar) intro.findViewById(R.id.rating_average)).getRating(), 0.25f);
	}

	@Test
	public void menuKeyOpensViewContinueAndOtherContents() throws Exception {
		Intent intent = menu(R.id.contents_intro);
		String[] screens = {".ComicViewer", ".ContentsContinue", ".OtherContents"};
		// Each menu item gets a fresh introduction, because choosing an item finishes the screen.
		for (int item = 0; item < 3; item++) {
			ContentsIntroduction intro = open(intent);
			// the activity's own key handler: out of touch mode the focused ScrollView would take the key
			intro.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
			idle();
			AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
			ListAdapter items = menu.getListView().getAdapter();
			assertEquals("View, Continue, Other contents", items.getItem(0) + ", " + items.getItem(1) + ", " + items.getItem(2));
			// Item i must open screens[i] for content C0001.
			shadowOf(menu).clickOnItem(item);
			idle();
			Intent started = next(intro);
			assertEquals(screens[item], started.getComponent().getShortClassName());
			assertEquals("C0001", started.getStringExtra("contentId"));
			assertTrue(intro.isFinishing());
		}
	}

	@Test
	public void otherIntroductionShowsServerDetailsAndBuyOpensTheStore() throws Exception {
		ContentsIntroduction intro = fromList();
		assertEquals(" : C. Writer", text(intro, R.id.author));
		assertEquals(" : Romance", text(intro, R.id.genre));
		assertEquals(" : Blue Leaf", text(intro, R.id.publisher));
		assertEquals(" : 2011.06.01", text(intro, R.id.publication_date));
		assertEquals("A summer visit changes everything.", text(intro, R.id.contents_story));
		assertEquals(420, bitmap((ImageView) intro.findViewById(R.id.contents_image)).getHeight());
		assertEquals("Buy($1.99)", text(intro, R.id.buy));

		// Buy opens the store's details page for the content's package.
		intro.findViewById(R.id.buy).performClick();
		Intent store = next(intro);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.example.comics.c0005", store.getDataString());
		intro.findViewById(R.id.preview).performClick();
		Intent preview = next(intro);
		assertEquals(".PreviewViewer M0002 C0005 Spring Letters 2", preview.getComponent().getShortClassName() + " "
				+ preview.getStringExtra("comicId") + " " + preview.getStringExtra("contentId") + " " + preview.getStringExtra("contentNm"));

		// Offline, the reopened introduction stays open and still shows the price, read from
		// SQLite.
		offline(); // the details are read from SQLite
		ContentsIntroduction again = open(intro.getIntent());
		assertFalse(again.isFinishing());
		assertEquals("Buy($1.99)", text(again, R.id.buy));

		// Removes the stored cover (image type 1) of C0005, so the next visit has details but no
		// cover.
		new ContentsInfoData(again).delete("image_info_table", "content_id=? and image_type=?", new String[] {"C0005", "1"});
		ContentsIntroduction coverless = open(intro.getIntent()); // details stored, no cover row
		assertEquals("Buy($1.99)", text(coverless, R.id.buy));
		assertNull(bitmap((ImageView) coverless.findViewById(R.id.contents_image)));
	}

	@Test
	public void previewPagesThroughTheServerImages() throws Exception {
		ContentsIntroduction intro = fromList();
		intro.findViewById(R.id.preview).performClick();
		Intent intent = next(intro);
		ConnectivityManager cm = (ConnectivityManager) intro.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		offline(); // the pages are not downloaded now, and are fetched when the network is back
		// Offline, only the cover stored with the details can be shown: 300 px wide.
		ImageView cached = open(intent).findViewById(R.id.preview_image);
		assertEquals(300, bitmap(cached).getWidth()); // the cover, stored with the details
		// A forward touch while offline raises no toast and leaves no bitmap, since the next page
		// was not downloaded.
		assertNull(tap(cached, 300));
		assertNull(bitmap(cached));
		CMSInterface cms = new CMSInterface(intro);
		// getImage gives null while offline; once the network is back, the same call downloads a
		// 90 px image.
		assertNull(cms.getImage("1", "M0002", "C0005", "9", "0", "/images/c0005_thumb.png"));
		shadowOf(cm).setActiveNetworkInfo(network);
		assertEquals(90, cms.getImage("1", "M0002", "C0005", "9", "0", "/images/c0005_thumb.png").getWidth());

		PreviewViewer preview = open(intent);
		ImageView page = preview.findViewById(R.id.preview_image);
		assertEquals(300, bitmap(page).getWidth()); // the cover comes first
		// Going back from the cover raises the first_page toast; going forward moves to a 320 px
		// page.
		assertEquals(preview.getString(R.string.first_page), tap(page, 10));
		assertNull(tap(page, 300));
		assertEquals(320, bitmap(page).getWidth());
		assertNull(tap(page, 300));
		// After two forward turns the next forward touch raises last_preview, so the preview has
		// three images counting the cover.
		assertEquals(preview.getString(R.string.last_preview), tap(page, 300));
		// Two back touches return to the 300 px cover.
		assertNull(tap(page, 10));
		assertNull(tap(page, 10));
		assertEquals(300, bitmap(page).getWidth());

		// The three preview images, cover included, are now stored as downloaded.
		assertEquals(3, new ContentsInfoData(preview).select("image_info_table", new String[] {"image_cnt"},
				"content_id='C0005' and image_type in ('0','1') and image_down='Y' and image is not null", null, null, null, null).size());

		PreviewViewer none = open(new Intent(intro, PreviewViewer.class).putExtra("comicId", "M0002").putExtra("contentId", "C0099"));
		ImageView empty = none.findViewById(R.id.preview_image); // a content with no preview images
		// With no preview images, both directions answer with their end toast at once.
		assertEquals(none.getString(R.string.first_page), tap(empty, 10));
		assertEquals(none.getString(R.string.last_preview), tap(empty, 300));
	}
}
