/*
 * Keeps ad files under an "ads" folder in the app's private files directory: it downloads URLs to
 * files, deletes folders, decodes images from zip archives and records a per-ad "notified" marker
 * file. init must run before getBaseDir, markNotified or wasNotified, because they build paths
 * from baseDir, which stays null until then.
 */
package com.garvivik;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class AdFileUtil
{
	private static String baseDir;

	static void init(Context context)
	{
		File dir = new File(context.getFilesDir(), "ads");
		dir.mkdirs();
		// The trailing slash lets callers append names directly, as in baseDir + name +
		// "/notified".
		baseDir = dir.getPath() + "/";
	}

	static String getBaseDir()
	{
		return baseDir;
	}

	static String getPhpCfgUrl(Context context)
	{
		// The query carries this app's package name and the device language code, such as "en".
		return "http://cfg.adsvendor.example/android/ads/cfg.php?bundle=" + context.getPackageName()
			+ "&lang=" + Locale.getDefault().getLanguage();
	}

	/**
	 * Gives false for an empty or null url, a status other than 200 or any IOException. The whole
	 * body is read into memory before the target file is opened, so the file is only created once
	 * the download has arrived.
	 */
	static boolean downloadFile(String url, String path)
	{
		if (url == null || url.length() == 0)
		{
			return false;
		}
		try
		{
			HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
			try
			{
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					return false;
				}
				InputStream is = conn.getInputStream();
				byte[] data = is.readAllBytes();
				is.close();
				FileOutputStream os = new FileOutputStream(path);
				os.write(data);
				os.close();
				return true;
			}
			finally
			{
				conn.disconnect();
			}
		}
		catch(IOException e)
		{
			return false;
		}
	}

	/**
	 * Children are removed depth-first before their folder, because File.delete only removes empty
	 * directories. For a plain file, listFiles gives null and the file alone is deleted; failures
	 * are silently ignored.
	 */
	static void deleteDir(String path)
	{
		File[] children = new File(path).listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				deleteDir(child.getPath());
			}
		}
		new File(path).delete();
	}

	static void ensureDir(String path)
	{
		new File(path).mkdirs();
	}

	static BitmapDrawable loadBitmap(String zipPath, String entry)
	{
		try
		{
			ZipFile zip = new ZipFile(zipPath);
			try
			{
				ZipEntry e = zip.getEntry(entry);
				// Gives null when the entry is absent or its bytes do not decode as an image; an
				// IOException also gives null, and the zip is closed in every case.
				Bitmap bitmap = e == null ? null : BitmapFactory.decodeStream(zip.getInputStream(e));
				return bitmap == null ? null : new BitmapDrawable(bitmap);
			}
			finally
			{
				zip.close();
			}
		}
		catch(IOException e)
		{
			return null;
		}
	}

	/**
	 * The marker's existence is the whole record. createNewFile throws IOException when the ad's
	 * folder does not exist; this method prints that exception rather than passing it on.
	 */
	static void markNotified(String name)
	{
		try
		{
			new File(baseDir + name + "/notified").createNewFile();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}

	static boolean wasNotified(String name)
	{
		return new File(baseDir + name + "/notified").exists();
	}
}
