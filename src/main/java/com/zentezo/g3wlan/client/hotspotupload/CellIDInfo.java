/*
 * Holds one cell's location codes, filled by CellIdHelper.
 */
package com.zentezo.g3wlan.client.hotspotupload;

/**
 *	数据实体类，存放基站信息
 */
public class CellIDInfo {
	  
	protected String TYPE;

	/**
	 * -1 marks a code that was never filled in.
	 */
	protected int LAC = -1;
	
	protected int CID = -1;
 
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("LAC:").append(LAC).append(";");
		sb.append("CID:").append(CID);
		 
		return sb.toString();
	}
}
