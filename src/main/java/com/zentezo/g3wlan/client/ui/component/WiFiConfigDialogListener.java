/*
 * Handles button clicks from a WifiConfigDialog against the access point currently selected in
 * NetworkManager. The neutral button forgets that network. The positive button connects to it when
 * the dialog holds no configuration, or else updates an existing saved network or adds and
 * connects a new one. Connections show a toast and pass through tagConnNoCMCC, which reports
 * analytics events.
 */
package com.zentezo.g3wlan.client.ui.component;

import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.business.TagUtil;
import com.zentezo.g3wlan.client.business.TraceAccess;
import com.zentezo.g3wlan.client.hotspotupload.HotspotCollector;
import com.zentezo.g3wlan.client.wifimanager.AccessPoint;
import com.zentezo.g3wlan.client.wifimanager.NetworkManager;

public class WiFiConfigDialogListener implements android.content.DialogInterface.OnClickListener
{
	private NetworkManager mNetWorkManager;
	private Context mContext;
	private WifiManager mWifiManager;
	
	public WiFiConfigDialogListener(final NetworkManager netManager, final Context context)
	{
		this.mNetWorkManager = netManager;
		this.mContext = context;
		this.mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{
		// Clicks from any other kind of dialog are ignored.
		if (dialog != null && dialog instanceof WifiConfigDialog)
		{
			WifiConfigDialog configDialog = (WifiConfigDialog)dialog;
			AccessPoint selector = mNetWorkManager.getSelector();
			
			if (which == DialogInterface.BUTTON_NEUTRAL)
			{
				if (selector != null)
				{
					mNetWorkManager.forget(selector.networkId);
				}
			}
			else if (which == DialogInterface.BUTTON_POSITIVE)
			{
				if (configDialog != null)
				{
					WifiConfiguration config = configDialog.getConfig();
					
					// 连接热点
					if (config == null)
					{
						// A null config means a saved network was chosen, so the selector's stored
						// networkId is connected directly; nothing happens without a selection.
						if (selector != null)
						{
							// 需要证书存储时不直接连接
							boolean isOpen = mNetWorkManager.requireKeyStore(selector.getConfig());
							if (!isOpen)
							{
								Toast.makeText(mContext, mContext.getString(R.string.connectting, selector.ssid), Toast.LENGTH_LONG).show();

								mNetWorkManager.connect(selector.networkId);
								// 连接非CMCC热点时，打点记录
								tagConnNoCMCC(selector.getSsid());
							}
						}
					}
					else
					{
						// 修改网络配置
						if (config.networkId != -1)
						{
							// A networkId other than -1 marks an already saved network, which is
							// updated only when something is selected and then persisted.
							if (selector != null)
							{
								this.mWifiManager.updateNetwork(config);
								mNetWorkManager.saveNetworks();
							}
						}
						
						// 扫描热点直接连接时，执行此段程序
						else
						{
							// addNetwork returns -1 on failure, in which case nothing further is
							// done.
							int id = mWifiManager.addNetwork(config);
							
							if (id != -1)
							{
								// Passing false enables the new network without disabling the
								// others; the assigned id is then written back into config before
								// it is checked and connected.
								this.mWifiManager.enableNetwork(id, false);
								config.networkId = id;
								// Only a new, non-edited configuration that needs no key store
								// connects now; otherwise it is just saved. Without a selection
								// the record, toast and tagging are skipped but the connection
								// still goes ahead.
								if (!configDialog.edit && !mNetWorkManager.requireKeyStore(config))
								{
									if (selector != null)
									{
										// 记录手动配置的热点
										HotspotCollector.catchNativeConfigHotspot(mContext, configDialog.getHotsPot());
										
										Toast.makeText(mContext, mContext.getString(R.string.connectting, selector.ssid), Toast.LENGTH_LONG).show();
										tagConnNoCMCC(selector.getSsid());
									}
									
									mNetWorkManager.connect(id);
								}
								else
								{
									mNetWorkManager.saveNetworks();
								}
							}
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * 连接非CMCC热点时，打点记录
	 * @param apName AP名称
	 */
	private void tagConnNoCMCC(String apName)
	{
		// Each flag is true when the manager currently reports that access point. The flags go to
		// TagUtil and, as strings, to three TraceAccess events, after a first event carrying the
		// connected network's name.
		boolean cmcc = (mNetWorkManager.getCmccAp() != null ? true : false);
		boolean cmccEdu = (mNetWorkManager.getCmccEduAp() != null ? true : false);
		boolean cmccAuto = (mNetWorkManager.getCmccAutoAp() != null ? true : false);
		TagUtil.tagConnNoCmcc(mContext, apName, cmcc, cmccEdu, cmccAuto);
		
		TraceAccess.onEvent(mContext, TraceAccess.TraceTag.connectNotCmcc, apName);
		TraceAccess.onEvent(mContext, TraceAccess.TraceTag.cmccExist, String.valueOf(cmcc));
		TraceAccess.onEvent(mContext, TraceAccess.TraceTag.cmccEduExist, String.valueOf(cmccEdu));
		TraceAccess.onEvent(mContext, TraceAccess.TraceTag.cmccAutoExit, String.valueOf(cmccAuto));
	}

}
