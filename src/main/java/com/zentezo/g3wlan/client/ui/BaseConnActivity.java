/*
 * Abstract base for connection screens. It fetches the account's current packages from the portal,
 * shares one fetch among all callers through static state, and stores a description and a
 * remaining-amount string in preferences; showLeftProdInfo reads that pair back into two
 * TextViews. It also decides once whether to show a guide bar about setting a first network, using
 * two preference-backed flags. Subclasses supply the bar's rendering through showGuideFirstNetBar.
 */
package com.zentezo.g3wlan.client.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cmri.innovation.ewalklib.util.AuthPreferences;

import com.zentezo.g3wlan.client.G3WlanApplication;
import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.beans.AllPkgInfos;
import com.zentezo.g3wlan.client.business.MultiAccountManager;
import com.zentezo.g3wlan.client.business.PortalApiAccess;
import com.zentezo.g3wlan.client.util.LogUtils;
import com.zentezo.g3wlan.client.util.PreferencesUtils;

import java.util.List;
import java.util.Vector;

public abstract class BaseConnActivity extends AbstractActivity {
	public static final String ACTION_REQUEST_CONN = "com.zentezo.g3wlan.action.request_conn";
	public static final String ACTION_LOGOUT = "com.zentezo.g3wlan.client.action.LOGOUT";
	public static final String EXTRA_ACTION = "action";
	public static final String EXTRA_LOGOUT = "com.zentezo.g3wlan.EXTRA_LOGOUT";
	
	/**
	 * Consecutive message codes, 5 to 9.
	 */
	public static final int MSG_DOWNLOAD_REQUEST = 5;
	public static final int MSG_INSTALL_REQUEST = MSG_DOWNLOAD_REQUEST + 1;
	public static final int MSG_DOWNLOAD_FAILED = MSG_INSTALL_REQUEST + 1;
	public static final int MSG_DOWNLOADING = MSG_DOWNLOAD_FAILED + 1;
	public static final int MSG_CANCEL_DOWNLOAD = MSG_DOWNLOADING + 1;

	public static final int BUTTON_INDEX_DISCONNECT = 0;
	public static final int BUTTON_INDEX_CONNECT = 1;

	public static final int VIEW_INDEX_STATE = 0;

	private static final String DEFAULT_PROD_CODE = "00000";

	/**
	 * The log tag uses AbstractActivity's simple name, not this class's name.
	 */
	private LogUtils logger = LogUtils.getLogger(AbstractActivity.class
			.getSimpleName());

	protected G3WlanApplication mG3App;

	private boolean isCheckGuideSetFirstNet, isShowGuideSetFirstNet;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mG3App = (G3WlanApplication) getApplication();

		// The show flag defaults to false and the check flag defaults to true, so the first
		// checkIfNeedShowGuideBar call runs the login-type comparison.
		isShowGuideSetFirstNet = PreferencesUtils.getPreferenceBoolean(this,
				"show.set.first.net", false);
		isCheckGuideSetFirstNet = PreferencesUtils.getPreferenceBoolean(this,
				"check.set.first.net", true);
	}

	/**
	 * These three static fields are shared by every subclass instance. mTaskSate goes from ready
	 * to running to finish, and nothing shown here sets it back, so the portal is queried at most
	 * once.
	 */
	static List<Callback> mCallBackList = new Vector<Callback>();
	private static AllPkgInfos mProdInfoData;
	static TaskState mTaskSate = TaskState.ready;

	protected void getLeftProdInfoAsyn(final String apName,
			final Callback callback) {
		// While a fetch runs, the callback is queued and called when the fetch completes.
		if (mTaskSate == TaskState.running) {
			mCallBackList.add(callback);
		} else {
			mCallBackList.clear();

			if (mTaskSate == TaskState.finish) {
				// After a finished fetch, the callback runs at once on the caller's thread with
				// the stored result, which may be null. apName is not used in this case.
				callback.onSuccess(mProdInfoData);
			} else {
				mCallBackList.add(callback);
				mTaskSate = TaskState.running;

				new Thread(new Runnable() {
					@Override
					public void run() {
						String account, pwd;
						// On the "CMCC" access point the stored PEAP credentials are used; on any
						// other it uses the last logged-in account and password.
						if ("CMCC".equals(apName)) {
							account = PreferencesUtils.getStringPreference(
									mAppContext, "peap_account");
							pwd = PreferencesUtils.getStringPreference(
									mAppContext, "peap_password");
						} else {
							account = MultiAccountManager
									.getLastLoginedAccount(mAppContext);
							pwd = MultiAccountManager
									.getLastLoginedPwd(mAppContext);
						}
						final AllPkgInfos infos = PortalApiAccess
								.requestMyUsedProd(mAppContext, apName, account,
										pwd);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// The raw result is kept even when it failed or is null. Only the
								// preference cache below is limited to responses whose code is
								// "0".
								mProdInfoData = infos;
								cachedProdInfos(
										apName,
										infos != null
												&& "0"
														.equals(infos.code) ? infos
												: null); // 仅在黑牌服务正常时更新数据
								for (Callback item : mCallBackList) {
									if (item != null) {
										item.onSuccess(infos);
									}
								}
								mCallBackList.clear();
								// Set only after every queued callback has run and the list is
								// cleared.
								mTaskSate = TaskState.finish;
							}
						});
					}
				}).start();
			}
		}
	}

	/**
	 * Picks at most one package and turns it into a description and a remaining string, with a
	 * freeFlow of 0 counting as used up. When both lists are non-empty, "CMCC" tries the first
	 * flow package and then the first time package; other networks try time first and then flow.
	 * Example: non-CMCC, time freeFlow 0 and flow freeFlow 2048, so the flow package is chosen and
	 * left becomes the prefix plus "2MB".
	 */
	private void cachedProdInfos(String apName, AllPkgInfos infos) {
		String propDsc = "";
		String propLeft = "";
		AllPkgInfos.PackageInfo timePkgInfo = null, flowPkgInfo = null;
		if (infos != null) {
			if (!infos.currFlowPkgs.isEmpty() && !infos.currTimePkgs.isEmpty()) {
				if ("CMCC".equals(apName)) {
					flowPkgInfo = infos.currFlowPkgs.get(0);
					if (flowPkgInfo.freeFlow == 0) {
						flowPkgInfo = null;
						timePkgInfo = infos.currTimePkgs.get(0);

						if (timePkgInfo.freeFlow == 0) {
							timePkgInfo = null;
						}
					}
				} else {
					timePkgInfo = infos.currTimePkgs.get(0);
					if (timePkgInfo.freeFlow == 0) {
						timePkgInfo = null;
						flowPkgInfo = infos.currFlowPkgs.get(0);
						if (flowPkgInfo.freeFlow == 0) {
							flowPkgInfo = null;
						}
					}
				}
			} else if (!infos.currFlowPkgs.isEmpty()) {
				flowPkgInfo = infos.currFlowPkgs.get(0);
				if (flowPkgInfo.freeFlow == 0) {
					flowPkgInfo = null;
				}
			} else if (!infos.currTimePkgs.isEmpty()) {
				timePkgInfo = infos.currTimePkgs.get(0);
				// A time package with no time left is still shown when its code is
				// DEFAULT_PROD_CODE.
				if (timePkgInfo.freeFlow == 0) {// 时长默认展示标准产品
					if (!DEFAULT_PROD_CODE
							.equals(timePkgInfo.code)) {
						timePkgInfo = null;
					}
				}
			}
			// With no usable package, the description is the used-up text and the remaining string
			// stays empty.
			if (timePkgInfo == null && flowPkgInfo == null) {
				propDsc = getString(R.string.set_desc_use_out);
			} else if (timePkgInfo != null) {
				// 剩余时长所依赖的字段
				propDsc = timePkgInfo.name;
				// For the standard product, a fixed text is shown instead of a time count.
				if (DEFAULT_PROD_CODE.equals(timePkgInfo.code)) {
					propLeft = getString(R.string.set_desc_standar_index_dsc);
				} else {
					propLeft = formatTimeSec(mAppContext,
							(int) timePkgInfo.freeFlow);
				}
			} else if (flowPkgInfo != null) {
				// 剩余流量所依赖的字段
				propDsc = flowPkgInfo.name;
				propLeft = formatFlowByte(mAppContext,
						(int) flowPkgInfo.freeFlow);
			}
		}
		
		// Only descriptions taken from a package name get the welcome prefix and suffix. The
		// description is empty when infos is null or the name is empty; it then falls back to the
		// fee-unknown text on "CMCC", or to the portal's stored description elsewhere.
		if (!TextUtils.isEmpty(propDsc)) {
			if (timePkgInfo != null || flowPkgInfo != null) {
				propDsc = getString(R.string.set_desc_common_welcome) + propDsc
						+ getString(R.string.set_desc_common_string2);
			}
		} else {
			if ("CMCC".equals(apName)) {
				propDsc = getString(R.string.set_desc_fee_unknown);
			} else {
				propDsc = AuthPreferences.getStringPreference(mAppContext,
						"ewalk.product_set_desc");
				logger.d("Cache prod dsc from portal ");
			}
		}

		logger.d("Cache prod dsc : " + propDsc);
		logger.d("Cache prod left : " + propLeft);

		// These two keys are the ones showLeftProdInfo reads, so the display reflects the last
		// cache write, not a live fetch.
		PreferencesUtils.setPreference(mAppContext,
				"prod.dsc", propDsc);
		PreferencesUtils.setPreference(mAppContext, "prod.left",
				propLeft);
	}

	protected final void showLeftProdInfo(TextView prodName, TextView leftInfo) {
		String prodNameStr = PreferencesUtils.getStringPreference(mAppContext,
				"prod.dsc");
		String leftDataStr = PreferencesUtils.getStringPreference(mAppContext,
				"prod.left");

		prodName.setText(prodNameStr);
		leftInfo.setText(leftDataStr);
	}

	/**
	 * Receives the fetched packages, or null when the request returned nothing.
	 */
	protected interface Callback {
		void onSuccess(AllPkgInfos infos);
	}

	enum TaskState {
		ready, running, finish
	}

	// 记录后绑定状态提示文字与实现
	private View.OnClickListener mCloseBtnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			disableNotifyGuideFlag();
		}
	};
	private View.OnClickListener mTextClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent it = new Intent(mAppContext, SetFirstNetGuideActivity.class);
			startActivity(it);
			disableNotifyGuideFlag();
		}
	};

	abstract void showGuideFirstNetBar(CharSequence msg,
			View.OnClickListener closeBtnAction, View.OnClickListener msgTextAction);

	/**
	 * The assignment inside the call updates the field and the stored preference together.
	 */
	protected void disableNotifyGuideFlag() {
		PreferencesUtils.setPreference(mAppContext, "show.set.first.net",
				(isShowGuideSetFirstNet = false));
	}

	protected void enableNotifyGuideFlag() {
		PreferencesUtils.setPreference(mAppContext, "show.set.first.net",
				(isShowGuideSetFirstNet = true));
	}

	/**
	 * Runs the login-type comparison once only, because the check flag is stored as false
	 * afterwards. If the current login type differs from the stored "wlantype", the show flag is
	 * turned on. The bar is then shown whenever the show flag is set, and the method returns that
	 * flag.
	 */
	boolean checkIfNeedShowGuideBar() {
		String loginedTypeNow = getTypeWhileLogin(), loginedTypeLast = PreferencesUtils
				.getStringPreference(mAppContext, "wlantype");

		if (isCheckGuideSetFirstNet) {
			if (!loginedTypeNow.equals(loginedTypeLast)) {
				enableNotifyGuideFlag();
			}
			PreferencesUtils.setPreference(mAppContext,
					"check.set.first.net",
					(isCheckGuideSetFirstNet = false));
		}

		if (isShowGuideSetFirstNet) {
			String tipMsg = getString(R.string.label_guide_first_net_set1,
					loginedTypeNow);
			// Underlined through HTML, and then parsed by Html.fromHtml.
			tipMsg = "<u>" + tipMsg + "</u>";

			showGuideFirstNetBar(Html.fromHtml(tipMsg), mCloseBtnClickListener,
					mTextClickListener);
		}

		return isShowGuideSetFirstNet;
	}

	/**
	 * Formats seconds as hours and minutes after a prefix, returning "" for zero or negative
	 * values. Example: 3720 gives hour 1 and min 2, so the prefix, "1", the hour label, "2" and
	 * the minute label. An input of 59 gives hour 0 and min 0, so the less-than-one text plus the
	 * minute label.
	 */
	final static String formatTimeSec(Context context, long time) {
		StringBuffer display = new StringBuffer();
		if (time > 0) {
			time = Math.abs(time);
			long hour, min;
			hour = time / (3600);
			min = time % 3600 / 60;
			display.append(context.getString(R.string.set_desc_month_left_time));
			if (hour == 0) {
				if (min == 0) {
					display.append(context
							.getString(R.string.label_less_than_one));
				} else {
					display.append(String.valueOf(min));
				}
				display.append(context.getString(R.string.label_time_min));
			} else if (min == 0) {
				display.append(String.valueOf(hour));
				display.append(context.getString(R.string.label_time_hour));
			} else {
				display.append(String.valueOf(hour));
				display.append(context.getString(R.string.label_time_hour));
				display.append(String.valueOf(min));
				display.append(context.getString(R.string.label_time_min));
			}
		}
		return display.toString();
	}

	/**
	 * Divides by 1024 and appends "MB", returning "" for zero or negative input. Example: 2048
	 * gives "2MB" after the prefix, and 500 gives the less-than-one text before "MB".
	 */
	final static String formatFlowByte(Context context, long bytes) {
		StringBuffer display = new StringBuffer();
		if (bytes > 0) {
			display.append(context.getString(R.string.set_desc_month_left_time));
			long mBytes = Math.abs(bytes) / 1024;
			if (mBytes == 0) {
				display.append(context.getString(R.string.label_less_than_one));
			} else {
				display.append(mBytes);
			}
			display.append("MB");
		}
		return display.toString();
	}
}
