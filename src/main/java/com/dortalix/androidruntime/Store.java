/*
 * Answers native purchase calls by forwarding them to whichever billing helper the activity holds.
 * The private methods have no Java caller here and are reached from the native side once
 * LinkWithNDK has registered this instance. Each one checks mGoogleInApp first, then mAmazonInApp.
 * When both are null it returns a fixed answer: -2 for a purchase request, 0 for a state query and
 * false for the support check.
 */
package com.dortalix.androidruntime;

/**
 * The engine's way to the billing helper that the config selected: Google first, then Amazon.
 */
public class Store
{
	private SlamActivity mSlamAndroid = null;
	private boolean bInitialized = false;

	//	CONSTRUCTOR
	public Store(SlamActivity app)
	{
		mSlamAndroid = app;
	}
	
	public void LinkWithNDK()
	{
		if(bInitialized == false)
		{
			initializeNDK(this);
			
			bInitialized = true;
		}
	}
	
	/********************************************************************************************************************************
	 * JNI CODE STARTS HERE
	 ********************************************************************************************************************************/
	
	private native void initializeNDK(Store st);
	
	private int requestPurchase(String uID)
	{
		// If both helpers were set, the Google one would always answer; GameTest shows the config
		// leaves only one of them created.
		if(mSlamAndroid.mGoogleInApp != null)
			return mSlamAndroid.mGoogleInApp.requestPurchase(uID);
		if(mSlamAndroid.mAmazonInApp != null)
			return mSlamAndroid.mAmazonInApp.requestPurchase(uID);
		return -2;	//	NO BILLING SERVICE
	}
	
	private int getPurchaseState(String uID)
	{
		if(mSlamAndroid.mGoogleInApp != null)
			return mSlamAndroid.mGoogleInApp.getPurchaseState(uID);
		if(mSlamAndroid.mAmazonInApp != null)
			return mSlamAndroid.mAmazonInApp.getPurchaseState(uID);
		return 0;	//	NOT PURCHASED
	}
	
	private boolean isBillingSupported()
	{
		if(mSlamAndroid.mGoogleInApp != null)
			return mSlamAndroid.mGoogleInApp.isBillingSupported();
		if(mSlamAndroid.mAmazonInApp != null)
			return mSlamAndroid.mAmazonInApp.isBillingSupported();
		return false;
	}
}
