/*
 * Shows the user's history of scheduled mails, sent or cancelled, as a list read from MailsTable,
 * beside a sliding left menu with counter badges for scheduled and unread inbox mails. onCreate
 * sets up the menu and action bar, loads the history rows into a HistoryListAdapter, then adds the
 * badges. The adapter casts its context back to this activity to call getDate, so the two must
 * stay paired. refresh reloads the rows from the database, and the menu handlers open the other
 * screens.
 */
package com.zennonex.qmail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.readystatesoftware.viewbadger.BadgeView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class HistoryActivity extends ActionBarActivity{

	MailsTable dbHelper;
	DisplayMetrics displaymetrics;
	private SlidingMenu leftMenu;
	ArrayList<SchedEmailItem> emails;
	HistoryListAdapter adapter;
	ListView historyEmailsList;
	ActionBar bar;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_list);

		displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int width = displaymetrics.widthPixels;
		// The menu covers two thirds of the screen width, using integer division: for a width of
		// 1080 px, 1080 - 360 = 720 px.
		int leftMenuSize = width -  (width/3);
		
		// настройка левого меню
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
		// The title is wrapped in a font tag and passed through Html.fromHtml so the action bar
		// shows it in that colour.
		bar.setTitle(Html.fromHtml("<font color=\"#143500\">" +  getString(R.string.action_bar_history) + "</font>"));
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_gradient));
			
		dbHelper = new MailsTable(HistoryActivity.this);
		// The list is read once here and is only reloaded when refresh runs.
		emails = dbHelper.getAllHistoryEmails();

		// создание адаптера для заполнения listview
		historyEmailsList = (ListView) findViewById(R.id.all_history_list);
		// The adapter gets this activity as its context because it casts the context to
		// HistoryActivity to format the send times.
		historyEmailsList.setAdapter(adapter = new HistoryListAdapter(HistoryActivity.this, emails));
		
		//счетчик запланированных писем
		int cntSchedMails = dbHelper.getCountEmailsForSchedTask();
		// The badge is only created when there are scheduled mails, so a count of zero shows no
		// badge rather than a "0".
		if (cntSchedMails > 0){
			View sched = findViewById( R.id.scheduled_counter);
			BadgeView leftMenuShed = new BadgeView( HistoryActivity.this, sched);
			leftMenuShed.setBadgePosition( BadgeView.POSITION_BOTTOM_RIGHT);
			leftMenuShed.setBadgeBackgroundColor( getResources().getColor( R.color.count_inbox_bgr));
			leftMenuShed.setText(String.valueOf(cntSchedMails));
			leftMenuShed.show();
		}
		
		//число новых писем 
		int cntNotReadInboxMails = dbHelper.getCountNotReadEmail();
		
		if (cntNotReadInboxMails > 0){
			View target = findViewById( R.id.inbox_counter);
			BadgeView leftMenuInbox = new BadgeView( HistoryActivity.this, target);
			leftMenuInbox.setBadgePosition( BadgeView.POSITION_BOTTOM_RIGHT);
			leftMenuInbox.setBadgeBackgroundColor(getResources().getColor(R.color.count_inbox_bgr));
			leftMenuInbox.setText(String.valueOf(cntNotReadInboxMails));
			leftMenuInbox.show();
		}
	}
	/**
	 * обрабатывает выбор пункта меню
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item) {
		// Starts as true so the home case reports the item as handled, and other items fall back
		// to the superclass.
		boolean result = true;
		switch( item.getItemId()) {
			case android.R.id.home:
				// The home button opens or closes the sliding menu instead of navigating up.
				leftMenu.toggle( true);
				break;
			default:
				result = super.onOptionsItemSelected( item);
				break;
		}
		return result;
	}
	/*
	 * это условие в котором при нажатии на кнопку "назад" закрывается левое меню, если оно открыто
	 */
	@SuppressLint("MissingSuperCall")
	@Override
	public void onBackPressed(){
		// While the menu is open, the first back press only closes it, and a second press leaves
		// the screen.
		if( leftMenu.isMenuShowing()) {
			leftMenu.toggle( true);
		} else {
			super.onBackPressed();
		}
		
	}
	//обновление страницы
	public void refresh(){
		// A new adapter is built over the freshly loaded list instead of changing the old one, so
		// the list view shows the new rows.
		emails = dbHelper.getAllHistoryEmails();
		historyEmailsList.setAdapter(adapter = new HistoryListAdapter(HistoryActivity.this, emails));
		adapter.notifyDataSetChanged();
	}
	//конвертация времени отправления записанного в базе,к виду dd/MM/yy hh:mm a
	public String getDate(long timeToSend) {

		// hh is a 12-hour hour and a is the AM/PM marker, which Locale.ENGLISH keeps in English,
		// so 14:05 prints as "02:05 PM" after the day, month and two-digit year. The time zone is
		// the device default.
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy hh:mm a", Locale.ENGLISH);

		String dateString = formatter.format( new Date(timeToSend));
		return dateString;
	}
	
	//обработчики меню-----------------------------------------------------------------------
	public void start_new_mail_activity(View v) {
		Intent intent = new Intent (HistoryActivity.this, NewMailActivity.class);
		startActivity(intent);
	}
	
	public void start_scheduled_activity(View v) {
		Intent intent = new Intent (HistoryActivity.this, ScheduledActivity.class);
		startActivity(intent);
	}
	
	public void start_inbox_activity(View v) {
		Intent intent = new Intent (HistoryActivity.this, InboxActivity.class);
		// CLEAR_TOP returns to an InboxActivity already in the back stack and closes the screens
		// above it, instead of stacking a second inbox.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	public void start_sent_activity(View v) {
		Intent intent = new Intent (HistoryActivity.this, InboxActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The same inbox screen is reused. The "isSpamFolder" extra carries "SENT" here and "YES"
		// in the spam handler to pick the folder.
		intent.putExtra("isSpamFolder", "SENT");
		startActivity(intent);
	}
	public void start_spam_activity(View v) {
		Intent intent = new Intent (HistoryActivity.this, InboxActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("isSpamFolder", "YES");
		startActivity(intent);
	}
	
	public void start_history_activity(View v){
		// No flags are set, so another history screen is pushed on top of this one.
		Intent intent = new Intent( HistoryActivity.this, HistoryActivity.class);
		startActivity( intent);
	}
	
	public void start_settings_activity(View v) {	
		Intent intent = new Intent( HistoryActivity.this, SettingsActivity.class);
		startActivity( intent);
	}

	public void start_log_out(View v) {
		Intent intent = new Intent( HistoryActivity.this, StartPageActivity.class);
		intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The "stop_auto_login" extra is passed to the start page together with CLEAR_TOP when the
		// user logs out.
		intent.putExtra("stop_auto_login", "stop");
		startActivity(intent);
	}
}
