/*
 * Shows one scheduled mail whose fields arrive as intent extras: from, ccBcc, subject, attach and
 * content. The content is rendered as HTML in a WebView with JavaScript off. A left sliding menu
 * two-thirds of the screen wide gives buttons that start the other screens. Badges on that menu
 * show the counts of scheduled and unread mails read from MailsTable. The home button and the back
 * key both close the menu before doing anything else.
 */
package com.zennonex.qmail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.readystatesoftware.viewbadger.BadgeView;

@SuppressLint("ResourceAsColor")
public class scheduledDetailActivity extends ActionBarActivity {

	ActionBar bar;
	MailsTable dbHelper;
	private static final String TAG = "TestImageGetter";
	TextView textAttachments; 
	TextView textFrom;
	TextView textSubject;
	TextView textCcbcc;
	WebView textContent;
	DisplayMetrics displaymetrics;
	private SlidingMenu leftMenu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_scheduled);
		
		displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        // The menu takes two-thirds of the width: on a 1080-pixel screen that is 1080 - 360 = 720.
        int windowSizeLeftMenu = width - (width/3);
		
        leftMenu = new SlidingMenu(this);
        leftMenu.setMode(SlidingMenu.LEFT);
        leftMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        leftMenu.setShadowWidth(15);
        leftMenu.setFadeDegree(0);
        // SLIDING_CONTENT slides only the content below the action bar, so the action bar stays in
        // place while the menu opens.
        leftMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        leftMenu.setBehindWidth(windowSizeLeftMenu);
        leftMenu.setMenu(R.layout.left_menu);
        leftMenu.setClickable(true);
        
		bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(true);
		bar.setTitle(R.string.action_bar_detail);
		bar.setTitle(Html.fromHtml("<font color=\"#143500\">"+getString(R.string.action_bar_detail)+"</font>"));
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_gradient));
		
		Intent intent = getIntent();
		String from = intent.getStringExtra("from");
		String ccBcc = intent.getStringExtra("ccBcc");
		String subject = intent.getStringExtra("subject");
		String attach = intent.getStringExtra("attach");
		String content = intent.getStringExtra("content");
		
		//attachments files names
		textAttachments = (TextView) findViewById(R.id.attach_files_sched);
		// attach must be non-null; a non-empty value is appended after the label text already set
		// in the layout.
		if(attach.length() > 0){
			textAttachments.setText(textAttachments.getText() + " " + attach);
		}else{
			textAttachments.setText("");
		}
		
		//from
		textFrom = (TextView) findViewById(R.id.detail_data_mail_from_sched);
		
		//Cc Bcc
		textCcbcc = (TextView) findViewById(R.id.detail_data_mail_ccbcc_sched);

		//subject
		textSubject = (TextView) findViewById(R.id.detail_data_mail_subject_sched);

		//content
		textContent = (WebView) findViewById(R.id.detail_data_mail_content_sched);
		
		textContent.getSettings().setBuiltInZoomControls(true);
		textContent.getSettings().setJavaScriptEnabled(false);
		
		textContent.setBackgroundColor(Color.WHITE);
		final String mimeType = "text/html";
		final String encoding = "UTF-8";
		Log.d("xxxxxx", content);
		// Relative links in the HTML resolve against "/"; the mime type and encoding set above
		// tell the WebView how to read the string.
		textContent.loadDataWithBaseURL("/", content, mimeType, encoding, "");
		

		//set content
		textFrom.setText(from);
		textSubject.setText(subject);
		textCcbcc.setText(ccBcc);
		
		//for count scheduled mails
		dbHelper = new MailsTable(scheduledDetailActivity.this);
		int cntSchedMails = dbHelper.getCountEmailsForSchedTask();
		// A badge is added only for a positive count, so zero shows no badge rather than "0".
		if(cntSchedMails > 0){
			View sched = findViewById(R.id.scheduled_counter);
			BadgeView leftMenuShed = new BadgeView(this, sched);
			leftMenuShed.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
			leftMenuShed.setBadgeBackgroundColor(getResources().getColor(R.color.count_inbox_bgr));
			leftMenuShed.setText(String.valueOf(cntSchedMails));
			leftMenuShed.show();
		}
		
		//for count not read emails
		int cntNotReadInboxMails = dbHelper.getCountNotReadEmail();
		// Same pattern as the scheduled badge, fixed to the inbox entry of the left menu.
		if(cntNotReadInboxMails > 0){
			View target = findViewById(R.id.inbox_counter);
			BadgeView leftMenuInbox = new BadgeView(this, target);
			leftMenuInbox.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
			leftMenuInbox.setBadgeBackgroundColor(getResources().getColor(R.color.count_inbox_bgr));
			leftMenuInbox.setText(String.valueOf(cntNotReadInboxMails));
			leftMenuInbox.show();
		}
		
	}
	
	public void start_activity_inbox(View view){
		Intent intent = new Intent(scheduledDetailActivity.this , InboxActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		scheduledDetailActivity.this.startActivity(intent);
	}
	
	/**
	 * Home toggles the left menu instead of navigating up; any other item goes to the default
	 * handling.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			leftMenu.toggle(true);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void onBackPressed() {
		
		// Back first closes an open menu and leaves the screen only on a second press.
		if(leftMenu.isMenuShowing()){
			leftMenu.toggle(true);
		}else{
			super.onBackPressed();
		}
    }
	
	//for left menu start activities
	public void start_new_mail_activity(View view){
		Intent intent = new Intent(this, NewMailActivity.class);
		startActivity(intent);
	}

	public void start_scheduled_activity(View view){
		Intent intent = new Intent(this, ScheduledActivity.class);
		startActivity(intent);
	}
	
	public void start_inbox_activity(View view){
		Intent intent = new Intent(this, InboxActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	/**
	 * Sent and spam views both open InboxActivity, told apart by the isSpamFolder extra, "SENT" or
	 * "YES".
	 */
	public void start_sent_activity(View view){
		Intent intent = new Intent(this, InboxActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("isSpamFolder", "SENT");
		startActivity(intent);
	}
	
	public void start_spam_activity(View view){
		Intent intent = new Intent(this, InboxActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("isSpamFolder", "YES");
		startActivity(intent);
	}

	public void start_history_activity(View view){
		Intent intent = new Intent(this, HistoryActivity.class);
		startActivity(intent);
	}

	public void start_settings_activity(View view){
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}
	
	public void start_log_out(View view){
		Intent intent = new Intent(this, StartPageActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// StartPageActivity reads this extra and then skips auto-login, so a saved keep-logged-in
		// flag does not log straight back in.
		intent.putExtra("stop_auto_login", "stop");
		startActivity(intent);
	}
}
