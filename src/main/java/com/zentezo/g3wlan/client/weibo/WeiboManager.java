/*
 * Runs two Weibo actions for one Activity, following an account and posting a status, each behind
 * a progress dialog the user can cancel. A public action stores its task type, listener and
 * message in fields, then either calls the SDK with the saved access token or starts SSO
 * authorization. When authorization succeeds, through onComplete(Bundle) or authorizeCallBack, the
 * stored task is replayed. API results come back through requestlistener, which dismisses the
 * dialog and reports to the listener unless isCancel is set. authorizeCallBack uses mSsoHandler,
 * so authWeibo must have run before it.
 */
package com.zentezo.g3wlan.client.weibo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.ui.component.DialogManager;
import com.zentezo.g3wlan.client.util.LogUtils;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.FriendshipsAPI;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.IOException;

public class WeiboManager implements WeiboAuthListener{
    public static final LogUtils logger = LogUtils.getLogger(WeiboManager.class.getSimpleName());
    private static final String CONSUMER_KEY = "YOUR_WEIBO_APP_KEY";
    private static final String REDIRECT_URL = "http://redirect.example/callback";//对应为应用的回调页
    /**
     * mTaskType holds one of these values to pick which action is replayed after authorization;
     * -1, the same as TASK_NONE, means nothing is pending.
     */
    private static final int TASK_NONE = -1;
    private static final int TASK_FOLLOW = 1;
    private static final int TASK_SENDWEIBO = 2;
    
    /**
     * ERROR_SYSTEM stands in for API error codes 10000 to 19999 and ERROR_NETWORK for IO failures;
     * WeiboErrorReason has messages for 1002, 1009 and 1010 but not for 1000.
     */
    private static final int ERROR_SYSTEM = 1000;
    private static final int ERROR_NETWORK = 1002;
    
    private static final int ERROR_FOLLOW_CANCEL = 1009;
    private static final int ERROR_WEIBO_CANCEL = 1010;


    private SsoHandler mSsoHandler = null;
    private Activity mActivity = null;
    private String mWeiboMsg = null;
    private WeiboResultListener mListener = null;
    private int mTaskType = -1;
    /**
     * Set by the dialog's cancel button so that later SDK callbacks don't report to the listener a
     * second time; each public action clears it again.
     */
    private boolean isCancel = false;
    protected DialogManager mDialogManager;
    
    /**
     * Shared by the follow and post requests, so it reads mTaskType to tell which one finished.
     */
    RequestListener requestlistener = new RequestListener() {	
		@Override
		public void onIOException(IOException e) {
			mDialogManager.disMissSimpleProgressDialog();
			if(mListener!=null&&!isCancel)
				mListener.onFail("Fail", ERROR_NETWORK);
			logger.i("onIOException"+e.toString());
		}
		
		@Override
		public void onError(WeiboException e) {
			mDialogManager.disMissSimpleProgressDialog();
			logger.i("onError:"+e.toString());
			logger.i("Message:"+e.getMessage());
			logger.i("ErrorCode:"+e.getErrorCode());
			logger.i("StatusCode:"+e.getStatusCode());
			logger.i(e.getLocalizedMessage());
			logger.i(e.getMessage());
			// A 403 starts authorization again on the UI thread instead of failing; mTaskType is
			// left as it is so the task can be replayed, and nothing is reported if the Activity
			// is finishing.
			if (e.getStatusCode() == 403) {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						if (!mActivity.isFinishing()) {
							authWeibo(mListener);
						}
					}
				});
			}else if (e.getErrorCode()<20000 && e.getErrorCode()>=10000) {
				if (mListener != null && !isCancel) {
					mListener.onFail(e.getMessage(), ERROR_SYSTEM);
				}
			}else {
				if (mListener != null && !isCancel) {
					mListener.onFail(e.getMessage(), e.getErrorCode());
				}
			}
		}
		
		@Override
		public void onComplete(String response) {
			mDialogManager.disMissSimpleProgressDialog();
			if(mListener!=null&&!isCancel){
				mListener.onSuccess(response);
			}
			// A successful post is followed by a follow with no listener and no dialog; follow
			// sets mTaskType to TASK_FOLLOW, which the next line then sets back to -1.
			if(mTaskType==TASK_SENDWEIBO){
              follow(null);
			}
			mTaskType = -1;
			logger.i("onComplete");
		}
	};
    

	public WeiboManager(Activity activity) {
		mActivity = activity;
		mDialogManager = new DialogManager(mActivity);
	}
	
    /**
     * A null listener means no progress dialog is shown and nothing is reported; a valid saved
     * token goes straight to doFollow, otherwise authorization starts.
     */
    public void follow(WeiboResultListener listener){		
		logger.i("follow_WiFiTong");
		mListener = listener;
		mTaskType = TASK_FOLLOW;
		isCancel = false;
		if (listener != null)
		{
			mDialogManager.showSimpleProgressDialog(R.string.following, 0, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					isCancel = true;
					if(mListener!=null)
						mListener.onFail("cancel", ERROR_FOLLOW_CANCEL);

				}
			});
		}
		Oauth2AccessToken accessToken = AccessTokenKeeper.getAccessToken(mActivity);
		if(accessToken.isSessionValid())
		{
			doFollow(listener);
		}
		else
		{
			authWeibo(listener);
		}
    }
    
	/**
	 * A null message is ignored: no fields change and no callback fires.
	 */
	public void sendWeiboMsg(String weibo, WeiboResultListener listener) {
		if (weibo != null) {
			mWeiboMsg = weibo;
			mListener = listener;
			mTaskType = TASK_SENDWEIBO;
			isCancel = false;
			mDialogManager.showSimpleProgressDialog(R.string.feedback_posting,
					R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							isCancel = true;
							if (mListener != null)
								mListener.onFail("cancel", ERROR_WEIBO_CANCEL);
						}
					});
			// For example, "hello" becomes "hello @" followed by the weibo_at string.
			String msgStr = weibo + ' ' + '@'+mActivity.getString(R.string.weibo_at);

			Oauth2AccessToken accessToken = AccessTokenKeeper
					.getAccessToken(mActivity);
			if (accessToken.isSessionValid()) {
				StatusesAPI sApi = new StatusesAPI(AccessTokenKeeper.getAccessToken(mActivity));
				logger.d("send weibo msg:"+msgStr);
				sApi.update(msgStr, null, null, requestlistener);
			} else {
				logger.d("auth");
				authWeibo(listener);
			}
		}
	}
    
	/**
	 * The dialog is dismissed before the SSO screen opens; the result comes back through this
	 * object's WeiboAuthListener methods.
	 */
	private void authWeibo(WeiboResultListener listener) {
        mDialogManager.disMissSimpleProgressDialog();
		Weibo mWeibo = Weibo.getInstance(CONSUMER_KEY, REDIRECT_URL);
		mSsoHandler = new SsoHandler(mActivity, mWeibo);
		mSsoHandler.authorize(this);
	}
	
    /**
     * The uid is parsed from the app_uid string resource, so a non-numeric value there throws
     * NumberFormatException; nothing happens if there is no Activity.
     */
    private void doFollow(WeiboResultListener listener){ 	
     if (mActivity != null) {			
		FriendshipsAPI fs= new FriendshipsAPI(AccessTokenKeeper.getAccessToken(mActivity));
		String screenName = mActivity.getString(R.string.app_name).toString();
		long uid = Long.parseLong(mActivity.getString(R.string.app_uid).toString());
		fs.create(uid, screenName, requestlistener);
	 }
    }
    
    /**
     * Forwards the activity result to the SSO handler first, then checks it itself. Only an OK
     * result without an "error" extra builds a token; this path doesn't save it, and the replayed
     * action reads AccessTokenKeeper.
     */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		logger.d("authorizeCallBack");
		mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		mDialogManager.disMissSimpleProgressDialog();
		if (requestCode == mSsoHandler.getAuthActivityCode()) {
			if (resultCode == Activity.RESULT_OK) {
				String error = data.getStringExtra("error");
				if (error == null) {

					Oauth2AccessToken mAccessToken = new Oauth2AccessToken();
					String token = data.getStringExtra("access_token");
					String expires_in = data.getStringExtra("expires_in");
					String refreshToken = data.getStringExtra("refresh_token");
					mAccessToken.setToken(token);
					mAccessToken.setExpiresIn(expires_in);
					mAccessToken.setRefreshToken(refreshToken);
					if (mAccessToken.isSessionValid()) {					
						if (mTaskType == TASK_SENDWEIBO) {
							sendWeiboMsg(mWeiboMsg,mListener);
						}else if(mTaskType == TASK_FOLLOW){
                            follow(mListener);
						}
						// The replayed call has already set mTaskType again, so this overwrites it
						// with -1 before the API answers.
						mTaskType = -1;
					}
				}
			}
		}
	}
    
	@Override
	public void onComplete(Bundle values) {
		logger.d("onComplete");
		mDialogManager.disMissSimpleProgressDialog();
		String token = values.getString("access_token");
		String expires_in = values.getString("expires_in");
		Oauth2AccessToken accessToken = new Oauth2AccessToken(token, expires_in);
		if (accessToken.isSessionValid() && mActivity != null) {
			AccessTokenKeeper.saveAccessToken(mActivity, accessToken);			
			if (mTaskType == TASK_SENDWEIBO) {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						if (!mActivity.isFinishing()) {
							sendWeiboMsg(mWeiboMsg, mListener);
							mTaskType = -1;
						}
					}
				});
			}else if (mTaskType == TASK_FOLLOW) {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						if (!mActivity.isFinishing()) {
							follow(mListener);
							mTaskType = -1;
						}
					}
				});
			}
		}
	}

	@Override
	public void onWeiboException(WeiboException e) {
		mDialogManager.disMissSimpleProgressDialog();
		if (mListener != null&&!isCancel) {
			// The SDK's own error code is passed through unchanged.
			mListener.onFail(e.toString(), e.getErrorCode());
		}
	}

	@Override
	public void onError(WeiboDialogError e) {
		mDialogManager.disMissSimpleProgressDialog();
		if (mListener != null&&!isCancel) {
			// Dialog errors carry no code, so -1 is reported; WeiboErrorReason also returns -1 for
			// it.
			mListener.onFail(e.getMessage(), -1);
		}
	}

	@Override
	public void onCancel() {
		logger.i("onCancel");
		mDialogManager.disMissSimpleProgressDialog();
		if (mListener != null&&!isCancel) {
			if (mTaskType == TASK_SENDWEIBO) {
				mListener.onFail("cancel", ERROR_WEIBO_CANCEL);
			}else if (mTaskType == TASK_FOLLOW) {
				mListener.onFail("cancel", ERROR_FOLLOW_CANCEL);
			}
		}
	}
	
	/**
	 * Returns true only if the Weibo client package is present with versionCode 190 or higher; a
	 * missing package gives false.
	 */
	public boolean isWeiboInstalled(){
		boolean findit = false;
		if(mActivity != null){
			Context context = mActivity.getApplicationContext();
			final PackageManager pm = context.getPackageManager();
			try {
			    PackageInfo pInfo = pm.getPackageInfo("com.sina.weibo", PackageManager.GET_UNINSTALLED_PACKAGES);
          if(pInfo.versionCode >= 190)
          {
            findit=true;
          }
			} catch (PackageManager.NameNotFoundException e) {
			    //  not err
			}
		}
		return findit;
	}
	
}
