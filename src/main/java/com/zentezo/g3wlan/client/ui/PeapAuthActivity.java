/*
 * Lets the user enter the account and password for the PEAP Wi-Fi profile and reports success to
 * the caller. createUI pre-fills the account from the stored PEAP account, or else from the last
 * logged-in account, then wires three buttons. OK first checks airplane mode, Wi-Fi and that
 * getCmccAutoAp has found an access point. It then validates the fields and either rewrites the
 * profile through WiFiConfigUtils or finishes with it unchanged, and each success path ends in
 * promptSucceedAndFinish. The forgot-password button calls retrievePsw, which queries the portal
 * on a worker thread and reports back on the UI thread.
 */
package com.zentezo.g3wlan.client.ui;

import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.beans.RetrievePswResInfo;
import com.zentezo.g3wlan.client.business.MultiAccountManager;
import com.zentezo.g3wlan.client.business.PortalApiAccess;
import com.zentezo.g3wlan.client.util.CommonUtils;
import com.zentezo.g3wlan.client.util.LogUtils;
import com.zentezo.g3wlan.client.util.PhoneStateUtils;
import com.zentezo.g3wlan.client.util.PreferencesUtils;
import com.zentezo.g3wlan.client.util.WiFiConfigUtils;
import com.zentezo.g3wlan.client.wifimanager.AccessPoint;
import com.zentezo.g3wlan.client.wifimanager.NetworkManager;

/**
 * PEAP用户自定义配置
 */
public class PeapAuthActivity extends AbstractActivity {

    /**
     * 用户自定义界面相关
     */
    private EditText mEditTextPsw;
    private EditText mEditTextAcc;
    final static LogUtils logger = LogUtils.getLogger(PeapAuthActivity.class.getSimpleName());

    private Button mRetrievePWD;

    /**
     * portal配置页面选择结果类型：配置OK（特指修改PEAP配置)
     */
    public static final int RESULT_CODE_CONFIG_OK = -3;

    public static final int MSG_START_OBTAIN_SELFSERVICE_URL = 0;
    public static final int MSG_END_OBTAIN_SELFSERVICE_URL = 1;
    public static final int MSG_SELFSERVICE_URL_NOT_AVAILABLE = 2;
    public static final int MSG_SELFSERVICE_URL_SUCCESSED = 3;

    public static final String EXTRA_PSW = "password";
    public static final String EXTRA_ACCOUNT = "peap_account";

    /**
     * Extra key under which promptSucceedAndFinish returns the profile id; -1 means the existing
     * profile was kept.
     */
    public static final String EXTRA_PEAP_ID = "extar_peap_new_id";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createUI();
    }

    private void createUI() {
        setContentView(R.layout.peap_auth);
        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        Button btnOk = (Button) findViewById(R.id.btnOk);

        mEditTextPsw = (EditText) findViewById(R.id.editTextPsw);
        mEditTextAcc = (EditText) findViewById(R.id.editTextName);
        String peapAccount = WiFiConfigUtils.getInstance(this).getPeapAccount();

        String loginAccount = MultiAccountManager.getLastLoginedAccount(mAppContext);

        mEditTextAcc.setHint(R.string.default_name);
        // An empty stored PEAP account falls back to the last logged-in account, or an empty field
        // if there is none. When a stored account exists it is shown and the password field gets a
        // different hint.
        if ("".equals(peapAccount)) {
            mEditTextAcc.setText(loginAccount == null ? "" : loginAccount);
        }
        else {
            mEditTextAcc.setText(peapAccount);

            mEditTextPsw.setHint(R.string.label_peap_auth_psw_hint);
        }

        final Editable accEditable = mEditTextAcc.getEditableText();
        if (accEditable.length() > 0) {
            // Puts the cursor after the pre-filled account so typing appends to it.
            Selection.setSelection(accEditable, accEditable.length());
        }

        mRetrievePWD = (Button) findViewById(R.id.btnForgetPsw);
        if (null != mRetrievePWD) {
            mRetrievePWD.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The account is passed as typed, untrimmed; retrievePsw performs all the
                    // checks on it.
                    final String account = mEditTextAcc.getEditableText().toString();

                    final String apName = PreferencesUtils.getStringPreference(mAppContext,
                            "pref_last_netType", "CMCC-WEB");

                    retrievePsw(account, apName);
                }
            });
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String busiName = getString(R.string.set)
                        + getString(R.string.label_peap_auth_acc);

                // The three environment checks run before any field validation, and each one stops
                // with a single alert. The profile is only touched when airplane mode is off,
                // Wi-Fi is on and getCmccAutoAp returned an access point.
                if (PhoneStateUtils.checkAirplaneMode(mAppContext)) {
                    mDialogManager.showSingleAlertDialog(R.string.label_peap_config_portal,
                            getString(R.string.msg_airplane_mode_on, busiName), R.string.ok, null);
                    return;
                }
                else if (!mWifiManager.isWifiEnabled()) {
                    mDialogManager.showSingleAlertDialog(R.string.label_peap_config_portal,
                            getString(R.string.msg_wifi_mode_off, busiName), R.string.ok, null);
                    return;
                }

                if (null == NetworkManager.getNetworkManager(mAppContext).getCmccAutoAp()) {
                    mDialogManager.showSingleAlertDialog(R.string.label_peap_config_portal,
                            getString(R.string.promt_cmcc_auto_undiscovered), R.string.ok, null);
                    return;
                }

                String name = mEditTextAcc.getText().toString().trim();
                String psw = mEditTextPsw.getText().toString().trim();

                // Existing PEAP profile, or null when none is stored; it decides below what an
                // empty password means.
                final WifiConfiguration peapConfig = WiFiConfigUtils.getInstance(
                        PeapAuthActivity.this).getCmccPeapWifiConfig();

                // After trimming: an empty account, with or without a password, asks for the
                // account. An empty password with no profile asks for the password. An empty
                // password with a profile and the stored account finishes with id -1, leaving the
                // profile alone. An empty password with a different account rewrites the profile
                // with an empty password. When both fields are filled, the profile is rewritten
                // and both values are saved to preferences.
                if ("".equals(name) && "".equals(psw)) {
                    mEditTextAcc.requestFocus();

                    mDialogManager.showSingleAlertDialog(R.string.label_peap_config_portal,
                            getString(R.string.alert_phone_pwd_empty_peap), R.string.ok, null);
                }
                else if ("".equals(name)) {
                    mEditTextAcc.requestFocus();

                    mDialogManager.showSingleAlertDialog(R.string.label_peap_config_portal,
                            getString(R.string.alert_phone_empty), R.string.ok, null);
                }
                else if ("".equals(psw)) {
                    if (null == peapConfig) {
                        mEditTextPsw.requestFocus();
                        mDialogManager.showSingleAlertDialog(R.string.label_peap_config_portal,
                                getString(R.string.alert_pwd_empty), R.string.ok, null);
                    }
                    else if (peapAccount.equals(name)) {
                        // Disabled before finishing so a second tap cannot fire while the activity
                        // closes.
                        btnOk.setEnabled(false);
                        promptSucceedAndFinish(-1); ///< id未变化
                    }
                    else {
                        resetPeapConfig(btnOk, name, psw);
                    }
                }
                else {
                    resetPeapConfig(btnOk, name, psw);

                    // Saved after resetPeapConfig returns, whether or not the rewrite succeeded.
                    PreferencesUtils.setPreference(mAppContext, EXTRA_ACCOUNT, name);
                    PreferencesUtils.setPreference(mAppContext, "peap_password", psw);
                }
            }

            // Disables OK while resetCmccPeapConfig runs; it returns the new profile id, and -1 is
            // treated as failure. On failure an alert is shown and OK is re-enabled so the user
            // can retry; on success the id goes back through promptSucceedAndFinish.
            private void resetPeapConfig(Button btnOk, String name, String psw) {
                btnOk.setEnabled(false);
                int id = WiFiConfigUtils.getInstance(mAppContext).resetCmccPeapConfig(name, psw);

                if (id != -1) {
                    logger.e("reset succedd. new id : " + id);
                    promptSucceedAndFinish(id);
                }
                else {
                    mDialogManager.showSingleAlertDialog(R.string.label_peap_config_portal,
                            getString(R.string.label_config_error));
                    btnOk.setEnabled(true);
                }
            }

        });

    }

    /**
     * The guards run in order, and each stops with a toast. Wi-Fi must be on, and the active
     * access point must be connected and of type APnetType.CMCC. The account must be non-empty and
     * pass checkPhoneNumber. Only then is the button greyed out and the portal request started on
     * a worker thread.
     */
    protected void retrievePsw(final String account, final String apName) {
        if (!mWifiManager.isWifiEnabled()) {
            CommonUtils.showToast(mAppContext, R.string.msg_warning_wifi_disable);
            return;
        }

        AccessPoint ap = mNetWorkManager.getActiveAp();
        if (ap == null || ap.getState() != NetworkInfo.DetailedState.CONNECTED
                || ap.netType != AccessPoint.APnetType.CMCC) {
            CommonUtils.showToast(mAppContext, R.string.msg_warning_try_conn_cmcc);
            return;
        }

        if (TextUtils.isEmpty(account)) {
            CommonUtils.showToast(mAppContext, R.string.alert_phone_empty);
        }
        else if (!CommonUtils.checkPhoneNumber(account)) {
            CommonUtils.showToast(mAppContext, R.string.msg_invalid_phone_number);
        }
        else {
            // 等待响应,置灰按钮
            mRetrievePWD.setEnabled(false);

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The call returns its reply directly, which is why it runs here rather than
                    // on the UI thread.
                    final RetrievePswResInfo info = PortalApiAccess.retrieveLoginPsw(mAppContext,
                            "CMCC-WEB", account);

                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Replies arriving after the activity has begun finishing are dropped,
                            // and the button is not re-enabled. Code "0" means success. Any other
                            // code shows an alert: if the reply has a description, the text comes
                            // from transLocalErroStr for that code, otherwise a generic error is
                            // shown. A null reply also shows the generic error.
                            if (!isFinishing()) {
                                if (info != null) {
                                    if ("0".equals(info.code)) {
                                        CommonUtils.showToast(mAppContext,
                                                R.string.msg_retrieve_psw_ok);
                                    }
                                    else {
                                        if (!TextUtils.isEmpty(info.dsc)) {
                                            mDialogManager.showSingleAlertDialog(
                                                    R.string.retrieve_pwd, RetrievePswResInfo
                                                            .transLocalErroStr(mAppContext,
                                                                    info.code));
                                        }
                                        else {
                                            mDialogManager.showSingleAlertDialog(
                                                    R.string.retrieve_pwd,
                                                    getString(R.string.msg_retrieve_psw_error));
                                        }
                                    }
                                }
                                else {
                                    mDialogManager.showSingleAlertDialog(R.string.retrieve_pwd,
                                            getString(R.string.msg_retrieve_psw_error));
                                }
                                mRetrievePWD.setEnabled(true);
                            }
                        }
                    });
                }
            });
            thread.start();
        }
    }

    /**
     * 设置配置成功结果并结束页面
     */
    private void promptSucceedAndFinish(int id) {
        // Returns RESULT_CODE_CONFIG_OK with the profile id; PeapAuthGuideActivity passes this
        // result code on to its own caller.
        Intent intent = new Intent();
        intent.putExtra(EXTRA_PEAP_ID, id);
        setResult(RESULT_CODE_CONFIG_OK, intent);
        finish();
    }
}
