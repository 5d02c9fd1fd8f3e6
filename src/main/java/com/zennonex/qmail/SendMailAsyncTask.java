package com.zennonex.qmail;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Sends one mail in the background through ServerData. The arguments come in ServerData's
 * constructor order: from, password, to, subject, body, attachments, cc/bcc, server code.
 */
public class SendMailAsyncTask extends AsyncTask<String, Void, Boolean> {

	Context context;

	public SendMailAsyncTask(Context context) {
		this.context = context;
	}

	@Override
	protected Boolean doInBackground(String... args) {
		try {
			ServerData sender = new ServerData(args[0], args[1], args[2], args[3], args[4],
					args[5], args[6], args[7]);
			sender.createEmailMessage();
			sender.sendEmail();
			return true;
		} catch (Exception e) {
			Log.e("SendMailAsyncTask", "sending failed", e);
			return false;
		}
	}

}
