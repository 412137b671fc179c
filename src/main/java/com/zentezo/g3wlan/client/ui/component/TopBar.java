package com.zentezo.g3wlan.client.ui.component;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.business.MultiAccountManager;
import com.zentezo.g3wlan.client.wifimanager.AccessPoint;
import com.zentezo.g3wlan.client.wifimanager.InactiveStater;
import com.zentezo.g3wlan.client.wifimanager.InactiveStater.InactiveState;

/**
 * Drives the top bar from InactiveStater state, while logged out. It shares the panel with
 * ConnTopBar, which drives it while logged in. The bar is closed on page 0; the connected notices
 * open only on page 1, the other notices on any page but 0.
 */
public class TopBar {

	// handler message that closes the "connected" notice
	private static final int CONN_BAR_CLOSE = 0;

	// handler message that closes the "not found" notice
	private static final int NOT_FOUND_BAR_CLOSE = 1;

	private static final long BAR_CLOSE_DELAY = 5 * 1000;

	private Handler mHandler;

	private CustomViewGroup mTopBar;

	private ImageView mTitleImage;

	private TextView mTop_bar_text;

	private ImageButton mTopBar_imbClose;

	private Button mTopBar_Btn;

	private View mBtnRefreshWifi;

	private View mBtnSearchWLAN;

	private InactiveState mState;

	private String mSsid;

	/**
	 * The "connected" notice is showing or waiting for page 1; cleared when its delayed close fires.
	 */
	private boolean mConnShowing = false;

	/**
	 * False after disableConnShow: the next OPEN_EWALK_CONNECTED shows nothing and sets it back.
	 */
	private boolean mConnShowEnabled = true;

	/**
	 * True while the "not found" notice is up; connect notices then leave the bar alone.
	 */
	private boolean mCmccNotFound = false;

	/**
	 * Page 1 is the login page, page 0 the menu (bar closed). Starts at 1.
	 */
	private int page_index = 1;
	private Context context;

	public TopBar(CustomViewGroup view, Context context) {

		this.context = context;
		mTopBar = view;
		mBtnRefreshWifi = (View) view.findViewById(R.id.button_refresh);
		mBtnSearchWLAN = (View) view.findViewById(R.id.button_search);
		mTitleImage = (ImageView) view.findViewById(R.id.image_topbar);
		mTopBar_Btn = (Button) view.findViewById(R.id.button_topbar);
		mTop_bar_text = (TextView) view.findViewById(R.id.text_topbar);
		mTopBar_imbClose = (ImageButton) view.findViewById(R.id.ib_topbar_close);

		// Built on the UI thread, so the handler runs there.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// A close only acts while still logged out (the stater is STOP once logged in), so
				// it never closes what ConnTopBar shows.
				boolean inactive = InactiveStater.getInstance().getCurrentState() != InactiveState.STOP;
				if (msg.what == CONN_BAR_CLOSE) {
					mConnShowing = false;
					if (inactive && mState == InactiveState.OPEN_EWALK_CONNECTED && !mCmccNotFound) {
						mTopBar.close();
					}
				} else if (msg.what == NOT_FOUND_BAR_CLOSE && mCmccNotFound) {
					mCmccNotFound = false;
					if (inactive) {
						mTopBar.close();
					}
				}
			}
		};
	}

	/**
	 * Call on each InactiveStater change; ssid is the active AP's ("" when none).
	 */
	public void onStateChanged(InactiveState state, String ssid) {

		InactiveState lastState = mState;
		mState = state;
		mSsid = ssid;
		if (state == null) return;
		if (state != InactiveState.OPEN_EWALK_CONNECTED && state != InactiveState.WLAN_ENABLED) {
			mConnShowing = false;
		}

		switch (state) {
		case OPEN_EWALK_CONNECTED:
			if (!mConnShowEnabled) {
				// after a relogin or logout the login follows at once: no notice this time
				mConnShowEnabled = true;
			} else if (!mCmccNotFound) {
				mConnShowing = true;
				showConnected();
			}
			break;

		case CONNECTING:
			mConnShowEnabled = true;
			if (!mCmccNotFound) {
				showConnecting();
			}
			break;

		case WLAN_ENABLING:
			showOnPage(context.getString(R.string.wlan_opening), false);
			break;

		case NO_ACCESS_POINTS:
			showNoAccessPoints();
			break;

		case WLAN_DISABLED:
			showWithButton(R.string.wlan_disabled, R.string.enable_wlan);
			break;

		case CONNECTION_FAILED:
			if (!mCmccNotFound) {
				showOnPage(context.getString(R.string.network_busy, ssid == null ? "" : ssid), false);
			}
			break;

		case NON_EWALK_CONNECTED:
			if (!mCmccNotFound) {
				showOnPage(context.getString(R.string.conn_network_connected, getValidSsid(ssid)), true);
			}
			break;

		case SCANNING:
			showOnPage(context.getString(R.string.scanning_ewalk), false);
			break;

		case IDLE:
			if (!mCmccNotFound) {
				mTopBar.close();
			}
			break;

		case DISCONNECTED:
			if (!mCmccNotFound && (lastState == InactiveState.CONNECTING
					|| lastState == InactiveState.OPEN_EWALK_CONNECTED)) {
				mTopBar.close();
			}
			break;

		case WLAN_FAILED:
			showWithButton(R.string.wlan_failed, R.string.retry);
			break;

		case WLAN_UNKNOW:
			showOnPage(context.getString(R.string.wlan_error), false);
			break;

		case WLAN_ENABLED:
			mTitleImage.setEnabled(false);
			break;

		default:
		}
	}

	/**
	 * The preferred network was not found on the first scan: shows it with the search button and
	 * closes 5 s later. The connect notices stay off until then.
	 */
	public void onCmccNotFound(String priorName) {

		mCmccNotFound = true;
		resetBar();
		mBtnSearchWLAN.setBackgroundResource(R.drawable.search_btn1_selector);
		mBtnSearchWLAN.setVisibility(View.VISIBLE);
		mTop_bar_text.setText(context.getString(R.string.ewalk_not_found, priorName));
		if (page_index != 0) {
			mTopBar.open();
		}
		mHandler.removeMessages(NOT_FOUND_BAR_CLOSE);
		mHandler.sendEmptyMessageDelayed(NOT_FOUND_BAR_CLOSE, BAR_CLOSE_DELAY);
	}

	/**
	 * Suppresses the next "connected" notice (a relogin or a logout logs in right after).
	 */
	public void disableConnShow() {
		mConnShowEnabled = false;
	}

	/**
	 * Index 0 closes the bar, and index 1 reopens it for the last known state. Any other index is
	 * only recorded.
	 */
	public void onPageIdexChanged(int index) {

		page_index = index;
		if (index == 0) {
			mTopBar.close();
		} else if (index == 1) {
			if (mCmccNotFound) {
				mTopBar.open();
				return;
			}
			if (mState == null) return;
			switch (mState) {
			case OPEN_EWALK_CONNECTED:
				if (mConnShowing) {
					showConnected();
				}
				break;

			case CONNECTING:
				showConnecting();
				break;

			case WLAN_ENABLING:
			case NO_ACCESS_POINTS:
			case WLAN_DISABLED:
			case CONNECTION_FAILED:
			case NON_EWALK_CONNECTED:
			case SCANNING:
			case WLAN_FAILED:
			case WLAN_UNKNOW:
				mTopBar.open();
				break;

			default:
				break;
			}
		}
	}

	private void showConnected() {
		if (page_index == 1) {
			resetBar();
			mTitleImage.setEnabled(true);
			mTop_bar_text.setText(context.getString(R.string.ewalk_connect_successed, mSsid));
			mTopBar.open();
			// the notice closes itself 5 s after connecting
			if (!mHandler.hasMessages(CONN_BAR_CLOSE)) {
				mHandler.sendEmptyMessageDelayed(CONN_BAR_CLOSE, BAR_CLOSE_DELAY);
			}
		} else {
			mTopBar.close();
		}
	}

	private void showConnecting() {
		String text;
		if (TextUtils.isEmpty(mSsid)) {
			text = context.getString(R.string.connecting_non);
		} else if (isAutoLogin(mSsid)) {
			text = context.getString(R.string.connectting_ewalk_autologin, mSsid);
		} else {
			text = context.getString(R.string.connectting, mSsid);
		}
		showOnPage(text, true);
	}

	/**
	 * Whether the login follows the connection: CMCC-WEB or CMCC-EDU with its "auto login" set.
	 */
	private boolean isAutoLogin(String ssid) {
		AccessPoint.APnetType type = AccessPoint.APnetType.toEnum(ssid);
		if (type == AccessPoint.APnetType.CMCC) {
			return MultiAccountManager.getIsAutoLoginCmcc(context);
		} else if (type == AccessPoint.APnetType.CMCC_EDU) {
			return MultiAccountManager.getIsAutoLoginEdu(context);
		}
		return false;
	}

	private void showNoAccessPoints() {
		if (page_index != 0) {
			showText(context.getString(R.string.no_any_network));
			mBtnSearchWLAN.setBackgroundResource(R.drawable.search_btn_selector);
			mBtnRefreshWifi.setBackgroundResource(R.drawable.refresh_btn_selector);
			mBtnRefreshWifi.setVisibility(View.VISIBLE);
			mBtnSearchWLAN.setVisibility(View.VISIBLE);
			mTopBar.open();
		} else {
			mTopBar.close();
		}
	}

	/**
	 * A notice with the bar button (its listener comes from setBtnListener).
	 */
	private void showWithButton(int textId, int btnTextId) {
		if (page_index != 0) {
			showText(context.getString(textId));
			mTopBar_Btn.setText(btnTextId);
			mTopBar_Btn.setVisibility(View.VISIBLE);
			mTopBar.open();
		} else {
			mTopBar.close();
		}
	}

	/**
	 * A plain notice, opened on page 1 only or on any page but 0.
	 */
	private void showOnPage(CharSequence text, boolean loginPageOnly) {
		if (loginPageOnly ? page_index == 1 : page_index != 0) {
			showText(text);
			mTopBar.open();
		} else {
			mTopBar.close();
		}
	}

	private void showText(CharSequence text) {
		resetBar();
		mTop_bar_text.setText(text);
	}

	/**
	 * Hides the buttons and what ConnTopBar's guide bar may have left (close button, text
	 * listener, hidden icon).
	 */
	private void resetBar() {
		mTopBar_imbClose.setVisibility(View.GONE);
		mTop_bar_text.setOnClickListener(null);
		mTitleImage.setEnabled(false);
		mTitleImage.setVisibility(View.VISIBLE);
		mTopBar_Btn.setVisibility(View.GONE);
		mBtnRefreshWifi.setVisibility(View.GONE);
		mBtnSearchWLAN.setVisibility(View.GONE);
	}

	/**
	 * Null becomes "". Anything longer than 20 characters becomes its first 20 plus "...".
	 */
	private String getValidSsid(String ssid) {

		if (ssid == null) {
			ssid = "";
		} else if (ssid.length() > 20) {
			ssid = ssid.substring(0, 20) + "...";
		}
		return ssid;
	}

	public void setBtnListener(View.OnClickListener listner) {

		mTopBar_Btn.setOnClickListener(listner);
	}

	public void setRefreshBtnListener(View.OnClickListener listner) {

		mBtnRefreshWifi.setOnClickListener(listner);
	}

	public void setSearchBtnListener(View.OnClickListener listner) {

		mBtnSearchWLAN.setOnClickListener(listner);
	}

	public void setOnFirstlayoutFinishedListener(CustomViewFlipper.OnFirstLayoutFinishedListener listener) {

		mTopBar.setOnFirstlayoutFinishedListener(listener);
	}

}
