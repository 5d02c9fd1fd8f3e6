/*
 * Logs in, queues two scheduled mails through the compose screen, then checks the scheduled list,
 * its detail screen, cancelling, and the history screen with resend. The setup leaves "Meeting"
 * with a cc and the HTML body, and "Report" with the same body but no cc, both still waiting.
 * Every test starts from these two rows. Results are read from row views, from screen fields and
 * from MailsTable.
 */
package com.zennonex.qmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.TimerTask;

/** The scheduled list and the history, filled through the compose screen. */
public class ListsTest extends AppTest {

	/**
	 * The compose screen the setup used. Tests open menus from it and build MailsTable on it.
	 */
	NewMailActivity compose;

	@Before
	public void queueTwoMails() {
		App.typeLogin(App.launch(), MailServer.USER, MailServer.PASSWORD, 0, true);
		compose = App.open(NewMailActivity.class, new Intent());
		// The cc is typed before the first schedule and cleared before the second, so only
		// "Meeting" carries it.
		App.type(compose, R.id.eTNewMailCcBcc, "cc@example.com");
		App.type(compose, R.id.eTNewMailBody, "<p>Agenda</p>");
		// Delay index 2 puts the send time 180000 ms (3 minutes) after now, as the first test
		// asserts.
		App.schedule(compose, "team@example.com", "Meeting", 2);
		App.type(compose, R.id.eTNewMailCcBcc, "");
		App.schedule(compose, "boss@example.com", "Report", 5);
	}

	/**
	 * Reads the text of the TextView with this id inside one list row.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void scheduledListShowsSendTimesWaitingTextCancelAndDetail() throws Exception {
		App.menu(compose, "Scheduled");
		ScheduledActivity scheduled = App.next(compose);
		// Stops the screen's own refresh timer, so the list changes only on the explicit refresh
		// below.
		scheduled.t.cancel();
		View meeting = App.row(scheduled, "Meeting");
		assertEquals("team@example.com", text(meeting, R.id.data_mail_to_sched));
		assertEquals(scheduled.getDate(ShadowSystem.currentTimeMillis() + 180000),
				text(meeting, R.id.data_mail_time_sent_sched));

		// Five minutes passes the 3-minute send time, so the row shows the waiting text and an
		// empty time label.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
		scheduled.refresh();
		App.idle();
		meeting = App.row(scheduled, "Meeting");
		assertEquals(scheduled.getString(R.string.time_waiting), text(meeting, R.id.data_mail_time_sent_sched));
		assertEquals("", text(meeting, R.id.label_mail_time_sent_sched));

		meeting.performClick();
		scheduledDetailActivity detail = App.next(scheduled);
		assertEquals("team@example.com", App.field(detail, R.id.detail_data_mail_from_sched));
		assertEquals("cc@example.com", App.field(detail, R.id.detail_data_mail_ccbcc_sched));
		assertEquals("Meeting", App.field(detail, R.id.detail_data_mail_subject_sched));
		assertEquals("<p>Agenda</p>", shadowOf((android.webkit.WebView) detail.findViewById(
				R.id.detail_data_mail_content_sched)).getLastLoadDataWithBaseURL().data);

		// Cancelling "Report" leaves one scheduled row and moves the mail to history with status
		// "c".
		App.row(scheduled, "Report").findViewById(R.id.cancelSendBtn).performClick();
		App.idle();
		assertEquals(1, scheduled.schedEmailsList.getAdapter().getCount());
		// Index 0 is the only history entry at this point.
		SchedEmailItem cancelled = new MailsTable(scheduled).getAllHistoryEmails().get(0);
		assertEquals("c", cancelled.getMailStatus());
	}

	@Test
	public void rotatingTheScheduledListStopsTheOldScreensRefresh() {
		// Recreating the activity destroys the old instance and builds a new one with its own
		// timer.
		ActivityController<ScheduledActivity> screen = Robolectric.buildActivity(ScheduledActivity.class).setup();
		ScheduledActivity old = screen.get();
		screen.recreate();
		// The new screen's timer is cancelled so it does not fire during the check.
		screen.get().t.cancel();
		// java.util.Timer throws IllegalStateException once cancelled, so this proves the old
		// screen cancelled its timer when it was destroyed.
		assertThrows(IllegalStateException.class, () -> old.t.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 0));
	}

	@Test
	public void historyListsSentAndCancelledAndResendFillsCompose() throws Exception {
		App.type(compose, R.id.eTNewMailTo, "sent@example.com");
		App.type(compose, R.id.eTNewMailSubject, "Done");
		App.type(compose, R.id.eTNewMailCcBcc, "copy@example.com");
		((android.widget.Spinner) compose.findViewById(R.id.send_mail_after)).setSelection(0);
		App.idle();
		// Must come back unchanged on resend, trailing "*" included.
		compose.selectedPhotoName = "/tmp/a.png*";
		App.send(compose);
		MailsTable db = new MailsTable(compose);
		// Cancels the second scheduled entry. The history check below expects this entry to be
		// "Report".
		db.cancelSendScheduledEmail(db.getAllScheduledEmails().get(1).getMailID());

		App.menu(compose, "History");
		HistoryActivity history = App.next(compose);
		View done = App.row(history, "Done");
		// The sent row has the sent label and a non-empty time, while the cancelled row has the
		// cancelled label.
		assertEquals(history.getString(R.string.it_was_send_at), text(done, R.id.label_mail_time_sent_history));
		assertFalse(text(done, R.id.data_mail_detail_time_history).isEmpty());
		View report = App.row(history, "Report");
		assertEquals(history.getString(R.string.canceled), text(report, R.id.label_mail_time_sent_history));

		done.performClick();
		HistoryDetailActivity detail = App.next(history);
		assertEquals("sent@example.com", App.field(detail, R.id.detail_data_mail_from_sched));
		// Resend fills a new compose screen with the to, cc, subject, body and attachment name.
		// The body is still the one the setup typed.
		App.withText(detail, "Resend").performClick();
		NewMailActivity resend = App.next(detail);
		assertEquals("sent@example.com", App.field(resend, R.id.eTNewMailTo));
		assertEquals("copy@example.com", App.field(resend, R.id.eTNewMailCcBcc));
		assertEquals("Done", App.field(resend, R.id.eTNewMailSubject));
		assertEquals("<p>Agenda</p>", App.field(resend, R.id.eTNewMailBody));
		assertEquals("/tmp/a.png*", resend.selectedPhotoName);
	}
}
