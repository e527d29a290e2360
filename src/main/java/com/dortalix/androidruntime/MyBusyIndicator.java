/*
 * Shows or hides one spinner dialog over SlamActivity. showBusy and hideBusy never touch the
 * dialog: they send SHOW_BUSY or HIDE_BUSY command messages to the activity. show creates or
 * dismisses the dialog itself.
 */
package com.dortalix.androidruntime;

import android.app.ProgressDialog;

public class MyBusyIndicator
{
	
	private SlamActivity mSlamAndroid = null;

	//	CONSTRUCTOR
	public MyBusyIndicator(SlamActivity app)
	{
		mSlamAndroid = app;
	}
	
	private ProgressDialog mBusyDialog = null;
	private boolean bInitialized = false;
	
	public void LinkWithNDK()
	{
		// Guarded so native code receives this instance at most once.
		if(bInitialized == false)
		{
			initializeNDK(this);
			
			bInitialized = true;
		}
	}
	
	public void show(boolean bEnable, String text)
	{
		if(bEnable == false)
		{
			if(mBusyDialog != null)
			{
				if(mBusyDialog.isShowing())
				{
					mBusyDialog.dismiss();
				}
				
				// Cleared so the next enable builds a fresh dialog.
				mBusyDialog = null;
			}
		}
		else
		{
			// Only one dialog exists at a time: enabling while one is showing keeps the old text.
			if(mBusyDialog == null)
			{
				mBusyDialog = ProgressDialog.show(mSlamAndroid,"PLEASE WAIT",text,true);
				mBusyDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
		}
	}
	
	public void showBusy(String text)
	{
		mSlamAndroid.SendCommandMessage("SHOW_BUSY",text);
	}
	
	public void hideBusy()
	{
		mSlamAndroid.SendCommandMessage("HIDE_BUSY");
	}
	
	/********************************************************************************************************************************
	 * JNI CODE STARTS HERE
	 ********************************************************************************************************************************/
	
	private native void initializeNDK(MyBusyIndicator ste);
	
	private void trapSystemBackButton(boolean bTrap)
	{
		mSlamAndroid.trapSystemBackButton(bTrap);
	}
	
	private void exitGame()
	{
		mSlamAndroid.SendCommandMessage("EXIT_GAME");
	}
}
