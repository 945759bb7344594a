/*
 * Exercises the login, join and password-search dialogs that ContentsIntroduction raises when its
 * rating panel is tapped, against the stub content server, plus the Base64 decoding used for
 * stored credentials. The newest dialog still showing is treated as the one in front, and each
 * press idles the main looper so the next dialog or toast is in place before the check. The
 * introduction screen is opened once per test and kept in a field, so later panel taps reuse its
 * dialogs and preferences. Server state is checked by posting straight to the endpoints.
 */
package com.meldalio.mv.a119;

import static com.meldalio.mv.a119.ServerJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 5: the sign-in dialogs of the rating panel, and the duplicate check of a taken id. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobTest {

	/**
	 * Null until the first panel tap, or set directly by the stored-login test.
	 */
	private ContentsIntroduction intro;

	/** The introduction of this content with its rating panel touched. */
	private void touchRatingPanel() throws Exception {
		if (intro == null) intro = open(menu(R.id.contents_intro));
		intro.findViewById(R.id.rating_set).performClick();
		idle();
	}

	/** The newest dialog still showing. */
	private static AlertDialog top() {
		// Throws if no dialog is showing, which fails the test at the step that expected one.
		List<AlertDialog> dialogs = showing();
		return dialogs.get(dialogs.size() - 1);
	}

	private static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	private static void type(AlertDialog dialog, int field, String text) {
		((TextView) dialog.findViewById(field)).setText(text);
	}

	/** Closes the message on top and returns its text. */
	private static String message() {
		AlertDialog dialog = top();
		String text = shadowOf(dialog).getMessage().toString();
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		return text;
	}

	/**
	 * Comparing toast counts before and after tells a new toast from one left by an earlier step;
	 * null means none appeared.
	 */
	private String toastAfter(Runnable action) {
		int toasts = ShadowToast.shownToastCount();
		action.run();
		idle();
		return ShadowToast.shownToastCount() == toasts ? null : ShadowToast.getTextOfLatestToast();
	}

	/** Ticks the terms as a user does: drags the form up until the check box is wholly in sight, then taps it. */
	private static void tickTerms(AlertDialog form) {
		CheckBox terms = form.findViewById(R.id.agree_terms);
		// Each ScrollView ancestor is dragged by its own height so a box low in a long form comes
		// into view; the assertion then fails on a clipped box instead of ticking it.
		for (ViewParent p = terms.getParent(); p instanceof View; p = p.getParent()) if (p instanceof ScrollView) ViewerRig.drag((View) p, ((View) p).getHeight());
		Rect seen = new Rect();
		assertTrue(terms.getHeight() > 0 && terms.getGlobalVisibleRect(seen) && seen.height() == terms.getHeight());
		terms.performClick();
	}

	private AlertDialog joinDialog() throws Exception {
		touchRatingPanel();
		// The login dialog's neutral button leads to the Join form.
		press(top(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals("Join", title(top()));
		return top();
	}

	@Test
	public void joinChecksItsFieldsAndSignsUp() throws Exception {
		String id = newId();
		AlertDialog join = joinDialog();
		// The id with a leading 1 must fail the id check with id_fail; the bare id then passes the
		// duplicate check.
		type(join, R.id.id, "1" + id);
		join.findViewById(R.id.duplicate_check).performClick();
		assertEquals(intro.getString(R.string.id_fail), message());
		type(join, R.id.id, id);
		assertEquals(intro.getString(R.string.join_duplicate_check_can_use),
				toastAfter(() -> join.findViewById(R.id.duplicate_check).performClick()));

		Object[][] attempts = { // password, again, e-mail, terms; the message OK brings
				{"abc123", "abc124", "me@example.com", true, R.string.repasswd_fail},
				{"abcdef", "abcdef", "me@example.com", true, R.string.passwd_valid_fail},
				{"abc123", "abc123", "me@", true, R.string.eamil_fail},
				{"abc123", "abc123", "me@example.com", false, R.string.agree_fail},
				{"abc123", "abc123", "+me@example.com", true, R.string.join_email_auth_message}};
		// Each row fills the form on top, ticks the terms only when its flag is true, presses OK
		// and closes the message; the first four stop at a field check and the last signs up. The
		// id must still be in the form each time, so a failed check brings the form back with the
		// id kept.
		for (Object[] a : attempts) {
			AlertDialog form = top();
			assertEquals(id, ((TextView) form.findViewById(R.id.id)).getText().toString());
			type(form, R.id.passwd, (String) a[0]);
			type(form, R.id.re_passwd, (String) a[1]);
			type(form, R.id.email, (String) a[2]);
			if ((Boolean) a[3]) tickTerms(form);
			press(form, AlertDialog.BUTTON_POSITIVE);
			assertEquals(intro.getString((Integer) a[4]), message());
		}
		// After the last row no dialog remains, and the account exists: SignIn with abc123 returns
		// a signin_result.
		assertTrue(showing().isEmpty());
		assertTrue(post("SignIn", "user_id=" + id + "&password=abc123").contains("<signin_result>"));
		assertTrue(post("ResetPasswd", "user_id=" + id).contains("sent to +me@example.com")); // the e-mail as typed
	}

	@Test
	public void loginStopsAtTheContentKeyAndPasswordSearchAsksTheServer() throws Exception {
		String id = signedUp();
		touchRatingPanel();
		AlertDialog login = top();
		assertEquals("Log in", title(login));
		type(login, R.id.id, id);
		type(login, R.id.passwd, "wrong1");
		// A wrong password toasts error_code_9002 and brings the login dialog back.
		assertEquals(intro.getString(R.string.error_code_9002), toastAfter(() -> press(login, AlertDialog.BUTTON_POSITIVE)));

		AlertDialog again = top();
		type(again, R.id.id, id);
		type(again, R.id.passwd, "pass12");
		assertNull(toastAfter(() -> press(again, AlertDialog.BUTTON_POSITIVE)));
		// The stand-in signed the user in; storing the id needs the maker's content.key, so the screen stops here.
		assertTrue(post("SignIn", "user_id=" + id + "&password=pass12").contains("<result_code>9026</result_code>"));
		// Only the result flag is stored, no user id, and no screen is started.
		assertEquals("{result=true}", intro.getSharedPreferences("user_info_preferences", 0).getAll().toString());
		assertNull(next(intro));
		assertEquals("Log in", title(top()));

		// The negative button with an id typed asks for the password search; confirming sends the
		// mail without a toast.
		AlertDialog search = top();
		type(search, R.id.id, id);
		press(search, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(intro.getString(R.string.passwd_search_message), shadowOf(top()).getMessage().toString());
		assertNull(toastAfter(() -> press(top(), AlertDialog.BUTTON_POSITIVE))); // mail sent

		// An id never signed up gets error_code_9030 from the password search.
		touchRatingPanel();
		type(top(), R.id.id, newId());
		press(top(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(intro.getString(R.string.error_code_9030), toastAfter(() -> press(top(), AlertDialog.BUTTON_POSITIVE)));
	}

	@Test
	public void storedLoginOpensRatingsAndAnExpiredOneIsSignedOff() throws Exception {
		intro = open(menu(R.id.contents_intro));
		SharedPreferences pref = intro.getSharedPreferences("user_info_preferences", 0);
		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		// A login stored with the current time and result true lets the tap open RatingViewer
		// directly, with no dialog.
		pref.edit().putString("userId", "c3RvcmVk").putString("passwd", "c3RvcmVk").putString("loginTime", now).putBoolean("result", true).commit();
		touchRatingPanel();
		Intent ratings = next(intro);
		assertEquals(".RatingViewer C0001 Sample Comic", ratings.getComponent().getShortClassName() + " "
				+ ratings.getStringExtra("contentId") + " " + ratings.getStringExtra("contentNm"));
		assertTrue(showing().isEmpty());

		// Moving loginTime back makes the stored login expired, so the tap shows error_code_9019
		// and returns to Log in with nothing started.
		pref.edit().putString("loginTime", "20200101000000").commit();
		// The stored id can't be decrypted without the maker's content.key: SignOff goes out for "null".
		assertEquals(intro.getString(R.string.error_code_9019), toastAfter(() -> intro.findViewById(R.id.rating_set).performClick()));
		assertEquals("Log in", title(top()));
		assertNull(next(intro));
	}

	@Test
	public void storedCredentialsDecodeOnlyFromTheStandardAlphabet() {
		// Only the standard alphabet decodes; a '#' or a non-ASCII character throws
		// IllegalArgumentException.
		assertEquals("stored", new String(BaseN.std64.decode("c3RvcmVk")));
		assertThrows(IllegalArgumentException.class, () -> BaseN.std64.decode("c3Rv#mVk"));
		assertThrows(IllegalArgumentException.class, () -> BaseN.std64.decode("c3Rv\u4e00mVk"));
	}

	@Test
	public void takenIdFailsTheDuplicateCheckAndTheSignUp() throws Exception {
		String id = signedUp();
		AlertDialog join = joinDialog();
		type(join, R.id.id, id);
		// A taken id toasts error_code_9001; pressing OK anyway with a valid form toasts the
		// server's message and closes every dialog.
		assertEquals(intro.getString(R.string.error_code_9001), toastAfter(() -> join.findViewById(R.id.duplicate_check).performClick()));
		type(join, R.id.passwd, "abc123");
		type(join, R.id.re_passwd, "abc123");
		type(join, R.id.email, "me@example.com");
		((CheckBox) join.findViewById(R.id.agree_terms)).setChecked(true);
		assertEquals("user id already taken", toastAfter(() -> press(join, AlertDialog.BUTTON_POSITIVE)));
		assertTrue(showing().isEmpty());
	}
}
