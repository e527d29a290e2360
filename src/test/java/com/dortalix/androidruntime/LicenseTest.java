/*
 * Drives LicenseCheckingActivity through the License subclass, started with the same extra the
 * launcher sends. The tests check the refusal dialog's buttons, the retry path and when a check is
 * needed at all. Dialog clicks post their work, so every click is followed by idling the main
 * looper before its effect is asserted. The third test rewrites config.xml between calls, and each
 * needToDoLicenseCheck call gives an answer that matches the config present at that moment.
 */
package com.dortalix.androidruntime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.google.android.vending.licensing.Policy;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** LicenseCheckingActivity against the licence stand-in, which always refuses. */
public class LicenseTest extends Host
{
	/**
	 * The game intent must pass this value through unchanged, as the third test checks on the
	 * intent that reaches SlamActivity.
	 */
	private static final Intent FROM_LAUNCHER = new Intent().putExtra("platform_downloaded", "ANDROID_ETC1");

	@Test
	public void refusedLicenceOffersBuyAndExit() throws Exception
	{
		// With licensing active for ANDROID the activity runs the check, and the refused answer
		// brings up the dialog read next.
		assets("config.xml", "<config><platform name=\"ANDROID\" active=\"yes\"/></config>");
		LicenseCheckingActivity activity = start(License.class, FROM_LAUNCHER);
		AlertDialog refused = dialog("This application is NOT licensed");
		assertEquals("Buy", refused.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click's handler runs from the main looper's queue; idling runs it before the started
		// intent is looked for.
		shadowOf(Looper.getMainLooper()).idle();
		Intent market = nextStarted(activity);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("http://market.android.com/details?id=com.dortalix.androidruntime", market.getDataString());
		// Buy only opens the market page and leaves the activity running, so the negative button
		// can still be clicked; that click is what finishes it.
		assertFalse(activity.isFinishing());

		refused.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void retryReasonOffersRetryWhichChecksAgain() throws Exception
	{
		assets("config.xml", "<config><platform name=\"ANDROID\" active=\"yes\"/></config>");
		LicenseCheckingActivity activity = start(License.class, FROM_LAUNCHER);
		// The first refusal's dialog is dismissed so that the latest dialog read below is the one
		// opened by the RETRY answer.
		dialog("This application is NOT licensed").dismiss();
		// Calls the activity's licence callback by name with Policy.RETRY, as the licence checker
		// would, reaching it through its mLicenseCheckerCallback field.
		call(field(activity, "mLicenseCheckerCallback"), "dontAllow", Policy.RETRY);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog retry = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals("Retry", retry.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Retry runs the check again; it is refused again, so the newest dialog is once more the
		// Buy one.
		assertEquals("Buy", ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText());
	}

	@Test
	public void checkIsNeededOnlyForAndroidWithLicensingActive() throws Exception
	{
		// This test puts no config in assets before starting, and the activity goes straight to
		// SlamActivity with no dialog.
		LicenseCheckingActivity activity = start(License.class, FROM_LAUNCHER);
		Intent game = nextStarted(activity);
		assertEquals(SlamActivity.class.getName(), game.getComponent().getClassName());
		assertEquals("ANDROID_ETC1", game.getStringExtra("platform_downloaded"));
		// The config is changed after start: an inactive ANDROID platform and an active IOS
		// platform both leave no check needed.
		assertFalse(activity.needToDoLicenseCheck());
		assets("config.xml", "<config><platform name=\"ANDROID\" active=\"no\"/></config>");
		assertFalse(activity.needToDoLicenseCheck());
		assets("config.xml", "<config><platform name=\"IOS\" active=\"yes\"/></config>");
		assertFalse(activity.needToDoLicenseCheck());
		// Written as config.xml.png, with android and YES in other letter case, the config makes a
		// check needed even though config.xml still names IOS.
		assets("config.xml.png", "<config><platform name=\"android\" active=\"YES\"/></config>");
		assertTrue(activity.needToDoLicenseCheck());
	}
}
