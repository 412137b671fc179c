/*
 * Builds, but does not show, a content-sized popup from the onlineprotect_popup layout. The popup
 * closes when its content is tapped, and because it is outside-touchable, a touch outside can
 * close it too. For a null context it returns null, and the caller positions and shows the result.
 */
package com.zentezo.g3wlan.client.ui.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.zentezo.g3wlan.client.R;

public class OnlineProtectPopups {
    
    public static PopupWindow make(Context context) {

        PopupWindow ret = null;
        
        if (context != null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated with no parent, because the PopupWindow becomes the container and sets the
            // size.
            View contentView = (View) inflater.inflate(
                    R.layout.onlineprotect_popup, null);

            ret = new PopupWindow(contentView,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            Drawable background = context.getResources().getDrawable(
                    R.drawable.bg_online_protect_popup);
            ret.setBackgroundDrawable(background);

            // A final copy, so the anonymous click listener can capture the popup it closes.
            final PopupWindow w = ret;
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses only while the popup is showing, so a repeated tap does nothing.
                    if(w != null && w.isShowing()) {
                        w.dismiss();
                    }
                }
            });
            
            ret.setOutsideTouchable(true);
        }
        
        return ret;
    }
}
