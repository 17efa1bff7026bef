package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Stand-in for the C2DM client library's C2DMessaging. The push service is not rebuilt: register
 * makes a registration id on the device, stores it, and delivers it to the app as the service
 * would, a REGISTRATION intent through C2DMBroadcastReceiver to the app's C2DM service.
 */
public class C2DMessaging {

    static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String PREFERENCES = "com.google.android.c2dm";
    private static final String REGISTRATION_ID = "registration_id";

    public static void register(Context context, String senderId) {
        String id = UUID.randomUUID().toString();
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(REGISTRATION_ID, id).commit();
        Intent intent = new Intent(REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        intent.putExtra(REGISTRATION_ID, id);
        new C2DMBroadcastReceiver().onReceive(context, intent);
    }

    /** The stored registration id, or "" before the first registration. */
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(REGISTRATION_ID, "");
    }
}
