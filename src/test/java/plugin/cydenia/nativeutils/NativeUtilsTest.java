/*
 * Runs the nativeutils plugin from Lua against values the test writes into Settings.Secure and the
 * package manager. Asynchronous answers arrive as Lua events and are waited for with await().
 */
package plugin.cydenia.nativeutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.cydenia.smoothiemakerdeluxe.RunningApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeUtilsTest {
	private static final String GAID = "38400000-8cf0-11bd-b23e-10b96e40000d";
	/**
	 * What getAdvertisingId gives when no id is set or ad tracking is limited.
	 */
	private static final String NO_GAID = "00000000-0000-0000-0000-000000000000";
	private final ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
	private RunningApp app;

	@Before
	public void start() throws Exception {
		app = new RunningApp();
		app.lua("nu = require 'plugin.cydenia.nativeutils'");
	}

	@Test
	public void androidIdIsPlainOrHashed() {
		// Without an argument the plugin returns the ANDROID_ID that RunningApp put into Settings;
		// with true it returns the fixed 32-character uppercase hex string below instead.
		assertEquals(RunningApp.ANDROID_ID, app.lua("return nu.get_android_id()"));
		assertEquals("CF95DC53F383F9A836FD749F3EF439CD", app.lua("return nu.get_android_id(true)"));
	}

	@Test
	public void appSetIdIsAppScopedAndStable() throws Exception {
		// Two requests in a row; both answers must carry the same non-empty id, with scope 1 named
		// SCOPE_APP.
		app.lua("ids = {} for i = 1, 2 do nu.get_appsetid{listener = function(e) ids[#ids + 1] = e end} end");
		app.await("ids[2]");
		assertEquals("native_utils_event 1 SCOPE_APP", app.lua("local e = ids[1] return e.name .. ' ' .. e.scope .. ' ' .. e.scope_name"));
		assertTrue(app.lua("return ids[1].appset_id").length() > 0);
		assertEquals(app.lua("return ids[1].appset_id"), app.lua("return ids[2].appset_id"));
	}

	@Test
	public void randomUuidIsNewEachCall() {
		String uuid = app.lua("return nu.get_random_UUID()");
		// The layout of a version-4 UUID in lower-case hex; a second call must give a different
		// value.
		assertTrue(uuid.matches("[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[0-9a-f]{4}-[0-9a-f]{12}"));
		assertNotEquals(uuid, app.lua("return nu.get_random_UUID()"));
	}

	@Test
	public void advertisingIdComesFromSettingsUnlessLimited() {
		// Before any setting exists the plugin gives NO_GAID. Both keys must be set, with
		// limit_ad_tracking at 0, for the stored id to come back.
		assertEquals(NO_GAID, app.lua("return nu.getAdvertisingId()"));
		Settings.Secure.putString(settings, "advertising_id", GAID);
		Settings.Secure.putInt(settings, "limit_ad_tracking", 0);
		assertEquals(GAID, app.lua("return nu.getAdvertisingId()"));
		Settings.Secure.putInt(settings, "limit_ad_tracking", 1);
		assertEquals(NO_GAID, app.lua("return nu.getAdvertisingId()"));
	}

	@Test
	public void asyncAdvertisingIdReachesRuntimeAndIsStored() throws Exception {
		app.lua("ads = {} Runtime:addEventListener('AdvertisingIdEvent', function(e) ads[#ads + 1] = e end)");
		// The request returns true at once and answers later as an AdvertisingIdEvent on Runtime.
		// With no id in Settings, the event holds an error and nothing is stored.
		assertEquals("true", app.lua("return tostring(nu.requestAdvertisingId_async())"));
		app.await("ads[1]");
		assertEquals("can not retrieve advertising id", app.lua("return ads[1].error"));
		assertNull(app.lua("return nu.getStoredAdvertisingId()"));

		Settings.Secure.putString(settings, "advertising_id", GAID);
		Settings.Secure.putInt(settings, "limit_ad_tracking", 0);
		app.lua("nu.requestAdvertisingId_async()");
		app.await("ads[#ads].gaid");
		assertEquals(GAID, app.lua("return ads[#ads].gaid"));
		assertEquals(GAID, app.lua("return nu.getStoredAdvertisingId()"));
	}

	@Test
	public void packageIsInstalledOnlyWhenKnown() {
		PackageInfo other = new PackageInfo();
		other.packageName = "org.example.other";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
		// Both the app's own package and the added one count as installed; names that are not
		// installed give false.
		assertEquals("true true false false", app.lua("return tostring(nu.isPackageInstalled('com.cydenia.smoothiemakerdeluxe')) .. ' ' .. tostring(nu.isPackageInstalled('org.example.other'))"
				+ " .. ' ' .. tostring(nu.isPackageInstalled('org.example.unknown')) .. ' ' .. tostring(nu.isPackageInstalled(''))"));
	}

	@Test
	public void debugModePrintsTaggedLines() {
		assertEquals("", app.printed("nu.SetDebugMode(false) nu.get_random_UUID()"));
		assertTrue(app.printed("nu.SetDebugMode(true) nu.get_random_UUID()").contains("plugin.nativeutils 1.07: get_random_UUID"));
	}
}
