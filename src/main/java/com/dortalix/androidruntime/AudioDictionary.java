/*
 * Manages one set of sounds. Short effects are loaded into a SoundPool created on first use and
 * played by sound ID. Streams are only recorded as file ranges and handed to Audio when played.
 * Stream IDs are 1-based positions in mRegisteredStreams, and the handles from play_stream go
 * straight to Audio's stream methods. shutdown releases the pool and forgets all registered
 * streams.
 */
package com.dortalix.androidruntime;

import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;
import java.util.Vector;

public class AudioDictionary
{
	private SoundPool mSoundPool = null;
	private AssetManager mAssetManager = null;	
	private Audio mAudio = null;
	/**
	 * Registered streams in load order. A stream's ID is its index plus one.
	 */
	private Vector<AudioStream> mRegisteredStreams = new Vector<AudioStream>();

	public AudioDictionary(AssetManager assetManager, Audio audio)
	{
		mAssetManager = assetManager;
		mAudio = audio;
	}
	
	/**
	 * Returns the SoundPool sound ID, or -1 when getFileDescriptor finds no file. The requested
	 * range is offset by the descriptor's own start, and whichever handle was opened is closed
	 * after load.
	 */
	private int load_audio_data_sfx(String filename, long dataOffset, long dataLength)
	{
		Log.i("slam.runtime.java", "Audio: load_audio_data_sfx() " + filename + " dataOffset= " + String.valueOf(dataOffset) + " dataLength= " + String.valueOf(dataLength));
		
		int soundID = -1;
		
		Audio.GFDResult awRes = mAudio.getFileDescriptor(filename);
		if(awRes == null)
		{
			Log.i("slam.runtime.java", "Audio: load_audio_data_sfx() - file name found " + filename);
			return -1;
		}
		
		if(mSoundPool == null)
		{
			// Created on the first load, with at most 6 sounds playing at once on the music
			// stream. Later loads reuse it.
			mSoundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
		}
		
		soundID = mSoundPool.load(awRes.fd, awRes.startDataOffset + dataOffset, dataLength, 1);// priority 1
		
		//the sound is loaded, so the opened file can be closed
		if(awRes.fileIS != null)
		{
			try
			{
				Log.i("slam.runtime.java", "TESTAUDIO close fileIS " + awRes.filename);
				awRes.fileIS.close();
				awRes.fileIS = null;
			}
			catch(IOException e)
			{
				Log.i("slam.runtime.java", "TESTAUDIO ERROR close fileIS " + awRes.filename);
				e.printStackTrace();
			}
		}
			 
		if(awRes.assFD != null)
		{
			try
			{
				Log.i("slam.runtime.java", "TESTAUDIO close assFD " + awRes.filename);
				awRes.assFD.close();
				awRes.assFD = null;
			}
			catch (IOException e)
			{
				Log.i("slam.runtime.java", "TESTAUDIO ERROR close assFD " + awRes.filename);
				e.printStackTrace();
			}
		}
		
		Log.i("slam.runtime.java", "Audio: load_audio_data_sfx() - soundID = " + String.valueOf(soundID));
		
		return soundID;
	}
	
	private int load_audio_data_stream(String filename, long dataOffset, long dataLength)
	{
		AudioStream as = new AudioStream(filename, dataOffset, dataLength);
		if(as == null)
		{
			return -1;
		}
		else
		{
			// The ID is the list size after adding. For example, the third stream registered gets
			// ID 3, which play_stream maps back to index 2.
			if(mRegisteredStreams.add(as))
			{
				int streamID = mRegisteredStreams.size();//for us 0 is an error, so we start from +1
				Log.i("slam.runtime.java", "Audio: load_audio_data_stream() - streamID = " + String.valueOf(streamID));
				return streamID;
			}
			else
				return 0;//for us 0 is an error
		}
	}
	
	private int play_sfx(int soundID, boolean bLoop, float playback_rate, int iVolume)
	{
		Log.i("slam.runtime.java", "Audio: play_sfx - soundID = " + String.valueOf(soundID));
		
		float streamVolume = mAudio.scaleSFXVolume(iVolume);
		
		if(mSoundPool == null)
		{
			Log.i("slam.runtime.java", "Audio: play_sfx - SoundPool is NULL");
			return 0;	// SoundPool.play's answer for a failed play
		}
		
		// Left and right use the same scaled volume, with priority 0. Loop -1 repeats forever and
		// 0 plays once. SoundPool returns 0 when the play fails.
		int soundHandle = mSoundPool.play(soundID, streamVolume, streamVolume, 0, bLoop ? -1 : 0, playback_rate);
		
		Log.i("slam.runtime.java", "Audio: play_sfx - soundHandle is " + String.valueOf(soundHandle));
		
		return soundHandle;
	}
	
	private int play_stream(int streamID, boolean bLoop, float playback_rate, int iVolume)
	{
		// Turns the 1-based ID into an index. An unknown ID returns -1 without calling Audio.
		streamID = streamID - 1;//for us 0 is an error, so we start from +1
		
		int streamHandle = -1;
		
		if(streamID >= 0 && streamID < mRegisteredStreams.size())
		{
			AudioStream as = mRegisteredStreams.get(streamID);
			streamHandle = mAudio.PlayStream(as.mFilename, as.mDataOffset, as.mDataLength, bLoop, iVolume);
		}
		
		return streamHandle;//Slam's 0 means error, streams start from 1
	}
	
	
	
	private void stop_sfx(int soundHandle)
	{
		mSoundPool.stop(soundHandle);
	}
	
	private void stop_stream(int streamHandleFromSlam)
	{			
		mAudio.StopStream(streamHandleFromSlam);
	}
	
	private void set_volume_sfx(int soundHandle, int volume)
	{
		// Divides by 255, so 255 gives 1.0 and 128 gives about 0.502.
		float streamVolume = volume / 255.0f;
		mSoundPool.setVolume(soundHandle, streamVolume, streamVolume);
	}
	
	private void set_volume_stream(int streamHandleFromSlam, int volume)
	{			
		// Uses the same division as set_volume_sfx and passes the 1-based handle on unchanged.
		float streamVolume = volume / 255.0f;
		mAudio.SetStreamVolume(streamHandleFromSlam, streamVolume);
	}
	
	private void pause_sfx(int soundHandle)
	{
		mSoundPool.pause(soundHandle);
	}
	
	/**
	 * Takes a handle returned by play_stream. Audio keeps a stream paused this way paused across
	 * app pause and resume.
	 */
	private void pause_stream(int streamHandleFromSlam)
	{
		mAudio.PauseStream(streamHandleFromSlam, 1.0f);
	}
	
	private void resume_sfx(int soundHandle)
	{
		mSoundPool.resume(soundHandle);
	}
	
	private void resume_stream(int streamHandleFromSlam)
	{
		mAudio.ResumeStream(streamHandleFromSlam, 1.0f);
	}
	
	/**
	 * Passes on the frame time for Audio's end countdown. A stopped stream is released here once
	 * the summed deltas reach Audio's 0.35 s end delay.
	 */
	private boolean is_playing_stream(int streamHandleFromSlam, float deltaTimeSeconds)
	{
		return mAudio.IsStreamPlaying(streamHandleFromSlam, deltaTimeSeconds);
	}
	
	private int get_play_position(int streamHandleFromSlam)
	{
		return mAudio.GetPlayPosition(streamHandleFromSlam);
	}
	
	private int get_length(int streamHandleFromSlam)
	{
		return mAudio.GetLength(streamHandleFromSlam);
	}
	
	private void set_play_position(int streamHandleFromSlam, int gameTimeMilliseconds)
	{
		mAudio.SetPlayPosition(streamHandleFromSlam, gameTimeMilliseconds);
	}
	
	/**
	 * Afterwards, earlier stream IDs no longer resolve, and play_stream returns -1 for them. The
	 * next effect load creates a new SoundPool.
	 */
	public void shutdown()
	{
		if(mSoundPool != null)
		{
			mSoundPool.release();
			mSoundPool = null;
		}
		
		//delete streams
		mRegisteredStreams.removeAllElements();
	}
}
