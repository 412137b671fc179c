/*
 * Posts and cancels the app's status-bar notifications, each built as a TimeNotification with a
 * custom layout and a PendingIntent that opens ReminderActivity as a launcher entry. Two
 * notification ids are in use: R.string.iconized holds the ongoing status, traffic and online-time
 * notice, each new post replacing the last, and R.string.app_name holds the dismissible message
 * notice. cancelNotification and cancelIconizedNotification each clear only their own id.
 */
package com.zentezo.g3wlan.client.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.ui.OnlineTimeInfo;
import com.zentezo.g3wlan.client.ui.ReminderActivity;
import com.zentezo.g3wlan.client.util.Logger;

public class NotificationUtil {
	static final Logger logger = Logger.getLogger(NotificationUtil.class.getSimpleName());

	public static PendingIntent createLauncherIntent(Context context) {
		Intent newNotifyIntent = new Intent(context, ReminderActivity.class);
		newNotifyIntent.setAction("android.intent.action.MAIN");
		newNotifyIntent.addCategory("android.intent.category.LAUNCHER");
		// Request code 0 is the same on every call and 268435456 is
		// PendingIntent.FLAG_CANCEL_CURRENT, so each call cancels the earlier PendingIntent and
		// creates a new one.
		return PendingIntent.getActivity(context, 0, newNotifyIntent, 268435456);
	}

	public static void showStatus(Context context, int type) {
		// Defaults to also putting the message in the ticker text.
		showStatusTimed(context, type, true);
	}

	private static void showResourceNotification(Context context, int iconResourceId, int textResourceId,
			boolean showTime) {
		String msg = context.getString(textResourceId);
		Notification notify = null;
		// showTime only decides whether msg becomes the ticker text; the notification's own
		// showTime field stays false, so no timestamp appears in the view here.
		if (showTime)
			notify = new NotificationUtil$TimeNotification(iconResourceId, msg);
		else {
			notify = new NotificationUtil$TimeNotification(iconResourceId, null);
		}
		// 34 is FLAG_ONGOING_EVENT plus FLAG_NO_CLEAR, so the user cannot clear it; only
		// cancelIconizedNotification or a later post under the same id removes it.
		notify.flags = 34;
		notify.setLatestEventInfo(context, context.getText(R.string.app_name), msg, createLauncherIntent(context));
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(R.string.iconized, notify);
	}

	public static void showStatusTimed(Context context, int type, boolean showTime) {
		// Each type maps to an icon and message; 11 and any type not listed post nothing.
		switch (type) {
			case 1:
				showResourceNotification(context, R.drawable.ic_statebar_disable, R.string.wlan_disabled_notifi,
						showTime);
				break;
			case 2:
				showResourceNotification(context, R.drawable.ic_statebar_disable, R.string.ewalk_undiscovered_notifi,
						showTime);
				break;
			case 3:
				showResourceNotification(context, R.drawable.ic_statebar_normal, R.string.cmcc_found_notifi, showTime);
				break;
			case 6:
				showResourceNotification(context, R.drawable.ic_statebar_loaded, R.string.login_success, showTime);
				break;
			case 7:
				showResourceNotification(context, R.drawable.ic_statebar_normal, R.string.logout_succeed_notifi,
						showTime);
				break;
			case 8:
				showResourceNotification(context, R.drawable.ic_statebar_normal, R.string.logout_failed_notifi,
						showTime);
				break;
			case 12:
				showResourceNotification(context, R.drawable.ic_statebar_loaded, R.string.cmcc_auto_connected_notifi,
						showTime);
				break;
			case 4:
				showResourceNotification(context, R.drawable.ic_statebar_normal, R.string.ewalk_changed_notifi,
						showTime);
				break;
			case 5:
				showResourceNotification(context, R.drawable.ic_statebar_normal, R.string.ewalk_disconnected_notifi,
						showTime);
				break;
			case 9:
				showResourceNotification(context, R.drawable.ic_statebar_disable, R.string.ewalk_undiscovered,
						showTime);
				break;
			case 10:
				showResourceNotification(context, R.drawable.ic_statebar_disable, R.string.cmcc_auto_disconnected_succeed,
						showTime);
				break;
			case 11:
		}
	}

	public static void showTrafficNotification(Context context, long value, String remainderT) {
		// Treats value as bytes: dividing by 1048576 gives megabytes rounded to two decimals, e.g.
		// 3,000,000 gives 2.861, times 100 rounds to 286, shown as 2.86MB; below 1048576 the
		// less-than-one label replaces the number.
		float f = 1048576.0F;
		StringBuilder sbText = new StringBuilder();
		sbText.append(context.getText(R.string.traffic_desp_statusbar));
		if (value < f)
			sbText.append(context.getText(R.string.label_less_than_one));
		else {
			sbText.append(String.valueOf(Math.round(100.0F * (value / f)) / 100.0F));
		}
		sbText.append("MB");

		sbText.append("(").append(remainderT).append(")");
		showLoadedNotification(context, sbText.toString());
	}

	public static void showOnlineTimeNotification(Context context, OnlineTimeInfo onlineTime, String remainderT) {
		StringBuilder sbText = new StringBuilder();
		sbText.append(context.getText(R.string.online_time_desp_statusbar));
		// Hours show only when above zero, and minutes likewise; with both zero the text reads as
		// less than one minute. E.g. 2h 0m shows only the hours.
		if (onlineTime.hours > 0) {
			sbText.append(onlineTime.hours);
			sbText.append(context.getText(R.string.label_time_hour));
		}
		if (onlineTime.minutes > 0) {
			sbText.append(onlineTime.minutes);
			sbText.append(context.getText(R.string.label_time_min));
		} else if (onlineTime.hours == 0) {
			sbText.append(context.getString(R.string.label_less_than_one));
			sbText.append(context.getText(R.string.label_time_min));
		}

		sbText.append("(").append(remainderT).append(")");
		showLoadedNotification(context, sbText.toString());
	}

	public static void showNotification(Context context, String msg) {
		showNotificationWithIcon(context, msg, -1);
	}

	public static void showNotificationWithIcon(Context context, String msg, int icon) {
		// Icon -1 selects the normal icon, as showNotification passes.
		NotificationUtil$TimeNotification notify = null;
		if (icon != -1)
			notify = new NotificationUtil$TimeNotification(icon, msg);
		else {
			notify = new NotificationUtil$TimeNotification(R.drawable.ic_statebar_normal, msg);
		}
		// 16 is FLAG_AUTO_CANCEL, so tapping dismisses this notice, unlike the ongoing ones under
		// iconized.
		notify.flags = 16;
		// Set before setLatestEventInfo, which reads it to add the time or date.
		notify.showTime = true;
		notify.setLatestEventInfo(context, context.getText(R.string.app_name), msg, createLauncherIntent(context));
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(R.string.app_name, notify);
	}

	public static void cancelNotification(Context context) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears only the app_name id; the ongoing iconized notice stays.
		mNotificationManager.cancel(R.string.app_name);
	}

	private static void showLoadedNotification(Context context, String notainfo) {
		Notification notify = new NotificationUtil$TimeNotification();
		notify.icon = R.drawable.ic_statebar_loaded;
		// OR-ing keeps any flags already set while making the notice ongoing and not clearable, as
		// in showResourceNotification.
		notify.flags |= 34;
		notify.setLatestEventInfo(context, context.getText(R.string.app_name), notainfo,
				createLauncherIntent(context));
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(R.string.iconized, notify);
	}

	public static void cancelIconizedNotification(Context context) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(R.string.iconized);
	}
}
