/*
 * Stand-in for the Google Play licensing library (LVL): what a licence check answers to.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback
{
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
