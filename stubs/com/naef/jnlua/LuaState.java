/*
 * Stand-in for JNLua's LuaState (the JNLua binding is not served): it hands the Lua work to LuaJ
 * and keeps JNLua's stack rules. A Java function sees its arguments at 1..n, negative indexes
 * count from the top, and the values it pushes last are its results.
 */
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.io.InputStream;
import java.util.ArrayList;

public class LuaState {
	public static final int REGISTRYINDEX = -10000;
	private final Globals globals = JsePlatform.standardGlobals();
	private final LuaTable registry = new LuaTable();
	private int nextRef = 1;
	private ArrayList<LuaValue> stack = new ArrayList<>();

	private LuaValue get(int index) {
		if (index == REGISTRYINDEX) return registry;
		int i = index > 0 ? index - 1 : stack.size() + index;
		return i >= 0 && i < stack.size() ? stack.get(i) : LuaValue.NIL;
	}

	private void push(LuaValue value) {
		stack.add(value);
	}

	private LuaValue popValue() {
		return stack.remove(stack.size() - 1);
	}

	private LuaValue wrap(JavaFunction function) {
		return new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				ArrayList<LuaValue> caller = stack;
				stack = new ArrayList<>();
				for (int i = 1; i <= args.narg(); i++) push(args.arg(i));
				try {
					int results = function.invoke(LuaState.this);
					return LuaValue.varargsOf(stack.subList(stack.size() - results, stack.size()).toArray(new LuaValue[0]));
				} finally {
					stack = caller;
				}
			}
		};
	}

	/** Makes a table of the functions, sets it as global name and package.loaded[name], and pushes it. */
	public void register(String name, NamedJavaFunction[] functions) {
		LuaTable table = new LuaTable();
		for (NamedJavaFunction function : functions) table.set(function.getName(), wrap(function));
		globals.set(name, table);
		globals.get("package").get("loaded").set(name, table);
		push(table);
	}

	/** Pushes the compiled chunk as a function. */
	public void load(InputStream chunk, String chunkname) {
		push(globals.load(chunk, chunkname, "t", globals));
	}

	/** Calls the function below the nargs arguments on top, and pushes nresults of its results. */
	public void call(int nargs, int nresults) {
		LuaValue[] args = new LuaValue[nargs];
		for (int i = nargs - 1; i >= 0; i--) args[i] = popValue();
		Varargs results = popValue().invoke(LuaValue.varargsOf(args));
		// JNLua takes a negative nresults (MULTRET) as all results, but this loop then pushes
		// none; a count above what the function returned pads with nil, as Lua does.
		for (int i = 1; i <= nresults; i++) push(results.arg(i));
	}

	public void pop(int count) {
		for (int i = 0; i < count; i++) popValue();
	}

	public String toString(int index) {
		LuaValue value = get(index);
		return value.isstring() ? value.tojstring() : null;
	}

	public boolean checkBoolean(int index) {
		return get(index).checkboolean();
	}

	public boolean checkBoolean(int index, boolean defaultValue) {
		return get(index).optboolean(defaultValue);
	}

	public String checkString(int index, String defaultValue) {
		return get(index).optjstring(defaultValue);
	}

	public boolean isTable(int index) {
		return get(index).istable();
	}

	public boolean isFunction(int index) {
		return get(index).isfunction();
	}

	public int length(int index) {
		return get(index).rawlen();
	}

	public void pushString(String value) {
		push(LuaValue.valueOf(value));
	}

	public void pushBoolean(boolean value) {
		push(LuaValue.valueOf(value));
	}

	public void pushNumber(double value) {
		push(LuaValue.valueOf(value));
	}

	public void pushNil() {
		push(LuaValue.NIL);
	}

	public void pushJavaFunction(JavaFunction function) {
		push(wrap(function));
	}

	public void newTable() {
		push(new LuaTable());
	}

	public void getGlobal(String name) {
		push(globals.get(name));
	}

	public void getField(int index, String key) {
		push(get(index).get(key));
	}

	public void rawGet(int index, int key) {
		push(get(index).rawget(key));
	}

	/** Sets table[key] = value for the key and value on top, and pops both. */
	public void rawSet(int index) {
		LuaValue table = get(index);
		LuaValue value = popValue();
		table.rawset(popValue(), value);
	}

	/** Pops the key on top and pushes the table's next key and value; false at the end. */
	public boolean next(int index) {
		LuaValue table = get(index);
		Varargs next = table.next(popValue());
		if (next.arg1().isnil()) return false;
		push(next.arg1());
		push(next.arg(2));
		return true;
	}

	/** Pops the value on top into the registry and returns its reference. */
	public int ref(int index) {
		// Unlike luaL_ref behind JNLua's ref, which gives REFNIL for a nil value and reuses
		// numbers freed by unref, this stub counts up from 1 on every call, gives nil a reference
		// of its own and never reuses a freed number.
		int ref = nextRef++;
		get(index).rawset(ref, popValue());
		return ref;
	}

	public void unref(int index, int ref) {
		get(index).rawset(ref, LuaValue.NIL);
	}
}
