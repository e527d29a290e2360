/*
 * Exercises the launcher, SlamDownloadActivity, through a Download subclass whose assets come from
 * Host.assets. config.xml decides whether the launcher starts LicenseCheckingActivity, starts
 * SlamActivity, or shows a GLSurfaceView whose renderer, GLGetSupportedTextures, probes textures
 * and starts the remote data check. The tests call onSurfaceCreated themselves with a proxy GL10
 * and serve rd.xml and data files from the local HTTP server. They then follow the dialogs and the
 * started game intent. Dialogs and intents appear later from the check's own thread, so waitFor,
 * dialog and click poll the main looper instead of idling once.
 */
package com.dortalix.androidruntime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher: its route, the texture probe, the remote game data and the expansion file. */
public class DownloadTest extends Host
{
	/**
	 * It lacks the PVRTC, ATC and DXT extensions, so the probe names ANDROID_ETC1 for it.
	 */
	private static final String ETC1 = "GL_OES_compressed_ETC1_RGB8_texture";

	private static Object content(SlamDownloadActivity activity)
	{
		// The activity's first content view, which is the GLSurfaceView when a check is needed.
		return ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The GL host's answer to glGetString(GL_EXTENSIONS). */
	private static GL10 gl(String extensions)
	{
		// The dynamic proxy answers only glGetString(GL_EXTENSIONS) and returns null for any other
		// call, so onSurfaceCreated sees exactly the chosen extensions.
		return (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> method.getName().equals("glGetString") && (int)args[0] == GL10.GL_EXTENSIONS ? extensions : null);
	}

	private static String file(String name, int size, int ver, boolean critical)
	{
		return "<file name=\"" + name + "\" size=\"" + size + "\" ver=\"" + ver + "\" critical=\"" + (critical ? "yes" : "no") + "\"/>";
	}

	private static String gamedata(String version, String files)
	{
		// Only ANDROID_ETC1 carries the given files; ANDROID_PVRTC always lists pvr.dat, which an
		// ETC1 device must never fetch.
		return "<gamedata version=\"" + version + "\"><platform name=\"ANDROID_ETC1\">" + files + "</platform>"
			+ "<platform name=\"ANDROID_PVRTC\">" + file("pvr.dat", 2, 1, false) + "</platform></gamedata>";
	}

	/** The launcher with a RemoteData config: the GL host creates the surface, and the check runs. */
	private SlamDownloadActivity check(String extensions) throws Exception
	{
		// Points RemoteData at the local server and rd.xml; serve() reuses a server that the test
		// has already started.
		assets("config.xml", "<config><platform name=\"ANDROID\"><RemoteData active=\"yes\" server=\"" + serve() + "\" file=\"rd.xml\"/></platform></config>");
		// Cleared so that dialog() only sees the dialogs of this launch.
		ShadowAlertDialog.reset();
		SlamDownloadActivity activity = start(Download.class, null);
		((GLSurfaceView.Renderer)field(content(activity), "mRenderer")).onSurfaceCreated(gl(extensions), null);
		return activity;
	}

	private static Intent gameStarted(SlamDownloadActivity activity) throws Exception
	{
		// The game is started from the check's thread, so the looper is polled until an intent is
		// queued.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent game = nextStarted(activity);
		assertEquals(SlamActivity.class.getName(), game.getComponent().getClassName());
		return game;
	}

	/** Answers a dialog, and waits until the thread that showed it has closed it. */
	private static void click(AlertDialog dialog, int button) throws InterruptedException
	{
		dialog.getButton(button).performClick();
		waitFor(() -> !dialog.isShowing());
	}

	@Test
	public void configRoutesTheLaunch() throws Exception
	{
		// With neither RemoteData nor Expansion, the launcher goes straight to license checking
		// and passes platform_downloaded along.
		assets("config.xml", "<config><platform name=\"ANDROID\" active=\"yes\"/></config>");
		Intent next = nextStarted(start(Download.class, null));
		assertEquals(LicenseCheckingActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.hasExtra("platform_downloaded"));

		// RemoteData alone shows the probe surface and starts nothing; the server address is never
		// contacted because no surface is created here.
		assets("config.xml", "<config><platform name=\"ANDROID\"><RemoteData active=\"yes\" server=\"http://127.0.0.1:9/\"/></platform></config>");
		SlamDownloadActivity remote = start(Download.class, null);
		assertTrue(content(remote) instanceof GLSurfaceView);
		assertNull(nextStarted(remote));

		// These assets replace the earlier ones, so only config.xml.png exists, and the launcher
		// still reads it as the config.
		assets("config.xml.png", "<config><platform name=\"ANDROID\"><Expansion active=\"yes\"/></platform></config>");
		assertTrue(content(start(Download.class, null)) instanceof GLSurfaceView);

		// another platform's remote data and expansion are not Android's
		assets("config.xml.png", "<config><platform name=\"IOS\"><RemoteData active=\"yes\" server=\"http://127.0.0.1:9/\"/>"
			+ "<Expansion active=\"yes\"/></platform><platform name=\"ANDROID\"/></config>");
		// Unlike the first case, this ANDROID element has no active attribute, and the launch goes
		// to SlamActivity rather than LicenseCheckingActivity.
		assertEquals(SlamActivity.class.getName(), nextStarted(start(Download.class, null)).getComponent().getClassName());
	}

	@Test
	public void textureProbeNamesThePlatformFromTheExtensions()
	{
		SlamDownloadActivity activity = start(Download.class, null);
		String[][] cases = {
			{ "GL_OES_x GL_IMG_texture_compression_pvrtc", "ANDROID_PVRTC" },
			{ "GL_AMD_compressed_ATC_texture", "ANDROID_ATC" },
			{ "GL_ATI_texture_compression_atitc", "ANDROID_ATC" },
			{ "GL_EXT_texture_compression_s3tc", "ANDROID_DXT" },
			{ "GL_EXT_texture_compression_dxt1", "ANDROID_DXT" },
			{ ETC1, "ANDROID_ETC1" } };
		for(String[] c : cases)
		{
			// A new probe for each case, since one instance checks only once; each assertion's
			// message is the extension string.
			new GLGetSupportedTextures(activity).onSurfaceCreated(gl(c[0]), null);
			assertEquals(c[0], c[1], activity.getPlatformNameToDownload());
		}
	}

	@Test
	public void newGameDataIsAskedForDownloadedAndTheGameStarted() throws Exception
	{
		// The listed sizes are far larger than the served bodies, and the downloads still succeed
		// with them.
		String remote = gamedata("2", file("a.dat", 1048576, 1, false) + file("b.dat", 524288, 1, true));
		served.put("rd.xml", remote.getBytes());
		served.put("a.dat", "AAA".getBytes());
		served.put("b.dat", "BB".getBytes());
		// With external storage mounted, the downloads land in externalFiles() rather than in
		// internal files.
		mountExternalStorage();
		SlamDownloadActivity activity = check(ETC1);
		// a second surface does not probe or check again
		((GLSurfaceView.Renderer)field(content(activity), "mRenderer")).onSurfaceCreated(gl("GL_IMG_texture_compression_pvrtc"), null);
		assertEquals("ANDROID_ETC1", activity.getPlatformNameToDownload());

		// There is no local rd.xml, so the first check asks before downloading anything.
		AlertDialog ask = dialog("Download Game Data!");
		assertTrue(shadowOf(ask).getMessage().toString().contains("additional asset data of "));
		click(ask, DialogInterface.BUTTON_POSITIVE);
		assertEquals("ANDROID_ETC1", gameStarted(activity).getStringExtra("platform_downloaded"));
		assertEquals("AAA", read(new File(externalFiles(), "a.dat")));
		assertEquals("BB", read(new File(externalFiles(), "b.dat")));
		// pvr.dat belongs to ANDROID_PVRTC and is not fetched.
		assertFalse(new File(externalFiles(), "pvr.dat").exists());
		// After the downloads, the remote description is saved as the local rd.xml.
		assertTrue(read(files("rd.xml")).contains("<gamedata version=\"2\">"));
	}

	@Test
	public void sameVersionGoesStraightToTheGame() throws Exception
	{
		// The local rd.xml matches the remote one and a.dat is present, so no question is asked
		// and the only dialog is the progress dialog.
		String data = gamedata("2", file("a.dat", 3, 1, false));
		served.put("rd.xml", data.getBytes());
		write(files("rd.xml"), data);
		write(files("a.dat"), "AAA");
		gameStarted(check(ETC1));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
	}

	@Test
	public void criticalFilesAreUpdatedSilently() throws Exception
	{
		// c.dat is critical and moves from version 1 to 2, so it is fetched without a prompt;
		// n.dat is unchanged and is not served at all.
		served.put("rd.xml", gamedata("2", file("c.dat", 4, 2, true) + file("n.dat", 3, 1, false)).getBytes());
		served.put("c.dat", "new!".getBytes());
		write(files("rd.xml"), gamedata("1", file("c.dat", 3, 1, true) + file("n.dat", 3, 1, false)));
		write(files("c.dat"), "old");
		write(files("n.dat"), "nnn");
		gameStarted(check(ETC1));
		assertEquals("new!", read(files("c.dat")));
		String local = read(files("rd.xml"));
		// The saved description now carries c.dat's new size and version.
		assertTrue(local, local.contains("name=\"c.dat\" size=\"4\" ver=\"2\""));
	}

	@Test
	public void changedNormalFilesAskForTheUpdate() throws Exception
	{
		// A non-critical file with a new version prompts; declining keeps the old content and
		// still starts the game.
		served.put("rd.xml", gamedata("2", file("n.dat", 3, 2, false)).getBytes());
		write(files("rd.xml"), gamedata("1", file("n.dat", 3, 1, false)));
		write(files("n.dat"), "nnn");
		SlamDownloadActivity activity = check(ETC1);
		click(dialog("Game Update Available!"), DialogInterface.BUTTON_NEGATIVE);
		gameStarted(activity);
		assertEquals("nnn", read(files("n.dat")));
	}

	@Test
	public void failedOrEscapingDownloadsAskToRetry() throws Exception
	{
		// A body is served under ../x.dat, so a name that climbs out of the download folder would
		// find data to write.
		served.put("../x.dat", "escaped".getBytes());
		for(String name : new String[] { "missing.dat", "../x.dat" })
		{
			served.put("rd.xml", gamedata("2", file(name, 7, 1, false)).getBytes());
			SlamDownloadActivity activity = check(ETC1);
			click(dialog("Download Game Data!"), DialogInterface.BUTTON_POSITIVE);
			// Both a file the server lacks and a name with ../ end in the retry prompt, whose
			// positive button reads YES, and the game is not started.
			assertEquals("YES", dialog("Download Failed!").getButton(DialogInterface.BUTTON_POSITIVE).getText());
			assertNull(nextStarted(activity));
			// x.dat would appear in the parent of getFilesDir() if the ../ were followed.
			assertFalse(new File(activity.getFilesDir().getParentFile(), "x.dat").exists());
		}
	}

	@Test
	public void serverDownWithNoLocalDataOffersOnlyExit() throws Exception
	{
		// Takes an address and then stops the server, so the check's request to it fails.
		String address = serve();
		server.stop(0);
		server = null;
		served.put("rd.xml", new byte[0]);
		assets("config.xml", "<config><platform name=\"ANDROID\"><RemoteData active=\"yes\" server=\"" + address + "\" file=\"rd.xml\"/></platform></config>");
		SlamDownloadActivity activity = start(Download.class, null);
		((GLSurfaceView.Renderer)field(content(activity), "mRenderer")).onSurfaceCreated(gl(ETC1), null);
		AlertDialog error = dialog("Download Error!");
		// With no local game data to fall back on, the only button is Exit, and pressing it
		// finishes the launcher.
		assertEquals("Exit", error.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		click(error, DialogInterface.BUTTON_POSITIVE);
		waitFor(activity::isFinishing);
		assertNull(nextStarted(activity));
	}

	@Test
	public void expansionFileIsTakenAndItsEntriesRegistered() throws Exception
	{
		// The obb path is built from the package name and version 1, and its entries are stored
		// with no folder prefix.
		File obb = zip(new File(Environment.getExternalStorageDirectory(), "Android/obb/com.dortalix.androidruntime/main.1.com.dortalix.androidruntime.obb"),
			"", "music.ogg", "MUSIC", "level.dat", "LEVEL");
		byte[] bytes = Files.readAllBytes(obb.toPath());
		assets("config.xml", "<config><platform name=\"ANDROID\"><Expansion active=\"yes\"/></platform></config>");
		// With the expansion file present, the launcher goes straight to SlamActivity.
		Intent next = nextStarted(start(Download.class, null));
		assertEquals(SlamActivity.class.getName(), next.getComponent().getClassName());

		EngineLog engine = new EngineLog();
		Game game = start(Game.class, next);
		// The lines up to AppSetScreenSize carry the obb path and one AppAddExpansionFile per
		// entry, with the entry's data offset in the obb and its length of 5.
		List<String> lines = engine.linesUntil("AppSetScreenSize(");
		assertTrue(lines.get(0).endsWith(", " + obb.getPath() + ")"));
		assertTrue(lines.contains("AppAddExpansionFile(music.ogg, " + offsetOf(bytes, "MUSIC") + ", 5)"));
		assertTrue(lines.contains("AppAddExpansionFile(level.dat, " + offsetOf(bytes, "LEVEL") + ", 5)"));
		// Audio opens music.ogg from inside the obb at that offset.
		assertEquals("MUSIC", content(game.mAudio.getFileDescriptor("music.ogg"), 5));
	}
}
