/*
 * Holds one hotspot as fourteen strings and passes it between Android components as a Parcelable.
 * writeToParcel writes the fields in a fixed order, and CREATOR hands the parcel to the private
 * constructor, which reads them back in that same order; adding or moving a field means changing
 * both in step. getDistanceNum turns the distance text into whole metres.
 */
package com.zentezo.g3wlan.client.hotspotsearch;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A hotspot of the hotspot search service (HotspotHelper). Every string starts as "".
 * distince is the distance from the phone in metres; "-1" or "" when unknown.
 */
public class HotspotPojo implements Parcelable {
	private String id = "";
	private String hotname = "";
	private String address = "";
	private String province = "";
	private String city = "";
	private String longitude = "";
	private String latitude = "";
	private String hottype = "";
	private String nasid = "";
	private String status = "";
	private String distince = "";
	private String sort = "";
	private String isdefault = "";
	private String coverarea = "";

	public HotspotPojo() {
	}

	/**
	 * Must read in writeToParcel's order; a mismatch would put values into the wrong fields.
	 */
	private HotspotPojo(Parcel in) {
		id = in.readString();
		hotname = in.readString();
		address = in.readString();
		province = in.readString();
		city = in.readString();
		longitude = in.readString();
		latitude = in.readString();
		hottype = in.readString();
		nasid = in.readString();
		status = in.readString();
		distince = in.readString();
		sort = in.readString();
		isdefault = in.readString();
		coverarea = in.readString();
	}

	/** the distance in whole metres, negative when unknown */
	public int getDistanceNum() {
		try {
			// The cast drops the fraction toward zero, e.g. "123.7" gives 123 and "-1" gives -1; a
			// null distance throws NullPointerException here.
			return (int) Double.parseDouble(distince);
		} catch (NumberFormatException e) {
			// Text that is not a number also reads as unknown.
			return -1;
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getHotname() {
		return hotname;
	}

	public void setHotname(String hotname) {
		this.hotname = hotname;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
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

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setHottype(String hottype) {
		this.hottype = hottype;
	}

	public void setNasid(String nasid) {
		this.nasid = nasid;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDistince() {
		return distince;
	}

	public void setDistince(String distince) {
		this.distince = distince;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public void setIsdefault(String isdefault) {
		this.isdefault = isdefault;
	}

	public String getCoverarea() {
		return coverarea;
	}

	public void setCoverarea(String coverarea) {
		this.coverarea = coverarea;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no special contents are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeString also carries null, so a field set to null arrives as null, not "".
		dest.writeString(id);
		dest.writeString(hotname);
		dest.writeString(address);
		dest.writeString(province);
		dest.writeString(city);
		dest.writeString(longitude);
		dest.writeString(latitude);
		dest.writeString(hottype);
		dest.writeString(nasid);
		dest.writeString(status);
		dest.writeString(distince);
		dest.writeString(sort);
		dest.writeString(isdefault);
		dest.writeString(coverarea);
	}

	/**
	 * Android finds this public static field by the name CREATOR to rebuild instances from a
	 * Parcel, so its name and modifiers must stay.
	 */
	public static final Parcelable.Creator<HotspotPojo> CREATOR = new Parcelable.Creator<HotspotPojo>() {
		@Override
		public HotspotPojo createFromParcel(Parcel in) {
			return new HotspotPojo(in);
		}

		@Override
		public HotspotPojo[] newArray(int size) {
			// Slots start as null until the caller fills them.
			return new HotspotPojo[size];
		}
	};
}
