/*
 * Preference screen with two entries, view mode and vibration mode, each of which opens the same
 * dialog built by onDialog. The dialog has a checkbox that turns the mode on and off and a seekbar
 * whose range and labels depend on the entry. Both are read from the screen's SharedPreferences: a
 * boolean under the key and an int under the key plus "_value". Pressing OK writes the checkbox
 * state and the seekbar position back. Pressing Cancel only reloads the stored values into the
 * fields. The dialogs share the key_mode_bool and key_mode_value fields.
 */
package com.meldalio.mv.a119;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ConfigurationViewer extends PreferenceActivity {
	
	/**
	 * Checkbox state of the open dialog. onDialog reloads it from preferences, the checkbox
	 * listener updates it, and the OK handler persists it.
	 */
	private boolean key_mode_bool = false;
	
	/**
	 * View 모드, 진동 설정 에 대한 값을 설정하는 옵션 화면
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	
		addPreferencesFromResource(R.xml.configuration_viewer);
		
		// The preference XML must contain an entry with this key, because the result of
		// findPreference is used directly.
		getPreferenceScreen()
			.findPreference(getResources().getString(R.string.view_mode_key))
			.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
		
				@Override
				public boolean onPreferenceClick(Preference preference) {
					String key = getResources().getString(R.string.view_mode_key);
					String title = getResources().getString(R.string.view_mode_title);
					String check = getResources().getString(R.string.view_mode_check);
					String seekbarTitle = getResources().getString(R.string.view_mode_seekbar);
					
					onDialog(key, title, check, seekbarTitle);
					return true;
				}
			});
		
		getPreferenceScreen()
			.findPreference(getResources().getString(R.string.vibration_mode_key))
			.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
		
				@Override
				public boolean onPreferenceClick(Preference preference) {
					String key = getResources().getString(R.string.vibration_mode_key);
					String title = getResources().getString(R.string.vibration_mode_title);
					String check = getResources().getString(R.string.vibration_mode_check);
					String seekbarTitle = getResources().getString(R.string.vibration_mode_seekbar);
					
					onDialog(key, title, check, seekbarTitle);
					return true;
				}
			});
	}
	
	/**
	 * Seekbar position loaded from preferences when the dialog opens. OK saves the seekbar's live
	 * progress instead of this field.
	 */
	private int key_mode_value = 0;
	
	private void onDialog(String key, String title, String check, String seekbarTitle) {
		LinearLayout linear = 
			(LinearLayout) View.inflate(this, R.layout.dialog_configuration, null);
		final CheckBox checkbox = (CheckBox) linear.findViewById(R.id.mode_check);
		final TextView dialogText = (TextView) linear.findViewById(R.id.dialog_text);
		final SeekBar seekbar = (SeekBar) linear.findViewById(R.id.seekbar);
		final TextView seekbarText0 = (TextView) linear.findViewById(R.id.seekbar_text0);
		final TextView seekbarText1 = (TextView) linear.findViewById(R.id.seekbar_text1);
		final TextView seekbarText2 = (TextView) linear.findViewById(R.id.seekbar_text2);
		final TextView seekbarText3 = (TextView) linear.findViewById(R.id.seekbar_text3);
		final TextView seekbarText4 = (TextView) linear.findViewById(R.id.seekbar_text4);
		
		final String key_mode = key;
		final SharedPreferences shared = getPreferenceScreen().getSharedPreferences();
		// The key picks the seekbar range: 0-10 with labels from 1s to 10s for view mode, and 0-4
		// for vibration mode. If the key matches neither, the seekbar keeps the layout's range and
		// the fields keep their previous values.
		if(key_mode.equals(getResources().getString(R.string.view_mode_key))) {
			seekbar.setMax(10);
			key_mode_bool = shared.getBoolean(key_mode, false);
			// The position is stored under a separate key, the mode key followed by "_value", next
			// to the boolean stored under the mode key itself.
			key_mode_value = shared.getInt(key_mode+"_value", 0);
			seekbarText0.setText("1s  ");
			seekbarText1.setText("4s");
			seekbarText2.setText("6s");
			seekbarText3.setText("8s");
			seekbarText4.setText("10s");
		} else if(key_mode.equals(getResources().getString(R.string.vibration_mode_key))) {
			seekbar.setMax(4);
			key_mode_bool = shared.getBoolean(key_mode, false);
			key_mode_value = shared.getInt(key_mode+"_value", 0);
			seekbarText0.setText("");
			seekbarText1.setText("0.5ms  ");
			seekbarText2.setText("1ms  ");
			seekbarText3.setText("1.5ms");
			seekbarText4.setText("2ms");
		}
		checkbox.setText(check);
		dialogText.setText(seekbarTitle);
		checkbox.setChecked(key_mode_bool);
		seekbar.setProgress(key_mode_value);
		// The seekbar is editable only while the mode is checked, so turning the mode off keeps
		// the last position without letting it change.
		if(key_mode_bool == true) {
			seekbar.setEnabled(true);
		} else {
			seekbar.setEnabled(false);
		}
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked == true) {
					seekbar.setEnabled(true);
					key_mode_bool = true;
				} else {
					seekbar.setEnabled(false);
					key_mode_bool = false;
				}
			}
		});
	
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(title);
		alertDialog.setView(linear);
		alertDialog.setPositiveButton(R.string.ok,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// These are two separate edits, each committed synchronously. The boolean
					// comes from the field and the position comes straight from the seekbar.
					shared.edit().putBoolean(key_mode, key_mode_bool).commit();
					shared.edit().putInt(key_mode+"_value", seekbar.getProgress()).commit();
				}
			});
		alertDialog.setNegativeButton(R.string.cancel,
			new DialogInterface.OnClickListener()  {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Cancel writes nothing. It resets the fields to the stored values so that a
					// change left unsaved does not carry over to the next dialog.
					key_mode_bool = shared.getBoolean(key_mode, false);
					key_mode_value = shared.getInt(key_mode+"_value", 0);
				}
			});
		alertDialog.show();
	}
	
}
