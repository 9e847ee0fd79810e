/*
 * Passes messages and exceptions to the host Log under one shared source and category; plain
 * messages use SEVERITY_INFO, any call with an exception SEVERITY_MINOR.
 */
package com.pelviza.config.util;

import net.embr.util.log.Log;

/**
 * <P>
 * The plug-in's log, handed on to the host's Log.
 * </P>
 */
public final class SystemLog
{
	private static final int SEVERITY_INFO = 2;
	private static final int SEVERITY_MINOR = 4;
	private static final int CATEGORY = 64;

	private static final SystemLog SOURCE = new SystemLog();

	private SystemLog()
	{
	}

	public static void log(String msg)
	{
		Log.log(SOURCE, msg, SEVERITY_INFO, CATEGORY);
	}

	public static void log(Exception ex)
	{
		Log.log(SOURCE, ex, SEVERITY_MINOR, CATEGORY);
	}

	public static void log(String msg, Exception ex)
	{
		// Only the exception's toString is logged here, not the exception.
		Log.log(SOURCE, msg + ": " + ex.toString(), SEVERITY_MINOR, CATEGORY);
	}
}
