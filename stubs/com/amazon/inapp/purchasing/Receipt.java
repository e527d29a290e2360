/*
 * Stand-in for the Amazon In-App Purchasing SDK: the receipt of a purchase.
 */
package com.amazon.inapp.purchasing;

public class Receipt
{
	private final String mPurchaseToken;

	Receipt(String purchaseToken)
	{
		mPurchaseToken = purchaseToken;
	}

	public String getPurchaseToken()
	{
		return mPurchaseToken;
	}
}
