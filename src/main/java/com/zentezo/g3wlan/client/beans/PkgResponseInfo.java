/*
 * Holds the catalogue answer: a return code and error text, the counts Total and CurtTotal, the
 * request time and the package list, each with a getter and setter.
 */
package com.zentezo.g3wlan.client.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of the package catalogue service, also the content of the local catalogue file.
 */
public class PkgResponseInfo {
	private int ReturnCode;
	private String ErrorMessage = "";
	private int Total;
	private int CurtTotal;
	private String Request_time = "";
	/**
	 * Starts as an empty list, so a fresh instance has no packages instead of null.
	 */
	private List<PkgInfo> PackageInfoList = new ArrayList<PkgInfo>();

	public int getReturnCode() {
		return ReturnCode;
	}

	public void setReturnCode(int returnCode) {
		ReturnCode = returnCode;
	}

	public String getErrorMessage() {
		return ErrorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		ErrorMessage = errorMessage;
	}

	public int getTotal() {
		return Total;
	}

	public void setTotal(int total) {
		Total = total;
	}

	public int getCurtTotal() {
		return CurtTotal;
	}

	public void setCurtTotal(int curtTotal) {
		CurtTotal = curtTotal;
	}

	public String getRequest_time() {
		return Request_time;
	}

	public void setRequest_time(String request_time) {
		Request_time = request_time;
	}

	public List<PkgInfo> getPackageInfoList() {
		// Returns the stored list itself, so changes made by the caller change this object.
		return PackageInfoList;
	}

	public void setPackageInfoList(List<PkgInfo> packageInfoList) {
		// Keeps the given list without copying it; null is stored as is.
		PackageInfoList = packageInfoList;
	}
}
