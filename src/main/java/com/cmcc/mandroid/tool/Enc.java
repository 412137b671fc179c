/*
 * Base64-encodes a record's UTF-8 text in one line and decodes it back; either way a failure is
 * logged and gives "".
 */
package com.cmcc.mandroid.tool;

import android.util.Base64;

/**
 * 功能描述：离线记录的编码，一条记录编码后不含换行
 */
public class Enc
{
	public static String encode(String str)
	{
		try
		{
			return Base64.encodeToString(str.getBytes("UTF-8"), Base64.NO_WRAP);
		}
		catch (Exception e)
		{
			TLog.log("encode failed", e);
			return "";
		}
	}

	public static String decode(String str)
	{
		try
		{
			// Malformed input makes decode throw, which ends in the empty result below.
			return new String(Base64.decode(str, Base64.NO_WRAP), "UTF-8");
		}
		catch (Exception e)
		{
			TLog.log("decode failed", e);
			return "";
		}
	}
}
