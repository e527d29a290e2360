/*
 * Stand-in for the OpenFeint SDK: logs what it was asked. There is no OpenFeint service here.
 */
package com.openfeint.api;

import android.content.Context;
import android.util.Log;

public class OpenFeint
{
	public static void initialize(Context context)
	{
		Log.i("OpenFeint", "initialize: " + context.getPackageName());
	}
}
