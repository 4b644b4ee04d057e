/*
 * Boots the app under Robolectric and exposes its Lua state. The constructor registers as a
 * runtime listener before the activity is set up, so onLoaded captures the LuaState that lua(),
 * await() and printed() later use. runFor() drives the main looper, where posted callbacks run, so
 * asynchronous Lua events only arrive while a test waits in await() or runFor().
 */
package com.cydenia.smoothiemakerdeluxe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.LuaState;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * The app as Android starts it: its manifest's Application and launcher activity, on a device
 * that has an ANDROID_ID. Runs Lua in the app's runtime and the main looper for tests.
 */
public class RunningApp implements CoronaRuntimeListener {
	public static final String ANDROID_ID = "9774d56d682e549c";
	public final ActivityController<? extends Activity> controller;
	private LuaState L;

	public RunningApp() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		// Set before the activity is built, so the id is present whenever the app asks for it.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		CoronaEnvironment.addRuntimeListener(this);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher activity's class comes from the manifest's launch intent, so the harness
		// follows the manifest rather than naming the class.
		Class<? extends Activity> activity = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		controller = Robolectric.buildActivity(activity, launch).setup();
	}

	/** Runs the chunk and gives back its first result as a string (nil and booleans give null). */
	public String lua(String chunk) {
		// load compiles the chunk without running it; call(0, 1) then runs it and keeps exactly
		// one result, which is nil when the chunk returns nothing.
		L.load(new ByteArrayInputStream(chunk.getBytes()), "=test");
		L.call(0, 1);
		String result = L.toString(-1);
		L.pop(1);
		return result;
	}

	/** Runs the main looper until the Lua condition holds, five seconds at most. */
	public void await(String condition) throws InterruptedException {
		// Each pass tests the condition first and then idles the looper for 10 ms. After 500
		// passes it returns without failing, which leaves the caller's next assertion to fail.
		for (int i = 0; i < 500 && lua("if " + condition + " then return 1 end") == null; i++) runFor(10);
	}

	/** What the chunk prints from Java while it runs. */
	public String printed(String chunk) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes));
		try {
			lua(chunk);
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	public void runFor(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(5))
			shadowOf(Looper.getMainLooper()).idle();
	}

	@Override
	public void onLoaded(CoronaRuntime runtime) {
		L = runtime.getLuaState();
	}

	@Override
	public void onStarted(CoronaRuntime runtime) {
	}

	@Override
	public void onSuspended(CoronaRuntime runtime) {
	}

	@Override
	public void onResumed(CoronaRuntime runtime) {
	}

	@Override
	public void onExiting(CoronaRuntime runtime) {
	}
}
