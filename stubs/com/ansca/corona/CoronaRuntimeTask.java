/*
 * Stand-in for the Lua engine's runtime task: work that a CoronaRuntimeTaskDispatcher runs with
 * the runtime on the main thread.
 */
package com.ansca.corona;

public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
