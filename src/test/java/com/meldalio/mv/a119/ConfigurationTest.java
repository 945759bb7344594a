/*
 * Checks ConfigurationViewer's preference dialogs: a row is opened by its preference key, the
 * dialog's check box is toggled, the seek bar is moved and a button is pressed. The test then
 * reads what landed in the package's default shared preferences, the same file the viewers read.
 * Saving stores the check under the key and the seek value under the key plus "_value"; cancelling
 * leaves the stored values alone.
 */
package com.meldalio.mv.a119;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 7: the configuration dialogs save their check box and seek bar to the default preferences. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

	/**
	 * A field initializer, so each test method gets a freshly set-up activity.
	 */
	private ConfigurationViewer activity = Robolectric.buildActivity(ConfigurationViewer.class).setup().get();

	/**
	 * Clicks the list position whose preference on the screen has the wanted key. This relies on
	 * list positions following the preference screen's order; if no key matches, the dialog
	 * returned is whatever dialog was shown last.
	 */
	private AlertDialog open(int keyId) {
		ListView list = activity.getListView();
		String key = activity.getString(keyId);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (key.equals(activity.getPreferenceScreen().getPreference(i).getKey())) shadowOf(list).performItemClick(i);
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * performClick toggles the check box, so on a fresh dialog it turns the mode on, and on a
	 * dialog already checked it turns the mode off.
	 */
	private void choose(int keyId, int progress, int button) {
		AlertDialog dialog = open(keyId);
		((CheckBox) dialog.findViewById(R.id.mode_check)).performClick();
		((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(progress);
		dialog.getButton(button).performClick();
		// Runs what the button posted before the preferences are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dialogsSaveWhatViewersRead() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		choose(R.string.view_mode_key, 6, AlertDialog.BUTTON_POSITIVE);
		choose(R.string.vibration_mode_key, 2, AlertDialog.BUTTON_POSITIVE);

		SharedPreferences viewers = activity.getSharedPreferences(activity.getPackageName() + "_preferences", 0);
		assertTrue(viewers.getBoolean(activity.getString(R.string.view_mode_key), false));
		assertEquals(6, viewers.getInt(activity.getString(R.string.view_mode_key) + "_value", 0));
		assertTrue(viewers.getBoolean(activity.getString(R.string.vibration_mode_key), false));
		// Reading the vibration value through PreferenceManager shows that the viewers' file and
		// the default preferences are one store.
		assertEquals(2, pref.getInt(activity.getString(R.string.vibration_mode_key) + "_value", 0));
	}

	@Test
	public void cancelKeepsTheStoredValues() {
		choose(R.string.view_mode_key, 4, AlertDialog.BUTTON_POSITIVE);
		// This pass toggles the check off and moves the seek bar to 9, then cancels; reopening
		// must still show checked and 4.
		choose(R.string.view_mode_key, 9, AlertDialog.BUTTON_NEGATIVE);

		AlertDialog dialog = open(R.string.view_mode_key);
		assertTrue(((CheckBox) dialog.findViewById(R.id.mode_check)).isChecked());
		assertEquals(4, ((SeekBar) dialog.findViewById(R.id.seekbar)).getProgress());
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		// The vibration mode was never touched, so it stays at the default false.
		assertFalse(pref.getBoolean(activity.getString(R.string.vibration_mode_key), false));
	}
}
