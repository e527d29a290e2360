/*
 * Stand-in for the Amazon In-App Purchasing SDK and the Appstore behind it. It answers unpaid:
 * every purchase request FAILED, until a test's own call to setPurchaseAnswer gives another
 * status. Answers reach the registered observer on the main thread, as the SDK delivers them.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public final class PurchasingManager
{
	private static final String TAG = "PurchasingManager";
	private static final String USER_ID = "stand-in-user";

	private static volatile BasePurchasingObserver sObserver = null;
	private static volatile PurchaseResponse.PurchaseRequestStatus sPurchaseStatus = PurchaseResponse.PurchaseRequestStatus.FAILED;

	/** For tests: the status that the next purchase requests get. */
	public static void setPurchaseAnswer(PurchaseResponse.PurchaseRequestStatus status)
	{
		sPurchaseStatus = status;
	}

	public static void registerObserver(final BasePurchasingObserver observer)
	{
		sObserver = observer;
		post(() -> observer.onSdkAvailable(false));
	}

	public static String initiateGetUserIdRequest()
	{
		final String requestId = UUID.randomUUID().toString();
		// This stub always succeeds with a fixed user id; no Appstore account is consulted.
		post(() -> sObserver.onGetUserIdResponse(new GetUserIdResponse(requestId, GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID)));
		return requestId;
	}

	public static String initiatePurchaseRequest(String sku)
	{
		Log.i(TAG, "initiatePurchaseRequest: " + sku);
		final PurchaseResponse.PurchaseRequestStatus status = sPurchaseStatus;
		final Receipt receipt = (status == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL || status == PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED)
			? new Receipt(UUID.randomUUID().toString()) : null;
		post(() -> sObserver.onPurchaseResponse(new PurchaseResponse(status, receipt)));
		// A fresh random id that no response carries; the SDK's PurchaseResponse gives back,
		// through getRequestId, the id returned here.
		return UUID.randomUUID().toString();
	}

	private static void post(Runnable answer)
	{
		new Handler(Looper.getMainLooper()).post(answer);
	}
}
