/*
 * Handles an alarm broadcast by taking a partial wake lock that releases itself after 45 seconds,
 * then starting PingMeService so the CPU stays awake while the service starts.
 */
package com.valdedex.pingme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,	   "com.valdedex.pingme.lock");
	    wl.acquire(45 * 1000);

		context.startService(new Intent(context, PingMeService.class));

	}

}
