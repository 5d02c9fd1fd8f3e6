/*
 * Displays one received email and, if it is flagged as unread, marks it as read. The mark is
 * written both to the local MailsTable and, on a background thread, on the IMAP server as the SEEN
 * flag. All message data arrives as string extras on the launching Intent. onCreate also sets up a
 * left sliding menu and badges on it that show the counts of scheduled and unread mails. The
 * remaining methods are click handlers that open other activities, plus the home and back handling
 * that opens and closes the menu.
 */
package com.zennonex.qmail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;

@SuppressLint("ResourceAsColor") 
public class DetailActivity extends ActionBarActivity {
	private static final String TAG = "TestImageGetter";
	
	private SlidingMenu leftMenu;
	MailsTable dbHelper;
	ActionBar bar;
	DisplayMetrics displaymetrics;
	/**
	 * Indexed by the number stored in auth_data[3], so that stored value must be within 0 to 3.
	 */
	String[] serverListArray = { "imap.gmail.com", "imap.aol.com", "imap.mail.yahoo.com", "imap-mail.outlook.com"};
	/**
	 * Filled from the Intent in onCreate and reused by start_activity_reply to prefill the reply.
	 */
	String global_from, global_subject, global_attach, global_content, global_is_new, global_mes_number;
	TextView textFrom, textSubject, textAttachments; 
	WebView textContent;	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
        setContentView(R.layout.activity_detail);
               
        displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        // The menu covers two-thirds of the screen width, for example 1080 - 360 = 720 pixels.
        int leftMenuSize = width - (width/3);
        
        //leftMenu
        leftMenu = new SlidingMenu(this);
		leftMenu.setMode(SlidingMenu.LEFT);
		leftMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		leftMenu.setShadowWidth(15);
		leftMenu.setFadeDegree(0.0f);
		leftMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		leftMenu.setBehindWidth(leftMenuSize);
		leftMenu.setMenu(R.layout.left_menu);
		leftMenu.setClickable(true);
		
		//action_bar
		bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(true);
		bar.setTitle(Html.fromHtml("<font color=\"#143500\">"+getString(R.string.action_bar_detail)+"</font>"));
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_gradient));
		
		//get data for detail email
		Intent intent = getIntent();
		global_from = intent.getStringExtra("from");
		global_subject = intent.getStringExtra("subject");
		global_attach = intent.getStringExtra("attach");
		global_content = intent.getStringExtra("content");
		global_is_new = intent.getStringExtra("isNew");
		global_mes_number = intent.getStringExtra("messageNumber");
		
		//View Attachments
		textAttachments = (TextView)findViewById(R.id.attach_files);
		// The "attach" extra must be present, since a null value would throw here.
		if(global_attach.length() > 0){
			textAttachments.setText(textAttachments.getText() + " " + global_attach);
		}else{
			textAttachments.setText("");
		}
		
		//content, from, subject
		textFrom = (TextView)findViewById(R.id.detail_data_mail_from);
		textSubject = (TextView)findViewById(R.id.detail_data_mail_subject);
		textContent = (WebView)findViewById(R.id.detail_data_mail_content);	
		textContent.getSettings().setBuiltInZoomControls(true);
		textContent.getSettings().setJavaScriptEnabled(false);
		textContent.setBackgroundColor(Color.WHITE);
		// Newlines become <br/> so that plain-text bodies keep their line breaks when rendered as
		// HTML. JavaScript is turned off for this content just above.
		textContent.loadDataWithBaseURL("/",global_content.replaceAll("\\n", "<br/>"), "text/html", "utf-8","utf-8");

	    textFrom.setText(global_from);
	    textSubject.setText(global_subject);
	    	    
	    // Boolean.valueOf is true only for "true" in any letter case, so any other value skips the
	    // mark-as-read step.
	    if(global_is_new != null && Boolean.valueOf(global_is_new))
		{
	    	if(haveNetworkConnection())
	    	{
		    	Log.d("Message will set as","READ");
		    	dbHelper = new MailsTable(DetailActivity.this);
				
				// The code reads index 1 as the username, index 2 as the Base64-encoded password
				// and index 3 as the server index. A null result skips the mark-as-read step.
				String[] auth_data = dbHelper.GetAuthentication();
	            
				if(auth_data != null)
				{
					final String username = auth_data[1];
					final String pass = new String(Base64.decode(auth_data[2], Base64.DEFAULT));
					final String server = serverListArray[Integer.parseInt(auth_data[3])];
					// The local status is updated before the server call, so it stays marked as
					// read even if the IMAP update later fails.
					dbHelper.updateEmailStatus(global_mes_number);
					
		            // Network I/O runs on a background thread. The execute arguments are not read
		            // by doInBackground.
		            new AsyncTask<String, Void, Void>() {
		                @Override
		                protected void onPreExecute() {
		                    super.onPreExecute();
		                }
		                
		                @Override
		                protected void onPostExecute(Void result) {
		                    super.onPostExecute(result);                                   
		                    Log.d("Message setted as","READ");
		                }

		                @Override
		                protected Void doInBackground(String... args) {
		                    Properties props = System.getProperties();
		                    // Changes the process-wide system properties that are passed to the
		                    // default mail Session.
		                    props.setProperty("mail.store.protocol", "imaps");
		                    
		                    try {
		                        Session session = Session.getDefaultInstance(props, null);
		                        Store store = session.getStore("imaps");
		                        store.connect(server, username, pass);
		                        
		                        Folder inbox = store.getFolder("INBOX");
		                        inbox.open(Folder.READ_WRITE);
		                        // The "messageNumber" extra is parsed as the message's sequence
		                        // number within INBOX, so a non-numeric value ends in the catch
		                        // below.
		                        javax.mail.Message msg = inbox.getMessage(Integer.parseInt(global_mes_number));
		                        
		                        Flags seen = new Flags(Flags.Flag.SEEN);
		                        // Adds the SEEN flag to this single message on the server.
		                        inbox.setFlags(new javax.mail.Message[]{msg}, seen, true);
		                        store.close();
		                        		                        
		                        if (inbox.isOpen())
		                            inbox.close(true);
		                    } catch (Exception mex) {
		                        mex.printStackTrace();
		                        Log.d("Exception", String.valueOf(mex.getMessage()));
		                    }
		                    
		                    return null;
		                }
		            }.execute("asd","asdd");
				}
	    	}else{
	    		Toast toast = Toast.makeText(this, R.string.cantsetmessageasread, Toast.LENGTH_LONG);
		        toast.setGravity(Gravity.CENTER, 0, 0);
		        toast.show();
	    	}
		}
	    
	  //For sched 
		dbHelper = new MailsTable(this);
		// Counts drive the menu badges, and a badge is created only when its count is above zero.
		int cntSchedMails = dbHelper.getCountEmailsForSchedTask();
        if(cntSchedMails > 0)
        {
        	View sched = findViewById(R.id.scheduled_counter);
		    BadgeView leftMenuShed = new BadgeView(this,sched);
		    leftMenuShed.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT); 
		    leftMenuShed.setBadgeBackgroundColor(getResources().getColor(R.color.count_inbox_bgr));
			leftMenuShed.setText(String.valueOf(cntSchedMails));
			leftMenuShed.show();
        }
        
      //For inbox
        int cntNotReadInboxMails = dbHelper.getCountNotReadEmail();
        if(cntNotReadInboxMails>0){
        	View target = findViewById(R.id.inbox_counter);
        	BadgeView leftMenuInbox = new BadgeView(this,target);
        	leftMenuInbox.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT); 
        	leftMenuInbox.setBadgeBackgroundColor(getResources().getColor(R.color.count_inbox_bgr));
        	leftMenuInbox.setText(String.valueOf(cntNotReadInboxMails));
        	leftMenuInbox.show();
        }   
    }
 
    public void start_activity_inbox(View v) 
	{ 
		Intent intent = new Intent(this,InboxActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
    
    /**
     * Opens the compose screen prefilled with this mail's sender as recipient, plus its subject,
     * attachments and body, marked as coming from the inbox.
     */
    public void start_activity_reply(View v) 
	{ 
		Intent intent = new Intent(this,NewMailActivity.class);
		intent.putExtra("to", global_from);
		intent.putExtra("subject", global_subject);
		intent.putExtra("attach", global_attach);
		intent.putExtra("content", global_content);
		intent.putExtra("fromActivity", "inbox");
		
		startActivity(intent);
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The home/up button opens or closes the sliding menu rather than navigating up.
		switch (item.getItemId())
		{
			case android.R.id.home:
				leftMenu.toggle(true);
				return true;
			}
			return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		// Back first closes an open menu, and only leaves the activity when the menu is already
		// closed.
		if (leftMenu.isMenuShowing())
		{
			leftMenu.toggle(true);
		}
		else
			super.onBackPressed();
	}
//viewMENU//////////////////////////////
	public void start_new_mail_activity(View v) 
	{ 
		Intent intent = new Intent(this,NewMailActivity.class);
		startActivity(intent);
	}
	
	public void start_scheduled_activity(View v) 
	{ 
		Intent intent = new Intent(this,ScheduledActivity.class);
		startActivity(intent);
	}
	
	public void start_inbox_activity(View v) 
	{ 
		Intent intent = new Intent(this,InboxActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	public void start_sent_activity(View v) 
	{ 
		// The Sent folder reuses InboxActivity, with "SENT" passed in the "isSpamFolder" extra.
		Intent intent = new Intent(this,InboxActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("isSpamFolder", "SENT");
		
		startActivity(intent);
	}
	
	public void start_spam_activity(View v) 
	{ 
		Intent intent = new Intent(this,InboxActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("isSpamFolder", "YES");
		
		startActivity(intent);
	}
	
	public void start_history_activity(View v) 
	{ 
		Intent intent = new Intent(this,HistoryActivity.class);
		startActivity(intent);
	}
	
	public void start_settings_activity(View v) 
	{ 
		Intent intent = new Intent(this,SettingsActivity.class);
		startActivity(intent);
	}
	
	public void start_log_out(View v) 
	{ 
		// Returns to the start page with a flag that tells it not to log in automatically again.
		Intent intent = new Intent(this,StartPageActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("stop_auto_login", "stop");
		startActivity(intent);
	}
	
	/**
	 * Returns true if any network entry of type WIFI or MOBILE reports that it is connected. With
	 * no entries, both flags stay false.
	 */
	private boolean haveNetworkConnection()
    {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        
        for (NetworkInfo ni : netInfo)
        {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
        }
        
        return haveConnectedWifi || haveConnectedMobile;
    }
}
