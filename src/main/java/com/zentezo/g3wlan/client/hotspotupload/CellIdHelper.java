/*
 * Reads the serving cell's location from TelephonyManager and wraps it in a CellIDInfo, choosing
 * GSM or CDMA parsing by phone type.
 */
package com.zentezo.g3wlan.client.hotspotupload;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

public class CellIdHelper {
 
	public static CellIDInfo getCellIDInfo(Context context) {
		CellIDInfo cell = null;
		TelephonyManager mTelephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		int type = mTelephonyManager.getPhoneType();
		switch (type) {
			case TelephonyManager.PHONE_TYPE_CDMA:
				 
				cell = getCDMACell(mTelephonyManager);
				break;
			case TelephonyManager.PHONE_TYPE_GSM:
				 
				cell = getGsmCell(mTelephonyManager);
				break;
			default:
				break;
		}

		// Fallback for when the phone-type branch found nothing or the type matched neither case:
		// GSM is tried, then CDMA, so the result is null only when getCellLocation yields neither
		// kind. A CDMA phone whose first lookup failed runs the CDMA read a second time.
		if(cell==null){
			cell = getGsmCell(mTelephonyManager);
		}
		if(cell==null){
			cell = getCDMACell(mTelephonyManager);
		}
		return cell;
	}

 
  
	private static CellIDInfo getCDMACell(TelephonyManager telephonyManager) {
		CdmaCellLocation cdmaCellLocation;
		CellIDInfo cellIDInfo = null;
		CellLocation cellLocation = telephonyManager.getCellLocation();
		if (cellLocation != null
				&& cellLocation instanceof CdmaCellLocation) {
			cdmaCellLocation = (CdmaCellLocation) cellLocation;
			cellIDInfo = new CellIDInfo();
			int networkId = cdmaCellLocation.getNetworkId();
			int baseStationId = cdmaCellLocation.getBaseStationId();

			// The network ID is stored as LAC and the base station ID as CID, so callers read CDMA
			// cells through the same two fields as GSM cells.
			cellIDInfo.CID = baseStationId;
			cellIDInfo.LAC = networkId;
			cellIDInfo.TYPE = "CDMA";
		}
		return cellIDInfo;
	}

	private static CellIDInfo getGsmCell(TelephonyManager telephonyManager) {
		GsmCellLocation gsmCellLocation;
		CellIDInfo cellIDInfo = null;
		CellLocation cellLocation = telephonyManager.getCellLocation();
		if (cellLocation != null
				&& cellLocation instanceof GsmCellLocation) {
			cellIDInfo = new CellIDInfo();
			gsmCellLocation = (GsmCellLocation) cellLocation;
			if (gsmCellLocation != null) {
				int lac = gsmCellLocation.getLac();
				int cid = gsmCellLocation.getCid();
				
				 
				// Values are copied as reported; GsmCellLocation reports -1 for an unknown code,
				// which getCellId in the collector treats as absent.
				cellIDInfo.CID = cid;
				cellIDInfo.LAC = lac;
				 
				cellIDInfo.TYPE = "GSM";
				return cellIDInfo;
			}
		}
		return cellIDInfo;
	}
	
	
 
	 
}
