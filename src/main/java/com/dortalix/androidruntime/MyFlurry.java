/*
 * Passes this object to native code through initializeNDK. The bInitialized flag makes LinkWithNDK
 * a one-time step per instance, so calling it again does nothing.
 */
package com.dortalix.androidruntime;

public class MyFlurry
{
	private SlamActivity mSlamAndroid = null;
	private boolean bInitialized = false;

	//	CONSTRUCTOR
	public MyFlurry(SlamActivity app)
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
	
	private native void initializeNDK(MyFlurry fl);
}
