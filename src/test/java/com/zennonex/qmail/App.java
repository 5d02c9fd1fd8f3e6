package com.zennonex.qmail;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the app as a user would: the launcher activity first, then each screen that the app
 * itself starts. Async tasks run on the calling thread, so each step ends with its results.
 */
final class App {

	private App() {
	}

	static void runTasksInline() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Robolectric's networks (mobile, connected) named as a device names them. */
	static void online() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
			ReflectionHelpers.setField(info, "mTypeName",
					info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
	}

	static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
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
}
