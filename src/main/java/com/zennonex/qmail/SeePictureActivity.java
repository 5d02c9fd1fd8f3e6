/*
 * Shows a grid of images whose URLs arrive in the "imageUrls" extra, and returns the possibly
 * shortened list to the caller. refresh drops one position from the urls array and builds a new
 * CustomGrid over the result. The home button and the back press both put the current array back
 * under the same "imageUrls" key with RESULT_OK and close the screen, so any removals made here
 * reach the caller. The sliding left menu opens the other screens through the start_ handlers.
 */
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
import android.widget.GridView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.List;

public class SeePictureActivity extends ActionBarActivity {
	
	CustomGrid adapter; 
	GridView grid;
	String [] urls;
	
	private DisplayMetrics displaymetrics;
	private SlidingMenu leftMenu;
	ActionBar bar;
	
	/**
	 * Screen width in pixels, passed to every CustomGrid built in onCreate and in refresh.
	 */
	int screenWidth;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.see_picture);
		
		//////////////////// left side menu /////////////////////
		//get the width
		displaymetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    int width = displaymetrics.widthPixels;
	    screenWidth = width;
	    // The menu takes two thirds of the screen, using integer division: for 1080 pixels, 1080 -
	    // 360 = 720.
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
		bar.setTitle(Html.fromHtml("<font color=\"#143500\">" + getString(R.string.action_bar_see_images) + "</font>"));
		// change background of action bar
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_gradient));
		urls = getIntent().getStringArrayExtra("imageUrls");
		
		// Without the extra, no adapter is set and grid stays null, so refresh must not run in
		// that case.
		if (urls != null) {
			adapter = new CustomGrid(this, urls, screenWidth);
			grid=(GridView)findViewById(R.id.iv_pic);
			grid.setAdapter(adapter);
		}
	}
	
	public void delete_image(View view) {
		Log.e("clicked", "delete_image");
	}
	
	// for handling the actions bar
		@Override
		public boolean onOptionsItemSelected(MenuItem item){
			boolean result = false;
			switch(item.getItemId()){

			case android.R.id.home:
				// return the remaining image urls to the caller
				Intent intent = new Intent();
				intent.putExtra("imageUrls", urls);
				// Both exits hand back urls, which is null when the screen was opened without the
				// extra.
				setResult(RESULT_OK, intent);
				finish();
				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);	
			}
			return result;
		}
	
		@Override
		public void onBackPressed(){
			Intent intent = new Intent();
			intent.putExtra("imageUrls", urls);
			setResult(RESULT_OK, intent);
			finish();
		}
	
	/**
	 * Keeps every URL except the one at delImagePosition, in order: urls {a, b, c} with position 1
	 * gives {a, c}. A position outside the array removes nothing but still rebuilds the grid.
	 */
	public void refresh(int delImagePosition){
		List<String> list = new ArrayList<String>();

		for (int s = 0; s < urls.length; s++) {
			if (s != delImagePosition) {
				list.add(urls[s]);
			}
		}

		int size = list.size();
		String[] arrayStrings = new String[size];
		
		for (int d = 0; d < size; d++) {
			arrayStrings[d] = list.get(d);
		}
		urls = arrayStrings;
		
		// Re init adapter
		adapter = new CustomGrid(this, urls, screenWidth);
		grid.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	// left menu handlers, as in the other screens
	public void start_new_mail_activity(View v) {
		Intent intent = new Intent (SeePictureActivity.this, NewMailActivity.class);
		startActivity(intent);
	}
	
	public void start_scheduled_activity(View v) {
		Intent intent = new Intent (SeePictureActivity.this, ScheduledActivity.class);
		startActivity(intent);
	}
	
	public void start_inbox_activity(View v) {
		Intent intent = new Intent (SeePictureActivity.this, InboxActivity.class);
		// Inbox, sent and spam all open InboxActivity with FLAG_ACTIVITY_CLEAR_TOP. Sent and spam
		// differ only in the isSpamFolder extra, "SENT" or "YES"; inbox sends no extra.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	public void start_sent_activity(View v) {
		Intent intent = new Intent (SeePictureActivity.this, InboxActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("isSpamFolder", "SENT");
		startActivity(intent);
	}
	public void start_spam_activity(View v) {
		Intent intent = new Intent (SeePictureActivity.this, InboxActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("isSpamFolder", "YES");
		startActivity(intent);
	}
	
	public void start_history_activity(View v){
		Intent intent = new Intent( SeePictureActivity.this, HistoryActivity.class);
		startActivity( intent);
	}
	
	public void start_settings_activity(View v) {	
		Intent intent = new Intent( SeePictureActivity.this, SettingsActivity.class);
		startActivity( intent);
	}

	public void start_log_out(View v) {
		Intent intent = new Intent( SeePictureActivity.this, StartPageActivity.class);
		intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The stop_auto_login extra goes along with the log-out request to StartPageActivity,
		// which is also started with CLEAR_TOP.
		intent.putExtra("stop_auto_login", "stop");
		startActivity(intent);
	}

}//class SeePictureActivity
