/*
 * Starts SlamActivity through Host.game with assets made at run time, a local rd.xml, and files in
 * internal and external storage. It then reads the engine log and private fields to see what
 * onCreate registered. That covers asset offsets, the downloaded files of the chosen platform,
 * helpers linked once, names taken from the ANDROID config, and which billing helper exists. A
 * second test swaps the activity's Resources to supply Tapjoy credentials.
 */
package com.dortalix.androidruntime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** SlamActivity.onCreate as SlamDownloadActivity starts it: what it registers and creates. */
public class GameTest extends Host
{
	@Test
	public void gameRegistersAssetsDownloadsAndHelpers() throws Exception
	{
		// level.dat.png is reported as level.dat at the offset where its bytes start in the asset
		// zip, and the IOS and WP8 sections must leave the result unchanged.
		byte[] zip = assets("config.xml", "<config><platform name=\"IOS\"><IAPService Google=\"yes\"/></platform><platform name=\"ANDROID\">"
			+ "<RemoteData file=\"rd.xml\" sdcard=\"music\"/><IAPService Google=\"no\" Amazon=\"yes\"/></platform>"
			+ "<platform name=\"WP8\"><RemoteData file=\"wp8.xml\" sdcard=\"wp8\"/></platform></config>", "level.dat.png", "LEVEL", "intro.ogg", "INTRO");
		mountExternalStorage();
		// Only ANDROID_ETC1, named by platform_downloaded, counts: gone.dat has no file and is
		// skipped, and other.dat belongs to ANDROID_DXT.
		write(files("rd.xml"), "<gamedata version=\"1\"><platform name=\"ANDROID_ETC1\"><file name=\"ext.sad\" size=\"3\"/>"
			+ "<file name=\"int.dat\" size=\"4\"/><file name=\"gone.dat\" size=\"5\"/></platform>"
			+ "<platform name=\"ANDROID_DXT\"><file name=\"other.dat\" size=\"6\"/></platform></gamedata>");
		write(new File(externalFiles(), "ext.sad"), "EXT");
		write(files("int.dat"), "INT!");
		write(files("other.dat"), "OTHER!");

		EngineLog engine = new EngineLog();
		Game game = game("ANDROID_ETC1");
		List<String> lines = engine.linesUntil("AppSetScreenSize(");
		assertTrue(lines.contains("AppAddDataFile(level.dat, " + offsetOf(zip, "LEVEL") + ", 5)"));
		assertTrue(lines.contains("AppAddDataFile(intro.ogg, " + offsetOf(zip, "INTRO") + ", 5)"));
		// The flag is false for ext.sad, found on external storage, and true for int.dat, found in
		// internal files; ext.sad's name hash also goes into Audio's external list.
		assertTrue(lines.contains("AppLocalDataFile(ext.sad, 3, false)"));
		assertTrue(lines.contains("AppLocalDataFile(int.dat, 4, true)"));
		assertFalse(String.join("\n", lines).contains("gone.dat"));
		assertFalse(String.join("\n", lines).contains("other.dat"));
		assertEquals(Collections.singletonList("ext.sad".hashCode()), field(game.mAudio, "mExternalDownloadedDictionaries"));
		// Each helper's LinkWithNDK registers it exactly once during onCreate.
		for(String helper : new String[] { "MyTapjoy", "Keyboard", "AutoSave", "MyBusyIndicator", "Audio", "Store", "MyFlurry", "MyOpenFeint" })
			assertEquals(helper, 1, Collections.frequency(lines, helper + ".initializeNDK()"));
		assertEquals("rd.xml", field(game, "RDXMLNAME"));
		assertEquals("music", game.SDCARDPATH);
		// Google="no" with Amazon="yes" creates only the Amazon helper.
		assertNotNull(game.mAmazonInApp);
		assertNull(game.mGoogleInApp);

		// With both enabled, Google is created and Amazon is not; with no RemoteData file, the
		// name defaults to Android_RemoteData.xml.
		assets("config.xml", "<config><platform name=\"ANDROID\"><IAPService Google=\"yes\" Amazon=\"yes\"/></platform></config>");
		game = game(null);
		assertNotNull(game.mGoogleInApp);
		assertNull(game.mAmazonInApp);
		assertEquals("Android_RemoteData.xml", field(game, "RDXMLNAME"));
	}

	/** The app's resources with the two Tapjoy strings that a game may define. */
	private static Resources tapjoy(String id, String key)
	{
		Resources base = RuntimeEnvironment.getApplication().getResources();
		// The ids 1 and 2 stand for the two names and return the given strings, while every other
		// lookup goes to the app's own resources.
		return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration())
		{
			@Override
			public int getIdentifier(String name, String type, String pkg)
			{
				return name.equals("tapjoy_id") ? 1 : name.equals("tapjoy_key") ? 2 : base.getIdentifier(name, type, pkg);
			}

			@Override
			public String getString(int resId)
			{
				return resId == 1 ? id : resId == 2 ? key : base.getString(resId);
			}
		};
	}

	@Test
	public void tapjoyConnectsOnlyWithIdAndKeyLongerThanTwo() throws Exception
	{
		// The first launch uses the default resources.
		game(null);
		// A two-character key is too short, so no connection is requested.
		sResources = tapjoy("app", "ab");
		game(null);
		assertTrue(ShadowLog.getLogsForTag("TapjoyConnect").isEmpty());
		// A three-character key is long enough, and the connect call is logged with the id.
		sResources = tapjoy("app", "key");
		game(null);
		assertEquals("requestTapjoyConnect: app", ShadowLog.getLogsForTag("TapjoyConnect").get(0).msg);
	}
}
