package com.zennonex.qmail;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.NumberPicker;

/**
 * Picks how many mails the inbox loads at a time. The index of the picked value is stored in the
 * set1 setting, which SettingsActivity and InboxActivity read as an index into the same values.
 */
public class numberPickerActivity extends ActionBarActivity {

	final String[] numberPickerValues = {"5", "10", "15", "20", "30", "50", "100"};
	MailsTable dbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.number_picker);

		dbHelper = new MailsTable(this);
		NumberPicker picker = (NumberPicker) findViewById(R.id.numberPicker);
		picker.setMinValue(0);
		picker.setMaxValue(numberPickerValues.length - 1);
		picker.setDisplayedValues(numberPickerValues);
		picker.setWrapSelectorWheel(false);

		String stored = dbHelper.getSetting(MailsTable.FIELD_SETTING_1);
		if (stored != null) {
			picker.setValue(Integer.parseInt(stored));
		}

		picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				ContentValues cv = new ContentValues();
				cv.put(MailsTable.FIELD_SETTING_1, newVal);
				dbHelper.saveSetting(cv);
			}
		});
	}

	/**
	 * Back opens a fresh SettingsActivity, which shows the new count in its title.
	 */
	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, SettingsActivity.class));
		finish();
	}
}
