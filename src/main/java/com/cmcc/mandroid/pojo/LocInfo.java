/*
 * Holds one latitude and longitude in static fields shared across the process; both read 0 until a
 * setter runs.
 */
package com.cmcc.mandroid.pojo;

/**
 * 功能描述：保存定位信息 <br>
 */
public class LocInfo
{
	private static double lat = 0;

	private static double lon = 0;

	public static double getLat()
	{
		return lat;
	}

	public static void setLat(double lat)
	{
		LocInfo.lat = lat;
	}

	public static double getLon()
	{
		return lon;
	}

	public static void setLon(double lon)
	{
		LocInfo.lon = lon;
	}

}
