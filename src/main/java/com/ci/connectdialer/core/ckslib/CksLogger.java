/*
 * Static logging entry points that take the current DialerState, a tag string and a message.
 * CksNativeLibrary calls them when a listener is missing. getLog returns null, so any caller that
 * reads the log must handle null.
 */
package com.ci.connectdialer.core.ckslib;

import com.telrerix.DialerState;

public class CksLogger 
{
	public static final boolean DEBUG = false;
	
	// Logging is disabled in this build; these methods do nothing.
	public static synchronized void addToLog(DialerState state, String msg, String str)
	{
	}
	
	public static void clearLog()
	{
	}
	
	public static String getLog()
	{
		return null;
	}
	
	public static void printDebug(DialerState state, String errCode, String msg)
	{
	}
	public static void printError(DialerState state, String errCode, String msg)
	{
	}
	
	public static void printInfo(DialerState state, String errCode, String msg)
	{
	}
	
	public static void printNative(DialerState state, String errCode, String data)
	{
	}
}
