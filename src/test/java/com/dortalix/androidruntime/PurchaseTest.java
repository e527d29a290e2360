/*
 * Calls the engine-facing Store methods by name on the Game's mStore and checks the integer codes
 * they return. The Google or Amazon billing classes are set to chosen answers first. Those answers
 * are delivered through the main looper, so tests idle it before reading a state that depends on
 * them. Amazon validation finishes on another thread, so awaitAmazonAnswer polls instead. The
 * config in assets picks the helper: Google when none is given, while IAPService attributes switch
 * to Amazon or to neither.
 */
package com.dortalix.androidruntime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.dortalix.googleinapp.BillingService;
import com.dortalix.googleinapp.Consts.PurchaseState;
import com.dortalix.googleinapp.Consts.ResponseCode;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Store, as the engine calls it, through the billing helper that the config selects. */
public class PurchaseTest extends Host
{
	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Every Store method used here takes an item id and returns an int code; the cast fails loudly
	 * if a method gives anything else.
	 */
	private static int store(Game game, String method, String item) throws Exception
	{
		return (int)call(game.mStore, method, item);
	}

	/** Buys with the Play stand-in set to these answers and gives the purchase state that follows. */
	private static int googleBuy(Game game, ResponseCode response, PurchaseState state) throws Exception
	{
		// Billing stays supported, so requestPurchase returns 1 (sent); after idling, the queued
		// state answer has been applied to the item.
		BillingService.setAnswers(true, response, state);
		assertEquals(1, store(game, "requestPurchase", "gold"));
		idle();
		return store(game, "getPurchaseState", "gold");
	}

	@Test
	public void googleAnswersUnpaidByDefault() throws Exception
	{
		Game game = game(null);
		idle();
		// BillingService's default answers leave billing unsupported, so a purchase is refused
		// with -2 and a toast says why.
		assertEquals(false, call(game.mStore, "isBillingSupported"));
		assertEquals(-2, store(game, "requestPurchase", "gold"));
		assertEquals("Billing not supported", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void googlePurchaseStates() throws Exception
	{
		BillingService.setAnswers(true, ResponseCode.RESULT_OK, PurchaseState.PURCHASED);
		Game game = game(null);
		idle();
		assertEquals(true, call(game.mStore, "isBillingSupported"));
		// Supported billing makes the store restore transactions, shown by this toast, and set the
		// googleinapp_db_initialized flag in the activity's preferences.
		assertEquals("Restoring transaction", ShadowToast.getTextOfLatestToast());
		assertTrue(game.getPreferences(Context.MODE_PRIVATE).getBoolean("googleinapp_db_initialized", false));

		// Codes before idling: 1 the request went out, -4 a second request while one is pending,
		// -3 an item never requested, -1 the item whose answer is still queued.
		assertEquals(1, store(game, "requestPurchase", "gold"));
		assertEquals(-4, store(game, "requestPurchase", "gems"));
		assertEquals(-3, store(game, "getPurchaseState", "gems"));
		assertEquals(-1, store(game, "getPurchaseState", "gold"));
		idle();
		// Idling delivers the PURCHASED answer: the PLEASE WAIT busy dialog has closed and gold
		// now reads 2.
		Dialog busy = ShadowDialog.getLatestDialog();
		assertEquals("PLEASE WAIT", String.valueOf(shadowOf(busy).getTitle()));
		assertFalse(busy.isShowing());
		assertEquals(2, store(game, "getPurchaseState", "gold"));

		// Traced through googleBuy: a CANCELED state or a USER_CANCELED response gives -5,
		// REFUNDED gives 3, and ITEM_UNAVAILABLE gives -7.
		assertEquals(-5, googleBuy(game, ResponseCode.RESULT_OK, PurchaseState.CANCELED));
		assertEquals(3, googleBuy(game, ResponseCode.RESULT_OK, PurchaseState.REFUNDED));
		assertEquals(-5, googleBuy(game, ResponseCode.RESULT_USER_CANCELED, PurchaseState.PURCHASED));
		assertEquals(-7, googleBuy(game, ResponseCode.RESULT_ITEM_UNAVAILABLE, PurchaseState.PURCHASED));

		// Starting another Game after the flag above is set gives no second restore: only one
		// restoreTransactions line is logged across both starts.
		game(null);
		idle();
		assertEquals(1, ShadowLog.getLogsForTag("BillingService").stream().filter(l -> l.msg.equals("restoreTransactions")).count());
	}

	@Test
	public void amazonPurchasesAreValidatedOverHttp() throws Exception
	{
		// Google off and Amazon on selects the Amazon helper, whose purchases come back FAILED
		// until setPurchaseAnswer says otherwise.
		assets("config.xml", "<config><platform name=\"ANDROID\"><IAPService Google=\"no\" Amazon=\"yes\"/></platform></config>");
		Game game = game(null);
		idle();
		assertEquals(true, call(game.mStore, "isBillingSupported"));
		assertEquals(1, store(game, "requestPurchase", "gold"));
		// A second request before the first answer arrives gives -4, as it does with Google.
		assertEquals(-4, store(game, "requestPurchase", "gold"));
		awaitAmazonAnswer(game);
		// A FAILED answer leaves the item at 0.
		assertEquals(0, store(game, "getPurchaseState", "gold"));

		// Only the valid page is put in served; refused is left out, and a purchase validated
		// against it ends at 0.
		served.put("valid", new byte[0]);
		String server = serve();
		PurchasingManager.setPurchaseAnswer(PurchaseRequestStatus.SUCCESSFUL);
		for(String page : new String[] { "valid", "refused" })
		{
			// Both the production and the sandbox validation URLs point at the page, so the result
			// does not depend on which one the helper picks.
			setField(game.mAmazonInApp, "baseValidationURL", server + page);
			setField(game.mAmazonInApp, "baseValidationURLSandbox", server + page);
			assertEquals(1, store(game, "requestPurchase", "gold"));
			awaitAmazonAnswer(game);
			// A SUCCESSFUL answer reads as purchased (2) only when its validation page is the
			// valid one.
			assertEquals(page.equals("valid") ? 2 : 0, store(game, "getPurchaseState", "gold"));
		}
	}

	/** Runs the main looper until the purchase in progress has its answer (validated on another thread). */
	private static void awaitAmazonAnswer(Game game) throws InterruptedException
	{
		// The condition turns true once bPurchaseInProgress is cleared; a failure to read the
		// field becomes an AssertionError because the lambda cannot throw checked exceptions.
		waitFor(() ->
		{
			try
			{
				return !(boolean)field(game.mAmazonInApp, "bPurchaseInProgress");
			}
			catch(Exception e)
			{
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void withNoBillingServiceStoreRefuses() throws Exception
	{
		assets("config.xml", "<config><platform name=\"ANDROID\"><IAPService Google=\"no\" Amazon=\"no\"/></platform></config>");
		Game game = game(null);
		// With both services off, the store refuses purchases with -2, reports 0 for the item and
		// reports billing as unsupported.
		assertEquals(-2, store(game, "requestPurchase", "gold"));
		assertEquals(0, store(game, "getPurchaseState", "gold"));
		assertEquals(false, call(game.mStore, "isBillingSupported"));
	}
}
