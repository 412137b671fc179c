/*
 * Holds the values of an authentication response: result code and description, open and order
 * flags, a product list, the ordered product, a check-code URL, an authentication name, an image,
 * and an optional service introduction. The introduction is a title plus a list of paragraphs.
 * Apart from the introduction, the members are plain getters and setters. The introduction is
 * created lazily by the first title or paragraph call, or by initServiceIntro.
 */
package com.zentezo.g3wlan.client.beans;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class AutoAuthenRspPojo {

	private Bitmap imageData;
	private String mResultCode;
	//结果描述
	private String mResultDesc;
	//上网业务是否开通 true 开通 false 未开通
	private boolean mOpenStatus;
	//上网业务加入的产品是否订购 true 订购 false 未订购
	private boolean mOrderStatus;
	//包月或流量包产品
	private ArrayList<ProductPojo> mProductList;
	//已订购的产品
	private String mProductOrdered;
	//验证码
	private String mCheckCodeUrl;
	//自助开通、订购和认证
	private String mAuthenName;

	/**
	 * Stays null until initServiceIntro, setServiceIntroTitle or addServiceIntroParagraph runs, so
	 * getServiceIntro can return null.
	 */
	private ServiceIntro serviceIntro = null;
	
	public String getResultCode() {
		return mResultCode;
	}

	public void setResultCode(String mResultCode) {
		this.mResultCode = mResultCode;
	}

	public String getResultDesc() {
		return mResultDesc;
	}

	public void setResultDesc(String mResultDesc) {
		this.mResultDesc = mResultDesc;
	}

	public boolean getOpenStatus() {
		return mOpenStatus;
	}

	public void setOpenStatus(boolean mOpenStatus) {
		this.mOpenStatus = mOpenStatus;
	}

	public boolean getOrderStatus() {
		return mOrderStatus;
	}

	public void setOrderStatus(boolean mOrderStatus) {
		this.mOrderStatus = mOrderStatus;
	}

	public ArrayList<ProductPojo> getProductList() {
		return mProductList;
	}

	public void setProductList(ArrayList<ProductPojo> mProductList) {
		this.mProductList = mProductList;
	}

	public String getProductOrdered() {
		return mProductOrdered;
	}

	public void setProductOrdered(String mProductOrdered) {
		this.mProductOrdered = mProductOrdered;
	}

	public String getCheckCodeUrl() {
		return mCheckCodeUrl;
	}

	public void setCheckCodeUrl(String mCheckCodeUrl) {
		this.mCheckCodeUrl = mCheckCodeUrl;
	}

	public String getAuthenName() {
		return mAuthenName;
	}

	public void setAuthenName(String mAuthenName) {
		this.mAuthenName = mAuthenName;
	}

	public static class ServiceIntro{
		String title = "";
		ArrayList<String> contents = new ArrayList<String>();
		
		public void setTitle(String newTitle){
			title = newTitle;
		}
		
		public String getTitle(){
			return title;
		}
		
		public void addParagraph(String para){
			contents.add(para);
		}
		
		public void removeAllParagraph(){
			contents.clear();
		}
		
		/**
		 * Copies into a new array sized to the current paragraph count, so changing the array does
		 * not change the list. No paragraphs gives a length-0 array.
		 */
		public String[] getAllParagraph(){
			String [] tmp = new String[contents.size()];
			contents.toArray(tmp);
			return tmp;
		}
	}
	
	public void setNormal(boolean isNormal){
		
	}

	public void setLanguage(String language) {
	}
	
	public void setVersion(String language) {
	}

	/**
	 * Replaces any existing introduction, discarding the title and paragraphs set earlier.
	 */
	public void initServiceIntro(){
		serviceIntro = new ServiceIntro();
	}
	
	public void setServiceIntroTitle(String title){
		// Lazy creation lets the first title or paragraph call work without an explicit
		// initServiceIntro.
		if(serviceIntro == null){
			initServiceIntro();
		}
		serviceIntro.setTitle(title);
	}
	
	public void addServiceIntroParagraph(String value){
		if(serviceIntro == null){
			initServiceIntro();
		}
		serviceIntro.addParagraph(value);
	}
	
	public void setImageData(Bitmap imageData) {
		this.imageData = imageData;
	}

	public Bitmap getImageData() {
		return imageData;
	}

	public ServiceIntro getServiceIntro(){
		return serviceIntro;
	}
}
