/*
 * Holds one scheduled-mail row as plain fields with getters and setters and does no checking or
 * conversion of its own. Every text field starts as an empty string rather than null, so any field
 * that was never set reads back as "".
 */
package com.zennonex.qmail;

/**
 * One row of the scheduled table. timeToSend is epoch milliseconds as text; mailStatus is "q"
 * (queued), "s" (sent) or "c" (cancelled).
 */
class SchedEmailItem {

	/**
	 * Stays 0, the int default, until setMailID is called, so an item built without it carries no
	 * row id.
	 */
	private int mailID;
	private String mailTo = "";
	private String mailCcBcc = "";
	private String mailSubject = "";
	private String mailBody = "";
	private String timeToSend = "";
	private String mailAttach = "";
	private String mailStatus = "";

	public int getMailID() {
		return mailID;
	}

	public void setMailID(int mailID) {
		this.mailID = mailID;
	}

	public String getMailTo() {
		return mailTo;
	}

	public void setMailTo(String mailTo) {
		this.mailTo = mailTo;
	}

	public String getMailCcBcc() {
		return mailCcBcc;
	}

	public void setMailCcBcc(String mailCcBcc) {
		this.mailCcBcc = mailCcBcc;
	}

	public String getMailSubject() {
		return mailSubject;
	}

	public void setMailSubject(String mailSubject) {
		this.mailSubject = mailSubject;
	}

	public String getMailBody() {
		return mailBody;
	}

	public void setMailBody(String mailBody) {
		this.mailBody = mailBody;
	}

	public String getTimeToSend() {
		return timeToSend;
	}

	public void setTimeToSend(String timeToSend) {
		this.timeToSend = timeToSend;
	}

	public String getMailAttach() {
		return mailAttach;
	}

	public void setMailAttach(String mailAttach) {
		this.mailAttach = mailAttach;
	}

	public String getMailStatus() {
		return mailStatus;
	}

	public void setMailStatus(String mailStatus) {
		this.mailStatus = mailStatus;
	}

}
