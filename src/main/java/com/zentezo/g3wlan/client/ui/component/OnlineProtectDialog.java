/*
 * Shows a failure notice with a single OK button, but only when OnlineProtector.isDialogBeShowed
 * is false. It sets that flag before showing, so later calls are skipped while the flag stays set,
 * and it returns true only when it actually showed the dialog.
 */
package com.zentezo.g3wlan.client.ui.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.onlineprotect.OnlineProtector;

public class OnlineProtectDialog {

    public static boolean showOnlineProtecFailedDialog(
            Context context,
            DialogInterface.OnClickListener btnClickListener,
            DialogInterface.OnCancelListener cancelListener) {
        boolean ret = false;
        if (!OnlineProtector.isDialogBeShowed) {
            AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setTitle(R.string.app_name);
            dialog.setMessage(context.getString(R.string.online_protect_failed));
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(cancelListener);
            // The caller's listener handles the neutral OK button, and cancelListener handles
            // Back, since touching outside does not cancel.
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.ok), btnClickListener);
            OnlineProtector.setDialogShowed();
            dialog.show();
            ret = true;
        }
        
        return ret;
    }

}
