/*
 * Shows and removes Mobclix ads for the game activity, with this object handed to native code by
 * LinkWithNDK. show_ad and remove_ad only pass a command name and the type as text to the
 * activity. show_the_ad and remove_the_ad build, attach and tear down the ad views: type 0 is a
 * full-screen ad and type 1 a 320x50 banner. The listener callbacks then show or hide the banner
 * and the activity's busy indicator around full-screen ads.
 */
package com.dortalix.androidruntime;

import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixFullScreenAdView;
import com.mobclix.android.sdk.MobclixFullScreenAdViewListener;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;

public class MyMobClix implements MobclixFullScreenAdViewListener, MobclixAdViewListener {
	protected SlamActivity mSlamAndroid = null;
	private boolean bInitialized = false;
	private boolean bSetUpAdView = false;
	
	// to show ads
	private MobclixFullScreenAdView fsAdView = null;
	private MobclixMMABannerXLAdView banAdView = null;
	
	public MyMobClix(SlamActivity slam)
	{
        // store reference to slam activity
        if (slam != null)
        {
            mSlamAndroid = slam;
            // show_ad and remove_ad check this flag, so an object built with a null activity sends
            // no commands.
            bInitialized = true;
        }
	}
	
	public void LinkWithNDK()
	{
		// Native code gets this instance, which lets it call the public methods.
		initializeNDK(this);
	}
	
    private native void initializeNDK(MyMobClix mc);
    
	public void show_ad(int type)
	{
		if (bInitialized)
		{
			mSlamAndroid.SendCommandMessage("SHOW_MOBCLIX_AD", String.valueOf(type));
		}
	}
	
	public void show_the_ad(int type)
	{
		try{
			if (type == 0)
			{
				if (fsAdView == null)
				{
					// The full-screen view is made once and then reused, so the listener is
					// registered only once.
					fsAdView = new MobclixFullScreenAdView(mSlamAndroid);
					fsAdView.addMobclixAdViewListener(this);
				}
				fsAdView.requestAndDisplayAd();
			}
			else if (type == 1)
			{
				if (banAdView == null)
				{
					banAdView = new MobclixMMABannerXLAdView(mSlamAndroid);
					banAdView.addMobclixAdViewListener(this);
				}
				
				// The banner is added to the content view once, at the top left and hidden;
				// onSuccessfulLoad makes it visible. Without the flag, each request would add the
				// same view again.
				if (!bSetUpAdView)
				{
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(320, 50);
					params.gravity = Gravity.TOP | Gravity.LEFT;
					mSlamAndroid.addContentView(banAdView, params);
					banAdView.bringToFront();
					banAdView.setBackgroundColor(Color.GREEN);
					banAdView.setVisibility(View.GONE);
					bSetUpAdView = true;
				}
				
				// Each type-1 call asks for a new ad, even when the banner is already set up.
				banAdView.getAd();
								
			}
		}catch (Exception e)
		{
			// Failures are only logged, so the caller never sees an exception.
			Log.i("MobClix", String.valueOf(e.getMessage()));
			Log.i("MobClix", Log.getStackTraceString(e));
		}
	}
	
	public void remove_ad(int type)
	{
		if (bInitialized)
		{
			mSlamAndroid.SendCommandMessage("REMOVE_MOBCLIX_AD", String.valueOf(type));
		}
	}
	
	public void remove_the_ad(int type)
	{
		// Type 0 has no removal path; that view stays cached.
		if (type == 0)
			;//do nothing
		else if (type == 1)
		{
			if (banAdView != null)
			{
				banAdView.cancelAd();
				banAdView.pause();
				banAdView.setVisibility(View.GONE);
				banAdView.removeMobclixAdViewListener(this);
				((ViewGroup)mSlamAndroid.findViewById(android.R.id.content)).removeView(banAdView);
				banAdView.destroy();
				banAdView = null;
				bSetUpAdView = false;
			}
		}
	}
	
	// full screen ad
	
	@Override
	public String keywords(){
		return null;
	}
	
	@Override
	public void onDismissAd(MobclixFullScreenAdView adView) {
		Log.i("MYMOBCLIX", "onDismissAd");
		// Hides the busy indicator that onPresentAd showed.
		mSlamAndroid.mBusyIndicator.hideBusy();
	}

	@Override
	public void onFailedLoad(MobclixFullScreenAdView adView, int errorCode) {
		Log.i("MYMOBCLIX", "onFailedLoad fullscreen " + errorCode);
	}

	@Override
	public void onFinishLoad(MobclixFullScreenAdView adView) {
		Log.i("MYMOBCLIX", "onFinishLoad");
	}

	@Override
	public void onPresentAd(MobclixFullScreenAdView adView) {
		Log.i("MYMOBCLIX", "onPresentAd");
		mSlamAndroid.mBusyIndicator.showBusy("Please wait...");
	}
	
	@Override
	public void onSuccessfulLoad(MobclixAdView adView) {
		Log.i("MYMOBCLIX", "onSuccessfulLoad");
		adView.setVisibility(View.VISIBLE);
	}
		
	@Override
	public void onAdClick(MobclixAdView adView) {
	}

	@Override
	public void onCustomAdTouchThrough(com.mobclix.android.sdk.MobclixAdView adView, String keys){
		
	}

	@Override
	public void onFailedLoad(MobclixAdView adView, int errorCode) {
		Log.i("MYMOBCLIX", "onFailedLoad banner " + errorCode);
		// Hides the banner again after a failed load, which undoes any earlier onSuccessfulLoad.
		adView.setVisibility(View.GONE);
	}

	@Override
	public String query(){
		return null;
	}

	@Override
	public boolean onOpenAllocationLoad(com.mobclix.android.sdk.MobclixAdView adView, int openAllocationCode) {
		
		// Only code -1006 resumes the request and returns true; -750, -10100 and any other code
		// return false.
		if (openAllocationCode == -750)
		{
			return false;
		}
		else if (openAllocationCode == -10100)
		{
			return false;
		}
		else if (openAllocationCode == -1006)
		{
			// manually continue the request process
			adView.continueRequest();
			return true; 
		}
		
		return false; 
	}
}
