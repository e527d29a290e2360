/*
 * Stand-in for the Tapjoy SDK: a connection that logs what it was asked. There is no Tapjoy
 * server here, so it reaches none.
 */
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect
{
	public static void requestTapjoyConnect(Context context, String appID, String secretKey)
	{
		Log.i("TapjoyConnect", "requestTapjoyConnect: " + appID);
	}
}
