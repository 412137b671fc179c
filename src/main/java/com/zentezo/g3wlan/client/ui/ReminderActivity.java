/*
 * Welcome screen that, on each launch, routes by the last page recorded in G3WLANService: it goes
 * on to the login, connecting or connection-state screen, finishes if the welcome page is already
 * recorded, or runs startup when the page is unknown. Startup clears a notification and loads
 * account data. It then compares the stored version code with the installed one and either flips
 * to the guide after two seconds or opens login after two seconds. It also starts the background
 * service after one second and may switch Wi-Fi on. The UI is a ViewFlipper holding a welcome
 * image and a guide layout whose four page dots follow the paging component. The guide flag and
 * the flipper index are saved across recreation.
 */
package com.zentezo.g3wlan.client.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.zentezo.g3wlan.client.G3WLANService;
import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.beans.ClientState;
import com.zentezo.g3wlan.client.business.MultiAccountManager;
import com.zentezo.g3wlan.client.ui.component.CustomViewFlipper;
import com.zentezo.g3wlan.client.util.CommonUtils;
import com.zentezo.g3wlan.client.util.LogUtils;
import com.zentezo.g3wlan.client.util.PhoneStateUtils;
import com.zentezo.g3wlan.client.util.PreferencesUtils;
import com.zentezo.g3wlan.client.wifimanager.NetworkManager;
import com.umeng.analytics.MobclickAgent;

/**
 * 用户第一次启动客户端后，
 * 提示用户G3WALNA的使用方法
 */
public class ReminderActivity extends AbstractActivity
{
    /**
     * 登录时，是否需要先执行自动登录
     */
    public static final String EXTRA_AUTO_LOGIN = "need_auto_login_first";
    /**
     * Intent extra key that tells the next screen whether the guide was shown; it is also the
     * saved-state key for isShowGuide.
     */
    public static final String EXTRA_SHOW_GUIDE = "show.guide";

    private LogUtils logger = LogUtils.getLogger(ReminderActivity.class.getSimpleName());

    private Animation mAnimaInToLeft, mAnimaOutToLeft;

    private ViewFlipper mViewFlipper;

    /**
     * 0 is the welcome image and 1 the guide layout; only the delayed step in onStartApp raises
     * it, and onBackPressed reads it.
     */
    private int mCurrChildInex = 0;         //当前视图Index

    /**
     * Runs the delayed startup steps on the main thread; onDestroy drops them on a configuration
     * change.
     */
    private Handler mHandler = new Handler();
    private ImageView mImgView;
    private final static int PAGE_COUNT = 4;
    /**
     * Page-indicator dots, filled by createUI from the four page ids and repainted by
     * refreshPageState.
     */
    private ImageView[] mImgViewPages = new ImageView[PAGE_COUNT];

    /**
     * Becomes true once the guide has been scheduled; it is passed to MainActivity and
     * PkgSmsActivity and kept in saved state.
     */
    private boolean isShowGuide = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A screen recreated after a configuration change is no second launch: it starts again
        // and carries on with the welcome and guide where they stood.
        if(savedInstanceState != null && G3WLANService.getLastPage() == ClientState.Page.welcomePage)
        {
            isShowGuide = savedInstanceState.getBoolean(EXTRA_SHOW_GUIDE);
            mCurrChildInex = savedInstanceState.getInt("child_index");
            G3WLANService.setLastPage(ClientState.Page.unKnown);
        }
        /*
         * 根据系统重启前的状态，重定向到对应的页面
         */
        redirectLastPage();
        // Each branch of redirectLastPage that leaves this screen calls finish(), and the
        // welcomePage branch does so too, so building the UI is skipped. Only the unKnown path
        // reaches createUI, and its steps are posted with delays, so mViewFlipper exists when they
        // run.
        if(!isFinishing())
        {
            createUI();
            // Shows child 0 on a fresh launch and the restored child after recreation.
            mViewFlipper.setDisplayedChild(mCurrChildInex);
            //更新配置
            MobclickAgent.updateOnlineConfig(this);
        }
    }

    /**
     * 启动后台服务
     */
    private void startService(){
    	Intent service = new Intent(this, G3WLANService.class);
		service.setAction("g3wlan.start.action");
		startService(service);
    }

    /**
     * 根据系统重启前的状态，重定向到对应的页面
     */
    private void redirectLastPage()
    {
        /*
         * 根据系统重启前的状态，重定向到对应的页面
         */
        ClientState.Page lastPage = G3WLANService.getLastPage();
        // The recorded page decides where a launch goes; default leaves this screen showing
        // without running startup.
        switch(lastPage)
        {
            case loginPage :
                startLoginAct(false);
                break;
            case connAutoStatePage:
            	startConnAutoActivity();
            	break;
            case connStatePage:
            	startConnStateAct();
            	break;
            case welcomePage:
                finish();
                break;
            case unKnown:
                // The page is recorded as welcomePage before startup runs, so a second launch
                // during this run takes the welcomePage branch and finishes (onCreate sends a
                // recreated screen here).
                G3WLANService.setLastPage(ClientState.Page.welcomePage);
                onStartApp();
                break;
            default:
                break;
        }
    }

    /**
     * 启动应用程序
     */
    private void onStartApp()
    {
        // 清除“应用启动”消息通知
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification whose id is the R.drawable.push resource id.
        manager.cancel(R.drawable.push);
        //需要加载多账号文件信息
        MultiAccountManager.loadOldUserInfosIfNeed(mAppContext);

        // An empty stored version means first launch. A differing version, including the empty
        // one, means first launch or an upgrade; both show the guide and store the new version.
        // A recreated screen that showed the guide shows it again.
        int currentVesionCode = CommonUtils.getVersionCode(this);
        // Kept as a string because the stored value is read and written as a string preference.
        String currentVerCode = String.valueOf(currentVesionCode);
        String lastVerCode = PreferencesUtils.getStringPreference(this, "version_code", "");
        // 判断是否首次启动, 是则提示添加快捷图标
        if(TextUtils.isEmpty(lastVerCode))
        {
            // Example: a fresh install with stored "" shows this dialog and the guide; stored "5"
            // with installed "6" shows the guide without the dialog; equal values with isShowGuide
            // false go to login.
            showAddShortcutDlg();
        }
        //更新版本号
        if(!lastVerCode.equals(currentVerCode) || isShowGuide)           //旧与新的版本号不一致
        {
            //更新版本号
            PreferencesUtils.setPreference(this, "version_code", currentVerCode);
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run() {
                    // Flips only while still on the welcome image, so a recreated screen already
                    // on the guide (index 1) is not advanced again; the null check covers a screen
                    // destroyed before the delay ends.
                    if(mCurrChildInex == 0 && mViewFlipper != null)
                    {
                        // The animations are loaded once and reused on later flips.
                        if(mAnimaInToLeft == null)
                        {
                            mAnimaInToLeft = AnimationUtils.loadAnimation(mAppContext, R.anim.windows_translate_enter_right);
                            mAnimaOutToLeft = AnimationUtils.loadAnimation(mAppContext, R.anim.windows_translate_exit_left);
                        }

                        mViewFlipper.setInAnimation(mAnimaInToLeft);
                        mViewFlipper.setOutAnimation(mAnimaOutToLeft);

                        mViewFlipper.showNext();
                        mCurrChildInex++;
                    }
                }
            }, 2000);
            isShowGuide = true;
        }
        else
        {
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // The auto-login flag depends on the saved network type (see initAutoLogin).
                    startLoginAct(initAutoLogin());
                }
            }, 2000);
        }

        // Posted on both branches, so the service starts one second in, before either two-second
        // step.
        mHandler.postDelayed(new Runnable()
        {
			@Override
			public void run()
			{
                startService();
			}
		}, 1000);

        //自动打开wifi，但是不执行连接行为
        autoEnableWifi();
    }

    /**
     * 弹出对话框，提示用户添加快捷图标
     */
    private void showAddShortcutDlg()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.msg_alert);
        builder.setMessage(R.string.msg_add_shortcut);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The shortcut is added only on OK; Cancel just closes the dialog.
                CommonUtils.addShortcut(mAppContext);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }


    /**
     * 获取是否自动登录
     *
     * @return 当前网络类型是否设置为自动登录
     */

    private boolean initAutoLogin()
    {
        // With no saved type this falls back to "CMCC-WEB"; any type other than the two checked
        // returns false.
        String netType = PreferencesUtils.getStringPreference(mAppContext, "wlantype", "CMCC-WEB");
        boolean isAutoLogin = false;
        if("CMCC-WEB".equals(netType))
        {
            isAutoLogin = MultiAccountManager.getIsAutoLoginCmcc(mAppContext);
        }
        else if("CMCC-EDU".equals(netType))
        {
            isAutoLogin = MultiAccountManager.getIsAutoLoginEdu(mAppContext);
        }

        return isAutoLogin;
    }
    
    /**
     * 打开正在连接状态界面
     */
    private void startConnAutoActivity(){
    	// Records the page before leaving, so the next launch is redirected here again.
    	G3WLANService.setLastPage(ClientState.Page.connAutoStatePage);
		Intent connActivity = new Intent(this, ConnAutoActivity.class);
		// With CLEAR_TOP and SINGLE_TOP, an instance already in the task is reused and the
		// activities above it are cleared.
		connActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(connActivity);
		finish();
    }
    
    /**
     * 打开连接状态界面
     */
    private void startConnStateAct(){
    	G3WLANService.setLastPage(ClientState.Page.connStatePage);
		Intent intentLogin = new Intent(this, MainActivity.class);
		// Passes on the caller's extras and action, so whatever launched this screen reaches
		// MainActivity.
		intentLogin.putExtras(getIntent());
		intentLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intentLogin.setAction(getIntent().getAction());
		startActivity(intentLogin);
		finish();
    }

    private void createUI() {
        setContentView(R.layout.reminder_frame);

        mViewFlipper = (ViewFlipper)findViewById(R.id.frameFlipper);
        mImgView = null;
        //第一个，显示欢迎页面
        mImgView = new ImageView(this);
        mImgView.setScaleType(ImageView.ScaleType.FIT_XY);
        mImgView.setBackgroundResource(R.drawable.welcome);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        mImgView.setLayoutParams(layoutParams);
        // Child 0 of the flipper is the full-screen welcome image.
        mViewFlipper.addView(mImgView);

        //第二个，流程导引页面
        View reminderView = LayoutInflater.from(this).inflate(R.layout.reminder, null);
        // Child 1 is the guide layout; it joins the content view here, so the findViewById calls
        // below can reach its views.
        mViewFlipper.addView(reminderView);

        // The paging view inside the guide layout; its listener reports the index of the visible
        // page so the dots can follow.
        CustomViewFlipper mFrameLayout = (CustomViewFlipper)findViewById(R.id.frameContent);
        //分页浏览

        mImgViewPages[0] = (ImageView)findViewById(R.id.page1);
        mImgViewPages[1] = (ImageView)findViewById(R.id.page2);
        mImgViewPages[2] = (ImageView)findViewById(R.id.page3);
        mImgViewPages[3] = (ImageView)findViewById(R.id.page4);

        int pages = mImgViewPages.length;
        for(int i=0; i<pages; i++)
        {
            // With four entries every index is at most 3, so each dot is made visible.
            if(i > 3) mImgViewPages[i].setVisibility(View.GONE);
            else mImgViewPages[i].setVisibility(View.VISIBLE);
        }
        // Starts with the first dot filled.
        refreshPageState(0);

        mFrameLayout.setOnVisibleViewListener(new CustomViewFlipper.OnVisileViewListener()
        {
            @Override
            public void onChange(int index)
            {
                refreshPageState(index);
            }
        });

        Button btnStart = (Button)findViewById(R.id.btnStart);
        btnStart.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startLoginAct(initAutoLogin());
            }
        });

        Button getAccount = (Button) findViewById(R.id.btnOrderCmcc);
        getAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReminderActivity.this, PkgSmsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // PkgSmsActivity receives the guide flag and a jump tag, and this screen finishes.
                intent.putExtra(EXTRA_SHOW_GUIDE, isShowGuide);
                intent.putExtra("jumpTag", "label_get_user_acc_psw");
                startActivity(intent);
                finish();
            }
        });

        CheckBox userExp = (CheckBox)findViewById(R.id.user_experience);
        // Checked by default when never set; each change is saved at once.
        userExp.setChecked(PreferencesUtils.getPreferenceBoolean(mAppContext, "user_experience", true));
        userExp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferencesUtils.setPreference(mAppContext, "user_experience", isChecked);
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the screen is recreated while the welcome page is recorded.
        outState.putBoolean(EXTRA_SHOW_GUIDE, isShowGuide);
        outState.putInt("child_index", mCurrChildInex);
    }

    private void startLoginAct(boolean isNeedAutoLogin){
    	// After the first call, finish() makes isFinishing() true, so if a delayed step and a
    	// button both fire, only the first opens MainActivity.
    	if(!isFinishing()){
    		// Later launches are then redirected straight to login.
    		G3WLANService.setLastPage(ClientState.Page.loginPage);
        	//如果登录窗口已经打开, 则不再重复打开登录窗口
            Intent intentLogin = new Intent(ReminderActivity.this, MainActivity.class);
            intentLogin.setAction(getIntent().getAction());
            intentLogin.putExtras(getIntent());
            intentLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intentLogin.putExtra(EXTRA_SHOW_GUIDE, isShowGuide);
            intentLogin.putExtra(EXTRA_AUTO_LOGIN, isNeedAutoLogin);
            startActivity(intentLogin);
            finish();
    	}
    }
    

    /**
     * 清空内存数据
     */
    @Override
    protected void onDestroy()
    {
        logger.d("onDestroy() : " + this);

        mImgView = null;
        mViewFlipper = null;
        // The recreated screen posts the pending steps again.
        if(isChangingConfigurations()) mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {

        // On the welcome image (index 0) back does nothing because super is not called; on the
        // guide it leaves for login.
        if(mCurrChildInex > 0)
        {
            //已经退到第二个画面
            startLoginAct(initAutoLogin());
        }
    }

    /**
     * 刷新当前页标志
     * @param page
     */
    private void refreshPageState(int page)
    {
        // Clears every dot, then fills the one at page; page must lie in 0..3 or the array index
        // fails.
        int pages = mImgViewPages.length;
        for(int i=0; i<pages; i++)
        {
            mImgViewPages[i].setImageResource(R.drawable.dot_false);
        }
        mImgViewPages[page].setImageResource(R.drawable.dot_true);
    }

    private void autoEnableWifi(){
        boolean isAirMode = PhoneStateUtils.checkAirplaneMode(this);
        // Skipped in airplane mode, and done once while the service-level flag stays set.
        if(!isAirMode && !G3WLANService.isAutoEnableWifi()){
            G3WLANService.setAutoEnableWifi(true);
            int wifiSate = mWifiManager.getWifiState();

            // Stored as a string with default "1". A pending push message counts only if its
            // version is above the installed one and the payload tag is set; for example, stored
            // 7, installed 6 and tag true means Wi-Fi is not switched on.
            int msgVersionCode = Integer.parseInt(
                    PreferencesUtils.getStringPreference(mAppContext, "update_version", "1"));
            boolean isHasGexinMsg = msgVersionCode > CommonUtils.getVersionCode(mAppContext) &&
                    PreferencesUtils.getPreferenceBoolean(mAppContext, "gexin_payload_tag", false);
            //如果WIFI不在开启中、已开启或状态未知, 且没有个推消息, 则自动执行打开WIFI操作
            if(wifiSate != WifiManager.WIFI_STATE_ENABLING &&
                    wifiSate != WifiManager.WIFI_STATE_ENABLED &&
                    wifiSate != WifiManager.WIFI_STATE_UNKNOWN &&
                    !isHasGexinMsg){
                // Records whether the enable request was accepted.
                G3WLANService.setWifiChanged(mWifiManager.setWifiEnabled(true));
            }else if(wifiSate == WifiManager.WIFI_STATE_ENABLED){
                //wifi已开启, 通知网络状态更新
            	NetworkManager.getNetworkManager(mAppContext).notifyUpdate(true);
            }
        }
    }

}
