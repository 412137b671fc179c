/*
 * Lists service packages in three tabs (standard, time, traffic) and orders the selected one by
 * sending an SMS carrying the package's command to its port. On create the intent action picks the
 * starting tab. If a background package-list update is running, the screen polls it once a second;
 * otherwise it loads the stored list on a worker thread and splits it into the three tab lists on
 * the UI thread. The refresh button runs an update on its own thread, and mPkgUpdateHandler turns
 * the result into a toast. A receiver registered from onStart to onStop gets the SMS send result
 * through mSentIntent and either leaves the screen or shows a failure dialog.
 */
package com.zentezo.g3wlan.client.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cmri.innovation.ewalklib.auth.AuthenPortal;

import com.zentezo.g3wlan.client.G3WLANService;
import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.beans.ClientState;
import com.zentezo.g3wlan.client.beans.PkgInfo;
import com.zentezo.g3wlan.client.business.PkgUpdateUtils;
import com.zentezo.g3wlan.client.ui.adapter.ProductListAdaptor;
import com.zentezo.g3wlan.client.util.CommonUtils;
import com.zentezo.g3wlan.client.util.LogUtils;
import com.zentezo.g3wlan.client.wifimanager.AccessPoint;
import com.zentezo.g3wlan.client.wifimanager.NetworkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PkgSmsActivity extends AbstractActivity implements View.OnClickListener {
	private static final int PACKAGE_TYPE_OLD 						= 0; 	// 旧套餐
	private static final int PACKAGE_TYPE_STANDARD 					= 1; 	// 标准套餐
	private static final int PACKAGE_TYPE_TIME 						= 2; 	// 时长套餐
	private static final int PACKAGE_TYPE_TRAFFIC 					= 3; 	// 流量批发

	/**
	 * Holds the shown tab as PACKAGE_TYPE_STANDARD, PACKAGE_TYPE_TIME or PACKAGE_TYPE_TRAFFIC;
	 * notifyTapPackageUI writes it, and refreshUI and the send confirmation read it to choose the
	 * notice and the note text.
	 */
	private byte mTabId = 1; // Default selected package type and it is in
								// {@link #PACKAGE_TYPE_STANDARD}, {@link #PACKAGE_TYPE_TIME} and {@link #PACKAGE_TYPE_TRAFFIC}
	
	public static final LogUtils logger = LogUtils.getLogger(PkgSmsActivity.class.getSimpleName());
	/**
	 * Action of the broadcast PendingIntent passed as the sent intent to SmsManager; mReceiver
	 * filters on it to learn whether the order SMS went out.
	 */
	public static final String ACTION_SEND_SUCCESS = "send.message.success";
	/**
	 * Intent actions checked in onCreate to open on the time or traffic tab; any other action, or
	 * none, opens the standard tab.
	 */
	public static final String ACTION_PACKAGE_TIME = "action.package.time";
	public static final String ACTION_PACKAGE_TRAFFIC = "action.package.traffic";

	/**
	 * Dialog kinds accepted by showAlertDialog to choose its message.
	 */
	private static final int NETWORK_NO = 1;
	private static final int NETWORK_ERROR = 2;

	private ListView mProductList;
	private ProductListAdaptor mAdaptor;
	/**
	 * Full package list read by PkgUpdateUtils.getPkgList on a worker thread; assemblyData splits
	 * it by type into the three tab lists below.
	 */
	private List<PkgInfo> mDemoProdData;

	/**
	 * assemblyData clears and refills these same list objects rather than creating new ones, and
	 * these objects are what the adapter is handed.
	 */
	private List<PkgInfo> mStandardPackageList = new ArrayList<PkgInfo>(); 	// 标准套餐集合
	private List<PkgInfo> mTimePackageList = new ArrayList<PkgInfo>(); 		// 时长套餐集合
	private List<PkgInfo> mTrafficPackageList = new ArrayList<PkgInfo>();	// 流量批发集合

	private Button mBtnSendSms;
	private SmsManager mSmsMessager = SmsManager.getDefault();
	private PendingIntent mSentIntent;

	private ImageButton button_refresh;
	/**
	 * Debounce flag for the refresh button; cleared on a tap and set back 2 seconds later by a
	 * runnable posted in startUpdatePkgList.
	 */
	private boolean isNeedUpdate = true;

	private ProgressDialog mProgressDialog =null ;
	private AlertDialog mAlertDialog =null ;

	private Button mBtn_packageStandard = null; // 标准套餐
	private Button mBtn_packageTime = null; 	// 时长套餐
	private Button mBtn_packageTraffic = null; 	// 流量批发
	private ImageView mIv_packageNavigation_standard = null;
	private ImageView mIv_packageNavigation_time = null;
	private ImageView mIv_packageNavigation_traffic = null;
	
	private ColorStateList mCsl_tabFontSelector = null;
	private TextView mTV_titleText;
	private TextView mTV_standardNotice;
	
	/**
	 * Codes for mPkgUpdateHandler: MSG_UPDATING is the poll tick, the others are results sent by
	 * UpdateProductListTask.
	 */
	private static final int MSG_UPDATING = 1;
	private static final int MSG_SUCCESS_HAS_NEW = 2;
	private static final int MSG_SUCCESS_NO_NEW = 3;
	private static final int MSG_FAILED = 4;
	private static final int MSG_OFFLINE = 5;
	private static final int MSG_SERVER_ERROR = 6;

	/**
	 * Created on the main thread, so refreshUI uses it only to post its view updates back to that
	 * thread; handleMessage does nothing past the finishing check.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (isFinishing()) {
				return;
			}
		}
	};
	
	private Handler mPkgUpdateHandler = new Handler() {
		// Number of poll ticks that found the update still running; it is kept for the handler's
		// whole life.
		private int count = 0;
		@Override
		public void handleMessage(Message msg) {
			
			super.handleMessage(msg);
			
			if (isFinishing()) {
				return;
			}

			// Poll tick: while the update is still running, show the spinner and schedule the next
			// tick. Worked trace: onCreate's tick arrives after 1 s with count 1, then 2 and 3;
			// the fourth running tick makes count 4 > 3, so the wait ends at about 4 s and the
			// stored list is loaded anyway.
			if (msg.what == MSG_UPDATING) {
				int status = PkgUpdateUtils.getUpdateStatus();
				if (status == PkgUpdateUtils.UPDATE_ONGONING) {
					count++;

					if (count > 3) {
						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						mProgressDialog = null ;
						refreshUI();
						return;
					}
					if(mProgressDialog==null){
						mProgressDialog= creatProgressDialog();
					}
					
					mProgressDialog.show();
					// The timer thread only posts a message; the dialog and view work then runs on
					// the main thread in handleMessage.
					TimerTask task = new TimerTask() {
						public void run() {
							Message message = new Message();
							message.what = MSG_UPDATING;
							mPkgUpdateHandler.sendMessage(message);
						}
					};
					// A daemon timer, so a pending tick does not keep the process alive.
					Timer timer = new Timer(true);
					timer.schedule(task, 1000);
				} else {
					if(mProgressDialog!= null && mProgressDialog.isShowing()){
						mProgressDialog.dismiss() ;
					}
					mProgressDialog = null ;
					
					refreshUI();
				}
			} else {
				// Result of a manual refresh. MSG_SUCCESS_NO_NEW and MSG_FAILED both reach the
				// default branch and show the "list is latest" toast.
				switch (msg.what) {
				case MSG_SUCCESS_HAS_NEW:
					Toast.makeText(mAppContext, getString(R.string.pkg_list_updated), Toast.LENGTH_SHORT).show();
					break;

				case MSG_OFFLINE:
					Toast.makeText(mAppContext, getString(R.string.networkIsNotAvailable), Toast.LENGTH_SHORT).show();
					break;

				case MSG_SERVER_ERROR:
					Toast.makeText(mAppContext, getString(R.string.pkgList_server_error), Toast.LENGTH_SHORT).show();
					break;

				default:
					Toast.makeText(mAppContext, getString(R.string.pkg_list_is_latest), Toast.LENGTH_SHORT).show();
					break;
				}
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				mProgressDialog = null ;
				
				// Only a result with new packages reloads the list; every other result keeps the
				// current tabs.
				if (msg.what == MSG_SUCCESS_HAS_NEW) {
					refreshUI();
				}
			}
		}
	};

	/**
	 * Runs the network check and the package update off the main thread and reports through
	 * mPkgUpdateHandler; a result that matches none of the four checked codes sends nothing, so
	 * the spinner from startUpdatePkgList stays up.
	 */
	private final class UpdateProductListTask extends Thread {

		@Override
		public void run() {
			
			boolean isOnline = checkNetwork();
			if(!isOnline){ // 网络不可用
				mPkgUpdateHandler.sendEmptyMessage(MSG_OFFLINE);
				return ;
			}
			
			int result = PkgUpdateUtils.updatePkgInfo(mAppContext);

			// Any other code from updatePkgInfo sends no message.
			if (result == PkgUpdateUtils.UPDATE_FAILED_SERVER_ERROR) {
				mPkgUpdateHandler.sendEmptyMessage(MSG_SERVER_ERROR);
			} else if (result == PkgUpdateUtils.UPDATE_SUCCESS_HAS_NEW_PACKAGE) {
				mPkgUpdateHandler.sendEmptyMessage(MSG_SUCCESS_HAS_NEW);
			} else if (result == PkgUpdateUtils.UPDATE_SUCCESS_NO_NEW_PACKAGE) {
				mPkgUpdateHandler.sendEmptyMessage(MSG_SUCCESS_NO_NEW);
			} else if (result == PkgUpdateUtils.UPDATE_FAILED) {
				mPkgUpdateHandler.sendEmptyMessage(MSG_FAILED);
			}
		}

		/**
		 * Returns false when ConnectivityManager has no active network or it is not available;
		 * otherwise the answer comes from AuthenPortal.isOnline.
		 */
		private boolean checkNetwork() {
			
			ConnectivityManager connMgr = (ConnectivityManager) PkgSmsActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
			boolean isOnline = false;

			NetworkInfo netinfo = connMgr.getActiveNetworkInfo();
			if (netinfo == null || !netinfo.isAvailable()) {
				return isOnline;
			}
			AuthenPortal mAuthenPortal = new AuthenPortal(mAppContext);
			isOnline = mAuthenPortal.isOnline();
			return isOnline;
		}
	}
	
	/**
	 * Spinner dialog with the updating message; touching outside does not close it.
	 */
	private ProgressDialog creatProgressDialog(){
		ProgressDialog dialog = new ProgressDialog(PkgSmsActivity.this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(getString(R.string.updating_pkg_list));
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * Must run on the main thread. Regroups mDemoProdData, then selects the first row and enables
	 * the send button when the adapter has rows, or disables the button when it is empty.
	 */
	private void refreshProductList() {
		assemblyData();
		mAdaptor.notifyDataSetChanged();
		if (mAdaptor.getCount() > 0) {
			mAdaptor.setSelectPosition(0);
			mBtnSendSms.setEnabled(true);

		}else{
			mBtnSendSms.setEnabled(false);
		}
	}

	/**
	 * Points the adapter at the list of the tapped tab; an unknown id keeps the current list but
	 * still re-evaluates the send button.
	 */
	private void refreshPackageListAdapter(View v){
		switch (v.getId()) {
		case R.id.btn_package_standard:
			mAdaptor.setProductListAdatpor(mStandardPackageList);
			
			break;
		case R.id.btn_package_time:
			mAdaptor.setProductListAdatpor(mTimePackageList);
			
			break;
		case R.id.btn_package_traffic:
			mAdaptor.setProductListAdatpor(mTrafficPackageList);
			
			break;
		default:
			break;
		}
		
		mAdaptor.notifyDataSetChanged();
		mBtnSendSms.setEnabled(mAdaptor.getCount() > 0);
	}
	
	/**
	 * Reads the stored list on a new thread, locked on the activity, then posts the regrouping and
	 * view updates to the main thread and skips them if the screen is finishing.
	 */
	private void refreshUI() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (PkgSmsActivity.this) {
					mDemoProdData = PkgUpdateUtils.getPkgList(mAppContext);
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (isFinishing()) {
							return;
						}
						refreshProductList();
						
						// The standard notice is shown only when that tab has items; an empty
						// standard tab leaves the notice as it already was.
						if (mTabId == PACKAGE_TYPE_STANDARD && mStandardPackageList.size() > 0) {
							mTV_standardNotice.setVisibility(View.VISIBLE);
						}else if (mTabId == PACKAGE_TYPE_TIME) {
							mTV_standardNotice.setVisibility(View.GONE);
						}else if (mTabId == PACKAGE_TYPE_TRAFFIC) {
							mTV_standardNotice.setVisibility(View.GONE);
						}
					}
				});
			}
		}).start();
	}

	public static final String PORTAL_EXTRA = "portal";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		createUI();

		String action = getIntent().getAction();
		
		// notifyTapPackageUI runs before the adapter exists, which works because it only styles
		// tabs; the lists are still empty here, so the standard notice is not yet shown.
		if (action != null && action.equals(ACTION_PACKAGE_TRAFFIC)) {
			notifyTapPackageUI(R.id.btn_package_traffic);
			mAdaptor = new ProductListAdaptor(this, mTrafficPackageList);
		}else if (action != null && action.equals(ACTION_PACKAGE_TIME)) {
			notifyTapPackageUI(R.id.btn_package_time);
			mAdaptor = new ProductListAdaptor(this, mTimePackageList);
		}else{
			notifyTapPackageUI(R.id.btn_package_standard);
			mAdaptor = new ProductListAdaptor(this, mStandardPackageList);
		}
		
		mProductList.setAdapter(mAdaptor);

		// While a background update is still running, the screen polls and waits for it. Any other
		// status loads the stored list right away.
		int status = PkgUpdateUtils.getUpdateStatus();
		if (status == PkgUpdateUtils.UPDATE_ONGONING) {
			if(mProgressDialog==null){
				mProgressDialog= creatProgressDialog();
			}
			mProgressDialog.show();
			TimerTask task = new TimerTask() {
				public void run() {
					Message message = new Message();
					message.what = MSG_UPDATING;
					mPkgUpdateHandler.sendMessage(message);
				}
			};
			// First poll tick arrives one second later and is handled in mPkgUpdateHandler.
			Timer timer = new Timer(true);
			timer.schedule(task, 1000);
		}else {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mProgressDialog = null ;
			
			refreshUI();
		}
	}

	private void createUI() {

		// The refresh button is found on the inflated root; every later findViewById depends on
		// setContentView having run just below.
		ViewGroup root = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.select_set_navigation, null);
		button_refresh = (ImageButton) root.findViewById(R.id.btn_resfresh_list);
		button_refresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startUpdatePkgList();
			}
		});
		setContentView(root);
		
		TextView txtViewSummary = (TextView) findViewById(R.id.textView3);
		String str=getResources().getString(R.string.label_select_set_summary_change);
		txtViewSummary.setText(Html.fromHtml(str));
		
		// Request code 0 with no flags; every send reuses this one PendingIntent.
		mSentIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_SEND_SUCCESS), 0);

		mBtnSendSms = (Button) findViewById(R.id.btnSendSms);
		// Kept disabled until a tab with at least one package is loaded.
		mBtnSendSms.setEnabled(false);
		mBtnSendSms.setOnClickListener(this);
		
		mProductList = (ListView) findViewById(R.id.productsList);
		
		mTV_titleText = (TextView) findViewById(R.id.title_text);
		try{
			// With no jumpTag extra the string is null, equals throws, and the catch logs it; the
			// title keeps its layout text.
			String strTag  = getIntent().getStringExtra("jumpTag");
			if(strTag.equals("label_get_user_acc_psw")){
				mTV_titleText.setText(R.string.label_get_user_acc_psw);
			}
		}catch(Exception e){
			e.printStackTrace();
			logger.e("There is no jumpTag Info") ;
		}
		// 初始化套餐提示textView，默认灰显
		mTV_standardNotice = (TextView) findViewById(R.id.productsList_standard_notice);
		
		// Text colours for tabs that are not selected; the selected tab gets plain white in
		// notifyTapPackageUI.
		mCsl_tabFontSelector =  getResources().getColorStateList(R.drawable.pkgsms_tabfont_selector);
		mBtn_packageStandard = (Button) findViewById(R.id.btn_package_standard);	//初始化标准套餐button
		mBtn_packageTime= (Button) findViewById(R.id.btn_package_time);				//初始化时长套餐button
		mBtn_packageTraffic = (Button) findViewById(R.id.btn_package_traffic);		//初始化流量批发button
		
		mIv_packageNavigation_standard = (ImageView) findViewById(R.id.iv_package_navigation_standard);	//初始化箭头标准套餐图标
		mIv_packageNavigation_time = (ImageView) findViewById(R.id.iv_package_navigation_time);			//初始化箭头时长套餐图标
		mIv_packageNavigation_traffic = (ImageView) findViewById(R.id.iv_package_navigation_traffic);	//初始化箭头流量批发图标
		
		mBtn_packageStandard.setOnClickListener(this);
		mBtn_packageTime.setOnClickListener(this);
		mBtn_packageTraffic.setOnClickListener(this);
	}

	/**
	 * Ignores taps within 2 seconds of an accepted one. The reset runnable goes through post, so
	 * it never reaches handleMessage or its message codes.
	 */
	protected void startUpdatePkgList() {
		if (isNeedUpdate) { // 处理连续点击2次
			isNeedUpdate = false;
			mPkgUpdateHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					isNeedUpdate = true;
				}
			}, 2000);

			if(mProgressDialog==null){
				mProgressDialog= creatProgressDialog();
			}
			mProgressDialog.show();
			
			UpdateProductListTask updateTask = new UpdateProductListTask();
			updateTask.start();
		}

	}
	
	/**
	 * Sends the package command as the message body to the package port; the send result comes
	 * back through mSentIntent, and no delivery report is requested.
	 */
	private void sendSms(PkgInfo pkgInfo) {
		mSmsMessager.sendTextMessage(pkgInfo.getKtport(), null, pkgInfo.getKtcommend(), mSentIntent, null);
		logger.i("Send<" + pkgInfo.getKtcommend() + ">to<" + pkgInfo.getKtport() + ">");
	}

	/**
	 * 组装套餐数据<br>
	 * 0--旧套餐，1--标准套餐，2--时长套餐，3--流量批发
	 */
	private void assemblyData() {
		
		// Cleared first, so each call rebuilds the tabs from mDemoProdData alone; a null or empty
		// list leaves all three empty.
		mStandardPackageList.clear();
		mTimePackageList.clear();
		mTrafficPackageList.clear();
		
		boolean isHaveOldPackage = false;// 存在旧套餐
		
		if (mDemoProdData != null && mDemoProdData.size() > 0) {
			for (int i = 0; i < mDemoProdData.size(); i++) {
				if (mDemoProdData.get(i).getType() == PACKAGE_TYPE_STANDARD) { // 标准套餐
					mStandardPackageList.add(mDemoProdData.get(i));
				}else if (mDemoProdData.get(i).getType() == PACKAGE_TYPE_TIME) { // 时长套餐
					mTimePackageList.add(mDemoProdData.get(i));
				}else if (mDemoProdData.get(i).getType() == PACKAGE_TYPE_TRAFFIC) { // 流量批发
					mTrafficPackageList.add(mDemoProdData.get(i));
				}else if (mDemoProdData.get(i).getType() == 0) {
					isHaveOldPackage = true;
				}
			}
			
			//后台未配其余两种类型的，但是参杂着旧套餐
			if (isHaveOldPackage && mTimePackageList.size() == 0 && mTrafficPackageList.size() == 0) {
				 // Type-0 packages go to the time tab only when no time or traffic package exists.
				 // Example: types [0, 1, 1, 0] give 2 standard items, 2 time items and no traffic;
				 // types [0, 1, 3] give 1 standard and 1 traffic, and the type-0 item is shown
				 // nowhere.
				 for (int i = 0; i < mDemoProdData.size(); i++) {
					 if (mDemoProdData.get(i).getType() == PACKAGE_TYPE_OLD) { // 旧套餐
						 mTimePackageList.add(mDemoProdData.get(i));
					 }
				 }
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The receiver is active only between onStart and onStop, so a send result that arrives
		// while the screen is stopped is not seen here.
		registerReceiver(mReceiver, new IntentFilter(ACTION_SEND_SUCCESS));
	}

	@Override
	public void onStop() {
		super.onStop();
		unregisterReceiver(mReceiver);
	}

	/**
	 * When the last page was the welcome page, marks the login page as last and reopens
	 * MainActivity with clear-top and single-top, forwarding this intent's extras. It always
	 * disables refresh and finishes, and mReceiver calls it after a successful send.
	 */
	@Override
	public void onBackPressed() {
		if (G3WLANService.getLastPage() == ClientState.Page.welcomePage) {
			G3WLANService.setLastPage(ClientState.Page.loginPage);  
			Intent intent = new Intent(PkgSmsActivity.this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtras(getIntent());
			startActivity(intent);
		}
		button_refresh.setEnabled(false) ;
		finish();
	}

	/**
	 * Replaces any earlier alert. A type other than NETWORK_NO or NETWORK_ERROR gives a dialog
	 * with only a title.
	 */
	private void showAlertDialog(int mDialogType) {
        if (mAlertDialog != null) {
        	if(mAlertDialog.isShowing()){
        		mAlertDialog.dismiss();
        	}
            mAlertDialog = null;
        }
        
        mAlertDialog = new AlertDialog.Builder(PkgSmsActivity.this).create();
        mAlertDialog.setTitle(R.string.menu_query_pkglist);
        
        if (mDialogType == NETWORK_NO) {
            mAlertDialog.setMessage(getResources().getString(R.string.network_no));
            mAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.ok),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

        } else if (mDialogType == NETWORK_ERROR) {
        	mAlertDialog.setMessage(getResources().getString(R.string.network_error));
        	mAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.ok),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        	logger.d("NETWORK_ERROR alertDialog----show");
        }

        mAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back dismisses the dialog but returns false, so the key is not consumed and the
                // dialog's own back handling still runs.
                if (keyCode == KeyEvent.KEYCODE_BACK)
                    dialog.dismiss();
                return false;
            }
        });
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.show();
    }
	
	/**
     * 判断当前是否处于移动网络，或覆盖有移动的无线网
     */
    private Boolean isCMCCorCMCCEDU() {
        // True only when the connected access point has one of the two checked net types and its
        // state is CONNECTED; a null access point gives false.
        AccessPoint mAccessPoint = NetworkManager.getNetworkManager(mAppContext).getConnectionAp();
        if (mAccessPoint != null
                && mAccessPoint.netType == AccessPoint.APnetType.CMCC
                && mAccessPoint.getState() == NetworkInfo.DetailedState.CONNECTED) {
            logger.d("isCMCCorCMCCEDU()()----CMCC");
            return true;
        } else if (mAccessPoint != null
                && mAccessPoint.netType == AccessPoint.APnetType.CMCC_EDU
                && mAccessPoint.getState() == NetworkInfo.DetailedState.CONNECTED) {
            logger.d("isCMCCorCMCCEDU()()----CMCC_EDU");
            return true;
        } else {

            return false;
        }
    }

	@Override
	public void onClick(View v) {
		// The send button orders the selected package; every other click is treated as a tab tap.
		switch(v.getId()){
			case R.id.btnSendSms: {
				final PkgInfo pkgInfo = mAdaptor.getSelectedItem();
				// No package selected means no dialog and no SMS.
				if (pkgInfo == null) {
					return;
				}

				// The SIM is checked once before the confirmation and again when Send is pressed,
				// since the card can be removed while the dialog is open.
				if (CommonUtils.checkSimCard(PkgSmsActivity.this, getString(R.string.label_order_set),
						getString(R.string.label_order_set))) { // 先检查是否已插卡
					String content = getString(R.string.msg_send_free_sms_alert_order, pkgInfo.getName()) + "\n";
					// The note appended to the confirmation depends on the shown tab; time and
					// traffic share one note.
					switch (mTabId) {
					case PACKAGE_TYPE_STANDARD:
						content += getString(R.string.note_need_cmcc);
						break;
					case PACKAGE_TYPE_TIME:
						content += getString(R.string.note_need_cmcc_or_auto);
						break;
					case PACKAGE_TYPE_TRAFFIC:
						content += getString(R.string.note_need_cmcc_or_auto);
						break;
					default:
						break;
					}
					mDialogManager.showBothButtonAlertDialog(R.string.label_order_set,
							content, R.string.label_send, R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (CommonUtils.checkSimCard(PkgSmsActivity.this, getString(R.string.label_order_set),
											getString(R.string.label_order_set))) { // 先检查是否已插卡

										// Disabled until mReceiver reports the send result, so
										// repeated taps cannot queue more order messages.
										mBtnSendSms.setEnabled(false);
										CommonUtils.showToast(mAppContext, R.string.sms_dialog_title_sending);
										sendSms(pkgInfo);
									}
								}
							}, null);
				}
				break;
			}
			default:{
				notifyTapPackageUI(v.getId());
				refreshPackageListAdapter(v);
				break;
			}
		}
	}
	
	/**
	 * Sets mTabId and styles the tabs: the chosen one gets white text, the pressed background and
	 * its arrow; the other two get the selector colours and hidden arrows.
	 */
	private void notifyTapPackageUI(int viewId) {
		switch (viewId) {
		case R.id.btn_package_standard:
			{
				mTabId = 1;	// 标准套餐的type值位PACKAGE_TYPE_STANDARD
				
				// Only ever shows the standard notice here; hiding it is left to the other two
				// tabs.
				if (mStandardPackageList.size() > 0) {
					mTV_standardNotice.setVisibility(View.VISIBLE);	// 初始化套餐提示textView，并根据情况显示或隐藏提示，默认隐藏
				}
				
				mBtn_packageStandard.setTextColor(Color.WHITE);
				mBtn_packageStandard.setBackgroundResource(R.drawable.pkg_tab_pressed);	//选中标准套餐
				mBtn_packageTime.setTextColor(mCsl_tabFontSelector);
				mBtn_packageTime.setBackgroundResource(R.drawable.pkgsms_tab_selector);
				mBtn_packageTraffic.setTextColor(mCsl_tabFontSelector);
				mBtn_packageTraffic.setBackgroundResource(R.drawable.pkgsms_tab_selector);
				
				mIv_packageNavigation_standard.setVisibility(View.VISIBLE);
				mIv_packageNavigation_time.setVisibility(View.GONE);
				mIv_packageNavigation_traffic.setVisibility(View.GONE);
			}
			break;
		case R.id.btn_package_time:
			{
				mTabId = 2;	// 时长套餐的type值位PACKAGE_TYPE_TIME
				mTV_standardNotice.setVisibility(View.GONE);;
				mBtn_packageStandard.setTextColor(mCsl_tabFontSelector);
				mBtn_packageStandard.setBackgroundResource(R.drawable.pkgsms_tab_selector);
				mBtn_packageTime.setTextColor(Color.WHITE);
				mBtn_packageTime.setBackgroundResource(R.drawable.pkg_tab_pressed);	//选中时长套餐
				mBtn_packageTraffic.setTextColor(mCsl_tabFontSelector);
				mBtn_packageTraffic.setBackgroundResource(R.drawable.pkgsms_tab_selector);
				
				mIv_packageNavigation_standard.setVisibility(View.GONE);
				mIv_packageNavigation_time.setVisibility(View.VISIBLE);
				mIv_packageNavigation_traffic.setVisibility(View.GONE);
			}
			break;
		case R.id.btn_package_traffic:
			{
				mTabId = 3;	// 流量批发的type值位PACKAGE_TYPE_TRAFFIC
				mTV_standardNotice.setVisibility(View.GONE);
				mBtn_packageStandard.setTextColor(mCsl_tabFontSelector);
				mBtn_packageStandard.setBackgroundResource(R.drawable.pkgsms_tab_selector);
				mBtn_packageTime.setTextColor(mCsl_tabFontSelector);
				mBtn_packageTime.setBackgroundResource(R.drawable.pkgsms_tab_selector);
				mBtn_packageTraffic.setTextColor(Color.WHITE);
				mBtn_packageTraffic.setBackgroundResource(R.drawable.pkg_tab_pressed);	//选中流量批发
				
				mIv_packageNavigation_standard.setVisibility(View.GONE);
				mIv_packageNavigation_time.setVisibility(View.GONE);
				mIv_packageNavigation_traffic.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Re-enables the send button for any result. RESULT_OK leaves the screen and toasts with the
	 * receiver's context; any other code shows a failure dialog titled with the screen title,
	 * unless the activity is finishing.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction(); 
			if (ACTION_SEND_SUCCESS.equals(action)) {
				mBtnSendSms.setEnabled(true);
				switch (getResultCode()) {
					case Activity.RESULT_OK: {
						onBackPressed();
						Toast.makeText(context, R.string.msg_submit_order_set_ok, Toast.LENGTH_SHORT).show();
					}
					break;
					default:
						// 发送失败提示框
						if (!isFinishing()) {
								mDialogManager.showSingleAlertDialog(mTV_titleText.getText(),getString(R.string.sms_dialog_title_failed));
						}
						break;
				}
			}
		}
	};
}
