/*
 * Keeps one autosave blob in the app's private file "slam_autosave", and downloads a remote XML
 * file that replaces the local copy only when its embedded version number is higher than a given
 * one. The constructor stores the activity whose private file storage every helper uses.
 * LinkWithNDK hands this instance to native code through initializeNDK. The helpers share no other
 * state, and each opens and closes its own streams, so they can be called in any order.
 */
package com.dortalix.androidruntime;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.Arrays;

public class AutoSave
{
	/**
	 * Source of openFileInput and openFileOutput for every helper; set once in the constructor.
	 */
	private SlamActivity mActivity;

	public void LinkWithNDK()
	{
		initializeNDK(this);
	}
	
	public AutoSave(SlamActivity app)
	{
	    mActivity = app;
	}

	/********************************************************************************************************************************
	 * JNI CODE STARTS HERE
	 ********************************************************************************************************************************/

	private native void initializeNDK(AutoSave ste);
	
	/********************************************************************************************************************************
	 * UTILITY METHODS
	 ********************************************************************************************************************************/

	private int does_file_exist()
	{
		// Stays 0 when the file can't be opened, so 0 means either no autosave or an empty one;
		// otherwise it becomes the file size in bytes, cast to int.
		int autosize = 0;
		
		try 
		{
			FileInputStream fileIn=mActivity.openFileInput("slam_autosave");

			FileChannel chan = fileIn.getChannel();
			
			long size = chan.size();
			fileIn.close();
			autosize = (int) size;
		} 
		catch (IOException e) {}
				
		return autosize;
	}
	
	/**
	 * Sizes the array from the file channel and returns null when the file can't be opened.
	 */
	private byte[] load_data(int length)
	{
		byte[] game_data = null;

		try 
		{
			FileInputStream fileIn=mActivity.openFileInput("slam_autosave");

			long size = fileIn.getChannel().size();
			game_data = new byte[(int) size];

			fileIn.read(game_data);
			
			fileIn.close();
		} catch (IOException e) { }
				
		return game_data;
	}

	/**
	 * Overwrites the autosave in MODE_PRIVATE; true only when the write completes without an
	 * IOException.
	 */
	private boolean save_data(byte game_data[])
	{
		boolean bIsSuccessful = false;

	    try (FileOutputStream fileOutput = mActivity.openFileOutput("slam_autosave",Context.MODE_PRIVATE))
	    {
			fileOutput.write(game_data);
	        fileOutput.close();
	        
	        bIsSuccessful = true;	//	NO EXCEPTION, SO ASSUME SAVE WENT OK
	    } catch (IOException e) { }

	    return bIsSuccessful;
	}
	
	/**
	 * Fetches strremoteurl + sfilename and reads the version attribute from the first <?slam ...
	 * ?> header. It saves the download as private file sfilename only when that version is greater
	 * than fcheckversion, and returns true only if that newer file was written.
	 */
	private boolean get_remote_xml_if_newer(String sfilename, String strremoteurl, float fcheckversion)
	{
		Log.i("slam.runtime.java","AutoSave: get_remote_xml_if_newer() " + sfilename + " ver " + fcheckversion);

		HttpURLConnection urlConnection = null;
		int contentLength = 0;
		float remotexmlversion = 0.0f;
		boolean bWasRemoteXMLChanged = false;
		BufferedInputStream remotein = null;
		FileOutputStream localXMLFile = null;
		
		try 
		{
			String strfullurl = strremoteurl + sfilename;

			URL url = new URL(strfullurl);

			//	GET DOCUMENT
			urlConnection = (HttpURLConnection) url.openConnection();
			remotein = new BufferedInputStream(urlConnection.getInputStream(),1024*16);
			
			//	DOWNLOAD THE ENTIRE DOCUMENT FROM INTERNET
	        byte[] contents = new byte[256000];
	        int bytesRead = 0;
	        
	        //	DOWNLOAD TO MEMORY BUFFER
	        while((bytesRead = remotein.read(contents, contentLength, 16*1024)) > -1) 
	        {
	        	contentLength += bytesRead;
	        	// Keeps at least 16 KB plus one byte free after each read: at contentLength
	        	// 240000, 240000 + 16384 >= 256000 doubles the buffer to 512000.
	        	if(contentLength + 16*1024 >= contents.length)
	        		contents = Arrays.copyOf(contents, contents.length * 2);	//	GROW THE BUFFER, KEEPING ROOM FOR THE NEXT READ AND THE NULL
	        }
	        // The growth check always leaves a free slot at contentLength for this byte.
	        contents[contentLength] = 0;	//	SET A NULL AT THE END OF THE RAW CHARACTER DATA
	        
	        //	SCAN THE CHARS THAT HAVE BEEN DOWNLOADED LOOKING FOR THE RIGHT PLACE FOR THE VERSION NUMBER 
	        for(int i = 0; i < contentLength; i++)
	        {
		        if(
		        		(contents[i] == '<')&&
		           		(contents[i+1] == '?')&&
		           		(contents[i+2] == 's')&&
		           		(contents[i+3] == 'l')&&
		           		(contents[i+4] == 'a')&&
		           		(contents[i+5] == 'm')
		          )
		        {
		        	// Skips "<?slam" plus one separator; for <?slam version="1.5"?> i lands on the
		        	// 'v'.
		        	i += 7;
		        	
		        	while((i < contentLength)&&(!((contents[i] == '?')&&(contents[i+1] == '>'))))
		        	{
		        		if(
		        				(contents[i] == 'v')&&
		        				(contents[i+1] == 'e')&&
		        				(contents[i+2] == 'r')&&
		        				(contents[i+3] == 's')&&
		        				(contents[i+4] == 'i')&&
		        				(contents[i+5] == 'o')&&
		        				(contents[i+6] == 'n')
		        		  )
		        		{
		        			// Skips "version" plus one character, the '=' in the example above,
		        			// landing on the opening quote.
		        			i += 8;
		        			
		        			int istartquote = -1;	//	DID NOT FIND IT YET
		        			//	PARSE THE VERSION NUMBER
			        		while((i < contentLength)&&(!(contents[i] == '>')))
			        		{
			        			// The first quote records where the number starts and the second
			        			// ends it, so "1.5" becomes 1.5f.
			        			if(contents[i] == '\"')
			        			{
			        				if(istartquote != -1)
			        				{
			        					//	GET THE FLOATING POINT NUMBER
			        					remotexmlversion = Float.valueOf(new String(contents,istartquote,i - istartquote));
			        					
			        					break;
			        				}
			        				else
			        				{
			        					istartquote = i + 1;
			        				}
			        			}
			        			i++;
			        		}

			        		break;
		        		}
		        		i++;
		        	}
		        	
		        	break;
		        }
	        }
	        
	        Log.i("slam.runtime.java","AutoSave: get_remote_xml_if_newer() " + sfilename + " remote ver " + remotexmlversion + " current ver " + fcheckversion);
	        
	        //	CHECK IF THE REMOTE XML FILE IS FOR A LATER RELEASE
	        if(remotexmlversion > fcheckversion)
	        {
	        	bWasRemoteXMLChanged = true;

	        	//	YES: SAVE THE DOWNLOADED FILE LOCALLY
	        	
	        	try 
	        	{ 
	        		localXMLFile = mActivity.openFileOutput(sfilename,Context.MODE_PRIVATE);
	        		localXMLFile.write(contents,0,contentLength);
	        	} 
	        	catch (IOException e) 
	   	    	{
	        		Log.i("slam.runtime.java","AutoSave: get_remote_xml_if_newer() IOException");
	   	    		e.printStackTrace();
	   	    		// A failed local write reports no change.
	   	    		bWasRemoteXMLChanged = false;
	   	    	}
	        }
	        
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		finally 
		{
			// Runs on every path, including an early IOException, so the connection and both
			// streams are released.
			if(remotein != null)
			{
				try {
					remotein.close();
				} catch (IOException e) {e.printStackTrace();}
			}
			
			if(localXMLFile != null)
			{
	        	try { localXMLFile.close(); } catch (IOException e) {e.printStackTrace();}
			}
	        
			if(urlConnection != null)
			{
				urlConnection.disconnect();
			}
		}

		return bWasRemoteXMLChanged;
	}

}
