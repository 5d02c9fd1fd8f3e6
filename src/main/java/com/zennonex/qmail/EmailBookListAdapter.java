/*
 * Binds stored email addresses to list rows, each with a delete button. Deleting removes the row's
 * entry from MailsTable by ID. On success it asks the hosting EmailBookActivity to reload, so the
 * context must be that activity.
 */
package com.zennonex.qmail;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

public class EmailBookListAdapter extends ArrayAdapter<EmailBookItem> {
	private final Activity context;
	private final List<EmailBookItem> list;
	MailsTable dbHelper;
	
	public EmailBookListAdapter(Activity context, List<EmailBookItem> list) {
		super(context, R.layout.email_book_item, list);
		this.context = context;
		this.list = list;
		dbHelper = new MailsTable(context);
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final EmailBookItem emailItem = list.get(position);
		
		LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Recycled rows are reused, so the title and the click listener are set again on every
		// bind to match the current item.
		if(convertView == null) {
			convertView = inflator.inflate(R.layout.email_book_item, parent, false);
		}
			
			TextView noteTitle = (TextView) convertView.findViewById(R.id.emailTitle);
			String title = emailItem.getEmail();
			noteTitle.setText(title);
			
			ImageButton deleteThisEmail = (ImageButton) convertView.findViewById(R.id.deleteThisEmailBtn);
			deleteThisEmail.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The list is refreshed only when the database reports a successful delete.
					if(dbHelper.deleteEmaillAddress(emailItem.getId())){
						((EmailBookActivity)context).refresh();
					}	
				}
			});
		return convertView;
	}
	
	@Override
	public boolean areAllItemsEnabled()
	{
		return true;
	}

	@Override
	public boolean isEnabled(int arg0)
	{
		return true;
	}
}
