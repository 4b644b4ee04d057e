/*
 * Stand-in for the Lua engine's runtime: a Lua state with the engine's global Runtime
 * (addEventListener, dispatchEvent) and a require that loads plugin.a.b from the Java class
 * plugin.a.b.LuaLoader, called with the module name at index 1.
 */
package com.ansca.corona;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.io.ByteArrayInputStream;

public class CoronaRuntime {
	private static final String BOOT = "table.insert(package.searchers, ...)\n"
			+ "local listeners = {}\n"
			+ "Runtime = {}\n"
			+ "function Runtime:addEventListener(name, f)\n"
			+ "  listeners[name] = listeners[name] or {}\n"
			+ "  table.insert(listeners[name], f)\n"
			+ "end\n"
			+ "function Runtime:dispatchEvent(event)\n"
			+ "  for _, f in ipairs(listeners[event.name] or {}) do f(event) end\n"
			+ "end\n";
	private final LuaState luaState = new LuaState();

	public CoronaRuntime() {
		luaState.load(new ByteArrayInputStream(BOOT.getBytes()), "=runtime");
		luaState.pushJavaFunction(L -> {
			try {
				L.pushJavaFunction((JavaFunction) Class.forName(L.toString(1) + ".LuaLoader").getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				L.pushString("\n\tno class '" + L.toString(1) + ".LuaLoader'");
			}
			return 1;
		});
		luaState.call(1, 0);
	}

	public LuaState getLuaState() {
		return luaState;
	}
}
