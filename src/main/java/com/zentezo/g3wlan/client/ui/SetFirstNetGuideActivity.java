/*
 * Screen that offers to make the network type used at login the preferred network. An intent
 * action of "guide" selects guide mode, and any other or empty action selects set mode. The two
 * modes hide different bottom bars and show different text. btnOk2 saves the type as "wlantype",
 * informs the network manager, shows a toast and finishes, while the other buttons only finish.
 * The image is chosen by network name.
 */
package com.zentezo.g3wlan.client.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.util.CommonUtils;
import com.zentezo.g3wlan.client.util.PreferencesUtils;

/**
 * 设置优先连接网络向导
 */
public class SetFirstNetGuideActivity extends AbstractActivity{
	/**
     * 导航设置优先连接网络<br>
     * 此时action参数应设置为: <br>
     * ACTION_GUIDE
     */
    public static final String ACTION_GUIDE = "guide";
    /**
     * 手动设置优先连接网络<br>
     * 此时action参数应设置为：<br>
     * ACTION_SET
     */
    public static final String ACTION_SET = "set";
    
    /**
     * Stays ACTION_SET when the intent carries no action.
     */
    String actionFlag = ACTION_SET;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String action = getIntent().getAction();
		if(!TextUtils.isEmpty(action))
			actionFlag = getIntent().getAction();
		createUI();
	}
	
	private void createUI(){
		setContentView(R.layout.set_first_net);
		
		// The name is used in the texts, in the saved preference and to choose the image.
		final String loginApName = getTypeWhileLogin();
		
		// Guide mode hides llBottom2 and the title; set mode hides llBottom1 and keeps the title.
		if(ACTION_GUIDE.equals(actionFlag)){//导航设置时使用
			View controllView = findViewById(R.id.llBottom2);
			controllView.setVisibility(View.GONE);
			
			TextView txtView = (TextView)findViewById(R.id.txtViewContent);
			String text = getString(R.string.label_guide_first_net_guide1, loginApName);
            txtView.setText(Html.fromHtml(text));

            findViewById(R.id.llTitle).setVisibility(View.GONE);
		}else{
			View controllView = findViewById(R.id.llBottom1);
			controllView.setVisibility(View.GONE);
			
			TextView txtView = (TextView)findViewById(R.id.txtViewContent);
			txtView.setText(Html.fromHtml(getString(R.string.label_guide_first_net_guide3, loginApName)));
		}
		
		Button btnOk1 = (Button)findViewById(R.id.btnOk1);
		btnOk1.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				SetFirstNetGuideActivity.this.finish();
			}
		});
		
		Button btnOk2 = (Button)findViewById(R.id.btnOk2);
		btnOk2.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				//保存到配置文件中
                PreferencesUtils.setPreference(mAppContext, "wlantype", loginApName);
                mNetWorkManager.onPriorNetworkChanged(loginApName);
                //提示成功设置
                String text = getString(R.string.label_guide_first_net_set, loginApName);
                CommonUtils.showToast(mAppContext, text);
				SetFirstNetGuideActivity.this.finish();
			}
		});
		
		Button btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				SetFirstNetGuideActivity.this.finish();
			}
		});
		
		//提示图片、文字
		TextView txtView = (TextView)findViewById(R.id.txtViewnotes);
		String text = getString(R.string.label_guide_first_net_guide2);
        txtView.setText(Html.fromHtml(text));
		
		ImageView imgView = (ImageView)findViewById(R.id.imgViewGuide);
		// "CMCC-EDU" and "CMCC" have their own images; any other name gets the default one.
		if("CMCC-EDU".equals(loginApName)){
			imgView.setImageResource(R.drawable.set_first_cmcc_edu);
		}else if("CMCC".equals(loginApName)){
			imgView.setImageResource(R.drawable.set_first_cmcc_auto);
		}else{
			imgView.setImageResource(R.drawable.set_first_cmcc);
		}
	}
}
