package com.garvivik;

import android.content.Context;
import android.content.SharedPreferences;

final class UpdateState
{
	static long interval = 0;
	static long elapsed = 0;

	static void init(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("ad_update_state", Context.MODE_PRIVATE);
		interval = prefs.getLong("interval", 0);
		elapsed = prefs.getLong("elapsed", 0);
	}

	static void saveState(Context context, boolean reset)
	{
		if (reset)
		{
			elapsed = System.currentTimeMillis();
		}
		context.getSharedPreferences("ad_update_state", Context.MODE_PRIVATE).edit()
			.putLong("interval", interval).putLong("elapsed", elapsed).commit();
	}
}
