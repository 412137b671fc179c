/*
 * Shows the settings screen built from R.xml.settings and keeps each preference in step with the
 * app's stored settings: the manual update check, the preferred network type, auto start, online
 * protection and user experience. onCreate sets each widget from the stored value and then
 * installs a listener that copies later changes back through PreferencesUtils or
 * OnlineProtectSetting. Picking CMCC when no CMCC Wi-Fi configuration exists starts the PEAP guide
 * for a result. onActivityResult then either commits CMCC through resetSummary and offers to
 * connect through showAlertDialog, or rolls the list back to the stored type. Other network types
 * are committed at once and passed to NetworkManager.
 */
package com.zentezo.g3wlan.client.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.zentezo.g3wlan.client.G3WLANService;
import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.beans.ClientState;
import com.zentezo.g3wlan.client.business.TraceAccess;
import com.zentezo.g3wlan.client.onlineprotect.OnlineProtectSetting;
import com.zentezo.g3wlan.client.update.UpdateWorker;
import com.zentezo.g3wlan.client.util.LogUtils;
import com.zentezo.g3wlan.client.util.PreferencesUtils;
import com.zentezo.g3wlan.client.util.WiFiConfigUtils;
import com.zentezo.g3wlan.client.wifimanager.NetworkManager;

public class SettingsActivity extends BasePreferenceActivity {
    public static final LogUtils logger = LogUtils.getLogger(SettingsActivity.class.getSimpleName());

    /**
     * Default shared preferences, read by the checkbox click listeners to get each checkbox's new
     * state.
     */
    private SharedPreferences mSharedPre;
    private ListPreference mNetTypePrf;
    private CheckBoxPreference mAutoStart;
    private NetworkManager mNetManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNetManager = NetworkManager.getNetworkManager(mContext);
        // Must run before any findPreference call, which returns null for keys not in the loaded
        // hierarchy.
        addPreferencesFromResource(R.xml.settings);
        mSharedPre = PreferenceManager.getDefaultSharedPreferences(this);

        // Check new version
        String key = getResources().getString(R.string.label_check_version_update);
        Preference pre = findPreference(key);
        pre.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Runs the update check from this screen; the callback keeps the dialog it shows
                // in mLastAlertDlg.
                UpdateWorker.updateManual(SettingsActivity.this,
                        new UpdateWorker.IDialogShowListener() {
                            @Override
                            public void onShow(AlertDialog dialog) {
                                mLastAlertDlg = dialog;
                            }
                        });
                // Returning true marks the click as handled.
                return true;
            }
        });

        // Set network type
        mNetTypePrf = (ListPreference) findPreference("wlantype");
        // The list starts from the value stored through PreferencesUtils, not from whatever the
        // ListPreference persisted itself, and the summary then shows the matching entry name.
        String lastValue = PreferencesUtils.getStringPreference(this, "wlantype");
        mNetTypePrf.setValue(lastValue);
        refreshNetTypeSummary(lastValue);
        mNetTypePrf.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                logger.e("New value : " + newValue);
                String value = (String) newValue;
                if ("CMCC".equals(value)) {
                    // With Wi-Fi off, the CMCC configuration is not checked or created; an alert
                    // explains this and the selection is undone from its buttons.
                    if (mWifiManager.isWifiEnabled()) {
                        boolean isConfiged = WiFiConfigUtils.getInstance(SettingsActivity.this).isConfigExist("CMCC");
                        // Without a saved CMCC configuration nothing is committed here: the guide
                        // starts for a result and onActivityResult commits or rolls back.
                        // FLAG_ACTIVITY_CLEAR_TOP brings an existing guide instance in the task to
                        // the top and closes the activities above it.
                        if (!isConfiged) {
                            Intent intent = new Intent(SettingsActivity.this,
                                    PeapAuthGuideActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivityForResult(intent, REQUEST_CODE);
                        } else {
                            // Already configured, so CMCC is committed at once; the summary gets
                            // the raw value "CMCC" rather than the entry name that
                            // refreshNetTypeSummary would look up.
                            PreferencesUtils.setPreference(mContext, "wlantype", value);
                            logger.e("Set cmcc auto net type");
                            mNetTypePrf.setSummary(value);
                            mNetManager.onPriorNetworkChanged(value);
                            TraceAccess.onEvent(mContext, TraceAccess.TraceTag.priorNetwork, "CMCC");
                        }
                    } else {
                        String msg = getString(R.string.msg_wifi_mode_off,
                                getString(R.string.read_config));

                        mDialogManager.showSingleAlertDialog(R.string.select_user_type, msg, R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK puts the list back to the stored type, or to CMCC-WEB
                                        // when none is stored, because returning true below has
                                        // already let the list take CMCC.
                                        String lastValue = PreferencesUtils.getStringPreference(mContext,
                                                "wlantype", "CMCC-WEB");
                                        mNetTypePrf.setValue(lastValue);
                                    }
                                }, new DialogInterface.OnKeyListener() {
                                    @Override
                                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                        // Back restores the list the same way and dismisses the
                                        // dialog; because every key returns true, the dialog
                                        // consumes all key events, not just Back.
                                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                                            String lastValue = PreferencesUtils.getStringPreference(mContext,
                                                    "wlantype", "CMCC-WEB");
                                            mNetTypePrf.setValue(lastValue);
                                            dialog.dismiss();
                                        }
                                        return true;
                                    }
                                });
                    }
                } else {
                    // Any type other than CMCC is committed straight away, with no Wi-Fi check.
                    PreferencesUtils.setPreference(mContext,"wlantype", value);
                    refreshNetTypeSummary(value);
                    mNetManager.onPriorNetworkChanged(value);
                    TraceAccess.onEvent(mContext, TraceAccess.TraceTag.priorNetwork, value);
                }
                // Runs on every branch, including the ones that later roll back and the one still
                // waiting on the guide.
                PreferencesUtils.setPreference(mContext, "peap.notify.auto.enable", false);
                // Returning true lets the ListPreference store and show newValue now; the rollback
                // paths undo it afterwards with setValue.
                return true;
            }
        });

        // Register auto start power on
        mAutoStart = (CheckBoxPreference) findPreference("pref_auto_start");
        // An unset auto-start setting counts as enabled.
        boolean checked = PreferencesUtils.getPreferenceBoolean(mContext,"pref_auto_start", true);
        mAutoStart.setChecked(checked);
        mAutoStart.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Preference.performClick runs the checkbox's own toggle before this listener, so
                // the default preferences already hold the new state. That state is then copied
                // into PreferencesUtils.
                boolean value = mSharedPre.getBoolean("pref_auto_start",false);
                PreferencesUtils.setPreference(mContext,"pref_auto_start", value);
                return true;
            }
        });

        // Register online protect
        CheckBoxPreference prefOnlineProtect =
                (CheckBoxPreference) findPreference(getResources().getString(R.string.pref_key_online_protect));
        // The initial state comes from OnlineProtectSetting rather than from the checkbox's own
        // stored value.
        checked = OnlineProtectSetting.getInstance().getOnlineProtectEnable(mContext);
        prefOnlineProtect.setChecked(checked);
        prefOnlineProtect.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Reads the toggled value by its literal key and hands it to OnlineProtectSetting;
                // the trace event records it as "true" or "false".
                boolean value = mSharedPre.getBoolean("pref_key_online_protect", false);
                OnlineProtectSetting.getInstance().setOnlineProtect(mContext, value);

                TraceAccess.onEvent(mContext, TraceAccess.TraceTag.onlineProtect, String.valueOf(value));

                return true;
            }
        });


        // User experience
        CheckBoxPreference prefUserExperience = (CheckBoxPreference) findPreference("user_experience");
        // An unset user-experience setting counts as enabled; the click listener copies the new
        // state the same way as auto start.
        checked = PreferencesUtils.getPreferenceBoolean(mContext,"user_experience", true);
        prefUserExperience.setChecked(checked);
        prefUserExperience.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                boolean value = mSharedPre.getBoolean("user_experience",true);
                PreferencesUtils.setPreference(mContext,"user_experience", value);
                return true;
            }
        });

    }

    /**
     * The summary is first set to the raw value, so a value with no match still appears. It is
     * then replaced by the entry name at the index where entryValues matches. For example, with
     * entryValues {"CMCC-WEB", "CMCC"}, the value "CMCC" stops at i = 1 and shows entries[1]. This
     * relies on entries and entryValues being parallel arrays.
     */
    void refreshNetTypeSummary(String value) {
        CharSequence[] mNetTypeNames = mNetTypePrf.getEntries();
        CharSequence[] mNetTypeValues = mNetTypePrf.getEntryValues();
        int i = 0;
        mNetTypePrf.setSummary(value);
        for (CharSequence entryValue : mNetTypeValues) {
            if (entryValue.equals(value)) {
                mNetTypePrf.setSummary(mNetTypeNames[i]);
                break;
            }
            i++;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked; the PEAP guide is the only activity started for a result
        // here. RESULT_CODE_CONFIG_OK makes CMCC the preferred network and offers to connect. Any
        // other result, cancel included, puts back the stored type.
        if (resultCode == PeapAuthActivity.RESULT_CODE_CONFIG_OK) {
            resetSummary();
            showAlertDialog();
        } else {
            String lastValue = PreferencesUtils.getStringPreference(mContext, "wlantype");
            mNetTypePrf.setValue(lastValue);
            refreshNetTypeSummary(lastValue);
        }
    };

    /**
     * Connecting finishes this screen. The result is RESULT_CODE_NEED_CONN_PEAP when the last page
     * was the login or auto-connect state page, RESULT_CODE_NEED_LOGOUT for the connection state
     * page, and no result is set for any other page. Cancel only closes the dialog and leaves CMCC
     * selected.
     */
    private void showAlertDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.label_peap_config_portal)
                .setMessage(R.string.prompt_connect_cmcc_auto)
                .setPositiveButton(getString(R.string.connect_to, "CMCC"), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                ClientState.Page lastPage = G3WLANService.getLastPage();
                                if (lastPage == ClientState.Page.loginPage) {
                                    setResult(MainActivity.RESULT_CODE_NEED_CONN_PEAP);
                                } else if (lastPage == ClientState.Page.connAutoStatePage) {
                                    setResult(MainActivity.RESULT_CODE_NEED_CONN_PEAP);
                                } else if (lastPage == ClientState.Page.connStatePage) {
                                    setResult(MainActivity.RESULT_CODE_NEED_LOGOUT);
                                }
                                finish();
                            }
                        }
                )
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Commits CMCC after the guide succeeds, using the same steps as the configured branch of the
     * change listener: list value, stored value, trace event, raw summary and NetworkManager
     * notice.
     */
    private void resetSummary() {
        mNetTypePrf.setValue("CMCC");
        PreferencesUtils.setPreference(mContext, "wlantype", "CMCC");
        TraceAccess.onEvent(mContext, TraceAccess.TraceTag.priorNetwork, "CMCC");
        mNetTypePrf.setSummary("CMCC");
        mNetManager.onPriorNetworkChanged("CMCC");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
