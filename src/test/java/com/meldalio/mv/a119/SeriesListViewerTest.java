/*
 * Drives the series list screen, reached from the launcher with view_type 1, against the stub
 * content server, then opens the comic viewer on a story and walks its story menu, page swipes and
 * end dialog. ViewerRig.start hands the viewer the sample key before onCreate, and settle runs
 * after each step so decrypt threads and animations finish before any check. After the viewer is
 * destroyed, none of its decrypted page files may be left.
 */
package com.meldalio.mv.a119;

import static com.meldalio.mv.a119.ComicViewerTest.shown;
import static com.meldalio.mv.a119.ViewerRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 12: the series list (view_type 1) from GetContentStory through the stand-in server; a story opens the comic viewer on it. */
@RunWith(RobolectricTestRunner.class)
public class SeriesListViewerTest {

	@Test
	public void storyListOpensTheViewerWhichMovesBetweenStories() throws Exception {
		// The server must be up before the launcher starts, so the list screen's GetContentStory
		// request gets an answer.
		stubs.ContentServer.start();
		ActivityController<SeriesListViewer> list = start(viewFromMain(1));
		ListView rows = list.get().findViewById(R.id.series_list);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			android.view.View row = rows.getAdapter().getView(i, null, rows);
			titles.append(((TextView) row.findViewById(R.id.series_title)).getText()).append(": ")
					.append(((TextView) row.findViewById(R.id.series_sub_title)).getText()).append("; ");
		}
		assertEquals("Episode 1: Episode 1; Episode 2: Episode 2; Episode 3: Episode 3; ", titles.toString());

		// Position 1 is the second row, so the viewer opens on story 2, as the next assertion
		// expects.
		rows.performItemClick(null, 1, 1);
		Intent opened = shadowOf(list.get()).getNextStartedActivity();
		assertEquals(ComicViewer.class.getName(), opened.getComponent().getClassName());
		ActivityController<ComicViewer> c = start(opened);
		ComicViewer v = c.get();
		assertEquals(0, shown(v, 2));

		// The order next, first, last, previous moves 2 to 3 to 1 to 3 to 2, so every item visibly
		// changes the story, each time landing on page 0.
		select(v, R.id.next_story);
		assertEquals(0, shown(v, 3));
		select(v, R.id.first_story);
		assertEquals(0, shown(v, 1));
		select(v, R.id.last_story);
		assertEquals(0, shown(v, 3));
		select(v, R.id.previous_story);
		assertEquals(0, shown(v, 2));

		// Two forward swipes take story 2 from page 0 to pages 1 and 2; settle waits out each
		// page's decrypt and flip animation.
		for (int page = 1; page <= 2; page++) {
			swipe(v.findViewById(R.id.grid), FORWARD);
			settle(v);
			assertEquals(page, shown(v, 2));
		}
		// A forward swipe past the last page raises a dialog; its list item 1 starts OtherContents
		// for C0001 and finishes the viewer.
		swipe(v.findViewById(R.id.grid), FORWARD);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		Intent other = shadowOf(v).getNextStartedActivity();
		assertEquals(OtherContents.class.getName(), other.getComponent().getClassName());
		assertEquals("C0001", other.getStringExtra("contentId"));
		assertTrue(v.isFinishing());
		// Tearing down through pause, stop and destroy must delete every KDH_FILE_ page file the
		// viewer wrote.
		c.pause().stop().destroy();
		assertEquals(0, tempFiles(v));
	}
}
