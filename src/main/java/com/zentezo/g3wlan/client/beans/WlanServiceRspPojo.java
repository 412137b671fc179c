/*
 * Holds a service response: version, language, result code and description, a verification-code
 * URL and bitmap, product categories and a normal flag. It is built either empty, with fields set
 * later, or through the six-argument constructor. The product list is kept by reference, so later
 * changes the caller makes to that list show through getProductCategorys.
 */
package com.zentezo.g3wlan.client.beans;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class WlanServiceRspPojo {
	private String version;//版本
	private String language;//语言本地化
	private String resultCode;//结果编号
	private String resultDesc;//结果描述
	private String verifyCodeURL;//验证码url
	private Bitmap verifyBitMap;//验证码
	
	public Bitmap getVerifyBitMap() {
		return verifyBitMap;
	}
	public void setVerifyBitMap(Bitmap verifyBitMap) {
		this.verifyBitMap = verifyBitMap;
	}
	private ArrayList<ProductCategoryPojo> productCategorys;

	public WlanServiceRspPojo(){}
	
	/**
	 * Sets every field except the bitmap and the normal flag, which stay null and false.
	 */
	public WlanServiceRspPojo(String version, String language,
			String resultCode, String resultDesc, String verifyCodeURL,
			ArrayList<ProductCategoryPojo> productCategorys) {
		super();
		this.version = version;
		this.language = language;
		this.resultCode = resultCode;
		this.resultDesc = resultDesc;
		this.verifyCodeURL = verifyCodeURL;
		this.productCategorys = productCategorys;
	}

	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getLanguage() {
		return language;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public String getResultCode() {
		return resultCode;
	}
	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}
	public String getResultDesc() {
		return resultDesc;
	}
	public void setResultDesc(String resultDesc) {
		this.resultDesc = resultDesc;
	}
	public String getVerifyCodeURL() {
		return verifyCodeURL;
	}
	public void setVerifyCodeURL(String verifyCodeURL) {
		this.verifyCodeURL = verifyCodeURL;
	}
	public ArrayList<ProductCategoryPojo> getProductCategorys() {
		return productCategorys;
	}
	public void setProductCategorys(
			ArrayList<ProductCategoryPojo> productCategorys) {
		this.productCategorys = productCategorys;
	}
	
	/**
	 * Defaults to false until setNormal is called.
	 */
	private boolean isNormal;

	public boolean isNormal() {
		return isNormal;
	}

	public void setNormal(boolean isNormal) {
		this.isNormal = isNormal;
	}
	
}
