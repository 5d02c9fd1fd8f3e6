/*
 * Checks the sliding left menu of each screen. Home opens and closes it, the badges show the
 * scheduled and unread counts, and each entry starts the expected screen. ENTRIES and SCREENS are
 * the tables the loops walk. The attachments grid is opened by toggling the menu directly. Log out
 * must lead to a start page that does not log in again.
 */
package com.zennonex.qmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.readystatesoftware.viewbadger.BadgeView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The left menu of every screen that has one, its badges, and log out. */
public class MenuTest extends AppTest {

	/**
	 * Each row holds the menu label, the activity it must start, and the expected isSpamFolder
	 * extra (null means absent). The Inbox, Sent and Spam rows share one activity and differ only
	 * by that extra.
	 */
	static final Object[][] ENTRIES = {
			{"New mail", NewMailActivity.class, null}, {"Inbox", InboxActivity.class, null},
			{"Sent", InboxActivity.class, "SENT"}, {"Spam", InboxActivity.class, "YES"},
			{"Scheduled", ScheduledActivity.class, null}, {"History", HistoryActivity.class, null},
			{"Settings", SettingsActivity.class, null}, {"Log out", StartPageActivity.class, null}};

	/**
	 * Each screen is opened in turn, with the same intent extras.
	 */
	static final Class<?>[] SCREENS = {InboxActivity.class, DetailActivity.class, NewMailActivity.class,
			ScheduledActivity.class, scheduledDetailActivity.class, HistoryActivity.class,
			HistoryDetailActivity.class};

	/** The text of the badge shown on the menu entry with this id, or null. */
	private static String badge(Activity screen, int id) {
		// BadgeView puts its target and itself in one FrameLayout, so the badge is a sibling of
		// the entry. A hidden badge is GONE and yields null.
		ViewGroup frame = (ViewGroup) screen.findViewById(id).getParent();
		for (int i = 0; i < frame.getChildCount(); i++) {
			View child = frame.getChildAt(i);
			if (child instanceof BadgeView && child.getVisibility() == View.VISIBLE) {
				return ((BadgeView) child).getText().toString();
			}
		}
		return null;
	}

	@Test
	public void everyScreenTogglesItsMenuOpensEachEntryAndShowsTheCounts() throws Exception {
		App.typeLogin(App.launch(), MailServer.USER, MailServer.PASSWORD, 0, true);
		NewMailActivity compose = App.open(NewMailActivity.class, new Intent());
		// One scheduled mail and one row marked is_new_message "true" make both badges read "1".
		App.schedule(compose, "later@example.com", "Later", 4);
		ContentValues unread = new ContentValues();
		unread.put("number", "1");
		unread.put("sent_from", "ann@example.com");
		unread.put("subject", "Hello");
		unread.put("content", "<p>Hi</p>");
		unread.put("sent_time", "2026-Dec-15 9:00 AM");
		unread.put("is_new_message", "true");
		new MailsTable(compose).addNewEmaill(unread);

		for (Class<?> type : SCREENS) {
			// Every screen gets empty attach and content extras, so the screens that read them
			// have values.
			Intent intent = new Intent().putExtra("attach", "").putExtra("content", "");
			Activity screen = App.open(type.asSubclass(Activity.class), intent);
			SlidingMenu menu = App.find(screen.getWindow().getDecorView(), SlidingMenu.class);
			// Home opens the menu, and a second home closes it again.
			shadowOf(screen).clickMenuItem(android.R.id.home);
			assertTrue(type.getSimpleName(), menu.isMenuShowing());
			shadowOf(screen).clickMenuItem(android.R.id.home);
			assertFalse(type.getSimpleName(), menu.isMenuShowing());

			assertEquals(type.getSimpleName(), "1", badge(screen, R.id.scheduled_counter));
			assertEquals(type.getSimpleName(), "1", badge(screen, R.id.inbox_counter));

			opensEachEntry(screen);
		}
	}

	/** Taps each left menu entry of this screen, and checks the screen that it starts. */
	private static void opensEachEntry(Activity screen) {
		for (Object[] entry : ENTRIES) {
			App.menu(screen, (String) entry[0]);
			// Each tap's intent is taken off the queue before the next tap, so it matches its own
			// entry.
			Intent started = shadowOf(screen).getNextStartedActivity();
			String where = screen.getClass().getSimpleName() + " " + entry[0];
			assertEquals(where, ((Class<?>) entry[1]).getName(), started.getComponent().getClassName());
			assertEquals(where, entry[2], started.getStringExtra("isSpamFolder"));
			if (entry[0].equals("Log out")) {
				assertEquals(where, "stop", started.getStringExtra("stop_auto_login"));
			}
		}
	}

	/** The attachments grid has no home toggle (home returns to compose), so a swipe opens it. */
	@Test
	public void attachmentsGridMenuOpensEachEntry() throws Exception {
		// The attach extra gives compose an attachment, so the seeAttachments action has something
		// to show.
		NewMailActivity compose = App.open(NewMailActivity.class, new Intent().putExtra("attach", "plan.png*"));
		App.actionBarItem(compose, R.id.seeAttachments);
		SeePictureActivity pictures = App.next(compose);
		// Toggled directly because this screen's home button returns to compose.
		App.find(pictures.getWindow().getDecorView(), SlidingMenu.class).toggle(true);
		opensEachEntry(pictures);
	}

	@Test
	public void logOutReturnsToStartPageWithoutAutoLogin() throws Exception {
		App.typeLogin(App.launch(), MailServer.USER, MailServer.PASSWORD, 0, true);
		// Removes the inbox intent left by the login, so the final check sees only what the start
		// page itself starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		HistoryActivity history = App.open(HistoryActivity.class, new Intent());
		App.menu(history, "Log out");
		StartPageActivity page = App.next(history);
		assertNull(shadowOf(page).getNextStartedActivity());
	}
}
