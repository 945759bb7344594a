/*
 * Tests the webtoon viewer when it is reached from the series list and when it is reopened from
 * the launcher's bookmark. rows() scrolls the list by touch and maps every row back to a page of
 * the given story, and the test checks that result after each move between stories. Each pass ends
 * by destroying the viewer and requiring tempFiles to count zero.
 */
package com.meldalio.mv.a119;

import static com.meldalio.mv.a119.ViewerRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 13: the webtoon viewer (view_type 2), from the series list and from the launcher's bookmark. */
@RunWith(RobolectricTestRunner.class)
public class WebtoonViewerTest {

	/**
	 * The list scrolled by touch from its top to its end: for each row that came on screen, the
	 * page of the story its image was decoded from, in order, e.g. "0 1 2".
	 */
	static String rows(WebtoonViewer w, int story) throws Exception {
		ListView list = w.findViewById(R.id.list);
		TreeMap<Integer, Integer> pages = new TreeMap<>();
		// At most ten drags of half the list height are made. The TreeMap is keyed by adapter
		// position, so a row seen twice overwrites its own entry and the pages come out in list
		// order.
		for (int step = 0; step < 10; step++) {
			Bitmap[] decoded = (Bitmap[]) field(w, "arBitmap");
			for (int i = 0; i < list.getChildCount(); i++) {
				Object image = ((ViewGroup) list.getChildAt(i).findViewById(R.id.linear)).getChildAt(0);
				// The image's loadIndex picks its bitmap from arBitmap, which is read again at
				// each step; pageOf maps that bitmap to a page of the story.
				pages.put(list.getFirstVisiblePosition() + i, pageOf(decoded[(Integer) field(image, "loadIndex")], story));
			}
			View last = list.getChildAt(list.getChildCount() - 1);
			if (list.getLastVisiblePosition() == list.getCount() - 1 && last.getBottom() <= list.getHeight()) break;
			drag(list, list.getHeight() / 2f);
			settle(w);
		}
		// The values print as [0, 1, 2]; stripping the brackets and commas gives 0 1 2.
		return pages.values().toString().replaceAll("[\\[\\],]", "");
	}

	@Test
	public void storiesScrollAsOneListAndTheBookmarkReopensThem() throws Exception {
		stubs.ContentServer.start();
		ActivityController<SeriesListViewer> series = start(viewFromMain(2));
		((ListView) series.get().findViewById(R.id.series_list)).performItemClick(null, 1, 1);
		ActivityController<WebtoonViewer> c = start(shadowOf(series.get()).getNextStartedActivity());
		WebtoonViewer w = c.get();
		assertEquals("0 1 2", rows(w, 2));

		select(w, R.id.book_mark_set);
		// Here a single book_mark key holds the story number, 2, unlike the comic viewer's
		// book_mark_<story> keys.
		assertEquals(2, w.getSharedPreferences(w.getPackageName() + "_preferences", 0).getInt("book_mark", -1));
		select(w, R.id.next_story);
		assertEquals("0 1 2", rows(w, 3));
		select(w, R.id.book_mark_move);
		assertEquals("0 1 2", rows(w, 2));
		select(w, R.id.previous_story);
		assertEquals("0 1 2", rows(w, 1));
		select(w, R.id.list);
		// Reached from the series list, List only finishes the viewer; reopened from the bookmark,
		// it starts SeriesListViewer with contentType 2 instead.
		assertTrue(w.isFinishing());
		assertNull(shadowOf(w).getNextStartedActivity());
		c.pause().stop().destroy();
		assertEquals(0, tempFiles(w));

		Intent reopened = viewFromMain(2);
		assertEquals(WebtoonViewer.class.getName(), reopened.getComponent().getClassName());
		c = start(reopened);
		w = c.get();
		assertEquals("0 1 2", rows(w, 2));
		select(w, R.id.list);
		Intent back = shadowOf(w).getNextStartedActivity();
		assertEquals(SeriesListViewer.class.getName(), back.getComponent().getClassName());
		assertEquals(2, back.getIntExtra("contentType", 0));
		c.pause().stop().destroy();
		assertEquals(0, tempFiles(w));
	}
}
