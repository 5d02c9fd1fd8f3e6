/*
 * Fills the history list view with one row per stored mail, showing the recipient, subject, body
 * and either the send time or a red bold "cancelled" label. Tapping a row opens
 * HistoryDetailActivity with that mail's fields as extras. The send time is formatted by calling
 * getDate on the hosting activity, so this adapter only works inside HistoryActivity.
 */
package com.zennonex.qmail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * класс представляет адаптер для заполнения listview в активности,которая отображает письма-history
 */
public class HistoryListAdapter extends ArrayAdapter<SchedEmailItem> {

	MailsTable dbHelper;
	private final Activity context;
	private final List<SchedEmailItem> list;
	
	public HistoryListAdapter(Activity context, List<SchedEmailItem> list) {
		super(context, R.layout.history_mail_item, list);
		this.context = context;
		this.list = list;
		
		this.dbHelper = new MailsTable(context);
	}

	@Override
	public boolean areAllItemsEnabled(){
		// Every row reports itself enabled, so each one can take clicks.
		return true;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final SchedEmailItem schedItem = list.get(position);
		
		LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A recycled row is reused when one is offered, so every field below is set on each bind
		// to overwrite data from the row's earlier mail.
		if (convertView == null) {
			convertView = inflator.inflate(R.layout.history_mail_item, parent, false);
		}

		final TextView toEmail = (TextView) convertView.findViewById( R.id.data_mail_to_history);
		toEmail.setText(schedItem.getMailTo());

		final TextView wasSendOrCanceledLabel = (TextView) convertView.findViewById(R.id.label_mail_time_sent_history);
		final TextView wasSendTime = (TextView) convertView.findViewById(R.id.data_mail_detail_time_history);
		
		//если письма отменены
		if (schedItem.getMailStatus().equals("c")){
			wasSendOrCanceledLabel.setText(R.string.canceled);
			wasSendOrCanceledLabel.setTextColor( Color.parseColor( "#ff5e5e"));
			wasSendOrCanceledLabel.setTypeface( null, Typeface.BOLD);
			wasSendTime.setText("");
		}else{
		//в противном случае notification и письма уже отправленны
			wasSendOrCanceledLabel.setText(R.string.it_was_send_at);
			// a recycled row loses the cancelled style
			wasSendOrCanceledLabel.setTextColor(toEmail.getTextColors());
			wasSendOrCanceledLabel.setTypeface(null, Typeface.NORMAL);
			// The send time is stored as a string of epoch milliseconds. A non-numeric value makes
			// Long.parseLong throw.
			wasSendTime.setText(((HistoryActivity)context).getDate(Long.parseLong(schedItem.getTimeToSend())));
		}
		
		final TextView subject = (TextView) convertView.findViewById(R.id.data_mail_subject_history);
		subject.setText(schedItem.getMailSubject());

		final TextView content = (TextView) convertView.findViewById(R.id.data_mail_content_history);
		content.setText(schedItem.getMailBody());

		// A new listener is set on every bind, so a recycled row opens the mail it currently
		// shows.
		convertView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, HistoryDetailActivity.class);
				intent.putExtra("from", schedItem.getMailTo());
				intent.putExtra("ccBcc", schedItem.getMailCcBcc());
				intent.putExtra("subject", schedItem.getMailSubject());
				intent.putExtra("content", schedItem.getMailBody());
				intent.putExtra("attach", schedItem.getMailAttach());
				context.startActivity(intent);
			}
		});

		return convertView;
	}
}
