/*
 * Base activity that gives each screen extending it shared dialog, network and Wi-Fi helpers, plus
 * a receiver that finishes the screen when the destroy-service action is broadcast. It also
 * watches the SMS content URI and forwards changes to the onSMSChange hook. It builds a fixed
 * slide-out menu, marks entries as new from a content-provider table, and routes menu clicks by
 * numeric id to other activities or to the onMenuExit hook. While resumed, and only if already
 * logged in, it listens to the logged-in state and shows the online-protection failure dialog on
 * RECOVER_FAILED; onPause removes that listener. Subclasses hand their menu ListView to
 * bindListViewMenu after onCreate.
 */
package com.zentezo.g3wlan.client.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import cmcc.ueprob.agent.UEProbAgent;

import cmri.innovation.ewalklib.util.AuthPreferences;

import com.zentezo.g3wlan.client.G3WLANService;
import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.beans.ClientState;
import com.zentezo.g3wlan.client.beans.MenuInfo;
import com.zentezo.g3wlan.client.business.TagUtil;
import com.zentezo.g3wlan.client.business.TraceAccess;
import com.zentezo.g3wlan.client.db.DatabaseHelper;
import com.zentezo.g3wlan.client.ui.adapter.MenuListAdapter;
import com.zentezo.g3wlan.client.ui.component.DialogManager;
import com.zentezo.g3wlan.client.ui.component.OnlineProtectDialog;
import com.zentezo.g3wlan.client.util.CommonUtils;
import com.zentezo.g3wlan.client.util.Constant;
import com.zentezo.g3wlan.client.util.LogUtils;
import com.zentezo.g3wlan.client.util.PhoneStateUtils;
import com.zentezo.g3wlan.client.util.PreferencesUtils;
import com.zentezo.g3wlan.client.util.WiFiConfigUtils;
import com.zentezo.g3wlan.client.wifimanager.AccessPoint;
import com.zentezo.g3wlan.client.wifimanager.EwalkStateIntefaces;
import com.zentezo.g3wlan.client.wifimanager.EwalkStater;
import com.zentezo.g3wlan.client.wifimanager.LoginedStater;
import com.zentezo.g3wlan.client.wifimanager.NetworkManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class AbstractActivity extends Activity {
	
	private LogUtils logger = LogUtils.getLogger(AbstractActivity.class.getSimpleName());
	
	/**
	 * Set in onCreate from the application context; null until then.
	 */
	protected  NetworkManager  mNetWorkManager;
	
	protected WifiManager  mWifiManager;
	
	protected static final String MAP_KEY_ID = "id";

    public static final String MAP_KEY_NAME = "name";

    public static final String MAP_KEY_ICON = "icon";
    
    public static final String MAP_KEY_BG = "background";
	
	 protected final static int PANEL_MENU_ID = 0; 
	 protected final static int PANEL_LOGIN_ID = 1; 
	 protected final static int PANEL_WIFI_ID = 2;

     /**
      * Passed to startActivityForResult for the account, PEAP and settings screens opened from the
      * menu.
      */
     protected final static int REQUEST_CODE = 1;  // 请求码
     
     protected boolean isHide =false;
     
     private AlertDialog mAboutDlg;

     /**
      * The exit row, kept so setMenuExitText can rename it in place; assigned at the end of
      * initMenuList.
      */
     private MenuInfo mExitItem;
     
     /**
      * Menu rows in display order, where null entries are separator rows; every reader must check
      * for null, as addNewIconFlagIfNeed and the click handler do.
      */
     private ArrayList<MenuInfo> mMenuList = new ArrayList<MenuInfo>();
     
     /**
      * Created only in bindListViewMenu; clearNewIconFlag and setMenuExitText call
      * notifyDataSetChanged on it, so a subclass must bind a list before those can run.
      */
     private MenuListAdapter mListViewAdapter;
     
     /**
      * Dismissed in onDestroy if showing, and redrawn on resume on platforms below JELLY_BEAN.
      */
     protected AlertDialog mLastAlertDlg;
     
     /**
      * Replaced by a new listener on each resume while logged in, and passed to removeListener in
      * onPause.
      */
     private EwalkStateIntefaces.ActiveStateListener mActiveStateListener;
     
     /**
      * Read once when the class loads and shared by all instances.
      */
     private static int CurrSDKLevel = Build.VERSION.SDK_INT;
     
     protected Context mAppContext;
     
     protected  DialogManager mDialogManager;
     
     /** 是否显示在线保护失败对话框 */
     protected static boolean mShowOnlineProtectFailedDialog = false;
     
     
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		mAppContext = getApplicationContext();
		mDialogManager = new DialogManager(this);
		mNetWorkManager = NetworkManager.getNetworkManager(mAppContext);
		mWifiManager = (WifiManager) mAppContext.getSystemService(Context.WIFI_SERVICE);
		// Any sender of this action, including minimize(), makes every screen registered with this
		// receiver finish itself.
		IntentFilter filter = new IntentFilter();
        filter.addAction("com.zentezo.g3wlan.client.action.destroy_service");
        registerReceiver(mReceiver, filter);
        //注册的短信接收监听器
        getContentResolver().registerContentObserver(Constant.Sms.MESSAGE_URI, false, mObserver);
		// The menu is built here, before any subclass can bind it; this also reads the new-icon
		// table through the content resolver.
		initMenuList();
	}
	
	
	/**
	 * Registers only when EwalkStater already reports a login. Each call creates a fresh listener
	 * object, so the removal in onPause must happen before the next resume overwrites the field,
	 * or the earlier listener stays attached.
	 */
	private void addActiveStateListener(){
		if(EwalkStater.getStater().isLogined()){
			mActiveStateListener = new EwalkStateIntefaces.ActiveStateListener() {
				
				@Override
				public void onNewActiveState(LoginedStater.LoginedState newState) {
					// Every other state is ignored; only a failed recovery brings up the dialog.
					if(newState == LoginedStater.LoginedState.RECOVER_FAILED){
						showKeepAliveFailedDialog();
					}
				}
			};
			LoginedStater.getStater().addListener(mActiveStateListener);
		}
	}
	

	@Override
    protected void onStop() {
    	super.onStop();
    }
	
	@Override
    protected void onStart() {
    	super.onStart();
    }
	
	
    @Override
    protected void onResume() {
    	super.onResume();
    	MobclickAgent.onResume(this);
    	// Below JELLY_BEAN (API 16), each of the three dialogs that is currently showing is
    	// dismissed and shown again through resetAlertDlg.
    	if(CurrSDKLevel < Build.VERSION_CODES.JELLY_BEAN){
    		resetAlertDlg(mDialogManager.getAlertDialog());
        	resetAlertDlg(mDialogManager.getProgressDialog());
        	resetAlertDlg(mLastAlertDlg);
    	}
    	// Paired with removeListener in onPause, so the state listener is active only while this
    	// screen is in the foreground.
    	addActiveStateListener();
        UEProbAgent.onResume(this);
    }
    
    //对话框重制
    protected void resetAlertDlg(AlertDialog  alertDlg){
    	// Null or hidden dialogs are left alone; only a visible one is redrawn, by dismissing and
    	// then showing it.
    	if(alertDlg != null && alertDlg.isShowing()){
    		alertDlg.dismiss();
    		alertDlg.show();	
    	}
    }

    
    @Override
    protected void onDestroy() {
    	
    	// Dialogs are dismissed and the receiver and observer registered in onCreate are
    	// unregistered before super.onDestroy. Leaving a receiver registered would keep the
    	// destroyed activity referenced.
    	mDialogManager.dismissAlertDialog();
    	mDialogManager.disMissSimpleProgressDialog();
    	if(mLastAlertDlg != null && mLastAlertDlg.isShowing())
    	   mLastAlertDlg.dismiss();
    	unregisterReceiver(mReceiver);
    	getContentResolver().unregisterContentObserver(mObserver);
    	super.onDestroy();
    }
	
	 @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		logger.d("onRestoreInstanceState()");
	}
	 

    /**
     * Opens the system chooser for a plain-text ACTION_SEND carrying msg, titled with the share
     * menu label.
     */
    protected void shareMessage(String msg) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
        startActivity(Intent.createChooser(intent, getString(R.string.menu_share)));
    }
    
    /**
     * Called from mObserver on any change under the SMS URI; empty here, so subclasses override it
     * to react.
     */
    protected void onSMSChange(){
    	
    }
    
    /**
     * Resulting rows by index: 0 search (id 1), 1 separator, 2 account (2), 3 portal (3), 4
     * separator, 5 settings (4), 6 share (5), 7 feedback (6), 8 help (7), 9 separator, 10 exit
     * (8). That is 11 rows, and the ids match the cases in the click handler.
     */
    private void initMenuList(){
    	
    	MenuInfo searchItem = new MenuInfo();
    	// The item is added before its fields are filled; the list holds the same object, so the
    	// later assignments still show in the menu.
    	mMenuList.add(searchItem);
    	searchItem.id = 1;
    	searchItem.iconResId = R.drawable.ic_menu_search;
        searchItem.name = getString(R.string.menu_query_hotspot);
        searchItem.bgResId = R.drawable.menu_item_bg2_selector;
    	
    	mMenuList.add(null);//分割条目
        
        MenuInfo accountItem = new MenuInfo();
        mMenuList.add(accountItem);
        accountItem.id = 2;
        accountItem.iconResId = R.drawable.ic_menu_guest;
        accountItem.name = getString(R.string.menu_account_management);
        accountItem.bgResId = R.drawable.menu_item_bg1_selector;
        
        MenuInfo portalItem = new MenuInfo();
        mMenuList.add(portalItem);
        portalItem.id = 3;
        portalItem.iconResId = R.drawable.ic_menu_peap;
        portalItem.name = getString(R.string.label_peap_config_portal);
        portalItem.bgResId = R.drawable.menu_item_bg4_selector;
        
        mMenuList.add(null);//分割条目
    
        
        MenuInfo setItem = new MenuInfo();
        mMenuList.add(setItem);
        setItem.id = 4;
        setItem.iconResId = R.drawable.ic_menu_setting;
        setItem.name = getString(R.string.menu_set);
        setItem.bgResId = R.drawable.menu_item_bg1_selector;
        
        MenuInfo shareItem = new MenuInfo();
        mMenuList.add(shareItem);
        shareItem.id = 5;
        shareItem.iconResId = R.drawable.ic_menu_share;
        shareItem.name = getString(R.string.menu_share);
        shareItem.bgResId = R.drawable.menu_item_bg3_selector;
        
        
        MenuInfo feedbackItem = new MenuInfo();
        mMenuList.add(feedbackItem);
        feedbackItem.id = 6;
        feedbackItem.iconResId = R.drawable.ic_menu_feedback;
        feedbackItem.name = getString(R.string.feedback);
        feedbackItem.bgResId = R.drawable.menu_item_bg3_selector;
        
        MenuInfo helpItem = new MenuInfo();
        mMenuList.add(helpItem);
        helpItem.id = 7;
        helpItem.iconResId = R.drawable.ic_menu_help;
        helpItem.name = getString(R.string.menu_help);
        helpItem.bgResId = R.drawable.menu_item_bg4_selector;
        
    	mMenuList.add(null);//分割条目
    	
    	 MenuInfo exitItem = new MenuInfo();
         mMenuList.add(exitItem);
         exitItem.id = 8;
         exitItem.iconResId = R.drawable.ic_menu_exit;
         exitItem.name = getString(R.string.menu_exit);
         exitItem.bgResId = R.drawable.menu_item_bg2_selector;
         mExitItem = exitItem;
         //添加新图标标志
         addNewIconFlagIfNeed(mMenuList);
    }
    
    private final  void addNewIconFlagIfNeed(List<MenuInfo>  menuList){
    	// Each row carries a menu id and a hasNotify flag. Every non-null menu item with that id
    	// gets isNew = !hasNotify; for example, a row with id 3 and hasNotify false marks the
    	// portal item new. Rows with no matching item are ignored, and a null cursor marks
    	// nothing.
    	Cursor   cursor =  getContentResolver().query(Constant.NewIconFlagTable.URI, null, null, null, null);
    	if(cursor != null){
    		while(cursor.moveToNext()){
    			int meunId = cursor.getInt(cursor.getColumnIndex("id"));
    			for(MenuInfo menu : menuList){
    				if(menu != null && menu.id == meunId){
    					menu.isNew =  !DatabaseHelper.getBoolean(cursor, "hasNotify");
    				}
    			}
    		}
    		cursor.close();
    	}
    }
    
    
   /**
    * Acts only on an item marked new. It stores hasNotify = true for that id (for id 3 the where
    * clause is "id = 3"), clears the flag in memory so the badge does not come back before the
    * next query, and refreshes the list.
    */
   private final  void clearNewIconFlag(MenuInfo clickedMenu){
	   if(clickedMenu.isNew){
		   ContentResolver cr = getContentResolver();
		   ContentValues  cv = new ContentValues();
		   DatabaseHelper.putBoolean(cv, "hasNotify", true);
		   String where = "id = " + clickedMenu.id;
		   cr.update(Constant.NewIconFlagTable.URI, cv, where, null);
		   clickedMenu.isNew = false;
		   mListViewAdapter.notifyDataSetChanged();
	   }
    }
    
    
    /**
     * 绑定菜单列表
     * @param   listViewMenu
     */
    protected void bindListViewMenu(ListView  listViewMenu){
    	
    	// The list's own divider is removed; the null rows in mMenuList mark separators instead.
    	listViewMenu.setDivider(null);
    	listViewMenu.setSelector(R.drawable.menu_list_divider_selector);
    	mListViewAdapter = new MenuListAdapter(this);
    	mListViewAdapter.setDataSource(mMenuList);
    	listViewMenu.setAdapter(mListViewAdapter);
    	listViewMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			MenuInfo  item = mListViewAdapter.getItem(position);
    			// A null item, such as a separator row, does nothing when clicked.
    			if(item != null){
    				// The new flag is cleared before dispatch, so clicking a new item clears it
    				// even when a later check blocks the action.
    				clearNewIconFlag(item);
    				int menuId = item.id;
    				switch (menuId) {
    				case 1:
    					Intent intent = new Intent(AbstractActivity.this, HotspotActivity.class);
    					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);//避免同时开启2个热点查询,单例启动
    					startActivity(intent);
    					TagUtil.tagHotspotSearch(AbstractActivity.this);
    					TraceAccess.onEvent(mAppContext, TraceAccess.TraceTag.hotSrarch,"");
    					break;
    				case 2:
    					Intent acIntent = new Intent(AbstractActivity.this,AccountManagementActivity.class);
    					startActivityForResult(acIntent, REQUEST_CODE);
    					break;
    				// Three checks run in order: airplane mode, Wi-Fi enabled, then an active auto
    				// connection. The first one that fails shows an alert and stops. Returning or
    				// breaking has the same effect here, because nothing follows the switch.
    				case 3:
    					String msg = getString(R.string.label_peap_config_portal);
    					//检查飞行模式
    					if(PhoneStateUtils.checkAirplaneMode(mAppContext)){	
    					  mDialogManager.showSingleAlertDialog(R.string.label_peap_config_portal,
    	    		    		   getString(R.string.msg_airplane_mode_on, msg));
    					  return;
    					}
    					
    					//检查WiFi模式
    					if(!mWifiManager.isWifiEnabled()){
    					  mDialogManager.showSingleAlertDialog(R.string.label_peap_config_portal,
    	    		    		    getString(R.string.msg_wifi_mode_off, msg));
    					  break;
    					}
    					
    					//检查是否正在连接CMCCEwalk
    					if(EwalkStater.getStater().isEwalkAutoActive()){
    					    mDialogManager.showSingleAlertDialog(R.string.label_peap_config_portal,
    	    		    		getString(R.string.promt_disconnec_cmcc_auto_before_config, msg));
    					    break;
    					}
    					// If WiFiConfigUtils reports an existing saved configuration for this
    					// network, the auth screen opens directly; otherwise the guide screen
    					// opens first.
    					boolean isConfiged = WiFiConfigUtils.getInstance(mAppContext).isConfigExist("CMCC");
    					Intent peapIntent;
    					if(isConfiged){
    						peapIntent = new Intent(AbstractActivity.this, PeapAuthActivity.class);
    					}else{
    						peapIntent = new Intent(AbstractActivity.this, PeapAuthGuideActivity.class);
    					}
    					// CLEAR_TOP with SINGLE_TOP reuses an existing instance in the task and
    					// finishes the activities above it, instead of stacking a second copy.
    					peapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    					startActivityForResult(peapIntent, REQUEST_CODE);
    					
    					break;	
    				case 4:
    					Intent settingIntent = new Intent(AbstractActivity.this, SettingsActivity.class);
    					startActivityForResult(settingIntent, REQUEST_CODE);
    					break;	
    				// Exit handling is left to the subclass through the onMenuExit hook.
    				case 8:
    					onMenuExit();
    					break;		
    				case 5:
    					shareMessage(getString(R.string.msg_share_text));
    					break;	
    				case 6:
    					Intent feedbackIntent = new Intent(AbstractActivity.this, FeedbackActivity.class);
    					startActivity(feedbackIntent);
    					break;
    				case 7:
    					Intent helpIntent = new Intent(AbstractActivity.this, HelpActivity.class);
    					startActivity(helpIntent);
    					break;	
    				case 9:
    					Intent recommendIntent = new Intent(AbstractActivity.this, RecommendActivity.class);
    					startActivity(recommendIntent);
    					break;	
                     
    				}	  
    			}
    		}
    	});
    }
    
    /**菜单被点击时的操作，子类重写实现 */
    protected void onMenuExit(){}
    
    
    /**
     * Does nothing before initMenuList has run, or when text is null or equal to the current
     * label. Otherwise it renames the exit row and refreshes the list, which needs
     * bindListViewMenu to have run.
     */
    public void setMenuExitText(String text){
    	if( mExitItem != null ){
    		logger.d(" setMenuExitText "+ text);
    		if(text != null && !text.equals(mExitItem.name)){
    			mExitItem.name = text;
    			mListViewAdapter.notifyDataSetChanged();
    		}
    	}
    }
    
    
    /**
     * Sends the same action that mReceiver listens for, so this screen and every other screen
     * registered for it finish.
     */
    protected void minimize(){
		sendBroadcast( new Intent("com.zentezo.g3wlan.client.action.destroy_service"));
    }
    
    protected boolean  isValidActiveAp(){
		
		// Returns true only when an active access point exists, its state is CONNECTED, and its
		// net type is AccessPoint.APnetType.CMCC.
		NetworkManager  networkManger =  NetworkManager.getNetworkManager(mAppContext);
		AccessPoint   ap =  networkManger.getActiveAp();
		return  ap != null  && ap.getState() == NetworkInfo.DetailedState.CONNECTED
		&&	ap.netType == AccessPoint.APnetType.CMCC;
	}

    
    
    protected BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

           logger.e("brocast : " + action);
           
            if ("com.zentezo.g3wlan.client.action.destroy_service".equals(action)) {	
                // The isFinishing check stops finish from being called a second time on a screen
                // that is already closing.
                if (!isFinishing()) {
                	finish();
                }
            }
        }
    };
    
    /**获取登录时的网络类型*/
    protected  final String getTypeWhileLogin() {
    	// When the service's last page is the auto-connection state page, the login type is fixed;
    	// otherwise it is read from the stored login preference.
    	if (G3WLANService.getLastPage() ==  ClientState.Page.connAutoStatePage) {
			return "CMCC";
		} else {
			return AuthPreferences.getStringPreference(mAppContext,
					"ewalk.prefer_key_login_selected_netType");
		}
    }
    
    protected  void  checkOldApp(){
    	// The flag is written before the package check, so this runs at most once while the
    	// preference persists, whether or not the dialog appears or is declined.
    	boolean isCheck = PreferencesUtils.getPreferenceBoolean(mAppContext, "auto.check.package.name", false);
    	if(!isCheck){
    		PreferencesUtils.setPreference(mAppContext, "auto.check.package.name", true);
    		if((CommonUtils.isPackageInstalled(mAppContext, "cmri.innovation.ewalk"))){
    			 String message =  getString(R.string.msg_conflict_package);
    			 String name =   getString(R.string.app_name);
    			 String  version = CommonUtils.getVersionName(mAppContext);
    			 // The message text holds $name and $version placeholders, which are filled with
    			 // the app name and version name.
    			 message =  message.replace("$name", name).replace("$version", version);
    			 mDialogManager.showBothButtonAlertDialog(
    					 R.string.msg_conflict_package_title,
    					 message
    					 , R.string.label_uninstall, R.string.cancel, 
    					 new DialogInterface.OnClickListener() {		
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The uninstall button only requests removal of the other package;
								// the cancel button has no listener.
								CommonUtils.requestUninstallation(mAppContext, "cmri.innovation.ewalk");		
							}
						}, null);
    			 
    		}
    	}
    }
    /**
     * 分离窗口时出现异常则停止翻页的ViewFlipper
     */
    static class MyViewFlipper extends ViewFlipper {
        /**
         * Catches IllegalArgumentException thrown during detach and stops flipping instead, so the
         * exception does not propagate.
         */
        public MyViewFlipper(Context context) {
            super(context);
        }

        @Override
        protected void onDetachedFromWindow() {
            try {
                super.onDetachedFromWindow();
            } catch (IllegalArgumentException e) {
                stopFlipping();
            }
        }
    }
    
    /**
     * The Handler is created during field initialisation on the thread that builds the activity.
     * Every change under the watched URI calls onSMSChange, and selfChange is ignored.
     */
    private ContentObserver  mObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			onSMSChange();
		}
    };
    
    @Override
    protected void onPause() {
    	super.onPause();
    	MobclickAgent.onPause(this);
    	// Removes the listener added in onResume so state changes do not reach a paused screen.
    	LoginedStater.getStater().removeListener(mActiveStateListener);
    	UEProbAgent.onPause(this);
    }
    
    private void  showKeepAliveFailedDialog(){
    	// Skipped while the screen is finishing. Both the OK button and cancelling the dialog call
    	// setInstanceOnlinePortectFailed, so backing out still triggers the follow-up.
    	if(!isFinishing()){
    		OnlineProtectDialog.showOnlineProtecFailedDialog(this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setInstanceOnlinePortectFailed();
					dialog.dismiss();
				}
			}, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                	setInstanceOnlinePortectFailed();
                }
            });
    	}
    }
    
    
    private void setInstanceOnlinePortectFailed(){
    	// MainActivity handles the failure itself; any other screen reports it through
    	// MainActivity's static notifier.
    	if(AbstractActivity.this  instanceof MainActivity){
			((MainActivity)AbstractActivity.this).requesExitConnState();
		}else{
			MainActivity.notifyOnlineProtectedFailed();
		}
    }
}
