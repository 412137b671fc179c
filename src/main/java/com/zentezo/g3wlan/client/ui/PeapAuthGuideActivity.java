/*
 * Guide screen that controls entry to PeapAuthActivity and links to the package-traffic screen.
 * Its button shows an alert instead while airplane mode is on, Wi-Fi is off or a connected
 * APnetType.CMCC_AUTO access point is active; otherwise it starts PeapAuthActivity for a result.
 * When that child reports RESULT_CODE_CONFIG_OK, this screen returns the same code and closes.
 */
package com.zentezo.g3wlan.client.ui;

import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.util.PhoneStateUtils;
import com.zentezo.g3wlan.client.wifimanager.AccessPoint;

public class PeapAuthGuideActivity extends AbstractActivity {

    /**
     * Same keys and values as the matching constants in PeapAuthActivity.
     */
    public static final String EXTRA_PSW = "password";
    public static final String EXTRA_ACCOUNT = "peap_account";

    public static final String EXTRA_PEAP_ID = "extar_peap_new_id";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createUI();
    }

    private void createUI() {
        setContentView(R.layout.peap_auth_guide);
        View btnPeapAuth = findViewById(R.id.btnPeapAuth);
        btnPeapAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AccessPoint activeAp = mNetWorkManager.getActiveAp();

                String msg = getString(R.string.label_peap_config_portal);

                if (PhoneStateUtils.checkAirplaneMode(mAppContext)) {
                    mDialogManager.showSingleAlertDialog(R.string.label_peap_config_portal,
                            getString(R.string.msg_airplane_mode_on, msg));
                }
                else if (!mWifiManager.isWifiEnabled()) {
                    mDialogManager.showSingleAlertDialog(R.string.label_peap_config_portal,
                            getString(R.string.msg_wifi_mode_off, msg));
                }
                else if (activeAp != null
                        && activeAp.getState() == NetworkInfo.DetailedState.CONNECTED
                        && activeAp.netType == AccessPoint.APnetType.CMCC_AUTO) {
                    mDialogManager.showSingleAlertDialog(R.string.label_peap_config_portal,
                            getString(R.string.promt_disconnec_cmcc_auto_before_config));
                }
                else {
                    Intent intent = new Intent(PeapAuthGuideActivity.this, PeapAuthActivity.class);
                    // SINGLE_TOP reuses an instance already at the top of the task instead of
                    // stacking another.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResult(intent, REQUEST_CODE);
                }
            }
        });
        TextView txtView = (TextView) findViewById(R.id.txtViewbottom);
        // The string resource holds HTML markup, which Html.fromHtml turns into styled text.
        txtView.setText(Html.fromHtml(getString(R.string.label_peap_auth_guide5)));

        TextView txtView1 = (TextView) findViewById(R.id.txtViewGuide2);
        final CharSequence text = txtView1.getText();

        SpannableString sp = new SpannableString(text);

        // Characters at indexes 2 to 7 of the layout text become a link, since the end index 8 is
        // exclusive; the text must be at least 8 characters long or setSpan throws. A tap opens
        // PkgSmsActivity with the package-traffic action and clears any activities above an
        // existing instance.
        sp.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(PeapAuthGuideActivity.this, PkgSmsActivity.class);
                intent.setAction("action.package.traffic");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        }, 2, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtView1.setText(sp);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        txtView1.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the result code is checked, not the request code, and the child's profile-id extra
        // is not passed on.
        if (resultCode == PeapAuthActivity.RESULT_CODE_CONFIG_OK) {
            setResult(PeapAuthActivity.RESULT_CODE_CONFIG_OK);
            finish();
        }
    }
}
