/*
 * Adapts the In-App Purchasing SDK's asynchronous callbacks into integer state codes that
 * SlamActivity can poll. The constructor registers the observer. onSdkAvailable then records
 * sandbox mode, asks for the user ID and enables billing. requestPurchase marks one item as
 * pending (state -1) and starts the SDK purchase. The SDK later calls onPurchaseResponse, which
 * hands the result to ProcessPurchaseResponce on a new thread. That worker validates the receipt
 * with an HTTP GET, stores 2 or 0 in purchaseState and clears the in-progress flag. The SDK
 * thread, the worker thread and the polling caller share these flags, which is why they are
 * volatile.
 */
package com.dortalix.androidruntime;

import android.util.Log;
import android.widget.Toast;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AmazonInAppBilling  extends BasePurchasingObserver {

    private static final String TAG = "com.dortalix.amazoninapp";

	
	private SlamActivity mSlamAndroid = null;
	private boolean bInitialized = false;
	
    private volatile boolean bPurchaseInProgress = false;
    /**
     * Purchase outcome read by getPurchaseState: -1 while a request is pending, 2 after a
     * successful validation, 0 after any failure.
     */
    private volatile int purchaseState = -3;
    private volatile String purchaseUID = "";
    private volatile String currentUserId = "";
    
	/**
	 * These flags are static, so every instance shares them, although the SDK calls back only the
	 * instance registered last.
	 */
	private static volatile boolean bRequestingUserId = false;
	private static volatile boolean bSandboxMode = false;
    private static volatile boolean bBillingIsSupported = false;
    
    // base URL for in-app purchase verification
	private volatile String baseValidationURLSandbox = "http://www.validation.example/aiaprv_sand.php";
	private volatile String baseValidationURL = "http://www.validation.example/aiaprv.php";
    
	public AmazonInAppBilling(SlamActivity app) {
		super(app);
		mSlamAndroid = app;
		bInitialized = true;
		// Without this registration none of the on* callbacks below would reach this object.
		PurchasingManager.registerObserver(this);
	}
	
    public void onStart() {
    }
    
    public void onStop() {
    }
    
    public void onDestroy() {
        // nothing to tidy up
    }
    
	@Override
	/**
	 * Called by the In-App Purchasing SDK with the result of a purchase request;
	 * the response is processed on a separate thread.
	 *
	 * @param purchaseResponse - The PurchaseResponse object containing the result of the 
	 * purchase call.
	 */
	public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
		// The worker thread is needed because processing the response makes a blocking HTTP
		// request.
		Runnable r = new ProcessPurchaseResponce(this, purchaseResponse);	
		new Thread(r).start();
	}
	   
	@Override
	/**
	 * Called by the In-App Purchasing SDK once it is available; marks billing as
	 * supported and requests the user ID.
	 *
	 * @param isSandboxMode - Will be true if the device is using the In-App 
	 * Purchasing sandbox.  Will be false otherwise.
	 */
	public void onSdkAvailable(final boolean isSandboxMode) {
		Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);
		bSandboxMode = isSandboxMode;
		// Billing is enabled only after the user ID request is issued; requestPurchase refuses to
		// start before bBillingIsSupported is true.
		requestUserId();
		bBillingIsSupported = true;
	}
	
	
    public void requestUserId() {
    	// The flag stays set until onGetUserIdResponse arrives, so repeated calls while a lookup
    	// is outstanding issue only one SDK request.
    	if (!bRequestingUserId) {
	        bRequestingUserId = true;
	    	PurchasingManager.initiateGetUserIdRequest();
   	 	}
    }

	@Override
	/**
	 * Called by the In-App Purchasing SDK with the response to the "GetUserId" request.
	 * The user ID is stored and sent along with purchase validation requests.
	 *
	 * @param getUserIdResponse - The GetUserIdResponse containing the User ID.
	 */
    public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
		Log.v(TAG, "onGetUserIdResponse recieved: Response -" + getUserIdResponse);
		Log.v(TAG, "RequestId:" + getUserIdResponse.getRequestId());
		Log.v(TAG, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());
		if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
			String userId = getUserIdResponse.getUserId();
			currentUserId = userId;		
		} else {
			Log.v(TAG, "onGetUserIdResponse: Unable to get user ID.");
		}
		// The flag is cleared on failure too, so the next requestUserId call can try again.
		bRequestingUserId = false;
	}

    /**
     * If item "a" is pending, a poll for "b" returns -3. A poll for "a" returns -1 while the user
     * ID lookup runs, 0 while no user ID is stored, and otherwise purchaseState. Any exception
     * also yields 0.
     */
    public int getPurchaseState(String uID) {
    	int result = 0;
    	try {
    	    // -3: another item's purchase is in progress
    	    if (bPurchaseInProgress) {
    	    	if ((purchaseUID != null) &&(purchaseUID.length() > 0) && (purchaseUID.compareTo(uID) != 0)) {
    	    		return -3;
    	    	}
    	    }
        	if (bRequestingUserId) {
        		return -1;
        	} else if (currentUserId == ""){
        		Log.i(TAG, "ERROR: getPurchaseState currentUserId not set!");
        		return 0;
        	}
           	result = purchaseState;
    	}
    	catch(Exception e) {
    		Log.i(TAG, "ERROR: getPurchaseState - " + e.getMessage());
    		return 0;    		
    	}
    	return result;
    }
    
    public int requestPurchase(String uID) {
    	// -2: request not made, -4: a purchase is already in progress, 1: request sent
    	int result = -2;
    	try {
		    if (bPurchaseInProgress) {
	            result = -4;
			} else {
		        if (bBillingIsSupported) {
		        	// The state fields are written only after the SDK call returns. If the call
		        	// throws, the method returns -2 and no purchase is marked in progress.
		        	PurchasingManager.initiatePurchaseRequest(uID);
			        bPurchaseInProgress = true;
			        purchaseState = -1;
			        purchaseUID = uID;
			        // The user ID is refreshed because validation sends it to the server alongside
			        // the receipt token.
			        requestUserId();
			        result = 1;
	        	} else {
	        		Log.d(TAG, "Billing not supported");
			        Toast.makeText(mSlamAndroid, "Billing not supported", Toast.LENGTH_LONG).show();
    			}
			}
    	}
    	catch(Exception e) {
    		return result;    		
    	}
    	return result;
    }
    
    
    public boolean isBillingSupported() {
    	return bBillingIsSupported;
    }


    /**
     * Runs once per purchase response and turns the SDK status into purchaseState.
     */
    public class ProcessPurchaseResponce implements Runnable {
    	private PurchaseResponse purchaseResponse;
    	private AmazonInAppBilling amazonInAppBilling;
    	
    	public ProcessPurchaseResponce(AmazonInAppBilling aiab, PurchaseResponse pr) {
    		amazonInAppBilling = aiab;
    		purchaseResponse = pr;
    	}
    	   	
    	@Override
    	public void run() {
   		    boolean foundResult = false;
   		    Receipt receipt = purchaseResponse.getReceipt();
    		switch(purchaseResponse.getPurchaseRequestStatus()) {
    		case SUCCESSFUL:
    		case ALREADY_ENTITLED:
    			/*
    			 * Validate the receipt with the server.
    			 */
    			//add receipt data to request
    	   		foundResult = true;
    	   		{
		   			boolean failed = false;
		   			String tokenString = receipt.getPurchaseToken();
		   			// Newlines are removed so the token fits on the single-line query string.
		   			tokenString =  tokenString.replaceAll("\n", "");
		   			String validationURL = (bSandboxMode) ? baseValidationURLSandbox : baseValidationURL;
		   			Log.v(TAG, "onPurchaseResponse validation URL: " + validationURL);
		   			// If no user ID has been stored yet, the user parameter is sent as an empty
		   			// value.
		   			validationURL += "?token=" + tokenString + "&user=" + currentUserId;
		   			HttpGet httpRequest = null;
		   			try {
		   				httpRequest = new HttpGet();
						httpRequest.setURI(new URI(validationURL));
					} catch (URISyntaxException e) {
						e.printStackTrace();
						failed = true;
					}
					HttpResponse response = null;
					if (!failed) {
				   		HttpClient httpclient = new DefaultHttpClient();
				   		try {
								response = httpclient.execute(httpRequest);
						} catch (ClientProtocolException e) {
								e.printStackTrace();
								failed = true;
						} catch (IOException e) {
								e.printStackTrace();
								failed = true;
						}
					}
			   		// On a URI or network error responseCode stays 0, which takes the failure
			   		// branch below.
			   		int responseCode = 0;
			   		if (!failed) {
			   			responseCode = response.getStatusLine().getStatusCode();
			   		}
	   		        // Only HTTP 200 counts as validated; for example, a 500 status or an
	   		        // IOException both set the state to 0.
	   		        if (responseCode == 200) {
	   		        	purchaseState = 2;
	   		        } else {
						purchaseState = 0;
	   		        }
	    	   } 
	    	   break;
    		case FAILED:
    		case INVALID_SKU:
	   		    /*
	   		     * Failures and invalid SKUs mark the purchase as failed.
	   			 */
	   			purchaseState = 0;
	   		    foundResult = true;
	   			break;
			// Any other status leaves foundResult false and falls through to the failure
			// assignment after the switch.
			default :
				break;
    		}
    		
    		// purchaseState is always written before this flag clears. That stops a new
    		// requestPurchase from resetting the state to -1 before the result is stored.
    		bPurchaseInProgress = false;
    		if (!foundResult) {
				purchaseState = 0;
    		}	
    	}
    }
    
}
