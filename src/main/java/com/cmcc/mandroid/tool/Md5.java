/*
 * Hashes a string's UTF-8 bytes with MD5 into 32 lowercase hex digits, or "" after logging a
 * failure.
 */
package com.cmcc.mandroid.tool;

import java.security.MessageDigest;

/**
 * 功能描述：MD5摘要，小写十六进制
 */
public class Md5
{
	public static String md5(String str)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		}
		catch (Exception e)
		{
			TLog.log("md5 failed", e);
			return "";
		}
	}
}
