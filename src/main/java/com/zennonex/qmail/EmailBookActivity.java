/*
 * Manages a list of stored email addresses. onCreate loads them from MailsTable into a ListView.
 * Pressing Enter in the input field validates the typed address, rejects duplicates, stores a new
 * one and rebuilds the list through refresh. The list adapter also calls refresh after a delete.
 */
package com.zennonex.qmail;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailBookActivity extends ActionBarActivity {
	ActionBar bar;
	MailsTable dbHelper;
	ArrayList<EmailBookItem> emails;
	EmailBookListAdapter adapter;
	ListView lvEmails;
	EditText emailAddress;

   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_book);
        
      //action-bar
        bar = getSupportActionBar();
  		bar.setDisplayHomeAsUpEnabled(false);
  		bar.setDisplayShowHomeEnabled(true);
  		bar.setTitle(Html.fromHtml("<font color=\"#143500\">"+getString(R.string.action_bar_emails)+"</font>"));
  		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_gradient));
  		
  		dbHelper = new MailsTable(this);  		
  		emails = dbHelper.getArrayListEmails();
  		
  		lvEmails = (ListView) findViewById(R.id.all_emails_list);
  		adapter = new EmailBookListAdapter(this, emails);
  		lvEmails.setAdapter(adapter);
  		emailAddress = (EditText) findViewById(R.id.editTextEmailAddress); 
  	
  		emailAddress.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down event of Enter is handled. Empty input, and a rejected address
				// after its toast, fall through and return false, so the key is not consumed.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
				    switch (keyCode) {
				        case KeyEvent.KEYCODE_ENTER:
				        	String newEmail = emailAddress.getText().toString();
				        	if(newEmail.length() > 0){
				        		if(!validEmail(newEmail)){
				        			show_not_valid_address_toast();
				        		}else{
				        			Integer idImeil = dbHelper.getEmailID(newEmail);
				        			// A null ID means the address is not stored yet, so only then
				        			// is it inserted.
				        			if(idImeil == null){
				        				ContentValues cv = new ContentValues();
				        				cv.put(MailsTable.FIELD_ADDRESS_EMAIL, newEmail);
				        				dbHelper.addNewEmaillAddress(cv);
				        				refresh();
				        			}else{
				        				show_email_exists_toast();
				        			}
				        			
				        			// The field is cleared after both a successful add and a
				        			// duplicate.
				        			emailAddress.setText("");
				        			return true;
				        		}
				        	}
				        default:
				            break;
				    }
				}
				return false;
			}
  		});
    }
   
   public void refresh() 
	{
		// Reloads from the database and replaces the adapter, so new and deleted rows show up.
		emails = dbHelper.getArrayListEmails();
		adapter = new EmailBookListAdapter(EmailBookActivity.this, emails);
  		lvEmails.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
   
   public boolean validEmail(String email){
       
       Pattern pattern = Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$");    
       Matcher matcher = pattern.matcher(email);
       return matcher.matches();
   }
   
   public void show_not_valid_address_toast(){
	   CharSequence text;
	   int duration;
	   Toast toast;
       		
		text = getResources().getString(R.string.invalid_email);
		duration = Toast.LENGTH_LONG;
		toast = Toast.makeText(this, text, duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
   }
   
   public void show_email_exists_toast(){
	   CharSequence text;
	   int duration;
	   Toast toast;
       		
	   text = getResources().getString(R.string.email_exists);
	   duration = Toast.LENGTH_LONG;
	   toast = Toast.makeText(this, text, duration);
	   toast.setGravity(Gravity.CENTER, 0, 0);
	   toast.show();
	   
   }
   
   @Override
   public void onBackPressed() {
	    // Back opens SettingsActivity instead of simply finishing this screen.
	    Intent intent =new Intent(this, SettingsActivity.class);
	    startActivity(intent);
   }
}
