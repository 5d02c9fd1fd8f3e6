/*
 * Checks the start page. A kept login stores an authentication row and skips the form on later
 * launches, until a log-out intent carries "stop_auto_login". An unkept login still reaches the
 * inbox, but the next launch only pre-fills the address. Logging in with a different account
 * clears cached mail. Bad input or no network shows a toast and stores nothing. Launching also
 * starts ServiceScheduled.
 */
package com.zennonex.qmail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.widget.CheckBox;

import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

	@Test
	public void keptLoginSavesAccountOpensInboxAndLogsInByItselfUntilLogOut() throws Exception {
		StartPageActivity page = App.launch();
		assertEquals(ServiceScheduled.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		// Both arguments end up in the saved row: keep=true gives "yes" first, and 1 gives "1"
		// last.
		App.typeLogin(page, "someone@aol.com", "pw", 1, true);

		Intent inbox = shadowOf(page).getNextStartedActivity();
		assertEquals(InboxActivity.class.getName(), inbox.getComponent().getClassName());
		String[] saved = new MailsTable(page).GetAuthentication();
		assertArrayEquals(new String[] {"yes", "someone@aol.com",
				Base64.encodeToString("pw".getBytes(), Base64.DEFAULT), "1"}, saved);

		// A second launch with the row saved goes straight to the inbox.
		StartPageActivity restart = App.launch();
		assertEquals(InboxActivity.class.getName(),
				shadowOf(restart).getNextStartedActivity().getComponent().getClassName());

		Intent logOut = new Intent(RuntimeEnvironment.getApplication(), StartPageActivity.class)
				.putExtra("stop_auto_login", "stop");
		// The "stop" extra keeps the start page on its form, so no activity is started.
		StartPageActivity afterLogOut = App.open(StartPageActivity.class, logOut);
		assertNull(shadowOf(afterLogOut).getNextStartedActivity());
	}

	@Test
	public void unkeptLoginReadsMailAndNextStartShowsAccountWithoutLoggingIn() throws Exception {
		// A real IMAP server is needed because this login reaches the inbox and loads mail. It is
		// stopped in finally so its ports are free for later tests.
		MailServer server = new MailServer();
		try {
			server.deliver("INBOX", "ann@example.com", "Hello", "<p>Hi</p>", new Date(), false);
			StartPageActivity page = App.launch();
			App.typeLogin(page, MailServer.USER, MailServer.PASSWORD, 0, false);
			InboxActivity inbox = App.next(page);
			assertEquals("Hello", inbox.adapter.getItem(0).getMailSubject());

			StartPageActivity restart = App.launch();
			// The address is remembered, but the unchecked box means no automatic login.
			assertEquals(MailServer.USER, App.field(restart, R.id.editTextEmail));
			assertFalse(((CheckBox) restart.findViewById(R.id.checkBoxKeepLogedIn)).isChecked());
			assertNull(shadowOf(restart).getNextStartedActivity());
		} finally {
			server.stop();
		}
	}

	@Test
	public void loginCachesNoOtherAccountsMail() throws Exception {
		MailsTable db = new MailsTable(RuntimeEnvironment.getApplication());
		StartPageActivity page = App.launch();
		App.typeLogin(page, "first@gmail.com", "pw", 0, true);
		// A cached mail row survives a re-login as the same account and is cleared when another
		// account logs in.
		android.content.ContentValues cv = new android.content.ContentValues();
		cv.put("number", "1");
		db.addNewEmaill(cv);

		App.typeLogin(page, "first@gmail.com", "pw", 0, true);
		assertEquals(1, db.getCountEmails());
		App.typeLogin(page, "second@gmail.com", "pw", 0, true);
		assertEquals(0, db.getCountEmails());
		// A non-Gmail domain is still accepted and saved as the current account.
		App.typeLogin(page, "third@my-company.com", "pw", 0, true);
		assertEquals("third@my-company.com", db.GetAuthentication()[1]);
	}

	@Test
	public void badInputOrNoNetworkGivesItsToastAndSavesNothing() {
		StartPageActivity page = App.launch();
		// Each input pair is checked against the toast at the same index in toasts.
		String[][] cases = {{"", "pw"}, {"not-an-address", "pw"}, {"someone@gmail.com", ""}};
		int[] toasts = {R.string.emptyUsername, R.string.invalid_email, R.string.emptyPassword};
		for (int i = 0; i < cases.length; i++) {
			App.typeLogin(page, cases[i][0], cases[i][1], 0, true);
			assertEquals(page.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
		}
		// With valid input but no network, only the connection toast appears, nothing is started
		// and no authentication row exists.
		App.offline();
		App.typeLogin(page, "someone@gmail.com", "pw", 0, true);
		assertEquals(page.getString(R.string.checkInternetConnection), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(page).getNextStartedActivity());
		assertNull(new MailsTable(page).GetAuthentication());
	}
}
