/*
 * Requests a Tapjoy connection and relays point results to native code. Each processResult_ method
 * tags its two strings with a request code from 0 to 3 and passes them unchanged to the native
 * tapjoyResult. LinkWithNDK registers this instance with native code only on its first call.
 */
package com.dortalix.androidruntime;

import com.tapjoy.TapjoyConnect;

public class MyTapjoy
{
	private SlamActivity mSlamAndroid = null;
	private boolean bInitialized = false;

	//	CONSTRUCTOR
	public MyTapjoy(SlamActivity app)
	{
		mSlamAndroid = app;
	}
	
	public void initialize(String id, String key)
	{
		// The activity is the context for the connection; GameTest shows this happens only when
		// both the id and the key are longer than two characters.
		TapjoyConnect.requestTapjoyConnect(mSlamAndroid, id, key);
	}
	
	public void LinkWithNDK()
	{
		if(bInitialized == false)
		{
			initializeNDK(this);
			
			bInitialized = true;
		}
	}
	
	//	The results arrive as commands on the UI thread and are handed on to the engine as they came
	public void processResult_QueryTapPoints(String success, String amount)
	{
		tapjoyResult(0, success, amount);
	}
	
	/**
	 * Here the second string carries error text rather than an amount, such as "no points" in
	 * CommandsTest.
	 */
	public void processResult_SpendTapPoints(String success, String error)
	{
		tapjoyResult(1, success, error);
	}
	
	public void processResult_AwardTapPoints(String success, String amount)
	{
		tapjoyResult(2, success, amount);
	}
	
	public void processResult_EarnedTapPoints(String success, String amount)
	{
		tapjoyResult(3, success, amount);
	}
	
	/********************************************************************************************************************************
	 * JNI CODE STARTS HERE
	 ********************************************************************************************************************************/
	
	private native void initializeNDK(MyTapjoy tj);
	
	//	request: 0 QUERY, 1 SPEND, 2 AWARD, 3 EARNED
	private native void tapjoyResult(int request, String success, String data);
}
