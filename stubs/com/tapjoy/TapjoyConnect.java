/*
 * Stand-in for the Tapjoy SDK: a connection that logs what it was asked. There is no Tapjoy
 * server here, so it reaches none.
 */
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect
{
	private static TapjoyConnect sInstance = null;

	private TapjoyConnect()
	{
	}

	public static void requestTapjoyConnect(Context context, String appID, String secretKey)
	{
		Log.i("TapjoyConnect", "requestTapjoyConnect: " + appID);
		sInstance = new TapjoyConnect();
	}

	public static TapjoyConnect getTapjoyConnectInstance()
	{
		return sInstance;
	}
}
