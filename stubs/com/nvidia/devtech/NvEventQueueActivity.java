/*
 * Stand-in for the native engine's Java host activity (NVIDIA's NvEvent framework). The real one
 * runs the engine's thread and GL surface; this one keeps only the flags and calls that
 * SlamActivity uses, so the project's code runs.
 */
package com.nvidia.devtech;

import android.app.Activity;
import android.util.Log;

public abstract class NvEventQueueActivity extends Activity
{
	protected boolean wantsMultitouch = false;
	protected boolean supportPauseResume = false;
	protected boolean trapBackButton = false;

	/** Stops the engine's thread; the stand-in has none, so it only logs. */
	public void quitAndWait()
	{
		Log.i("NvEventQueueActivity", "quitAndWait");
	}

	/** The back key is consumed while trapBackButton is set. */
	@Override
	public void onBackPressed()
	{
		if(trapBackButton)
			return;
		super.onBackPressed();
	}
}
