/*
 * Lets a test read what native code printed, by remembering the log file's length at construction
 * and reading only the bytes added after it. The path comes from the ENGINE_LOG environment
 * variable, which must be set before an instance is made. linesUntil polls read until a wanted
 * text appears or the time runs out.
 */
package com.dortalix.androidruntime;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Reads the lines that the engine stand-in printed, from the copy that src/test/engine-log/bin/java keeps. */
final class EngineLog
{
	private final String path = System.getenv("ENGINE_LOG");
	private final long start = new java.io.File(path).length();

	/** The lines printed since this log was made, once the last of them contains `last` (waits up to 5 s). */
	List<String> linesUntil(String last) throws IOException, InterruptedException
	{
		// 100 tries 50 ms apart give the 5 s limit.
		for(int i = 0; i < 100; i++)
		{
			List<String> lines = read();
			for(String line : lines)
				if(line.contains(last))
					return lines;
			Thread.sleep(50);
		}
		throw new AssertionError("the engine never printed " + last + "; it printed " + read());
	}

	List<String> read() throws IOException
	{
		try(RandomAccessFile f = new RandomAccessFile(path, "r"))
		{
			// Only the bytes appended since construction are read, and the int cast limits that
			// span to under 2 GB.
			byte[] b = new byte[(int)(f.length() - start)];
			f.seek(start);
			f.readFully(b);
			// String.split drops trailing empty strings, so a final newline adds no empty line.
			return new ArrayList<String>(Arrays.asList(new String(b, StandardCharsets.UTF_8).split("\n")));
		}
	}
}
