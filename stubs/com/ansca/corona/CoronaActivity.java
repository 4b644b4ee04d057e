/*
 * Stand-in for the Lua engine's launcher activity: it makes the runtime, tells every runtime
 * listener onLoaded, runs main.lua from the app's assets, then onStarted; pause, resume and
 * destroy give onSuspended, onResumed and onExiting.
 */
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;

import com.naef.jnlua.LuaState;

import java.io.IOException;
import java.io.InputStream;

public class CoronaActivity extends Activity {
	private CoronaRuntime runtime;
	private CoronaRuntimeTaskDispatcher dispatcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		runtime = new CoronaRuntime();
		dispatcher = new CoronaRuntimeTaskDispatcher(runtime);
		CoronaEnvironment.activity = this;
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) listener.onLoaded(runtime);
		LuaState L = runtime.getLuaState();
		try (InputStream main = getAssets().open("main.lua")) {
			L.load(main, "=main.lua");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		L.call(0, 0);
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) listener.onStarted(runtime);
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) listener.onSuspended(runtime);
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) listener.onResumed(runtime);
	}

	@Override
	protected void onDestroy() {
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) listener.onExiting(runtime);
		CoronaEnvironment.activity = null;
		super.onDestroy();
	}

	public CoronaRuntimeTaskDispatcher getRuntimeTaskDispatcher() {
		return dispatcher;
	}
}
