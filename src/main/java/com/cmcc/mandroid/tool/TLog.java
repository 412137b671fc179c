/*
 * Writes SDK messages at debug level under the tag "mandroid", optionally with a throwable.
 */
package com.cmcc.mandroid.tool;

import android.util.Log;

/**
 * 功能描述：SDK日志输出
 */
public class TLog
{
	private static final String TAG = "mandroid";

	public static void log(String msg)
	{
		// A null message is logged as "null".
		Log.d(TAG, String.valueOf(msg));
	}

	public static void log(String msg, Throwable e)
	{
		Log.d(TAG, String.valueOf(msg), e);
	}
}
