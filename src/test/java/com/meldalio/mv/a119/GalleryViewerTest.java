/*
 * Plays both sides of the gallery round trip. The comic viewer's Gallery item starts GalleryViewer
 * for a result; the test runs that intent as its own activity, picks a thumbnail, and feeds the
 * result back to the viewer, which must then show the chosen page. Page labels count from 1 and
 * indices from 0, so the row labelled "3" is position 2, and imageIndex "2" comes back.
 */
package com.meldalio.mv.a119;

import static com.meldalio.mv.a119.ViewerRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Job 11: the comic viewer's Gallery shows the story's thumbnails; the page chosen comes back and the viewer jumps there. */
@RunWith(RobolectricTestRunner.class)
public class GalleryViewerTest {

	@Test
	public void chosenPageComesBackAndTheViewerJumpsThere() throws Exception {
		ActivityController<ComicViewer> viewer = start(viewFromMain(0));
		select(viewer.get(), R.id.gallery_view);
		IntentForResult request = shadowOf(viewer.get()).getNextStartedActivityForResult();
		// Request code 0 is the one the viewer's result handling receives back.
		assertEquals(0, request.requestCode);
		// Both indices travel as strings, so "0 0" means page 0 of story 0.
		assertEquals("0 0", request.intent.getStringExtra("imageIndex") + " " + request.intent.getStringExtra("storyIndex"));

		// Runs the exact intent the viewer sent, so GalleryViewer sees the viewer's own extras.
		ActivityController<GalleryViewer> c = start(request.intent);
		GalleryViewer g = c.get();
		Gallery gallery = g.findViewById(R.id.gallery);
		assertEquals(4, gallery.getAdapter().getCount());
		View third = null;
		for (int i = 0; i < gallery.getChildCount(); i++) {
			View row = gallery.getChildAt(i);
			ImageView thumb = row.findViewById(R.id.image);
			// Each row on screen shows a 60 px wide thumbnail; the row labelled "3" is kept for
			// the clicks.
			assertEquals(60, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
			if ("3".equals(((TextView) row.findViewById(R.id.gallery_page)).getText().toString())) third = row;
		}
		// A tap on a row reaches the listener through performItemClick (a real tap would also start the
		// Gallery's scroll, whose runnable re-posts itself while Robolectric's clock stands still).
		gallery.performItemClick(third, 2, 2);
		// The first click only previews the page: the page layout appears with label "3" and a 90
		// px image.
		assertEquals(View.VISIBLE, g.findViewById(R.id.page_layout).getVisibility());
		assertEquals("3", ((TextView) g.findViewById(R.id.page)).getText().toString());
		assertEquals(90, ((BitmapDrawable) ((ImageView) g.findViewById(R.id.page_image)).getDrawable()).getBitmap().getWidth());
		// A second click on the same row confirms the choice, finishes the gallery with RESULT_OK
		// and returns imageIndex "2".
		gallery.performItemClick(third, 2, 2);
		assertTrue(g.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(g).getResultCode());
		assertEquals("2", shadowOf(g).getResultIntent().getStringExtra("imageIndex"));
		c.pause().stop().destroy();

		// Delivers the gallery's result to the viewer, then settles so the jump to page 2 has been
		// drawn.
		shadowOf(viewer.get()).receiveResult(request.intent, shadowOf(g).getResultCode(), shadowOf(g).getResultIntent());
		settle(viewer.get());
		assertEquals(2, ComicViewerTest.shown(viewer.get()));
		viewer.pause().stop().destroy();
		assertEquals(0, tempFiles(viewer.get()));
	}
}
