// Stand-in for the Baidu map SDK's MKAddrInfo: the address that a reverse geocoding answers with.
package com.baidu.mapapi;

public class MKAddrInfo {
	public Components addressComponents = new Components();

	public static class Components {
		public String province;
		public String city;
		public String district;
		public String street;
		public String streetNumber;
	}
}
