/*
 * Shows the account-management preference screen and acts on taps of its keyed entries. The
 * password-change, product-disable and product-order entries each start another activity, and the
 * password-change entry first passes a SIM check. A tap on reset-password runs retrievePsw.
 * retrievePsw requires Wi-Fi to be on and the active access point to be a connected CMCC network.
 * It then either asks the portal on a worker thread to send the password, or opens a reusable
 * phone-input dialog whose OK button calls retrievePsw again with the typed number.
 */
package com.zentezo.g3wlan.client.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.Selection;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.beans.RetrievePswResInfo;
import com.zentezo.g3wlan.client.business.MultiAccountManager;
import com.zentezo.g3wlan.client.business.PortalApiAccess;
import com.zentezo.g3wlan.client.business.TraceAccess;
import com.zentezo.g3wlan.client.util.CommonUtils;
import com.zentezo.g3wlan.client.wifimanager.AccessPoint;
import com.zentezo.g3wlan.client.wifimanager.NetworkManager;

public class AccountManagementActivity extends BasePreferenceActivity {
	private static final String KEY_MODIFI_PWD = "modifi_pwd";
	private static final String KEY_RESET_PWD = "reset_pwd";
	private static final String KEY_ORDER_PRODUCT = "order_product";
	private static final String KEY_DISABLE_PRODUCT = "disable_product";
	public static final int DIALOG_EMTYE_PHONE_NUM = 100;
	public static final int DIALOG_EMTYE_PHONE_NUM_REPEAT = 101;
	public static final int DIALOG_INVALID_PHONE_NUM = 102;

	private Preference mPrefRetrievePsw;
	/**
	 * -1 means no phone prompt has been shown since the last tap on reset-password.
	 * showAlertDialog records each prompt id here, and retrievePsw reads it to choose between the
	 * first and the repeat empty-number message.
	 */
	private int mLastAlertDlgID = -1;
	private AlertDialog mInputAlertDialog;
	private EditText mEdiTxtPhone;
	private TextView mTxtViewError;
	/**
	 * Inflated once in onCreate and reused as the view of mInputAlertDialog, so the typed number
	 * and the error label stay in place between showings.
	 */
	private View mContentView = null;
	private NetworkManager mNetWorkManager;
	/**
	 * Created while the activity is constructed on the main thread, so the runnables posted to it
	 * run on the UI thread.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.accountmanagment);
		getListView().setCacheColorHint(0);
		mNetWorkManager = NetworkManager.getNetworkManager(mContext);
		mContentView = LayoutInflater.from(this).inflate(
				R.layout.dialog_phone_input, null);
		mEdiTxtPhone = (EditText) mContentView
				.findViewById(R.id.editTextPhone);
		mTxtViewError = (TextView) mContentView
				.findViewById(R.id.textView1);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		String key = preference.getKey();
		if (KEY_MODIFI_PWD.equals(key)) {
			if (CommonUtils.checkSimCard(this, preference.getTitle(),
					preference.getTitle()
					)) {
				Intent intent = new Intent(this, ChangePasswordActivity.class);
				this.startActivity(intent);
				TraceAccess.onEvent(this.getApplicationContext(),
						TraceAccess.TraceTag.modifyPassword, "");
			}
		} else if (KEY_DISABLE_PRODUCT.equals(key)) {
			Intent intent = new Intent(this, AccountDisableProductActivity.class);
			this.startActivity(intent);

		} else if(KEY_ORDER_PRODUCT.equals(key)){
			Intent intent = new Intent(this, PkgSmsActivity.class);
			intent.putExtra("jumpTag", "label_usual_title");//设置判断状态
			this.startActivity(intent);

		}else if(KEY_RESET_PWD.equals(key)){
			// Kept so the worker's UI-thread callback can re-enable this same preference when the
			// request ends.
			mPrefRetrievePsw = preference;
				final String account = MultiAccountManager
						.getCmccAccount(mContext);
				// Resetting here makes an empty number on a fresh tap show the first-time message,
				// not the repeat one.
				mLastAlertDlgID = -1;
				retrievePsw(account);
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	void retrievePsw(final String account) {
		// Prefills the dialog field with the account and puts the cursor at its end, so a later
		// prompt opens already filled in.
		mEdiTxtPhone.setText(account);
		Selection.setSelection(mEdiTxtPhone.getEditableText(), mEdiTxtPhone.length());
		if (!mWifiManager.isWifiEnabled()) {
			CommonUtils.showToast(mContext, R.string.msg_warning_wifi_disable);
		} else {
			AccessPoint ap = mNetWorkManager.getActiveAp();
			// A missing access point, one that is not fully connected, or any network type other
			// than CMCC all stop the request with a toast.
			if (ap == null || ap.getState() != NetworkInfo.DetailedState.CONNECTED
					|| ap.netType != AccessPoint.APnetType.CMCC) {
				CommonUtils.showToast(mContext,
						R.string.msg_warning_try_conn_cmcc);
			} else {
				// 检查电话号码合法性
				if (TextUtils.isEmpty(account)) {
					// Example: a tap with no stored account shows prompt 100. If OK is then
					// pressed with the field still empty, mLastAlertDlgID is 100, not -1, so
					// prompt 101 is shown instead.
					if (mLastAlertDlgID == -1) {
						showAlertDialog(DIALOG_EMTYE_PHONE_NUM);
					} else {
						showAlertDialog(DIALOG_EMTYE_PHONE_NUM_REPEAT);
					}
				} else if (!CommonUtils.checkPhoneNumber(account)) {
					showAlertDialog(DIALOG_INVALID_PHONE_NUM);
				} else {
					// The number is stored and the result code is set before the request is sent.
					// The launching activity therefore sees the account change even if the request
					// fails.
					MultiAccountManager.setCmccAccount(mContext, account);
					setResult(MainActivity.RESULT_CODE_CMCC_ACCOUNT_CHANGED);

					// Disabled so repeat taps cannot start a second request; only the UI-thread
					// callback enables it again.
					mPrefRetrievePsw.setEnabled(false);
					new Thread(new Runnable() {

						@Override
						public void run() {
							// 在此处穿插进行web reset
							final RetrievePswResInfo info = PortalApiAccess
									.retrieveLoginPsw(mContext, "CMCC-WEB", account);
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// When the activity is finishing, nothing is shown and the
									// preference is not re-enabled.
									if (!isFinishing()) {
										if (info != null) {
											// A code of "0" means success. Any other code shows an
											// error dialog. When dsc is non-empty, the dialog text
											// comes from transLocalErroStr applied to the code;
											// otherwise it shows the generic error string.
											if ("0".equals(info.code)) {
												CommonUtils.showToast(mContext,
														R.string.msg_retrieve_psw_ok);
											} else {
												if (!TextUtils
														.isEmpty(info.dsc)) {
													mDialogManager
															.showSingleAlertDialog(
																	R.string.retrieve_pwd,
																	RetrievePswResInfo
																			.transLocalErroStr(mContext,
																					info.code));
												} else {
													mDialogManager
															.showSingleAlertDialog(
																	R.string.retrieve_pwd,
																	getString(R.string.msg_retrieve_psw_error));
												}
											}
										} else {
											// 联网错误
											mDialogManager
													.showSingleAlertDialog(
															R.string.retrieve_pwd,
															getString(R.string.msg_retrieve_psw_error));
										}
										mPrefRetrievePsw.setEnabled(true);
										// 更新对话框状态
										if (mLastAlertDlg != null
												&& mLastAlertDlg.isShowing()) {
											mLastAlertDlg
													.setTitle(R.string.retrieve_pwd);
										}
									}
								}

							});
						}
					}).start();
				}
			}
		}
	}

	/**
	 * Builds the input dialog on its first call only. Later calls dismiss and show the same
	 * instance, so it appears again with the error text just set.
	 */
	void showAlerDialog() {
		if (mInputAlertDialog == null) {
			mInputAlertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.retrieve_pwd)
					.setView(mContentView)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The text is read at click time, and retrievePsw is posted so
									// it runs after this click callback returns, not inside it.
									final String account = mEdiTxtPhone.getEditableText().toString();
									mHandler.post(new Runnable() {
										
										@Override
										public void run() {
											retrievePsw(account);
										}
									});
								}
							})
					.setNegativeButton(R.string.cancel, null).create();
		} else {
			mInputAlertDialog.dismiss();
		}
		mInputAlertDialog.show();
	}

	/**
	 * Sets the error text for the given prompt id and opens the input dialog. An id not in the
	 * switch changes nothing on screen but is still recorded in mLastAlertDlgID.
	 */
	void showAlertDialog(int dialogID) {
		switch (dialogID) {
		case DIALOG_EMTYE_PHONE_NUM:
			mTxtViewError.setText(R.string.msg_retrieve_psw_error10);
			showAlerDialog();
			break;
		case DIALOG_EMTYE_PHONE_NUM_REPEAT:
			mTxtViewError.setText(R.string.msg_retrieve_psw_error11);
			showAlerDialog();
			break;
		case DIALOG_INVALID_PHONE_NUM:
			mTxtViewError
			.setText(R.string.msg_invalid_phone_number);
			// Only the invalid-number case clears the field, so the user types the number again
			// from scratch.
			mEdiTxtPhone.getEditableText()
					.clear();
			showAlerDialog();
			break;
		}
		mLastAlertDlgID = dialogID;
	}
}
