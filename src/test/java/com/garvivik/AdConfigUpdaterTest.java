/*
 * Tests the ad update cycle end to end under Robolectric. Each test publishes a config into a
 * temporary folder served over HTTP, routes the app's HTTP requests to that local server through
 * the JVM proxy properties, and runs the updater thread to completion. It then checks the saved
 * config, the saved interval and the posted notifications. A first check stores state, and
 * checkAfterInterval winds the saved time back by one interval so that the next check is due.
 */
package com.garvivik;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdConfigUpdaterTest
{
	/**
	 * Path of the sample config for package com.garvivik in language en. Tests publish edited
	 * copies here for the updater to fetch, and EngineAdTest reads the sample from it directly.
	 */
	static final String CFG = "android/ads/cfg/en/com.garvivik.dat";

	private final Context context = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	private final ShadowNotificationManager notifications = shadowOf(manager);
	private String sample;
	private File served;
	private HttpServer server;

	@Before
	public void serve() throws IOException
	{
		// Each test starts from a fresh temp folder holding only the two ad zips, so no config is
		// served until a test publishes one.
		sample = new String(Files.readAllBytes(Paths.get("stubs/adserver", CFG)), UTF_8);
		served = Files.createTempDirectory("adserver").toFile();
		new File(served, "ads").mkdirs();
		for (String zip : new String[] {"ads/puzzle.zip", "ads/racer.zip"})
		{
			Files.copy(Paths.get("stubs/adserver", zip), new File(served, zip).toPath());
		}
		// Port 0 lets the system pick a free port. The proxy properties send every plain-HTTP URL
		// to this server whatever its host, and the server answers by path alone.
		server = AdServer.start(0, served);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stop()
	{
		// Clearing the proxy properties keeps later tests from sending requests to a stopped
		// server.
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private void publish(String path, String cfg) throws IOException
	{
		File f = new File(served, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), cfg.getBytes(UTF_8));
	}

	private void check() throws InterruptedException
	{
		AdConfigUpdater.startUpdater(context);
		AdConfigUpdater t = AdConfigUpdater.instance;
		// join waits for the updater thread, if startUpdater set one in instance, so the
		// assertions see its finished work.
		if (t != null) t.join();
	}

	private void checkAfterInterval() throws InterruptedException
	{
		// For example, with interval 14400000 and saved time T, this saves T-14400000, so one full
		// interval seems to have passed. saveState with false keeps that value instead of stamping
		// the current time.
		UpdateState.lastUpdateTime -= UpdateState.interval;
		UpdateState.saveState(context, false);
		check();
	}

	private String savedConfig() throws IOException
	{
		return new String(Files.readAllBytes(Paths.get(AdFileUtil.getBaseDir() + "remote")), UTF_8);
	}

	private int imageWidth(Notification n)
	{
		// Inflates the notification's RemoteViews and reads the bitmap of the view named "image";
		// the expected widths pin which picture each notification carries.
		ImageView image = n.contentView.apply(context, null).findViewById(ResourceHelper.getViewId(context, "image"));
		return ((BitmapDrawable)image.getDrawable()).getBitmap().getWidth();
	}

	private void install(String packageName)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		// Registers the package with Robolectric's package manager so the app sees it as
		// installed.
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	@Test
	public void firstCheckKeepsConfigAndIntervalAndShowsNoAd() throws Exception
	{
		publish(CFG, sample);
		// The first check is expected to save the fetched config byte for byte and its interval of
		// 14400000, yet post nothing; ads appear only on a later, due check.
		check();
		assertEquals(sample, savedConfig());
		UpdateState.init(context);
		assertEquals(14400000L, UpdateState.interval);
		assertEquals(0, notifications.size());
	}

	@Test
	@Config(qualifiers = "zh")
	public void checkAfterIntervalShowsEachAdOnce() throws Exception
	{
		install("com.android.vending");
		// Under the zh locale, renaming title2_zh leaves entry 2 without a zh title, so its ticker
		// is expected in English, while entry 1 uses its zh title. The installed package is
		// expected as the target of entry 1's click intent.
		publish(CFG, sample.replace("[title2_zh]=", "[title2_xx]="));
		check();
		checkAfterInterval();
		assertEquals(2, notifications.size());

		Notification banner = notifications.getNotification(101);
		assertEquals("试试拼图", banner.tickerText);
		Intent click = shadowOf(banner.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, click.getAction());
		assertEquals("market://details?id=com.example.puzzle", click.getDataString());
		assertEquals("com.android.vending", click.getPackage());
		assertEquals(96, imageWidth(banner));

		Notification fullad = notifications.getNotification(102);
		assertEquals("Race now in Racer", fullad.tickerText);
		click = shadowOf(fullad.contentIntent).getSavedIntent();
		assertEquals(EngineAd.class.getName(), click.getComponent().getClassName());
		assertEquals(AdFileUtil.getBaseDir() + "com.example.racer/ad.zip", click.getStringExtra("adPath"));
		assertEquals(102, click.getIntExtra("adID", 0));
		assertEquals(AdFileUtil.getBaseDir() + "remote", click.getStringExtra("remoteCfg"));
		assertEquals(16, imageWidth(fullad));

		manager.cancelAll();
		// After the notifications are cancelled, a further due check is expected to post nothing,
		// because each ad is shown once.
		checkAfterInterval();
		assertEquals(0, notifications.size());
	}

	@Test
	public void forceadZeroShowsNothingAndMovesLastUpdateTimeOnByOneInterval() throws Exception
	{
		publish(CFG, sample);
		check();
		long lastUpdateTime = UpdateState.lastUpdateTime;
		// With forcead 0, nothing should be posted. The saved time should equal the one from the
		// first check: T, wound back to T minus the interval, then moved on by one interval to T
		// again.
		publish(CFG, sample.replace("[forcead]=1", "[forcead]=0"));
		checkAfterInterval();
		assertEquals(0, notifications.size());
		UpdateState.init(context);
		assertEquals(lastUpdateTime, UpdateState.lastUpdateTime);
	}

	@Test
	public void installedAppIsNotAdvertised() throws Exception
	{
		// With com.example.puzzle installed, only notification 102 is expected.
		install("com.example.puzzle");
		publish(CFG, sample);
		check();
		checkAfterInterval();
		assertEquals(1, notifications.size());
		assertNotNull(notifications.getNotification(102));
	}

	@Test
	public void entryGoneFromConfigLosesItsFolder() throws Exception
	{
		publish(CFG, sample);
		check();
		checkAfterInterval();
		// The regex removes every line whose key ends in 2, with or without a _language suffix,
		// such as "[name2]=" or "[title2_zh]=". This leaves only entry 1, so the racer folder
		// should go and the puzzle folder stay.
		publish(CFG, sample.replaceAll("(?m)^\\[[a-z]+2(_[a-z]+)?\\]=.*\n", ""));
		checkAfterInterval();
		assertFalse(new File(AdFileUtil.getBaseDir() + "com.example.racer").exists());
		assertTrue(new File(AdFileUtil.getBaseDir() + "com.example.puzzle").exists());
	}

	@Test
	public void unreachableConfigShowsAdsOfSavedConfig() throws Exception
	{
		publish(CFG, sample);
		check();
		// Once the served config is deleted the fetch gets a 404. The saved config should then
		// stay unchanged and both ads should still be shown from it.
		new File(served, CFG).delete();
		checkAfterInterval();
		assertEquals(2, notifications.size());
		assertEquals(sample, savedConfig());
	}

	@Test
	public void phpFlagTakesConfigFromPhpAddress() throws Exception
	{
		// With php=1 the config is expected from the cfg.php path instead. The copy served there
		// differs only in its interval of 7200000, so that value should end up saved.
		String php = sample.replace("[interval]=14400000", "[interval]=7200000");
		publish(CFG, sample.replace("[php]=0", "[php]=1"));
		publish("android/ads/cfg.php", php);
		check();
		assertEquals(php, savedConfig());
		assertEquals(7200000L, UpdateState.interval);
	}
}
