/*
 * Stand-in for Google Play in-app billing (the client library and the Play service behind it):
 * the codes that the service answers with.
 */
package com.dortalix.googleinapp;

public class Consts
{
	public enum ResponseCode
	{
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR
	}

	public enum PurchaseState
	{
		PURCHASED, CANCELED, REFUNDED
	}
}
