/*
 * Decides whether the game's data files must be fetched from a remote server before the game
 * starts, downloads them, and then hands off to either SlamActivity or LicenseCheckingActivity.
 * onCreate reads a bundled config asset for the server address, the remote XML file name,
 * licensing and expansion flags; if there is nothing to check it hands off at once, otherwise it
 * shows a GLSurfaceView and waits for CheckForRemoteData to be called. The check runs on a
 * background thread that compares a locally saved XML file list with the server's copy, then
 * either proceeds, asks the user, or downloads on a second thread. The threads report back through
 * Handler messages, and the last local and remote XML documents plus the download counters are
 * shared fields.
 */
package com.dortalix.androidruntime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SlamDownloadActivity extends Activity implements DialogInterface.OnClickListener, Runnable
{
	/**
	 * Static reference to the live instance, set in onCreate; the handlers and dialog builders
	 * reach the activity through it.
	 */
	static SlamDownloadActivity		myActivity			= null;

	/**
	 * File entries read from the locally saved XML for the chosen platform, each linked to its DOM
	 * element so versions can be rewritten in place.
	 */
	private ArrayList<ARDFileInfo>	localFilesPlatformSpecific	= new ArrayList<ARDFileInfo>();
	/**
	 * File entries from the server's XML for the same platform;
	 * compareFileListsAndComputeDownloads marks which of them need downloading.
	 */
	private ArrayList<ARDFileInfo>	remoteFilesPlatformSpecific	= new ArrayList<ARDFileInfo>();
	/**
	 * Connection used for the remote XML fetch in run; cleanupRemoteXML disconnects it.
	 * downloadFile uses its own local connection instead.
	 */
	private HttpURLConnection urlConnection = null;
	private Document localXMLdoc = null;
	private Document remoteXMLdoc = null;
	/**
	 * Server prefix taken from the config; file names are appended to it directly with no
	 * separator added, so it must already end with whatever separator the server expects.
	 */
	private String downloadAddress = null;
	private final String RDXMLNAME_DEFAULT = "Android_RemoteData.xml";
	/**
	 * Name of the game-data XML, used both as the server path suffix and as the internal file that
	 * holds the saved local copy.
	 */
	private String RDXMLNAME = null;
	/**
	 * Selects what onClick does: -1 exit dialog, 1 first-download offer, 2 update offer, 3 retry
	 * after a failed download.
	 */
	private int dialogAlertMode = 0;
	
	private ProgressDialog progressDialog				= null;

	private Thread downloading								= null;
	/**
	 * Looper of the check thread, kept so onDestroy can stop the Looper.loop() calls in run.
	 */
	private Looper checkLooper								= null;
	
	private String platformNameToDownload = null; 
	/**
	 * Counts and byte total of pending downloads, recomputed by
	 * compareFileListsAndComputeDownloads and used to choose between silent download, a prompt, or
	 * no download.
	 */
	private int remoteCriticalFilesToDownload = 0;
	private int remoteNormalFilesToDownload = 0;
	private long remoteDownloadSize = 0;
	/**
	 * Holds the downloadGameData mode: 0 full download with progress, 1 critical files only after
	 * the user declined the update, 2 automatic critical-only update, 3 skip downloading and just
	 * store the remote XML.
	 */
	private int downloadingCriticalFilesSilently = 0;
	/**
	 * -1 means the progress dialog has not been set up yet, so the next positive handler message
	 * is read as the total file count rather than a progress step.
	 */
	private int numberOfFilesToDownload = -1;
	private GLSurfaceView mGLSurfaceView = null;
	/**
	 * Set when the config asks for an expansion file; cleared again in onCreate if that file
	 * already exists on disk.
	 */
	private boolean bGetExpansion = false;
	private String expansionFileName = null;
	/**
	 * When true the hand-off goes to LicenseCheckingActivity instead of SlamActivity.
	 */
	private boolean mLicensing=false;
	
	public String getPlatformNameToDownload()
	{
		return platformNameToDownload;
	}
	public void setPlatformNameToDownload(String platformNameToDownload)
	{
		this.platformNameToDownload = platformNameToDownload;
	}

	/**
	 * Reads the config, works out whether a remote data check or expansion download is needed, and
	 * either hands off immediately or shows the GL view and waits for CheckForRemoteData.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		myActivity = this;

		boolean bRemoteServerData = false;
		
		// Lets read in the Remote Data path and name info
		AssetManager appAssetManager = getAssets();
		InputStream fis = null;
		try
		{
			// The ".png" named asset is tried first and plain config.xml second; if neither opens,
			// fis stays null and the activity hands off at once.
			fis = appAssetManager.open("config.xml.png");
		} 
		catch (IOException e3)
		{
			try
			{
				fis = appAssetManager.open("config.xml");
			} catch (IOException e1)
			{
			}
		}
		
		if(fis==null)
		{
			// No config file - start straight away
			startSlamLicenseCheckActivity();
		}
		else
		{
			// Any parse or IO failure is swallowed, leaving whatever flags were set before the
			// failure, so a broken config behaves like a config with fewer features enabled.
			try (InputStream configStream = fis)
			{
				try
				{
					DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
					localXMLdoc = dBuilder.parse(fis);
					localXMLdoc.getDocumentElement().normalize();

					// Get licensing, remote data and expansion settings for this platform
					NodeList nList0 = localXMLdoc.getElementsByTagName("config");
					// Only a document with exactly one config element is read; zero or several
					// leave every flag at its default.
					if (nList0.getLength() == 1)
					{
						Node nNode0 = nList0.item(0);
						if (nNode0.getNodeType() == Node.ELEMENT_NODE)
						{
							Element eElement = (Element) nNode0;
							NodeList platformNl = eElement.getElementsByTagName("platform");
							for (int temp = 0; temp < platformNl.getLength(); temp++)
							{
								Node platformNode = platformNl.item(temp);
								if (platformNode.getNodeType() == Node.ELEMENT_NODE)
								{
									Element platformElement = (Element) platformNode;
									String platformName = platformElement.getAttribute("name");
									// Platform elements are matched by name case-insensitively, so
									// "android" and "Android" both qualify; more than one matching
									// platform element can set flags.
									if(platformName==null || (platformName!=null&&platformName.equalsIgnoreCase("ANDROID")))
									{
										String license_active = platformElement.getAttribute("active");
										if (license_active!=null && license_active.equalsIgnoreCase("yes"))
										{
											mLicensing=true;
										}

										NodeList rdAttributes = platformElement.getElementsByTagName("RemoteData");
										for (int i = 0; i < rdAttributes.getLength(); i++)
										{
											Node rdataNode = rdAttributes.item(i);
											if (rdataNode.getNodeType() == Node.ELEMENT_NODE)
											{
												Element rdElement = (Element) rdataNode;
												String rd_active = rdElement.getAttribute("active");
												String serveraddress = rdElement.getAttribute("server");
												String filename = rdElement.getAttribute("file");
												// A RemoteData entry counts only when active is
												// "yes" and the server string is longer than four
												// characters; an empty file attribute falls back to
												// the default XML name.
												if (rd_active != null && rd_active.equalsIgnoreCase("yes") && serveraddress != null && serveraddress.length() > 4)
												{
													downloadAddress = serveraddress;
													bRemoteServerData = true;
													if (filename == null || filename.length() == 0)
													{
														RDXMLNAME = RDXMLNAME_DEFAULT;
													} else
													{
														RDXMLNAME = filename;
													}
													// Stops at the first qualifying RemoteData element,
													// so later entries in the same platform cannot
													// override the server address.
													break;
												}
											}
										}

										/* Get anydetails about any Expansion Blob downloading */
										NodeList expAttributes = platformElement.getElementsByTagName("Expansion");
										// Only the first Expansion element of a platform is
										// examined.
										if(expAttributes.getLength()>0)
										{
											Node expNode = expAttributes.item(0);
											if(expNode.getNodeType() == Node.ELEMENT_NODE)
											{
												Element expElement = (Element)expNode;
												String exp_active = expElement.getAttribute("active");
												if (exp_active != null && exp_active.equalsIgnoreCase("yes"))
												{
													bGetExpansion = true;
													// This break leaves the platform loop itself, so no
													// further platform elements are read once an active
													// Expansion is found.
													break;
												}
											}							
										}
									}
								}
							}
						}
					}
					fis.close();
				} catch (FileNotFoundException e)
				{
				} catch (SAXException e)
				{
				}
			} catch (IOException | ParserConfigurationException e)
			{
			}
			// The config document is dropped here so later code that tests localXMLdoc only sees
			// the game-data XML loaded in run.
			localXMLdoc = null;

			// Used for both the main and patch version numbers in the expansion lookup; 100 stays
			// in place if the package info lookup fails.
			int versionCode=100;
			if(bGetExpansion)
			{
				try
				{
					PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					versionCode = pinfo.versionCode;
					
				} catch (PackageManager.NameNotFoundException e3)
				{
					e3.printStackTrace();
				};

				/* If Blob has already been downloaded - don't download again */
				String[] expansionFiles = APKExpansionSupport.getAPKExpansionFiles(this, versionCode, versionCode);
				// If an expansion file path is returned and that file exists, the expansion is
				// treated as already downloaded and no longer forces the wait.
				if(expansionFiles.length>0)
				{
					expansionFileName=expansionFiles[0];		// Should be just the one Blob file
					File f = new File(expansionFileName);
					if (f.exists())
					{
						bGetExpansion = false;			//already downloaded
					}
				}
			}
			
			// Hands off directly only when neither remote data nor an undownloaded expansion is
			// pending; otherwise the activity stays on the GL view until CheckForRemoteData is
			// called.
			if (bRemoteServerData==false && bGetExpansion==false)
			{
				/* LETS GO RIGHT AWAY IF NO EXPANSION DATA AND NO REMOTE DATA TO CHECK */
				startSlamLicenseCheckActivity();
			} else
			{
				if (RDXMLNAME == null)
				{
					RDXMLNAME = RDXMLNAME_DEFAULT;
				}

				// The GL view becomes the content; onResume and onPause forward to it only while
				// mGLSurfaceView is non-null.
				mGLSurfaceView = new GLSurfaceView(this);
				mGLSurfaceView.setRenderer(new GLGetSupportedTextures(this));
	
				setContentView(mGLSurfaceView);
			}
		} //end else
	}
	
	/**
	 * Created during construction on the main thread, so CheckForRemoteData can be called from any
	 * thread and PerformCheckForRemoteData still runs on the main thread.
	 */
	private Handler startCheckHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			SlamDownloadActivity.myActivity.PerformCheckForRemoteData();
		}
	};
	
	/**
	 * Receives progress from the download thread: a positive value is first the total file count
	 * and then the running count of finished files, 0 means success, and -1 means failure.
	 * Messages are ignored when no progress dialog is showing.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (progressDialog != null && msg != null)
			{
				if(msg.what>0)
				{
					// Example with three files: the first message 3 builds a dialog with max 3
					// showing "file 1 of 3", and later messages 1, 2, 3 move the bar and text.
					if(numberOfFilesToDownload==-1)
					{
						if(progressDialog!=null)
						{
							progressDialog.dismiss();
							progressDialog = null;
						}
						
						numberOfFilesToDownload=msg.what;

						// Setting up progress dialog
						progressDialog = new ProgressDialog(myActivity);
				        progressDialog.setTitle("Downloading Game Data...");
						progressDialog.setMessage("Downloading file 1 of "+String.valueOf(numberOfFilesToDownload));
				        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				        progressDialog.setMax(numberOfFilesToDownload);
				        progressDialog.setCancelable(false);
						progressDialog.show();
						
					}
					else
					{
						// Update progress dialog
						progressDialog.setMessage("Installed file "+String.valueOf(msg.what)+" of "+String.valueOf(numberOfFilesToDownload));
						// The bar position is the number of files finished, matching the max set
						// from the total.
						progressDialog.setProgress(msg.what);
					}
				}
				else if (msg.what == 0)
				{
					// Files downloaded and the local data XML written out
					//      Start the next activity

					progressDialog.dismiss();
					progressDialog = null;
					
					// Success message: the XML has already been written by the download thread, so
					// the game can start.
					startSlamLicenseCheckActivity();
				}
				else if (msg.what == -1)
				{
					// Downloading failed - ask to retry unless downloading silently, in which case just start the game
					
					progressDialog.dismiss();
					progressDialog = null;

					// Only a visible download (mode 0) offers a retry; silent modes start the game
					// anyway after a failure.
					if (downloadingCriticalFilesSilently == 0)
					{
						dialogAlertMode = 3;
						AlertDialog alertDialog = new AlertDialog.Builder(myActivity).create();
						alertDialog.setTitle("Download Failed!");
						alertDialog.setMessage("The Download failed, either the server connection was lost or you have insufficient free space to store this data.\nWould you like to try downloading again?");
						alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "YES", myActivity);
						alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO", myActivity);
						alertDialog.setIcon(R.drawable.icon);
						alertDialog.setCancelable(false);
						alertDialog.show();
					}
					else
					{
						startSlamLicenseCheckActivity();
					}
				}				
			}
		}
	};

	/**
	 * Chooses the next activity from mLicensing, passes the platform name as the
	 * "platform_downloaded" extra, and finishes this activity so back navigation does not return
	 * here.
	 */
	private void startSlamLicenseCheckActivity()
	{
		if(!mLicensing)
		{
			Intent slamIntent = new Intent(SlamDownloadActivity.this, SlamActivity.class);
			slamIntent.putExtra("platform_downloaded", platformNameToDownload);
			startActivity(slamIntent);
		}
		else
		{
			Intent slamIntent = new Intent(SlamDownloadActivity.this, LicenseCheckingActivity.class);
			slamIntent.putExtra("platform_downloaded", platformNameToDownload);
			startActivity(slamIntent);
		}
		finish();
	}
	
	/**
	 * Public entry point that starts the remote data check; it only posts a message, so the real
	 * work happens later on the main thread.
	 */
	public void CheckForRemoteData()
	{
		/* Runs the remote data check on the UI thread via startCheckHandler */
		startCheckHandler.sendEmptyMessage(0);
	}
	
	/**
	 * Replaces the GL view with the main layout, drops the GL view reference so lifecycle calls
	 * stop forwarding to it, and runs the check on a new thread with this activity's run method.
	 */
	private void PerformCheckForRemoteData()
	{
		setContentView(R.layout.main);
		mGLSurfaceView=null;

		/* Show the progress dialog and start the thread for checking here */
		if(progressDialog!=null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		progressDialog = ProgressDialog.show(this,"Checking for updates","Please Wait....");
		// run prepares its own Looper, so dialogs it shows can keep this thread alive while they
		// wait for the user.
		downloading = new Thread(this);
		downloading.start();
	}
	
	/**
	 * One file entry from a game-data XML; the same type is used for local and remote lists.
	 */
	private class ARDFileInfo
	{
		String filename;		// In Android its case sensitive
		int hash;
		int size;
		int version;
		Element xmlElement;		// Element for writting back XML file if updated (Only on local copy)
		boolean critical;
		boolean needsDownloading;	// Local = back to disk, Remote=download this file
		ARDFileInfo localLink;

		public ARDFileInfo(String filename, int size, int version, Element xmlElement)
		{
			this.filename = filename;
			// Lookups in findARD compare this hash only, never the file name itself.
			this.hash = filename.hashCode();
			this.size = size;
			this.version = version;
			this.xmlElement = xmlElement;
			this.critical = false;
			this.needsDownloading = false;
			this.localLink = null;
		}
	}
	
	/**
	 * Fills array with the file entries of the first platform element whose name matches platform
	 * case-insensitively; the array is cleared first, so an unmatched platform leaves it empty.
	 * When linkToElement is true each entry keeps its DOM element for later version updates.
	 */
	private void populateARDArray(ArrayList<ARDFileInfo> array, String platform, Element eElement, boolean linkToElement)
	{
		array.clear();
		NodeList platformNl = eElement.getElementsByTagName("platform");
		for (int temp = 0; temp < platformNl.getLength(); temp++)
		{
			Node platformNode = platformNl.item(temp);
			if (platformNode.getNodeType() == Node.ELEMENT_NODE)
			{
				Element platformElement = (Element) platformNode;
				String platformName = platformElement.getAttribute("name");
				if (platformName.equalsIgnoreCase(platform))
				{
					/* Add all the files of this platform to the array */
					NodeList files = platformElement.getElementsByTagName("file");
					for (int i = 0; i < files.getLength(); i++)
					{
						Node file = files.item(i);
						if (file.getNodeType() == Node.ELEMENT_NODE)
						{
							Element fileElement = (Element) file;
							String fileName = fileElement.getAttribute("name");
							// The size and ver attributes must be decimal integers for
							// Integer.valueOf; critical counts only when it equals "yes" ignoring
							// case.
							Integer fileSize = Integer.valueOf(fileElement.getAttribute("size"));
							Integer fileVersion = Integer.valueOf(fileElement.getAttribute("ver"));
							String critical = fileElement.getAttribute("critical");

							ARDFileInfo fi = new ARDFileInfo(fileName, fileSize, fileVersion, linkToElement?fileElement:null);
							if (critical != null && critical.length() > 0)
							{
								if (critical.compareToIgnoreCase("yes") == 0)
								{
									fi.critical = true;
								}
							}
							array.add(fi);
						}
					}
					
					// Returning here means only the first matching platform element contributes
					// files.
					return;
				}
			}
		}
	}
	
	/**
	 * Searches from the end of the list and returns the first entry whose name hash equals hash,
	 * or null; different names with equal hash codes are treated as the same file.
	 */
	private ARDFileInfo findARD(ArrayList<ARDFileInfo> array, int hash)
	{
		for(int search=array.size()-1;search>=0;search--)
		{
			if(array.get(search).hash==hash)
			{
				return array.get(search);
			}
		}
		return null;
	}
	
	/**
	 * Runs on the check thread. It loads the saved local XML and the server XML, compares their
	 * versions, then either hands off, starts a silent download, or shows a dialog and loops this
	 * thread's Looper until the user answers.
	 */
	@Override
	public void run()
	{
		// Preparing a Looper lets the AlertDialogs created here, and their onClick callbacks, run
		// on this thread.
		Looper.prepare();
		checkLooper = Looper.myLooper();

		// *************************************** Start with Local Data *****************************************
		remoteCriticalFilesToDownload = 0;
		remoteNormalFilesToDownload = 0;
		remoteDownloadSize = 0;
		Float localVersion = 0.0f;
		// A missing local XML (first run) throws into the empty catch and leaves localVersion at
		// 0, which later means a new install.
		try (FileInputStream fis = openFileInput(RDXMLNAME))
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			localXMLdoc = dBuilder.parse(fis);
			localXMLdoc.getDocumentElement().normalize();

			// Now read in the version and size info
			NodeList gd = localXMLdoc.getElementsByTagName("gamedata");
			if (gd.getLength() == 1)
			{
				Node gamedataNode = gd.item(0);
				if (gamedataNode.getNodeType() == Node.ELEMENT_NODE)
				{
					Element gdElement = (Element) gamedataNode;

					// Version Attribute
					localVersion = Float.valueOf(gdElement.getAttribute("version"));

					/* Add all the files to the localFilesPlatformSpecific array */
					populateARDArray(localFilesPlatformSpecific,getPlatformNameToDownload(),gdElement,true);

					// If any listed file is missing or the wrong size, the local version is reset
					// to 0 so the installation is treated as new.
					if(validateAllLocalGameData(localFilesPlatformSpecific)==false)
					{
						localVersion = 0.0f;
					}
				}
			}
			fis.close();
		} catch (SAXException | IOException | ParserConfigurationException e)
		{
		}

		// ********************************* Now check Remote Server Data *****************************************

		remoteCriticalFilesToDownload = 0;
		remoteNormalFilesToDownload = 0;
		remoteDownloadSize = 0;
		Float remoteVersion = 0.0f;
		try
		{
			// The remote XML address is the configured server prefix followed by RDXMLNAME; any
			// network or parse failure leaves remoteVersion at 0.
			URL url = new URL(downloadAddress + RDXMLNAME);
			urlConnection = (HttpURLConnection) url.openConnection();

			InputStream remotein = new BufferedInputStream(urlConnection.getInputStream());
			
			DocumentBuilderFactory dbFactory2 = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder2 = dbFactory2.newDocumentBuilder();
			remoteXMLdoc = dBuilder2.parse(remotein);
			remoteXMLdoc.getDocumentElement().normalize();

			// Now read in the version and size info
			NodeList gd = remoteXMLdoc.getElementsByTagName("gamedata");
			if (gd.getLength() == 1)
			{
				Node gamedataNode = gd.item(0);
				if (gamedataNode.getNodeType() == Node.ELEMENT_NODE)
				{
					Element gdElement = (Element) gamedataNode;

					// Version Attribute
					remoteVersion = Float.valueOf(gdElement.getAttribute("version"));

					/* Add all the files to the remoteFilesPlatformSpecific array */
					populateARDArray(remoteFilesPlatformSpecific,getPlatformNameToDownload(),gdElement,false);
					
					// Download sets are computed only when there is no valid local data or the
					// versions differ; with equal versions the counters stay at 0.
					if (localVersion==0.0f || remoteVersion.floatValue() != localVersion.floatValue())
					{
						compareFileListsAndComputeDownloads(localFilesPlatformSpecific,remoteFilesPlatformSpecific);
					}
				}
			}
			remotein.close();
		} catch (ParserConfigurationException | SAXException | IOException e)
		{
		}

		/* Clean up downloading dialog */
		if(progressDialog!=null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}

		// Now the logic - this is getting complex isnt it!
		if(localVersion==0.0f && remoteVersion==0.0f)
		{
			// This means remote Server is NOT working and no local XML game data file
			cleanupRemoteXML();
			// Neither a valid local copy nor a reachable server exists, so the only choice offered
			// is to exit.
			dialogAlertMode = -1;
			AlertDialog alertDialog = new AlertDialog.Builder(myActivity).create();
			alertDialog.setTitle("Download Error!");
			alertDialog.setMessage("Unabled to connect to the remote server to download the required game data.\nUnable to continue at this time; check your internet connection and try again!");

			alertDialog.setButton("Exit", this);
			
			alertDialog.setIcon(R.drawable.icon);
			alertDialog.setCancelable(false);
			alertDialog.show();

			// Blocks this thread handling dialog callbacks until onDestroy quits the Looper.
			Looper.loop();
		} 
		else if(localVersion.floatValue()==remoteVersion.floatValue())
		{
			// Same Version - well better be no files to download then but lets go for it straight away without checking or bugging the user
			cleanupRemoteXML();
			// Equal non-zero versions: start without checking files or asking the user.
			startSlamLicenseCheckActivity();			
		}
		else if(localVersion>0.0 && remoteVersion==0)
		{
			// Remote data not available but valid local data - go straight away without bugging the user
			cleanupRemoteXML();
			// Server unreachable but valid local data exists, so the game starts with what is
			// installed.
			startSlamLicenseCheckActivity();
		}
		else if(localVersion==0)
		{
			// New Game Download
			if(remoteDownloadSize==0)
			{
				// *TODO* We could do better here on setting up the possible failure message code -  
				//        as no file names or sizes or way know the new version
				downloadGameData(getPlatformNameToDownload(),3);
			}
			else
			{
				// Files on Remote Server but none local
				dialogAlertMode = 1;
				// Bytes are truncated to whole KiB before dividing, e.g. 5767168 bytes gives 5632
				// KiB and 5.5 MB; the pattern keeps two to four significant digits, so it shows
				// "5.5".
				float SizeInMB = (float)((int)(remoteDownloadSize/1024)/1024.0);
				DecimalFormat dec = new DecimalFormat("@@##");
				AlertDialog alertDialog = new AlertDialog.Builder(myActivity).create();
				alertDialog.setTitle("Download Game Data!");
				alertDialog.setMessage("To run this game, additional asset data of "+dec.format(SizeInMB)+"MB MUST be downloaded.\nWould you like to download this data now?");

				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "YES", this);
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO", this);
				
				alertDialog.setIcon(R.drawable.icon);
				alertDialog.setCancelable(false);
				alertDialog.show();
				// Waits here for the YES or NO answer, handled by onClick with dialogAlertMode 1.
				Looper.loop();
			}
		}
		else
		{
			// Local Game Data installed and the remote version differs

			boolean bDoSilent = false;
			// Silent update only when every pending file is critical and there is something to
			// fetch; any normal file means the user is asked instead.
			if(remoteCriticalFilesToDownload!=0 &&
				remoteNormalFilesToDownload==0 &&
				remoteDownloadSize>0)
			{
				// This means nothing but critical files to update - so lets do it (silently)
				bDoSilent=true;
			}
			
			if(bDoSilent==true)
			{
				// Mode 2 downloads only the critical files and then stores the remote XML as the
				// local copy.
				downloadGameData(getPlatformNameToDownload(),2);
			}
			else
			{
				// Mode 2 makes NO in onClick still fetch critical files silently when any are
				// pending.
				dialogAlertMode = 2;
				AlertDialog alertDialog = new AlertDialog.Builder(myActivity).create();
				alertDialog.setTitle("Game Update Available!");
				alertDialog.setMessage("A newer version of this game is available, would you like to update now?");

				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "YES", this);
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO", this);

				alertDialog.setIcon(R.drawable.icon);
				alertDialog.setCancelable(false);
				alertDialog.show();
				Looper.loop();
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if(mGLSurfaceView!=null)
		{
			mGLSurfaceView.onResume();
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		if(mGLSurfaceView!=null)
		{
			mGLSurfaceView.onPause();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The loop only runs while a dialog is waiting; quitSafely lets the check thread return
		// from run.
		if(checkLooper!=null)
		{
			// Ends the check thread, which loops for its dialog's answer
			checkLooper.quitSafely();
		}
	}

	/**
	 * Dialog answers are routed by dialogAlertMode. YES on the first-download offer or the retry
	 * dialog starts a visible download; NO finishes the activity. On the update offer, NO still
	 * fetches critical files silently if any are pending.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Mode -1 is the unreachable-server dialog, whose only button exits.
		if (dialogAlertMode != -1)
		{
			if (dialogAlertMode == 1 || dialogAlertMode == 3)
			{
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					// Download the GameData (Mode 0) = downloading with progress dialog
					if(dialogAlertMode==3)
					{
						// We were downloading and failed so need to recompute the download sets
						compareFileListsAndComputeDownloads(localFilesPlatformSpecific,remoteFilesPlatformSpecific);
					}
					// For mode 3 the download sets are recomputed first, because files saved
					// before the failure may now already match.
					downloadGameData(getPlatformNameToDownload(), 0);
				} else
				{
					cleanupRemoteXML();
					dialog.dismiss();
					finish();
				}
			} 
			else if (dialogAlertMode == 2)
			{
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					// Download the GameData (Mode 0) = downloading with progress dialog
					downloadGameData(getPlatformNameToDownload(), 0);
				} 
				else
				{
					// Declining an update only skips normal files; pending critical files are
					// still fetched in mode 1.
					if(remoteCriticalFilesToDownload>0)
					{
						// Download the Critical GameData silently (Mode 1)
						downloadGameData(getPlatformNameToDownload(), 1);
					}
					else
					{
						// We can just dismiss out of here into the game if no critical files to update
						startSlamLicenseCheckActivity();
					}
				}			
			}
		} 
		else
		{
			// Dismisses the error dialog and finishes without starting the game.
			dialog.dismiss();
			finish();
		}
	}

	/**
	 * Returns true when filename exists with exactly size bytes, checking the app's external files
	 * directory first when allowed and the internal files directory otherwise; any exception
	 * yields false.
	 */
	private boolean validateLocalFile(String filename, Integer size, boolean bExternalStorageAvailable)
	{
		try
		{
			/* Check User has already downloaded Data and it is the correct size (speed over thoroughness requirement here) */
			if(bExternalStorageAvailable==true)
			{
				// A file present externally with the wrong size fails at once; one absent
				// externally falls through to the internal check.
				File dir = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getPackageName() + "/files");
				File file = new File(dir, filename);
				if (file.exists() && file.length()==size)
				{
					return true;
				}
				else if(file.exists())
				{
					Log.i("Download: Local(Ext) file not the same length",filename+" Len="+String.valueOf(file.length())+" Expected:"+String.valueOf(size));
					return false;
				}
			}
			
			// getFileStreamPath resolves the name inside internal app storage, the same place
			// openFileOutput writes to.
			File f = getFileStreamPath(filename);
			if(!f.exists())
			{
				Log.i("Download: Local file does not exist",filename);
				return false;
			}
			else if(f.length()!=size)
			{
				Log.i("Download: Local file not the same length",filename+" Len="+String.valueOf(f.length())+" Expected:"+String.valueOf(size));
				return false;
			}
			
			return true;
		} catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Streams downloadAddress + filename into internal storage, or into the app's external files
	 * directory when it is writable. Returns null on success and an error string on any
	 * IOException, including a name that resolves outside the target directory.
	 */
	private String downloadFile(String filename,Integer size, boolean bExternalStorageWriteable)
	{
		HttpURLConnection urlConnection = null;
		BufferedInputStream in = null;
		BufferedOutputStream fout = null;
		try
		{
			URL url = new URL(downloadAddress + filename);
			urlConnection = (HttpURLConnection) url.openConnection();

			in = new BufferedInputStream(urlConnection.getInputStream(), 131072);
			byte[] buffer = new byte[131072];
			if(bExternalStorageWriteable==false)
			{
				File filesDir = getFilesDir();
				// Rejects names such as "../x" whose canonical path leaves the files directory,
				// before any output file is opened.
				if (!isInsideDirectory(filesDir, new File(filesDir, filename)))
				{
					throw new IOException("File name outside data directory: " + filename);
				}
				fout = new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE));
			}
			else
			{
				File dir = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getPackageName() + "/files");
				dir.mkdirs();
				File file = new File(dir, filename);
				if (!isInsideDirectory(dir, file))
				{
					throw new IOException("File name outside data directory: " + filename);
				}
				fout = new BufferedOutputStream(new FileOutputStream(file));
			}
			int len1 = 0;
			int totalLen = 0;
			// Copies in 128 KiB chunks until end of stream; the streams and the connection are
			// closed in the finally block whether or not the copy succeeded.
			while ((len1 = in.read(buffer)) > -1)
			{
				totalLen += len1;
				fout.write(buffer, 0, len1);
			}

			// A null result is how callers tell success from failure.
			return null;
		} catch (IOException e)
		{
			Log.i("Download File Error", " ");
			return "ERROR DOWNLOADING OR WRITING FILE";
		} 
		finally
		{
			if (urlConnection != null)
				urlConnection.disconnect();
			if(fout!=null)
			{
				try
				{
					fout.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if(in!=null)
			{
				try
				{
					in.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Compares canonical paths after appending a separator to the base, so with base "/data/files"
	 * a path "/data/files2/x" is rejected while "/data/files/x" is accepted.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException
	{
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/* WARNING; this method depends on localXMLdoc having been loaded
	   If localARD = null - append the file to localXMLdoc under the current platform */
	private boolean updateLocalFileVersion(ARDFileInfo localARD, String filename,Integer version, Integer size)
	{
		// Returns false when no local game-data XML was loaded, e.g. on a first install or after
		// cleanupRemoteXML.
		if(localXMLdoc==null)
		{
			return false;
		}
		
		// A known local entry is updated both in memory and in its DOM element, so the later XML
		// write reflects the new version and size.
		if(localARD!=null && localARD.xmlElement!=null)
		{
			localARD.size = size;
			localARD.version = version;
			localARD.xmlElement.setAttribute("ver",String.valueOf(version));
			localARD.xmlElement.setAttribute("size",String.valueOf(size));
			return true;
		}
		else
		{
			// Otherwise a new file element is appended under the first platform whose name
			// matches; false is returned if none matches.
			NodeList gd = localXMLdoc.getElementsByTagName("gamedata");
			if (gd.getLength() == 1)
			{
				Node gamedataNode = gd.item(0);
				if (gamedataNode.getNodeType() == Node.ELEMENT_NODE)
				{
					Element gdElement = (Element) gamedataNode;

					NodeList platformNl = gdElement.getElementsByTagName("platform");
					for (int temp = 0; temp < platformNl.getLength(); temp++)
					{
						Node platformNode = platformNl.item(temp);
						if (platformNode.getNodeType() == Node.ELEMENT_NODE)
						{
							Element platformElement = (Element) platformNode;
							String platformName = platformElement.getAttribute("name");
							if (platformName.equalsIgnoreCase(getPlatformNameToDownload()))
							{
								Element fNewFile = localXMLdoc.createElement("file");
								if (fNewFile != null)
								{
									fNewFile.setAttribute("name", filename);
									fNewFile.setAttribute("ver",String.valueOf(version));
									fNewFile.setAttribute("size",String.valueOf(size));
									platformElement.appendChild(fNewFile);
									return true;
								} 
								else
								{
									// catastrophic failure
									return false;
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * For each remote entry it decides whether a download is needed and accumulates counts and
	 * byte size, setting localLink where a local entry exists so its version can be updated later.
	 * Entries are matched by name hash through findARD.
	 */
	private void compareFileListsAndComputeDownloads(ArrayList<ARDFileInfo> localList,ArrayList<ARDFileInfo> remoteList)
	{
		boolean bExternalStorageReadable;
		// External storage counts as readable whether it is mounted read-write or read-only.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			bExternalStorageReadable = true;
		}
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
			bExternalStorageReadable = true;
		}
		else
		{
			bExternalStorageReadable = false;
		}
		
		// Counters are reset because this can run again after a failed download (dialog mode 3).
		remoteDownloadSize = 0;
		remoteNormalFilesToDownload = 0;
		remoteCriticalFilesToDownload = 0;

		for (int file=0;file<remoteList.size();file++)
		{
			ARDFileInfo remote = remoteList.get(file);
			ARDFileInfo local = findARD(localList,remote.hash);
			
			// A file not listed locally is downloaded only if no file of the remote size is
			// already on disk.
			if (local == null)
			{
				/* Remote file not in local list - check whether it is already on disk */
				if (validateLocalFile(remote.filename, remote.size, bExternalStorageReadable)==false)
				{
					remote.needsDownloading = true;
					if (remote.critical)
					{
						remoteCriticalFilesToDownload++;
					} 
					else
					{
						remoteNormalFilesToDownload++;
					}
					remoteDownloadSize += remote.size;
				}
				else
				{
					// Local file has the remote size - so dont download
					remote.needsDownloading = false;
				}
			} else
			{
				/* File is in the local list - compare version and size */
				if (local.version == remote.version && local.size == remote.size)
				{
					/* Totally the same.. !! so do nothing */
					remote.needsDownloading = false;
				} 
				else if(local.version != remote.version)
				{
					/* Versions different - so always needs downloading */
					remote.needsDownloading = true;
					// Different version always downloads; for example a local ver 2 against remote
					// ver 3 of 120 bytes adds 1 to the count and 120 to the size.
					if (remote.critical)
					{
						remoteCriticalFilesToDownload++;
					} 
					else
					{
						remoteNormalFilesToDownload++;
					}
					remoteDownloadSize+=remote.size;
					remote.localLink = local;		// used to update the size / version in local file list when we complete download
				}
				else
				{
					// Version is the same => Size is different - lets go check if local file of correct size - if so dont download or check anything else
					if (validateLocalFile(remote.filename, remote.size, bExternalStorageReadable)==false)
					{
						remote.needsDownloading = true;
						if (remote.critical)
						{
							remoteCriticalFilesToDownload++;
						} 
						else
						{
							remoteNormalFilesToDownload++;
						}
						remoteDownloadSize += remote.size;
						remote.localLink = local;		// used to update the size / version in local file list when we complete download
					}
					else
					{
						// Local file has the remote size - so dont download
						remote.needsDownloading = false;
					}
				}
			}
		}
	}
	
	/**
	 * Returns false as soon as any listed file fails validateLocalFile; an empty list is valid.
	 */
	private boolean validateAllLocalGameData(ArrayList<ARDFileInfo> localFiles)
	{
		boolean bLocalDataIsValid = true;

		/* This function checks that every listed local file exists with the expected size */
		boolean bExternalStorageReadable;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			bExternalStorageReadable = true;
		}
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
			bExternalStorageReadable = true;
		}
		else
		{
			bExternalStorageReadable = false;
		}

		// The scan runs from the end of the list and stops at the first failure, since one bad
		// file already invalidates everything.
		for (int i=localFiles.size()-1;i>=0;i--)
		{
			ARDFileInfo local = localFiles.get(i);
			if(validateLocalFile(local.filename,local.size,bExternalStorageReadable)==false)
			{
				// Eject quickly
				bLocalDataIsValid = false;
				break;
			}
		}
		
		return bLocalDataIsValid;
	}
	
	/**
	 * Shows a progress dialog and starts a thread that downloads the marked files according to
	 * mode, writes the resulting XML into internal storage, and reports 0 or -1 to handler.
	 */
	private void downloadGameData(String platformName,int mode) 
	{
		// Resetting numberOfFilesToDownload to -1 makes the handler treat the next positive
		// message as a new total.
		downloadingCriticalFilesSilently = mode;
		numberOfFilesToDownload = -1;
		if(progressDialog!=null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		if(downloadingCriticalFilesSilently==0)
		{
			progressDialog = ProgressDialog.show(this,"Download Game Data","Starting Download, please Wait....");
		}
		else
		{
			progressDialog = ProgressDialog.show(this,"Starting Game","Please Wait....");
		}
		
		// The worker only reads the lists and counters computed earlier; all UI changes go through
		// handler messages.
		Thread thread = new Thread(new Runnable() 
		{
		    public void run() 
		    {
		    	boolean bExternalStorageWriteable;
				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state))
				{
				    bExternalStorageWriteable = true;
				}
				else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
				{
				    bExternalStorageWriteable = false;
				}
				else
				{
				    bExternalStorageWriteable = false;
				}

				// An empty remote list means the server XML never loaded, so nothing can be
				// downloaded and failure is reported.
				if (remoteFilesPlatformSpecific.size()==0)
				{
					// No remote file list - parsing error or server time out
					// *TODO* Probably should send more info to SlamDownloadActivity on what went wrong
					handler.sendEmptyMessage(-1);
				} 
				else
				{
					// Only the visible mode sends the total first; silent modes send no progress
					// at all.
					if(downloadingCriticalFilesSilently==0)
					{
						// Send this message first to start up NON SILENT download progress dialog
						handler.sendEmptyMessage(remoteNormalFilesToDownload+remoteCriticalFilesToDownload);
					}

					// Keep the device awake while downloading
					PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
					// The wake lock is held for the whole file loop and released before the XML is
					// written.
					PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Downloading Game Data");
					wakeLock.acquire();
					boolean bError = false;
					int numFilesDownloaded=0;					
					// Mode 3 skips the loop entirely and goes straight to saving the remote XML as
					// the local copy.
					if(downloadingCriticalFilesSilently!=3)		// Check it isnt a brand new download
					{
						for (int file=remoteFilesPlatformSpecific.size()-1;file>=0;file--)
						{
							ARDFileInfo remote = remoteFilesPlatformSpecific.get(file);
							if (remote.needsDownloading == true)
							{
								// Silent modes fetch only critical files; mode 0 fetches every
								// file marked needsDownloading.
								if((downloadingCriticalFilesSilently > 0 && remote.critical==true) || downloadingCriticalFilesSilently==0)
								{
									Log.i("REMOTE DATA FILE", "    Downloading file..."+remote.filename);

									String downloadError = downloadFile(remote.filename,remote.size,bExternalStorageWriteable);
									if(downloadError!=null)
									{
										Log.i("REMOTE DATA FILE", "    Download error");
										handler.sendEmptyMessage(-1);
										bError = true;
										break;
									}
									else
									{
										numFilesDownloaded++;		// download successful 
										if(downloadingCriticalFilesSilently==0)
										{
											handler.sendEmptyMessage(numFilesDownloaded);
										}
										else if(downloadingCriticalFilesSilently==1)		// MUST be only critical files silently updated
										{
											// In mode 1 the local XML is patched per file because
											// the remote XML will not replace it.
											updateLocalFileVersion(remote.localLink, remote.filename, remote.version, remote.size);
										}
									}
								}
							}
						}
					}
					
					wakeLock.release();
					if(bError==false)
					{
						try
						{
							// Only mode 1 writes the patched local document; modes 0, 2 and 3
							// write the server's document.
							if (downloadingCriticalFilesSilently!=0&&downloadingCriticalFilesSilently!=2&&downloadingCriticalFilesSilently!=3)
							{
								// Only critical files updated - write out the updated local XML document
	
								TransformerFactory factory = TransformerFactory.newInstance();
								Transformer transformer = factory.newTransformer();
	
								Properties outFormat = new Properties();
								outFormat.setProperty(OutputKeys.INDENT, "yes");
								outFormat.setProperty(OutputKeys.METHOD, "xml");
								outFormat.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
								outFormat.setProperty(OutputKeys.VERSION, "1.0");
								outFormat.setProperty(OutputKeys.ENCODING, "UTF-8");
	
								transformer.setOutputProperties(outFormat);
	
								// Serialised as indented UTF-8 XML with a declaration and written
								// over RDXMLNAME in private internal storage.
								DOMSource domSource = new DOMSource(localXMLdoc.getDocumentElement());
								StreamResult result = new StreamResult(new StringWriter());
								transformer.transform(domSource, result);
	
								FileOutputStream localXMLFile = SlamDownloadActivity.this.openFileOutput(RDXMLNAME, Context.MODE_PRIVATE);
								localXMLFile.write(result.getWriter().toString().getBytes());
								localXMLFile.close();
							}
							else
							{
								// Downloading was successful - save the remote XML document as the local copy

								TransformerFactory factory = TransformerFactory.newInstance();
								Transformer transformer = factory.newTransformer();
	
								Properties outFormat = new Properties();
								outFormat.setProperty(OutputKeys.INDENT, "yes");
								outFormat.setProperty(OutputKeys.METHOD, "xml");
								outFormat.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
								outFormat.setProperty(OutputKeys.VERSION, "1.0");
								outFormat.setProperty(OutputKeys.ENCODING, "UTF-8");
	
								transformer.setOutputProperties(outFormat);
	
								// After this the next run sees a local version equal to the remote
								// one and starts without downloading.
								DOMSource domSource = new DOMSource(remoteXMLdoc.getDocumentElement());
								StreamResult result = new StreamResult(new StringWriter());
								transformer.transform(domSource, result);
	
								FileOutputStream localXMLFile = SlamDownloadActivity.this.openFileOutput(RDXMLNAME, Context.MODE_PRIVATE);
								localXMLFile.write(result.getWriter().toString().getBytes());
								localXMLFile.close();
							}

							// This code sends the operation completed successfully message to the handler
							//               and this code within that handler will start SlamActivity
							handler.sendEmptyMessage(0);
						} catch (TransformerConfigurationException e)
						{
							Log.d("XMLHELPER", "Exception: " + e);
							e.printStackTrace();
							handler.sendEmptyMessage(-1);
						} catch (TransformerException e)
						{
							Log.d("XMLHELPER", "Exception: " + e);
							e.printStackTrace();
							handler.sendEmptyMessage(-1);
						} catch (FileNotFoundException e)
						{
							e.printStackTrace();
							handler.sendEmptyMessage(-1);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							handler.sendEmptyMessage(-1);
						}
					}
				}
		    }
		});
		thread.start();
	}
	/**
	 * Drops both XML documents and disconnects the remote XML connection; each step is guarded
	 * separately so one failure does not skip the others.
	 */
	private void cleanupRemoteXML()
	{
		try
		{
			if (remoteXMLdoc != null)
			{
				remoteXMLdoc = null;
			}
		} catch (Exception e)
		{
		}
		try
		{
			if (localXMLdoc != null)
			{
				localXMLdoc = null;
			}
		} catch (Exception e)
		{
		}
		try
		{
			if (urlConnection != null)
			{
				urlConnection.disconnect();
				urlConnection=null;
			}
		}
		catch(Exception e)
		{
			
		}
	}
}
