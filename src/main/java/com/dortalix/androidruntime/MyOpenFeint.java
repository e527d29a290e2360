/*
 * Gives native code a Java object whose methods open the OpenFeint screens. LinkWithNDK registers
 * this instance once. The other methods call the library's initialize and Dashboard entries, using
 * the activity held since construction.
 */
package com.dortalix.androidruntime;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.ui.Dashboard;

public class MyOpenFeint
{
	private SlamActivity mSlamAndroid = null;
	private boolean bInitialized = false;

	//	CONSTRUCTOR
	public MyOpenFeint(SlamActivity app)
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
	
	public void openfeint_initialize()
	{
		// The activity is the context the library is initialized with; CommandsTest sees this call
		// logged with the package name.
		OpenFeint.initialize(mSlamAndroid);
	}
	
	public void openfeint_showDashboard()
	{
		Dashboard.open();
	}
	
	//	category: 1 one leaderboard (leaderID), 2 the achievements, anything else the dashboard
	public void openfeint_launch(int category, String leaderID)
	{
		// For example, category 1 with "board7" opens that leaderboard, while 0, 3 or any other
		// value falls back to the main dashboard and ignores leaderID.
		if(category == 1)
			Dashboard.openLeaderboard(leaderID);
		else if(category == 2)
			Dashboard.openAchievements();
		else
			Dashboard.open();
	}
	
	/********************************************************************************************************************************
	 * JNI CODE STARTS HERE
	 ********************************************************************************************************************************/
	
	private native void initializeNDK(MyOpenFeint of);
}
