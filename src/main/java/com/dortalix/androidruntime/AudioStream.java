/*
 * Holds one stream entry: the file name, plus the byte offset and length of the stream's data
 * inside that file, all set once by the constructor.
 */
package com.dortalix.androidruntime;

/**
 * A stream registered in an AudioDictionary: the file and the part of it that Audio.PlayStream
 * plays.
 */
public class AudioStream
{
	public String mFilename;
	public long mDataOffset;
	public long mDataLength;
	
	public AudioStream(String filename, long dataOffset, long dataLength)
	{
		mFilename = filename;
		mDataOffset = dataOffset;
		mDataLength = dataLength;
	}
}
