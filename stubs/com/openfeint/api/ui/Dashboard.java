/*
 * Stand-in for the OpenFeint SDK's dashboard: logs what it was asked to show.
 */
package com.openfeint.api.ui;

import android.util.Log;

public class Dashboard
{
	private static final String TAG = "OpenFeint";

	public static void open()
	{
		Log.i(TAG, "Dashboard.open");
	}

	public static void openLeaderboard(String leaderboardId)
	{
		Log.i(TAG, "Dashboard.openLeaderboard: " + leaderboardId);
	}

	public static void openAchievements()
	{
		Log.i(TAG, "Dashboard.openAchievements");
	}
}
