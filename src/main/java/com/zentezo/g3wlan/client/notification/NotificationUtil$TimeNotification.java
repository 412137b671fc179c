/*
 * Notification that renders a custom status-bar layout with icon, title, text and, when showTime
 * is set, a timestamp. The two-argument constructor stamps when with the current time, which the
 * timestamp is built from.
 */
package com.zentezo.g3wlan.client.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import com.zentezo.g3wlan.client.R;

import java.util.Date;

public class NotificationUtil$TimeNotification extends Notification {
	/**
	 * Read inside setLatestEventInfo, so it must be set before that call to have any effect.
	 */
	public boolean showTime = false;

	/**
	 * Leaves icon at 0, so callers assign it before setLatestEventInfo; while it is 0 the icon
	 * view is not set.
	 */
	public NotificationUtil$TimeNotification() {
	}

	public NotificationUtil$TimeNotification(int iconId, CharSequence statusBarText) {
		super(iconId, statusBarText, System.currentTimeMillis());
	}

	@Override
	public void setLatestEventInfo(Context context, CharSequence notifyId, CharSequence dateTime,
			PendingIntent contentIntent) {
		RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.statusbar);
		if (icon != 0) {
			remoteView.setImageViewResource(R.id.imgViewIcon, icon);
		}
		if (notifyId != null) {
			remoteView.setTextViewText(R.id.txtViewTitle, notifyId);
		}
		if (dateTime != null) {
			remoteView.setTextViewText(R.id.txtViewText, dateTime);
		}
		// today's notifications show the time, older ones the date
		if (showTime) {
			// DateUtils.isToday picks the format: a post from today shows the time in the user's
			// time format, an older one the date in the user's date format.
			Date date = new Date(when);
			boolean bToday = DateUtils.isToday(when);
			String dateText;
			String timeText;
			if (bToday) {
				timeText = DateFormat.getTimeFormat(context).format(date);
				remoteView.setTextViewText(R.id.txtViewTime, timeText);

			} else {
				dateText = DateFormat.getDateFormat(context).format(date);
				remoteView.setTextViewText(R.id.txtViewTime, dateText);
			}
		}

		contentView = remoteView;
		this.contentIntent = contentIntent;
	}
}
