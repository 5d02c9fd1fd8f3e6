/*
 * Checks the address book and the settings screen. It adds addresses with the Enter key and
 * refuses invalid or repeated ones. The remaining addresses feed the compose pickers. It also
 * covers the stored default delay, the feedback mail from "contact us", and the mails-per-load
 * picker that limits how many mails the inbox loads. Each test starts logged in.
 */
package com.zennonex.qmail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Date;

/** The address book and the settings. */
public class SettingsTest extends AppTest {

	@Before
	public void logIn() {
		App.typeLogin(App.launch(), MailServer.USER, MailServer.PASSWORD, 0, true);
	}

	private SettingsActivity settings() {
		return App.open(SettingsActivity.class, new Intent());
	}

	/** Taps the settings row whose preference has this key. */
	private static void tap(SettingsActivity settings, String key) {
		ListView list = settings.getListView();
		ListAdapter rows = list.getAdapter();
		for (int position = 0; position < rows.getCount(); position++) {
			if (key.equals(((android.preference.Preference) rows.getItem(position)).getKey())) {
				list.performItemClick(null, position, position);
				App.idle();
				return;
			}
		}
		throw new AssertionError("no row " + key);
	}

	/**
	 * Sets the text, then sends Enter down and up, which is how the book adds an entry.
	 */
	private static void enter(EmailBookActivity book, String address) {
		EditText field = (EditText) book.findViewById(R.id.editTextEmailAddress);
		field.setText(address);
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		App.idle();
	}

	@Test
	public void addressBookAddsByEnterRefusesBadOrKnownDeletesAndFeedsThePickers() throws Exception {
		NewMailActivity empty = App.open(NewMailActivity.class, new Intent());
		// With an empty book, the picker lists one placeholder item, and choosing it leaves To
		// empty.
		App.withText(empty, "Choose").performClick();
		AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(empty.getString(R.string.no_emails_added_before), none.getListView().getAdapter().getItem(0));
		shadowOf(none).clickOnItem(0);
		assertEquals("", App.field(empty, R.id.eTNewMailTo));

		SettingsActivity settings = settings();
		tap(settings, "button");
		EmailBookActivity book = App.next(settings);
		enter(book, "ann@example.com");
		enter(book, "bob@example.com");
		enter(book, "dan@my-company.com");
		// The invalid address and the repeated "ann" are refused with their toasts, so the list
		// stays at 3.
		enter(book, "not an address");
		assertEquals(book.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
		enter(book, "ann@example.com");
		assertEquals(book.getString(R.string.email_exists), ShadowToast.getTextOfLatestToast());
		assertEquals(3, book.lvEmails.getAdapter().getCount());
		// Deleting "ann" leaves "bob" first, so item 0 in both pickers below is "bob".
		App.row(book, "ann@example.com").findViewById(R.id.deleteThisEmailBtn).performClick();
		App.idle();
		assertEquals(2, book.lvEmails.getAdapter().getCount());

		NewMailActivity compose = App.open(NewMailActivity.class, new Intent());
		App.withText(compose, "Choose cc").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("bob@example.com", App.field(compose, R.id.eTNewMailCcBcc));
		App.withText(compose, "Choose").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("bob@example.com", App.field(compose, R.id.eTNewMailTo));
	}

	@Test
	public void defaultDelayIsPreselectedAndContactUsAddressesFeedback() throws Exception {
		SettingsActivity settings = settings();
		tap(settings, "PreferencesTimeList");
		AlertDialog delays = (AlertDialog) ShadowDialog.getLatestDialog();
		// Delay item 2 becomes the default, which a new compose screen shows preselected as "3
		// min".
		shadowOf(delays).clickOnItem(2);
		App.idle();
		NewMailActivity compose = App.open(NewMailActivity.class, new Intent());
		assertEquals("3 min", ((Spinner) compose.findViewById(R.id.send_mail_after)).getSelectedItem());

		// The same settings screen is still open, so its rows can be tapped again.
		tap(settings, "contactUs");
		NewMailActivity feedback = App.next(settings);
		assertEquals("feedback@mail-app.example", App.field(feedback, R.id.eTNewMailTo));
		assertEquals("Suggestions", App.field(feedback, R.id.eTNewMailSubject));
	}

	@Test
	public void mailsPerLoadIsPickedStoredShownAndUsedByTheInbox() throws Exception {
		SettingsActivity settings = settings();
		tap(settings, "countMails");
		numberPickerActivity picker = App.next(settings);
		NumberPicker wheel = (NumberPicker) picker.findViewById(R.id.numberPicker);
		// The wheel starts on "10".
		assertEquals("10", wheel.getDisplayedValues()[wheel.getValue()]);
		// the wheel stops on "20", as a fling does
		ReflectionHelpers.callInstanceMethod(wheel, "setValueInternal",
				ClassParameter.from(int.class, 3), ClassParameter.from(boolean.class, true));
		// The setting stores the wheel index 3, while the title below shows its displayed value
		// "20".
		assertEquals("3", new MailsTable(picker).getSetting("set1"));

		// Going back reopens settings, and the title now carries the chosen count.
		picker.onBackPressed();
		SettingsActivity shown = App.next(picker);
		assertEquals(shown.getString(R.string.title_for_loading_mails) + " 20",
				shown.findPreference("countMails").getTitle().toString());

		MailServer server = new MailServer();
		try {
			// 25 mails, sent one minute apart, are more than the chosen 20.
			for (int n = 1; n <= 25; n++) {
				server.deliver("INBOX", "a@example.com", "Mail " + n, "x", new Date(n * 60000L), false);
			}
			InboxActivity inbox = App.login(MailServer.PASSWORD);
			// The inbox loads exactly the chosen count, not all 25 mails.
			assertEquals(20, inbox.adapter.getCount());
		} finally {
			server.stop();
		}
	}
}
