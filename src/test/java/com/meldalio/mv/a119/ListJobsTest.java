/*
 * Tests the Continue list and the Other contents tabs. Rows are compared as "title price" strings;
 * thumbnails must appear on screen and in image_info_table; clicks must lead to the store, the
 * introduction or Continue. The tests also check that the Update and Rank buttons reorder the
 * lists, that the list parser places ids by their idx attribute, and that free contents are stored
 * with price 0.00. until waits for thumbnails loaded after the rows, and offline() checks that the
 * cached thumbnails still appear.
 */
package com.meldalio.mv.a119;

import static com.meldalio.mv.a119.ServerJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 (Continue) and 9 (Other contents), and the list rules: update versus rank order, free means 0.00. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as on a device, so the rows' layout shows
public class ListJobsTest {

	/**
	 * Reads as "ShortClass comicId contentId buy"; buy shows false when the extra is absent.
	 */
	private static String extras(Intent intent) {
		return intent.getComponent().getShortClassName() + " " + intent.getStringExtra("comicId") + " "
				+ intent.getStringExtra("contentId") + " " + intent.getBooleanExtra("buy", false);
	}

	/** Content ids whose list thumbnail (image type 2) has been downloaded into image_info_table. */
	private static List<String> thumbsCached(Activity activity) {
		// Ordered by content_id, so the expected lists are sorted ids, not row order.
		List<String> ids = new ArrayList<>();
		for (HashMap<String, String> row : new ContentsInfoData(activity).select("image_info_table", new String[] {"content_id"},
				"image_type='2' and image_down='Y' and image is not null", null, null, null, "content_id")) ids.add(row.get("content_id"));
		return ids;
	}

	/** The rows' titles. */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		// The price is the row's last word (Installed, Free or $0.99), so the text before the last
		// space is the title, spaces included.
		for (String row : rows(list)) names.add(row.substring(0, row.lastIndexOf(' ')));
		return names;
	}

	/** Each row on screen shows its 90 px thumbnail, laid out as wide as the bitmap. */
	private static boolean thumbsShown(ListView list) {
		for (int i = 0; i < list.getChildCount(); i++) {
			ImageView image = list.getChildAt(i).findViewById(R.id.contents_image);
			Bitmap b = bitmap(image);
			// The bitmap must be 90 px wide and laid out at 90 px.
			if (b == null || b.getWidth() != 90 || image.getWidth() != 90) return false;
		}
		// An empty list counts as not shown, so until keeps waiting for rows.
		return list.getChildCount() > 0;
	}

	/** Each row on screen leaves its rating text room: at most two lines beside the thumbnail and the buttons. */
	private static void ratingsReadable(ListView list) {
		// Idle first so layout has run before the line counts are read.
		idle();
		assertTrue(list.getChildCount() > 0);
		for (int i = 0; i < list.getChildCount(); i++) assertTrue(((TextView) list.getChildAt(i).findViewById(R.id.contents_rate)).getLineCount() <= 2);
	}

	@Test
	public void continueListsTheOtherEpisodes() throws Exception {
		Activity screen = open(menu(R.id.contents_continue));
		ListView list = screen.findViewById(R.id.content_continue_list);
		assertEquals("Sample Comic", screen.getTitle().toString());
		// The installed content shows "Installed"; the others show their price, with a zero price
		// as "Free".
		assertEquals(Arrays.asList("Sample Comic Installed", "Sample Comic 2 $0.99", "Sample Comic 3 Free"), rows(list));
		until(() -> thumbsShown(list));
		assertEquals(Arrays.asList("C0001", "C0002", "C0003"), thumbsCached(screen));

		// Buy on the installed row shows buy_complete instead of opening the store.
		list.getChildAt(0).findViewById(R.id.contents_buy).performClick();
		assertEquals(screen.getString(R.string.buy_complete), ShadowToast.getTextOfLatestToast());
		list.getChildAt(1).findViewById(R.id.contents_buy).performClick();
		assertEquals("market://details?id=com.example.comics.c0002", next(screen).getDataString());
		list.getChildAt(2).findViewById(R.id.contents_intro).performClick();
		assertEquals(".ContentsIntroduction M0001 C0003 false", extras(next(screen)));
	}

	@Test
	public void otherContentsShowsBannersRowsAndGenres() throws Exception {
		TabActivity other = open(menu(R.id.other_contents));
		Activity recommend = tab(other, "Recommend");
		ListView list = recommend.findViewById(R.id.recommend_list);
		assertEquals(Arrays.asList("Night Tower 2 $0.99", "Sample Comic 3 Free", "Office Cats $0.99", "Spring Letters 1 Free",
				"Sample Comic Installed"), rows(list));
		int[] banners = {R.id.banner0, R.id.banner1, R.id.banner2};
		// Banner i (480 px wide) opens Continue for comic M000(i+2) with content C0001 and locale
		// 1; banner 0 opens M0002.
		for (int i = 0; i < 3; i++) {
			ImageView banner = recommend.findViewById(banners[i]);
			assertEquals(480, bitmap(banner).getWidth());
			banner.performClick();
			Intent intent = next(recommend);
			// The buy flag is dropped here, since banners compare only the class and ids.
			assertEquals(".ContentsContinue M000" + (i + 2) + " C0001", extras(intent).replace(" false", ""));
			assertEquals(1, intent.getIntExtra("contentLocale", -1));
		}
		until(() -> thumbsShown(list));
		ratingsReadable(list);
		// Only the rows on screen have had their thumbnails downloaded, not all five.
		assertEquals(Arrays.asList("C0003", "C0006", "C0008"), thumbsCached(recommend)); // the three rows on screen
		// A click on row 0 opens the introduction of that row's content, C0008 of comic M0004.
		shadowOf(list).performItemClick(0);
		assertEquals(".ContentsIntroduction M0004 C0008 false", extras(next(recommend)));
		list.getChildAt(1).findViewById(R.id.contents_intro).performClick();
		assertEquals(".ContentsIntroduction M0001 C0003 false", extras(next(recommend)));

		Activity genre = tab(other, "Genre");
		ListView genres = genre.findViewById(R.id.genre_list);
		assertEquals(8, genres.getAdapter().getCount());
		((ViewGroup) ((ViewGroup) genre.findViewById(R.id.hscroll)).getChildAt(0)).getChildAt(1).performClick(); // romance
		assertEquals(Arrays.asList("Spring Letters 2 $1.99", "Spring Letters 1 Free"), rows(genres));
		ratingsReadable(genres);
		((ViewGroup) ((ViewGroup) genre.findViewById(R.id.hscroll)).getChildAt(0)).getChildAt(2).performClick(); // drama, not cached yet
		until(() -> thumbsShown(genres));

		offline(); // the thumbnails now come from the cache
		// Offline, the reopened Recommend tab still has its five rows, and the thumbnails come
		// from image_info_table.
		ListView again = tab(other, "Recommend").findViewById(R.id.recommend_list);
		assertEquals(5, again.getAdapter().getCount());
		assertTrue(thumbsShown(again));
	}

	@Test
	public void updateOrdersByUpdateDateAndRankByDownloads() throws Exception {
		TabActivity other = open(menu(R.id.other_contents));
		Activity popularity = tab(other, "Popularity");
		ListView list = popularity.findViewById(R.id.popularity_list);
		List<String> byUpdate = Arrays.asList("Night Tower 2", "Spring Letters 2", "Sample Comic 3", "Office Cats", "Sample Comic 2",
				"Spring Letters 1", "Sample Comic", "Night Tower 1");
		// Update order is the tab's initial order, and the Update button restores it.
		assertEquals(byUpdate, names(list));
		ratingsReadable(list);
		until(() -> thumbsShown(list));
		popularity.findViewById(R.id.rank).performClick(); // brings rows whose thumbnails are not cached yet
		assertEquals(Arrays.asList("Night Tower 1", "Spring Letters 1", "Office Cats", "Sample Comic", "Sample Comic 2",
				"Spring Letters 2", "Sample Comic 3", "Night Tower 2"), names(list));
		until(() -> thumbsShown(list));
		popularity.findViewById(R.id.update).performClick();
		assertEquals(byUpdate, names(list));

		Activity genre = tab(other, "Genre");
		ListView genres = genre.findViewById(R.id.genre_list);
		((ViewGroup) ((ViewGroup) genre.findViewById(R.id.hscroll)).getChildAt(0)).getChildAt(4).performClick(); // webtoon
		assertEquals(Arrays.asList("Night Tower 2", "Night Tower 1"), names(genres));
		genre.findViewById(R.id.rank).performClick();
		assertEquals(Arrays.asList("Night Tower 1", "Night Tower 2"), names(genres));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void listIdsFollowTheirIdxAcrossAGap() {
		// cnt says 3 but only two ids arrive, idx 2 before idx 0. The parser returns them in idx
		// order with the gap closed: C0004, C0006.
		String xml = "<service_lists><language>1</language><service_list type=\"1\" cnt=\"3\">"
				+ "<content_id idx=\"2\">C0006</content_id><content_id idx=\"0\">C0004</content_id></service_list></service_lists>";
		HashMap<String, Object> list = new CMSInterfaceParser().getContentList(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		HashMap<String, Object> service = ((List<HashMap<String, Object>>) list.get("serviceList")).get(0);
		assertEquals(Arrays.asList("C0004", "C0006"), Arrays.asList((String[]) service.get("contentId")));
	}

	@Test
	public void freeMeansPriceZero() throws Exception {
		Activity free = tab(open(menu(R.id.other_contents)), "Free");
		ListView list = free.findViewById(R.id.free_list);
		// The Free tab lists the three contents priced at zero.
		assertEquals(Arrays.asList("Sample Comic 3 Free", "Spring Letters 1 Free", "Night Tower 1 Free"), rows(list));
		ratingsReadable(list);
		List<String> prices = new ArrayList<>();
		// Once only the Free tab has loaded, contents_info_table holds just its three contents,
		// and each has the price 0.00.
		for (HashMap<String, String> content : new ContentsInfoData(free).select("contents_info_table",
				new String[] {"content_id", "price"}, null, null, null, null, "content_id")) prices.add(content.get("content_id") + " " + content.get("price"));
		assertEquals(Arrays.asList("C0003 0.00", "C0004 0.00", "C0007 0.00"), prices);
	}
}
