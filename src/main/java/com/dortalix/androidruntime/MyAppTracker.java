/*
 * Records an app install with MobileAppTracker when built with a non-null activity, using the
 * activity's base context.
 */
package com.dortalix.androidruntime;

import com.mobileapptracker.MobileAppTracker;

public class MyAppTracker {
	protected SlamActivity mSlamAndroid = null;
	private boolean bInitialized = false;
	
	// for App Ad Tracking
	private MobileAppTracker mobileAppTracker = null;
	
	public MyAppTracker(SlamActivity slam)
	{
        // store reference to slam activity
        if (slam != null)
        {
            mSlamAndroid = slam;
            mobileAppTracker =
          new MobileAppTracker(mSlamAndroid.getBaseContext());
          mobileAppTracker.trackInstall();
          
          // The flag stays false when slam is null, and then no tracker is created and no install
          // is tracked.
          bInitialized = true;
        }
	}
}
