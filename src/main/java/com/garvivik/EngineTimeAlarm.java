/*
 * Posts a recurring reminder notification that opens an app class named in string resources, then
 * sets the next alarm. scheduleAlarm sets a one-shot wake-up alarm a given number of hours ahead,
 * and each receipt shows the notification and calls scheduleAlarm again. cancelAlarm removes both
 * the notification and the pending alarm by reusing the same id and intent.
 */
package com.garvivik;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

public class EngineTimeAlarm extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String clsName = null;
		String textMsg = null;
		try {
			// Resources are found by name. If one is missing, the method logs and returns without
			// rescheduling, so the alarm chain ends.
			clsName = context.getResources().getString(ResourceHelper.getStringId(context, "wedo1_callback_class"));
			textMsg = context.getResources().getString(ResourceHelper.getStringId(context, "wedo1_callback_msg"));
		}
		catch(Exception ex)
		{
			Log.e("Engine","Lossing String wedo1_callback_class or wedo1_callback_msg!!!!!!");
			return;
		}
		if (clsName != null && textMsg != null)
		{

		    Intent notificationIntent = null;
			try {
				// An unknown class name also ends the chain without a notification.
				notificationIntent = new Intent(context,Class.forName(clsName));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				return;
			}
		    notificationIntent.setPackage(context.getPackageName());
		    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    // The fixed id 9999 is shared with cancelAlarm, which cancels the notification with
		    // that id.
		    PendingIntent contentIntent = PendingIntent.getActivity(context, 9999, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        Notification notification = new Notification(context.getApplicationInfo().icon, textMsg, System.currentTimeMillis());
	        notification.setLatestEventInfo(context, textMsg, null, contentIntent);
	        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	        mNotificationManager.notify(9999, notification);
	        
	        // The next alarm is set only after a notification was posted.
	        scheduleAlarm(context);
		}
        else
        {
			Log.e("Engine","Lossing String wedo1_callback_class or wedo1_callback_msg!!!!!!");
			return;
        }

	}
	
	public static void scheduleAlarm(Context context)
	{
		int interval = 0;
		try {
			// The interval is read in hours, and a missing or zero value sets no alarm.
			interval = context.getResources().getInteger(ResourceHelper.getIntegerId(context, "wedo1_callback_interval"));
		}
		catch(Exception ex)
		{
			Log.e("Engine","Lossing wedo1_callback_interval!!!!!!");
			return;
		}
		if (interval == 0)
		{
			Log.e("Engine","Lossing wedo1_callback_interval!!!!!!");
			return;
		}
        Intent intent = new Intent(context, EngineTimeAlarm.class);
        // cancelAlarm builds the same intent with request code 0, so its PendingIntent matches
        // this one.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Example: an interval of 24 puts the alarm 24 hours after now.
        calendar.add(Calendar.HOUR, interval);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	}
	
	public static void cancelAlarm(Context context)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(9999);
		
        Intent intent = new Intent(context, EngineTimeAlarm.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
	}
}
