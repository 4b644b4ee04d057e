/*
 * Stand-in for the Lua engine's task dispatcher: runs each task sent to it with its runtime, from
 * the main looper, where all Lua work happens.
 */
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

public class CoronaRuntimeTaskDispatcher {
	private final CoronaRuntime runtime;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public CoronaRuntimeTaskDispatcher(CoronaRuntime runtime) {
		this.runtime = runtime;
	}

	public void send(CoronaRuntimeTask task) {
		handler.post(() -> task.executeUsing(runtime));
	}
}
