/*
 * Stand-in for JNLua's JavaFunction (the JNLua binding is not served): a Java function that Lua
 * calls. It sees its arguments at stack index 1..n and returns how many values it pushed.
 */
package com.naef.jnlua;

public interface JavaFunction {
	int invoke(LuaState L);
}
