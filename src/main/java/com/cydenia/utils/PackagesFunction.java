/*
 * Registers a Lua function that returns the names of all installed packages as a Lua array, in the
 * package manager's order.
 */
package com.cydenia.utils;

import android.content.pm.PackageInfo;

import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * cydeniaLib.getInstalledPackages(): a Lua array of the installed packages' names.
 */
public class PackagesFunction implements NamedJavaFunction {
	@Override
	public String getName() {
		return "getInstalledPackages";
	}

	@Override
	public int invoke(LuaState L) {
		List<PackageInfo> packages = CoronaEnvironment.getApplicationContext().getPackageManager().getInstalledPackages(0);
		// pushValue turns a List into nil, so the names go into a Map keyed from 1, which Lua
		// reads as a sequence; with no packages the result is an empty table.
		Map<Integer, String> names = new HashMap<>();
		for (int i = 0; i < packages.size(); i++) names.put(i + 1, packages.get(i).packageName);
		lua_utils.pushValue(L, names);
		return 1;
	}
}
