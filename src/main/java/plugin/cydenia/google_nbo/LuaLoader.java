/*
 * Exposes Google Play Billing operations to Lua by registering one Lua function per operation.
 * Every function funnels into request, which checks that the activity, the Billing client and the
 * application context exist. It then reads the Lua parameter table and calls the matching Billing
 * method, passing an optional callback. invoke must run first, because it obtains the Billing
 * instance; until then every request returns null. onExiting closes the Billing connection, and
 * SetDebugMode switches logging for both this loader and Billing.
 */
package plugin.cydenia.google_nbo;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.cydenia.utils.lua_utils;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;
import java.util.Hashtable;

public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{
	private static final String TAG = "plugin.google_nbo 1.06";
	private int fListener = CoronaLua.REFNIL;
	private Billing billing_client;
    /**
     * Static, so one flag covers every loader instance; only SetDebugMode changes it.
     */
    static boolean debug_mode = false;

    private static void print_debug(String text) {
        if(debug_mode)System.out.println(TAG + ": " + text);
    }

	public LuaLoader() {
		// Registering here makes the runtime deliver lifecycle callbacks to this object, which is
		// how onExiting reaches the Billing client.
		CoronaEnvironment.addRuntimeListener(this);
	}

	@Override
	public int invoke(LuaState L) {
		// Each object's getName is the key under which it appears in the Lua library table.
		NamedJavaFunction[] functions = {
                new init(),
                new get_purchases(),
                new get_purchases_sync(),
                new get_purchases_history(),
                new get_products_data(),
                new is_client_ready(),
                new SetDebugMode()
        };
		String libName = L.toString( 1 );
		// The library name comes from the first Lua argument; register leaves the new table on the
		// stack, which is why invoke returns 1.
		L.register(libName, functions);
		// The client is fetched here rather than in the constructor, so request fails its null
		// check until the library has been loaded from Lua.
		billing_client = Billing.getInstance();
		return 1;
	}

	@Override
	public void onLoaded(CoronaRuntime runtime) {
		print_debug("onLoaded");
	}

	@Override
	public void onStarted(CoronaRuntime runtime) {
		print_debug("onStarted");
	}

	@Override
	public void onSuspended(CoronaRuntime runtime) {
		print_debug("onSuspended");
	}

	@Override
	public void onResumed(CoronaRuntime runtime) {
		print_debug("onResumed");
	}

	@Override
	public void onExiting(CoronaRuntime runtime) {
		print_debug("onExiting");
		// The null check covers a runtime that exits before invoke ever ran.
		if(billing_client != null)
			billing_client.destroy_connection();
		CoronaLua.deleteRef(runtime.getLuaState(), fListener);
		fListener = CoronaLua.REFNIL;
	}

    private static class SetDebugMode implements NamedJavaFunction {
        @Override
        public String getName() {
            return "SetDebugMode";
        }

        @Override
        public int invoke(LuaState L) {
            // checkBoolean raises a Lua error unless argument 1 is a boolean; copying the flag
            // into Billing keeps both classes logging together.
            debug_mode = L.checkBoolean(1);
            Billing.debug_mode = debug_mode;
            return 0;
        }
    }

	private class is_client_ready implements NamedJavaFunction {
		@Override
		public String getName() {
			return "is_client_ready";
		}

		@Override
		public int invoke(LuaState L) {
			print_debug("is_client_ready");
			// Pushes whatever request returns, which is null if any precondition check fails.
			lua_utils.pushValue(L, request(L, "is_client_ready"));
			return 1;
		}
	}

	private class get_products_data implements NamedJavaFunction {
		@Override
		public String getName() {
			return "get_products_data";
		}

		@Override
		public int invoke(LuaState L) {
			print_debug("get_products_data");
			// The result arrives later through the listener in the parameter table, so nothing is
			// returned to Lua.
			request(L, "get_products_data");
			return 0;
		}
	}

	private class get_purchases_history implements NamedJavaFunction {
		@Override
		public String getName() {
			return "get_purchases_history";
		}

		@Override
		public int invoke(LuaState L) {
			print_debug("get_purchases_history");
			request(L, "get_purchases_history");
			return 0;
		}
	}

	private class get_purchases_sync implements NamedJavaFunction {
		@Override
		public String getName() {
			return "get_purchases_sync";
		}

		@Override
		public int invoke(LuaState L) {
			print_debug("get_purchases_sync");
			lua_utils.pushValue(L, request(L, "get_purchases_sync"));
			return 1;
		}
	}

	private class get_purchases implements NamedJavaFunction {
		@Override
		public String getName() {
			return "get_purchases";
		}

		@Override
		public int invoke(LuaState L) {
			print_debug("get_purchases");
			request(L, "get_purchases");
			return 0;
		}
	}

	private class init implements NamedJavaFunction {
		@Override
		public String getName() {
			return "init";
		}

		@Override
		public int invoke(LuaState L) {
			print_debug("init");
			request(L, "init");
			return 0;
		}
	}

	/**
	 * Only is_client_ready and get_purchases_sync produce a return value; the other actions return
	 * null and report through the event callback.
	 */
	private Object request(LuaState L, String action) {
		print_debug("request: " + action);
		CoronaActivity context = CoronaEnvironment.getCoronaActivity();
		if(context == null) {
			print_debug("no activity");
			return null;
		}
		if(action == null) {
			print_debug("no action");
			return null;
		}
		if(billing_client == null) {
			print_debug("no billing_client");
			return null;
		}
		if(context.getApplicationContext() == null) {
			print_debug("no context");
			return null;
		}

		// Argument 1 is read as a table of named parameters.
		lua_utils.lua_params params = new lua_utils.lua_params(L, 1);
		if(debug_mode)params.print_params();

		// The listener is optional; without it event stays null and is passed to Billing as null.
		Integer listener = params.get_function_ref("listener");
		lua_utils.lua_listener event = null;
		if(listener != null)
			event = new lua_utils.lua_listener(listener, "billing_event");

		switch (action) {
			case "init":
				billing_client.init(context, event);
				break;
			case "get_products_data":
				String kind = params.get_string("kind");
				ArrayList<String> product_ids = params.get_list("product_ids");
				billing_client.get_products_data(kind, product_ids, event);
				break;
			case "get_purchases_history":
				kind = params.get_string("kind");
				billing_client.get_purchases_history(kind, event);
				break;
			case "get_purchases":
				kind = params.get_string("kind");
				billing_client.get_purchases(kind, event);
				break;
			case "is_client_ready":
				return billing_client.check_client();
			// Braces scope the table to this case; it reports failure to Lua without calling
			// Billing.
			case "get_purchases_sync": {
				kind = params.get_string("kind");
				Hashtable<String, Object> hashtable = new Hashtable<>();
				hashtable.put("kind", kind);
				hashtable.put("success", false);
				hashtable.put("info", "get_purchases_sync is not supported anymore");
				return hashtable;
			}
			default:
				// An unknown action falls through to the final null return.
				print_debug("bad request action: " + action);
		}
		return null;
	}

}
