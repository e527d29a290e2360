/*
 * Stand-in for the Google Play licensing library (LVL) and the licence server behind it. It has
 * no server to ask and makes no key: every check is refused (NOT_LICENSED).
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LicenseChecker
{
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey)
	{
	}

	/** Answers on the main thread, as the library does once the server has replied. */
	public void checkAccess(final LicenseCheckerCallback callback)
	{
		Log.i("LicenseChecker", "checkAccess: refused");
		mHandler.post(new Runnable()
		{
			public void run()
			{
				// Always refuses without asking Google Play, unlike the library, which asks the
				// licensing service.
				callback.dontAllow(Policy.NOT_LICENSED);
			}
		});
	}

	public void onDestroy()
	{
	}
}
