/*
 * Stand-in for Google Play in-app billing: the observer that the service's answers go to, each
 * run on the observer's Handler.
 */
package com.dortalix.googleinapp;

import android.app.Activity;
import android.os.Handler;

import com.dortalix.googleinapp.BillingService.RequestPurchase;
import com.dortalix.googleinapp.BillingService.RestoreTransactions;
import com.dortalix.googleinapp.Consts.PurchaseState;
import com.dortalix.googleinapp.Consts.ResponseCode;

public abstract class PurchaseObserver
{
	private final Handler mHandler;

	/**
	 * The activity is dropped in this stub; the billing client's observer keeps it to start the
	 * buy page.
	 */
	public PurchaseObserver(Activity activity, Handler handler)
	{
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);

	void post(Runnable answer)
	{
		mHandler.post(answer);
	}
}
