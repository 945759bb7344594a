package com.meldalio.mv.a119;

import static com.meldalio.mv.a119.ServerJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 6 from behind the content key: RatingViewer started directly for its list, GetRating and SetRating through
 * CMSInterface with a plain user id and the stand-in's login token; the rules 9014 (not yet rated) and 9019 (wrong token).
 */
@RunWith(RobolectricTestRunner.class)
public class RatingJobTest {

	private final CMSInterface cms = new CMSInterface(RuntimeEnvironment.getApplication());

	@Test
	public void ratingIsStoredAndListedWithTheComments() throws Exception {
		String[] user = signedIn();
		assertEquals("0000", cms.setRating(user[0], "C0001", 5, "a+b & c=d", user[1]));
		assertEquals("0000", cms.getRating(user[0], "C0001", user[1])); // the stored rating, its checksum checks out

		new ContentsInfoData(RuntimeEnvironment.getApplication()).delete("comment_info_table", null, null); // the list comes from the server
		RatingViewer viewer = open(new Intent(RuntimeEnvironment.getApplication(), RatingViewer.class).putExtra("contentId", "C0001")
				.putExtra("contentNm", "Sample Comic").putExtra("ratingCount", "1").putExtra("rating", 5f));
		assertEquals("Sample Comic", viewer.getTitle().toString());
		ListView list = viewer.findViewById(R.id.rating_list);
		String count = value(post("GetContentRatingStat", "content_id=C0001"), "rating_count");
		assertEquals(Integer.parseInt(count), list.getAdapter().getCount());
		String mine = null;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text(row, R.id.user).equals(user[0]))
				mine = text(row, R.id.number) + " " + text(row, R.id.rating_msg) + " " + ((RatingBar) row.findViewById(R.id.rating)).getRating();
		}
		assertTrue(mine, mine.endsWith(". a+b & c=d 5.0"));

		// Register: the viewer's user id is behind the content key, so the stand-in doesn't know it.
		viewer.findViewById(R.id.register).performClick();
		assertEquals(viewer.getString(R.string.error_code_9019), ShadowToast.getTextOfLatestToast());
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void notYetRatedGives9014AndAWrongTokenGives9019() throws Exception {
		String[] user = signedIn();
		assertEquals("9014", cms.getRating(user[0], "C0003", user[1]));
		assertEquals("9019", cms.getRating(user[0], "C0003", "not" + user[1]));
		assertEquals("9019", cms.setRating(user[0], "C0003", 3, "nice", "not" + user[1]));
		assertEquals("9014", cms.getRating(user[0], "C0003", user[1])); // nothing was stored
	}
}
