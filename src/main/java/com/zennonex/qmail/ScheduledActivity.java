package com.zennonex.qmail;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.readystatesoftware.viewbadger.BadgeView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lists the scheduled emails from MailsTable, with the sliding left menu and its badge counters. A
 * Timer reloads the list every 20 seconds until one of the navigation methods, the back press or
 * the screen's destruction cancels it.
 */
public class ScheduledActivity extends ActionBarActivity {

	ArrayList<SchedEmailItem> emails;
	MailsTable dbHelper;
	
	Timer t;
	
	ListView schedEmailsList;
	ScheduledListAdapter adapter;
	
	DisplayMetrics displaymetrics;// new for left slide menu
	
	private SlidingMenu leftMenu;
	ActionBar bar;
	BadgeView leftMenuShed;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scheduled_list);
		
		//////////////////// left side menu /////////////////////
		//get the width
		displaymetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    int width = displaymetrics.widthPixels;
	    // The menu takes two thirds of the screen width, using integer division: 1080 px gives
	    // 1080 - 360 = 720, and 1000 px gives 1000 - 333 = 667.
	    final int left_menu_size = width - (width/3);
	         
		leftMenu = new SlidingMenu(this);
		
		leftMenu.setMode(SlidingMenu.LEFT);
		leftMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		leftMenu.setShadowWidth(15);
		leftMenu.setFadeDegree(0.0f);
		leftMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		leftMenu.setBehindWidth(left_menu_size);
		leftMenu.setMenu(R.layout.left_menu);
		leftMenu.setClickable(true);
		
		//////////////////// left side menu end /////////////////////
		
		// Display the custom made title on action bar
		bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(true);
		bar.setTitle(Html.fromHtml("<font color=\"#143500\">" + getString(R.string.action_bar_scheduled) + "</font>"));
		// change background of action bar
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_gradient));
		
		dbHelper = new MailsTable(this);
		emails = dbHelper.getAllScheduledEmails();
		Log.e("String.valueOf(emails == null)", String.valueOf((emails == null)));
		 
		schedEmailsList = (ListView) findViewById(R.id.all_scheduled_list);
		schedEmailsList.setAdapter(
				adapter = new ScheduledListAdapter(this, emails));
		
		//set schedule mails number of emails
		View shed_view = findViewById(R.id.scheduled_counter);
		leftMenuShed = new BadgeView(this, shed_view);
		int cnt_scheduled_mails = dbHelper.getCountEmailsForSchedTask();
		leftMenuShed.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
		leftMenuShed.setBadgeBackgroundColor(getResources().getColor(R.color.count_inbox_bgr));
		// With zero scheduled mails the badge is never shown.
		if(cnt_scheduled_mails > 0) {
			leftMenuShed.setText(String.valueOf(cnt_scheduled_mails));
			leftMenuShed.show();
		} 
		// set inbox counter
		int cnt_inbox_not_read = dbHelper.getCountNotReadEmail();
		if (cnt_inbox_not_read > 0) {
			View badge = findViewById(R.id.inbox_counter);
			BadgeView leftMenuInbox = new BadgeView(this, badge);
			leftMenuInbox.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
			leftMenuInbox.setBadgeBackgroundColor(getResources().getColor(R.color.count_inbox_bgr));
			leftMenuInbox.setText(String.valueOf(cnt_inbox_not_read));
			leftMenuInbox.show();
		}
		
		//refresh every 20 seconds
		t = new Timer();
		// The first run is at once (delay 0), then every 20000 ms on the Timer's own thread.
		// refresh() changes views, so it is posted to the UI thread.
		t.scheduleAtFixedRate(
		    new TimerTask()
		    {
		        public void run()
		        {
		            runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							refresh();
						}
					});
		        }
		    }, 
		    0, 20000);

	}//onCreate
	
	// for handling the actions bar
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean result = false;
		switch(item.getItemId()){
		case android.R.id.home:
			// If the slide menu is about to open, recount the scheduled mails
			if (!leftMenu.isMenuShowing()) {
				int new_cnt_scheduled_mails = dbHelper.getCountEmailsForSchedTask();
				// When the new count is zero the badge is hidden.
				if(new_cnt_scheduled_mails > 0) {
					leftMenuShed.setText(String.valueOf(new_cnt_scheduled_mails));
					leftMenuShed.show();
				} else {
					leftMenuShed.hide();
				}
			}
			leftMenu.toggle(true);
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);	
		}
		return result;
	}
	
	@Override
	public void onBackPressed(){
		// A back press first closes an open menu. Only a press with the menu closed stops the
		// timer and leaves.
		if(leftMenu.isMenuShowing()){
			leftMenu.toggle(true);
		}else{
			t.cancel();
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onDestroy() {
		// a rotated or finished screen refreshes no more
		t.cancel();
		super.onDestroy();
	}
	
	/**
	 * Does nothing while the list is not visible. Otherwise it queries again and sets a new
	 * adapter, so every row reflects the current table.
	 */
	public void refresh(){
		if (schedEmailsList.getVisibility() == View.VISIBLE) {
			Log.e("refresh list", "try");
			emails = dbHelper.getAllScheduledEmails();
			schedEmailsList.setAdapter(
					adapter = new ScheduledListAdapter(this, emails));
			adapter.notifyDataSetChanged();
		
		}
		
	}
	
	public String getDate(long milliSeconds) {
	    // hh is the 12-hour clock with an AM/PM marker, e.g. "05/03/14 02:30 PM". Locale.ENGLISH
	    // keeps the marker in English whatever the device locale, and the default time zone
	    // applies.
	    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy hh:mm a", Locale.ENGLISH);
	    String date = sdf.format(milliSeconds);
	    return date;
	}
	
	// Create new Activity - new mail
	public void start_new_mail_activity(View view) {
		// Stop the refresh timer before leaving. A cancelled Timer cannot be scheduled again.
		t.cancel();
		Intent intent = new Intent(this, NewMailActivity.class);
		startActivity(intent);	
	}
	
	// Create new Activity - scheduled mails
	public void start_scheduled_activity(View view) {
		t.cancel();
		// Starts a fresh instance of this activity, which creates its own timer.
		Intent intent = new Intent(this, ScheduledActivity.class);
		startActivity(intent);	
	}
	
	// Create new Activity - inbox mails
	public void start_inbox_activity(View view) {
		t.cancel();
		Intent intent = new Intent(this, InboxActivity.class);
		// CLEAR_TOP finishes the activities above an existing InboxActivity instead of stacking
		// another one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);	
	}
	
	// Create new Activity - sent mails
	public void start_sent_activity(View view) {
		t.cancel();
		Intent intent = new Intent(this, InboxActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// InboxActivity also shows the sent and spam folders; the "isSpamFolder" value selects
		// which.
		intent.putExtra("isSpamFolder", "SENT");
		startActivity(intent);		
	}
	
	// Create new Activity - spam mails
	public void start_spam_activity(View view) {
		t.cancel();
		Intent intent = new Intent(this, InboxActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("isSpamFolder", "YES");
		startActivity(intent);		
	}
	
	// Create new Activity - history
	public void start_history_activity(View view) {
		t.cancel();
		Intent intent = new Intent(this, HistoryActivity.class);
		startActivity(intent);		
	}	

	// Create new Activity - settings
	public void start_settings_activity(View view) {
		t.cancel();
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);		
		
	}		
	
	// Create new Activity - log out
	public void start_log_out(View view) {
		t.cancel();
		Intent intent = new Intent(this, StartPageActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Tells the start page not to log in automatically.
		intent.putExtra("stop_auto_login", "stop");
		startActivity(intent);		
	}
	
	
	
}//ScheduledActivity
