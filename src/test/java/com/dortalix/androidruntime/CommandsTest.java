/*
 * Checks that command strings sent with SendCommandMessage reach the matching helper method, and
 * that MyBusyIndicator shows and hides a progress dialog and controls the back key. Commands run
 * on the main looper, so each group is followed by idle() before its effects are read. Those
 * effects are read from dialogs, from ShadowLog tags or from the engine log file.
 */
package com.dortalix.androidruntime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The engine's commands through SendCommandMessage, and MyBusyIndicator as the engine calls it. */
public class CommandsTest extends Host
{
	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void commandsReachTheirHelpers() throws Exception
	{
		Game game = game(null);
		game.mBusyIndicator.showBusy("Loading");
		idle();
		Dialog busy = ShadowDialog.getLatestDialog();
		assertTrue(busy instanceof ProgressDialog && busy.isShowing());
		assertEquals("Loading", shadowOf((ProgressDialog)busy).getMessage());
		game.mBusyIndicator.hideBusy();
		idle();
		assertFalse(busy.isShowing());

		game.SendCommandMessage("openfeint_initialize");
		game.SendCommandMessage("openfeint_showDashboard");
		// Arguments travel as strings; "1" selects the leaderboard branch of openfeint_launch with
		// the id board7.
		game.SendCommandMessage("openfeint_launch", "1", "board7");
		idle();
		List<String> asked = ShadowLog.getLogsForTag("OpenFeint").stream().map(l -> l.msg).collect(Collectors.toList());
		assertEquals(Arrays.asList("initialize: com.dortalix.androidruntime", "Dashboard.open", "Dashboard.openLeaderboard: board7"), asked);

		// Made before the commands, so only lines printed after this point are read.
		EngineLog engine = new EngineLog();
		// Each tapjoy_ command reaches a processResult_ method, which adds request code 0, 1, 2 or
		// 3 in the order queried, spent, awarded and earned.
		game.SendCommandMessage("tapjoy_QueriedTapPoints", "true", "120");
		game.SendCommandMessage("tapjoy_SpentTapPoints", "false", "no points");
		game.SendCommandMessage("tapjoy_AwardedTapPoints", "true", "5");
		game.SendCommandMessage("tapjoy_EarnedTapPoints", "true", "7");
		idle();
		assertEquals(Arrays.asList("MyTapjoy.tapjoyResult(0, true, 120)", "MyTapjoy.tapjoyResult(1, false, no points)",
			"MyTapjoy.tapjoyResult(2, true, 5)", "MyTapjoy.tapjoyResult(3, true, 7)"), engine.linesUntil("tapjoyResult(3"));

		// An unknown command is ignored: no new dialog appears and the activity keeps running.
		game.SendCommandMessage("NO_SUCH_COMMAND", "x");
		idle();
		assertSame(busy, ShadowDialog.getLatestDialog());
		assertFalse(game.isFinishing());
	}

	@Test
	public void trappedBackKeyKeepsTheGameAndExitGameEndsIt() throws Exception
	{
		Game game = game(null);
		// With the back key trapped, onBackPressed leaves the game running; exitGame then finishes
		// it once the looper runs, and quitAndWait is logged first.
		call(game.mBusyIndicator, "trapSystemBackButton", true);
		game.onBackPressed();
		assertFalse(game.isFinishing());
		call(game.mBusyIndicator, "exitGame");
		idle();
		assertTrue(game.isFinishing());
		assertEquals("quitAndWait", ShadowLog.getLogsForTag("NvEventQueueActivity").get(0).msg);
	}

	@Test
	public void untrappedBackKeyEndsTheGame() throws Exception
	{
		Game game = game(null);
		call(game.mBusyIndicator, "trapSystemBackButton", false);
		game.onBackPressed();
		assertTrue(game.isFinishing());
	}
}
