/*
 * Dispatches string commands, posted through SlamActivity.SendCommandMessage, on the thread whose
 * Looper was current when the handler was built. Each message's Bundle holds the command under
 * "command" and its arguments under "data" and "moredata". Recognised commands call into the
 * activity's busy indicator, exit path or helper objects. Unrecognised commands, and any message
 * when no activity was supplied, go to Handler's default handling.
 */
package com.dortalix.androidruntime;

import android.os.Handler;
import android.os.Message;

public class SlamActivityMessageHandler extends Handler
{
	private SlamActivity mSlamAndroid = null;
	
	public SlamActivityMessageHandler(SlamActivity app)
	{
		mSlamAndroid = app;
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		// if the parent activity is not yet defined then ignore any messages there may be in the queue
		if(mSlamAndroid==null)
		{
			super.handleMessage(msg);
		}
		else
		{
			// this method will get called when a message is sent to the slamHandler
			// retrieve the command data element
			String command = msg.getData().getString("command");
			
			// Calling equals on the literal means a message without a command simply matches
			// nothing.
			if("SHOW_BUSY".equals(command))
			{
				String message = msg.getData().getString("data");
				mSlamAndroid.mBusyIndicator.show(true, message);
			}
			else
			if("HIDE_BUSY".equals(command))
			{
				mSlamAndroid.mBusyIndicator.show(false, null);
			}
			else
			if("EXIT_GAME".equals(command))
			{
				mSlamAndroid.exitSystem();
			}
			else
			if("openfeint_initialize".equals(command))
			{
				mSlamAndroid.mOpenFeint.openfeint_initialize();
			}
			else
			if("openfeint_showDashboard".equals(command))
			{
				mSlamAndroid.mOpenFeint.openfeint_showDashboard();
			}
			else
			if("openfeint_launch".equals(command))
			{
				if(mSlamAndroid != null)
				{
					if(mSlamAndroid.mOpenFeint != null)
					{
						String category = msg.getData().getString("data");
						String leaderID = msg.getData().getString("moredata");
						// The category arrives as a decimal string and is converted, e.g. "3"
						// becomes 3.
						mSlamAndroid.mOpenFeint.openfeint_launch(Integer.valueOf(category), leaderID);
					}
				}
			}
			else
			if("tapjoy_QueriedTapPoints".equals(command))
			{
				if(mSlamAndroid != null)
				{
					if(mSlamAndroid.mTapjoy != null)
					{
						String success = msg.getData().getString("data");
						String amountSpent = msg.getData().getString("moredata");
						// The "data" and "moredata" strings are passed on unchanged as the result
						// values.
						mSlamAndroid.mTapjoy.processResult_QueryTapPoints(success, amountSpent);
					}
				}
			}
			else
			if("tapjoy_SpentTapPoints".equals(command))
			{
				if(mSlamAndroid != null)
				{
					if(mSlamAndroid.mTapjoy != null)
					{
						String success = msg.getData().getString("data");
						String error = msg.getData().getString("moredata");
						mSlamAndroid.mTapjoy.processResult_SpendTapPoints(success, error);
					}
				}
			}
			else
			if("tapjoy_AwardedTapPoints".equals(command))
			{
				if(mSlamAndroid != null)
				{
					if(mSlamAndroid.mTapjoy != null)
					{
						String success = msg.getData().getString("data");
						String amountSpent = msg.getData().getString("moredata");
						mSlamAndroid.mTapjoy.processResult_AwardTapPoints(success, amountSpent);
					}
				}
			}
			else
			if("tapjoy_EarnedTapPoints".equals(command))
			{
				if(mSlamAndroid != null)
				{
					if(mSlamAndroid.mTapjoy != null)
					{
						String success = msg.getData().getString("data");
						String amountSpent = msg.getData().getString("moredata");
						mSlamAndroid.mTapjoy.processResult_EarnedTapPoints(success, amountSpent);
					}
				}
			}
			
			else
			{
				super.handleMessage(msg);
			}
		}
	}
}
