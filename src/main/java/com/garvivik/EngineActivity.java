/*
 * Starts the ad config updater on the application context when created, schedules a reminder alarm
 * on each pause and cancels it on resume, so the alarm is pending only while the app is out of
 * view.
 */
package com.garvivik;

import android.app.Activity;
import android.os.Bundle;

public class EngineActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AdConfigUpdater.startUpdater(getApplicationContext());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		EngineTimeAlarm.cancelAlarm(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		EngineTimeAlarm.scheduleAlarm(this);
	}
}
