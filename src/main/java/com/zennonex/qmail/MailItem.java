/*
 * Mutable holder for one inbox mail: content, subject, sent time, sender and attachment names as
 * strings, a message number, and flags for new, checked and selected state. The string fields
 * start empty, so a new item returns "" rather than null until a setter stores something else.
 */
package com.zennonex.qmail;

class MailItem {

	private String mailContent = "";
	private String mailSubject = "";
	private String mailSentTime = "";
	private String mailFrom = "";
	private String mailAttach = "";
	/**
	 * Not set by the constructor, so it stays 0 until setMessageNumber is called.
	 */
	private int messageNumber;
	/**
	 * Each item counts as new until setNewMessage(false) is called.
	 */
	private boolean newMessage = true;
	/**
	 * Checked and selected are kept as two independent flags, and both start false.
	 */
	private boolean checked = false;
	private boolean selected = false;
	 
	public MailItem() {}
	
	public String getMailContent() {
		return mailContent;
	}
	
	public void setMailContent(String mailContent) {
		this.mailContent = mailContent;
	}
	
	public boolean isChecked() {
		return checked;
	}
	
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	public boolean isSelected() {
		return selected;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public String getMailSubject() {
		return mailSubject;
	}
	
	public void setMailSubject(String mailSubject) {
		this.mailSubject = mailSubject;
	}
	
	public String getMailSentTime() {
		return mailSentTime;
	}
	
	public void setMailSentTime(String mailSentTime) {
		this.mailSentTime = mailSentTime;
	}
	
	public String getMailFrom() {
		return mailFrom;
	}
	
	public void setMailFrom(String mailFrom) {
		this.mailFrom = mailFrom;
	}
	public String getMailAttach() {
		return mailAttach;
	}
	
	public void setMailAttach(String mailAttach) {
		this.mailAttach = mailAttach;
	}
	
	public boolean isNewMessage() {
		return newMessage;
	}

	public void setNewMessage(boolean newMessage) {
		this.newMessage = newMessage;
	}
	
	public int getMessageNumber() {
		return messageNumber;
	}

	public void setMessageNumber(int messageNumber) {
		this.messageNumber = messageNumber;
	}
	
}
