/*
 * Asserts nothing, so it passes unless starting, running or tearing down the app throws.
 */
package com.cydenia.smoothiemakerdeluxe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would (run by the README's start command, not by the tests): the
 * launcher activity runs main.lua, the main looper runs three seconds for the late events, then the
 * activity is paused and destroyed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		RunningApp app = new RunningApp();
		app.runFor(3000);
		// The teardown follows the activity lifecycle order, so the app's exit handling runs too.
		app.controller.pause().stop().destroy();
	}
}
