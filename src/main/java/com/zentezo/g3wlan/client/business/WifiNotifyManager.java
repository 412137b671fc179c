/*
 * Shows the app's status-bar notifications for connection state, online time, traffic, timed
 * alerts and download progress, each drawn with a custom layout. State messages from
 * postNotification and the time and traffic lines share one ongoing notification with the id
 * R.string.iconized, so each post replaces the last. postAutoNotification and postDownloadProgress
 * share the id R.string.app_name, so a progress update and an auto notification replace each
 * other. The two cancel methods remove those two ids. Every notification opens ReminderActivity
 * through getPendingIntent.
 */
package com.zentezo.g3wlan.client.business;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.ui.MainActivity;
import com.zentezo.g3wlan.client.ui.ReminderActivity;
import com.zentezo.g3wlan.client.util.LogUtils;

import java.util.Date;

public class WifiNotifyManager {
	
	static final LogUtils logger = LogUtils.getLogger(WifiNotifyManager.class.getSimpleName());
	
	//流量转换为M的单位
	private static final float TRAFFIC_UNIT = 1024 * 1024f;
	
	/**
     * WLan disable
     */
    public final static int NOTIFY_FLAG_WIFI_DISABLE = 1;

    /**
     * Ewlan Undiscovered
     */
    public final static int NOTIFY_FLAG_CMCC_OUT_COVERED = 2;
    
    /**
     * Ewlan discovered
     */
    public final static int NOTIFY_FLAG_EWLAK_DISCOVERED = 3;

    /**
     * Non Ewlan connected
     */
    public final static int NOTIFY_FLAG_NON_CMCC_CONNECTED = 4;

    /**
     * On Ewlan disconnect
     */
    public final static int NOTIFY_FLAG_CMCC_CONN2DIS = 5;

    
    /**
     * On Ewlan login success
     */
    public final static int NOTIFY_FLAG_LOGINED = 6;

    /**
     * On Ewlan logout success
     */
    public final static int NOTIFY_FLAG_LOGOUTED = 7;

    /**
     * Ewlan logout failed
     */
    public final static int NOTIFY_LOGOUT_FAILED = 8;

    /**
     * Ewlan undiscovered
     */
    public final static int NOTIFY_FLAG_EWLAK_UNDISCOVERED = 9;
    
    /**
     * CMCC auto exit 
     */
    public final static int NOTIFY_FLAG_CMCC_AUTO_EXIT = 10;
    
    /**
     * Access point connected 
     */
    public final static int NOTIFY_FLAG_AP_CONNECTED = 11;
    
    /**
     * CMCC auto connect
     */
    public final static int NOTIFY_FLAG_CMCC_AUTO_CONNECTED = 12;

	private static void postNotificationTime(Context context, String info) {
		
		// Built with the no-argument constructor, so there is no ticker text and isShowTime stays
		// false; the two flags keep the notification ongoing and stop the user from clearing it.
		Notification n = new TimeNotification();
		n.icon = R.drawable.ic_statebar_loaded;
		n.flags |= Notification.FLAG_NO_CLEAR;
		n.flags |= Notification.FLAG_ONGOING_EVENT;
		n.setLatestEventInfo(context, 
				context.getText(R.string.app_name), info, 
				getPendingIntent(context));
		
		NotificationManager NM = (NotificationManager) 
				context.getSystemService(Context.NOTIFICATION_SERVICE);
		NM.notify(R.string.iconized, n);
	}
	
	public static void postNotificationApConn(Context context, String srcSsid, String dstSsid) {
		// Posts when at least one SSID is given; a null SSID is then formatted into the text as
		// "null". Uses the disable icon and scrolls the text as the ticker.
		if ((srcSsid != null) || (dstSsid != null)) {
			String str = context.getString(R.string.notification_ap_connected, srcSsid, dstSsid);
			postNotification(context, R.drawable.ic_statebar_disable, str, true);
		}
	}
	
	/**
	 * 展示正在登陆的时间统计
	 * @param context
	 * @param unit
	 * @param ssid
	 */
	public static void postNotificationTime(Context context,
			MainActivity.TimeUnit unit, String ssid) {
		// Example: hour 1 and minute 0 give "1" with the hour label only; hour 0 and minute 5 give
		// "5" with the minute label; hour 0 and minute 0 give the less-than-one text with the
		// minute label. The SSID follows in parentheses.
		StringBuilder sb = new StringBuilder();
		sb.append(context.getText(R.string.online_time_desp_statusbar));
		if (unit.hour > 0) {
			sb.append(unit.hour);
			sb.append(context.getText(R.string.label_time_hour));
		}
		if (unit.minute > 0) {
			sb.append(unit.minute);
			sb.append(context.getText(R.string.label_time_min));
		} else {
			if (unit.hour == 0) {
				sb.append(context.getString(R.string.label_less_than_one));
				sb.append(context.getText(R.string.label_time_min));
			}
		}
		sb.append("(").append(ssid).append(")");
		postNotificationTime(context, sb.toString());
	}
	
	public static void postNotificationTraffic(Context context, long traffic, String ssid) {
		StringBuilder sb = new StringBuilder();
		sb.append(context.getText(R.string.traffic_desp_statusbar));
		// TRAFFIC_UNIT is 1048576, so any smaller traffic value shows the less-than-one text
		// before "MB".
		if (traffic < TRAFFIC_UNIT) {
			sb.append(context.getText(R.string.label_less_than_one));
		} else {
			// Keeps two decimals: 1572864 / 1048576 = 1.5, times 100 rounds to 150, and 150 /
			// 100.0 prints "1.5", which gives "1.5MB".
			int b = Math.round(traffic/TRAFFIC_UNIT * 100);
			sb.append(String.valueOf(b/100.0f));
		}
		sb.append("MB");
		sb.append("(").append(ssid).append(")");
		
		postNotificationTime(context, sb.toString());
	}
	
	/**
    * 发出Notification的method
    */
   public static void postAutoNotification(Context context, String info, int drawable) {
   	TimeNotification notification;
   	// -1 means no icon was given and selects the normal status icon.
   	if (drawable != -1) {
		notification = new TimeNotification(drawable, info);
	} else {
		notification = new TimeNotification(R.drawable.ic_statebar_normal, info);
	}
       
       // Plain assignment replaces every flag, so unlike the other notifications this one is
       // removed when tapped and can be swiped away.
       notification.flags = Notification.FLAG_AUTO_CANCEL;
       // Must be set before setLatestEventInfo, because the TimeNotification override reads it
       // while building the layout to decide whether to show the time.
       notification.isShowTime = true;
       
       notification.setLatestEventInfo(context, 
       		context.getText(R.string.app_name), info, 
       		getPendingIntent(context));
       
       NotificationManager mNM = (NotificationManager) 
       		context.getSystemService(Context.NOTIFICATION_SERVICE);
       
       mNM.notify(R.string.app_name, notification);
   }
	
   public static void postAutoNotification(Context context, String info) {
   	postAutoNotification(context, info, -1);
   }
	   
    /**
     * 发出Notification的method
     */
    public static void postNotification(Context context, int notifyFlag, boolean isScroll) {
    	// Maps each flag to an icon and a string resource; NOTIFY_FLAG_AP_CONNECTED and any
    	// unknown value match no case and post nothing.
    	switch(notifyFlag) {
        case NOTIFY_FLAG_CMCC_OUT_COVERED: {
            postNotification(context, 
                    R.drawable.ic_statebar_disable, R.string.ewalk_undiscovered_notifi, isScroll);
            break;
        }
        case NOTIFY_FLAG_CMCC_CONN2DIS: {
            postNotification(context, 
                    R.drawable.ic_statebar_normal, R.string.ewalk_disconnected_notifi, isScroll);
            break;
        }
        case NOTIFY_FLAG_NON_CMCC_CONNECTED: {
            postNotification(context, 
                    R.drawable.ic_statebar_normal, R.string.ewalk_changed_notifi, isScroll);
            break;
        }
        case NOTIFY_FLAG_WIFI_DISABLE: {
            postNotification(context, 
                    R.drawable.ic_statebar_disable, R.string.wlan_disabled_notifi, isScroll);
            break;
        }
        case NOTIFY_FLAG_EWLAK_DISCOVERED: {
            postNotification(context, 
                    R.drawable.ic_statebar_normal, R.string.cmcc_found_notifi, isScroll);
            break;
        }
        case NOTIFY_FLAG_LOGINED: {
            postNotification(context, 
                    R.drawable.ic_statebar_loaded, R.string.login_success, isScroll);
            break;
        }
        case NOTIFY_FLAG_LOGOUTED: {
            postNotification(context, 
                    R.drawable.ic_statebar_normal, R.string.logout_succeed_notifi, isScroll);
            break;
        }
        case NOTIFY_LOGOUT_FAILED: {
            postNotification(context, 
                    R.drawable.ic_statebar_normal, R.string.logout_failed_notifi, isScroll);
            break;
        }
        case NOTIFY_FLAG_EWLAK_UNDISCOVERED: {
            postNotification(context, 
                    R.drawable.ic_statebar_disable, R.string.ewalk_undiscovered, isScroll);
            break;
        }
        case NOTIFY_FLAG_CMCC_AUTO_EXIT:
        	postNotification(context, 
                    R.drawable.ic_statebar_disable, R.string.cmcc_auto_disconnected_succeed, isScroll);
        	break;
        case NOTIFY_FLAG_CMCC_AUTO_CONNECTED:
        	postNotification(context,
        			R.drawable.ic_statebar_loaded, R.string.cmcc_auto_connected_notifi, isScroll);
        	break;
        }//end switch
    }

    public static void postNotification(Context context, int notify_flag) {
        // Defaults to scrolling the message as ticker text.
        postNotification(context, notify_flag, true);
    }
    
	private static void  postNotification(Context context, 
    		int iconId, int textId, boolean isScroll) {
    	String info = context.getString(textId);
    	postNotification(context, iconId, info, isScroll);
    }
	
	private static void postNotification(Context context, 
    		int iconId, String info, boolean isScroll) {
		Notification n;
		// When isScroll is false the ticker is null, so no ticker is shown; the content text still
		// receives info.
		if (isScroll) {
			n = new TimeNotification(iconId, info);
		} else {
			n = new TimeNotification(iconId, null);
		}
        
        // Assignment rather than |= drops any default flags; the ongoing and no-clear flags keep
        // the entry pinned until cancelNotification runs or the next post under the same id
        // replaces it.
        n.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        
        n.setLatestEventInfo(context, 
        		context.getText(R.string.app_name), info, 
        		getPendingIntent(context));
        
        NotificationManager NM = (NotificationManager) 
        		context.getSystemService(Context.NOTIFICATION_SERVICE);
        NM.notify(R.string.iconized, n);
    }
    
    public static PendingIntent getPendingIntent(Context context) {
    	return getPendingIntent(context, ReminderActivity.class);
    }
    
    /**
     * The launcher action and category address the activity as an entry point. FLAG_CANCEL_CURRENT
     * cancels an existing PendingIntent with the same request code 0 and a matching intent, so
     * every notification gets a newly created one.
     */
    private static PendingIntent getPendingIntent(Context context, Class<?> calssName) {
    	Intent intent = new Intent(context, calssName);
    	intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		return PendingIntent.getActivity(context, 0, 
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
    
    
    /**
     * 消除Notification的method
     * @param context
     */
    public static void cancelAutoNotification(Context context) {
        // Removes whatever sits under the app_name id, including a download progress notification.
        final NotificationManager mNM = (NotificationManager) 
        	context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.cancel(R.string.app_name);
    }

    /**
     * 消除Notification的method
     * @param context
     */
    public static void cancelNotification(Context context) {
        final NotificationManager mNM = (NotificationManager) 
        	context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.cancel(R.string.iconized);
    }
    
    /**
     * 更新升级的进度
     * @param context
     * @param value
     */
    public static void postDownloadProgress(Context context, String value) {
    	// The ticker is the empty string, and value goes in as the content text that
    	// ProgressNotification parses as a whole number.
    	ProgressNotification progressNoti = new ProgressNotification(
    			R.drawable.ic_statebar_normal, "");
    	progressNoti.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
    	progressNoti.setLatestEventInfo(context, 
        		context.getText(R.string.app_name), value, 
        		getPendingIntent(context));
		
		NotificationManager mNM = (NotificationManager) 
				context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNM.notify(R.string.app_name, progressNoti);
    }
    
    
    /**
     * Notification that replaces the standard content view with the R.layout.statusbar layout and
     * can show its post time.
     */
    public static class TimeNotification extends Notification {
    	
    	public boolean isShowTime = false;
    	
    	public TimeNotification() {
    		super();
    	}
    	
    	public TimeNotification(int icon, CharSequence tickerText) {
            super(icon, tickerText, System.currentTimeMillis());
        }
        
        public TimeNotification(int icon, CharSequence tickerText, long when) {
            super(icon, tickerText, when);
        }
    	
    	/**
    	 * Does not call the superclass method; it builds the RemoteViews itself and sets
    	 * contentView and contentIntent directly. It skips the icon when it is 0 and skips a null
    	 * title or text.
    	 */
    	@Override
        public void setLatestEventInfo(Context context,
                CharSequence contentTitle, CharSequence contentText,
                PendingIntent contentIntent) {
    		String packageName = context.getPackageName();
            RemoteViews contentView = new RemoteViews(packageName, 
            		R.layout.statusbar);
            if (this.icon != 0) {
	            contentView.setImageViewResource(R.id.imgViewIcon, this.icon);
	        }
	        if (contentTitle != null) {
	            contentView.setTextViewText(R.id.txtViewTitle, contentTitle);
	        }
	        if (contentText != null) {
	            contentView.setTextViewText(R.id.txtViewText, contentText);
	        }
	        // Shows the clock time for a notification posted today and the date otherwise, both in
	        // the formats from the device settings.
	        if (isShowTime) {
		        // set time here
		        Date date = new Date(this.when);
		        String str = null;
		        if (DateUtils.isToday(this.when)) {
		        	str = DateFormat.getTimeFormat(context).format(date);
		        } else {
		        	str = DateFormat.getDateFormat(context).format(date);
		        }
		        contentView.setTextViewText(R.id.txtViewTime, str);
	        }
            this.contentView = contentView;
            this.contentIntent = contentIntent;	
    	}
    }
    
    //ProgressNotification
    public static class ProgressNotification extends Notification {
    	
    	public ProgressNotification() {
    		super();
    	}
    	
    	public ProgressNotification(int icon, CharSequence tickerText) {
    		super(icon, tickerText, System.currentTimeMillis());
    	}
    	
    	public ProgressNotification(int icon, CharSequence tickerText, long when) {
    		super(icon, tickerText, when);
    	}
    	
    	/**
    	 * Builds the R.layout.downloading view and ignores contentTitle. contentText must be an
    	 * integer string: "42" sets the bar to 42 of 100 and replaces the literal word "progress"
    	 * in the downloading_stausbar text with "42". A non-numeric text makes Integer.parseInt
    	 * throw NumberFormatException.
    	 */
    	@Override
        public void setLatestEventInfo(Context context,
                CharSequence contentTitle, CharSequence contentText,
                PendingIntent contentIntent) {
    		String packageName = context.getPackageName();
    		RemoteViews contentView = new RemoteViews(packageName, 
            		R.layout.downloading);
    		if (this.icon != 0) {
	            contentView.setImageViewResource(R.id.imgViewIcon, this.icon);
	        }
	        if (contentText != null) {
	        	int max = 100;
	        	int currentProgress = Integer.parseInt(contentText.toString());
	        	String info = context.getResources().getString(
	        			R.string.downloading_stausbar).replace("progress", contentText);
	            contentView.setTextViewText(R.id.textViewTitle, info);
	            contentView.setProgressBar(R.id.progressBar1, max, currentProgress, false);
	        }
	        this.contentView = contentView;
	        this.contentIntent = contentIntent;	
    	}
    }
}
