package com.zennonex.qmail;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every test starts online, with async tasks run by App.idle(). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void device() {
		App.online();
		App.deferTasks();
	}
}
