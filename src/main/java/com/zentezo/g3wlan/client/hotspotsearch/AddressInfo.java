package com.zentezo.g3wlan.client.hotspotsearch;

/**
 * 用于地址解析时存放地址信息的类。
 *
 */
public class AddressInfo {
	/** 地址的城市名称，不包括“市”*/
	public String city="";
	
	/** 地址的省名称，不包括“省”*/
	public String province="";
	
	/** 地址的区县名称*/
	public String district="";
	
	/** 街道名称*/
	public String street="";
	
	/** 门牌号*/
	public String streetNumber="";
}
