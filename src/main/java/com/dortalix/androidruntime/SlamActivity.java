/*
 * Prepares the game's native runtime when the activity is created, before the superclass's own
 * setup runs. It reads a bundled config asset to choose the billing service and the remote data
 * file name. It then gives the native library the install, files, storage, external and expansion
 * paths, and registers root assets, expansion zip entries and downloaded files by byte offset and
 * size. Next it builds the helper objects, links each with the native side and reports the screen
 * diagonal. The SendCommandMessage overloads post string commands to SlamActivityMessageHandler,
 * created on the thread running onCreate, and the lifecycle overrides forward start, stop and
 * destroy to whichever billing object exists.
 */
package com.dortalix.androidruntime;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.nvidia.devtech.NvEventQueueActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SlamActivity extends NvEventQueueActivity
{
	protected static final int SUB_ACTIVITY_REQUEST = 100;
	private Keyboard mKeyboard;
	private String mPackageDirectory = null;		// this is where the main package is installed
	private String mFilesDirectory = null;
	/**
	 * Set from getFileStreamPath("") in onCreate and handed to the native side as its
	 * cacheLocation argument.
	 */
	private String mStorageDirectory = null;
	private String mExternalDirectory = null;
	public SlamActivityMessageHandler mMessageHandler = null; 	// handles all the message processing
	public AutoSave mAutoSave = null;
	public Audio mAudio = null;
	public MyBusyIndicator mBusyIndicator = null;
	public Store mStore = null;
	public GoogleInAppBilling mGoogleInApp = null;
	public AmazonInAppBilling mAmazonInApp = null;
	public MyFlurry mFlurry = null;
	public MyOpenFeint mOpenFeint = null;
	public MyTapjoy mTapjoy = null;
	/**
	 * These defaults stand when the config has no IAPService element; after parsing, the two flags
	 * are never both true.
	 */
	public boolean usingGoogle = true;
	public boolean usingAmazon = false;
	/**
	 * Holds the literal string "null" when no expansion file is found, and that literal is passed
	 * to the native side unchanged.
	 */
	public String mExpansionFilename = null;
	public ZipResourceFile mExpansionFile = null;
	private final String RDXMLNAME_DEFAULT = "Android_RemoteData.xml";
	/**
	 * Resolved by getUsingIAPServicesAndRemoteDataFileName and opened from the app's private files
	 * in onCreate, so it must be set before the downloaded-file scan.
	 */
	private String RDXMLNAME = null;
	/**
	 * Taken from the RemoteData sdcard attribute in the config; not read anywhere in this class.
	 */
	public String SDCARDPATH = null;
	@Override
	protected void onStart()
	{
		super.onStart();
		if(mGoogleInApp != null)
			mGoogleInApp.onStart();
		if(mAmazonInApp != null)
			mAmazonInApp.onStart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		if(mGoogleInApp != null)
			mGoogleInApp.onStop();
		if(mAmazonInApp != null)
			mAmazonInApp.onStop();
	}
	
	@Override
	public void onDestroy()
	{
		// Billing objects are torn down before the superclass destroy runs.
		if(mGoogleInApp != null)
			mGoogleInApp.onDestroy();
		if(mAmazonInApp != null)
			mAmazonInApp.onDestroy();
		super.onDestroy();
	 }
	
	
	/**
	 * Fills RDXMLNAME, SDCARDPATH, usingGoogle and usingAmazon from the bundled config asset, and
	 * must run before onCreate reads those fields. A missing asset or a parse failure leaves the
	 * flags at their current values, and RDXMLNAME then falls back to the default name.
	 */
	public void getUsingIAPServicesAndRemoteDataFileName()
	{
		// initialise using Google in app billing and Amazon in app purchasing
		RDXMLNAME = null;
		AssetManager appAssetManager = getAssets();
		InputStream fis = null;
		try 
		{
			// The ".png"-suffixed name is tried first; "config.xml" is opened only if that fails.
			fis = appAssetManager.open("config.xml.png");
		}
		catch (IOException e)
		{
			fis = null;
			try 
			{
				fis = appAssetManager.open("config.xml");
			}
			catch (IOException e1) {
				fis = null;
			}
		}
		
	    if(fis != null)
	    {
		try (InputStream configStream = fis) {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document localXMLdoc = dBuilder.parse(fis);
			localXMLdoc.getDocumentElement().normalize();
			NodeList configNodes = localXMLdoc.getElementsByTagName("config");
			// Only a document with exactly one config element is used; zero or several leave every
			// field unchanged.
			if(configNodes.getLength() == 1)
			{
				Node nNode = configNodes.item(0);
				if (nNode.getNodeType() == Node.ELEMENT_NODE)
				{
					Element eElement = (Element)nNode;
					NodeList platformNodes = eElement.getElementsByTagName("platform");
					for(int plat=0;plat<platformNodes.getLength();plat++)
					{
						Node pNode = platformNodes.item(plat);
						if(pNode.getNodeType() == Node.ELEMENT_NODE)
						{
							Element pElement = (Element)pNode;
							String platformName = pElement.getAttribute("name");
							// Every platform element named ANDROID, in any case, is processed in
							// document order, so a later match overrides values from an earlier
							// one.
							if(platformName==null || platformName.equalsIgnoreCase("ANDROID"))
							{
								// These searches start from the matched platform, so only its own
								// RemoteData entries count and the last non-empty attribute wins.
								NodeList remoteDataNodes = pElement.getElementsByTagName("RemoteData");
								for(int rd=0;rd<remoteDataNodes.getLength();rd++)
								{
									Node rdNode = remoteDataNodes.item(rd);
									if(rdNode.getNodeType() == Node.ELEMENT_NODE)
									{
										Element rdElement = (Element)rdNode;
										String file = rdElement.getAttribute("file");
										if(file != null && file.length()>0)
											RDXMLNAME = file;
										String sdcard = rdElement.getAttribute("sdcard");
										if(sdcard != null && sdcard.length()>0)
											SDCARDPATH = sdcard;
									
									}								
								}
								NodeList iapServiceNodes = pElement.getElementsByTagName("IAPService");
								// Only the first IAPService element of the platform is read.
								if(iapServiceNodes.getLength()>0)
								{
									Node iapNode = iapServiceNodes.item(0);
									if(iapNode.getNodeType() == Node.ELEMENT_NODE)
									{
										Element iapElement = (Element)iapNode;
										String uGoogle = iapElement.getAttribute("Google");
										// Any value other than "yes", in any case, turns the
										// service off, for example Google="no" with Amazon="yes"
										// selects Amazon only.
										if(uGoogle != null)
										{
											if(uGoogle.equalsIgnoreCase("yes"))
												usingGoogle = true;
											else
												usingGoogle = false;
										}
										String uAmazon = iapElement.getAttribute("Amazon");
										if(uAmazon != null)
										{
											if(uAmazon.equalsIgnoreCase("yes"))
												usingAmazon = true;
											else
												usingAmazon = false;
										}
										// Google wins a tie: with Google="yes" and Amazon="yes"
										// only usingGoogle stays true.
										if(usingGoogle)
											usingAmazon = false;
									}									
								
								}
							}
						}
					}
				}
			}
			fis.close();
		}
		catch (FileNotFoundException e) 
		{} 
		catch (SAXException e) 
		{}
		catch (IOException e)
		{} 
		catch (ParserConfigurationException e) 
		{}
		
		}
		// Reached on every path, including an unreadable config, so RDXMLNAME is never null after
		// this method.
		if(RDXMLNAME == null)
			RDXMLNAME = RDXMLNAME_DEFAULT;				
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.main);
		mMessageHandler = new SlamActivityMessageHandler(this);
	    // Lets the activity show over the lock screen.
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	    
	    // Routes the hardware volume keys to the music stream.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    
		wantsMultitouch = true;
		supportPauseResume = true;
		
		mTapjoy = new MyTapjoy(this);
		String tapjoyId = null;
		String tapjoyKey = null;

		Resources res = getResources();
		
		// getIdentifier returns 0 when no string resource has that name, so a build without these
		// resources still runs.
		int id = res.getIdentifier("tapjoy_id", "string", getPackageName());
		if(id != 0)
		{
			tapjoyId = res.getString(id);
		}
		id = res.getIdentifier("tapjoy_key", "string", getPackageName());
		if(id != 0)
		{
			tapjoyKey = res.getString(id);
		}
		
		// Both the id and the key must be longer than two characters; otherwise mTapjoy stays
		// uninitialised but is still linked at the end of onCreate.
		if(tapjoyId != null && tapjoyId.length()>2)
		{
			if(tapjoyKey != null && tapjoyKey.length()>2)
			{
				mTapjoy.initialize(tapjoyId,tapjoyKey);
			}
		}
		
		// Get package location etc.
		PackageManager packMgmr = this.getPackageManager();
		try 
		{
			// sourceDir is the installed APK path; if the lookup fails it stays null and reaches
			// AppInitialize as null.
			mPackageDirectory = packMgmr.getApplicationInfo(this.getPackageName(), 0).sourceDir;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
		// A trailing separator is appended here but not to mStorageDirectory.
		mFilesDirectory = getApplicationContext().getFilesDir().getAbsolutePath() + File.separator;
		Log.i("slam.runtime.java", "Initialising the file system");
		Log.i("slam.runtime.java", "Package name is " + mPackageDirectory);
		// With an empty name this resolves to the app's private files directory itself.
		File file = this.getFileStreamPath("");
		if(file != null)
			mStorageDirectory = file.getPath();

		File externalDirectory = new File(Environment.getExternalStorageDirectory(), "/Android/data/"+getPackageName()+"/files");
		Log.i("slam.runtime.java", "Storage Directory is " + mStorageDirectory);
		Log.i("slam.runtime.java", "External Directory is " + externalDirectory.getPath());

		mExpansionFilename = "null";
		// 100 is used as the expansion version if the package lookup fails.
		int versionCode = 100;
		try 
		{
			versionCode = packMgmr.getPackageInfo(this.getPackageName(), 0).versionCode;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
		
		// Main and patch versions are both the current versionCode, and only the first returned
		// path is used.
		String[] expansionFiles = APKExpansionSupport.getAPKExpansionFiles(this, versionCode, versionCode);
		if(expansionFiles.length > 0)
			mExpansionFilename = expansionFiles[0];
		
		// Must precede both the remote data scan, which opens RDXMLNAME, and the billing objects
		// chosen from usingGoogle and usingAmazon.
		getUsingIAPServicesAndRemoteDataFileName();
		
		// Native initialisation comes before any AppAdd or AppLocalDataFile call, which register
		// files with it.
		AppInitialize(mPackageDirectory, mFilesDirectory, mStorageDirectory, externalDirectory.getPath(), mExpansionFilename);

		// Initialise virtual file system.
		// Read assets and add to virtual file list
		mAudio = new Audio(this);

		AssetManager appAssetManager = this.getAssets();
		String[] fileList = null;
		try
		{
			 fileList = appAssetManager.list("");
		}
		catch (IOException e)
		{
			Log.i("slam.runtime.java", "ERROR! Failed to list assetManager");
		}
		
		// Each root asset is registered by its offset and length inside the APK; openFd throws for
		// compressed assets, and the empty catches skip those.
		for(int i=0;i<fileList.length;i++)
		{
			// Names containing ".png" lose their last four characters, so "config.xml.png" is
			// registered as "config.xml".
			if(fileList[i].lastIndexOf(".png") != -1)
			{
				int filenameLen = fileList[i].length();
				// A name of exactly four characters, such as ".png", is skipped so the substring
				// length cannot reach zero or below.
				if(filenameLen>4)
				{
					try 
					{
						AssetFileDescriptor assFD = appAssetManager.openFd(fileList[i]);
						if(assFD != null)
						{
							long offset = assFD.getStartOffset();
							long fileSize = assFD.getLength();
							AppAddDataFile(fileList[i].substring(0, filenameLen-4), offset, fileSize);
							assFD.close();
						}
					} 
					catch (IOException e) 
					{
					}
				}
			}
			else
			{
				try 
				{
					AssetFileDescriptor assFD = appAssetManager.openFd(fileList[i]);
					if(assFD != null)
					{
						long offset = assFD.getStartOffset();
						long fileSize = assFD.getLength();
						AppAddDataFile(fileList[i], offset, fileSize);
						assFD.close();
					}
				} 
				catch (IOException e) 
				{
				}
			}
		}
		
		mExpansionFile = null;
		// The sentinel set above still holds when no expansion file was found, and then the zip is
		// not opened.
		if(mExpansionFilename != "null")
		{
			try
			{
				mExpansionFile = new ZipResourceFile(mExpansionFilename);
				// Each entry is registered by its offset and size within the zip file; entries
				// that yield no descriptor are skipped.
				ZipResourceFile.ZipEntryRO[] fileEntries = mExpansionFile.getAllEntries();
				for(int i=0;i<fileEntries.length;i++)
				{
					String fileName = fileEntries[i].mFileName;
					AssetFileDescriptor assFD = mExpansionFile.getAssetFileDescriptor(fileName);
					if(assFD != null)
					{
						long offset = assFD.getStartOffset();
						long fileSize = assFD.getLength();
						AppAddExpansionFile(fileName, offset, fileSize);
						assFD.close();
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// look in the local/remote data xml file to determine what files we downloaded
		Bundle extras = getIntent().getExtras();
		// The launching intent decides which platform's downloaded files to look for; a missing or
		// empty value skips the scan.
		String platformDownloaded = extras.getString("platform_downloaded");
		if(platformDownloaded != null)
		{
			if(platformDownloaded.length()>0)
			{
				// True whether the media is mounted read-write or read-only, since files there
				// only need to be found.
				boolean mExternalStorageAvailable = false;
				String state = Environment.getExternalStorageState();

				if (Environment.MEDIA_MOUNTED.equals(state)) 
				{
				    // We can read and write the media
				    mExternalStorageAvailable = true;
				} 
				else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
				{
				    // We can only read the media
				    mExternalStorageAvailable = true;
				} 

				try (FileInputStream fis = this.openFileInput(RDXMLNAME))
				{
					DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
					Document xmlDoc = dBuilder.parse(fis);
					xmlDoc.getDocumentElement().normalize();
					NodeList gameDataNodes = xmlDoc.getElementsByTagName("gamedata");
					if(gameDataNodes.getLength()==1)
					{
						Node nNode = gameDataNodes.item(0);
						if (nNode.getNodeType() == Node.ELEMENT_NODE)
						{
							Element eElement = (Element)nNode;
							NodeList platformNodes = eElement.getElementsByTagName("platform");
							for(int plat=0;plat<platformNodes.getLength();plat++)
							{
								Node pNode = platformNodes.item(plat);
								if(pNode.getNodeType() == Node.ELEMENT_NODE)
								{
									Element pElement = (Element)pNode;
									String platformName = pElement.getAttribute("name");
									// Matched case-insensitively against the platform_downloaded
									// extra.
									if(platformName.equalsIgnoreCase(platformDownloaded))
									{
										NodeList fileNodes = pElement.getElementsByTagName("file");
										for(int fileIndex=0;fileIndex<fileNodes.getLength();fileIndex++)
										{
											Node fNode = fileNodes.item(fileIndex);
											if(fNode.getNodeType() == Node.ELEMENT_NODE)
											{
												Element fElement = (Element)fNode;
												String fileName = fElement.getAttribute("name");
												String size = fElement.getAttribute("size");
												// tell the native side where each listed file is available locally,
												// on external or internal storage
												
												int loc = getLocalFileLocation(fileName, mExternalStorageAvailable);
												// A location of 1 means external and 0 internal; -1
												// means the file was not found, and then it is not
												// registered.
												if(loc == 1)
												{
													AppLocalDataFile(fileName, Long.valueOf(size), false);		// false indicates that it is on exernal storage
													// For mAudio the flag means external, true here,
													// which is the reverse of AppLocalDataFile's
													// onInternal flag.
													if(fileName.contains(".sad"))
														mAudio.haveADownloadedAudioFile(fileName, true);
												}
												else if(loc == 0)
												{
													AppLocalDataFile(fileName, Long.valueOf(size), true);		// true indicates that it is on internal storage
													if(fileName.contains(".sad"))
														mAudio.haveADownloadedAudioFile(fileName, false);
												}
											}
										}
									}
								
								}								
							}
						}
					}
					fis.close();
				} 
				catch (SAXException e) 
				{} 
				catch (IOException e) 
				{} 
				catch (ParserConfigurationException e) 
				{}
			}
		}

		// Every helper links with the native side after the file registration above; the billing
		// objects are only constructed, never linked here.
		mTapjoy.LinkWithNDK();

		mKeyboard = new Keyboard(this);	
		mKeyboard.LinkWithNDK();
		mAutoSave = new AutoSave(this);
		mAutoSave.LinkWithNDK();
		
		mBusyIndicator = new MyBusyIndicator(this);
		mBusyIndicator.LinkWithNDK();
		if(usingGoogle)
			mGoogleInApp = new GoogleInAppBilling(this);
		if(usingAmazon)
			mAmazonInApp = new AmazonInAppBilling(this);
		mAudio.LinkWithNDK();
		mStore = new Store(this);
		mStore.LinkWithNDK();
		
		mFlurry = new MyFlurry(this);
		mFlurry.LinkWithNDK();
		mOpenFeint = new MyOpenFeint(this);
		mOpenFeint.LinkWithNDK();

		try 
		{
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			float width = dm.widthPixels;
			float height = dm.heightPixels;
			// Width and height are turned into inches and combined by Pythagoras, e.g. 1280x720 at
			// 320 dpi gives 4 and 2.25, so sqrt(16 + 5.0625) ≈ 4.59 inches.
			double x = Math.pow(width/dm.densityDpi, 2);
			double y = Math.pow(height/dm.densityDpi, 2);
			double screenInches = Math.sqrt(x+y);
			AppSetScreenSize((float)screenInches);		
		}
		catch(Exception e)
		{
			// Falls back to a 3.5-inch diagonal if the metrics cannot be read.
			AppSetScreenSize(3.5f);
		}
		
		// The superclass is created only after every native registration and link above.
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Returns 1 if the file exists in the external app files directory, 0 if it exists in internal
	 * private files, and -1 otherwise or on any exception. External storage is checked first, so a
	 * file present in both places counts as external.
	 */
	private int getLocalFileLocation(String fileName, boolean bExternalStorageAvailable)
	{
		try
		{
			if(bExternalStorageAvailable)
			{
				File path = new File(Environment.getExternalStorageDirectory(), "/Android/data/"+getPackageName()+"/files");
				File file = new File(path, fileName);
				if (file.exists())
					return 1;
			}
			File file = this.getFileStreamPath(fileName);
			if(file.exists())
				return 0;
		}
		catch(Exception e)
		{}
		return -1;
	}
	
	/**
	 * Posts the command to mMessageHandler under the "command" key and returns false only when the
	 * handler has not yet been created in onCreate. A true result means the message was queued;
	 * sendMessage's own result is ignored.
	 */
	public boolean SendCommandMessage(String command)
	{
		boolean success = false;
		
		if(mMessageHandler == null)
		{
			success = false;
		}
		else
		{
			// prepare a message for the handler
			Message msg = mMessageHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putString("command", command);			// put the command in the bundle
			msg.setData(b);							// add the data
			mMessageHandler.sendMessage(msg);		// send the message to the handler
			success = true;
		}
		return success;
	}
	
	/**
	 * Adds the first argument under "data", the key the handler reads for SHOW_BUSY and the tap
	 * point results.
	 */
	public boolean SendCommandMessage(String command, String data)
	{
		boolean success = false;
		
		if(mMessageHandler == null)
		{
			success = false;
		}
		else
		{
			// prepare a message for the handler
			Message msg = mMessageHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putString("command", command);		// put the command in the bundle
			b.putString("data", data);				// add the data
			msg.setData(b);							// add the data
			mMessageHandler.sendMessage(msg);		// send the message to the handler
			success = true;
		}
		return success;
	}
	
	/**
	 * Adds a second argument under "moredata".
	 */
	public boolean SendCommandMessage(String command, String data, String data2)
	{
		boolean success = false;
		
		if(mMessageHandler == null)
		{
			success = false;
		}
		else
		{
			// prepare a message for the handler
			Message msg = mMessageHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putString("command", command);		// put the command in the bundle
			b.putString("data", data);				// add the data
			b.putString("moredata", data2);			// add the data
			msg.setData(b);							// add the data
			mMessageHandler.sendMessage(msg);		// send the message to the handler
			success = true;
		}
		return success;
	}
	
	/**
	 * Adds a third argument under "moredata2".
	 */
	public boolean SendCommandMessage(String command, String data, String data2, String data3)
	{
		boolean success = false;
		
		if(mMessageHandler == null)
		{
			success = false;
		}
		else
		{
			// prepare a message for the handler
			Message msg = mMessageHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putString("command", command);		// put the command in the bundle
			b.putString("data", data);				// add the data
			b.putString("moredata", data2);		// add the data
			b.putString("moredata2", data3);		// add the data
			msg.setData(b);							// add the data
			mMessageHandler.sendMessage(msg);		// send the message to the handler
			success = true;
		}
		return success;
	}
	
	/**
	 * Adds a fourth argument under "moredata3".
	 */
	public boolean SendCommandMessage(String command, String data, String data2, String data3, String data4)
	{
		boolean success = false;
		
		if(mMessageHandler == null)
		{
			success = false;
		}
		else
		{
			// prepare a message for the handler
			Message msg = mMessageHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putString("command", command);		// put the command in the bundle
			b.putString("data", data);				// add the data
			b.putString("moredata", data2);		// add the data
			b.putString("moredata2", data3);		// add the data
			b.putString("moredata3", data4);		// add the data
			msg.setData(b);							// add the data
			mMessageHandler.sendMessage(msg);		// send the message to the handler
			success = true;
		}
		return success;
	}
	
	/**
	 * Sets the inherited trapBackButton flag.
	 */
	public void trapSystemBackButton(boolean bTrapIt)
	{
		trapBackButton = bTrapIt;
	}
	
	/**
	 * Called by the handler for EXIT_GAME; quitAndWait is invoked before the activity finishes.
	 */
	public void exitSystem()
	{
		quitAndWait();
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	// native functions
	private static native void AppInitialize(String packageLocation, String filesLocation, String cacheLocation, String externalLocation, String expansionFilename);
	/**
	 * Offsets and sizes are byte positions of uncompressed data inside the APK or expansion zip.
	 */
	private static native void AppAddDataFile(String filename, long offset, long size);
	private static native void AppAddExpansionFile(String filename, long offset, long size);
	/**
	 * onInternal is true for the app's private files and false for external storage.
	 */
	private static native void AppLocalDataFile(String filename, long size, boolean onInternal);
	private static native void AppSetScreenSize(float screenSize);
	
	/**
	 * Loaded when the class is first loaded, so the native methods are bound before onCreate calls
	 * them.
	 */
	static
	{
		// alter the language library name below
		System.loadLibrary("SlamAndroidLibrary");
	}
}
