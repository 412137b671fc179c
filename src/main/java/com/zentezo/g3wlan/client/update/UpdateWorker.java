/*
 * Runs the app-update flow on screen. A worker asks UpdateHelper to check, download or hand over
 * an apk, and UpdateHelper reports back through the handle* callbacks. Those callbacks record an
 * UpdateState where it applies and post a message to mHandler, which closes the open dialogs and
 * shows the matching spinner, release-notes, progress, install or error dialog. Static fields
 * (lastUpdateWorker, isRunUpdate, isFromGetui, needInstall) are shared by the automatic, manual
 * and update() entry points. Installing while on the connection-state page first requests a logout
 * through AuthenHelper and listens for its result.
 */
package com.zentezo.g3wlan.client.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cmri.innovation.ewalklib.util.AuthPreferences;

import com.zentezo.g3wlan.client.G3WLANService;
import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.authen.AuthenHelper;
import com.zentezo.g3wlan.client.authen.AuthenHelper.AuthenProcessListener;
import com.zentezo.g3wlan.client.beans.ClientState.Page;
import com.zentezo.g3wlan.client.beans.ClientState.UpdateState;
import com.zentezo.g3wlan.client.ui.SettingsActivity;
import com.zentezo.g3wlan.client.ui.component.DialogManager.CustomProgressDialog;
import com.zentezo.g3wlan.client.util.LogUtils;
import com.zentezo.g3wlan.client.util.PhoneStateUtils;
import com.zentezo.g3wlan.client.util.PreferencesUtils;

public class UpdateWorker implements AuthenProcessListener {
    /**
     * Message codes posted to mHandler; each one selects a single branch of handleMessage, and all
     * codes except MSG_UPDATE_DOWNLOADING_BAR first close the current dialogs.
     */
    public static final int MSG_START_UPDATE = 2;
    public static final int MSG_UPDATE_FAILED = 3;
    public static final int MSG_DOWNLOAD_REQUEST = 4;
    public static final int MSG_INSTALL_REQUEST = 5;
    public static final int MSG_DOWNLOAD_FAILED = 6;
    public static final int MSG_DOWNLOADING = 7;
    public static final int MSG_CANCEL_DOWNLOAD = 8;
    public static final int MSG_UPDATE_DOWNLOADING_BAR = 9;// update downloading's percent
    /**
     * Upper bound of the horizontal progress dialog, so a percent passed in arg1 maps straight
     * onto the bar: 45 fills 45 of 100.
     */
    public static final int MAX_PROGRESS = 100;

    private static final LogUtils logger = LogUtils.getLogger(UpdateWorker.class.getSimpleName());

    private Activity mActivity;
    private UpdateHelper mUpdateHelper;

    private ProgressDialog mSimpleProgressDlg;
    private ProgressDialog mHorizProgressDlg;
    private AlertDialog mAlertDlg;

    /**
     * updateAuto only builds a new automatic worker while the stored worker is still notCheck, so
     * any other state blocks automatic rechecks until release() runs or a network failure resets
     * the state.
     */
    private UpdateState updateState = UpdateState.notCheck;

    /**
     * Only updateAuto assigns this, so it always holds an automatic worker; closeAlertDlg reaches
     * dialogs through it, and release() clears it.
     */
    private static UpdateWorker lastUpdateWorker;

    // flag. is or run immediately update.
    private static boolean isRunUpdate = false;

    /**
     * True for updateManual and update(); it enables the checking spinner and the failure dialogs,
     * and it lets dialogs appear even on the login page.
     */
    private boolean isManual;

    /**
     * Receives every dialog right after it is shown; each static entry point assigns it
     * immediately after building the worker.
     */
    private IDialogShowListener mBindDialog;
    private static boolean isFromGetui = false;

    // is apk file ready to install,and if ap is login,it will logout
    public static boolean needInstall = false;

    public interface IDialogShowListener {
        public void onShow(AlertDialog dialog);
    }

    /**
     * Lets the dismiss listener of the release-notes dialog tell a Download press apart from any
     * other dismissal.
     */
    private boolean isPressDownload = false;

    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that
     * builds the worker; every dialog change below runs on that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity is finishing are dropped, because a dialog
            // can no longer be attached to that activity.
            if (mActivity == null || mActivity.isFinishing()) {
                return;
            }

            // Progress ticks must leave the horizontal dialog open; every other message clears the
            // screen first, so only one update dialog is visible at a time.
            if (msg.what != MSG_UPDATE_DOWNLOADING_BAR) {
                closeProgressDialog();
                closeAlertDialog();
            }

            // An automatic worker stays silent while the last page is the login page; the dialogs
            // above are still closed in that case.
            if (isManual || G3WLANService.getLastPage() != Page.loginPage) {
                switch (msg.what) {
                // Automatic checks start without any visible sign; only a manual check shows the
                // cancellable spinner.
                case MSG_START_UPDATE:
                    // Start checking...
                    if (isManual) {
                        showSimpleProgressDlg(
                            mActivity.getString(R.string.msg_check_version_updating),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    cancelUpdate();
                                }
                            });
                    }

                    break;
                case MSG_UPDATE_FAILED:
                    // show check progress error.
                    String updateFailedContent = (String) msg.obj;
                    // For automatic runs, both "no update" and network errors are swallowed
                    // without a dialog.
                    if (isManual) {
                        showSimpleMsgDlg(updateFailedContent);
                    }
                    break;
                case MSG_DOWNLOAD_REQUEST:
                    // has new version, request to download.
                    logger.d("have new version... ");

                    showUpdateInfoDlg((String) msg.obj);
                    break;
                case MSG_INSTALL_REQUEST:

                    final String path = (String) msg.obj;

                    logger.d("Start reinstall... " + path);

                    String strBtn2 = mActivity.getString(R.string.btn_install);// 立即重新安装

                    showMultiDialog(mActivity.getString(R.string.msg_install), strBtn2,
                        mActivity.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // On the connection-state page the positive button does not
                                // install here; doLogout sets needInstall and starts a logout
                                // instead.
                                isRunUpdate = true;
                                isFromGetui = false;
                                if (G3WLANService.getLastPage() == Page.connStatePage) {
                                    doLogout();
                                } else {
                                    installApk(path);
                                }
                            }

                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // For pushed updates the cancel count in gexin_update_cancle_tag
                                // goes 0→1 and then 1→2; on the third cancel (times 2 > 1)
                                // gexin_payload_tag is cleared instead.
                                isRunUpdate = true;
                                int times = PreferencesUtils.getPreferenceInt(mActivity,
                                    "gexin_update_cancle_tag", 0);

                                if (isFromGetui) {
                                    isFromGetui = false;
                                    if (times > 1) {
                                        // clear gexin apk update msg.
                                        PreferencesUtils.setPreference(mActivity,
                                            "gexin_payload_tag", false);
                                    } else {
                                        PreferencesUtils.setPreference(mActivity,
                                            "gexin_update_cancle_tag", times + 1);
                                    }
                                }
                            }
                        });

                    break;
                case MSG_DOWNLOAD_FAILED:
                    showSimpleMsgDlg((String) msg.obj);
                    break;
                case MSG_DOWNLOADING:
                    showHorizPorgressDlg(mActivity.getString(R.string.downloading),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cancelUpdate();
                            }
                        });

                    break;
                case MSG_UPDATE_DOWNLOADING_BAR:
                    if (mHorizProgressDlg != null && mHorizProgressDlg.isShowing()) {
                        // arg1 carries the percent from handleUpadteDownloadProgress; ticks are
                        // ignored when the horizontal dialog is not showing.
                        mHorizProgressDlg.setProgress(msg.arg1);
                    }
                    break;
                default:
                    break;
                }
            }
        }
    };

    /**
     * Used for automatic (isManual false) and manual checks; the helper calls back into this
     * worker.
     */
    private UpdateWorker(Activity activity, boolean isManual) {
        this.mActivity = activity;
        this.isManual = isManual;
        this.mUpdateHelper = new UpdateHelper(activity, this);
    }

    /**
     * Used only by update(); the adapter supplies the update data, and the worker always acts as
     * manual.
     */
    private UpdateWorker(Activity activity, IUpdateInfoAdapter updateInfoAdapter) {
        this.mActivity = activity;
        this.isManual = true;
        this.mUpdateHelper = new UpdateHelper(activity, this, updateInfoAdapter);
    }

    /**
     * close progress by auto update or manual.
     */
    private synchronized void closeProgressDialog() {

        // Both fields keep their references after dismissal; dismissing a dialog that is not
        // showing has no effect, so repeated calls do no harm.
        if (mSimpleProgressDlg != null) {
            mSimpleProgressDlg.dismiss();
        }

        if (mHorizProgressDlg != null) {
            mHorizProgressDlg.dismiss();
        }
    }

    private synchronized void closeAlertDialog() {
        if (mAlertDlg != null) {
            mAlertDlg.dismiss();
        }
    }

    /**
     * Two-button confirmation dialog. The key listener consumes only the search key, so Back still
     * works, and touches outside the dialog do not close it.
     */
    private void showMultiDialog(CharSequence message, CharSequence btnText1, CharSequence btnText2,
                                 DialogInterface.OnClickListener listener1,
                                 DialogInterface.OnClickListener listener2) {

        mAlertDlg = new AlertDialog.Builder(mActivity)
            .setTitle(R.string.label_check_version_update)
            .setMessage(message)
            .setPositiveButton(btnText1, listener1)
            .setNegativeButton(btnText2, listener2)
            .setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // 禁止默认点击事件
                    return keyCode == KeyEvent.KEYCODE_SEARCH;
                }
            })
            .create();
        mAlertDlg.setCanceledOnTouchOutside(false);
        mAlertDlg.show();

        mBindDialog.onShow(mAlertDlg);
    }

    /**
     * 展示提示升级信息的对话框
     * 
     * @param releaseNotes 升级提示信息
     */
    private void showUpdateInfoDlg(String releaseNotes) {
        // The layout's first text says whether the update was found manually or automatically; the
        // second shows the release notes.
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View updateView = inflater.inflate(R.layout.update, null);

        TextView txtView1 = (TextView) updateView.findViewById(R.id.textView1);
        TextView txtView2 = (TextView) updateView.findViewById(R.id.textView2);
        if (isManual) {
            txtView1.setText(R.string.msg_has_update);
        } else {
            txtView1.setText(R.string.msg_has_auto_update);
        }

        if (!TextUtils.isEmpty(releaseNotes)) {
            // The string msg_update_notes contains the literal word "releaseNotes", and it is
            // replaced with the actual notes. Null or empty notes hide the view instead.
            txtView2.setText(mActivity.getString(R.string.msg_update_notes).replace("releaseNotes",
                releaseNotes));
        } else {
            txtView2.setVisibility(View.GONE);
        }

        isRunUpdate = true;

        int titleID;
        // Pushed updates (isFromGetui) get the urgent-upgrade title.
        if (isFromGetui) {
            titleID = R.string.label_urgent_upgrade;
        } else {
            titleID = R.string.label_check_version_update;
        }

        // The Cancel button has no listener, so a cancel is handled entirely by the dismiss
        // listener set below. The key listener is attached after show() because show() returns the
        // dialog being built.
        mAlertDlg = new AlertDialog.Builder(mActivity)
            .setTitle(titleID)
            .setView(updateView)
            .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isPressDownload = true;
                    // MSG_DOWNLOADING is only queued here. It runs after startDownload returns,
                    // closes this dialog and opens the horizontal progress bar before later
                    // progress ticks are handled.
                    mHandler.sendEmptyMessage(MSG_DOWNLOADING);

                    startDownload();
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();

        mAlertDlg.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // 禁止默认点击事件
                return keyCode == KeyEvent.KEYCODE_SEARCH;
            }
        });

        // This fires on every dismissal, including when mHandler's closeAlertDialog removes the
        // dialog for a later message. Any dismissal without a Download press counts as a cancel.
        mAlertDlg.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (isPressDownload) {
                    isPressDownload = false;
                    isFromGetui = false;
                } else {
                    // The counter rises 0→1→2 on successive cancels. When it is already 2,
                    // clearGexinMsg wipes the stored push data and resets the counter to 0.
                    int times = PreferencesUtils.getPreferenceInt(mActivity,
                        "gexin_update_cancle_tag", 0);
                    if (times > 1) {
                        // 如已经点了两遍取消，则把消息置空
                        clearGexinMsg();
                    } else {
                        PreferencesUtils.setPreference(mActivity,
                            "gexin_update_cancle_tag", times + 1);
                    }

                    if (isFromGetui) {
                        isFromGetui = false;
                        // After a pushed update is declined outside airplane mode, Wi-Fi is
                        // switched on unless it is already enabling, enabled or unknown. The
                        // result is reported through setWifiChanged.
                        if (!PhoneStateUtils.checkAirplaneMode(mActivity)) {
                            // 都是打开wifi，然会置为开的测试状态
                            WifiManager mWifiManager = (WifiManager) mActivity
                                .getSystemService(Context.WIFI_SERVICE);
                            int wifiSate = mWifiManager.getWifiState();

                            if (wifiSate != WifiManager.WIFI_STATE_ENABLING
                                    && wifiSate != WifiManager.WIFI_STATE_ENABLED
                                    && wifiSate != WifiManager.WIFI_STATE_UNKNOWN) {
                                boolean isOpen = mWifiManager.setWifiEnabled(true);
                                G3WLANService.setWifiChanged(isOpen);
                            }
                        }
                    }

                }
            }
        });

        mBindDialog.onShow(mAlertDlg);

    }

    /**
     * Resets every preference tied to a pushed update: the payload message and link, the payload
     * flag, the downloaded flag, the cancel counter and the apk path. update_version is set to
     * "1".
     */
    private void clearGexinMsg() {

        PreferencesUtils.setPreference(mActivity, "gexin_payload_msg", "");
        PreferencesUtils.setPreference(mActivity, "gexin_payload_tag", false);

        PreferencesUtils.setPreference(mActivity, "update_apk_download_successed", false);
        PreferencesUtils.setPreference(mActivity, "gexin_update_cancle_tag", 0);
        PreferencesUtils.setPreference(mActivity, "update_version", "1");
        PreferencesUtils.setPreference(mActivity, "gexin_payload_msg_href", "");
        PreferencesUtils.setPreference(mActivity, "apk_path", "");
    }

    /**
     * One-button notice used for "no update", network and download errors; outside touches do not
     * close it.
     */
    private void showSimpleMsgDlg(String update_failed) {

        mAlertDlg = new AlertDialog.Builder(mActivity)
            .setTitle(R.string.label_check_version_update)
            .setMessage(update_failed)
            .setPositiveButton(R.string.ok, null)
            .setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // 禁止默认点击事件
                    return keyCode == KeyEvent.KEYCODE_SEARCH;
                }
            })
            .show();
        mAlertDlg.setCanceledOnTouchOutside(false);

        mBindDialog.onShow(mAlertDlg);
    }

    /**
     * A null listener makes the spinner impossible to cancel, as used during logout. With a
     * listener, both the Cancel button and Back route to it as BUTTON_NEGATIVE.
     */
    private void showSimpleProgressDlg(CharSequence title,
                                       final DialogInterface.OnClickListener listener) {
        mSimpleProgressDlg = new CustomProgressDialog(mActivity);
        mSimpleProgressDlg.setCanceledOnTouchOutside(false);
        if (listener != null) {
            mSimpleProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE,
                mActivity.getString(R.string.cancel), listener);
            mSimpleProgressDlg.setOnCancelListener(new OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });
        } else {
            mSimpleProgressDlg.setCancelable(false);
        }
        mSimpleProgressDlg.setMessage(title);
        mSimpleProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        mSimpleProgressDlg.show();
        mBindDialog.onShow(mSimpleProgressDlg);
    }

    private void showHorizPorgressDlg(CharSequence title,
                                      final DialogInterface.OnClickListener listener) {
        // Same cancel wiring as the spinner, but with a determinate bar from 0 to MAX_PROGRESS
        // that MSG_UPDATE_DOWNLOADING_BAR advances.
        mHorizProgressDlg = new CustomProgressDialog(mActivity);
        mHorizProgressDlg.setCanceledOnTouchOutside(false);
        if (listener != null) {
            mHorizProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE,
                mActivity.getString(R.string.cancel), listener);
            mHorizProgressDlg.setOnCancelListener(new OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });
        } else {
            mHorizProgressDlg.setCancelable(false);
        }

        mHorizProgressDlg.setMessage(title);
        mHorizProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mHorizProgressDlg.setMax(MAX_PROGRESS);
        mHorizProgressDlg.show();

        mBindDialog.onShow(mHorizProgressDlg);
    }

    /**
     * Synchronized so that two concurrent callers cannot both replace lastUpdateWorker. A finished
     * check (NoNeedUpdate, needInstall, downloadFailed) keeps the old worker in place.
     */
    public static synchronized void updateAuto(Activity activity, IDialogShowListener bindDialog) {
        if (lastUpdateWorker == null || lastUpdateWorker.updateState == UpdateState.notCheck) {
            lastUpdateWorker = new UpdateWorker(activity, false);
            lastUpdateWorker.mBindDialog = bindDialog;
            lastUpdateWorker.startCheckUpdate();

            isRunUpdate = true;
            logger.d("start update auto successfully");
        }
    }

    /**
     * Reaches only the automatic worker; manual and pushed workers are not stored anywhere.
     */
    public static void closeAlertDlg() {
        if (lastUpdateWorker != null) {
            lastUpdateWorker.closeAlertDialog();
        }
    }

    /**
     * Every call builds a fresh manual worker with no de-duplication, unlike updateAuto.
     */
    public static void updateManual(Activity activity, IDialogShowListener bindDialog) {
        UpdateWorker worker = new UpdateWorker(activity, true);
        worker.mBindDialog = bindDialog;
        worker.startCheckUpdate();

        isRunUpdate = true;
        logger.d("update manual");
    }

    /**
     * Reports whether an update check or dialog has been started since the last release().
     */
    public static synchronized boolean isRunUpdate() {
        return isRunUpdate;
    }

    /**
     * Called by UpdateHelper when a newer version exists. Posting through mHandler moves the
     * dialog work onto the handler's thread.
     */
    public void handleUpdate(String releaseNotes) {
        Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_REQUEST, releaseNotes);
        mHandler.sendMessage(msg);
    }

    /**
     * Marks the apk as ready and asks the user to install the file at path.
     */
    public void handleApkAvailable(final String path) {
        updateState = UpdateState.needInstall;
        Message msg = mHandler.obtainMessage(MSG_INSTALL_REQUEST, path);
        mHandler.sendMessage(msg);
    }

    /**
     * NoNeedUpdate is not notCheck, so later updateAuto calls reuse this worker and do not check
     * again.
     */
    public void handleNoUpdate() {
        updateState = UpdateState.NoNeedUpdate;
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_UPDATE_FAILED;
        msg.obj = mActivity.getText(R.string.msg_no_update);
        mHandler.sendMessage(msg);
    }

    /**
     * Resetting to notCheck lets the next updateAuto call build a new worker and retry.
     */
    void handleNetworkUnavailable() {
        resetUpdateState();
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_UPDATE_FAILED;
        msg.obj = mActivity.getText(R.string.msg_network_error);
        mHandler.sendMessage(msg);
    }

    /**
     * A missing SD card is reported as a download failure and always shows a dialog, even for
     * automatic runs.
     */
    void handleSDCardUnavailable() {
        updateState = UpdateState.downloadFailed;
        Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_FAILED,
            mActivity.getText(R.string.error_sdcard_unavaiable));
        mHandler.sendMessage(msg);
    }

    void handleApkUnavailable(int errorType) {
        updateState = UpdateState.downloadFailed;
        Message msg;
        // Types 1 and any unknown value give the generic download error, 2 asks the user to check
        // the network, and 3 reports an interrupted download.
        switch (errorType) {
        case 1:
            msg = mHandler.obtainMessage(MSG_DOWNLOAD_FAILED,
                mActivity.getText(R.string.error_download_update));
            break;
        case 2:
            msg = mHandler.obtainMessage(MSG_DOWNLOAD_FAILED,
                mActivity.getText(R.string.download_failed_check_network));
            break;
        case 3:
            msg = mHandler.obtainMessage(MSG_DOWNLOAD_FAILED,
                mActivity.getText(R.string.download_interrupted));
            break;
        default:
            msg = mHandler.obtainMessage(MSG_DOWNLOAD_FAILED,
                mActivity.getText(R.string.error_download_update));
            break;
        }
        mHandler.sendMessage(msg);
    }

    /**
     * Called repeatedly while downloading; each call queues one tick with the percent in arg1.
     */
    void handleUpadteDownloadProgress(int percent) {
        Message msg = mHandler.obtainMessage(MSG_UPDATE_DOWNLOADING_BAR);
        msg.arg1 = percent;
        mHandler.sendMessage(msg);
    }

    private void startCheckUpdate() {
        // The state is set before checkUpdate, so cancelUpdate can reach the helper while the
        // check runs.
        updateState = UpdateState.checking;
        mUpdateHelper.checkUpdate();
        if (isManual) {
            mHandler.sendEmptyMessage(MSG_START_UPDATE);
        }
    }

    private void resetUpdateState() {
        updateState = UpdateState.notCheck;
    }

    /**
     * Cancelling in any other state, such as after a failure, does nothing.
     */
    private void cancelUpdate() {
        if (updateState == UpdateState.checking || updateState == UpdateState.downloading) {
            mUpdateHelper.cancel();
        }
    }

    private void startDownload() {
        // This state makes the progress dialog's Cancel button forward to mHandler's helper
        // cancel.
        updateState = UpdateState.downloading;
        mUpdateHelper.downloadApk();
    }

    /**
     * Supplies the data for a pushed update; this class itself reads only getContent, as the
     * release notes.
     */
    public interface IUpdateInfoAdapter {
        public String getVerCode();

        public String getUrl();

        public String getContent();

        public String getFileName();
    }

    /**
     * Entry point for pushed updates, which sets the shared isFromGetui flag. With isNeedInstall
     * it goes straight to the install prompt; otherwise it shows the release-notes dialog
     * synchronously, so it must run on the handler's thread. A null adapter throws.
     */
    public static void update(Activity a, IDialogShowListener bindDialog,
                              IUpdateInfoAdapter updateInfoAdapter, boolean isNeedInstall) {
        if (updateInfoAdapter != null) {
            UpdateWorker worker = new UpdateWorker(a, updateInfoAdapter);

            worker.mBindDialog = bindDialog;
            isFromGetui = true;

            if (isNeedInstall) {

                // If apk_path was never stored, an empty path is passed on.
                String apkPath = PreferencesUtils.getStringPreference(a, "apk_path", "");
                worker.handleApkAvailable(apkPath);
            } else {
                worker.showUpdateInfoDlg(updateInfoAdapter.getContent());
            }

        } else {
            throw new AndroidRuntimeException(" apdater can not be null");
        }
    }

    private AuthenHelper mAuthener;

    /**
     * needInstall is set before the request so that it is already true when the logout callbacks
     * arrive. The request passes -1 and the stored login network type.
     */
    private void doLogout() {
        needInstall = true;
        mAuthener = AuthenHelper.getAuthener(mActivity.getApplicationContext());
        mAuthener.addListener(this);
        mAuthener.requestLogout(-1, getTypeWhileLogin().toString());
    }

    /**
     * Only the logout callbacks matter to this worker; the login callbacks are left empty.
     */
    @Override
    public void onStartLogin(String ssid) {

    }

    @Override
    public void onLoginCancelling() {

    }

    @Override
    public void onLoginCancelled() {

    }

    @Override
    public void onAlreadyOnline(String ssid) {

    }

    @Override
    public void onLoginSucceed(String ssid) {

    }

    @Override
    public void onLoginFailed(String result, final int resultCode, String loginSsid) {

    }

    /**
     * The progress spinner appears only when running inside SettingsActivity, and it cannot be
     * cancelled because it has no listener.
     */
    @Override
    public void onStartLogout(String type) {
        if (mActivity instanceof SettingsActivity) {
            showSimpleProgressDlg(mActivity.getString(R.string.logouting, type), null);
        }
    }

    @Override
    public void onLogoutSucceed() {
        finish();
    }

    @Override
    public void onLogoutFailed(final String failedMessage, final int nErrorCode) {
        finish();
    }

    /**
     * Runs on both logout success and failure. Inside SettingsActivity it closes the spinner and
     * finishes with RESULT_OK. Removing the listener is posted, so it happens after the current
     * callback returns rather than during it.
     */
    void finish() {
        if (mActivity instanceof SettingsActivity) {
            closeProgressDialog();
            Intent intent = new Intent();
            mActivity.setResult(Activity.RESULT_OK, intent);
            mActivity.finish();
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAuthener.removeListener(UpdateWorker.this);
            }
        });
    }

    /**
     * Clears the automatic worker and the running flag, so the next updateAuto starts a new check.
     */
    public static void release() {
        lastUpdateWorker = null;
        isRunUpdate = false;
    }

    private void installApk(String filepath) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse("file://" + filepath), "application/vnd.android.package-archive");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(i);
    }

    /**
     * Reads the network type saved at login; doLogout passes it on as a string.
     */
    private CharSequence getTypeWhileLogin() {
        return AuthPreferences.getStringPreference(mActivity,
            "ewalk.prefer_key_login_selected_netType");
    }
}
