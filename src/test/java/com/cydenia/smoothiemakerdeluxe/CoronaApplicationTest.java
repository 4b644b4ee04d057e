/*
 * Checks cydeniaLib.getInstalledPackages against Robolectric's package manager. One package is
 * added there before the app starts, and the Lua result must name both that package and the app's
 * own.
 */
package com.cydenia.smoothiemakerdeluxe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoronaApplicationTest {
	@Test
	public void cydeniaLibListsTheInstalledPackages() throws Exception {
		PackageInfo other = new PackageInfo();
		other.packageName = "org.example.other";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
		RunningApp app = new RunningApp();
		// Sorting makes the joined string independent of the order in which the package manager
		// lists packages.
		String packages = app.lua("local names = cydeniaLib.getInstalledPackages() table.sort(names) return table.concat(names, ',')");
		assertEquals("com.cydenia.smoothiemakerdeluxe,org.example.other", packages);
	}
}
