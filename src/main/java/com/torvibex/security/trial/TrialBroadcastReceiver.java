/*
 * Handles a broadcast by writing zero as the device-minus-server clock offset ("timeShift") in the
 * "trial_shared" preferences, so the next load of cached trial data in TrialManager reads an
 * offset of zero.
 */
package com.torvibex.security.trial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class TrialBroadcastReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    SharedPreferences prefs = context.getSharedPreferences("trial_shared", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putLong("timeShift", 0L);
    editor.commit();
    Log.d("shdd1", "Время сменили !!!!!!!!!!!!!!!!!!!!!!!!!!");
  }
}
