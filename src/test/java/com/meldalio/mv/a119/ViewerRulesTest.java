/*
 * Checks under Robolectric that the comic and webtoon viewers stay inside a story's pages and the
 * content's stories, and keep one bookmark per story. story() launches either viewer with the same
 * content extras. prefs() opens the preferences file where the viewers store bookmarks, so a test
 * can read them back or plant one before launch. The viewers are driven by the ViewerRig helpers
 * swipe, settle and select.
 */
package com.meldalio.mv.a119;

import static com.meldalio.mv.a119.ComicViewerTest.shown;
import static com.meldalio.mv.a119.ViewerRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.lorsalin.crypto.B;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the viewer jobs rest on: page bounds, bookmarks kept per story, story bounds. */
@RunWith(RobolectricTestRunner.class)
public class ViewerRulesTest {

	/** A viewer on a story of the series, with the extras SeriesListViewer passes (content-package.md §6). */
	static <T extends Activity> ActivityController<T> story(Class<T> viewer, int story) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), viewer).putExtra("comicId", "M0001").putExtra("contentId", "C0001")
				.putExtra("contentNm", "Sample Comic").putExtra("coverImagePath", "main/cover.png").putExtra("storyIndex", story)
				.putExtra("contentLocale", 1);
		// Only ComicViewer gets contentType 1; any other viewer class gets listFlag false instead.
		if (viewer == ComicViewer.class) intent.putExtra("contentType", 1); else intent.putExtra("listFlag", false);
		return start(intent);
	}

	static SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE; a bookmark written here before a launch is the one the viewer
		// opens at.
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.meldalio.mv.a119_preferences", 0);
	}

	@Test
	public void bookmarksAreKeptPerStoryAndReopenTheStoryThere() throws Exception {
		ActivityController<ComicViewer> c = story(ComicViewer.class, 1);
		swipe(c.get().findViewById(R.id.grid), FORWARD);
		settle(c.get());
		select(c.get(), R.id.book_mark_set);
		c.pause().stop().destroy();
		// The key is book_mark_ plus the story number: one forward swipe from page 0 stores page 1
		// under book_mark_1, and story 2 gets no key, which reads as the -1 default.
		assertEquals(1, prefs().getInt("book_mark_1", -1));
		assertEquals(-1, prefs().getInt("book_mark_2", -1));

		c = story(ComicViewer.class, 1);
		assertEquals(1, shown(c.get(), 1));
		select(c.get(), R.id.next_story);
		// Story 2 has no bookmark, so next story opens it at page 0.
		assertEquals(0, shown(c.get(), 2));
		select(c.get(), R.id.previous_story);
		assertEquals(1, shown(c.get(), 1));
	}

	@Test
	public void pagesAndCutsStopAtTheStorysFirstAndLastPage() throws Exception {
		prefs().edit().putInt("book_mark_1", 2).commit();
		ComicViewer v = story(ComicViewer.class, 1).get();
		assertEquals(2, shown(v, 1));
		select(v, R.id.cut_view);
		List<String> walk = new ArrayList<>();
		for (float direction : new float[] {FORWARD, FORWARD, FORWARD, BACK, BACK, BACK, BACK, BACK, BACK, BACK}) {
			swipe(v.findViewById(R.id.grid), direction);
			settle(v);
			walk.add(field(v, "imageIndex") + "/" + field(v, "cutIndex"));
		}
		// Each entry is page/cut: forward stalls at 2/2, back steps through the cuts and crosses
		// pages (2/0 to 1/0, then 1/0 to 0/2), and then stalls at 0/0.
		assertEquals(Arrays.asList("2/1", "2/2", "2/2", "2/1", "2/0", "1/0", "0/2", "0/1", "0/0", "0/0"), walk);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("This is the first page", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theCipherLibraryLoadsByItsNameOnWindowsToo() {
		String os = System.getProperty("os.name");
		System.setProperty("os.name", "Windows 10");
		try {
			// Passes if the call returns while os.name says Windows; the finally block restores
			// the real value for later tests in the JVM.
			B.load();
		} finally {
			System.setProperty("os.name", os);
		}
	}

	@Test
	public void storiesRunFromOneToTheCountInsideContentInfo() throws Exception {
		assertEquals("Next story, Last story, Bookmark, Gallery, Cut view, Configuration, Continue, Other contents, List",
				usable(story(ComicViewer.class, 1).get()));
		assertEquals("Previous story, First story, Bookmark, Gallery, Cut view, Configuration, Continue, Other contents, List",
				usable(story(ComicViewer.class, 3).get()));
		assertEquals("Next story, Bookmark, Continue, Other contents, List", usable(story(WebtoonViewer.class, 1).get()));
		assertEquals("Previous story, Bookmark, Continue, Other contents, List", usable(story(WebtoonViewer.class, 3).get()));
	}
}
