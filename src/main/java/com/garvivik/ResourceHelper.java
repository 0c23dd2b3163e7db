/*
 * Looks up resource ids by name and type at run time in the calling app's own package.
 * getIdentifier returns 0 when no resource of that name and type exists, so callers get 0 rather
 * than an exception.
 */
package com.garvivik;

import android.content.Context;

public final class ResourceHelper
{
	public static int getLayoutId(Context context, String name)
	{
		return getId(context, name, "layout");
	}

	public static int getViewId(Context context, String name)
	{
		return getId(context, name, "id");
	}

	public static int getStringId(Context context, String name)
	{
		return getId(context, name, "string");
	}

	public static int getIntegerId(Context context, String name)
	{
		return getId(context, name, "integer");
	}

	private static int getId(Context context, String name, String type)
	{
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
