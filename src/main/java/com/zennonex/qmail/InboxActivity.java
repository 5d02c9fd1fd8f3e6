/*
 * Shows one IMAP folder of the signed-in account (inbox, spam or sent) as a pull-to-refresh list,
 * with a sliding left menu that opens the other screens. Credentials and a server index come from
 * MailsTable. On its first start the activity either fills the list from the cached inbox rows or
 * runs MailItemsAsyncTask, handing it this activity for the callbacks onPreExecute, getMailItems
 * and onPostExecute. Fetched inbox mail is written to the cache and counted for the unread badges.
 * deleteMessage removes a message on the server in a background task, then successDelete and
 * deleteFromDbAfterDeleteFromServer bring the list, the cache and the message numbers into line.
 */
package com.zennonex.qmail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.readystatesoftware.viewbadger.BadgeView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

/**
 * Implements the fetch and delete callback interfaces so the background work can report back here;
 * every callback that touches views posts its work through runOnUiThread.
 */
@SuppressLint("ResourceAsColor")
public class InboxActivity extends ActionBarActivity implements OnHandlerMailItems, OnDeleteMessage
{
	public static final String USERNAME = "username";
	public static final String PASSWORD = "pass";

	/**
	 * Filled in onCreate from the stored authentication and sent as the first three parameters of
	 * every fetch; they stay null if nothing is stored.
	 */
	String username, pass, server;

	ListView lvMain;
	ProgressDialog statusDialog;
	ArrayList<MailItem> mails;
	MailsListAdapter adapter;

	ActionBar bar;

	private SlidingMenu leftMenu;
	
	/**
	 * Chooses the folder: "NO" is the inbox, "YES" is spam and "SENT" is sent. Only "NO" reads
	 * from or writes to the local cache, and deleteMessage uses it to pick the server folder.
	 */
	String loadSpamFolder = "NO";
	/**
	 * mailFrom and mailTo are the message range passed to the fetch task, kept as strings because
	 * they travel in its String parameter array.
	 */
	String mailFrom = "1";
	String mailTo = "5";
	/**
	 * The setting FIELD_SETTING_1 holds an index into this array, not a count; for example a
	 * stored "2" means 15 mails.
	 */
	String [] numberPickerValues = {"5", "10", "15", "20", "30", "50", "100" };
	/**
	 * Page size for pulling more mail and for refreshing an empty cache; onResume updates it from
	 * the setting.
	 */
	int stepGetMails = 5;
	/**
	 * cntNotReadMail counts unread mail among fetched items, while countNotRead counts unread mail
	 * in the list loaded from the cache; refresh_item resets both to zero.
	 */
	int cntNotReadMail = 0;
	int countNotRead = 0;
	/**
	 * While true, getMailItems builds a new adapter from the batch; once the first list is shown
	 * it appends to the existing adapter instead.
	 */
	boolean firstRun = true;
	boolean noNewMails = false;
	MailsTable dbHelper;
	BadgeView leftMenuInbox;
	BadgeView leftMenuShed;
	BadgeView mBadgeView;
	/**
	 * Set by onResume, so onStart loads data only on the first start; coming back from another
	 * screen keeps the current list.
	 */
	boolean itsBack = false;
	/**
	 * True while a fetch runs; onStart does not start a second load while it is set, and it is
	 * saved in the instance state.
	 */
	boolean loading = false;
	/**
	 * Tells onPostExecute where to scroll: true jumps to the top, false keeps the user near where
	 * the new page begins.
	 */
	boolean refresh = false;
	/**
	 * List count before a load-more, as a string, used by onPostExecute to place the selection; an
	 * empty string means there is no earlier count.
	 */
	String cntGetedMails;
	PullToRefreshListView pullToRefreshListView;
	
	 DisplayMetrics displaymetrics;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inbox_list_layout);

		displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        // The sliding menu takes two thirds of the screen width; for example 1080 px gives 1080 -
        // 360 = 720 px.
        int leftMenuSize  = width-(width/3);

		leftMenu = new SlidingMenu(this);
        leftMenu.setMode(SlidingMenu.LEFT);
        leftMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        leftMenu.setShadowWidth(15);
        leftMenu.setFadeDegree(0f);
        leftMenu.attachToActivity(this,SlidingMenu.SLIDING_CONTENT);
        leftMenu.setBehindWidth(leftMenuSize);
        leftMenu.setMenu(R.layout.left_menu);
        leftMenu.setClickable(true);

		// Shown by onPreExecute and hidden by onPostExecute or by the early-exit branches of
		// getMailItems; it cannot be cancelled, so it stays up until one of those runs.
		statusDialog = new ProgressDialog(this);
		statusDialog.setMessage(getBaseContext().getResources().getString(R.string.loading));
		statusDialog.setIndeterminate(false);
		statusDialog.setCancelable(false);
		
 		 bar = getSupportActionBar();
		 bar.setDisplayHomeAsUpEnabled(true); // add the callto home button
		 bar.setDisplayShowHomeEnabled(true);
		 bar.setTitle(Html.fromHtml("<font color=\"#143500\">" + getString(R.string.action_bar_inbox) + "</font>")); // with title
	     bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_gradient));
		 
		 // lvMain is assigned only further down in onCreate, so on a fresh create this branch
		 // yields an empty string, which onPostExecute reads as no earlier count.
		 if (lvMain != null) {
			 cntGetedMails = String.valueOf(lvMain.getCount());
		 } else {
			 cntGetedMails = "";
		 }
		 
		 pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.all_items_list);
		    
		  pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		  
		  // pulling from the end loads the next portion of mails
		  pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

		        @Override
		        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		        	Log.d("a", "scrolling up...");
		        	Log.d("String.valueOf(lvMain.getCount())", String.valueOf(lvMain.getCount()-2));
			    	// Computes the next page from the current row count. Example: with 12 rows and
			    	// a step of 5, mailFrom is 11, mailTo is 11 + 5 - 1 = 15, and cntGetedMails
			    	// becomes 10.
			    	mailFrom = String.valueOf(lvMain.getCount()-1);
			    	mailTo = String.valueOf(Integer.parseInt(mailFrom)+stepGetMails-1);
			    	Log.d("mailFrominbox", mailFrom);
			    	Log.d("mailToinbox", mailTo);
					loading = true;
					Log.e("loading onRefresh", String.valueOf(loading));
					cntGetedMails = String.valueOf(lvMain.getCount() - 2);
					// refresh stays false so that onPostExecute positions the list near the newly
					// added mails rather than at the top.
					refresh = false;
			    	// Parameter order: credentials, server, folder, range, earlier count, a flag
			    	// that is "false" here and "true" in refresh_item, and the last cached message
			    	// time, which only refresh_item fills.
			    	new MailItemsAsyncTask(InboxActivity.this).execute(new String[] {username, pass, server, loadSpamFolder, mailFrom, mailTo, String.valueOf(lvMain.getCount() - 2), "false", ""});
		        }
		    });
		 
		 View target = findViewById(R.id.inbox_counter);
		 // Badge on the inbox entry of the left menu; it is shown only when a positive count is
		 // set.
		 leftMenuInbox = new BadgeView(this, target );
		 leftMenuInbox.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
		 if (cntNotReadMail>0) {
			 leftMenuInbox.setText( String.valueOf(cntNotReadMail));
			 leftMenuInbox.setBadgeBackgroundColor(getResources().getColor(R.color.count_inbox_bgr));
			 leftMenuInbox.show();
		} 
		 
		 // The plain ListView inside the pull-to-refresh view; adapters and selection are set on
		 // it everywhere else.
		 lvMain = pullToRefreshListView.getRefreshableView();

		 Intent intent = getIntent();
			// The extra is set by start_spam_activity and start_sent_activity; when it is missing
			// or holds any other value the inbox is shown.
			if (intent.getStringExtra("isSpamFolder") != null) {
				if (intent.getStringExtra("isSpamFolder").contains("YES")) {
					
					loadSpamFolder = "YES";
					bar.setTitle(Html.fromHtml("<font color=\"#143500\">" + getString(R.string.action_bar_spam) + "</font>"));
				} else if (intent.getStringExtra("isSpamFolder").contains("SENT")) {
					loadSpamFolder = "SENT";
					bar.setTitle(Html.fromHtml("<font color=\"#143500\">" + getString(R.string.action_bar_sent) + "</font>"));
				} 
			} 
		 
			dbHelper = new MailsTable(InboxActivity.this);
			// auth_data[1] is the user name, [2] the encoded password and [3] an index into
			// serverListArray.
			String [] auth_data = dbHelper.GetAuthentication();
			if (auth_data != null) {
				username = auth_data[1];
				// The password is stored Base64-encoded.
				pass = new String(Base64.decode(auth_data[2], Base64.DEFAULT));
				server = serverListArray[Integer.parseInt(auth_data[3])];
			}
			// Shows the count of mails waiting for the scheduled task on the menu's scheduled
			// entry, only when there is at least one.
			int cntSchedMails = dbHelper.getCountEmailsForSchedTask();
			if (cntSchedMails > 0) {
				View sched = findViewById(R.id.scheduled_counter);
				BadgeView leftMenuShed = new BadgeView(InboxActivity.this, sched);
				leftMenuShed.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
				leftMenuShed.setText(String.valueOf(cntSchedMails));
				leftMenuShed.setBadgeBackgroundColor(getResources().getColor(R.color.count_inbox_bgr));
				leftMenuShed.show();
			}
	}

	/**
	 * Hides the keyboard using the window token of the content view; onResume calls it each time
	 * the screen comes back.
	 */
	public static void hideSoftKeyboard(Activity activity) {
	    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
	    inputMethodManager.hideSoftInputFromWindow(activity.findViewById(android.R.id.content).getWindowToken(), 0);
	}
	
	/**
	 * The stored server index selects an entry here, so the order of this array must match the
	 * indexes saved with the account.
	 */
	String [] serverListArray = {"imap.gmail.com", "imap.aol.com", "imap.mail.yahoo.com", "imap-mail.outlook.com"};
	
	/**
	 * mes_number is the server message number within the current folder. Without a network,
	 * failure is reported at once through successDelete(false); if no account is stored, nothing
	 * happens.
	 */
	public void deleteMessage(final String mes_number)
	{
		if (haveNetworkConnection()) {
			
			Log.d("Message will set as", "DELETED");
			dbHelper = new MailsTable(InboxActivity.this);
			String [] auth_data = dbHelper.GetAuthentication();
			if (auth_data != null) {
				final String username = auth_data[1];
				final String pass = new String(Base64.decode(auth_data[2], Base64.DEFAULT));
				final String server = serverListArray[Integer.parseInt(auth_data[3])];			
	
				new AsyncTask<String, Void, Void>(){
					
					@Override
					protected void onPostExecute(Void result)
					{
						super.onPostExecute(result);
						Log.d("Message setted as", "DELETED");
					}
		
					@Override
					protected void onPreExecute()
					{
						super.onPreExecute();
					}
					
					@Override
					protected Void doInBackground(String... params)
					{
		
						// Uses the imaps store protocol through the system properties and the
						// default JavaMail session.
						Properties props = System.getProperties();
						props.setProperty("mail.store.protocol", "imaps");
						String serverDef = server;
		
						try
						{
							Session session = Session.getDefaultInstance(props, null);
		
								Store store = session.getStore("imaps");
		
								store.connect(serverDef, username, pass);
								
								Folder [] f = null;
								try {
									// Lists every folder. For spam and sent the folder is picked
									// from this list by a fixed position per server, except one
									// server's spam folder, which is named directly; the inbox is
									// always "INBOX".
									f = store.getDefaultFolder().list("*");
								} catch (MessagingException e) {
									e.printStackTrace();
								}
								String [] f_names =  new String[f.length];
								int z = 0;
								for (Folder fd:f)
								{
									f_names[z] = fd.getFullName();
									z++;
								    System.out.println(">> "+fd.getFullName());
								}
								
								String folder_name = "INBOX";
								
								if(loadSpamFolder.equals("YES")){
									Log.e("loadSpamFolder", "YES");
									if (server.equals("imap.gmail.com")){
										folder_name = f_names[6];
									}
									else if (server.equals("imap.aol.com")){
										folder_name = "Spam";
									}
									else if (server.equals("imap.mail.yahoo.com")){
										folder_name = f_names[0];
									}
									else {
				//						"Junk E-Mail" OUTLOOK
										folder_name = f_names[4];	
									}
								} else if(loadSpamFolder.equals("SENT")){
									if (server.equals("imap.gmail.com")){
										folder_name = f_names[5];
									}
									else if (server.equals("imap.aol.com")){
										folder_name = f_names[5];
									}
									else if (server.equals("imap.mail.yahoo.com")){
										folder_name = f_names[4];
									}
									else {
										folder_name = f_names[5];
									}
								}
								
								Folder inbox = store.getFolder(folder_name);
												
								// READ_WRITE is needed to set flags and expunge; a read-only
								// folder would reject both.
								inbox.open(Folder.READ_WRITE);
								
								Log.e("mes_number", mes_number);
								
								// JavaMail message numbers start at 1 and count positions in the
								// open folder.
								Message msg = inbox.getMessage(Integer.parseInt(mes_number));
								
								// Setting DELETED and then expunging removes the message
								// permanently, not just marks it. After an expunge the server
								// renumbers the later messages in the folder, and
								// deleteFromDbAfterDeleteFromServer renumbers the list and the
								// cache to match.
								inbox.setFlags(new Message[] { msg }, new Flags(Flags.Flag.DELETED), true);
								inbox.expunge();
								
								store.close();
								
								if (inbox.isOpen()){
									Log.e("Inbox", "was closed");
									inbox.close(true);	
								} 
								// Order matters because both post to the UI thread in turn: the
								// item is first removed by its old number, then later items are
								// renumbered. Reversed, the next item would take the deleted
								// number and be removed too.
								successDelete(true,  mes_number);
								deleteFromDbAfterDeleteFromServer(mes_number);
							} 
							 catch (Exception mex)
							{
								// Any failure, including connect or folder errors, is reported as
								// a failed delete.
								if (mex != null)
								{
									mex.printStackTrace();
								}
								successDelete(false, mes_number);
							}
						
						return null;
					}
				}.execute("asd", "asdd");
				
			}
		} else {
			successDelete(false,  mes_number);
		}
	}
	
		/*
		    * Called when an options item is clicked.
		    */
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
		        boolean handled = true;
		        switch (item.getItemId()) {
		        	// The home button opens or closes the sliding menu instead of navigating up.
		        	case android.R.id.home:
		        		leftMenu.toggle(true);
		        		break;
		                default:
		                        handled = super.onOptionsItemSelected(item);
		                        break;
		        }
		        return handled;
		}   

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
		        // Inflate the menu; this adds items to the action bar if it is present.
		        getMenuInflater().inflate( R.menu.inbox_menu, menu);
		        // Replaces the icon of this item with a button carrying a badge: it shows
		        // cntNotReadMail if positive, else countNotRead if positive, else 0.
		        MenuItem item = menu.findItem(R.id.newMailCount);
		        
		        // setup for the action bar view
		        ImageButton imageButton = new ImageButton(this);
		        imageButton.setImageDrawable(item.getIcon());
		        imageButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		        LinearLayout layoutLeftMenu = new LinearLayout(this);
		        LinearLayout.LayoutParams rel_btn = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		        layoutLeftMenu.setLayoutParams(rel_btn);
		        layoutLeftMenu.addView(imageButton);
		        
		         mBadgeView = new BadgeView(this, imageButton );
		         mBadgeView.setBadgePosition(BadgeView.POSITION_CENTER);
		         mBadgeView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		         if (cntNotReadMail>0) {
					 mBadgeView.setText(String.valueOf(cntNotReadMail));
				} else if (countNotRead>0) {
					 mBadgeView.setText(String.valueOf(countNotRead));
				} else {
					mBadgeView.setText("0");
				}
		         mBadgeView.show();
		       
		         MenuItemCompat.setActionView(item, layoutLeftMenu);
		      
		        return true;
		}  

		 @Override
		 public void onBackPressed() {
			  // Back closes an open sliding menu first and leaves the activity only when the menu
			  // is closed.
			  if (leftMenu.isMenuShowing()) {
				  leftMenu.toggle(true);
			  } else {
			 	super.onBackPressed();
			  }
		  }
		 
	 @Override
		protected void onStart()
		{
			super.onStart();
			String setting_step_mail_loading;
			
			Log.e("loadSpamFolder", loadSpamFolder);
			Log.e("loading", String.valueOf(loading));
			// Loads only on the first start and never while a fetch is running. Example: a stored
			// setting of "1" sets mailTo to "10", so the first request covers mails 1 to 10.
			if (!itsBack && !loading) {
				//get data from settings;
				setting_step_mail_loading = dbHelper.getSetting(MailsTable.FIELD_SETTING_1);
				if (setting_step_mail_loading != null && setting_step_mail_loading.length() > 0) {
					mailTo = numberPickerValues[Integer.parseInt(setting_step_mail_loading)];
				}
				
				// get data from DB
				int cntEmails = dbHelper.getCountEmails();
				// The cache holds inbox mail only, so spam, sent or an empty cache always go to
				// the server.
				if (cntEmails > 0 && loadSpamFolder.contains("NO")) {
					Toast toast = Toast.makeText(InboxActivity.this, "Load from DB", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER,0,0);
					toast.show();
					ArrayList<MailItem> emails =  dbHelper.getAllInboxEmails();
					adapter = new MailsListAdapter(this, emails);
					adapter.notifyDataSetChanged();
					lvMain.setAdapter(adapter);
					int cntMails = adapter.getCount();
					for (int v = 0; v<cntMails; v++) {
						if (emails.get(v).isNewMessage()) {
							countNotRead++;
						}
					}
					if (countNotRead>0) {
						leftMenuInbox.setText( String.valueOf(countNotRead));
						leftMenuInbox.setBadgeBackgroundColor(getResources().getColor(R.color.count_inbox_bgr));
						leftMenuInbox.show();
					}
					// The list is now shown, so later fetches append to this adapter.
					firstRun = false;
				} else {
					//get from server
					loading = true;
					Log.e("loading", String.valueOf(loading));
					// A first load from the server counts as a refresh, so onPostExecute leaves
					// the list at the top.
					refresh = true;
					new MailItemsAsyncTask(InboxActivity.this).execute(new String[] { username, pass, server, loadSpamFolder, mailFrom, mailTo, "", "false", ""});	
				}
			}
	    }

		public int getScreenHeight() {
		    return displaymetrics.heightPixels;
		}
		
		public int getScreenWidth() {
		    return displaymetrics.widthPixels;
		}

		public void start_new_mail_activity(View v){
			Intent intent = new Intent(InboxActivity.this, NewMailActivity.class);
			InboxActivity.this.startActivity(intent);				
		}
		public void start_scheduled_activity(View v){
			Intent intent = new Intent(InboxActivity.this, ScheduledActivity.class);
			InboxActivity.this.startActivity(intent);				
		}		
		public void start_inbox_activity(View v){
			// Clearing the top with this same class and no extra reopens the existing stack as the
			// inbox.
			Intent intent = new Intent(InboxActivity.this, InboxActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			InboxActivity.this.startActivity(intent);
		}
		public void start_sent_activity(View v){
			Intent intent = new Intent(InboxActivity.this, InboxActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("isSpamFolder", "SENT");
			InboxActivity.this.startActivity(intent);
		}
		public void start_spam_activity(View v){
			Intent intent = new Intent(InboxActivity.this, InboxActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("isSpamFolder", "YES");
			InboxActivity.this.startActivity(intent);
		}
		public void start_history_activity(View v){
			Intent intent = new Intent(InboxActivity.this, HistoryActivity.class);
			InboxActivity.this.startActivity(intent);
		}
		public void start_settings_activity(View v){
			Intent intent = new Intent(InboxActivity.this, SettingsActivity.class);
			InboxActivity.this.startActivity(intent);
		}		
		public void start_log_out(View v){
			// Returns to the start page with an extra that stops automatic sign-in.
			Intent intent = new Intent(InboxActivity.this, StartPageActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("stop_auto_login", "stop");
			InboxActivity.this.startActivity(intent);
		}
		
		@Override
		public void getMailItems(final ArrayList<MailItem> items)
		{	
			// Handles the result in order: null shows a check-connection message; one item with a
			// marker sent time ends with a no-new-mails message or a return to the start page; an
			// empty list returns to the start page; anything else updates the list.
			if (items == null) {
				statusDialog.hide();
				Toast toast = Toast.makeText(InboxActivity.this, R.string.checkInternetConnection, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER,0,0);
				toast.show();
			} else if (items.size() == 1 && items.get(0).getMailSentTime().equals("00-00-00-71") ){
				statusDialog.hide();
				Toast toast = Toast.makeText(InboxActivity.this, R.string.no_new_mails, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER,0,0);
				toast.show();
				// With nothing new, the inbox badge is taken from the unread count in the cache.
				int cntNotReadInboxMails = dbHelper.getCountNotReadEmail();
				if (cntNotReadInboxMails>0) {
					leftMenuInbox.setText( String.valueOf(cntNotReadInboxMails));
					leftMenuInbox.setBadgeBackgroundColor(getResources().getColor(R.color.count_inbox_bgr));
					leftMenuInbox.show();
				}

		 	} else if (items.size() == 1 && items.get(0).getMailSentTime().equals("00-00-00-81") ){
				statusDialog.hide();
				Intent intent = new Intent(InboxActivity.this, StartPageActivity.class);
				intent.putExtra("stop_auto_login", "stop");
				intent.putExtra("show_google_info_message", "enter_from_browser");
				InboxActivity.this.startActivity(intent);

		 	} else if (items.isEmpty()){
		 		Toast toast = Toast.makeText(InboxActivity.this, R.string.connection_failed, Toast.LENGTH_LONG);
		 		toast.setGravity(Gravity.CENTER,0,0);
		 		toast.show();	
		 		Intent intent = new Intent(InboxActivity.this, StartPageActivity.class);
				intent.putExtra("stop_auto_login", "stop");
				InboxActivity.this.startActivity(intent);
		 	} else {
	 		// The list and database updates run on the UI thread, since this callback may be
	 		// called from the task's thread.
	 		runOnUiThread(new Runnable()
			{
				public void run()
				{
					// A single ContentValues is reused; every key is put again for each item, so
					// each row written holds the current item's values.
					ContentValues emailCv = new ContentValues();
		            // Sent times are parsed after "/" is replaced with "-", in the form that
		            // MailItemsAsyncTask made for this locale. English month names are forced so
		            // that "MMM" parses the same way on any device locale. The stored timestamp is
		            // in seconds, for example 1500000000000 ms / 1000 = 1500000000.
		            SimpleDateFormat formatter = new SimpleDateFormat(Locale.getDefault().toString().equals("ru_RU")
		            		? "yyyy-MMM-dd HH:mm:ss" : "yyyy-MMM-dd h:mm a", Locale.ENGLISH);
					// The first batch gets a new adapter; later batches are appended to the
					// existing one in the else branch.
					if (firstRun) {
						
						adapter = new MailsListAdapter(InboxActivity.this, items);
						
						int cntMails = adapter.getCount();
					for (int v = 0; v<cntMails; v++) {
						//add to db Email items
						if (loadSpamFolder.contains("NO")) {
							emailCv.put(MailsTable.FIELD_EMAIL_IS_NEW_MESSAGE.trim(), String.valueOf(items.get(v).isNewMessage()));
							emailCv.put(MailsTable.FIELD_EMAIL_CONTENT.trim(), items.get(v).getMailContent());
							emailCv.put(MailsTable.FIELD_EMAIL_MESSAGE_NUMBER.trim(), String.valueOf(items.get(v).getMessageNumber()));
							emailCv.put(MailsTable.FIELD_EMAIL_SENT_TIME.trim(), items.get(v).getMailSentTime());
							try {
								emailCv.put(MailsTable.FIELD_EMAIL_SENT_TIME_TIMESTAMP.trim(), formatter.parse(items.get(v).getMailSentTime().replace("/", "-")).getTime()/1000);
							} catch (ParseException e) {
								e.printStackTrace();
							}
							emailCv.put(MailsTable.FIELD_EMAIL_SUBJECT.trim(), items.get(v).getMailSubject());
							emailCv.put(MailsTable.FIELD_EMAIL_FROM.trim(), items.get(v).getMailFrom());
							
							dbHelper.addNewEmaill(emailCv);
						}
						if (items.get(v).isNewMessage()) {
							cntNotReadMail++;
						}
					}
					// On the first batch this badge shows the unread mail of that batch alone.
					mBadgeView.setText( String.valueOf(cntNotReadMail));
					mBadgeView.show();
					
					// The left menu badge shows the unread count of the whole cache, and it is
					// updated only when that count is positive.
					int inboxCntNotReadMail = dbHelper.getCountNotReadEmail();
					Log.e("inboxCntNotReadMail", String.valueOf(inboxCntNotReadMail));
					if (inboxCntNotReadMail>0) {
						leftMenuInbox.setText( String.valueOf(inboxCntNotReadMail));
						leftMenuInbox.setBadgeBackgroundColor(getResources().getColor(R.color.count_inbox_bgr));
						leftMenuInbox.show();
					}
					} else {
						// Starts from the unread count already in the cache, read before this
						// batch is written, then adds the batch's unread mail; for example 3
						// cached plus 2 new gives 5.
						cntNotReadMail = dbHelper.getCountNotReadEmail();
						int curItemSize = items.size(); 
						for (int c = 0; c < curItemSize; c++) {
							if (loadSpamFolder.contains("NO")) {
								emailCv.put(MailsTable.FIELD_EMAIL_IS_NEW_MESSAGE.trim(), String.valueOf(items.get(c).isNewMessage()));
								emailCv.put(MailsTable.FIELD_EMAIL_CONTENT.trim(), items.get(c).getMailContent());
								emailCv.put(MailsTable.FIELD_EMAIL_MESSAGE_NUMBER.trim(), String.valueOf(items.get(c).getMessageNumber()));
								emailCv.put(MailsTable.FIELD_EMAIL_SENT_TIME.trim(), items.get(c).getMailSentTime());
								try {
									emailCv.put(MailsTable.FIELD_EMAIL_SENT_TIME_TIMESTAMP.trim(), formatter.parse(items.get(c).getMailSentTime().replace("/", "-")).getTime()/1000);
								} catch (ParseException e) {
									e.printStackTrace();
								}
								emailCv.put(MailsTable.FIELD_EMAIL_SUBJECT.trim(), items.get(c).getMailSubject());
								emailCv.put(MailsTable.FIELD_EMAIL_FROM.trim(), items.get(c).getMailFrom());
								
								dbHelper.addNewEmaill(emailCv);
							}
							
							if (items.get(c).isNewMessage()) {
								cntNotReadMail++;
							}
							// New items go after the rows already in the list, matching the order
							// of message ranges requested.
							adapter.add(items.get(c));
						}
						
						mBadgeView.setText( String.valueOf(cntNotReadMail));
						mBadgeView.show();
						
						int inboxCntNotReadMail = dbHelper.getCountNotReadEmail();
						Log.e("inboxCntNotReadMail", String.valueOf(inboxCntNotReadMail));
						if (inboxCntNotReadMail>0) {
							leftMenuInbox.setText( String.valueOf(inboxCntNotReadMail));
							leftMenuInbox.setBadgeBackgroundColor(getResources().getColor(R.color.count_inbox_bgr));
							leftMenuInbox.show();
						}
						  
						adapter.notifyDataSetChanged();
					}
					
					// Setting the adapter again redraws the list from the top; onPostExecute then
					// moves the selection.
					lvMain.setAdapter(adapter);
					
					firstRun = false;
					noNewMails = false;
						}

			});
			}
		}
		
		public void onResume() {
		    super.onResume();

		    if (leftMenu.isMenuShowing()) {
				  // Closes the menu without animation so the screen comes back with the list in
				  // view.
				  leftMenu.toggle(false);

		    }
		    String setting_step_mail_loading;
		    // From now on onStart skips loading, so returning from another screen keeps the
		    // current list.
		    itsBack = true;
		    
		    setting_step_mail_loading = dbHelper.getSetting(MailsTable.FIELD_SETTING_1);
			if (setting_step_mail_loading != null && setting_step_mail_loading.length() > 0) {
				// Converts the stored index into a step size; for example "3" gives 20.
				stepGetMails = Integer.parseInt(numberPickerValues[Integer.parseInt(setting_step_mail_loading)]);
			}
			hideSoftKeyboard(this);
		}
		
		/**
		 * Returns true when any network reported as WIFI or MOBILE is connected; other network
		 * types are ignored.
		 */
		private boolean haveNetworkConnection() {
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

		@Override
		public void onPreExecute()
		{
			 // Posted to the UI thread so the dialog can be shown from whichever thread calls
			 // this.
			 runOnUiThread(new Runnable() {
			        public void run() {
			            statusDialog.show();
			            loading = true;
			        }
			    });
		}

		@Override
		public void onPostExecute() {

			if (pullToRefreshListView != null) {
				pullToRefreshListView.onRefreshComplete();	
			}
	    	// Nothing is positioned on the first run. Example of a load-more: with cntGetedMails
	    	// "10" and 17 rows now, the selection goes to 17 - 10 - 1 = 6; a refresh goes to the
	    	// top.
	    	if (!firstRun) {
	    		if (!refresh) {
	    			if (lvMain.getCount()>0) {
	    				if (cntGetedMails.length()>0) {
	    					lvMain.setSelection(lvMain.getCount() - Integer.parseInt(cntGetedMails) - 1);
	    				} else {
	    					lvMain.setSelection(lvMain.getCount() - 1);
	    				}
	    				
	    			}
	    		} else {
	    			lvMain.setSelection(0);
	    		}
	    	}
	    	Log.e("cntGetedMails", cntGetedMails);
	    	statusDialog.hide();
	    	// Clearing the flag lets onStart load again and lets the saved state show that no
	    	// fetch is running.
	    	loading = false;
		}
		
		public void showToastMessage(String message)
	    {
	    	// Shows a long toast centered on the screen.
	    	Toast toast = Toast.makeText(InboxActivity.this, message, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER,0,0);
			toast.show();
	    }
		
		public void refresh_item(MenuItem item) {
			String timeOfLastMessage = "";
			// only the inbox is cached
			int cntEmails = loadSpamFolder.equals("NO") ? dbHelper.getCountEmails() : 0;
			if (cntEmails > 0) {
				timeOfLastMessage = dbHelper.getSendTimeOfLastMessage();
			}
			mailFrom = "1";
			// An inbox refresh re-fetches as many mails as were cached, starting at 1. If the cache
			// was empty, or the list is Spam or Sent, it fetches the first page, as the first load
			// does. The inbox cache is cleared before the fetch, and the time of the last cached
			// message is sent along.
			mailTo = String.valueOf(cntEmails > 0 ? cntEmails : stepGetMails);
			if (loadSpamFolder.equals("NO")) {
				dbHelper.deleteEmails();
			}
			// The adapter is emptied rather than replaced, so once firstRun is false the fetched
			// mails are appended to an empty list.
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				lvMain.setAdapter(adapter);
			}
			// Unread counters restart because the list and the cache are being rebuilt.
			cntNotReadMail = 0;
			countNotRead = 0;
			loading = true;
			refresh = true;
			new MailItemsAsyncTask(InboxActivity.this).execute(new String[] { username, pass, server, loadSpamFolder, mailFrom, mailTo, "", "true", timeOfLastMessage});	
		}
		
		public void startNewMailActivity(MenuItem item) {
			Intent intent = new Intent(InboxActivity.this, NewMailActivity.class);
			InboxActivity.this.startActivity(intent);				
	    }
		
		public void onSaveInstanceState(Bundle savedInstanceState) {
			
				super.onSaveInstanceState(savedInstanceState);
				Log.e("loading onSaveInstanceState", String.valueOf(loading));
				// Only the loading flag survives recreation; the list itself is loaded again.
				savedInstanceState.putBoolean("loading", loading);
				Log.e("will save", "will save");
			}

			@Override
			public void onRestoreInstanceState(Bundle savedInstanceState)
			{
				super.onRestoreInstanceState(savedInstanceState);
				Log.e("will restore", "will restore");
				
				// Android calls this after onStart, so the restored flag affects later checks, not
				// the onStart of the same recreation.
				loading = savedInstanceState.getBoolean("loading");
				Log.e("loading onSaveInstanceState", String.valueOf(loading));
			}

		@Override
		public void deleteFromDbAfterDeleteFromServer(final String mesNumber)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// only inbox mail is cached
					if (loadSpamFolder.equals("NO")) {
						deleteEmailFromDataBase(mesNumber);
					}
					// the later messages of the folder now stand one lower on the server
					for (int i = 0; i < adapter.getCount(); i++) {
						MailItem later = adapter.getItem(i);
						if (later.getMessageNumber() > Integer.parseInt(mesNumber)) {
							later.setMessageNumber(later.getMessageNumber() - 1);
						}
					}
						Toast toast = Toast.makeText(InboxActivity.this, R.string.succesfullDeleteFromServer , Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER,0,0);
						toast.show();
				}
			});
		}

		@Override
		public void successDelete(final boolean del, final String mesNumber)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Toast toast;
					Log.e("loadSpamFolder", loadSpamFolder);
					if (del)
					{
						if (loadSpamFolder.equals("YES") || loadSpamFolder.equals("SENT")) {
							ArrayList<MailItem> emails = new ArrayList<MailItem>();
							int cntMails = adapter.getCount();
							Log.e("count", String.valueOf(cntMails));
							for (int v = 0; v<cntMails; v++) {
								if (!String.valueOf(adapter.getItem(v).getMessageNumber()).equals(mesNumber)) {
									emails.add(adapter.getItem(v));
								}
							}
							adapter = new MailsListAdapter(InboxActivity.this, emails);
							adapter.notifyDataSetChanged();
							lvMain.setAdapter(adapter);
						} else {
							refreshEmails(mesNumber);
						}

						toast = Toast.makeText(InboxActivity.this, R.string.deleteSuccess, Toast.LENGTH_LONG);
					} else
					{
						toast = Toast.makeText(InboxActivity.this, R.string.cantdeletemessage, Toast.LENGTH_LONG);
					}

					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();

				}
			});

		}

		/**
		 * Returns the database helper's result for removing the cached row with this message
		 * number.
		 */
		public boolean deleteEmailFromDataBase(String mesNumber) {
			return  dbHelper.deleteEmaillFromDB(mesNumber);
		}
		
		public void refreshEmails(String mesNumber) {
			// Rebuilds the adapter without the given message number, recounts unread mail in what
			// remains, and writes that count to both badges, showing them even when it is 0.
			countNotRead = 0;
			ArrayList<MailItem> emails = new ArrayList<MailItem>();
			int cntMails = adapter.getCount();
			for (int c = 0; c<cntMails; c++) {
				if (!String.valueOf(adapter.getItem(c).getMessageNumber()).equals(mesNumber)) {
					emails.add(adapter.getItem(c));
				}
			}

			adapter = new MailsListAdapter(InboxActivity.this, emails);
			adapter.notifyDataSetChanged();
			lvMain.setAdapter(adapter);
			
			int cntMailz = adapter.getCount();
			for (int v = 0; v<cntMailz; v++) {
				if (emails.get(v).isNewMessage()) {
					countNotRead++;
				}
			}
			
			mBadgeView.setText( String.valueOf(countNotRead));
			mBadgeView.show();
			leftMenuInbox.setText( String.valueOf(countNotRead));
			leftMenuInbox.setBadgeBackgroundColor(getResources().getColor(R.color.count_inbox_bgr));
			leftMenuInbox.show();
		}
}
