/*
 * Notification whose setLatestEventInfo builds a custom download view with the icon, a title from
 * a resource string with the progress text put in place of the word "progress", and a progress bar
 * out of 100.
 */
package com.zentezo.g3wlan.client.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

import com.zentezo.g3wlan.client.R;

public class NotificationUtil$ProgressNotification extends Notification
{
  @Override
  public void setLatestEventInfo(Context context, CharSequence notifyTitle, CharSequence notifyProgress, PendingIntent contentIntent) {
      RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.downloading);
      if (icon != 0) {
          remoteView.setImageViewResource(R.id.imgViewIcon, icon);
      }
      // the text carries the progress percentage
      if (notifyProgress != null) {
          remoteView.setTextViewText(R.id.textViewTitle,
                  context.getResources().getString(R.string.downloading_stausbar).replace("progress", notifyProgress));
          // notifyProgress must be plain integer text such as "45", which fills 45 of 100; other
          // text makes parseInt throw NumberFormatException.
          remoteView.setProgressBar(R.id.progressBar1, 100, Integer.parseInt(notifyProgress.toString()), false);

      }
      // Assigning contentView swaps the platform's standard layout for this custom view.
      contentView = remoteView;
      this.contentIntent = contentIntent;
  }
}
