/*
 * Wraps an in-app billing service: it starts a purchase for an item ID and lets the caller poll a
 * numeric state until the purchase resolves. The constructor wires a BillingService, a
 * PurchaseDatabase and the inner SlamPurchaseObserver, registered with ResponseHandler, whose
 * callbacks are the only writers of the billing-supported flag and the only code that ends a
 * purchase. requestPurchase, the callbacks and getPurchaseState share bPurchaseInProgress,
 * purchaseState and purchaseUID, which are volatile so a write is seen by reads on other threads.
 * The owning activity must forward onStart, onStop and onDestroy so the observer is registered
 * between onStart and onStop and the service is unbound in onDestroy.
 */
package com.dortalix.androidruntime;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.dortalix.googleinapp.BillingService;
import com.dortalix.googleinapp.BillingService.RequestPurchase;
import com.dortalix.googleinapp.BillingService.RestoreTransactions;
import com.dortalix.googleinapp.Consts;
import com.dortalix.googleinapp.Consts.PurchaseState;
import com.dortalix.googleinapp.Consts.ResponseCode;
import com.dortalix.googleinapp.PurchaseDatabase;
import com.dortalix.googleinapp.PurchaseObserver;
import com.dortalix.googleinapp.ResponseHandler;

public class GoogleInAppBilling 
{
	private SlamActivity mSlamAndroid = null;
	private boolean bInitialized = false;

    /**
     * Static, so every instance shares it; it starts false and becomes true only when
     * onBillingSupported(true) arrives, so purchases return -2 until then.
     */
    private static volatile boolean bBillingIsSupported = false;
    private SlamPurchaseObserver mSlamPurchaseObserver = null;
    private Handler mHandler = null;
    
    //	CONSTRUCTOR
    public GoogleInAppBilling(SlamActivity app)
    {
    	mSlamPurchaseObserver = null;
    	mHandler = null;
        mSlamAndroid = app;
        
    	mHandler = new Handler();
    	mSlamPurchaseObserver = new SlamPurchaseObserver(mHandler);
    	
    	ResponseHandler.register(mSlamPurchaseObserver);
    	
    	mBillingService = new BillingService();
    	mBillingService.setContext(this.mSlamAndroid);
    	
    	mPurchaseDatabase = new PurchaseDatabase(this.mSlamAndroid);
    	
    	ResponseHandler.register(mSlamPurchaseObserver);
    	
        // Check if billing is supported.
        if (!mBillingService.checkBillingSupported()) 
        {
        	bBillingIsSupported = false;
        	Log.d(TAG, "BilingService: Cannot Connect ID");
        }
    }
	
    
    private static final String TAG = "com.dortalix.googleinapp";

    private BillingService mBillingService;
    private PurchaseDatabase mPurchaseDatabase;

    
    private static final String DB_INITIALIZED = "googleinapp_db_initialized";

    /**
     * Asks the service to restore past transactions only until one restore has succeeded:
     * onRestoreTransactionsResponse then stores DB_INITIALIZED = true in this activity's private
     * preferences.
     */
    private void restoreDatabase() 
    {
        SharedPreferences prefs = mSlamAndroid.getPreferences(Context.MODE_PRIVATE);
        boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
        if (!initialized) 
        {
            mBillingService.restoreTransactions();
            Toast.makeText(mSlamAndroid, "Restoring transaction", Toast.LENGTH_LONG).show();
        }
    }
    
    public void onStart() 
    {
        if( mSlamPurchaseObserver != null )
        {
            ResponseHandler.register(mSlamPurchaseObserver);
        }
    }
    
    public void onStop()
    {
        if (mSlamPurchaseObserver != null)
        {
            ResponseHandler.unregister(mSlamPurchaseObserver);
        }
    }

    /**
     * After this both fields are null, so a later requestPurchase lands in its catch or its else
     * branch and returns -2.
     */
    public void onDestroy() 
    {
        if (mPurchaseDatabase != null)
        {
            mPurchaseDatabase.close();
        }

        if (mBillingService != null) 
        {
            mBillingService.unbind();
        }
        
        mPurchaseDatabase = null;
        mBillingService = null;
    }
    
    private volatile boolean bPurchaseInProgress = false;
    /**
     * Starts at -3 (unknown). Besides the codes listed below, the code also sets -1 while waiting,
     * 3 for refunded, -5 for canceled and -7 for item unavailable.
     */
    private volatile int purchaseState = -3;
    /**
     * Item of the most recently started purchase; callbacks for any other item are ignored.
     */
    private volatile String purchaseUID = "";
    /*
    0 - BUY FAILED
    1 - BUY IN PROGRESS
    2 - BUY COMPLETE!
	-3 - UNKNOWN
	-2 - GOOGLE PLAY CALLED ABORTED - BILLING NOT SUPPORTED
	-4 - BUY ALREADY IN PROGRESS
    */

    public int requestPurchase(String uID)	//	RETURNS ONE OF THE STATUS CODES ABOVE
    {
    	int retval = 1;	//	1 - BUY IN PROGRESS
    	
    	try
    	{
	    	// Only one purchase runs at a time: a second call before a final callback gets -4 and
	    	// changes nothing.
	    	if(bPurchaseInProgress)
	    	{
	    		retval = -4;	//	BUY ALREADY IN PROGRESS
	    	}
	    	else if (bBillingIsSupported && mBillingService.requestPurchase(uID,null))
	        {
	    		// Set only after the service accepted the request; any final observer callback
	    		// clears it.
	    		bPurchaseInProgress = true;
	    		purchaseState = -1;	//	WAITING FOR THE PURCHASE RESULT
	    		purchaseUID = uID;
	    		mSlamAndroid.mBusyIndicator.showBusy("Purchasing...");
	        }
	        else 
	        {
	        	Log.d(TAG, "Billing not supported");
	        	Toast.makeText(mSlamAndroid, "Billing not supported", Toast.LENGTH_LONG).show();
	        	
	        	retval = -2;	//	GOOGLE PLAY CALLED ABORTED - BILLING NOT SUPPORTED
	        }
    	}
    	catch(Exception e)
    	{
    		// Any exception, including a null service after onDestroy, hides the busy indicator
    		// and reports -2.
    		mSlamAndroid.mBusyIndicator.hideBusy();
			retval = -2;	//	GOOGLE PLAY CALLED ABORTED - BILLING NOT SUPPORTED
    	}
        
        return retval;
    }
    
    /**
     * While another item is being bought, any other uID gets -3; otherwise the single shared
     * purchaseState is returned, e.g. -1 while waiting and 2 once bought.
     */
    public int getPurchaseState(String uID)	//	RETURNS 0 if the ITEM WAS NOT PURCHASED
    {
    	int retval = -3;	//	UNKNOWN
    	
    	try
    	{
	    	if(bPurchaseInProgress && (purchaseUID != null) && (purchaseUID.length()>0) && (purchaseUID.compareTo(uID) != 0))
	    	{
	    		retval = -3;	//	IT IS BUSY PURCHASING SOMETHING ELSE
	    	}
	    	else
	    	{
	        	retval = purchaseState;
	    	}
    	}
    	catch(Exception e)
    	{
			Log.i(TAG, "ERROR: getPurchaseState - " + e.getMessage());
	        mSlamAndroid.mBusyIndicator.hideBusy();
	        retval = 0;	//	0 - NOT PURCHASED - ALLOW OTHERS
    	}
        
        return retval;
    }

    /**
     * Turns service callbacks into the shared flag and state codes, and hides the busy indicator
     * when a purchase reaches a final result.
     */
    private class SlamPurchaseObserver extends PurchaseObserver 
    {
        public SlamPurchaseObserver(Handler handler) 
        {
            super(GoogleInAppBilling.this.mSlamAndroid, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) 
        { 
        	Log.i(TAG, "supported: " + supported);
	        if (supported) 
	        {
	        	// Runs the one-time restore before purchases are enabled.
	        	restoreDatabase();
	        	
	        	bBillingIsSupported = true;
	        } 
	        else 
	        {
	        	bBillingIsSupported = false;
	        }
        }
        
        @Override
        public void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload) 
        {
        	Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
        	
        	// Compares against the last requested item, so a state change for another product
        	// leaves the polled state and the busy indicator untouched.
        	if(GoogleInAppBilling.this.purchaseUID.compareTo(itemId) != 0)
        	{
        		Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState + " IGNORING - NOT THE CORRECT itemID");
        	}
        	else
        	{
        		// Every outcome clears bPurchaseInProgress: PURCHASED gives 2, CANCELED gives -5,
        		// REFUNDED gives 3 and anything else gives 0.
        		if (purchaseState == Consts.PurchaseState.PURCHASED) 
	            {
	            	GoogleInAppBilling.this.purchaseState = 2;	//	PURCHASE COMPLETE
	            	GoogleInAppBilling.this.bPurchaseInProgress = false;
	            } 
	        	else if (purchaseState == Consts.PurchaseState.CANCELED) 
	        	{
	        		GoogleInAppBilling.this.purchaseState = -5;	//	CANCELED
	        		GoogleInAppBilling.this.bPurchaseInProgress = false;
	            }
	            else if (purchaseState == Consts.PurchaseState.REFUNDED) 
	            {
	            	GoogleInAppBilling.this.purchaseState = 3;	//	PURCHASE REFUNDED
	            	GoogleInAppBilling.this.bPurchaseInProgress = false;
	            }
	            else
	            {
	            	GoogleInAppBilling.this.purchaseState = 0;	//	NOT PURCHASED
	            	GoogleInAppBilling.this.bPurchaseInProgress = false;
	            }
	        	
	        	GoogleInAppBilling.this.mSlamAndroid.mBusyIndicator.hideBusy();
        	}
        }

        @Override
        public void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode) 
        {
            Log.d(TAG, request.mProductId + ": " + responseCode);
            
            boolean bHideBusy = false;
            
            // RESULT_OK only means the request was sent; the result comes later through
            // onPurchaseStateChange, so the busy indicator stays up and the purchase stays in
            // progress.
            if (responseCode == ResponseCode.RESULT_OK) 
            {
                Log.i(TAG, "purchase was successfully sent to server");
                //	WAIT FOR THE PURCHASE STATE CHANGE
            } 
            else if (responseCode == ResponseCode.RESULT_USER_CANCELED)
            {
                Log.i(TAG, "user canceled purchase");
            	GoogleInAppBilling.this.purchaseState = -5;	//	CANCELED
            	GoogleInAppBilling.this.bPurchaseInProgress = false;
            	bHideBusy = true;
            }
            else if (responseCode == ResponseCode.RESULT_BILLING_UNAVAILABLE)
            {
                Log.i(TAG, "billing not available");
            	GoogleInAppBilling.this.purchaseState = -2;
            	GoogleInAppBilling.this.bPurchaseInProgress = false;
            	bHideBusy = true;
            }
            else if(responseCode == ResponseCode.RESULT_ITEM_UNAVAILABLE)
            {
                Log.i(TAG, "billing item not available");
            	GoogleInAppBilling.this.purchaseState = -7;	//	ITEM NOT AVAILABLE
            	GoogleInAppBilling.this.bPurchaseInProgress = false;
            	bHideBusy = true;
            }
            else 
            {
                Log.i(TAG, "purchase failed");
            	GoogleInAppBilling.this.purchaseState = 0;	//	NOT PURCHASED
            	GoogleInAppBilling.this.bPurchaseInProgress = false;
            	bHideBusy = true;
            }
            
            // Hidden only for final responses, matching the showBusy in requestPurchase.
            if(bHideBusy)
            {
            	GoogleInAppBilling.this.mSlamAndroid.mBusyIndicator.hideBusy();
            }
        }

        @Override
        public void onRestoreTransactionsResponse(RestoreTransactions request,ResponseCode responseCode)
        {
	        // Only a successful restore sets DB_INITIALIZED, so a failed one is tried again on the
	        // next supported-billing callback.
	        if (responseCode == ResponseCode.RESULT_OK) 
	        {
	        	Log.d(TAG, "completed RestoreTransactions request");
	        	// Update the shared preferences so that we don't perform
	        	// a RestoreTransactions again.
	        	SharedPreferences prefs = mSlamAndroid.getPreferences(Context.MODE_PRIVATE);
	        	SharedPreferences.Editor edit = prefs.edit();
	        	edit.putBoolean(DB_INITIALIZED, true);
	        	edit.commit();
	        }
	        else 
	        {
	        	Log.d(TAG, "RestoreTransactions error: " + responseCode);
	        }
	    }
    }
    
    public boolean isBillingSupported()
    {
    	return bBillingIsSupported;
    }
}
