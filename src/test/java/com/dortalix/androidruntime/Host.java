/*
 * Base for all the Robolectric tests. It builds asset zips at run time and points activity
 * subclasses at them, and it runs a local HTTP server over a name-to-bytes map. Its reflection
 * helpers call private methods and read private fields as native code would. The static sAssets
 * and sResources are read by the subclasses' overrides and reset before every test, along with the
 * billing answers, and the server is stopped after each test. The file helpers resolve internal
 * files, the external download folder, and the data offsets the engine is told.
 */
package com.dortalix.androidruntime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;

import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.dortalix.googleinapp.BillingService;
import com.dortalix.googleinapp.Consts;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host that the tests play: assets made at run time, the activities that read them, a local
 * HTTP server, and the engine's calls into the Java side (private ones through reflection, as JNI).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host
{
	/**
	 * Null means the activity's own assets; assets() sets it and every activity subclass here
	 * reads it.
	 */
	static AssetManager sAssets = null;
	static Resources sResources = null;
	/**
	 * Read on every request, so entries added after the server starts are still served.
	 */
	final Map<String, byte[]> served = new HashMap<String, byte[]>();
	HttpServer server = null;

	/**
	 * These subclasses only swap assets, and for Game also resources; the tests start them instead
	 * of the activities they extend.
	 */
	public static class Download extends SlamDownloadActivity
	{
		@Override
		public AssetManager getAssets()
		{
			return sAssets != null ? sAssets : super.getAssets();
		}
	}

	public static class License extends LicenseCheckingActivity
	{
		@Override
		public AssetManager getAssets()
		{
			return sAssets != null ? sAssets : super.getAssets();
		}
	}

	public static class Game extends SlamActivity
	{
		@Override
		public AssetManager getAssets()
		{
			return sAssets != null ? sAssets : super.getAssets();
		}

		@Override
		public Resources getResources()
		{
			return sResources != null ? sResources : super.getResources();
		}
	}

	@Before
	public void resetHost()
	{
		sAssets = null;
		sResources = null;
		// Every test starts from the same Google and Amazon billing answers.
		BillingService.setAnswers(false, Consts.ResponseCode.RESULT_OK, Consts.PurchaseState.PURCHASED);
		PurchasingManager.setPurchaseAnswer(PurchaseResponse.PurchaseRequestStatus.FAILED);
		ShadowAlertDialog.reset();
	}

	@After
	public void stopServer()
	{
		// stop(0) closes the server without waiting for open exchanges.
		if(server != null)
			server.stop(0);
	}

	/** Makes the app's assets from name, content pairs: a zip of stored entries, as aapt stores them. */
	static byte[] assets(String... namesAndContents) throws Exception
	{
		// Entries go under assets/, the folder AssetManager reads from such a zip.
		File zip = zip(File.createTempFile("assets", ".zip"), "assets/", namesAndContents);
		// The no-argument constructor and addAssetPath are not public API, so they are reached by
		// reflection.
		AssetManager am = AssetManager.class.getDeclaredConstructor().newInstance();
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(am, zip.getPath());
		sAssets = am;
		// Returns the zip's bytes so that tests can find data offsets with offsetOf.
		return Files.readAllBytes(zip.toPath());
	}

	/** A zip of stored entries PREFIX + name with the given contents. */
	static File zip(File zip, String prefix, String... namesAndContents) throws Exception
	{
		zip.getParentFile().mkdirs();
		try(ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			// Arguments come in pairs; an odd count throws ArrayIndexOutOfBoundsException at the
			// last name.
			for(int i = 0; i < namesAndContents.length; i += 2)
			{
				byte[] data = namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8);
				ZipEntry entry = new ZipEntry(prefix + namesAndContents[i]);
				// STORED keeps each file's bytes uncompressed and verbatim in the zip, so they can
				// be opened at an offset; such an entry needs its size and CRC set before
				// putNextEntry.
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(data.length);
				CRC32 crc = new CRC32();
				crc.update(data);
				entry.setCrc(crc.getValue());
				out.putNextEntry(entry);
				out.write(data);
			}
		}
		return zip;
	}

	/** Where `text` starts in `data`: the offset that the engine is told for a stored file. */
	static int offsetOf(byte[] data, String text)
	{
		// ISO-8859-1 maps each byte to one char, so the char index equals the byte offset; the
		// result is -1 when the text is absent, and the first match when it occurs more than once.
		return new String(data, StandardCharsets.ISO_8859_1).indexOf(text);
	}

	/** Serves `served` on 127.0.0.1 and gives the address that the config names. */
	String serve() throws Exception
	{
		// Reuses the running server, so repeated calls in one test give the same address.
		if(server != null)
			return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// Port 0 lets the system choose a free port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			// The leading slash is dropped, so /rd.xml looks up "rd.xml".
			byte[] body = served.get(exchange.getRequestURI().getPath().substring(1));
			// A length of -1 sends no body, which the 404 uses.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if(body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	static <T extends Activity> T start(Class<T> activity, Intent intent)
	{
		// setup() runs create, start, postCreate, resume and visible, so onCreate's effects have
		// happened by the time it returns.
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	/** The game as SlamDownloadActivity starts it, with "platform_downloaded". */
	static Game game(String platformDownloaded)
	{
		// A null platformDownloaded still puts the key, with a null value.
		return start(Game.class, new Intent().putExtra("platform_downloaded", platformDownloaded));
	}

	static Intent nextStarted(Activity activity)
	{
		// getNextStartedActivity removes the intent it returns, so each start is seen once, and it
		// gives null when nothing was started.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Runs the main looper until the condition holds (up to 10 s). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// 500 tries 20 ms apart give the 10 s limit; the looper is idled on each try so that
		// posted work can show dialogs and start activities.
		for(int i = 0; i < 500; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if(condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** Waits for an alert dialog with this title. */
	static AlertDialog dialog(String title) throws InterruptedException
	{
		// The dialog must also have its positive button, so callers act only once its buttons
		// exist.
		waitFor(() -> { Dialog d = ShadowAlertDialog.getLatestDialog(); return d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog)d).getTitle()))
			&& ((AlertDialog)d).getButton(AlertDialog.BUTTON_POSITIVE) != null; });
		return (AlertDialog)ShadowAlertDialog.getLatestDialog();
	}

	/** Calls a method of the Java side as the engine does, whatever its access. */
	static Object call(Object target, String name, Object... args) throws Exception
	{
		// Walks up from the runtime class and invokes the first method with this name and argument
		// count, so overloads with equal counts are not told apart.
		for(Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
			for(Method m : c.getDeclaredMethods())
				if(m.getName().equals(name) && m.getParameterCount() == args.length)
				{
					m.setAccessible(true);
					return m.invoke(target, args);
				}
		throw new NoSuchMethodException(name);
	}

	static Object field(Object target, String name) throws Exception
	{
		return declaredField(target, name).get(target);
	}

	static void setField(Object target, String name, Object value) throws Exception
	{
		declaredField(target, name).set(target, value);
	}

	private static java.lang.reflect.Field declaredField(Object target, String name) throws Exception
	{
		// The walk has no stop condition, so an unknown name ends in a NullPointerException once
		// getSuperclass() returns null past Object.
		for(Class<?> c = target.getClass(); ; c = c.getSuperclass())
			for(java.lang.reflect.Field f : c.getDeclaredFields())
				if(f.getName().equals(name))
				{
					f.setAccessible(true);
					return f;
				}
	}

	/** The first bytes of a file that Audio opened, read where its data starts. */
	static String content(Audio.GFDResult file, int length) throws Exception
	{
		ByteBuffer b = ByteBuffer.allocate(length);
		// Reads at startDataOffset without moving the channel, because the descriptor can point
		// into a larger file such as the asset zip or the obb.
		new FileInputStream(file.fd).getChannel().read(b, file.startDataOffset);
		return new String(b.array(), StandardCharsets.UTF_8);
	}

	/** A file of the app's internal files. */
	static File files(String name)
	{
		return RuntimeEnvironment.getApplication().getFileStreamPath(name);
	}

	/** The folder where downloads go when external storage is mounted. */
	static File externalFiles()
	{
		// The app-specific external folder, created so that tests can write into it.
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/files");
		dir.mkdirs();
		return dir;
	}

	static void mountExternalStorage()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	static File write(File file, String content) throws Exception
	{
		// Parent folders are created first so nested paths can be written, and the file is
		// returned for later cleanup.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
