/*
 * Drives Audio and its sound dictionary through the same methods the engine calls, with a shadowed
 * MediaPlayer that reports every file as one second long. Stream handles are 1-based indexes into
 * Audio's mMediaPlayers array, which player reads by reflection. The main looper must be idled
 * before seeks and stream completion take effect. The tests cover handle allocation and
 * exhaustion, pausing across an app pause, volume, position, end of stream, file lookup order, and
 * the dictionary's effect and stream calls.
 */
package com.dortalix.androidruntime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Streams, their file lookup and the sound dictionary, called as the engine calls them. */
public class AudioTest extends Host
{
	@Before
	public void everyFileLastsOneSecond()
	{
		// MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay, which is why
		// GetLength returns 1000 and idling for two seconds finishes a stream.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	private static MediaPlayer player(Audio audio, int handle) throws Exception
	{
		// Handle 1 maps to element 0, and a null element means that slot holds no player.
		return ((MediaPlayer[])field(audio, "mMediaPlayers"))[handle - 1];
	}

	@Test
	public void streamsPlayPauseSeekAndEnd() throws Exception
	{
		assets("a.ogg", "AAAA");
		Audio audio = game(null).mAudio;
		assertEquals(1, audio.PlayStream("a.ogg", 0, 4, false, 255));
		assertEquals(2, audio.PlayStream("a.ogg", 0, 4, false, 255));
		MediaPlayer first = player(audio, 1);

		// A stream the game paused stays paused across AppPaused and AppResumed, while stream 2,
		// which was playing, plays again after the app resumes.
		audio.PauseStream(1, 1.0f);
		audio.AppPaused();
		audio.AppResumed();
		assertFalse(first.isPlaying());
		assertTrue(player(audio, 2).isPlaying());
		audio.ResumeStream(1, 1.0f);
		assertTrue(first.isPlaying());

		audio.SetStreamVolume(1, 0.5f);
		assertEquals(0.5f, shadowOf(first).getLeftVolume(), 0.0f);
		audio.SetPlayPosition(1, 400);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(400, audio.GetPlayPosition(1));
		assertEquals(1000, audio.GetLength(1));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(first.isPlaying());
		// After the stream has ended, the calls with 0.1 and then 0.2 still report it as playing,
		// the next call with 0.2 reports false, and by then its slot has been cleared.
		assertTrue(audio.IsStreamPlaying(1, 0.1f));
		assertTrue(audio.IsStreamPlaying(1, 0.2f));
		assertFalse(audio.IsStreamPlaying(1, 0.2f));
		assertNull(player(audio, 1));

		// After this loop no slot is free, so the next play returns -1. StopStream(3) then frees
		// one, which shows that the -1 for nowhere.ogg comes from the missing file and not from a
		// full table.
		for(int i = 0; i < 8; i++)
			audio.PlayStream("a.ogg", 0, 4, false, 255);
		assertEquals(-1, audio.PlayStream("a.ogg", 0, 4, false, 255));
		audio.StopStream(3);
		assertEquals(-1, audio.PlayStream("nowhere.ogg", 0, 4, false, 255));
	}

	@Test
	public void filesAreLookedUpInDownloadsAssetsAndSdcard() throws Exception
	{
		// Asking for packed.ogg later finds packed.ogg.png, so the lookup also tries the name with
		// .png added.
		assets("asset.ogg", "asset", "packed.ogg.png", "packed");
		mountExternalStorage();
		Game game = game(null);
		Audio audio = game.mAudio;
		write(new File(externalFiles(), "both.sad"), "external");
		write(game.getFileStreamPath("both.sad"), "internal");
		write(game.getFileStreamPath("local.sad"), "local");
		// With true, both.sad resolves to the external copy even though an internal one exists;
		// with false, local.sad resolves to internal files.
		audio.haveADownloadedAudioFile("both.sad", true);
		audio.haveADownloadedAudioFile("local.sad", false);

		assertEquals("external", content(audio.getFileDescriptor("both.sad"), 8));
		assertEquals("local", content(audio.getFileDescriptor("local.sad"), 5));
		assertEquals("asset", content(audio.getFileDescriptor("asset.ogg"), 5));
		assertEquals("packed", content(audio.getFileDescriptor("packed.ogg"), 6));
		assertNull(audio.getFileDescriptor("nowhere.ogg"));

		// Once SDCARDPATH is set, a file in that folder under /sdcard is found and asset.ogg is no
		// longer found, while a registered download still resolves to its own location.
		game.SDCARDPATH = "slam-test-" + System.nanoTime();
		File card = write(new File(new File("/sdcard", game.SDCARDPATH), "card.ogg"), "card");
		try
		{
			assertEquals("card", content(audio.getFileDescriptor("card.ogg"), 4));
			assertNull(audio.getFileDescriptor("asset.ogg"));
			assertEquals("external", content(audio.getFileDescriptor("both.sad"), 8));
		}
		finally
		{
			// Deleted in finally because this file lives outside the app's storage and would
			// otherwise survive the test.
			card.delete();
			card.getParentFile().delete();
		}
	}

	@Test
	public void dictionaryPlaysEffectsAndRegisteredStreams() throws Exception
	{
		assets("fx.ogg", "fx", "music.ogg", "music");
		Audio audio = game(null).mAudio;
		// create_dictionary and the other snake_case methods are called through Host.call whatever
		// their access, as native code would call them.
		Object dictionary = call(audio, "create_dictionary");

		// The sound id comes from the dictionary's SoundPool, and a missing file yields -1 instead
		// of an exception.
		int sound = (int)call(dictionary, "load_audio_data_sfx", "fx.ogg", 0L, 2L);
		assertEquals(-1, call(dictionary, "load_audio_data_sfx", "nowhere.ogg", 0L, 2L));
		int effect = (int)call(dictionary, "play_sfx", sound, true, 1.0f, 100);
		SoundPool pool = (SoundPool)field(dictionary, "mSoundPool");
		List<?> played = (List<?>)field(shadowOf(pool), "playedSounds");
		assertEquals(1, played.size());
		// Passing true for looping makes the dictionary play with loop -1, SoundPool's value for
		// endless repeat.
		assertEquals(-1, field(played.get(0), "loop"));
		call(dictionary, "set_volume_sfx", effect, 128);
		call(dictionary, "pause_sfx", effect);
		call(dictionary, "resume_sfx", effect);
		call(dictionary, "stop_sfx", effect);

		// Registered streams get ids counting from 1 within the dictionary, separate from the
		// MediaPlayer handles that play_stream returns; id 3 was never registered, hence -1.
		assertEquals(1, call(dictionary, "load_audio_data_stream", "music.ogg", 0L, 5L));
		assertEquals(2, call(dictionary, "load_audio_data_stream", "fx.ogg", 0L, 2L));
		assertEquals(-1, call(dictionary, "play_stream", 3, false, 1.0f, 255));
		int handle = (int)call(dictionary, "play_stream", 1, true, 1.0f, 255);
		MediaPlayer music = player(audio, handle);
		assertTrue(music.isLooping());
		// Volume runs from 0 to 255, so 51 / 255 = 0.2 is the MediaPlayer volume checked below.
		call(dictionary, "set_volume_stream", handle, 51);
		assertEquals(0.2f, shadowOf(music).getLeftVolume(), 0.001f);
		call(dictionary, "pause_stream", handle);
		assertFalse((boolean)call(dictionary, "is_playing_stream", handle, 0.1f));
		call(dictionary, "resume_stream", handle);
		assertTrue(music.isPlaying());
		call(dictionary, "set_play_position", handle, 300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(300, call(dictionary, "get_play_position", handle));
		assertEquals(1000, call(dictionary, "get_length", handle));
		call(dictionary, "stop_stream", handle);
		assertNull(player(audio, handle));

		// After destroy_dictionary the SoundPool is released and set to null, and stream ids
		// restart, so music.ogg registers as 1 again.
		call(audio, "destroy_dictionary", dictionary);
		assertNull(field(dictionary, "mSoundPool"));
		assertEquals(1, call(dictionary, "load_audio_data_stream", "music.ogg", 0L, 5L));
	}
}
