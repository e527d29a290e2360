/*
 * Stand-in for Google Play in-app billing: the client library's local purchase history. Nothing
 * here reads it, so the stand-in keeps none.
 */
package com.dortalix.googleinapp;

import android.content.Context;

public class PurchaseDatabase
{
	public PurchaseDatabase(Context context)
	{
	}

	public void close()
	{
	}
}
