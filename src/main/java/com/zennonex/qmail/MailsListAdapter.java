package com.zennonex.qmail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows one row per MailItem. context must be an InboxActivity, because getView and both listeners
 * cast it.
 */
public class MailsListAdapter extends ArrayAdapter<MailItem> {

	private final Activity context; // to save current activity (from InboxActivity)
	private final List<MailItem> list; // use our custom list
	final int DIALOG_DELETE_CATEGORY = 1;

	public MailsListAdapter(Activity context, ArrayList<MailItem> list) {

		super(context, R.layout.mails, list);// use mails layout design
		this.context = context;
		this.list = list;

	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final MailItem mailItem = list.get(position);

		LayoutInflater inflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view;

		// Messages not flagged SEEN on the server use a separate layout. A fresh view is inflated
		// for every row, so convertView is not reused.
		if (mailItem.isNewMessage()) {
			view = inflator.inflate(R.layout.mail_not_read, parent,
					false);
		} else {
			view = inflator.inflate(R.layout.mails, parent,
					false);
		}

		TextView data_mail_subject = (TextView) view
				.findViewById(R.id.data_mail_subject);
		String subject = mailItem.getMailSubject();
		int screenSizeHeight = ((InboxActivity) context).getScreenHeight();
		int screenSizeWidth = ((InboxActivity) context).getScreenWidth();

		data_mail_subject.setText(subject);

		// Keeps the last text inside angle brackets, so "Name <addr>" shows only the address. A
		// sender without brackets is shown unchanged.
		String pattern = "<(.*?)>";
		Pattern p = Pattern.compile(pattern);

		TextView data_mail_from = (TextView) view
				.findViewById(R.id.data_mail_from);
		String from = mailItem.getMailFrom();
		Matcher m = p.matcher(from);
		while (m.find()) {
			from = m.group(1);
		}
		// Truncation applies only on screens up to 1080x1920 in either orientation. Portrait cuts
		// to 18 chars plus "..." (21 in all). Landscape cuts only names over 40 chars, to 36 plus
		// "...".
		if (from.length() > 20) {
			if ((screenSizeHeight <= 1080 && screenSizeWidth <= 1920)
					|| (screenSizeHeight <= 1920 && screenSizeWidth <= 1080)) {
				if (screenSizeHeight > screenSizeWidth) {
					from = from.substring(0, 18);
					from = from.concat("...");
				} else {
					if (from.length()>40){
						from = from.substring(0, 36);
						from = from.concat("...");
					}
				}
			}
		}
		data_mail_from.setText(from);

		TextView data_mail_time_sent = (TextView) view
				.findViewById(R.id.data_mail_time_sent);
		String date = String.valueOf(mailItem.getMailSentTime());
		data_mail_time_sent.setText(date);

		view.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				AlertDialog.Builder adb = new AlertDialog.Builder(context);

				// настраиваем заголовок диалога
				adb.setTitle(R.string.deleteMessageTitle);
				// настраиваем сообщение
				adb.setMessage(R.string.deleteMessage);
				// настраиваем иконку
				adb.setIcon(android.R.drawable.ic_dialog_info);
				// настраиваем кнопку Да
				adb.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							// Passes the server message number as a string.
							public void onClick(DialogInterface dialog,
									int which) {
								((InboxActivity) context).deleteMessage(String
										.valueOf(mailItem.getMessageNumber()));

							}
						});
				// настраиваем кноаку Нет:(
				adb.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// закрываем диалог
							}
						});
				// ну и само собой, чтобы его было видно на экране, надо еще
				// написать такие строки
				adb.create().show();
				// The long press is consumed, so lifting the finger does not also open the mail.
				return true;
			}
		});

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("I here", "sss");
				Intent intent = new Intent(context, DetailActivity.class);

				intent.putExtra("from", mailItem.getMailFrom());
				intent.putExtra("subject", mailItem.getMailSubject());
				intent.putExtra("content", mailItem.getMailContent());
				intent.putExtra("attach", mailItem.getMailAttach());
				// "isNew" is read before the item is marked read on the next line, as the
				// detail screen marks it in the cache and in the server's INBOX: so only for an
				// inbox row, as a message number means something only in its own folder.
				intent.putExtra("isNew", String.valueOf(mailItem.isNewMessage()
						&& ((InboxActivity) context).loadSpamFolder.equals("NO")));
				mailItem.setNewMessage(false);
				intent.putExtra("messageNumber",
						String.valueOf(mailItem.getMessageNumber()));

				context.startActivity(intent);

			}
		});

		return view;
	}
}
