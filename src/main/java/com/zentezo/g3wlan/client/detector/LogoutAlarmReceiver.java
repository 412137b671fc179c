/*
 * A broadcast receiver that takes no action on any intent it receives.
 */
package com.zentezo.g3wlan.client.detector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LogoutAlarmReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
  }
}
