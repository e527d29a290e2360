package com.dortalix.androidruntime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Window;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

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

public class LicenseCheckingActivity extends Activity 
{
	 // Generate 20 random bytes, and put them here.
    private static final byte[] SALT = new byte[] 
    { 
    	0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0
    };
    
    /**
     * Copied from the launching intent and handed unchanged to SlamActivity.
     */
    private String platformNameToDownload = "";
    
    private LicenseChecker mChecker;
    private LicenseCheckerCallback mLicenseCheckerCallback;
    
    private Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
	    super.onCreate(savedInstanceState);
	    
	    // Must come before any content is set, as window features require; enables the title-bar
	    // spinner that doCheck and displayDialog toggle.
	    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        Intent sender = getIntent();
        Bundle extras = sender.getExtras();
        platformNameToDownload = extras.getString("platform_downloaded");
	    
	 // Try to use more data here. ANDROID_ID is a single point of attack.
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
  
        // Created on the UI thread, so Runnables posted from the license callbacks run there.
        mHandler = new Handler();

        mLicenseCheckerCallback = new MyLicenseCheckerCallback();

        // Construct the LicenseChecker with a policy
        mChecker = new LicenseChecker(this,
        	new ServerManagedPolicy(this,new AESObfuscator(SALT, getPackageName(), deviceId)),
        	"YOUR_LICENSE_PUBLIC_KEY"); 	
        
        doCheck();
    }

    @Override
    protected Dialog onCreateDialog(int id) 
    {
	    // Dialog id 1 is the retry dialog and 0 is the buy dialog; displayDialog picks between
	    // them from the policy reason.
	    final boolean bRetry = (id == 1);
	    return new AlertDialog.Builder(this)
	        .setTitle("This application is NOT licensed")
	        .setMessage(bRetry ?
	                "Unable to validate license. Check to see if a network connection is available."
	             : "This application is not licensed. Please purchase it from Android Market.")
	        .setPositiveButton(bRetry ? "Retry" : "Buy", new DialogInterface.OnClickListener() 
	        {
		        // Captured at creation: showDialog reuses the same dialog for an id, so the id
		        // alone fixes what the button does.
		        boolean mRetry = bRetry;
		        public void onClick(DialogInterface dialog, int which) 
		        {
			        if (mRetry) 
			        {
			        	doCheck();
			        } 
			        else 
			        {
			        	Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://market.android.com/details?id=" + getPackageName()));
					    startActivity(marketIntent);
			         }
		        }
		      })
	        .setNegativeButton("Exit", new DialogInterface.OnClickListener() 
	        {
	        	public void onClick(DialogInterface dialog, int which) 
	        	{
	        		finish();
	        	}
	        })
	      .create();	        
    }
    
    /**
     * Runs the license check, or starts the game directly when none is needed.
     */
    private void doCheck() 
    {
    	// No applicable config means no check at all, so the game starts at once and this activity
    	// finishes.
    	if(this.needToDoLicenseCheck() == false)
    	{
    		//	SKIP PERFORMING LICENSE CHECK IF THE PLATFORM DOES NOT REQUIRE IT
    		
    		startSlamActivity();

    		return;	//	SKIP LICENSE CHECK
    	}

	    setProgressBarIndeterminateVisibility(true);
	    // The answer arrives asynchronously through mLicenseCheckerCallback.
	    mChecker.checkAccess(mLicenseCheckerCallback);
    }

    private void displayResult(final String result) 
    {
	    mHandler.post(new Runnable() 
	    {
	    	public void run() 
	    	{
	    		setProgressBarIndeterminateVisibility(false);
	    	}
	    });
    }

    private void displayDialog(final boolean showRetry)
    {
	    // Posted rather than run directly so dialog and progress changes happen on the UI thread.
	    mHandler.post(new Runnable()
	    {
	    	public void run()
	    	{
	    		setProgressBarIndeterminateVisibility(false);
	    		showDialog(showRetry ? 1 : 0);
	    	}
	    });
    }

    private class MyLicenseCheckerCallback implements LicenseCheckerCallback 
    {
	    public void allow(int policyReason) 
	    {
	    	// A check can finish after the user has left; the callback then does nothing.
	    	if (isFinishing()) 
	    	{
			     // Don't update UI if Activity is finishing.
			     return;
	    	}

	        // Should allow user access.
	        startSlamActivity();	    	
	    }

	    public void dontAllow(int policyReason) 
	    {
		    if (isFinishing()) 
		    {
		    	// Don't update UI if Activity is finishing.
		    	return;
		    }
		    
		    // Policy.RETRY means the server could not give an answer, so retrying is offered; any
		    // other refusal offers purchase.
		    displayDialog(policyReason == Policy.RETRY);
	    }

	    public void applicationError(int errorCode) 
	    {
		    if (isFinishing())
		    {
		    	// Don't update UI if Activity is finishing.
		    	return;
		    }
		    
		    // This is a polite way of saying the developer made a mistake
		    // while setting up or calling the license checker library.
		    // Please examine the error code and fix the error.
		    System.out.printf("Error during licensing check: %d\n", errorCode);
		    
		    // Setup errors are handled like a retryable failure.
		    displayDialog(true);
	    }
    }

    @Override
    protected void onDestroy()
    {
	    super.onDestroy();
	    // Lets the checker release its service connection when the activity goes away.
	    mChecker.onDestroy();
    }
    

    /**
     * Returns true only when an asset config.xml.png, or else config.xml, parses, has exactly one
     * <config> element, and one of its <platform> children has name ANDROID and active yes, both
     * ignoring case. E.g. <config><platform name="android" active="YES"/></config> gives true; a
     * missing asset, a parse error or active="no" gives false.
     */
    public boolean needToDoLicenseCheck()
    {
        AssetManager myassetman = getAssets();
        
        InputStream fis = null;
        
        try
        {
    		//	OPEN CONFIG IF IT EXISTS AS A PNG
        	fis = myassetman.open("config.xml.png");
        }
        catch(IOException e)
        {
        	// The .png name is tried first; either asset is parsed the same way, as XML.
        	try
        	{
        		//	COULD NOT OPEN - TRY AGAIN WITHOUT AS A PNG
        		fis = myassetman.open("config.xml");
        	}
        	catch(IOException e2) 
        	{
        		//	DID NOT HAVE CONFIG.xml - THEREFORE NO LICENSE CHECK!
        		return false; 
        	}
        }
        
        try
        {
	        if(fis!= null)
	        {
	        	//	PARSE config.xml TO SEE IF ANDROID IS SELECTED AS A PLATFORM
        		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	        	DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
	        	Document localXMLdoc = dBuilder.parse(fis);

	        	localXMLdoc.getDocumentElement().normalize();
	        	NodeList nList = localXMLdoc.getElementsByTagName("config");
	        	
	         	// Zero or several <config> elements mean no license check.
	         	if(nList.getLength() == 1)
	        	{
		        	Node nNode = nList.item(0);
	        		if (nNode.getNodeType() == Node.ELEMENT_NODE) 
		        	{
		        		Element eElement = (Element) nNode;

		        		NodeList platformsList = eElement.getElementsByTagName("platform");
		        		
		        		for(int i = 0; i < platformsList.getLength(); i++)
		        		{
			        		Node phNode = platformsList.item(i);
	
			        		if (phNode.getNodeType() == Node.ELEMENT_NODE) 
			        		{
			        			Element pElement = (Element) phNode;
	
			        			String platformName = pElement.getAttribute("name");
			        			
			        			if( (platformName == null)||(platformName.equalsIgnoreCase("ANDROID")) )
			        			{
			        				//	IS ANDROID, NOW IS LICENSING TURNED ON ??
			        				String licensing = pElement.getAttribute("active");
			        				
			        				if( (licensing != null)&&(licensing.equalsIgnoreCase("yes")) )
			        				{
			        					//	YES - ANDROID, AND LICENSED SOFTWARE
			        					return true;
			        				}
			        			}
	
		        			}
		        		}
		        	}
	        	}
	            
	        	fis.close();
	        }
        }
        catch(SAXException | IOException | ParserConfigurationException e)
        {
            // handle the IOException
        }
        
    	return false;
    }

    
    
    private void startSlamActivity()
    {
	    Intent slamIntent = new Intent(this, SlamActivity.class);
 
	    slamIntent.putExtra("platform_downloaded", this.platformNameToDownload);

	    startActivity(slamIntent);
	    // Removes this activity from the back stack, so Back from the game does not return here.
	    finish();
    }
}
