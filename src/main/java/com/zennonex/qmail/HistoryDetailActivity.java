/*
 * Shows one history mail in full, taking its recipient, cc/bcc, subject, attachment names and HTML
 * body from intent extras that HistoryListAdapter fills when a row is tapped. The body is rendered
 * in a WebView and the other fields in text views. It has the same sliding left menu and counter
 * badges as the history list. The resend handler passes the same fields on to NewMailActivity so
 * the mail can be sent again.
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
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.readystatesoftware.viewbadger.BadgeView;

/**
 * класс описывает элемент активности для history, представляющий данные и хранящий ссылки на заполняемые поля
 */
@SuppressLint("ResourceAsColor") 
public class HistoryDetailActivity extends ActionBarActivity{

	MailsTable dbHelper;
	/**
	 * Holds the "from" extra, which the list adapter fills with the mail's recipient, so it holds
	 * the "to" address despite the extra's key.
	 */
	String global_to;
	String global_ccBcc;
	String global_subject;
	String global_content;
	String global_attach;

	TextView textFrom;
	TextView textCcbcc;
	TextView textAttachments;
	TextView textSubject;
	WebView textContent;

	DisplayMetrics displaymetrics;
	private SlidingMenu leftMenu;
	ActionBar bar;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_history);

		displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int width = displaymetrics.widthPixels;
		int leftMenuSize = width -  (width/3);
		
		leftMenu = new SlidingMenu(this);
		leftMenu.setMode(SlidingMenu.LEFT);
		leftMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		leftMenu.setShadowWidth(15);
		leftMenu.setFadeDegree(0.0f);
		leftMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		leftMenu.setBehindWidth(leftMenuSize );
		leftMenu.setMenu(R.layout.left_menu);
		leftMenu.setClickable(true);
		//настройка меню
		bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);  			
		bar.setDisplayShowHomeEnabled(true);		
		bar.setTitle(Html.fromHtml("<font color=\"#143500\">" +  getString(R.string.action_bar_detail) + "</font>"));
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_gradient));
		
		Intent intent = getIntent();

		// These keys must match the ones HistoryListAdapter puts in its intent, or the fields come
		// back as null.
		global_to = intent.getStringExtra("from");
		global_ccBcc = intent.getStringExtra("ccBcc");
		global_subject = intent.getStringExtra("subject");
		global_attach = intent.getStringExtra("attach");
		global_content = intent.getStringExtra("content");

		textAttachments = ((TextView)findViewById(R.id.attach_files_sched));
		// Attachment names are added after the label text that comes from the layout. With no
		// attachments the label is cleared, so no empty heading is shown.
		if(global_attach.length() > 0){
			textAttachments.setText(textAttachments.getText() + " " + global_attach);
		}else {
			textAttachments.setText("");
		}	

		textFrom = (TextView)findViewById(R.id.detail_data_mail_from_sched);
		textCcbcc = (TextView)findViewById(R.id.detail_data_mail_ccbcc_sched);
		textSubject = (TextView)findViewById(R.id.detail_data_mail_subject_sched);
		textContent = (WebView)findViewById(R.id.detail_data_mail_content_sched);

		// Zoom controls and JavaScript are turned on so mail bodies can be scaled and their
		// scripts can run. The white background keeps the mail readable over the layout's colours.
		textContent.getSettings().setBuiltInZoomControls(true);
		textContent.getSettings().setJavaScriptEnabled(true);
		textContent.setBackgroundColor(Color.WHITE);
		// The body is loaded as UTF-8 HTML with "/" as the base URL, so relative links resolve
		// against it. The last argument is the history URL.
		textContent.loadDataWithBaseURL("/", global_content, "text/html", "UTF-8", "");
		textFrom.setText(global_to);
		textSubject.setText(global_subject);
		textCcbcc.setText(global_ccBcc);
		
		//счетчики в левом меню
		dbHelper = new MailsTable(HistoryDetailActivity.this);
		
		int cntSchedMails = dbHelper.getCountEmailsForSchedTask();
		if (cntSchedMails > 0){
			// The badge only appears for a positive count, so a count of zero leaves the menu item
			// plain.
			View sched = findViewById( R.id.scheduled_counter);
			BadgeView leftMenuShed = new BadgeView( HistoryDetailActivity.this, sched);
			leftMenuShed.setBadgePosition( BadgeView.POSITION_BOTTOM_RIGHT);
			leftMenuShed.setBadgeBackgroundColor( getResources().getColor( R.color.count_inbox_bgr));
			leftMenuShed.setText(String.valueOf(cntSchedMails));
			leftMenuShed.show();
		}
		
		//receive inbox counter
		int cntNotReadInboxMails = dbHelper.getCountNotReadEmail();
		
		if (cntNotReadInboxMails > 0){
			View target = findViewById( R.id.inbox_counter);
			BadgeView leftMenuInbox = new BadgeView( HistoryDetailActivity.this, target);
			leftMenuInbox.setBadgePosition( BadgeView.POSITION_BOTTOM_RIGHT);
			leftMenuInbox.setBadgeBackgroundColor(getResources().getColor(R.color.count_inbox_bgr));
			leftMenuInbox.setText(String.valueOf(cntNotReadInboxMails));
			leftMenuInbox.show();
		}
	}

	//-----------------------------------
	public void start_activity_inbox( View v) {
		// Builds the same intent as start_inbox_activity, returning to an existing inbox with
		// CLEAR_TOP.
		Intent intent = new Intent (HistoryDetailActivity.this, InboxActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item) {
		boolean result = true;
		switch( item.getItemId()) {
			case android.R.id.home:
				// The home button opens or closes the sliding menu instead of going up.
				leftMenu.toggle( true);
				break;
			default:
				result = super.onOptionsItemSelected( item);
				break;
		}
		return result;
	}
	
	/*
	 * если нажали назад и меню открыто, тогда нужно только закрыть меню 
	 */
	@SuppressLint("MissingSuperCall")
	@Override
	public void onBackPressed(){
		// A back press closes an open menu first, and only leaves the screen when the menu is
		// closed.
		if (leftMenu.isMenuShowing()){
			leftMenu.toggle(true);
		}else super.onBackPressed();
	}
	//обработчики меню-------
	
	public void start_activity_history_resend(View v) {
		// The fields are sent under the keys "to" and "ccbcc", which differ from the ones this
		// screen received. "fromActivity" = "history" names the screen the data came from.
		Intent intent = new Intent (HistoryDetailActivity.this, NewMailActivity.class);
		intent.putExtra("to", global_to);
		intent.putExtra("ccbcc", global_ccBcc);
		intent.putExtra("subject", global_subject);
		intent.putExtra("attach", global_attach);
		intent.putExtra("content", global_content);
		intent.putExtra("fromActivity", "history");
		startActivity(intent);
	}

	public void start_new_mail_activity(View v) {
		Intent intent = new Intent (HistoryDetailActivity.this, NewMailActivity.class);
		startActivity(intent);
	}
	
	public void start_scheduled_activity(View v) {
		Intent intent = new Intent (HistoryDetailActivity.this, ScheduledActivity.class);
		startActivity(intent);
	}
	
	public void start_inbox_activity(View v) {
		Intent intent = new Intent (HistoryDetailActivity.this, InboxActivity.class);
		// CLEAR_TOP reuses an inbox already in the back stack rather than adding another one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);	}
	
	public void start_sent_activity(View v) {
		Intent intent = new Intent (HistoryDetailActivity.this, InboxActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// "SENT" selects the sent folder, and "YES" in the spam handler selects spam.
		intent.putExtra("isSpamFolder", "SENT");
		startActivity(intent);
	}
	public void start_spam_activity(View v) {
		Intent intent = new Intent (HistoryDetailActivity.this, InboxActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("isSpamFolder", "YES");
		startActivity(intent);
	}
	public void start_history_activity(View v){
		Intent intent = new Intent( HistoryDetailActivity.this, HistoryActivity.class);
		startActivity( intent);
	}
	public void start_settings_activity(View v) {
		Intent intent = new Intent( HistoryDetailActivity.this, SettingsActivity.class);
		startActivity( intent);
	}
	
	public void start_log_out(View v) {
		Intent intent = new Intent( HistoryDetailActivity.this, StartPageActivity.class);
		intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("stop_auto_login", "stop");
		startActivity(intent);
	}
}
