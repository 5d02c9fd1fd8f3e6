/*
 * Runs the compose screen end to end against a MailServer started before and stopped after each
 * test. compose() logs in and opens NewMailActivity from the left menu, the test types into its
 * fields, and sent() waits until the server holds a message with a given subject. The scheduled
 * cases build ServiceScheduled directly after moving Robolectric's clock. The attachment cases
 * feed results back into the compose screen, as the system would when a picker or
 * SeePictureActivity returns.
 */
package com.zennonex.qmail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

public class ComposeTest extends AppTest {

	/**
	 * A fresh server for each test, so a count of received messages covers only this test's sends.
	 */
	MailServer server;

	@Before
	public void startServer() throws Exception {
		server = new MailServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The mail with this subject that reached the server, waiting for it a little. */
	private MimeMessage sent(String subject) throws Exception {
		// Up to 100 rounds of 50 ms, about five seconds. Each round first runs App.idle(), so a
		// send task waiting in App's queue actually runs, and then matches subjects exactly.
		for (int wait = 0; wait < 100; wait++) {
			App.idle();
			for (MimeMessage message : server.greenMail.getReceivedMessages()) {
				if (subject.equals(message.getSubject())) {
					return message;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no mail " + subject);
	}

	/**
	 * Logging in with the right password leaves the inbox open. Its menu's New mail entry starts
	 * NewMailActivity, which App.next then opens.
	 */
	private NewMailActivity compose() throws Exception {
		InboxActivity inbox = App.login(MailServer.PASSWORD);
		App.menu(inbox, "New mail");
		return App.next(inbox);
	}

	@Test
	public void replyAddressesSenderShowsOriginalAndSendsItBeforeTheAnswer() throws Exception {
		// The sender has a display name, and the mail lists plan.pdf as an attachment, which the
		// reply below has to cope with.
		server.deliver("INBOX", "Ann Smith <ann@example.com>", "Lunch", "<p>At noon?</p>", new Date(), false,
				"plan.pdf");
		InboxActivity inbox = App.login(MailServer.PASSWORD);
		App.row(inbox, "Lunch").performClick();
		DetailActivity detail = App.next(inbox);
		App.withText(detail, "Reply").performClick();
		NewMailActivity reply = App.next(detail);

		assertEquals("ann@example.com", App.field(reply, R.id.eTNewMailTo));
		assertEquals("Re: Lunch", App.field(reply, R.id.eTNewMailSubject));
		App.withText(reply, "See original").performClick();
		// See original shows an alert dialog whose view is a WebView; the test checks the HTML
		// last loaded into it.
		AlertDialog original = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("<p>At noon?</p>", shadowOf((WebView) shadowOf(original).getView())
				.getLastLoadDataWithBaseURL().data);
		original.dismiss();

		App.type(reply, R.id.eTNewMailBody, "Yes!");
		App.send(reply);
		// the original's attachment is no file here, so it is left out and the rest is sent
		Multipart parts = (Multipart) sent("Re: Lunch").getContent();
		assertEquals(1, parts.getCount());
		// The one body part is the original's HTML with the typed answer appended directly and no
		// separator: "<p>At noon?</p>" + "Yes!".
		assertEquals("<p>At noon?</p>Yes!", parts.getBodyPart(0).getContent());
	}

	@Test
	public void sendNowDeliversWithCcAndImagesSavesAddressesAndHistory() throws Exception {
		NewMailActivity compose = compose();
		App.type(compose, R.id.eTNewMailTo, "bob@example.com");
		App.type(compose, R.id.eTNewMailCcBcc, "carol@my-example.com");
		App.type(compose, R.id.eTNewMailSubject, "Photos");
		App.type(compose, R.id.eTNewMailBody, "<b>Two photos</b>");
		pick(compose, image("one.png"));
		pick(compose, image("two.png"));
		App.send(compose);

		assertEquals(compose.getString(R.string.success_email_sending), ShadowToast.getTextOfLatestToast());
		MimeMessage sent = sent("Photos");
		assertEquals(2, sent.getRecipients(Message.RecipientType.CC).length);
		Multipart parts = (Multipart) sent.getContent();
		// Part 0 is the typed HTML body unchanged, and the images follow as parts 1 and 2 in the
		// order they were picked.
		assertEquals("<b>Two photos</b>", parts.getBodyPart(0).getContent());
		assertEquals("one.png", parts.getBodyPart(1).getFileName());
		assertEquals("two.png", parts.getBodyPart(2).getFileName());

		MailsTable db = new MailsTable(compose);
		// One send saves two addresses to the address book and one history row, marked "s", for
		// the To address.
		assertEquals(2, db.getAllEmail().length);
		List<SchedEmailItem> history = db.getAllHistoryEmails();
		assertEquals(1, history.size());
		assertEquals("s", history.get(0).getMailStatus());
		assertEquals("bob@example.com", history.get(0).getMailTo());
	}

	@Test
	public void sendingWithoutAccountOrWithBadAddressesShowsItsToastAndSendsNothing() throws Exception {
		// Opened with an empty intent before any login, so there is no account, and even a valid
		// To ends in the send error toast.
		NewMailActivity noAccount = App.open(NewMailActivity.class, new Intent());
		App.type(noAccount, R.id.eTNewMailTo, "bob@example.com");
		App.send(noAccount);
		assertEquals(noAccount.getString(R.string.error_email_sending), ShadowToast.getTextOfLatestToast());

		NewMailActivity compose = compose();
		// Each row pairs To and Cc/Bcc with the toast at the same index in toasts. An empty To
		// gives error_email_sending, "bob" gives invalid_email, and a good To with Cc "carol"
		// gives invalid_email_ccBcc. The same screen is reused, and each case overwrites both
		// fields.
		String[][] cases = {{"", ""}, {"bob", ""}, {"bob@example.com", "carol"}};
		int[] toasts = {R.string.error_email_sending, R.string.invalid_email, R.string.invalid_email_ccBcc};
		for (int i = 0; i < cases.length; i++) {
			App.type(compose, R.id.eTNewMailTo, cases[i][0]);
			App.type(compose, R.id.eTNewMailCcBcc, cases[i][1]);
			App.send(compose);
			assertEquals(compose.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
		}
		// No failed case may leave anything behind: no saved address, no history row and no
		// message on the server.
		MailsTable db = new MailsTable(compose);
		assertEquals(0, db.getAllEmail().length);
		assertEquals(0, db.getAllHistoryEmails().size());
		assertEquals(0, server.greenMail.getReceivedMessages().length);
	}

	@Test
	public void scheduledMailIsListedThenSentByTheServiceWhenDue() throws Exception {
		NewMailActivity compose = compose();
		// The numbers are positions in the compose screen's delay list; below, position 1 is
		// checked to mean 60000 ms from now.
		App.schedule(compose, "soon@example.com", "In a minute", 1);
		App.schedule(compose, "later@example.com", "In an hour", 4);
		assertEquals(compose.getString(R.string.email_was_added_schedule), ShadowToast.getTextOfLatestToast());

		App.menu(compose, "Scheduled");
		ScheduledActivity scheduled = App.next(compose);
		View row = App.row(scheduled, "In a minute");
		String time = ((android.widget.TextView) row.findViewById(R.id.data_mail_time_sent_sched)).getText().toString();
		assertEquals(scheduled.getDate(ShadowSystem.currentTimeMillis() + 60000), time);
		scheduled.t.cancel();

		// Two minutes on is past the first mail's time, now + 60000 ms, but not past the second's,
		// which stays queued.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
		ServiceScheduled service = Robolectric.buildService(ServiceScheduled.class).create().startCommand(0, 1).get();
		sent("In a minute");
		markedSent(compose);
		service.onDestroy();
		assertEquals(1, server.greenMail.getReceivedMessages().length);
		List<String> queued = new ArrayList<String>();
		for (SchedEmailItem item : new MailsTable(compose).getAllScheduledEmails()) {
			queued.add(item.getMailSubject());
		}
		assertEquals("[In an hour]", queued.toString());
		assertEquals("s", new MailsTable(compose).getAllHistoryEmails().get(0).getMailStatus());
	}

	@Test
	public void scheduledMailThatFailsToSendStaysQueuedForALaterRound() throws Exception {
		NewMailActivity compose = compose();
		App.schedule(compose, "soon@example.com", "Retry", 1);
		// Logging in again with a wrong password and the login kept is what makes the service's
		// send below fail.
		App.typeLogin(App.launch(), MailServer.USER, "wrong", 0, true);
		ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
		ServiceScheduled failing = Robolectric.buildService(ServiceScheduled.class).create().startCommand(0, 1).get();
		// No mail is expected, so there is nothing to wait on; deferred tasks get about two
		// seconds, 40 rounds of 50 ms.
		for (int wait = 0; wait < 40; wait++) {
			App.idle();
			Thread.sleep(50);
		}
		failing.onDestroy();
		assertEquals(0, server.greenMail.getReceivedMessages().length);
		// The failed mail is still queued, which lets the next service round send it once the
		// right password is stored again.
		assertEquals(1, new MailsTable(compose).getAllScheduledEmails().size());

		App.typeLogin(App.launch(), MailServer.USER, MailServer.PASSWORD, 0, true);
		ServiceScheduled service = Robolectric.buildService(ServiceScheduled.class).create().startCommand(0, 1).get();
		sent("Retry");
		markedSent(compose);
		service.onDestroy();
	}

	/** Waits a little for the service to mark the mail it sent "s". */
	private static void markedSent(NewMailActivity compose) throws Exception {
		// Checks only the history table, without App.idle(), for up to 100 rounds of 50 ms.
		for (int wait = 0; wait < 100 && new MailsTable(compose).getAllHistoryEmails().isEmpty(); wait++) {
			Thread.sleep(50);
		}
		assertEquals("s", new MailsTable(compose).getAllHistoryEmails().get(0).getMailStatus());
	}

	@Test
	public void imageFromADocumentProviderIsAttachedByItsPath() throws Exception {
		Robolectric.setupContentProvider(Documents.class, "documents");
		NewMailActivity compose = compose();
		App.withText(compose, "Attach").performClick();
		Intent chooser = shadowOf(compose).getNextStartedActivityForResult().intent;
		shadowOf(compose).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://documents/image/7")));
		App.idle();
		// With no file path available, the recorded attachment is the URI's path /image/7 followed
		// by the "*" that ends each entry, and the badge counts one.
		assertEquals("/image/7*", compose.selectedPhotoName);
		assertEquals("1", compose.mBadgeView.getText().toString());
	}

	/** A provider whose rows have a name but no file path, as document and cloud providers' do. */
	public static class Documents extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Ignores every argument and always returns one row that holds only the display name
		 * photo.png.
		 */
		@Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor rows = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
			rows.addRow(new Object[] {"photo.png"});
			return rows;
		}
		@Override public String getType(Uri uri) { return "image/png"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String where, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	@Test
	public void attachmentsAreCountedShownRemovedAndTheRestSent() throws Exception {
		NewMailActivity compose = compose();
		File one = image("one.png");
		File two = image("two.png");
		pick(compose, one);
		pick(compose, two);
		// selectedPhotoName holds each picked path followed by "*", in pick order, and the badge
		// shows the number of entries.
		assertEquals(one.getPath() + "*" + two.getPath() + "*", compose.selectedPhotoName);
		assertEquals("2", compose.mBadgeView.getText().toString());
		assertEquals(View.VISIBLE, compose.mBadgeView.getVisibility());

		App.actionBarItem(compose, R.id.seeAttachments);
		SeePictureActivity pictures = App.next(compose);
		assertEquals(2, pictures.grid.getAdapter().getCount());
		// Lays the grid out, so getChildAt(0) returns a drawn cell with its delete button.
		App.frame();
		pictures.grid.getChildAt(0).findViewById(R.id.delete_btn_image).performClick();
		assertEquals(1, pictures.grid.getAdapter().getCount());
		// Back sets a result on SeePictureActivity. The test delivers that result to the compose
		// screen by hand, against the request compose started, as the system would on return.
		pictures.onBackPressed();
		Intent result = shadowOf(pictures).getResultIntent();
		shadowOf(compose).receiveResult(shadowOf(compose).getNextStartedActivityForResult().intent,
				shadowOf(pictures).getResultCode(), result);
		App.idle();
		assertEquals(two.getPath() + "*", compose.selectedPhotoName);
		assertEquals("1", compose.mBadgeView.getText().toString());

		App.type(compose, R.id.eTNewMailTo, "bob@example.com");
		App.type(compose, R.id.eTNewMailSubject, "Pics");
		App.send(compose);
		Multipart parts = (Multipart) sent("Pics").getContent();
		assertEquals(2, parts.getCount());
		assertEquals("two.png", parts.getBodyPart(1).getFileName());
	}

	/** add_file's picker returning this image, as a gallery or file manager does. */
	private static void pick(NewMailActivity compose, File image) {
		App.withText(compose, "Attach").performClick();
		// Answers the request that compose started for a result with a file URI for the image.
		Intent chooser = shadowOf(compose).getNextStartedActivityForResult().intent;
		shadowOf(compose).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		App.idle();
	}

	private static File image(String name) throws Exception {
		// Written under java.io.tmpdir with exactly this name, replacing any earlier file of that
		// name, so the attachment's name as sent is name.
		File file = new File(System.getProperty("java.io.tmpdir"), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
		}
		return file;
	}
}
