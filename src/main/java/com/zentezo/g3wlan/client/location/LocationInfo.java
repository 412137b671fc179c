/*
 * Plain holder for one position fix; toString joins the two values with a comma, so 39.9 and 116.4
 * print as 39.9,116.4.
 */
package com.zentezo.g3wlan.client.location;

/** One position fix, in degrees. */
public class LocationInfo {

	public double latitude;

	public double longitude;

	public LocationInfo(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		return latitude + "," + longitude;
	}
}
