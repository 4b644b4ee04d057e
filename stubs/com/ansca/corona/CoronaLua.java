/*
 * Stand-in for the Lua engine's CoronaLua helpers: registry references.
 */
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public class CoronaLua {
	public static final int REFNIL = -1;

	/** Frees a reference made with LuaState.ref; REFNIL names nothing and frees nothing. */
	public static void deleteRef(LuaState L, int ref) {
		L.unref(LuaState.REGISTRYINDEX, ref);
	}
}
