/*
 * Stand-in for Google Play in-app billing: the client's billing service and the Play service
 * behind it. It answers unpaid (billing unsupported); only a test's own call to setAnswers gives
 * other answers. Every answer reaches the observer through ResponseHandler.
 */
package com.dortalix.googleinapp;

import android.content.Context;
import android.util.Log;

import com.dortalix.googleinapp.Consts.PurchaseState;
import com.dortalix.googleinapp.Consts.ResponseCode;

public class BillingService
{
	private static final String TAG = "BillingService";

	private static volatile boolean sSupported = false;
	private static volatile ResponseCode sRequestResponse = ResponseCode.RESULT_OK;
	private static volatile PurchaseState sPurchaseState = PurchaseState.PURCHASED;

	public static class RequestPurchase
	{
		public final String mProductId;
		public final String mDeveloperPayload;

		RequestPurchase(String productId, String developerPayload)
		{
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}
	}

	public static class RestoreTransactions
	{
	}

	/** For tests: whether billing is supported, the answer to a purchase request and, after RESULT_OK, the purchase's state. */
	public static void setAnswers(boolean supported, ResponseCode requestResponse, PurchaseState purchaseState)
	{
		sSupported = supported;
		sRequestResponse = requestResponse;
		sPurchaseState = purchaseState;
	}

	/**
	 * The context is ignored in this stub, which binds no service; the billing client's service
	 * attaches it as its base context.
	 */
	public void setContext(Context context)
	{
	}

	/** Returns whether the request was sent; the answer comes through onBillingSupported. */
	public boolean checkBillingSupported()
	{
		final boolean supported = sSupported;
		Log.i(TAG, "checkBillingSupported: " + supported);
		ResponseHandler.answer(o -> o.onBillingSupported(supported));
		return true;
	}

	public boolean requestPurchase(final String productId, final String developerPayload)
	{
		Log.i(TAG, "requestPurchase: " + productId);
		if(!sSupported)
			return false;
		final RequestPurchase request = new RequestPurchase(productId, developerPayload);
		final ResponseCode response = sRequestResponse;
		ResponseHandler.answer(o -> o.onRequestPurchaseResponse(request, response));
		if(response == ResponseCode.RESULT_OK)
		{
			final PurchaseState state = sPurchaseState;
			final long purchaseTime = System.currentTimeMillis();
			ResponseHandler.answer(o -> o.onPurchaseStateChange(state, productId, 1, purchaseTime, developerPayload));
		}
		return true;
	}

	public boolean restoreTransactions()
	{
		Log.i(TAG, "restoreTransactions");
		if(!sSupported)
			return false;
		ResponseHandler.answer(o -> o.onRestoreTransactionsResponse(new RestoreTransactions(), ResponseCode.RESULT_OK));
		return true;
	}

	/**
	 * Empty in this stub, since nothing was bound; the billing client's unbind releases its
	 * binding to the Play service.
	 */
	public void unbind()
	{
	}
}
