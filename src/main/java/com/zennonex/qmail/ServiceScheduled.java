/*
 * The work runs on the Timer's own thread. Each tick checks connectivity, reads the due mails and
 * the stored account from MailsTable, and hands each mail to SendBackgroundMailAsyncTask. It
 * blocks on each result, so mails go out one at a time in list order. onStart schedules the task,
 * and onDestroy cancels the timer so no further rounds run.
 */
package com.zennonex.qmail;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

/**
 * Every 30 seconds, while a network is connected, sends the mails returned by
 * getEmailsForSchedTask with the stored account and marks each one that went out "s"; the others
 * wait for a later round.
 */
public class ServiceScheduled extends Service {
	
	boolean runService = true;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	Timer timer;
	Handler handler;
	Runnable myRunnable;
	MailsTable dbHelper;
	
	ArrayList<SchedEmailItem> mails;
	 
    @Override
    public void onCreate() {
    	 Log.d("service", "onCreate");
    	 // The Handler, Timer and MailsTable are created once per service instance, and onStart
    	 // schedules its task on this timer.
    	 handler = new Handler();
         timer = new Timer();
         dbHelper = new MailsTable(this);
    }//onCreate
 
    @Override
    public void onDestroy() {
        Log.d("service", "onDestroy");
        runService = false;
        handler.removeCallbacks(myRunnable);
        timer.cancel();
    }//onDestroy
 
    @Override
    public void onStart(Intent intent, int startid) {
        Log.d("service", "onStart");
        // The first round runs at once and then every 30,000 ms. i counts only the rounds that
        // found a network, and is used just for the log.
        timer.scheduleAtFixedRate(new TimerTask() {int i=0;
        @Override
        public void run() {
        	if (haveNetworkConnection()) {
	            Log.d("timer", String.valueOf(i++));
	        	mails = dbHelper.getEmailsForSchedTask();
	        	Log.d("emails != null", String.valueOf((mails == null)));
	     		if (mails != null) {
	     			// The authentication row is read as an array: index 1 holds the sender
	     			// address, 2 the Base64 password and 3 the server code that ServerData maps to
	     			// a port and host. With no stored account, the round sends nothing.
	     			String[] auth_data = dbHelper.GetAuthentication();
	     			if (auth_data!=null){
	     				// the password is stored Base64-encoded
	    	            String from_email_address = auth_data[1];
	    	            String from_password = new String(Base64.decode(auth_data[2], Base64.DEFAULT));
	    	            String server = auth_data[3];
	    	            Log.d("mails.size()", String.valueOf(mails.size()));
	    	            for (int k = 0; k < mails.size(); k++) {
	    	            	String attach;
	    	            	String ccbcc;
	    	            	attach = mails.get(k).getMailAttach();
	    	            	ccbcc = mails.get(k).getMailCcBcc();
	    	            	// ServerData calls length() on attachments and ccBcc, so nulls become
	    	            	// empty strings. ServerData reads an empty value as no attachments and
	    	            	// a plain TO recipient.
	    	            	if (attach == null) {
	    	            		attach = "";
	    	            	}
	    	            	if (ccbcc == null) {
	    	            		ccbcc = "";
	    	            	}
	    	            	 
							// The send runs in the background, and this timer thread waits for its
							// result before marking the mail.
							Boolean sent = false;
							try {
								// get() waits until the task finishes. If the wait is interrupted
								// or the task throws, sent stays false and the mail is left
								// unmarked for a later round.
								sent = new SendBackgroundMailAsyncTask().execute(from_email_address,
									from_password,
									mails.get(k).getMailTo(),
									mails.get(k).getMailSubject(),
									mails.get(k).getMailBody(),
									attach,
									ccbcc,
									server
									).get();
							} catch (InterruptedException | ExecutionException e) {
								e.printStackTrace();
							}
							// mark the mail as sent
							if (sent) {
								ContentValues cv = new ContentValues();
								// The column name is trimmed before it is used as the key.
								cv.put(MailsTable.FIELD_SCHED_STATUS.trim(), "s");
								dbHelper.updateSchedulEmailStatus(cv, String.valueOf(mails.get(k).getMailID()));
							}
						}
	    	            
	     			}
	     		}
        	}// check network connection
        }
    }, 0, 30000);
    }//onStart
    
    /**
     * Only the WIFI and MOBILE network types count, and the result is true when either one is
     * connected.
     */
    private boolean haveNetworkConnection() {		 
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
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
	}// haveNetworkConnection
    
}// ServiceScheduled
