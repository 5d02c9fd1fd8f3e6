package com.zennonex.qmail;

/**
 * The same send as SendMailAsyncTask, for ServiceScheduled, which has no context to hand.
 */
public class SendBackgroundMailAsyncTask extends SendMailAsyncTask {

	public SendBackgroundMailAsyncTask() {
		super(null);
	}

}
