/*
 * Full-screen ad opened from a notification: it shows fullad.png from the zip named by the
 * "adPath" extra. A tap opens the click address of the config entry whose id equals the "adID"
 * extra, then closes the activity.
 */
package com.garvivik;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.nio.file.Files;
import java.nio.file.Paths;

public class EngineAd extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ImageView view = new ImageView(this);
		view.setImageDrawable(AdFileUtil.loadBitmap(getIntent().getStringExtra("adPath"), "fullad.png"));
		view.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				String clickUrl = findClickUrl();
				if (clickUrl != null)
				{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)));
				}
				finish();
			}
		});
		setContentView(view);
	}

	/**
	 * Reads the saved config file named by "remoteCfg" and tries entries 1 and 2 in order,
	 * stopping at the first one without a name. Any failure, such as an unreadable file or a bad
	 * type or id, is printed and gives null, so the tap then only finishes. A missing "adID"
	 * defaults to 0.
	 */
	private String findClickUrl()
	{
		int adId = getIntent().getIntExtra("adID", 0);
		try
		{
			String remoteCfg = new String(Files.readAllBytes(Paths.get(getIntent().getStringExtra("remoteCfg"))));
			for (int layer = 1; layer <= 2 && AdConfig.hasEntry(remoteCfg, layer); layer++)
			{
				AdConfig cfg = new AdConfig(remoteCfg, layer);
				cfg.load();
				if (cfg.adId == adId)
				{
					return cfg.clickUrl;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
