package com.company.ahxinterface;

/**
 * Every method body here is empty, so calls log nothing whatever the enabled flag.
 */
public class Log
{
	static final boolean LOG = false;

	public static void i(boolean enabled, String tag, String string)
	{
	}

	public static void e(boolean enabled, String tag, String string)
	{
	}

	public static void d(boolean enabled, String tag, String string)
	{
	}

	public static void v(boolean enabled, String tag, String string)
	{
	}

	public static void w(boolean enabled, String tag, String string)
	{
	}
}
