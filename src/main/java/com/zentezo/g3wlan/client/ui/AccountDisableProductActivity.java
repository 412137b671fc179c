/*
 * Preference screen that, after a SIM check, sends one of three cancellation text messages to
 * SEND_ADDRESS, choosing the message by the clicked preference's key. A click stores a broadcast
 * PendingIntent whose action is that key, then shows a confirmation dialog whose send button
 * passes the intent as the sent callback. One receiver, registered for each key and for the
 * destroy-service action, turns the sent result into a toast on success or an alert on failure,
 * and finishes the screen on destroy-service.
 */
package com.zentezo.g3wlan.client.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.ui.component.DialogManager;
import com.zentezo.g3wlan.client.util.CommonUtils;

/**
 * 账号禁用产品
 */
public class  AccountDisableProductActivity extends BasePreferenceActivity{
	
	private DialogManager mDialogManager = null;
	
	/**
	 * The default SmsManager, taken when the activity is constructed.
	 */
	private SmsManager  mSmsMessager = SmsManager.getDefault();
	
	private static final String SEND_ADDRESS = "10086";
	
	/**禁用中国移动的所有产品*/
	private static final String KEY_DISABLE_ALL_PRODUCT = "disable_cmcc";
	
	/**禁用中国移动基于时间产品*/
	private static final String KEY_DISABLE_TIME_PRODUCT = "disable_time_cmcc";
	
	/**禁用中国移动基于流量产品*/
	private static final String KEY_DISABLE_TRAFFIC_PRODUCT = "disable_traffic_cmcc";
	
	/**禁用流量业务指令*/
	private static final String SEND_DISABLE_TRAFFIC_CONTENT = "QXWLANTC";
	
	/**禁用时间业务指令*/
	private static final String SEND_DISABLE_TIME_CONTENT = "QXWLANTC";
	
	/**禁用所有产品业务指令*/
	private static final String SEND_DISABLE_ALL_CONTENT = "QXWLAN";
	
	/**
	 * Replaced on every qualifying click; a send button reads the field when pressed, so it uses
	 * the intent set by the latest click.
	 */
	private PendingIntent mSentIntent = null;
	
	protected  BroadcastReceiver  mReceiver = new  BroadcastReceiver(){
		@Override
		public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.zentezo.g3wlan.client.action.destroy_service".equals(action)) {	
                if (!isFinishing()) {
                	finish();
                }
            }else if(KEY_DISABLE_TIME_PRODUCT.equals(action)|| KEY_DISABLE_TRAFFIC_PRODUCT.equals(action)){
				// getResultCode carries the status the SMS system sets when firing the sent
				// PendingIntent. RESULT_OK shows a toast; any other code, such as a radio or
				// generic failure, shows an alert.
				switch (getResultCode()) {
				case Activity.RESULT_OK:			
					Toast.makeText(context, R.string.msg_send_sms_ok02, Toast.LENGTH_SHORT).show();
					break;
				default:
					// The failure title follows the action: the time title for the time key, the
					// traffic title otherwise.
					if( KEY_DISABLE_TIME_PRODUCT.equals(action))
					   mDialogManager.showSingleAlertDialog(
							   R.string.account_prnfrence_title_disable_time_cmcc,
		    				      getString(R.string.sms_dialog_title_failed)
		    				      );
					else
						mDialogManager.showSingleAlertDialog(
								R.string.account_prnfrence_title_disable_traffic_cmcc,
			    				 getString(R.string.sms_dialog_title_failed));
					break;
				}
			}else if(KEY_DISABLE_ALL_PRODUCT.equals(action)){
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Toast.makeText(context, R.string.msg_send_sms_ok02, Toast.LENGTH_SHORT).show();
					break;
				default:
					mDialogManager.showSingleAlertDialog(
							R.string.account_prnfrence_title_disable_cmcc,
		    				 getString(R.string.sms_dialog_title_failed));
					break;
				}
			}
		}
	};
	
	 

	@Override
	protected void  onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mDialogManager = new DialogManager(this);
		addPreferencesFromResource(R.xml.disable_product);
		getListView().setCacheColorHint(0);
		
		// One receiver is registered under four filters; the single unregisterReceiver in
		// onDestroy removes all four registrations.
		registerReceiver(mReceiver, new IntentFilter("com.zentezo.g3wlan.client.action.destroy_service"));
		registerReceiver(mReceiver, new IntentFilter(KEY_DISABLE_TIME_PRODUCT));
	    registerReceiver(mReceiver, new IntentFilter(KEY_DISABLE_TRAFFIC_PRODUCT));
	    registerReceiver(mReceiver, new IntentFilter(KEY_DISABLE_ALL_PRODUCT));
	}
		
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
		mDialogManager.dismissAlertDialog();
	}
	
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Continues only when CommonUtils.checkSimCard returns true; the preference title is
		// passed for both text arguments.
		if(CommonUtils.checkSimCard(this, preference.getTitle(), preference.getTitle())){
			String preferenceKey = preference.getKey();
		
			if(preferenceKey != null){
				if(preferenceKey.equals(KEY_DISABLE_TIME_PRODUCT)){
					// All three PendingIntents use request code 0, but their intent actions
					// differ, so each key gets its own PendingIntent and its result arrives under
					// that key.
					mSentIntent = PendingIntent.getBroadcast(this, 0, new Intent(KEY_DISABLE_TIME_PRODUCT), 0);
					mDialogManager.showBothButtonAlertDialog(
							R.string.account_prnfrence_title_disable_time_cmcc, 
							getString(R.string.msg_disable_time_business_warning),
							R.string.label_send, R.string.cancel, 
							 new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {	
								 mSmsMessager.sendTextMessage(SEND_ADDRESS, null,SEND_DISABLE_TIME_CONTENT,mSentIntent, null);												  
							}
						}, null);
				}else if(preferenceKey.equals(KEY_DISABLE_TRAFFIC_PRODUCT)){
					mSentIntent = PendingIntent.getBroadcast(this, 0, new Intent(KEY_DISABLE_TRAFFIC_PRODUCT), 0);
					mDialogManager.showBothButtonAlertDialog(
							R.string.account_prnfrence_title_disable_traffic_cmcc, 
							getString(R.string.msg_disable_traffic_business_warning),
							R.string.label_send, R.string.cancel,
							new DialogInterface.OnClickListener() {	
							@Override
							public void onClick(DialogInterface dialog, int which) {	
								 mSmsMessager.sendTextMessage(SEND_ADDRESS, null,SEND_DISABLE_TIME_CONTENT,mSentIntent, null);												  
							}
						}, null);
				}else if(preferenceKey.equals(KEY_DISABLE_ALL_PRODUCT)){
					mSentIntent = PendingIntent.getBroadcast(this, 0, new Intent(KEY_DISABLE_ALL_PRODUCT), 0);
					mDialogManager.showBothButtonAlertDialog(
							R.string.account_prnfrence_title_disable_cmcc, 
							 getString(R.string.msg_disable_business_warning),
							 R.string.label_send, R.string.cancel, 
							 new DialogInterface.OnClickListener() {	
							@Override
							public void onClick(DialogInterface dialog, int which) {	
								 mSmsMessager.sendTextMessage(SEND_ADDRESS, null,SEND_DISABLE_ALL_CONTENT,mSentIntent, null);										  
							}
						}, null);
				}
				
			}	
		}
		
          
		// Every click also reaches the superclass, including the ones that opened a confirmation
		// dialog.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
}
