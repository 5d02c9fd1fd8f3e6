/*
 * Binds each scheduled mail to a row of scheduled_mail_item showing the recipient, the subject,
 * and either the send date or a waiting text once the send time has passed. Each row gets two
 * click handlers. One cancels the mail in MailsTable and asks the hosting ScheduledActivity to
 * reload the list; the other opens scheduledDetailActivity with the mail's fields. The context is
 * cast to ScheduledActivity for date formatting and refreshing, so the adapter only works inside
 * that activity.
 */
package com.zennonex.qmail;

import android.app.Activity;
import android.content.Intent;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

public class ScheduledListAdapter extends ArrayAdapter<SchedEmailItem>{

	private final Activity context;
	private final List<SchedEmailItem> list;
	
	/**
	 * Own MailsTable handle, used by the cancel button of every row.
	 */
	MailsTable dbHelper;
	
	public ScheduledListAdapter(Activity context, List<SchedEmailItem> list) {
		super(context, R.layout.scheduled_mail_item, list);
		this.context = context;
		this.list = list;
		dbHelper = new MailsTable(context);
	}// ScheduledListAdapter
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final SchedEmailItem scheduledItem = list.get(position);
		LayoutInflater inflator = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		// A recycled row keeps its old views, but every field and both listeners are set again
		// below, so nothing from the mail it showed before remains.
		if(view == null){
			view = inflator.inflate(R.layout.scheduled_mail_item, parent, false);
		}
		// fill recipient email
		TextView mail_to = (TextView)view.findViewById(R.id.data_mail_to_sched);
		mail_to.setText(scheduledItem.getMailTo());
		
		// label in front of the send time
		TextView time_text_label = (TextView)view.findViewById(R.id.label_mail_time_sent_sched);
		// fill date
		TextView mail_time = (TextView)view.findViewById(R.id.data_mail_time_sent_sched);
		Time now = new Time();
    	now.setToNow();
    	long milliSecondsNow = now.toMillis(false);
    	// The send time is stored as a millisecond count in text form, and a value that is not a
    	// number makes parseLong throw. For example, a current time of 1,500,000 and a send time
    	// of 1,200,000 give the waiting text with an empty label.
    	long milliSeconds = Long.parseLong(scheduledItem.getTimeToSend());
    	// Once the send time has passed, the row shows the waiting text and blanks the label
    	// instead of a date. A recycled row gets its label back for a future time.
    	if(milliSecondsNow > milliSeconds) {
    		mail_time.setText(R.string.time_waiting);
    		time_text_label.setText("");
    	} else {
    		time_text_label.setText(R.string.send_at);
    		String date = ((ScheduledActivity) context).getDate(milliSeconds);
    		mail_time.setText(date);
    	}
		
		// fill subject
		TextView mail_subject = (TextView)view.findViewById(R.id.data_mail_subject_sched);
		mail_subject.setText(scheduledItem.getMailSubject());
		
		ImageButton cancelSendEmail = (ImageButton) view.findViewById(R.id.cancelSendBtn);
		
		cancelSendEmail.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Cancelling changes only the database; refresh then rebuilds the list from
					// getAllScheduledEmails, which is how the row disappears.
					dbHelper.cancelSendScheduledEmail(scheduledItem.getMailID());
					((ScheduledActivity) context).refresh();
				}
			});
		// open the details of the scheduled mail
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, scheduledDetailActivity.class);
				// The recipient address is passed under the key "from".
				intent.putExtra("from", scheduledItem.getMailTo());
				intent.putExtra("ccBcc", scheduledItem.getMailCcBcc());				
				intent.putExtra("subject", scheduledItem.getMailSubject());
				intent.putExtra("content", scheduledItem.getMailBody());				
				intent.putExtra("attach", scheduledItem.getMailAttach());
				context.startActivity(intent);
			}
		});
		// end of click procedure
		return view;
	}// getView
	
	@Override
	public boolean areAllItemsEnabled(){
		// Together with isEnabled, this keeps every row clickable so the detail handler can fire.
		return true;
	}// areAllItemsEnabled
	
	@Override
	public boolean isEnabled(int position){
		return true;
	}// isEnabled

}// class ScheduledListAdapter
