package com.zennonex.qmail;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.ActionMenuView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the app as a user would: the launcher activity first, then each screen that the app
 * itself starts. Async tasks wait until idle() runs them, so each step ends with its results.
 */
final class App {

	private App() {
	}

	/** Background work waits here until idle() runs it, as a device's network is slower than its screen. */
	private static final Queue<Runnable> background = new ConcurrentLinkedQueue<Runnable>();

	static void deferTasks() {
		background.clear();
		ShadowPausedAsyncTask.overrideExecutor(background::add);
	}

	/** Runs the main looper and the waiting background work until neither has anything left. */
	static void idle() {
		Runnable task;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			task = background.poll();
			if (task != null) {
				task.run();
			}
		} while (task != null);
	}

	private static NetworkInfo[] networks() {
		return ((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo();
	}

	/** Robolectric's networks, connected and named as a device names them. */
	static void online() {
		for (NetworkInfo info : networks()) {
			ReflectionHelpers.setField(info, "mTypeName",
					info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
			shadowOf(info).setConnectionStatus(NetworkInfo.State.CONNECTED);
		}
	}

	static void offline() {
		for (NetworkInfo info : networks()) {
			shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	static StartPageActivity launch() {
		Context context = RuntimeEnvironment.getApplication();
		return open(StartPageActivity.class,
				context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
	}

	/** Opens the screen that the activity started last, as the system would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		return open((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	static void typeLogin(StartPageActivity page, String email, String password, int server, boolean keep) {
		((EditText) page.findViewById(R.id.editTextEmail)).setText(email);
		((EditText) page.findViewById(R.id.editTextPassword)).setText(password);
		((Spinner) page.findViewById(R.id.serverSelect)).setSelection(server);
		((CheckBox) page.findViewById(R.id.checkBoxKeepLogedIn)).setChecked(keep);
		click(page, R.id.listNoteButtonAdd);
	}

	/** Logs in with the test account kept, and opens the inbox that the login starts. */
	static InboxActivity login(String password) throws Exception {
		StartPageActivity page = launch();
		typeLogin(page, MailServer.USER, password, 0, true);
		return next(page);
	}

	static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		idle();
	}

	/** The visible view showing exactly this text, searched from the window's root. */
	static View withText(Activity activity, String text) {
		View found = find(activity.getWindow().getDecorView(), showing(text));
		assertNotNull("nothing shows " + text, found);
		return found;
	}

	private static Predicate<View> showing(String text) {
		return view -> view instanceof TextView && text.equals(((TextView) view).getText().toString());
	}

	static <T extends View> T find(View root, Class<T> type) {
		return type.cast(find(root, type::isInstance));
	}

	/** The first visible view, depth first, that passes the test. */
	private static View find(View view, Predicate<View> test) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (test.test(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the left menu entry with this label, opening the menu with the home button first. */
	static void menu(Activity activity, String entry) {
		if (!find(activity.getWindow().getDecorView(), SlidingMenu.class).isMenuShowing()) {
			shadowOf(activity).clickMenuItem(android.R.id.home);
			idle();
		}
		withText(activity, entry).performClick();
		idle();
	}

	/** Lets the screen draw its next frame. */
	static void frame() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		idle();
	}

	/** The list row (the item layout) that shows this subject, scrolling the list to it. */
	static View row(Activity activity, String subject) {
		ListView list = find(activity.getWindow().getDecorView(), ListView.class);
		View view = null;
		for (int position = 0; view == null; position++) {
			list.setSelection(position);
			frame();
			view = find(activity.getWindow().getDecorView(), showing(subject));
			assertTrue("no row shows " + subject, view != null || position < list.getCount());
		}
		while (view.getParent() != list) {
			view = (View) view.getParent();
		}
		return view;
	}

	static boolean bold(TextView text) {
		return text.getTypeface() != null && (text.getTypeface().getStyle() & Typeface.BOLD) != 0;
	}

	/** Runs the action bar item, as a tap on it in the bar or its overflow does. */
	static void actionBarItem(Activity activity, int id) {
		ActionMenuView bar = find(activity.getWindow().getDecorView(), ActionMenuView.class);
		bar.getMenu().performIdentifierAction(id, 0);
		idle();
	}

	/** Drags the list up until it stands at its end and the drag becomes a pull for more. */
	static void pullFromEnd(PullToRefreshListView pull) {
		ListView list = pull.getRefreshableView();
		boolean atEnd;
		do {
			atEnd = list.getLastVisiblePosition() >= list.getCount() - 1;
			long time = SystemClock.uptimeMillis();
			float[] ys = {400, 350, 300, 0, -300, -300};
			for (int i = 0; i < ys.length; i++) {
				int action = i == 0 ? MotionEvent.ACTION_DOWN
						: i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
				MotionEvent event = MotionEvent.obtain(time, time + i * 50, action, 100, ys[i], 0);
				pull.dispatchTouchEvent(event);
				event.recycle();
				frame();
			}
		} while (!atEnd);
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static String field(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void send(Activity compose) {
		withText(compose, "Send").performClick();
		idle();
	}

	/** Queues a mail in the compose screen with the delay at this index of its list. */
	static void schedule(NewMailActivity compose, String to, String subject, int delay) {
		type(compose, R.id.eTNewMailTo, to);
		type(compose, R.id.eTNewMailSubject, subject);
		((Spinner) compose.findViewById(R.id.send_mail_after)).setSelection(delay);
		idle();
		send(compose);
	}
}
