/*
 * Plays long audio through up to eight MediaPlayer slots and finds the files for both these
 * streams and the SoundPool effects of AudioDictionary. PlayStream gives out 1-based stream
 * handles. Callers pass them back to the stop, volume, pause, seek and query methods, which turn
 * each handle into a slot index and ignore out-of-range values. The player, paused-flag and
 * end-delay arrays are indexed by slot and changed under accessMediaPlayer. Files opened by
 * getFileDescriptor are kept per slot in mFileStreams until CloseAssets closes them. AppPaused and
 * AppResumed pause and restart players around the app lifecycle, and streams the game paused
 * itself stay paused.
 */
package com.dortalix.androidruntime;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

public class Audio
{
	
	/**
	 * Result of getFileDescriptor. fd and startDataOffset locate the sound data. On success
	 * exactly one of fileIS or assFD holds the open handle behind fd, and whoever receives the
	 * result must close it.
	 */
	public class GFDResult
	{
		public FileDescriptor fd = null;
		/**
		 * Byte position where the file starts inside fd: 0 for plain files, or the asset's start
		 * inside the file behind an asset descriptor.
		 */
		public long startDataOffset = 0;
		public FileInputStream fileIS = null;
		public AssetFileDescriptor assFD = null;
		public String filename = null;
	}
	
	/**
	 * Number of stream slots, which also sizes every per-slot array below, so valid external
	 * handles run from 1 to 8.
	 */
	private int max_streams = 8; 
	private AssetManager mAssetManager = null;
	private AudioManager mAudioManager = null;
	/**
	 * A slot is free when null. PlayStream fills the first free slot, and StopStream,
	 * IsStreamPlaying and the completion listener free it again.
	 */
	private MediaPlayer[] mMediaPlayers = new MediaPlayer[max_streams];
	//streams paused by the game; they stay paused when the app resumes
	private boolean[] mMediaPlayersPaused = new boolean[max_streams];
	/**
	 * Holds the dictionaries built by create_dictionary, so Shutdown can shut each one down and
	 * then empty the list.
	 */
	private Vector<AudioDictionary> mDictionaries = new Vector<AudioDictionary>();
	private boolean mInitialized = false;
	//whether the app is paused, so streams are paused on app pause and restarted on app resume
	private boolean mPaused = false;
	private Context mContext = null;	
	
	//seconds left before a stopped player is released, -1 while the player has not been seen stopping
	private float[] mMediaPlayersEndDelay = new float[max_streams];
	/**
	 * Releases a finished player and clears its slot under accessMediaPlayer, which makes the slot
	 * available to PlayStream again.
	 */
	private MediaPlayer.OnCompletionListener onCompletion;
	/**
	 * How long IsStreamPlaying keeps reporting a stopped stream as playing before it releases the
	 * player.
	 */
	private final float streamEndDelaySeconds = 0.35f;	
	private SlamActivity mSlamAndroid = null;
	
	/**
	 * Guards mMediaPlayers, mMediaPlayersPaused and mMediaPlayersEndDelay. Every method that takes
	 * it unlocks it again before each of its returns.
	 */
	private final ReentrantLock accessMediaPlayer = new ReentrantLock();	
	
	/**
	 * String hash codes of names registered by haveADownloadedAudioFile. getFileDescriptor checks
	 * the external list before any other location.
	 */
	private ArrayList<Integer> mExternalDownloadedDictionaries = new ArrayList<Integer>();
	private ArrayList<Integer> mLocalDownloadedDictionaries = new ArrayList<Integer>();
	
	/**
	 * Open file handles per slot. PlayStream stores them and CloseAssets closes them.
	 */
	private GFDResult[] mFileStreams = new GFDResult[max_streams];
	
	public Audio(SlamActivity appContext)
	{
		onCompletion = new MediaPlayer.OnCompletionListener()
		{
	        public void onCompletion(MediaPlayer mp)
	        {    	
	        	Log.i("slam.runtime.java audio", "MediaPlayer onCompletion called");
	        	accessMediaPlayer.lock();
	        	
	        	// Matches by reference, so only the slot that holds this exact player is released.
	        	for(int i = 0; i < max_streams; i++)
	    		{
	    			if(mMediaPlayers[i] == mp)
	    			{								
	    				mp.release();
	    				mMediaPlayers[i] = null;
	    				break;
	    			}
	    		}	        	
	        	
	        	accessMediaPlayer.unlock();
	        }
	    };   
	    mSlamAndroid = appContext;
		// A new instance always starts with mInitialized false, so this block runs and sets every
		// slot to free, not paused and with no end countdown.
		if(!mInitialized)
		{
			mAssetManager = appContext.getAssets();
			mAudioManager = (AudioManager)appContext.getSystemService(Context.AUDIO_SERVICE);
						
			// Read only for the log line. scaleSFXVolume reads the volume again on each call, so
			// later changes to the device volume are picked up.
			int streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			
			Log.i("slam.runtime.java", "Audio: Setup() - streamVolume = " + String.valueOf(streamVolume));
			
			for(int i = 0; i < max_streams; i++)
			{
				mMediaPlayers[i] = null;
				mMediaPlayersPaused[i] = false;
				mMediaPlayersEndDelay[i] = -1.0f;
			}
						
			mInitialized = true;
		}
	}
	
	public void LinkWithNDK()
	{
		initializeNDK(this);
	}
	
	/**
	 * Stops every slot, then shuts down and forgets all dictionaries. Slot i is passed as i + 1
	 * because StopStream subtracts one.
	 */
	public void Shutdown()
	{
		//stream handles start from 1
		for(int i = max_streams - 1; i >= 0; i--)
		{
			StopStream(i + 1);
		}
		
		for(int i = 0; i < mDictionaries.size(); i++)
		{
			AudioDictionary ad = mDictionaries.get(i);
			ad.shutdown();
		}
		mDictionaries.removeAllElements();
		
		mInitialized = false;	
	}
	
	/**
	 * The mPaused flag makes repeated calls do nothing. mMediaPlayersPaused is left as it is, so
	 * AppResumed can tell pauses made by the game from this app-wide pause.
	 */
	public void AppPaused()
	{
		if(!mPaused)
		{
			accessMediaPlayer.lock();
			//pause streams
			for(int i = 0; i < max_streams; i++)
			{
				if(mMediaPlayers[i] != null)
				{
					mMediaPlayers[i].pause();
				}
			}
			accessMediaPlayer.unlock();
		
			mPaused = true;
		}
	}
	
	/**
	 * Restarts only the players the game did not pause itself. A stream paused with PauseStream
	 * stays paused until ResumeStream is called.
	 */
	public void AppResumed()
	{
		if(mPaused)
		{
			accessMediaPlayer.lock();
			//resume streams
			for(int i = 0; i < max_streams; i++)
			{
				if(mMediaPlayers[i] != null)
				{
					if(!mMediaPlayersPaused[i])
						mMediaPlayers[i].start();
				}
			}
			accessMediaPlayer.unlock();
						
			mPaused = false;
		}
	}
	
	/**
	 * Multiplies avalue by the current STREAM_MUSIC volume and divides by 2000. For example,
	 * avalue 100 with music volume 5 gives 100 * 5 / 2000 = 0.25. play_sfx uses the result as the
	 * SoundPool volume.
	 */
	public float scaleSFXVolume(int avalue)
	{
		int streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float volume = (avalue * streamVolume) / 2000.0f;
		return volume;
	}
	
	//dictionary functions
	private AudioDictionary create_dictionary()
	{
		Log.i("slam.runtime.java", "Audio: create_dictionary()");
		AudioDictionary dic = new AudioDictionary(mAssetManager, this);
		if(dic != null)
		{
			mDictionaries.add(dic);
		}
		return dic;
	}
	
	private void destroy_dictionary(AudioDictionary dic)
	{
		Log.i("slam.runtime.java", "Audio: delete_dictionary()");
		dic.shutdown();
		mDictionaries.remove(dic);
	}
	
	//dictionary functions, stream
	public int PlayStream(String filename, long dataOffset, long dataLength, boolean bLoop, int iVolume)
	{
		int streamHandleToReturn = -1;
		
		//find a free stream slot
		accessMediaPlayer.lock();
		int streamHandleToUse = -1;
		for(int i = 0; i < max_streams; i++)
		{
			if(mMediaPlayers[i] == null)
			{
				streamHandleToUse = i;
				break;
			}
		}
		accessMediaPlayer.unlock();
		
		if(streamHandleToUse == -1)
		{
			Log.i("slam.runtime.java", "Audio(PlayStream): all streams players are busy, cannot play this stream");
			streamHandleToReturn = -1;
		}
		else
		{
			MediaPlayer mp = new MediaPlayer();
			// The file is opened after the slot search, outside the lock. If the file is missing,
			// the new player is released before returning.
			GFDResult awRes = getFileDescriptor(filename);
			
			if(awRes == null)
			{
				Log.i("slam.runtime.java", "Audio: PlayStream() - File not found " + filename);
				mp.release();
				return -1;
			}
			
			try
			{				
				// The descriptor's own start offset is added to dataOffset. For example, an asset
				// starting at byte 4096 with dataOffset 100 is read from byte 4196.
				mp.setDataSource(awRes.fd, awRes.startDataOffset + dataOffset, dataLength);					

				// prepare is synchronous, so start can follow it directly. Each failure below
				// releases the player and returns -1.
				mp.prepare();
				mp.setLooping(bLoop);		
				mp.start();
				
			}
			catch(IllegalArgumentException e)
			{
				Log.i("slam.runtime.java", "Audio: PlayStream() - exception IllegalArgumentException");
				e.printStackTrace();
				mp.release();
				return -1;
			}
			catch(IllegalStateException e)
			{
				Log.i("slam.runtime.java", "Audio: PlayStream() - exception IllegalStateException");
				e.printStackTrace();
				mp.release();
				return -1;
			}
			catch(IOException e)
			{
				Log.i("slam.runtime.java", "Audio: PlayStream() - exception IOException");
				e.printStackTrace();
				mp.release();
				return -1;
			}	
			finally
			{
				// The descriptor is closed right after setDataSource and prepare, whether or not
				// they succeeded. MediaPlayer does not need it kept open once setDataSource returns.
				mFileStreams[streamHandleToUse] = awRes;
				// The result is stored in the slot first, so CloseAssets can close whichever
				// handle it holds and then clear the slot.
				CloseAssets(streamHandleToUse);
			}
				
			//return this stream's handle
			streamHandleToReturn = streamHandleToUse + 1;
			
			Log.i("slam.runtime.java", "Audio(PlayStream): playing a stream");
			
			// The slot is filled only once the player has started, so until then other methods see
			// it as empty. Resetting the flags clears any pause or end countdown left from the
			// slot's earlier use.
			accessMediaPlayer.lock();
			mMediaPlayers[streamHandleToUse] = mp;
			mMediaPlayersPaused[streamHandleToUse] = false;
			mMediaPlayersEndDelay[streamHandleToUse] = -1.0f;
			accessMediaPlayer.unlock();
		}
		
		return streamHandleToReturn;
	}
		
	//looks the file up in downloaded files, the sd card path, the assets and the expansion file
	public GFDResult getFileDescriptor(String filename)
	{
		GFDResult awRes = new GFDResult();
		awRes.filename = filename;
		
		// Registered names are matched by String.hashCode, because the download lists store hashes
		// rather than names.
		int fileNameHash = filename.hashCode();
		
		for(int i=0;i<mExternalDownloadedDictionaries.size();i++)
		{
			// get returns an Integer, and comparing it with the int hash unboxes it, so the values
			// are compared rather than references.
			if(mExternalDownloadedDictionaries.get(i) == fileNameHash)
			{
				// Builds the app's external files directory from the package name. If the file
				// cannot be opened, the method returns null without trying any other location.
				File externalFilesDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + mSlamAndroid.getPackageName() + "/files");
				File fileExt = new File(externalFilesDir, filename);
				
				
				FileInputStream fileIS = null;
				try
				{
					fileIS = new FileInputStream(fileExt);
					
					awRes.fd = fileIS.getFD();
					awRes.startDataOffset = 0;
					awRes.fileIS = fileIS;
					
					Log.i("slam.runtime.java", "TESTAUDIO open fileIS " + filename);
				}
				catch (IOException e1)
				{	
					Log.i("slam.runtime.java", "Audio: getFileDescriptor() IOException");
					e1.printStackTrace();
					return null;
				}
				
				return awRes;
			}
		}
		
		if(mSlamAndroid.SDCARDPATH == null)
		{
			for(int i=0;i<mLocalDownloadedDictionaries.size();i++)
			{
				if(mLocalDownloadedDictionaries.get(i) == fileNameHash)
				{
					// getFileStreamPath resolves the name inside the app's private files
					// directory.
					File localFile = mSlamAndroid.getFileStreamPath(filename);
					
					
					FileInputStream fileIS = null;
					try
					{
						fileIS = new FileInputStream(localFile);
						
						awRes.fd = fileIS.getFD();
						awRes.startDataOffset = 0;
						awRes.fileIS = fileIS;
						
						Log.i("slam.runtime.java", "TESTAUDIO open fileIS " + filename);
					}
					catch (IOException e1)
					{	
						Log.i("slam.runtime.java", "Audio: getFileDescriptor() IOException");
						e1.printStackTrace();
						return null;
					}
					
					return awRes;
				}
			}
			
			AssetFileDescriptor assFD;									
			try
			{
				// An asset descriptor carries a start offset inside its underlying file, and
				// callers add their own offset to it.
				assFD = mAssetManager.openFd(filename);
				
				awRes.fd = assFD.getFileDescriptor();
				awRes.startDataOffset = assFD.getStartOffset();
				awRes.assFD = assFD;
				Log.i("slam.runtime.java", "TESTAUDIO open assFD " + filename);
			}
			catch (IOException e)
			{
				// If the asset cannot be opened under its own name, the same name with ".png"
				// appended is tried next.
				try
				{
					assFD = mAssetManager.openFd(filename + ".png");
					
					awRes.fd = assFD.getFileDescriptor();
					awRes.startDataOffset = assFD.getStartOffset();
					awRes.assFD = assFD;
					Log.i("slam.runtime.java", "TESTAUDIO open assFD " + filename);
				}
				catch (IOException e2)
				{
					//fall back to the expansion file
					if(mSlamAndroid.mExpansionFile != null)
					{
						// The expansion file is tried last. The lookup fails if there is no
						// expansion file or it returns a null descriptor.
						assFD = mSlamAndroid.mExpansionFile.getAssetFileDescriptor(filename);
						if(assFD != null)
						{
							awRes.fd = assFD.getFileDescriptor();
							awRes.startDataOffset = assFD.getStartOffset();
							awRes.assFD = assFD;
							Log.i("slam.runtime.java", "TESTAUDIO open assFD " + filename);
						}
						else
							return null;
					}
					else
						return null;
				}
			}			
		}
		else
		{
			// With SDCARDPATH set, this is the only location tried after the external download
			// list, so assets and the expansion file are skipped.
			File path = new File("/sdcard", mSlamAndroid.SDCARDPATH);
			File file = new File(path, filename); // get specific file name
			
			FileInputStream fileIS = null;
			try
			{
				fileIS = new FileInputStream(file);
				
				awRes.fd = fileIS.getFD();
				awRes.startDataOffset = 0;
				awRes.fileIS = fileIS;
				
				Log.i("slam.runtime.java", "TESTAUDIO open fileIS " + filename);
			}
			catch (IOException e1)
			{	
				Log.i("slam.runtime.java", "Audio: getFileDescriptor() IOException");
				e1.printStackTrace();
				return null;
			}
		}
		
		return awRes;		
	}
	
	/**
	 * Takes a 0-based slot index, not a handle. Closes whichever handle the slot holds. A failed
	 * close is only logged and the slot is cleared anyway, so a later call on the same slot does
	 * nothing.
	 */
	public void CloseAssets(int streamHandle)
	{
		if(mFileStreams[streamHandle] != null)
		{
			if(mFileStreams[streamHandle].assFD != null)
			{
				try
				{
					Log.i("slam.runtime.java", "TESTAUDIO close assFD " + mFileStreams[streamHandle].filename);
					mFileStreams[streamHandle].assFD.close();
					mFileStreams[streamHandle].assFD = null;
				}
				catch (IOException e1)
				{
					Log.i("slam.runtime.java", "TESTAUDIO ERROR close assFD " + mFileStreams[streamHandle].filename);
					e1.printStackTrace();
				}
			}
			if(mFileStreams[streamHandle].fileIS != null)
			{
				try
				{
					Log.i("slam.runtime.java", "TESTAUDIO close fileIS " + mFileStreams[streamHandle].filename);
					mFileStreams[streamHandle].fileIS.close();
					mFileStreams[streamHandle].fileIS = null;
				}
				catch (IOException e1)
				{
					Log.i("slam.runtime.java", "TESTAUDIO ERROR close fileIS " + mFileStreams[streamHandle].filename);
					e1.printStackTrace();
				}
			}
							
			mFileStreams[streamHandle] = null;
		}
	}
	
	/**
	 * Closes the slot's file handles even when no player is in it, then stops and releases the
	 * player. Handle 0, negative handles and handles above 8 are ignored.
	 */
	public void StopStream(int streamHandleFromSlam)
	{
		int streamHandle = streamHandleFromSlam - 1;//since slam's 0 means error, streams start from 1
		if(streamHandle < 0 || streamHandle >= max_streams)//no streamHandle sent
			return;
		
		accessMediaPlayer.lock();
		CloseAssets(streamHandle);
		if(mMediaPlayers[streamHandle] == null)
		{
			accessMediaPlayer.unlock();
			return;
		}
		
		MediaPlayer mp = mMediaPlayers[streamHandle];
		mp.stop();
		mp.release();			
		mMediaPlayers[streamHandle] = null;
		mMediaPlayersPaused[streamHandle] = false;
		// The slot is now null, so IsStreamPlaying returns before it reads this value, and
		// PlayStream resets it when the slot is reused.
		mMediaPlayersEndDelay[streamHandle] = 0.0f;
		accessMediaPlayer.unlock();
	}
	
	/**
	 * The same streamVolume is set on both channels. set_volume_stream passes its volume divided
	 * by 255.
	 */
	public void SetStreamVolume(int streamHandleFromSlam, float streamVolume)
	{			
		int streamHandle = streamHandleFromSlam - 1;//since slam's 0 means error, streams start from 1
		if(streamHandle < 0 || streamHandle >= max_streams)//no streamHandle sent
			return;
		
		accessMediaPlayer.lock();
		if(mMediaPlayers[streamHandle] == null)
		{
			accessMediaPlayer.unlock();
			return;
		}
		
		MediaPlayer mp = mMediaPlayers[streamHandle];
		
		mp.setVolume(streamVolume, streamVolume);
		
		accessMediaPlayer.unlock();
	}
	
	/**
	 * Marks the slot as paused by the game so AppResumed will not restart it. Calling this again
	 * on a paused stream does nothing.
	 */
	public void PauseStream(int streamHandleFromSlam, float streamVolume)
	{		
		Log.i("slam.runtime.java", "PauseStream");
		int streamHandle = streamHandleFromSlam - 1;//since slam's 0 means error, streams start from 1
		if(streamHandle < 0 || streamHandle >= max_streams)//no streamHandle sent
			return;
		
		accessMediaPlayer.lock();
		if(mMediaPlayers[streamHandle] == null || mMediaPlayersPaused[streamHandle])
		{
			accessMediaPlayer.unlock();
			return;
		}
		
		Log.i("slam.runtime.java", "PauseStream pausing");
		
		mMediaPlayersPaused[streamHandle] = true;
		
		MediaPlayer mp = mMediaPlayers[streamHandle];
		mp.pause();
		
		accessMediaPlayer.unlock();
	}
	
	/**
	 * Acts only on streams paused through PauseStream. Resetting the end delay drops any countdown
	 * started before the pause, so IsStreamPlaying checks the stopped state from the beginning.
	 */
	public void ResumeStream(int streamHandleFromSlam, float streamVolume)
	{
		Log.i("slam.runtime.java", "ResumeStream");
		int streamHandle = streamHandleFromSlam - 1;//since slam's 0 means error, streams start from 1
		if(streamHandle < 0 || streamHandle >= max_streams)//no streamHandle sent
			return;
		
		accessMediaPlayer.lock();
		if(mMediaPlayers[streamHandle] == null || !mMediaPlayersPaused[streamHandle])
		{
			accessMediaPlayer.unlock();
			return;
		}
		
		Log.i("slam.runtime.java", "ResumeStream resuming");
		mMediaPlayersPaused[streamHandle] = false;
		mMediaPlayersEndDelay[streamHandle] = -1.0f;
		
		MediaPlayer mp = mMediaPlayers[streamHandle];
		mp.start();
		
		accessMediaPlayer.unlock();
	}
	
	/**
	 * Each call subtracts deltaTimeSeconds from a running countdown. When the player first reports
	 * that it is not playing, the stream still counts as playing and a 0.35 s countdown starts.
	 * With deltaTimeSeconds 0.1 the countdown goes 0.25, 0.15, 0.05, -0.05, so the fourth call
	 * after that releases the player and returns false.
	 */
	public boolean IsStreamPlaying(int streamHandleFromSlam, float deltaTimeSeconds)
	{
		int streamHandle = streamHandleFromSlam - 1;//since slam's 0 means error, streams start from 1
		if(streamHandle < 0 || streamHandle >= max_streams)//no streamHandle sent
			return false;
		
		accessMediaPlayer.lock();
		if(mMediaPlayers[streamHandle] == null)
		{
			accessMediaPlayer.unlock();
			return false;
		}
		
		MediaPlayer mp = mMediaPlayers[streamHandle];
		
		// A stream paused by the game reports false and its countdown is left unchanged.
		if(mMediaPlayersPaused[streamHandle])
		{
			accessMediaPlayer.unlock();
			return false;
		}
		
		// -1 means no countdown is running. Any larger value is a countdown in progress.
		if(mMediaPlayersEndDelay[streamHandle] > -1.0f)
		{
			mMediaPlayersEndDelay[streamHandle] -= deltaTimeSeconds;
			if(mMediaPlayersEndDelay[streamHandle] <= 0.0f)
			{
				//safe to release
				mMediaPlayersEndDelay[streamHandle] = 0.0f;
				mp.release();
				mMediaPlayers[streamHandle] = null;
				// The player is released before its file handles are closed, and the slot becomes
				// free for PlayStream.
				CloseAssets(streamHandle);
				accessMediaPlayer.unlock();
				return false;
			}
			else
			{
				//wait for delay to finish
				accessMediaPlayer.unlock();
				return true;
			}
		}
		else if (!mp.isPlaying())
		{
			mMediaPlayersEndDelay[streamHandle] = streamEndDelaySeconds;
			accessMediaPlayer.unlock();
			return true;
		}

		accessMediaPlayer.unlock();
		return true;
	}
	
	/**
	 * Returns the MediaPlayer position in milliseconds, or 0 for an invalid handle or an empty
	 * slot.
	 */
	public int GetPlayPosition(int streamHandleFromSlam)
	{
		int streamHandle = streamHandleFromSlam - 1;//since slam's 0 means error, streams start from 1
		if(streamHandle < 0 || streamHandle >= max_streams)//no streamHandle sent
			return 0;
		
		accessMediaPlayer.lock();
		if(mMediaPlayers[streamHandle] == null)
		{
			accessMediaPlayer.unlock();
			return 0;
		}
		
		MediaPlayer mp = mMediaPlayers[streamHandle];
		int pos = mp.getCurrentPosition();
		accessMediaPlayer.unlock();
		return pos;
	}
	
	/**
	 * Seeks to gameTimeMilliseconds. Invalid handles and empty slots are ignored.
	 */
	public void SetPlayPosition(int streamHandleFromSlam, int gameTimeMilliseconds)
	{
		int streamHandle = streamHandleFromSlam - 1;//since slam's 0 means error, streams start from 1
		if(streamHandle < 0 || streamHandle >= max_streams)//no streamHandle sent
			return;
		
		accessMediaPlayer.lock();
		if(mMediaPlayers[streamHandle] == null)
		{
			accessMediaPlayer.unlock();
			return;
		}
		
		MediaPlayer mp = mMediaPlayers[streamHandle];
		mp.seekTo(gameTimeMilliseconds);
		
		accessMediaPlayer.unlock();
	}
	
	/**
	 * Returns the duration in milliseconds as reported by MediaPlayer, or 0 for an invalid handle
	 * or an empty slot.
	 */
	public int GetLength(int streamHandleFromSlam)
	{
		int streamHandle = streamHandleFromSlam - 1;//since slam's 0 means error, streams start from 1
		if(streamHandle < 0 || streamHandle >= max_streams)//no streamHandle sent
			return 0;
		
		accessMediaPlayer.lock();
		if(mMediaPlayers[streamHandle] == null)
		{
			accessMediaPlayer.unlock();
			return 0;
		}
		
		MediaPlayer mp = mMediaPlayers[streamHandle];
		int length = mp.getDuration();
		accessMediaPlayer.unlock();
		return length;
	}

	/**
	 * Records only the name's hash, in the list for the chosen storage. Registering the same name
	 * twice adds a second entry, which does not change the result of getFileDescriptor.
	 */
	public void haveADownloadedAudioFile(String fileName, boolean bInExternalStorage)
	{
		Integer filenameHash = fileName.hashCode();
		if(bInExternalStorage)
		{
			mExternalDownloadedDictionaries.add(filenameHash);
		}
		else
		{
			mLocalDownloadedDictionaries.add(filenameHash);
		}
	}
	
	/**
	 * Registers this instance with the native side.
	 */	
	private native void initializeNDK(Audio audioClass);
}
