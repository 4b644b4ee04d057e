/*
 * Exposes device and app identifiers to Lua: the Android ID (optionally as an MD5 hex string), the
 * App Set ID, a random UUID, whether a package is installed, and the advertising ID. The
 * advertising ID can be fetched two ways. getAdvertisingId runs on the calling thread and returns
 * the value directly. requestAdvertisingId_async runs GetGAIDTask in the background and reports
 * through an AdvertisingIdEvent runtime event. Both paths try Google Play Services first, then
 * fall back to the secure settings keys limit_ad_tracking and advertising_id. Successful results
 * are cached in the static GAID, which getStoredAdvertisingId returns.
 */
package plugin.cydenia.nativeutils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.provider.Settings;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.cydenia.utils.BL_Events;
import com.cydenia.utils.lua_utils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.Task;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{
	private static final String TAG = "plugin.nativeutils 1.07";
	private static final String PLUGIN_VERSION = "plugin.cydenia.nativeutils 1.07";
	private int fListener = CoronaLua.REFNIL;
	/**
	 * Null until a lookup succeeds; getAdvertisingId stores only a Play Services result here,
	 * while GetGAIDTask stores a result from either source.
	 */
	private static String GAID = null;
	private static boolean debug_mode = false;

	private static void print_debug(String text) {
		if(debug_mode)System.out.println(TAG + ": " + text);
	}
	
	public LuaLoader() {
		CoronaEnvironment.addRuntimeListener(this);
	}
	
	public int invoke(LuaState L) {
		NamedJavaFunction[] functions = {
				new SetDebugMode(),
				new getAdvertisingId(),
				new requestAdvertisingId_async(),
				new getStoredAdvertisingId(),
				new get_random_UUID(),
				new isPackageInstalled(),
				new get_android_id(),
				new get_appsetid()
    	};
		String libName = L.toString( 1 );
		// register leaves the library table on the stack, so one value is returned.
		L.register(libName, functions);
		return 1;
	}

	@Override
	public void onLoaded(CoronaRuntime runtime) {
		print_debug("onLoaded");
	}

	@Override
	public void onStarted(CoronaRuntime coronaRuntime) {
		print_debug("onStarted");
	}

	@Override
	public void onSuspended(CoronaRuntime coronaRuntime) {
		print_debug("onSuspended");
	}

	@Override
	public void onResumed(CoronaRuntime coronaRuntime) {
		print_debug("onResumed");
	}

	@Override
	public void onExiting(CoronaRuntime runtime) {
		print_debug("onExiting");
		CoronaLua.deleteRef(runtime.getLuaState(), fListener);
		fListener = CoronaLua.REFNIL;
	}

	private class SetDebugMode implements NamedJavaFunction {
		@Override
		public String getName() {
			return "SetDebugMode";
		}

		@Override
		public int invoke(LuaState L) {
			LuaLoader.debug_mode = L.checkBoolean(1);
			return 0;
		}
	}

	/**
	 * Returns the digest as 32 lowercase hex characters, or an empty string when MD5 is
	 * unavailable; the input is encoded with the platform default charset.
	 */
	private String md5(String in) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.reset();
			digest.update(in.getBytes());
			byte[] hash = digest.digest();
			// Twice the digest length is the exact output size.
			StringBuilder sb = new StringBuilder(hash.length << 1);
			for (byte b : hash) {
				// Masking before the shift stops sign extension of negative bytes: for (byte)0xAB,
				// which is -85, 0xAB & 0xf0 is 0xA0, shifted right by 4 gives 10, and forDigit
				// turns that into 'a'.
				sb.append(Character.forDigit((b & 0xf0) >> 4, 16));
				sb.append(Character.forDigit(b & 0x0f, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			print_debug("Can't generate md5 hash");
		}
		return "";
	}

	private class get_android_id implements NamedJavaFunction {
		@Override
		public String getName() {
			return "get_android_id";
		}
		@Override
		public int invoke( LuaState L ) {
			// The optional boolean argument defaults to false, giving the raw ID.
			boolean hash = L.checkBoolean(1, false);
			String deviceId = "";
			CoronaActivity context = CoronaEnvironment.getCoronaActivity();
			if(context == null) {
				print_debug("No activity");
				// Without an activity, Lua receives an empty string instead of an ID.
				L.pushString(deviceId);
				return 1;
			}
			deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// The hashed form is given in uppercase hex.
			if(hash)deviceId = md5(deviceId).toUpperCase();
			print_debug("Device id: " + deviceId);
			L.pushString(deviceId);
			return 1;
		}
	}

	private class get_appsetid implements NamedJavaFunction {
		@Override
		public String getName() {
			return "get_appsetid";
		}
		@Override
		public int invoke( LuaState L ) {
			lua_utils.lua_params params = new lua_utils.lua_params(L, 1);
			Integer lua_listener = params.get_function_ref("listener");
			// The listener is optional; its events are named native_utils_event.
			final lua_utils.lua_listener listener = lua_listener != null ?
					new lua_utils.lua_listener(lua_listener, "native_utils_event") : null;

			Context context = CoronaEnvironment.getApplicationContext();
			AppSetIdClient client = AppSet.getClient(context);
			Task<AppSetIdInfo> task = client.getAppSetIdInfo();
			// Only success is handled, so the Lua listener is called only if the task succeeds;
			// invoke itself returns 0 at once, before any result exists.
			task.addOnSuccessListener(appSetIdInfo -> {
				int scope = appSetIdInfo.getScope();
				String scope_text;
				// Scope values other than the two known constants are reported as SCOPE_UNKNOWN.
				switch (scope) {
					case AppSetIdInfo.SCOPE_APP:
						scope_text = "SCOPE_APP";
						break;
					case AppSetIdInfo.SCOPE_DEVELOPER:
						scope_text = "SCOPE_DEVELOPER";
						break;
					default:
						scope_text = "SCOPE_UNKNOWN";
				}
				String id = appSetIdInfo.getId();
				print_debug("AppSetID scope: " + scope + " (" + scope_text + ")");
				print_debug("AppSetID: " + id);
				if(listener != null) {
					listener.add_event_param("appset_id", id);
					listener.add_event_param("scope", scope);
					listener.add_event_param("scope_name", scope_text);
					listener.dispatch();
				}
			});
			return 0;
		}
	}

	private class get_random_UUID implements NamedJavaFunction {
		@Override
		public String getName() {
			return "get_random_UUID";
		}
		@Override
		public int invoke( LuaState L ) {
			print_debug("get_random_UUID");
			String deviceId = null;
			try {
				deviceId = UUID.randomUUID().toString();
				print_debug("random UUID: " + deviceId);
			}
			catch (Exception ex) {print_debug("Exception: " + ex.getLocalizedMessage());}
			if(deviceId != null) {
				L.pushString(deviceId);
				return 1;
			}
			else return 0;
		}
	}

	private class getStoredAdvertisingId implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getStoredAdvertisingId";
		}
		@Override
		public int invoke( LuaState L ) {
			print_debug("getStoredAdvertisingId");
			// Returns nothing until some earlier lookup has filled the cache.
			if(GAID != null) {
				L.pushString(GAID);
				return 1;
			}
			return 0;
		}
	}

	private class requestAdvertisingId_async implements NamedJavaFunction {
		@Override
		public String getName() {
			return "requestAdvertisingId_async";
		}
		@Override
		public int invoke( LuaState L ) {
			print_debug("requestAdvertisingId_async");
			CoronaActivity context = CoronaEnvironment.getCoronaActivity();
			if(context != null) {
				// The task is created and executed on the UI thread, where AsyncTask.execute is
				// meant to be called.
				context.runOnUiThread(new Runnable() {
					public void run() {
						new GetGAIDTask().execute();
					}
				});
			} else
				print_debug("No activity");
			// Always returns true, even when no activity exists and no task was started; the real
			// outcome comes only through AdvertisingIdEvent.
			L.pushBoolean(true);
			return 1;
		}
	}

	/**
	 * Static, so the task holds no reference to a loader instance; doInBackground runs the lookup
	 * off the main thread.
	 */
	private static class GetGAIDTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... strings) {
			print_debug("GAID request started in background");
			CoronaActivity context = CoronaEnvironment.getCoronaActivity();
			if(context == null) {
				print_debug("No activity");
				return null;
			}
			String adId = null;
			try {
				AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
				// With limit ad tracking on, adId stays null and the settings fallback below is
				// tried.
				if (adInfo.isLimitAdTrackingEnabled()) {
					print_debug("Advertising Id for Google Play DISABLED by USER");
				} else {
					adId = adInfo.getId();
					print_debug("Advertising Id for Google Play: " + adId);
				}
			} catch (IOException e) {
				print_debug("IOException: connection to Google Play Services failed.");
			} catch (IllegalStateException e) {
				print_debug("IllegalStateException: method was called on the main thread.");
			} catch (GooglePlayServicesRepairableException e) {
				print_debug("GooglePlayServicesRepairableException: recoverable error connecting to Google Play Services");
			} catch (GooglePlayServicesNotAvailableException e) {
				print_debug("GooglePlayServicesNotAvailableException: Google Play is not installed on this device.");
			} catch (NullPointerException e) {
				print_debug("NullPointerException: " + e.getLocalizedMessage());
			}
			// When either secure setting is missing or unreadable, the exception is caught and
			// adId stays null.
			if (adId == null) {
				try {
					ContentResolver contentResolver = context.getContentResolver();
					int limitAdTracking = Settings.Secure.getInt(contentResolver, "limit_ad_tracking");
					boolean isLATEnabled = limitAdTracking != 0;
					if (isLATEnabled) {
						print_debug("Advertising Id for Amazon Fire DISABLED by USER");
					} else {
						adId = Settings.Secure.getString(contentResolver, "advertising_id");
						print_debug("Advertising Id for Amazon Fire: " + adId);
					}
				} catch (Exception ex) {
					print_debug("Exception (fire): " + ex.getLocalizedMessage());
				}
			}
			return adId;
		}
		/**
		 * Runs on the main thread after doInBackground finishes; the event carries either an error
		 * key or a gaid key.
		 */
		protected void onPostExecute(String adId) {
			if(adId == null) {
				Map<String, String> data = new HashMap<>();
				data.put("error",  "can not retrieve advertising id");
				BL_Events.sendRuntimeEvent("AdvertisingIdEvent",  data);
			} else {
				GAID = adId;
				Map<String, String> data = new HashMap<>();
				data.put("gaid",  GAID);
				BL_Events.sendRuntimeEvent("AdvertisingIdEvent",  data);
			}
		}
	}

	private class getAdvertisingId implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getAdvertisingId";
		}
		@Override
		public int invoke( LuaState L ) {
			print_debug("getAdvertisingId");
			CoronaActivity context = CoronaEnvironment.getCoronaActivity();
			// Without an activity, a fixed placeholder string of zeros is returned instead of nil.
			if(context == null) { print_debug("No activity"); L.pushString("00000000-0000-0000-0000-000000000000"); return 1; }
			String adId = null;
			try {
				// This call runs on whatever thread called from Lua; if that is the main thread,
				// the IllegalStateException is caught and the settings fallback runs.
				AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
				if (adInfo.isLimitAdTrackingEnabled()) {
					print_debug("Advertising Id for Google Play DISABLED by USER");
				} else {
					adId = adInfo.getId();
					print_debug("Advertising Id for Google Play: " + adId);
					// Only the Play Services value is cached; a value found through the fallback
					// is returned but not stored in GAID.
					GAID = adId;
				}
			} catch (IOException e) {
				print_debug("IOException: connection to Google Play Services failed.");
			} catch (IllegalStateException e) {
				print_debug("IllegalStateException: method was called on the main thread.");
			} catch (GooglePlayServicesRepairableException e) {
				print_debug("GooglePlayServicesRepairableException: recoverable error connecting to Google Play Services");
			} catch (GooglePlayServicesNotAvailableException e) {
				print_debug("GooglePlayServicesNotAvailableException: Google Play is not installed on this device.");
			} catch (NullPointerException e) {
				print_debug("NullPointerException: " + e.getLocalizedMessage());
			}
			if(adId == null)
				try
				{
					ContentResolver contentResolver = context.getContentResolver();
					int limitAdTracking = Settings.Secure.getInt(contentResolver, "limit_ad_tracking");
					boolean isLATEnabled = limitAdTracking != 0;
					if(isLATEnabled)
						print_debug("Advertising Id for Amazon Fire DISABLED by USER");
					else {
						adId = Settings.Secure.getString(contentResolver, "advertising_id");
						print_debug("Advertising Id for Amazon Fire: " + adId);
					}
				}
				catch (Exception ex) {print_debug("Exception (fire): " + ex.getLocalizedMessage());}
			if(adId != null) {
				L.pushString(adId);
			} else {
				// Callers always get a string back, so a failed lookup is indistinguishable from
				// the no-activity case.
				L.pushString("00000000-0000-0000-0000-000000000000");
			}
			return 1;
		}
	}

	private class isPackageInstalled implements NamedJavaFunction {
		@Override
		public String getName() {
			return "isPackageInstalled";
		}
		@Override
		public int invoke(LuaState L) {
			boolean result = false;
			// A missing argument defaults to an empty name, which skips the lookup and returns
			// false.
			String packageName = L.checkString(1, "");
			if(!packageName.equals("")) {
				CoronaActivity context = CoronaEnvironment.getCoronaActivity();
				if(context == null)
					print_debug("No activity");
				else {
					PackageManager pm = context.getPackageManager();
					try {
						// Looking up the package info serves only as an existence check;
						// NameNotFoundException means the package is not installed.
						pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
						result = true;
					} catch (PackageManager.NameNotFoundException e) {
						result = false;
					}
				}
			}
			L.pushBoolean(result);
			return 1;
		}
	}
}
