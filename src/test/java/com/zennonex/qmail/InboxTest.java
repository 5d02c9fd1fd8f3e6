/*
 * Tests the mail list screens against a MailServer whose INBOX is refilled before each test with
 * twelve dated messages, half of them unread. Most tests log in and then drive the list as a user
 * would, through rows, long presses, pulls, the action bar and the left menu. They check the
 * adapter, the MailsTable cache and the server's folders against each other. inbox() reads the
 * server side in stored order, and online() and offline() from App switch the network mid-test to
 * show which steps need it.
 */
package com.zennonex.qmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.icegreen.greenmail.store.StoredMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import jakarta.mail.Flags;

public class InboxTest extends AppTest {

	static final long HOUR = 3600000L;
	MailServer server;
	// 8 AM on a fixed day: messages 1 to 12 come at 9 AM to 8 PM, so the list mixes AM and PM
	long morning = new GregorianCalendar(2026, Calendar.DECEMBER, 15, 8, 0).getTimeInMillis();

	@Before
	public void startServer() throws Exception {
		server = new MailServer();
		// message n (1..12) is sent n hours after 8 AM; the even ones are read
		for (int n = 1; n <= 12; n++) {
			// Only message 11 carries attachments, two of them; every other message has none.
			server.deliver("INBOX", "Sender " + n + " <sender" + n + "@example.com>", "Subject " + n,
					"<p>Body " + n + "</p>", new Date(morning + n * HOUR), n % 2 == 0,
					n == 11 ? new String[] {"photo.png", "notes.txt"} : new String[0]);
		}
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Server messages in stored order, which is delivery order here: get(k) is message k + 1 until
	 * something is deleted.
	 */
	private List<StoredMessage> inbox() throws Exception {
		return server.folder("INBOX").getMessages();
	}

	@Test
	public void inboxListsNewestFirstPageOfSettingCachesItAndCountsUnread() throws Exception {
		InboxActivity inbox = App.login(MailServer.PASSWORD);

		// set1 is seeded with index 1: pages of 10
		assertEquals(10, inbox.adapter.getCount());
		// Newest first: the page of ten runs from Subject 12 at position 0 down to Subject 3 at
		// position 9.
		assertEquals("Subject 12", inbox.adapter.getItem(0).getMailSubject());
		assertEquals("Subject 3", inbox.adapter.getItem(9).getMailSubject());
		// The row shows the bare address, not "Sender 11 <...>", and is bold because message 11 is
		// unread; the read message 12 is not bold.
		TextView from = (TextView) App.row(inbox, "Subject 11").findViewById(R.id.data_mail_from);
		assertEquals("sender11@example.com", from.getText().toString());
		assertTrue(App.bold(from));
		TextView readFrom = (TextView) App.row(inbox, "Subject 12").findViewById(R.id.data_mail_from);
		assertFalse(App.bold(readFrom));

		MailsTable db = new MailsTable(inbox);
		assertEquals(10, db.getCountEmails());
		// The five unread cached rows, 11, 9, 7, 5 and 3, show up both in the cache count and on
		// the badge.
		assertEquals(5, db.getCountNotReadEmail());
		assertEquals("5", inbox.mBadgeView.getText().toString());

		// Opening the inbox a second time serves the same ten rows from the cache, as the Load
		// from DB toast confirms.
		InboxActivity later = App.open(InboxActivity.class, new android.content.Intent(inbox, InboxActivity.class));
		assertEquals("Load from DB", ShadowToast.getTextOfLatestToast());
		assertEquals(10, later.adapter.getCount());
	}

	@Test
	public void wrongPasswordGivesToastAndReturnsToStartPage() throws Exception {
		// A wrong password still opens the inbox screen, which then toasts and starts
		// StartPageActivity.
		InboxActivity inbox = App.login("wrong");
		assertEquals(inbox.getString(R.string.connection_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(StartPageActivity.class.getName(),
				shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pullFromEndAppendsNextPageThenSaysNoNewMails() throws Exception {
		InboxActivity inbox = App.login(MailServer.PASSWORD);
		// Only messages 2 and 1 are left below the page, so the pull adds two rows, not ten.
		App.pullFromEnd(inbox.pullToRefreshListView);
		assertEquals(12, inbox.adapter.getCount());
		assertEquals("Subject 2", inbox.adapter.getItem(10).getMailSubject());
		assertEquals("Subject 1", inbox.adapter.getItem(11).getMailSubject());

		// A second pull finds nothing older, so it gives a toast and leaves the list as it is.
		App.pullFromEnd(inbox.pullToRefreshListView);
		assertEquals(inbox.getString(R.string.no_new_mails), ShadowToast.getTextOfLatestToast());
		assertEquals(12, inbox.adapter.getCount());
	}

	@Test
	public void refreshClearsCacheAndFetchesAgainWithNewMail() throws Exception {
		InboxActivity inbox = App.login(MailServer.PASSWORD);
		server.deliver("INBOX", "late@example.com", "Subject 13", "<p>new</p>", new Date(morning + 13 * HOUR), false);

		App.actionBarItem(inbox, R.id.refresh);
		assertEquals("Subject 13", inbox.adapter.getItem(0).getMailSubject());
		// down to the oldest cached message, 3, and no further
		assertEquals(11, inbox.adapter.getCount());
		assertEquals("Subject 3", inbox.adapter.getItem(10).getMailSubject());
		// After refresh, the cache holds as many rows as the list shows.
		assertEquals(inbox.adapter.getCount(), new MailsTable(inbox).getCountEmails());
	}

	@Test
	public void refreshWithNothingCachedFetchesTheFirstPage() throws Exception {
		// With INBOX emptied, login finds no mail and caches nothing, which is the state this
		// refresh starts from.
		server.folder("INBOX").deleteAllMessages();
		InboxActivity inbox = App.login(MailServer.PASSWORD);
		assertEquals(inbox.getString(R.string.no_new_mails), ShadowToast.getTextOfLatestToast());
		server.deliver("INBOX", "late@example.com", "Subject 13", "<p>new</p>", new Date(morning + 13 * HOUR), false);

		App.actionBarItem(inbox, R.id.refresh);
		assertEquals("Subject 13", inbox.adapter.getItem(0).getMailSubject());
		// A refresh that succeeds from an empty cache starts no other screen.
		assertNull(shadowOf(inbox).getNextStartedActivity());
	}

	@Test
	public void leftMenuListsSpamAndSentFolders() throws Exception {
		server.deliver(MailServer.SPAM, "spammer@example.com", "Buy now", "<p>x</p>", new Date(morning), false);
		server.deliver(MailServer.SENT, MailServer.USER, "My sent mail", "<p>y</p>", new Date(morning), true);
		InboxActivity inbox = App.login(MailServer.PASSWORD);

		// Spam and Sent each open a new InboxActivity that lists that folder's messages.
		App.menu(inbox, "Spam");
		InboxActivity spam = App.next(inbox);
		assertEquals(1, spam.adapter.getCount());
		assertEquals("Buy now", spam.adapter.getItem(0).getMailSubject());

		App.menu(spam, "Sent");
		InboxActivity sent = App.next(spam);
		assertEquals("My sent mail", sent.adapter.getItem(0).getMailSubject());
	}

	@Test
	public void longPressDeletesFromServerListAndCacheButNotOffline() throws Exception {
		InboxActivity inbox = App.login(MailServer.PASSWORD);
		// Offline, the delete is refused with a toast, and nothing changes on the server or in the
		// list.
		App.offline();
		App.row(inbox, "Subject 12").performLongClick();
		clickYes();
		assertEquals(inbox.getString(R.string.cantdeletemessage), ShadowToast.getTextOfLatestToast());
		assertEquals(12, inbox().size());
		assertEquals(10, inbox.adapter.getCount());

		App.online();
		App.row(inbox, "Subject 8").performLongClick();
		clickYes();
		App.row(inbox, "Subject 9").performLongClick();
		clickYes();
		// Deleting messages 8 and 9 removes them on the server, in the list and in the cache. The
		// stored order closes up, so index 7 is now Subject 10.
		assertEquals(10, inbox().size());
		assertEquals("Subject 10", inbox().get(7).getMimeMessage().getSubject());
		assertEquals(8, inbox.adapter.getCount());
		MailsTable db = new MailsTable(inbox);
		assertEquals(8, db.getCountEmails());

		// Subject 11 is now message 9 on the server
		App.row(inbox, "Subject 11").performClick();
		App.next(inbox);
		assertTrue(inbox().get(8).getFlags().contains(Flags.Flag.SEEN));
		// Cached unread rows went from 5 to 4 when the unread message 9 was deleted, and to 3 when
		// message 11 was opened.
		assertEquals(3, db.getCountNotReadEmail());
	}

	@Test
	public void openingAndDeletingSpamMailLeavesTheInboxAsItWas() throws Exception {
		// Spam 3 is unread, as inbox message 3 is, which the cache holds
		for (int n = 1; n <= 3; n++) {
			server.deliver(MailServer.SPAM, "spammer@example.com", "Spam " + n, "<p>x</p>", new Date(morning + n * HOUR), n < 3);
		}
		InboxActivity inbox = App.login(MailServer.PASSWORD);
		App.menu(inbox, "Spam");
		InboxActivity spam = App.next(inbox);
		App.row(spam, "Spam 3").performClick();
		App.next(spam);
		App.row(spam, "Spam 3").performLongClick();
		clickYes();

		assertEquals(2, server.folder(MailServer.SPAM).getMessageCount());
		// Opening and deleting in the spam folder must leave inbox message 3, at index 2, unseen
		// and the cache unchanged: five unread and ten rows.
		assertFalse(inbox().get(2).getFlags().contains(Flags.Flag.SEEN));
		MailsTable db = new MailsTable(inbox);
		assertEquals(5, db.getCountNotReadEmail());
		assertEquals(10, db.getCountEmails());
	}

	@Test
	public void longPressAsksToDeleteWithoutOpeningTheMail() throws Exception {
		InboxActivity inbox = App.login(MailServer.PASSWORD);
		View row = App.row(inbox, "Subject 12");
		long down = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Holds the press for a second of looper time, past the platform's long-press timeout,
		// before lifting it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
		App.idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The delete dialog shows, and the lifted finger did not also count as a tap that opens
		// the mail.
		assertNull(shadowOf(inbox).getNextStartedActivity());
	}

	@Test
	public void aSpamFolderTheServerLacksGivesAToastInsteadOfACrash() throws Exception {
		// Gmail's spam is the seventh folder listed and AOL's is "Spam": with it gone neither is there
		server.greenMail.getManagers().getImapHostManager().deleteMailbox(server.user, MailServer.SPAM);
		// Positions 0 and 1 of the login screen's server list, so both ways of finding the spam
		// folder are tried.
		for (int provider = 0; provider <= 1; provider++) {
			App.typeLogin(App.launch(), MailServer.USER, MailServer.PASSWORD, provider, true);
			// Opened straight onto the spam folder with an intent extra, without going through the
			// menu.
			InboxActivity spam = App.open(InboxActivity.class,
					new Intent().putExtra("isSpamFolder", "YES"));
			assertEquals(spam.getString(R.string.checkInternetConnection), ShadowToast.getTextOfLatestToast());
		}
	}

	/**
	 * Calls doInBackground directly on the test thread, so neither the executor nor App.idle() is
	 * involved and the result list comes back at once.
	 */
	@Test
	public void fetchReadsNoMessageBelowTheFirstWhateverItsArguments() throws Exception {
		// 10 shown and a last time given: messages 2 and 1 are left
		assertEquals(2, new MailItemsAsyncTask(null).doInBackground(MailServer.USER, MailServer.PASSWORD,
				"imap.gmail.com", "NO", "11", "20", "10", "false", String.valueOf(morning / 1000)).size());
		// a window past the folder's end and no count: the whole folder
		assertEquals(12, new MailItemsAsyncTask(null).doInBackground(MailServer.USER, MailServer.PASSWORD,
				"imap.gmail.com", "NO", "20", "30", "", "false", "").size());
	}

	/**
	 * Presses the positive button of the newest dialog, then runs the delete work that the press
	 * started.
	 */
	private void clickYes() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle();
	}

	@Test
	public void tappingUnreadRowShowsItAndMarksItReadButNotOffline() throws Exception {
		InboxActivity inbox = App.login(MailServer.PASSWORD);
		MailsTable db = new MailsTable(inbox);

		// Offline, the detail screen still opens, but marking the mail read fails with a toast,
		// and the cached unread count stays 5.
		App.offline();
		App.row(inbox, "Subject 9").performClick();
		DetailActivity offline = App.next(inbox);
		assertEquals(inbox.getString(R.string.cantsetmessageasread), ShadowToast.getTextOfLatestToast());
		assertEquals(5, db.getCountNotReadEmail());
		offline.finish();

		App.online();
		App.row(inbox, "Subject 11").performClick();
		DetailActivity detail = App.next(inbox);
		// The detail screen shows the full From with its display name, unlike the list row.
		assertEquals("Sender 11 <sender11@example.com>",
				((TextView) detail.findViewById(R.id.detail_data_mail_from)).getText().toString());
		assertEquals("Subject 11",
				((TextView) detail.findViewById(R.id.detail_data_mail_subject)).getText().toString());
		// The body is HTML loaded into a WebView, and the attachments are listed by name after
		// "Attachments:".
		assertEquals("<p>Body 11</p>", shadowOf(detail.textContent).getLastLoadDataWithBaseURL().data);
		assertEquals("Attachments: photo.png notes.txt",
				((TextView) detail.findViewById(R.id.attach_files)).getText().toString().trim());
		assertEquals(4, db.getCountNotReadEmail());
		// Message 11, at server index 10, is now flagged seen, and cached unread dropped from 5 to
		// 4.
		assertTrue(inbox().get(10).getFlags().contains(Flags.Flag.SEEN));

		// back in the list, the opened row is drawn as read
		inbox.adapter.notifyDataSetChanged();
		// Runs the redraw that the adapter change queued before the row is read again.
		App.idle();
		TextView from = (TextView) App.row(inbox, "Subject 11").findViewById(R.id.data_mail_from);
		assertFalse(App.bold(from));
	}
}
