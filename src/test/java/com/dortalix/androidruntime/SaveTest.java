/*
 * Calls AutoSave by name, as the engine does, for its single save slot and for downloading remote
 * XML files. The remote XML carries a slam version instruction. get_remote_xml_if_newer writes the
 * file under the app's files directory only when that version is higher than the one passed in,
 * and returns whether it wrote. A fetch that fails returns false and leaves files that are already
 * saved in place.
 */
package com.dortalix.androidruntime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** AutoSave, called as the engine calls it. */
public class SaveTest extends Host
{
	@Test
	public void savedGameIsFoundAndLoaded() throws Exception
	{
		AutoSave save = game(null).mAutoSave;
		// does_file_exist gives the saved data's length, 0 when nothing is saved, and load_data
		// takes that length back to read the bytes.
		assertEquals(0, call(save, "does_file_exist"));
		assertNull(call(save, "load_data", 0));

		byte[] data = { 1, 2, 3, 4, 5 };
		assertEquals(true, call(save, "save_data", (Object)data));
		assertEquals(5, call(save, "does_file_exist"));
		assertArrayEquals(data, (byte[])call(save, "load_data", 5));
	}

	@Test
	public void remoteXmlIsSavedOnlyWhenNewer() throws Exception
	{
		Game game = game(null);
		String xml = "<?xml version=\"1.0\"?>\n<?slam version=\"1.5\"?>\n<levels/>\n";
		served.put("levels.xml", xml.getBytes(StandardCharsets.UTF_8));
		String url = serve();

		// The remote version 1.5 is not higher than 1.5, so nothing is written; against 1.25 it
		// is, and the file appears with the served text.
		assertEquals(false, call(game.mAutoSave, "get_remote_xml_if_newer", "levels.xml", url, 1.5f));
		assertFalse(game.getFileStreamPath("levels.xml").exists());
		assertEquals(true, call(game.mAutoSave, "get_remote_xml_if_newer", "levels.xml", url, 1.25f));
		assertEquals(xml, read(game.getFileStreamPath("levels.xml")));
		// About 300000 bytes of padding checks that a large download is saved whole rather than
		// cut short.
		String big = xml + " ".repeat(300000);
		served.put("big.xml", big.getBytes(StandardCharsets.UTF_8));
		assertEquals(true, call(game.mAutoSave, "get_remote_xml_if_newer", "big.xml", url, 1.25f));
		assertEquals(big, read(game.getFileStreamPath("big.xml")));

		// With the server stopped the fetch fails, and the levels.xml saved earlier must still
		// exist.
		server.stop(0);
		server = null;
		assertEquals(false, call(game.mAutoSave, "get_remote_xml_if_newer", "other.xml", url, 0.0f));
		assertTrue(game.getFileStreamPath("levels.xml").exists());
	}
}
