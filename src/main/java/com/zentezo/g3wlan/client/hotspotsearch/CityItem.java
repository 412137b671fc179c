package com.zentezo.g3wlan.client.hotspotsearch;

/**
 * 城市详细信息，包括城市的名称，拼音，所属省等信息。
 *
 */

public class CityItem {
	/** 区分标识，包括全球和全国*/
	public String TAG = "";
	
	/** 城市名称，不包括“市”*/
	public String cityName = "";
	
	/** 城市所属的省份名称，不包括“省”*/
	public String provinceName = "";
	
	/** 城市名称的拼音*/
	public String cityNamePinyin = "";
	
	/** 城市名称拼音首字母*/
	public String cityNamePinyinSZM = "";

}
