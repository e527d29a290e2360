/*
 * Stand-in for Google Play in-app billing: hands the service's answers to the registered
 * observer, on that observer's Handler. With none registered, an answer is dropped.
 */
package com.dortalix.googleinapp;

import java.util.function.Consumer;

public class ResponseHandler
{
	private static PurchaseObserver sObserver = null;

	public static synchronized void register(PurchaseObserver observer)
	{
		sObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer)
	{
		if(sObserver == observer)
			sObserver = null;
	}

	static synchronized void answer(final Consumer<PurchaseObserver> answer)
	{
		final PurchaseObserver observer = sObserver;
		if(observer != null)
		{
			observer.post(new Runnable()
			{
				public void run()
				{
					answer.accept(observer);
				}
			});
		}
	}
}
