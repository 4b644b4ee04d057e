/*
 * Stand-in for the Lua engine's runtime listener (the engine, the host, is not served): told when
 * a runtime loads, starts, is suspended, resumed and exits.
 */
package com.ansca.corona;

public interface CoronaRuntimeListener {
	void onLoaded(CoronaRuntime runtime);
	void onStarted(CoronaRuntime runtime);
	void onSuspended(CoronaRuntime runtime);
	void onResumed(CoronaRuntime runtime);
	void onExiting(CoronaRuntime runtime);
}
