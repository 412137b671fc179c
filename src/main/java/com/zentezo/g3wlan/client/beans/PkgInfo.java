package com.zentezo.g3wlan.client.beans;

/**
 * One package of the catalogue kept by PkgUpdateUtils. status 0 is offered, 1 removed; type sorts
 * the package into a tab of PkgSmsActivity.
 */
public class PkgInfo {
	private int id;
	private String name = "";
	private String summary = "";
	private String price = "";
	private String unit = "";
	/** SMS texts to order (kt) and to cancel (qx) the package, and the numbers they go to */
	private String ktcommend = "";
	private String qxcommend = "";
	private String ktport = "";
	private String qxport = "";
	private int status;
	private int type;

	/** copies every field of the given package */
	public void copy(PkgInfo p) {
		id = p.id;
		name = p.name;
		summary = p.summary;
		price = p.price;
		unit = p.unit;
		ktcommend = p.ktcommend;
		qxcommend = p.qxcommend;
		ktport = p.ktport;
		qxport = p.qxport;
		status = p.status;
		type = p.type;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getKtcommend() {
		return ktcommend;
	}

	public void setKtcommend(String ktcommend) {
		this.ktcommend = ktcommend;
	}

	public String getQxcommend() {
		return qxcommend;
	}

	public void setQxcommend(String qxcommend) {
		this.qxcommend = qxcommend;
	}

	public String getKtport() {
		return ktport;
	}

	public void setKtport(String ktport) {
		this.ktport = ktport;
	}

	public String getQxport() {
		return qxport;
	}

	public void setQxport(String qxport) {
		this.qxport = qxport;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
