/*
 * Runs a background thread that keeps a saved ad configuration in step with a remote one and posts
 * notification ads from it. startUpdater starts at most one thread at a time. run picks a regional
 * config address, returns early when the notification layout is missing or the refresh interval
 * has not passed, and otherwise calls syncConfig. syncConfig reads up to two entries from the
 * saved file and from the downloaded one, sorts remote entries into unchanged and updated by
 * version, deletes folders of dropped entries, skips entries named after installed packages, then
 * downloads zips and shows notifications. Each run ends with a one-shot Timer that calls
 * startUpdater again.
 */
package com.garvivik;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public final class AdConfigUpdater extends Thread
{	
	static Context appContext;
	static AdConfigUpdater instance = null;
	static Timer refreshTimer = null;

	public static String cfgUrl = null;
	public static String cfgBackupUrl = null;
	public static String phpCfgUrl = null;
	
	public static void startUpdater(Context context)
	{
		// A string literal is interned, so this lock is shared by every caller that synchronizes
		// on the same literal.
		synchronized("ADSVENDOR")
		{
			AdFileUtil.init(context);
			UpdateState.init(context);
			// run clears instance when it finishes, so a new thread starts only after the previous
			// one has ended or never started.
			if (instance == null)
			{
				try
				{
					instance = new AdConfigUpdater(context);
					instance.start();
				}
				catch(Exception ex)
				{
					// If construction or start throws, instance is reset so the next call tries
					// again.
					instance = null;
				}
			}
		}
	}
	
	private AdConfigUpdater(Context context)
	{
		// The context goes into a static field because the timer task and later instances reuse
		// it.
		appContext = context;
	}
	
	private void scheduleRefresh()
	{
		// A non-null refreshTimer means a refresh is already pending, so timers never stack.
		if (refreshTimer == null)
		{
			refreshTimer = new Timer();
			// Example: an interval of 60000 ms is under 120000 ms, so the delay becomes 14400000
			// ms. A zero or negative interval also gets four hours.
			long nextRunTime = UpdateState.interval;
			// fall back to four hours when the configured interval is under two minutes
			if (nextRunTime < 2 * 60 * 1000)
			{
				nextRunTime = 4 * 60 * 60 * 1000;
			}
			refreshTimer.schedule(new TimerTask()
			{
				public final void run()
				{
					// The timer cancels itself and clears the field before restarting, so the next
					// run's scheduleRefresh can create a fresh timer.
					refreshTimer.cancel();
					refreshTimer = null;
					startUpdater(appContext);
				}
			}, nextRunTime);
		}
	}

	@Override
	public final void run()
	{
		// remoteCfgPath is set here because syncConfig and the full-ad intent extras both read it.
		remoteCfgPath = AdFileUtil.getBaseDir() + "remote";
		String bundleName = appContext.getApplicationInfo().packageName;
		// A country code containing "CN" selects the zh addresses; every other locale uses en.
		if (Locale.getDefault().getCountry().indexOf("CN") >= 0)
		{
			cfgUrl = "http://cfg.adsvendor.example/android/ads/cfg/zh/" + bundleName + ".dat";
			cfgBackupUrl = "http://cfgbk.adsvendor.example/android/ads/cfg/zh/" + bundleName + ".dat";
		}
		else
		{
			cfgUrl = "http://cfg.adsvendor.example/android/ads/cfg/en/" + bundleName + ".dat";
			cfgBackupUrl = "http://cfgbk.adsvendor.example/android/ads/cfg/en/" + bundleName + ".dat";
		}
		phpCfgUrl = AdFileUtil.getPhpCfgUrl(appContext);
		try
		{
			// This return leaves instance set and schedules no refresh, so later startUpdater
			// calls in this process start no thread.
			if (ResourceHelper.getLayoutId(appContext, "icz_notification") == 0)
			{
				return;
			}
			if (UpdateState.lastUpdateTime == 0)
			{
				UpdateState.saveState(appContext, true);
			}
			long nowTime = System.currentTimeMillis();
			// Example: lastUpdateTime 1000000 and interval 3600000 make the next update due at
			// 4600000; at 2000000 the run only reschedules.
			long nextTime = UpdateState.lastUpdateTime + UpdateState.interval;
			if (nowTime < nextTime)
			{
				// instance is cleared before scheduling so that the timer's startUpdater call can
				// create a new thread.
				instance = null;
				UpdateState.saveState(appContext, false);
				scheduleRefresh();
				return;
			}
			if (syncConfig())
			{
				UpdateState.saveState(appContext, true);
			}
		}
		catch(Exception ex)
		{				
			ex.printStackTrace();
		}
		// This is reached after a caught exception too, so a failed run still schedules another
		// attempt.
		instance = null;
		scheduleRefresh();
	}

	private String remoteCfgPath = "";
	/**
	 * These maps belong to the instance, and each startUpdater call builds a new instance, so
	 * entries never carry over between runs.
	 */
	private HashMap<String, AdConfig> unchangedCfgs = new HashMap<String, AdConfig>();
	private HashMap<String, AdConfig> updatedCfgs = new HashMap<String, AdConfig>();

	private boolean syncConfig()
	{		
		// Returns false on a read error after download, when forcead is 0, or when preparing
		// notifications throws; otherwise true, including when the interval is 0 or not yet due.
		String localCfg = null;
		try
		{
			File f = new File(remoteCfgPath);
			if (f.exists())
			{
				FileInputStream is = new FileInputStream(f);
				// available() serves as the file size and a single read fills the buffer.
				byte[] tmp = new byte[is.available()];
				is.read(tmp);
				localCfg = new String(tmp);
				is.close();
			}
		}
		catch(IOException e)
		{
			// An unreadable saved file is deleted so that the next run does not try it again.
			File f = new File(remoteCfgPath);
			if (f.exists())
			{
				f.delete();
			}
			e.printStackTrace();
		}
		HashMap<String, AdConfig> localCfgMap = new HashMap<String, AdConfig>();
		if (localCfg != null)
		{
			int layer = 1;
			// At most two layers are read, stopping at the first layer that has no entry.
			while (layer <= 2 && AdConfig.hasEntry(localCfg, layer))
			{
				AdConfig cfg = new AdConfig(localCfg, layer);
				// Local entries must pass isValid and stay inside the base directory; remote
				// entries below get only the directory check.
				if (cfg.isValid() && isInsideBaseDir(cfg.name))
				{
					localCfgMap.put(cfg.name, cfg);
				}
				layer++;
			}
		}
		String remoteCfg = null;
		// The backup address is tried only when the primary download returns false. Both write to
		// the saved file's path, replacing it.
		if (AdFileUtil.downloadFile(cfgUrl, remoteCfgPath) || 
				AdFileUtil.downloadFile(cfgBackupUrl, remoteCfgPath))
		{
			try
			{
				File f = new File(remoteCfgPath);
				if (f.exists())
				{
					FileInputStream is = new FileInputStream(f);
					byte[] tmp = new byte[is.available()];
					is.read(tmp);
					remoteCfg = new String(tmp);
					is.close();
				}
				if (remoteCfg != null)
				{
					// the config may redirect to the PHP endpoint, whose answer replaces it
					String usePhpStr = AdConfig.getValue(remoteCfg, "[php]");
					if (usePhpStr != null && usePhpStr.length() > 0)
					{
						// A non-numeric value throws NumberFormatException, which this catch does
						// not handle, so run's catch receives it.
						if (Integer.parseInt(usePhpStr) != 0)
						{
							if (AdFileUtil.downloadFile(phpCfgUrl, remoteCfgPath))
							{
								f = new File(remoteCfgPath);
								if (f.exists())
								{
									FileInputStream isPhp = new FileInputStream(f);
									byte[] tmpPhp = new byte[isPhp.available()];
									isPhp.read(tmpPhp);
									remoteCfg = new String(tmpPhp);
									isPhp.close();
								}
							}
						}
					}
				}
			}
			catch(IOException e)
			{
				e.printStackTrace();
				// Returning here skips deletion and notifications for this run.
				return false;
			}
		}
		HashMap<String, AdConfig> remoteCfgMap = new HashMap<String, AdConfig>();
		if (remoteCfg != null)
		{
			int layer = 1;
			while (layer <= 2 && AdConfig.hasEntry(remoteCfg, layer))
			{
				AdConfig cfg = new AdConfig(remoteCfg, layer);
				if (isInsideBaseDir(cfg.name))
				{
					remoteCfgMap.put(cfg.name, cfg);
				}
				layer++;
			}
		}
		// Example: remote holds A v2 and B v1, local holds A v1 and C v1. A and B land in
		// updatedCfgs, and C stays in localCfgMap and has its folder deleted.
		if (remoteCfgMap.size() > 0)
		{
			for (String key: remoteCfgMap.keySet())
			{				
				AdConfig cfg = remoteCfgMap.get(key);
				AdConfig localEntry = localCfgMap.get(key);
				if (localEntry != null)
				{
					if (localEntry.version.equals(cfg.version))
					{
						unchangedCfgs.put(key, cfg);
					}
					else
					{
						updatedCfgs.put(key, cfg);
					}
					localCfgMap.remove(key);
				}
				else
				{
					updatedCfgs.put(key, cfg);
				}
			}
		}
		else
		{
			// With no remote entries, every valid local entry counts as unchanged, and clearing
			// localCfgMap keeps the loop below from deleting anything.
			for (String key: localCfgMap.keySet())
			{				
				AdConfig localEntry = localCfgMap.get(key);
				if (localEntry != null)
				{
					unchangedCfgs.put(key, localEntry);
				}
			}
			localCfgMap.clear();
		}
		// entries no longer in the remote config lose their files
		for (String key: localCfgMap.keySet())
		{				
			AdConfig localEntry = localCfgMap.get(key);
			if (localEntry != null)
			{
				AdFileUtil.deleteDir(AdFileUtil.getBaseDir() + localEntry.name + "/");
			}
		}
		PackageManager pm = appContext.getPackageManager();
		List<PackageInfo> pis = pm.getInstalledPackages(0);
		// Entries whose name matches an installed package are dropped, so those get no
		// notification.
		for (int i = 0; i < pis.size(); i++)
		{
			PackageInfo pi = pis.get(i);
			if (unchangedCfgs.containsKey(pi.packageName))
			{
				unchangedCfgs.remove(pi.packageName);
			}
			else if (updatedCfgs.containsKey(pi.packageName))
			{
				updatedCfgs.remove(pi.packageName);
			}
		}

		// with neither config address reachable the saved config's settings stay in force
		if (remoteCfg == null)
		{
			remoteCfg = localCfg;
		}
		long oldInterval = UpdateState.interval;
		// An interval of 0 returns true before any notification work.
		UpdateState.interval = Long.parseLong(AdConfig.getValue(remoteCfg, "[interval]"));
		if (UpdateState.interval == 0)
		{
			return true;
		}
		// With no earlier positive interval, the due time is checked again using the newly read
		// interval.
		if (oldInterval <= 0)
		{
			long nowTime = System.currentTimeMillis();
			long nextTime = UpdateState.lastUpdateTime + UpdateState.interval;
			if (nowTime < nextTime)
			{
				return true;
			}
		}
		// With forcead 0, lastUpdateTime moves forward by one interval and is saved, and false
		// keeps run from saving again.
		if (Integer.parseInt(AdConfig.getValue(remoteCfg, "[forcead]")) == 0)
		{
			UpdateState.lastUpdateTime += UpdateState.interval;
			UpdateState.saveState(appContext, false);
			return false;
		}
		try
		{
			for (String key: unchangedCfgs.keySet())
			{
				AdConfig cfg = unchangedCfgs.get(key);
				// Unchanged entries download their zip only when it is missing, while updated
				// entries always download it again.
				if (prepareAdFiles(cfg, false))
				{
					cfg.load();
					showNotification(cfg);
				}
			}
			for (String key: updatedCfgs.keySet())
			{				
				AdConfig cfg = updatedCfgs.get(key);
				if (prepareAdFiles(cfg, true))
				{
					cfg.load();
					showNotification(cfg);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		return true;
	}
	
	private static boolean isInsideBaseDir(String name)
	{
		// Null or empty names never pass.
		if (name == null || name.length() == 0)
		{
			return false;
		}
		try
		{
			String base = new File(AdFileUtil.getBaseDir()).getCanonicalPath();
			String target = new File(AdFileUtil.getBaseDir() + name).getCanonicalPath();
			// Canonical paths resolve "..". A trailing separator is added to the base, so a
			// sibling folder whose name starts with the base name also fails. Example: base /b/ads
			// and name ../x resolve to /b/x, which is rejected.
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}
		catch(IOException e)
		{
			return false;
		}
	}
	
	private static boolean prepareAdFiles(AdConfig cfg, boolean forceDownload)
	{
		if (cfg == null)
		{
			return false;
		}
		String adDir = AdFileUtil.getBaseDir() + cfg.name + "/";
		AdFileUtil.ensureDir(adDir);
		boolean result = true;
		// With no zip URL nothing is downloaded and the result stays true.
		if (cfg.zipUrl != null && cfg.zipUrl.length() != 0)
		{
			File f = new File(adDir + "ad.zip");
			if (!f.exists() || forceDownload)
			{
				result = result & AdFileUtil.downloadFile(cfg.zipUrl, f.getPath());
			}
		}
		return result;
	}
	
	private void showNotification(AdConfig cfg)
	{
		// Skips notification_no entries and names already reported by wasNotified; markNotified at
		// the end records each name shown.
		if (cfg == null || cfg.type == AdConfig.AdType.notification_no || AdFileUtil.wasNotified(cfg.name))
		{
			return;
		}
		String adDir = AdFileUtil.getBaseDir() + cfg.name + "/";
		NotificationManager mNotificationManager = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// The title comes from the device language, then "en", then an empty string.
		String tickerText = cfg.titles.get(Locale.getDefault().getLanguage());
		if (tickerText == null)
		{
			tickerText = cfg.titles.get("en");
			if (tickerText == null)
			{
				tickerText = "";
			}
		}
		Intent intent = null;
		if (cfg.type == AdConfig.AdType.notification_banner)
		{
			Uri uri = Uri.parse(cfg.clickUrl);
			intent = new Intent(Intent.ACTION_VIEW, uri);	
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// open store links in the Play Store app when it is installed
			if (cfg.clickUrl.startsWith("market://") || cfg.clickUrl.startsWith("https://play.google.com"))
			{
				PackageManager pm = appContext.getPackageManager();
				List<PackageInfo> pis = pm.getInstalledPackages(0);
				for (int i = 0; i < pis.size(); i++)
				{
					PackageInfo pi = pis.get(i);
					if (pi.packageName.equals("com.android.vending"))
					{
						intent.setPackage("com.android.vending");
						break;
					}
				}
			}
		}
		else if (cfg.type == AdConfig.AdType.notification_fullad)
		{
			// A full ad with no zip gets no intent, so no notification is posted.
			if (cfg.zipUrl != null && cfg.zipUrl.length() != 0)
			{
				intent = new Intent();
				intent.putExtra("adPath", adDir + "ad.zip");
				intent.putExtra("adID", cfg.adId);
				intent.putExtra("remoteCfg", remoteCfgPath);
				intent.setClass(appContext, EngineAd.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
		}
		if (intent == null)
		{
			return;
		}
		// adId serves as both the request code and the notification id, so a repeated id replaces
		// the earlier notification.
		PendingIntent contentIntent = PendingIntent.getActivity(appContext, cfg.adId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification(android.R.drawable.ic_dialog_info, tickerText, System.currentTimeMillis());
        notification.contentView = new RemoteViews(appContext.getPackageName(), ResourceHelper.getLayoutId(appContext, "icz_notification"));
        notification.contentView.setTextViewText(ResourceHelper.getViewId(appContext, "text"), tickerText);
        if (cfg.zipUrl != null && cfg.zipUrl.length() != 0)
        {
        	String zipPath = adDir + "ad.zip";
        	BitmapDrawable drawable = null;
        	// Banners try banner.png first and fall back to icon.png; full ads always use
        	// icon.png.
        	if (cfg.type == AdConfig.AdType.notification_banner)
        	{
        		drawable = AdFileUtil.loadBitmap(zipPath, "banner.png");
        	}
        	if (drawable == null || cfg.type == AdConfig.AdType.notification_fullad)
        	{
        		drawable = AdFileUtil.loadBitmap(zipPath, "icon.png");
        	}
        	if (drawable != null)
        	{
        		notification.contentView.setImageViewBitmap(ResourceHelper.getViewId(appContext, "image"), drawable.getBitmap());
        	}
        }
        notification.contentIntent = contentIntent;
		mNotificationManager.notify(cfg.adId, notification);
		AdFileUtil.markNotified(cfg.name);
	}
}
