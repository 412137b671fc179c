/*
 * Carries one collected Wi-Fi network with its location, password and connectivity as strings,
 * plus the password-sharing flag. compare decides whether two records describe the same network by
 * ssid, security and, where both are known, bssid. area, acname, name, status, nasid and type have
 * getters but no setters here.
 */
package com.zentezo.g3wlan.client.beans;

/**
 * A Wi-Fi network the client collected, one row of the provider's hotspots table
 * (hotspotupload/HotspotCollector).
 */
public class Hotspot {
	private String ssid;
	private String bssid;
	private String security;
	private String password;
	private String cellid;
	/** "1" when the network reached the internet, else "0" */
	private String supportInternet;
	private String province;
	private String city;
	private String address;
	private String latitude;
	private String longitude;
	private String area;
	private String acname;
	private String name;
	private String status;
	private String nasid;
	private String type;
	/** the user allowed the password to be shared */
	private boolean allowPwd;

	/** same network: equal ssid and security, and equal bssid when both are known */
	public boolean compare(Hotspot other) {
		// Null is never the same network.
		if (other == null) {
			return false;
		}
		// BSSIDs match ignoring case, and a missing one on either side matches anything, e.g.
		// "AA:BB" matches "aa:bb" and null matches both.
		boolean sameBssid = bssid == null || other.bssid == null || bssid.equalsIgnoreCase(other.bssid);
		// ssid and security must match exactly, case included.
		return equal(ssid, other.ssid) && equal(security, other.security) && sameBssid;
	}

	private static boolean equal(String a, String b) {
		// Two nulls are equal; null and a string are not.
		return a == null ? b == null : a.equals(b);
	}

	public boolean isAllowPwd() {
		return allowPwd;
	}

	public void setAllowPwd(boolean allowPwd) {
		this.allowPwd = allowPwd;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getBssid() {
		return bssid;
	}

	public void setBssid(String bssid) {
		this.bssid = bssid;
	}

	public String getSecurity() {
		return security;
	}

	public void setSecurity(String security) {
		this.security = security;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCellid() {
		return cellid;
	}

	public void setCellid(String cellid) {
		this.cellid = cellid;
	}

	public String getSupportInternet() {
		return supportInternet;
	}

	public void setSupportInternet(String supportInternet) {
		this.supportInternet = supportInternet;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getArea() {
		return area;
	}

	public String getAcname() {
		return acname;
	}

	public String getName() {
		return name;
	}

	public String getStatus() {
		return status;
	}

	public String getNasid() {
		return nasid;
	}

	public String getType() {
		return type;
	}
}
