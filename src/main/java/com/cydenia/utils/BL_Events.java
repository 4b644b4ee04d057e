/*
 * Copies data on the caller's thread and runs the Lua call later on the runtime's thread; the name
 * argument overwrites any "name" key that data holds.
 */
package com.cydenia.utils;

import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends engine-wide events to Lua's global Runtime, as Runtime:dispatchEvent({name = name, ...}).
 */
public class BL_Events {
	public static void sendRuntimeEvent(String name, Map<String, String> data) {
		Map<String, Object> event = new HashMap<>(data);
		event.put("name", name);
		CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(runtime -> {
			LuaState L = runtime.getLuaState();
			L.getGlobal("Runtime");
			L.getField(-1, "dispatchEvent");
			L.getGlobal("Runtime");
			lua_utils.pushValue(L, event);
			// The call takes dispatchEvent with Runtime as self and the event table as arguments;
			// the first Runtime stays below them and is removed by the pop.
			L.call(2, 0);
			L.pop(1);
		});
	}
}
