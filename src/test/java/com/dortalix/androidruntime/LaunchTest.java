/*
 * Boots the app the way the launcher does and follows the hand-off into the game. It resolves the
 * package's launch intent and builds whatever activity the manifest names. It checks that this
 * activity starts SlamActivity with a platform_downloaded extra and finishes itself. It then
 * builds SlamActivity from that same intent and reads the engine's log up to the first
 * AppSetScreenSize( call. That prefix must open with AppInitialize and include every helper's
 * initializeNDK.
 */
package com.dortalix.androidruntime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;


import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the manifest's launcher activity, with the app's own assets, then the activity it starts. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	@Test
	public void launcherStartsTheGameAndTheEngineIsSetUp() throws Exception
	{
		EngineLog engine = new EngineLog();
		android.content.Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class comes from the manifest's launch intent rather than being named here, so the
		// instanceof check below tests what the manifest actually declares as launcher.
		Activity launcher = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		assertTrue(launcher instanceof SlamDownloadActivity);

		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(SlamActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.hasExtra("platform_downloaded"));
		assertTrue(launcher.isFinishing());

		System.out.println(launcher.getLocalClassName() + " started " + next.getComponent().getShortClassName() + " with platform_downloaded=" + next.getStringExtra("platform_downloaded"));
		// Built from the intent the launcher produced, so SlamActivity receives exactly the
		// platform_downloaded value printed above.
		Robolectric.buildActivity(SlamActivity.class, next).setup();
		System.out.println("SlamActivity.onCreate reached its end");
		// Only lines before the first AppSetScreenSize( call count, so each helper listed below
		// must have initialised before the screen size is set.
		List<String> lines = engine.linesUntil("AppSetScreenSize(");
		assertTrue(lines.get(0).startsWith("AppInitialize(" ));
		for(String helper : new String[] { "MyTapjoy", "Keyboard", "AutoSave", "MyBusyIndicator", "Audio", "Store", "MyFlurry", "MyOpenFeint" })
			assertTrue(helper, lines.contains(helper + ".initializeNDK()"));
	}
}
