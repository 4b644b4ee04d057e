/*
 * lua_params reads a plugin call's arguments from a table on the stack, and lua_listener keeps a
 * registry reference to the Lua callback it gives. The listener later calls that callback on the
 * runtime's thread with a map that pushValue turns into a table. Every reader leaves the stack as
 * it found it except get_function_ref, which moves the function into the registry.
 */
package com.cydenia.utils;

import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers shared by the plugins: reading a Lua options table, calling a Lua listener back with an
 * event table, and pushing Java values to Lua.
 */
public class lua_utils {

	/**
	 * The options table at a stack index. When that value is no table, every getter gives null.
	 */
	public static class lua_params {
		private final LuaState L;
		/**
		 * This should be an absolute index: print_params pushes a key before it calls next, so a
		 * negative index would then point at that key instead of the table.
		 */
		private final int index;

		public lua_params(LuaState L, int index) {
			this.L = L;
			this.index = index;
		}

		public String get_string(String key) {
			if (!L.isTable(index)) return null;
			L.getField(index, key);
			String value = L.toString(-1);
			L.pop(1);
			return value;
		}

		/** A Lua array of strings, or null when the key holds no table. */
		public ArrayList<String> get_list(String key) {
			if (!L.isTable(index)) return null;
			L.getField(index, key);
			ArrayList<String> list = null;
			if (L.isTable(-1)) {
				list = new ArrayList<>();
				for (int i = 1; i <= L.length(-1); i++) {
					L.rawGet(-1, i);
					list.add(L.toString(-1));
					L.pop(1);
				}
			}
			L.pop(1);
			return list;
		}

		/** A registry reference to the function under key, or null when there is none. */
		public Integer get_function_ref(String key) {
			if (!L.isTable(index)) return null;
			L.getField(index, key);
			// ref pops the function as it stores it, so both paths leave the stack balanced; the
			// function stays in the registry until the reference is unref'd.
			if (L.isFunction(-1)) return L.ref(LuaState.REGISTRYINDEX);
			L.pop(1);
			return null;
		}

		public void print_params() {
			if (!L.isTable(index)) return;
			L.pushNil();
			// next pops the previous key and pushes the next key and value. Popping only the value
			// keeps the key for the next step, and the final next, which returns false, pops it.
			while (L.next(index)) {
				System.out.println(L.toString(-2) + " = " + L.toString(-1));
				L.pop(1);
			}
		}
	}

	/**
	 * Calls the referenced Lua function once, on the runtime's thread, with an event table made of
	 * the name and the added params.
	 */
	public static class lua_listener {
		private final int ref;
		private final Map<String, Object> event = new HashMap<>();

		public lua_listener(int ref, String name) {
			this.ref = ref;
			event.put("name", name);
		}

		public void add_event_param(String key, Object value) {
			event.put(key, value);
		}

		public void dispatch() {
			CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(runtime -> {
				LuaState L = runtime.getLuaState();
				// Pushes the function stored under ref, then the event table as its one argument;
				// any results are dropped.
				L.rawGet(LuaState.REGISTRYINDEX, ref);
				pushValue(L, event);
				L.call(1, 0);
			});
		}
	}

	/** Pushes null, a Boolean, Number or String, or a Map as a table with its keys; anything else is nil. */
	public static void pushValue(LuaState L, Object value) {
		if (value instanceof Boolean) L.pushBoolean((Boolean) value);
		else if (value instanceof Number) L.pushNumber(((Number) value).doubleValue());
		else if (value instanceof String) L.pushString((String) value);
		else if (value instanceof Map) {
			L.newTable();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				// Keys and values both recurse, so nested maps become nested tables, and the table
				// sits at -3 once the key and value are pushed. Integer keys push as numbers, so
				// {1: "a", 2: "b"} becomes a Lua array. A key that pushes as nil makes rawSet
				// raise a Lua error.
				pushValue(L, entry.getKey());
				pushValue(L, entry.getValue());
				L.rawSet(-3);
			}
		}
		else L.pushNil();
	}
}
