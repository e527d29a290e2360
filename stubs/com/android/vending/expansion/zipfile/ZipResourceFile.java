/*
 * Stand-in for the APK expansion zip library's ZipResourceFile: lists the entries of a real zip
 * (parsed by commons-compress) and maps a stored entry's bytes as an AssetFileDescriptor.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class ZipResourceFile
{
	public static final class ZipEntryRO
	{
		public final String mFileName;
		public final long mOffset;
		public final long mLength;
		public final boolean mStored;

		ZipEntryRO(String fileName, long offset, long length, boolean stored)
		{
			mFileName = fileName;
			mOffset = offset;
			mLength = length;
			mStored = stored;
		}
	}

	private final File mZipFile;
	private final ArrayList<ZipEntryRO> mEntries = new ArrayList<ZipEntryRO>();
	private final HashMap<String, ZipEntryRO> mByName = new HashMap<String, ZipEntryRO>();

	public ZipResourceFile(String zipFileName) throws IOException
	{
		mZipFile = new File(zipFileName);
		try (ZipFile zip = ZipFile.builder().setFile(mZipFile).get())
		{
			for(ZipArchiveEntry e : Collections.list(zip.getEntriesInPhysicalOrder()))
			{
				if(e.isDirectory())
					continue;
				ZipEntryRO entry = new ZipEntryRO(e.getName(), e.getDataOffset(), e.getCompressedSize(), e.getMethod() == ZipArchiveEntry.STORED);
				mEntries.add(entry);
				mByName.put(entry.mFileName, entry);
			}
		}
	}

	public ZipEntryRO[] getAllEntries()
	{
		return mEntries.toArray(new ZipEntryRO[0]);
	}

	/** The entry's bytes inside the zip file, or null when it is missing or compressed. */
	public AssetFileDescriptor getAssetFileDescriptor(String assetPath)
	{
		ZipEntryRO entry = mByName.get(assetPath);
		if(entry == null || !entry.mStored)
			return null;
		try
		{
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(mZipFile, ParcelFileDescriptor.MODE_READ_ONLY);
			return new AssetFileDescriptor(pfd, entry.mOffset, entry.mLength);
		}
		catch(FileNotFoundException e)
		{
			return null;
		}
	}
}
