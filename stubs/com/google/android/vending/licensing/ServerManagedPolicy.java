/*
 * Stand-in for the Google Play licensing library (LVL): the policy that would follow the licence
 * server's answers. The stand-in's server always refuses, so there is nothing to follow.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy
{
	/**
	 * Ignores its arguments, unlike the library's, which keeps its state through them.
	 */
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator)
	{
	}
}
