package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the C2DM client library's broadcast receiver (the manifest names it): hands each
 * push intent to the app's C2DM service, the app package's C2DMReceiver.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context, context.getPackageName() + ".C2DMReceiver");
        context.startService(service);
    }
}
