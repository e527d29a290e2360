/*
 * Stand-in for the Google Play licensing library (LVL): the obfuscator that a policy keeps its
 * cached answers with. The stand-in caches nothing, so it only holds its inputs.
 */
package com.google.android.vending.licensing;

public class AESObfuscator
{
	/**
	 * Ignores its arguments, unlike the library's, which derives an AES key from them.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId)
	{
	}
}
