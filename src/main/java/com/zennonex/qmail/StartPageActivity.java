/*
 * Login screen: it collects a username, a password and an IMAP server position, then opens the
 * inbox. On creation it restores any credentials saved through MailsTable. If the keep-logged-in
 * flag is set, it taps the login button itself unless the intent asked to stop auto-login.
 * start_activity_inbox checks the network, the username, the email format and the password in that
 * order. It then replaces the stored credentials and clears old mails when the account changed. It
 * records the username and starts InboxActivity. ServiceScheduled is started on every creation,
 * whether or not a login follows.
 */
package com.zennonex.qmail;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StartPageActivity extends ActionBarActivity {

	EditText EditTextPassword;
	EditText editTextUsername;
	ActionBar bar;
	/**
	 * Becomes true only when the launching intent carries a non-empty "stop_auto_login" extra; the
	 * log-out action passes "stop".
	 */
	boolean stop_automatically_login = false;
	MailsTable dbHelper;
	CheckBox keepLogedIn;
	String [] serverListData;
	Spinner serverList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.start_page);
		
		bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setDisplayShowHomeEnabled(true);
		bar.setTitle(Html.fromHtml("<font color=\"#143500\">"+getString(R.string.app_name)+"</font>"));
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_gradient));
		
		InputMethodManager imm = (InputMethodManager)getSystemService(
							      Context.INPUT_METHOD_SERVICE);
	                            // Forces the soft keyboard open as soon as the screen appears.
	                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
	                            
        // The chosen server is saved as a position in this array, so the saved number points at a
        // different server if the array order changes.
        serverListData = getResources().getStringArray(R.array.serverListStringArray);
        editTextUsername = (EditText)findViewById(R.id.editTextEmail);
        EditTextPassword = (EditText)findViewById(R.id.editTextPassword);
        keepLogedIn = (CheckBox)findViewById(R.id.checkBoxKeepLogedIn);
        
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this , android.R.layout.simple_spinner_item, serverListData);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		serverList =  (Spinner)findViewById(R.id.serverSelect);
		serverList.setAdapter(adapter);
		serverList.setPrompt("IMAP Server");
		serverList.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				((TextView) serverList.getChildAt(0)).setTextColor(getResources().getColor(R.color.start_page_hints));

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		//here create our backend data
		dbHelper = new MailsTable(StartPageActivity.this);
		
		//auto login with google account in browser
		Intent intent = getIntent();
		String stop_auto_login = intent.getStringExtra("stop_auto_login");
		if(stop_auto_login != null){
			if(stop_auto_login.length() > 0){
				stop_automatically_login = true;
			}
		}
		
		String show_google_info_message = intent.getStringExtra("show_google_info_message");
		if(show_google_info_message != null){
			
			// Only the exact value "enter_from_browser" shows the help dialog.
			if(show_google_info_message.equals("enter_from_browser")){
				final TextView message = new TextView(this);
				final SpannableString s = new SpannableString(this.getText(R.string.gmail_info_login_url));
				// Linkify turns web URLs in the text into spans, and LinkMovementMethod is what
				// makes tapping those spans open them.
				Linkify.addLinks(s, Linkify.WEB_URLS);
				message.setText(s);
				message.setMovementMethod(LinkMovementMethod.getInstance());
				
				new AlertDialog.Builder(this)
				.setTitle(R.string.gmail_info_login)
				.setView(message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
						    dialog.cancel();
				    }
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
			}	
		}
		
		//if any authentication data saved from previous session load to ui fields it
		String[] auth_data = dbHelper.GetAuthentication();
		// As read here, index 0 is the auto-login flag, 1 the username, 2 the Base64 password and
		// 3 the server position.
		if(auth_data != null){
			editTextUsername.setText(auth_data[1]);
			// This reverses the Base64.encodeToString step done at login.
			EditTextPassword.setText(new String(Base64.decode(auth_data[2],Base64.DEFAULT)));
			// parseInt needs a numeric stored position; it selects the same spinner row that was
			// saved.
			serverList.setSelection(Integer.parseInt(auth_data[3]));
			
			if(auth_data[0] != null){
				// Any non-empty flag counts; login writes "yes" only when the checkbox was ticked.
				if(auth_data[0].length() > 0){
					keepLogedIn.setChecked(true);

					//automatically login to app inbox activity
					if(!stop_automatically_login){
						Button login = (Button) findViewById(R.id.listNoteButtonAdd);
						// The simulated tap runs the normal login checks, so a missing network
						// still shows its toast instead of opening the inbox.
						login.performClick();
					}
				}
			}else{
				// Only a null flag unticks the box; an empty flag leaves the layout's default
				// state.
				keepLogedIn.setChecked(false);
			}
		}
		startService(new Intent(this, ServiceScheduled.class));
	}
	
	/**
	 * Each failed check shows a centred toast and stops. For example, an empty username is
	 * reported before the email format or the password is looked at.
	 */
	public void start_activity_inbox(View view){
		
		final String username = editTextUsername.getText().toString();
		final String password = EditTextPassword.getText().toString();
		
		if(haveNetworkConnection()){
        	Log.d("INTERNET","YES");
	        	
        		//username control
	        	if(username.length() == 0)
	        	{
	        		Toast toast = Toast.makeText(StartPageActivity.this ,R.string.emptyUsername,Toast.LENGTH_SHORT);
	        		toast.setGravity(Gravity.CENTER, 0, 0);
	        		toast.show();
	        	}
	        	else
	        	{
	        		if (!validEmail(username)) {
	        			Toast toast = Toast.makeText(StartPageActivity.this ,R.string.invalid_email,Toast.LENGTH_LONG);
		        		toast.setGravity(Gravity.CENTER, 0, 0);
		        		toast.show();
					}else{
						//password control
			        	if(password.length() == 0){
			        		Toast toast = Toast.makeText(StartPageActivity.this ,R.string.emptyPassword,Toast.LENGTH_SHORT);
			        		toast.setGravity(Gravity.CENTER, 0, 0); 
			        		toast.show();
			        	}else{
			        		//here save into database username and Base64-encoded password
			        		String encoded_password = Base64.encodeToString((password).getBytes(), Base64.DEFAULT);
			        		
			        		// The earlier stored credentials are removed first, and then the new
			        		// ones are saved.
			        		dbHelper.deleteAuthentication();
			        		
			        		// every screen takes the account from here; autologin only when kept
			        		ContentValues cv = new ContentValues();
			        		cv.put(MailsTable.FIELD_EMAIL_NAME.trim(), username);
			        		cv.put(MailsTable.FIELD_PASS.trim(), encoded_password);
			        		// When unticked, FIELD_AUTO_LOGIN is left out, so on the next launch
			        		// auth_data[0] is null and auto-login does not run.
			        		if(keepLogedIn.isChecked()){
			        			cv.put(MailsTable.FIELD_AUTO_LOGIN, "yes");
			        		}
			        		cv.put(MailsTable.FIELD_SERVER, serverList.getSelectedItemPosition());
			        		dbHelper.saveAuthentication(cv);

			        		//delete database old mails from previous account
			        		String oldMailAccount = dbHelper.getSetting(MailsTable.FIELD_SETTING_2);
			        		// FIELD_SETTING_2 holds the last logged-in username. Mails are deleted
			        		// only if a previous name exists and differs, so the first login keeps
			        		// whatever is stored.
			        		if(oldMailAccount != null && oldMailAccount.length() > 0){
			        			if(!oldMailAccount.equals(username)){
			        				dbHelper.deleteEmails();
			        			}
			        		}
			        		ContentValues cv2 = new ContentValues();
			        		cv2.put(MailsTable.FIELD_SETTING_2, username);
			        		dbHelper.saveSetting(cv2);
				        	
				        	//open inbox activity
			        		Intent intent = new Intent(StartPageActivity.this , InboxActivity.class);
			        		// CLEAR_TOP removes activities above any InboxActivity already on the
			        		// back stack instead of stacking a second one on top.
			        		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        		StartPageActivity.this.startActivity(intent);
			        	}
					}
	        	}
        		
        	}else{
        		Log.e("INTERNET", "NO");
        		Toast toast = Toast.makeText(StartPageActivity.this ,R.string.checkInternetConnection,Toast.LENGTH_LONG);
        		toast.setGravity(Gravity.CENTER, 0, 0);
        		toast.show();        		
        	}
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	public boolean validEmail(String email) {
        Pattern pattern = Pattern.compile("^[_A-Za-z0-9-]+" + "(\\.[_A-Za-z0-9-]+)*@"
                + "[A-Za-z0-9-]+" + "(\\.[A-Za-z0-9-]+)*" + "(\\.[A-Za-z]{2,})$");

        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }
	
	/**
	 * Scans every network the system reports. It returns true if any network of type WIFI or
	 * MOBILE is connected; other types such as Ethernet are ignored.
	 */
	private boolean haveNetworkConnection() {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
       
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
        }
        return haveConnectedWifi || haveConnectedMobile;
    }
	
	public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // All three checks must pass; with no active network, getActiveNetworkInfo returns null
        // and the method returns false.
        if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
            return true;
        }
        return false;
	}
}
