package com.company.ahxinterface;

/**
 * Passes each call to the android.util.Log method of the same letter when both LOG and its enabled
 * argument are true.
 */
public class Log
{
	static final boolean LOG = false;

	public static void i(boolean enabled, String tag, String string)
	{
		if (LOG && enabled) android.util.Log.i(tag, string);
	}

	public static void e(boolean enabled, String tag, String string)
	{
		if (LOG && enabled) android.util.Log.e(tag, string);
	}

	public static void d(boolean enabled, String tag, String string)
	{
		if (LOG && enabled) android.util.Log.d(tag, string);
	}

	public static void v(boolean enabled, String tag, String string)
	{
		if (LOG && enabled) android.util.Log.v(tag, string);
	}

	public static void w(boolean enabled, String tag, String string)
	{
		if (LOG && enabled) android.util.Log.w(tag, string);
	}
}
