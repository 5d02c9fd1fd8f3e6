/*
 * Builds the settings screen from R.xml.settings and keeps two preference titles showing their
 * current values. It also sends three clickable preferences to other screens. The time-list title
 * reads the default SharedPreferences value and is rewritten by a change listener. The mail-count
 * title reads an index stored through MailsTable and maps it through numberPickerValues. Clicks
 * open the email book, the number picker, or a new-mail screen prefilled for feedback.
 */
package com.zennonex.qmail;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

public class SettingsActivity extends PreferenceActivity 
{
	MailsTable dbHelper;
    ListPreference lst;
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);

        // The mail-count setting stores a position in this array, not the count itself: a stored
        // "2" is shown as 15.
        final String[] numberPickerValues = {"5", "10", "15", "20", "30", "50", "100"}; 
        
        dbHelper = new MailsTable(SettingsActivity.this);
        
		// With the empty default, a never-set preference gives a title that ends in a bare space.
		String timeListSetting = PreferenceManager.getDefaultSharedPreferences(this).getString("PreferencesTimeList", "");
		Log.d("timeListSetting", String.valueOf(timeListSetting));
		
		//time list
		final Preference timelist = findPreference("PreferencesTimeList");
		timelist.setTitle(getString(R.string.title_for_time_select) + " " + String.valueOf(timeListSetting));
		timelist.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	        @Override
	        public boolean onPreferenceChange(Preference preference, Object newValue) {
	        	// newValue is the value about to be saved, and returning true lets it be saved, so
	        	// the title and the stored value stay in step.
	        	timelist.setTitle(getString(R.string.title_for_time_select)+ " " + newValue.toString());
	            return true;
	        }
	    });
		

		//email book
    	Preference button = findPreference("button");
    	button.setOnPreferenceClickListener(new OnPreferenceClickListener() {
    		
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				startSettingIntent();
				return true;
			}
		});

    	//contact us
    	Preference contactUs = findPreference("contactUs");
    	contactUs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
    		
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				startNewEmailIntent();
				return true;
			}
		});
    	
    	//count mails
		String setting_step_mail_loading = dbHelper.getSetting(MailsTable.FIELD_SETTING_1);
		
    	//number picker
    	Preference countMails = findPreference("countMails");
    	// Null means no count was ever chosen, so the title falls back to
    	// MailsTable.defaultValueForLoadingMails.
    	if(setting_step_mail_loading == null){
    		countMails.setTitle(getString(R.string.title_for_loading_mails) + " " + MailsTable.defaultValueForLoadingMails);
    	}else{
    		// The stored value must be a numeric index from 0 to 6; for example "4" gives 30.
    		countMails.setTitle(getString(R.string.title_for_loading_mails) + " " + numberPickerValues[Integer.parseInt(setting_step_mail_loading)]);		
    	}
    	
    	countMails.setOnPreferenceClickListener(new OnPreferenceClickListener() {
    		
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// A count picked on that screen reaches this title only when onCreate runs again.
				startNumberPickerIntent();
				return true;
			}
		});
    	
    	
    	
    }

	public void startSettingIntent() {
		Intent intent = new Intent(this, EmailBookActivity.class);
		startActivity(intent);
	}
    
	public void startNumberPickerIntent() {
		Intent intent = new Intent(this, numberPickerActivity.class);
		startActivity(intent);
	}
	
	public void startNewEmailIntent() {
		Intent intent = new Intent(this, NewMailActivity.class);
		// The extras prefill the new mail; attach and content start empty, and fromActivity marks
		// that the mail was opened from here.
		intent.putExtra("to", "feedback@mail-app.example");
		intent.putExtra("subject", "Suggestions");
		intent.putExtra("attach", "");
		intent.putExtra("content", "");
		intent.putExtra("fromActivity", "settings");
		
		startActivity(intent);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}	
    
}
