package com.cydenia.smoothiemakerdeluxe;

import androidx.multidex.MultiDexApplication;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.cydenia.utils.PackagesFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers a runtime listener so that each Lua state Corona loads gets the Java functions added
 * as soon as it loads.
 */
public class CoronaApplication extends MultiDexApplication
{
	private static final String TAG = "CAP";
	boolean debug_mode = false;

	private void print_debug(String info){
		// Stays silent unless debug_mode is switched on in code, because nothing here changes it
		// at run time.
		if (debug_mode)
			System.out.println(TAG + ": " + info);
	}

	public void onCreate()
	{
		print_debug("CoronaApplication onCreate");
		super.onCreate();
		// This is registered once per process, so every runtime loaded later reports to this
		// handler.
		CoronaEnvironment.addRuntimeListener(new CoronaRuntimeEventHandler());
	}

	private class CoronaRuntimeEventHandler implements CoronaRuntimeListener
	{
		public void onLoaded(CoronaRuntime runtime)
		{
			print_debug("CoronaApplication onLoaded");
			// Get the Lua state from the Corona runtime.
			LuaState luaState = runtime.getLuaState();
			// Create a list of function that you want to register and add each one to the list.
			List<NamedJavaFunction> luaFunctions = new ArrayList<NamedJavaFunction>();
			// Lua scripts reach each function in this list under the cydeniaLib module name.
			luaFunctions.add(new PackagesFunction());
			// Register our Java function(s) by passing the function list to the register methods
			luaState.register("cydeniaLib", luaFunctions.toArray(new NamedJavaFunction[luaFunctions.size()]));
			// After completing the registration of our Java function(s) remember to pop them from the Lua stack.
			luaState.pop(1);
		}
		public void onStarted(CoronaRuntime runtime)
		{
			print_debug("CoronaApplication onStarted");
		}
		public void onSuspended(CoronaRuntime runtime)
		{
			print_debug("CoronaApplication onSuspended");
		}
		public void onResumed(CoronaRuntime runtime)
		{
			print_debug("CoronaApplication onResumed");
		}
		public void onExiting(CoronaRuntime runtime)
		{
			print_debug("CoronaApplication onExiting");
		}
	}
}
