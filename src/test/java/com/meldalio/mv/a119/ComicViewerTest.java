/*
 * Drives the comic viewer under Robolectric, starting from the launcher's View intent, and checks
 * what a reader would see: the page on screen, the enabled menu items, the dialogs and the
 * activities started. The page on screen is found by searching the frame's view tree for the first
 * image view that has a bitmap, then mapping that bitmap back to a page of a story. Each test
 * starts a fresh viewer and turns pages with swipes, taps, menu selections or the auto-view clock.
 * The full flows end by destroying the activity and checking that no temp page files are left.
 * Preferences and media player hooks are set before the viewer starts, so they apply from its
 * first page.
 */
package com.meldalio.mv.a119;

import static com.meldalio.mv.a119.ViewerRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

/** Job 10: the comic viewer, opened from the launcher's View (view_type 0, story 0 with 4 pages). */
@RunWith(RobolectricTestRunner.class)
public class ComicViewerTest {

	/** The page of story 0 the viewer shows: in page mode the bitmap of its image view. */
	static int shown(ComicViewer v) throws Exception {
		// Calls the two-argument form with story 0, the story that viewFromMain(0) opens in these
		// tests.
		return shown(v, 0);
	}

	/** The page of the story the viewer shows, -1 if it shows none of that story's pages. */
	static int shown(ComicViewer v, int story) throws Exception {
		// Searching the whole frame keeps the check independent of which child view holds the
		// page, so it works in page mode and in cut mode.
		return pageOf(shownBitmap(v.findViewById(R.id.frame)), story);
	}

	/**
	 * Depth-first search. It returns the view's own bitmap if the view is an ImageView that has
	 * one; otherwise it returns the first non-null bitmap among the children, in child order. A
	 * plain view with no bitmap gives null.
	 */
	static Bitmap shownBitmap(View v) {
		Bitmap own = v instanceof ImageView ? ServerJobs.bitmap((ImageView) v) : null;
		if (own != null) return own;
		// The instanceof test sits in the loop condition, so a view that is not a ViewGroup never
		// reaches the cast inside.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Bitmap b = shownBitmap(((ViewGroup) v).getChildAt(i));
			if (b != null) return b;
		}
		return null;
	}

	@Test
	public void pagesTurnAndTheLastPageLeadsOn() throws Exception {
		// Opens story 0 (4 pages) from the launcher's View item; the viewer holds 4 temp files
		// while it is open, and the teardown at the end expects 0.
		ActivityController<ComicViewer> c = start(viewFromMain(0));
		ComicViewer v = c.get();
		View grid = v.findViewById(R.id.grid);
		assertEquals(0, shown(v));
		assertEquals(4, tempFiles(v));

		List<Integer> pages = new ArrayList<>();
		// Four turns: a forward swipe, a tap 20 px from the right edge, a tap 20 px from the left
		// edge, and a back swipe. Settle lets each turn finish before the page is read, so the
		// trace is 0 to 1 to 2 to 1 to 0.
		for (Runnable turn : new Runnable[] {() -> swipe(grid, FORWARD), () -> tap(grid, grid.getWidth() - 20), () -> tap(grid, 20), () -> swipe(grid, BACK)}) {
			turn.run();
			settle(v);
			pages.add(shown(v));
		}
		assertEquals(Arrays.asList(1, 2, 1, 0), pages);
		// On page 0 a back swipe turns nothing and only shows the first-page toast.
		swipe(grid, BACK);
		assertEquals("This is the first page", ShadowToast.getTextOfLatestToast());
		// usable lists the enabled menu items. On the first page "Last page" is offered; after the
		// jump to page 3 it is replaced by "First page".
		assertEquals("Last page, Bookmark, Gallery, Cut view, Configuration, Continue, Other contents, List", usable(v));

		select(v, R.id.last_page);
		assertEquals(3, shown(v));
		assertEquals("First page, Bookmark, Gallery, Cut view, Configuration, Continue, Other contents, List", usable(v));
		// The bookmark lands in the package's default preferences file under book_mark_ plus the
		// story index, so story 0 stores page 3 as book_mark_0.
		select(v, R.id.book_mark_set);
		assertEquals(3, v.getSharedPreferences(v.getPackageName() + "_preferences", 0).getInt("book_mark_0", -1));
		select(v, R.id.first_page);
		assertEquals(0, shown(v));
		select(v, R.id.book_mark_move);
		assertEquals(3, shown(v));

		// A forward swipe on the last page turns nothing; it opens the end-of-story dialog, whose
		// rows are built by LastPageAdapter.
		swipe(grid, FORWARD);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView rows = dialog.getListView();
		assertTrue(rows.getAdapter() instanceof LastPageAdapter);
		assertEquals("End of the story", shadowOf(dialog).getTitle());
		assertEquals("Continue", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.text)).getText());
		assertEquals("Other contents", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.text)).getText());
		dialog.onBackPressed(); // Back, as Close, lets the dialog come again
		shadowOf(Looper.getMainLooper()).idle();
		swipe(grid, FORWARD);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The negative button only closes the dialog, so the viewer keeps running.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(v.isFinishing());

		swipe(grid, FORWARD);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Row 0, "Continue", starts ContentsContinue with the comic id, content id and locale, and
		// finishes the viewer.
		dialog.getListView().performItemClick(null, 0, 0);
		Intent next = shadowOf(v).getNextStartedActivity();
		assertEquals(ContentsContinue.class.getName(), next.getComponent().getClassName());
		assertEquals("M0001 C0001 1", next.getStringExtra("comicId") + " " + next.getStringExtra("contentId") + " " + next.getIntExtra("contentLocale", -1));
		assertTrue(v.isFinishing());
		// After the full teardown, none of the viewer's temp page files may remain in the files
		// directory.
		c.pause().stop().destroy();
		assertEquals(0, tempFiles(v));
	}

	/** Entering a cut: "page/cut", the animations it starts, the vibration, the cut sound it starts (by name). */
	static String step(ComicViewer v, float direction, List<DataSource> played, Map<DataSource, String> sounds) throws Exception {
		// Clears the last vibration so that each step reports only its own. Entering a page at cut
		// 0 therefore reports 0 ms.
		ShadowVibrator.reset();
		// The source count from before the swipe shows whether this step prepared a new player; a
		// player from an earlier step is not reported again.
		int before = played.size();
		swipe(v.findViewById(R.id.grid), direction);
		// Indices and animations are read right after the swipe, before settle, while the
		// animations are still attached to their views.
		String s = field(v, "imageIndex") + "/" + field(v, "cutIndex") + " " + animations(v.findViewById(R.id.frame));
		settle(v);
		// trim drops the trailing space left when no view animates, so a plain step reads "1/0 0"
		// rather than "1/0  0".
		s = s.trim() + " " + shadowOf((Vibrator) v.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
		ShadowMediaPlayer player = played.size() > before ? shadowOf((MediaPlayer) field(v, "cutMediaPlayer")) : null;
		// Sources that are neither cut sound show as "?".
		if (player != null && player.getState() == ShadowMediaPlayer.State.STARTED) s += " " + sounds.getOrDefault(player.getDataSource(), "?");
		return s;
	}

	/** The media source a player gets from the asset's descriptor, told apart by the asset's content. */
	static DataSource sound(Context c, String asset) throws Exception {
		// Builds the DataSource from the same descriptor, offset and length a player gets from the
		// asset, so the key can match the one the viewer's player records.
		AssetFileDescriptor fd = c.getAssets().openFd(asset);
		return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
	}

	@Test
	public void cutViewPlaysEffectsVibrationAndSoundAsConfigured() throws Exception {
		List<DataSource> played = new ArrayList<>();
		// Records every data source a player is given and reports a 60-second length, so a started
		// player keeps playing through the step.
		ShadowMediaPlayer.setMediaInfoProvider(d -> { played.add(d); return new ShadowMediaPlayer.MediaInfo(60000, 0); });
		// Turns a descriptor and offset into a key: a hash of the file's bytes from that offset to
		// the end. Two descriptors for the same asset therefore give the same key, which makes the
		// lookup in the sounds map work.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			try {
				FileChannel file = new FileInputStream(fd).getChannel();
				ByteBuffer content = ByteBuffer.allocate((int) (file.size() - offset));
				file.read(content, offset);
				return "content " + Arrays.hashCode(content.array());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		Context app = RuntimeEnvironment.getApplication();
		Map<DataSource, String> sounds = Map.of(sound(app, "sound/cut1.wav"), "cut1", sound(app, "sound/cut2.wav"), "cut2");
		// Turns on effects, sound and vibration; vibration level 2 gives the 1000 ms seen below.
		app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("animation_mode", true)
				.putBoolean("sound_mode", true).putBoolean("vibration_mode", true).putInt("vibration_mode_value", 2).commit();
		ActivityController<ComicViewer> c = start(viewFromMain(0));
		ComicViewer v = c.get();
		// In cut view the menu offers "Page view" where it offered "Cut view".
		select(v, R.id.cut_view);
		assertEquals("Last page, Bookmark, Gallery, Page view, Configuration, Continue, Other contents, List", usable(v));

		List<String> walk = new ArrayList<>();
		// Ten forward steps walk story 0's cuts: page 0 has cuts 0 to 3, pages 1 and 3 have cuts 0
		// to 2, and page 2 has only cut 0.
		for (int i = 0; i < 10; i++) walk.add(step(v, FORWARD, played, sounds));
		// Vibration on: value 2 vibrates 1000 ms, with the shake (TranslateAnimation) after any effect.
		assertEquals(Arrays.asList(
				"0/1 MainImageView:ScaleAnimation 0",
				"0/2 MainImageView:AlphaAnimation 1000 cut1",
				"0/3 MainImageView:ScaleAnimation 0",
				"1/0 0",
				"1/1 MainImageView:AlphaAnimation 1000",
				"1/2 LinearLayout:AlphaAnimation OverlayImageView:AlphaAnimation 0 cut2",
				"2/0 0",
				"3/0 0",
				"3/1 MainImageView:TranslateAnimation 1000 cut2",
				"3/2 MainImageView:ScaleAnimation 0"), walk);
		// An 11th forward step at 3/2 stays at 3/2 with no effect and opens the end dialog, which
		// the next line closes.
		assertEquals("3/2 0", step(v, FORWARD, played, sounds));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Stepping back re-enters each cut with the same effect, vibration and sound it had going
		// forward.
		assertEquals("3/1 MainImageView:TranslateAnimation 1000 cut2", step(v, BACK, played, sounds));
		assertEquals("3/0 0", step(v, BACK, played, sounds));
		assertEquals("2/0 0", step(v, BACK, played, sounds));
		assertEquals("1/2 LinearLayout:AlphaAnimation OverlayImageView:AlphaAnimation 0 cut2", step(v, BACK, played, sounds));

		select(v, R.id.page_view);
		// Switching back to page view keeps page 1, where the backward walk stopped.
		assertEquals(1, shown(v));
		c.pause().stop().destroy();
		assertEquals(0, tempFiles(v));
	}

	@Test
	public void autoViewTurnsThePagesWithTheirSound() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(d -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Records every MediaPlayer created, so the test can count the players auto view makes.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Context app = RuntimeEnvironment.getApplication();
		// Auto view on at level 2 with sound; the level-2 pace gives a page every 2 seconds, as
		// the next test asserts.
		app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("view_mode", true)
				.putInt("view_mode_value", 2).putBoolean("sound_mode", true).commit();
		ActivityController<ComicViewer> c = start(viewFromMain(0));
		ComicViewer v = c.get();
		// No player exists until time passes.
		assertTrue(players.isEmpty());

		List<Integer> pages = new ArrayList<>(Arrays.asList(shown(v)));
		// Twelve one-second steps, recording each new page. The turns stop at page 3, the last
		// page of story 0.
		for (int second = 0; second < 12; second++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			settle(v);
			if (shown(v) != pages.get(pages.size() - 1)) pages.add(shown(v));
		}
		assertEquals(Arrays.asList(0, 1, 2, 3), pages);
		// A single player serves the whole run: the default sound, still in the started state.
		assertEquals(1, players.size());
		assertEquals(R.raw.sound_default, players.get(0).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		c.pause().stop().destroy();
	}

	@Test
	public void autoViewKeepsItsPaceAfterConfiguration() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("view_mode", true).putInt("view_mode_value", 2).commit();
		ComicViewer v = ViewerRig.<ComicViewer>start(viewFromMain(0)).get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the next page is due in a second
		select(v, R.id.configuration);
		// Hands the configuration screen an OK result, as if the user came back from it.
		shadowOf(v).receiveResult(shadowOf(v).getNextStartedActivity(), Activity.RESULT_OK, null); // back, auto view still on

		List<Integer> pages = new ArrayList<>(Arrays.asList(shown(v)));
		// Four seconds at 2 seconds a page allow two turns; a third turn would mean the pace
		// changed after configuration.
		for (int second = 0; second < 4; second++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			settle(v);
			if (shown(v) != pages.get(pages.size() - 1)) pages.add(shown(v));
		}
		assertEquals(Arrays.asList(0, 1, 2), pages); // a page every 2 seconds
	}
}
