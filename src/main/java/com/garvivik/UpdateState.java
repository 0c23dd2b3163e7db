/*
 * Holds the refresh interval and the last update time in static fields mirrored to private shared
 * preferences. init reloads both, giving 0 for values never saved; saveState writes them back,
 * first stamping the current wall-clock time when reset is true.
 */
package com.garvivik;

import android.content.Context;
import android.content.SharedPreferences;

final class UpdateState
{
	static long interval = 0;
	static long lastUpdateTime = 0;

	static void init(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("ad_update_state", Context.MODE_PRIVATE);
		interval = prefs.getLong("interval", 0);
		lastUpdateTime = prefs.getLong("elapsed", 0);
	}

	static void saveState(Context context, boolean reset)
	{
		if (reset)
		{
			lastUpdateTime = System.currentTimeMillis();
		}
		// The last update time is stored under the key "elapsed"; commit writes it synchronously.
		context.getSharedPreferences("ad_update_state", Context.MODE_PRIVATE).edit()
			.putLong("interval", interval).putLong("elapsed", lastUpdateTime).commit();
	}
}
