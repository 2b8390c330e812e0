package com.selderex.mobibrevet;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host: the launcher, its tasks and its 3 s, then MainActivity; prints
 * what the screen shows, top to bottom.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppDriver app = new AppDriver();
		MainActivity main = app.start();
		System.out.println("=== Screen ===");
		for (String text : AppDriver.texts(main.getWindow().getDecorView())) {
			System.out.println(text);
		}
		assertTrue(AppDriver.texts(main.getWindow().getDecorView()).contains("Tableau de bord"));
	}
}
