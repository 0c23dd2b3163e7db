/*
 * Checks the reminder cycle under Robolectric's alarm and notification managers. Launching
 * EngineActivity should run the updater and save a state, and pausing should schedule an
 * RTC_WAKEUP alarm about a day ahead aimed at EngineTimeAlarm. Resuming should cancel that alarm.
 * A reminder broadcast should post notification 9999, which opens EngineActivity, and schedule the
 * next alarm.
 */
package com.garvivik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class EngineTimeAlarmTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager)context.getSystemService(Context.ALARM_SERVICE));
	private final NotificationManager notifications = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void launchStartsUpdaterPauseSchedulesReminderResumeCancelsIt() throws Exception
	{
		ActivityController<EngineActivity> controller = Robolectric.buildActivity(EngineActivity.class).setup();
		AdConfigUpdater t = AdConfigUpdater.instance;
		// join waits for the updater thread started in onCreate; a lastUpdateTime above zero shows
		// that a state was saved.
		if (t != null) t.join();
		assertTrue(UpdateState.lastUpdateTime > 0);

		long before = System.currentTimeMillis();
		controller.pause();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The trigger is expected 24 * 3600 * 1000 = 86400000 ms after the pause, within 5000 ms
		// to allow for time passing between the steps.
		assertEquals(before + 24 * 3600 * 1000L, alarm.getTriggerAtMs(), 5000);
		assertEquals(EngineTimeAlarm.class.getName(),
			shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// This broadcast carries an Intent without a component, and no notification 9999 is
		// expected from it. The second test sends an Intent naming EngineTimeAlarm and expects
		// one.
		new EngineTimeAlarm().onReceive(context, new Intent());
		controller.resume();
		assertNull(alarms.getNextScheduledAlarm());
		assertNull(shadowOf(notifications).getNotification(9999));
	}

	@Test
	public void reminderPostsComeBackNotificationAndNextAlarm()
	{
		new EngineTimeAlarm().onReceive(context, new Intent(context, EngineTimeAlarm.class));
		Notification n = shadowOf(notifications).getNotification(9999);
		// The ticker is expected to equal the app string named wedo1_callback_msg, found by name
		// through ResourceHelper.
		assertEquals(context.getString(ResourceHelper.getStringId(context, "wedo1_callback_msg")), n.tickerText.toString());
		assertEquals(EngineActivity.class.getName(),
			shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertNotNull(alarms.getNextScheduledAlarm());
	}
}
