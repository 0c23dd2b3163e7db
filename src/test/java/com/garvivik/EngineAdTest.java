/*
 * Runs EngineAd on the sample zip and config under stubs/adserver. tap builds the activity with
 * the three extras, checks that the drawn image is 48 pixels wide, clicks it and requires the
 * activity to be finishing. It then returns the activity so each test can check what was started.
 */
package com.garvivik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineAdTest
{
	private EngineAd tap(int adId) throws Exception
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EngineAd.class)
			.putExtra("adPath", "stubs/adserver/ads/racer.zip").putExtra("adID", adId).putExtra("remoteCfg", "stubs/adserver/" + AdConfigUpdaterTest.CFG);
		// setup runs create, start and resume, so the content view exists; the ImageView is the
		// only child of the content frame.
		EngineAd ad = Robolectric.buildActivity(EngineAd.class, intent).setup().get();
		ImageView image = (ImageView)((ViewGroup)ad.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(48, ((BitmapDrawable)image.getDrawable()).getBitmap().getWidth());
		image.performClick();
		assertTrue(ad.isFinishing());
		return ad;
	}

	@Test
	public void tapOpensClickAddressOfEntryWithAdId() throws Exception
	{
		// Id 102 is expected to match an entry of the sample config whose click address is opened
		// with ACTION_VIEW.
		Intent opened = shadowOf(tap(102)).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://www.racer.example/get", opened.getDataString());
	}

	@Test
	public void tapWithUnknownAdIdOnlyFinishes() throws Exception
	{
		// Id 7 matches no entry, so nothing is started, yet the click still finishes the activity.
		assertNull(shadowOf(tap(7)).getNextStartedActivity());
	}
}
