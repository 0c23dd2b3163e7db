/*
 * Runs once without assertions and prints the saved interval plus each active notification's id,
 * ticker text and the URI form of the intent it would start. The server and proxy must be set up
 * before the activity is built, because onCreate starts the updater and fetches at once.
 */
package com.garvivik;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServer;

// The app's start, as the host runs it: mvn -q test -Dtest=Launch
// It serves stubs/adserver with the stand-in ad server, launches EngineActivity under Robolectric,
// lets one refresh interval pass, checks again and prints what the app did.
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	@Test
	public void launch() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// Serves stubs/adserver directly, rather than a temp copy, so the unedited sample config
		// is served; port 0 lets the system pick a free port.
		HttpServer server = AdServer.start(0, new File("stubs/adserver"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// setup runs onCreate, which starts the updater; without the proxy set just before this,
		// its fetch would go to the host named in the URL.
		Robolectric.buildActivity(EngineActivity.class).setup();
		waitForUpdater();
		// The saved time is wound back by one interval and saved without a new stamp, so the
		// second updater run counts as due and may post ads.
		UpdateState.lastUpdateTime -= UpdateState.interval;
		UpdateState.saveState(context, false);
		AdConfigUpdater.startUpdater(context);
		waitForUpdater();
		server.stop(0);

		// The state is reloaded from preferences, so the printed interval is the saved one, not
		// just the static field.
		UpdateState.init(context);
		System.out.println("saved interval: " + UpdateState.interval + " ms");
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification sbn : nm.getActiveNotifications())
		{
			System.out.println("notification " + sbn.getId() + ": " + sbn.getNotification().tickerText
				+ "\n  click: " + shadowOf(sbn.getNotification().contentIntent).getSavedIntent().toUri(0));
		}
	}

	/**
	 * Does nothing when no updater thread was set in instance; otherwise it blocks until that
	 * thread ends.
	 */
	private static void waitForUpdater() throws InterruptedException
	{
		AdConfigUpdater t = AdConfigUpdater.instance;
		if (t != null) t.join();
	}
}
