/*
 * Keeps the activity and hands this object to native code through initializeNDK. LinkWithNDK
 * checks bInitialized, so repeated calls register a given instance only once.
 */
package com.dortalix.androidruntime;

public class Keyboard
{
	private SlamActivity mSlamAndroid = null;
	private boolean bInitialized = false;

	//	CONSTRUCTOR
	public Keyboard(SlamActivity app)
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
	
	private native void initializeNDK(Keyboard kb);
}
