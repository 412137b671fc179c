/*
 * Builds a form for one Wi-Fi network in code and turns what the user entered into a
 * WifiConfiguration. onCreate chooses the fields from two facts: whether an AccessPoint was given
 * (a typed network gets an SSID box and a security spinner), and whether it is saved and not being
 * edited (then it gets no credential fields at all). showSecurityFields and validate keep the
 * password row, the identity row and the positive button in step with the chosen security. After a
 * button press the listener calls getConfig for the platform and getHotsPot for a record of what
 * was typed.
 */
package com.zentezo.g3wlan.client.ui.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.beans.Hotspot;
import com.zentezo.g3wlan.client.util.WiFiConfigUtils;
import com.zentezo.g3wlan.client.wifimanager.AccessPoint;

/**
 * Connects, saves or forgets one Wi-Fi network (null AccessPoint: a network typed in by the
 * user). POSITIVE connects (saves when edit), NEUTRAL forgets a saved network, NEGATIVE cancels;
 * the listener reads getConfig(). The fields are built in code.
 */
public class WifiConfigDialog extends AlertDialog implements TextWatcher {

	private static final String KEYSTORE_SPACE = "keystore://";

	// indexed by AccessPoint.SECURITY_NONE .. SECURITY_EAP
	private static final String[] SECURITY_NAMES = { AccessPoint.OPEN, AccessPoint.WEP,
			AccessPoint.PSK, AccessPoint.EAP };

	private static final String TEXT_CONNECT = "连接";
	private static final String TEXT_SAVE = "保存";
	private static final String TEXT_FORGET = "忘记";
	private static final String TEXT_SSID = "网络名称";
	private static final String TEXT_SECURITY = "安全性";
	private static final String TEXT_IDENTITY = "账号";
	private static final String TEXT_PASSWORD = "密码";
	private static final String TEXT_ALLOW_PWD = "分享密码";

	private final DialogInterface.OnClickListener mListener;

	private final AccessPoint mAccessPoint;

	/** Edit a saved network: POSITIVE saves it (getConfig keeps its networkId). */
	public boolean edit;

	private EditText mSsidView;

	private Spinner mSecuritySpinner;

	private LinearLayout mIdentityLayout;

	private EditText mIdentityView;

	private LinearLayout mPasswordLayout;

	private EditText mPasswordView;

	private CheckBox mAllowPwdView;

	public WifiConfigDialog(Context context, DialogInterface.OnClickListener listener,
			AccessPoint accessPoint, boolean edit) {
		super(context);
		mListener = listener;
		mAccessPoint = accessPoint;
		this.edit = edit;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Context context = getContext();
		// A networkId of -1 marks a network the platform has not stored.
		boolean saved = mAccessPoint != null && mAccessPoint.networkId != -1;
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		// 16 dp in pixels: at density 2.0 this gives 32 px on the sides and 16 px at top and
		// bottom.
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		content.setPadding(pad, pad / 2, pad, pad / 2);

		if (mAccessPoint == null) {
			setTitle(TEXT_SSID);
			mSsidView = new EditText(context);
			mSsidView.setSingleLine(true);
			mSsidView.addTextChangedListener(this);
			content.addView(labeled(TEXT_SSID, mSsidView));

			mSecuritySpinner = new Spinner(context);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
					android.R.layout.simple_spinner_item, SECURITY_NAMES);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSecuritySpinner.setAdapter(adapter);
			// The spinner position doubles as the security constant, because SECURITY_NAMES lists
			// the names in constant order; each change reshows the fields and revalidates.
			mSecuritySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					showSecurityFields();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			content.addView(labeled(TEXT_SECURITY, mSecuritySpinner));
		} else {
			setTitle(mAccessPoint.ssid);
			// A known network's security is shown read-only, and getSecurity takes it from the
			// AccessPoint.
			TextView security = new TextView(context);
			security.setText(mAccessPoint.getSecutityStr());
			content.addView(labeled(TEXT_SECURITY, security));
		}

		// a saved network is connected by its id: it needs no fields unless edited
		if (!saved || edit) {
			mIdentityView = new EditText(context);
			mIdentityView.setSingleLine(true);
			mIdentityLayout = labeled(TEXT_IDENTITY, mIdentityView);
			content.addView(mIdentityLayout);

			mPasswordView = new EditText(context);
			mPasswordView.setSingleLine(true);
			mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			mPasswordView.addTextChangedListener(this);
			mPasswordLayout = labeled(TEXT_PASSWORD, mPasswordView);
			// the password goes with the collected hotspot only when the user allows it
			mAllowPwdView = new CheckBox(context);
			mAllowPwdView.setText(TEXT_ALLOW_PWD);
			mPasswordLayout.addView(mAllowPwdView);
			content.addView(mPasswordLayout);
			showSecurityFields();
		}

		ScrollView scroll = new ScrollView(context);
		scroll.addView(content);
		setView(scroll);

		// The buttons and view are set before super.onCreate, which builds the dialog from them;
		// all three buttons report to one listener, which tells them apart by its which argument.
		setButton(BUTTON_POSITIVE, edit ? TEXT_SAVE : TEXT_CONNECT, mListener);
		if (saved) {
			setButton(BUTTON_NEUTRAL, TEXT_FORGET, mListener);
		}
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), mListener);

		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, once getButton can find the positive button; validate calls
		// made earlier in onCreate return without effect.
		validate();
	}

	/**
	 * Stacks a caption above its field in a vertical layout; the share check box is later appended
	 * to the password row.
	 */
	private LinearLayout labeled(String label, View field) {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView labelView = new TextView(getContext());
		labelView.setText(label);
		layout.addView(labelView);
		layout.addView(field);
		return layout;
	}

	private void showSecurityFields() {
		// A saved network opened without edit has no credential rows to show or hide.
		if (mPasswordLayout == null) {
			return;
		}
		int security = getSecurity();
		mPasswordLayout.setVisibility(security == AccessPoint.SECURITY_NONE ? View.GONE : View.VISIBLE);
		mIdentityLayout.setVisibility(security == AccessPoint.SECURITY_EAP ? View.VISIBLE : View.GONE);
		validate();
	}

	/**
	 * POSITIVE is enabled once a new network has its name and a usable key (WEP any, WPA at least
	 * 8 characters). An edited network keeps its key when the field stays empty.
	 */
	private void validate() {
		View positive = getButton(BUTTON_POSITIVE);
		// Without a password field the network is a saved one connected by id, so the button is
		// left enabled.
		if (positive == null || mPasswordView == null) {
			return;
		}
		boolean enabled = mSsidView == null || mSsidView.length() > 0;
		int length = mPasswordView.length();
		boolean keep = edit && length == 0;
		int security = getSecurity();
		// For example, PSK with 7 characters disables the button and 8 enables it; in edit mode an
		// empty field is allowed because the stored key is kept. Open and EAP networks only need a
		// name.
		if (security == AccessPoint.SECURITY_WEP && length == 0 && !keep) {
			enabled = false;
		} else if (security == AccessPoint.SECURITY_PSK && length < 8 && !keep) {
			enabled = false;
		}
		positive.setEnabled(enabled);
	}

	private int getSecurity() {
		if (mAccessPoint != null) {
			return mAccessPoint.security;
		}
		// A typed network counts as open until onCreate has built the spinner.
		return mSecuritySpinner == null ? AccessPoint.SECURITY_NONE
				: mSecuritySpinner.getSelectedItemPosition();
	}

	private String getSsid() {
		// For a typed network onCreate must have run, since mSsidView is created there.
		return mAccessPoint != null ? mAccessPoint.ssid : mSsidView.getText().toString();
	}

	private String getPassword() {
		return mPasswordView == null ? "" : mPasswordView.getText().toString();
	}

	/**
	 * @return null to connect the saved network by its id; else the configuration to add
	 *         (networkId -1) or to update (the saved networkId)
	 */
	public WifiConfiguration getConfig() {
		// This is the same test as saved in onCreate: a stored network opened without edit is
		// connected by its id only.
		if (mAccessPoint != null && mAccessPoint.networkId != -1 && !edit) {
			return null;
		}
		int security = getSecurity();
		String password = getPassword();
		WifiConfiguration config = WiFiConfigUtils.createOpenConfig(getSsid());
		if (mAccessPoint == null) {
			// A typed network may not broadcast its name, so it is marked hidden and probed for by
			// name.
			config.hiddenSSID = true;
		} else {
			// For an unsaved access point this is -1, so the caller adds the network instead of
			// updating it.
			config.networkId = mAccessPoint.networkId;
		}

		switch (security) {
		case AccessPoint.SECURITY_WEP:
			config.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(AuthAlgorithm.SHARED);
			if (password.length() != 0) {
				// For example, 10 hex digits stay as typed, while "abc12" has five characters and
				// gets quoted.
				int length = password.length();
				// 10, 26 or 58 hex digits are a raw key, anything else an ASCII key
				config.wepKeys[0] = (length == 10 || length == 26 || length == 58)
						&& password.matches("[0-9A-Fa-f]*") ? password
						: AccessPoint.convertToQuotedString(password);
			}
			config.wepTxKeyIndex = 0;
			break;

		case AccessPoint.SECURITY_PSK:
			config.allowedKeyManagement.clear();
			config.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
			if (password.length() != 0) {
				// Exactly 64 hex digits are taken as a raw key; any other passphrase, such as an
				// 8-character word, is quoted.
				config.preSharedKey = password.matches("[0-9A-Fa-f]{64}") ? password
						: AccessPoint.convertToQuotedString(password);
			}
			break;

		case AccessPoint.SECURITY_EAP:
			config.allowedKeyManagement.clear();
			config.allowedKeyManagement.set(KeyMgmt.WPA_EAP);
			config.allowedKeyManagement.set(KeyMgmt.IEEE8021X);
			WiFiConfigUtils.setEnterpriseFieldVaule(config, WiFiConfigUtils.FIELD_NAME_EAP, "PEAP");
			// mIdentityView exists here, because getConfig already returned early for the one case
			// that builds no fields.
			WiFiConfigUtils.setEnterpriseFieldVaule(config, WiFiConfigUtils.FIELD_NAME_IDENTITY,
					mIdentityView.getText().toString());
			if (password.length() != 0) {
				WiFiConfigUtils.setEnterpriseFieldVaule(config, WiFiConfigUtils.FIELD_NAME_PASSWORD,
						password);
			}
			break;

		default:
			break;
		}
		return config;
	}

	/**
	 * The network as typed, for HotspotCollector to match with the one that connects.
	 */
	public Hotspot getHotsPot() {
		Hotspot hotspot = new Hotspot();
		hotspot.setSsid(getSsid());
		// Indexes by the security constant, so the security must be one of the four listed values.
		hotspot.setSecurity(SECURITY_NAMES[getSecurity()]);
		// The password is copied in every case; the allow flag tells whether it may go with the
		// collected hotspot.
		hotspot.setPassword(getPassword());
		hotspot.setAllowPwd(mAllowPwdView != null && mAllowPwdView.isChecked());
		// A BSSID is set only for a known access point whose getInfo is not null; a typed network
		// leaves it unset.
		if (mAccessPoint != null && mAccessPoint.getInfo() != null) {
			hotspot.setBssid(mAccessPoint.getInfo().getBSSID());
		}
		return hotspot;
	}

	/**
	 * True when the EAP configuration takes a certificate or key from the credential store.
	 */
	public static boolean requireKeyStore(WifiConfiguration config) {
		// A null or non-EAP configuration never uses the credential store.
		if (config == null || AccessPoint.getSecurity(config) != AccessPoint.SECURITY_EAP) {
			return false;
		}
		String[] values = {
				WiFiConfigUtils.getEnterpriseFieldVaule(config, WiFiConfigUtils.FIELD_NAME_CA_CERT),
				WiFiConfigUtils.getEnterpriseFieldVaule(config, WiFiConfigUtils.FIELD_NAME_CLIENT_CERT),
				WiFiConfigUtils.getEnterpriseFieldVaule(config, WiFiConfigUtils.FIELD_NAME_PRIVATE_KEY) };
		for (String value : values) {
			if (value != null && value.startsWith(KEYSTORE_SPACE)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The SSID and password boxes share this watcher, so each edit rechecks the positive
		// button.
		validate();
	}
}
