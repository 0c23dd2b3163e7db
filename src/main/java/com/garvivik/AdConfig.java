/*
 * Parses one numbered entry, its "layer", out of a config text in which each setting is a line of
 * the form "[keyN]=value". The constructor reads only name, version and zip, so isValid can be
 * checked first. load must then be called to fill the type, id, click address and per-language
 * titles from the same text kept in cfg.
 */
package com.garvivik;

import java.util.HashMap;

final class AdConfig
{
	enum AdType { notification_no, notification_banner, notification_fullad }

	String name;
	String version;
	String zipUrl;
	AdType type;
	int adId;
	String clickUrl;
	HashMap<String, String> titles = new HashMap<String, String>();

	private final String cfg;
	private final int layer;

	AdConfig(String cfg, int layer)
	{
		this.cfg = cfg;
		this.layer = layer;
		name = getValue(cfg, "[name" + layer + "]");
		version = getValue(cfg, "[version" + layer + "]");
		zipUrl = getValue(cfg, "[zip" + layer + "]");
	}

	boolean isValid()
	{
		return name != null && name.length() > 0 && version != null && version.length() > 0;
	}

	void load()
	{
		// valueOf throws when the type line is missing or names no AdType, and parseInt throws on
		// a missing or non-numeric id, so load stops with an exception rather than keeping
		// defaults.
		type = AdType.valueOf(getValue(cfg, "[type" + layer + "]"));
		adId = Integer.parseInt(getValue(cfg, "[id" + layer + "]"));
		clickUrl = getValue(cfg, "[click" + layer + "]");
		String prefix = "[title" + layer + "_";
		for (String line : cfg.split("\n"))
		{
			int end = line.indexOf("]=");
			// For layer 2 the line "[title2_zh]=Play" stores key "zh" with value "Play".
			// "[title2_]=x" has its "]=" right at the prefix length, so it is skipped as having no
			// language.
			if (line.startsWith(prefix) && end > prefix.length())
			{
				titles.put(line.substring(prefix.length(), end), line.substring(end + 2).trim());
			}
		}
	}

	static String getValue(String cfg, String key)
	{
		if (cfg == null)
		{
			return null;
		}
		for (String line : cfg.split("\n"))
		{
			// A key only matches at the start of a line and must be followed at once by "="; the
			// first such line wins, and its value is trimmed.
			if (line.startsWith(key + "="))
			{
				return line.substring(key.length() + 1).trim();
			}
		}
		return null;
	}

	static boolean hasEntry(String cfg, int layer)
	{
		return getValue(cfg, "[name" + layer + "]") != null;
	}
}
