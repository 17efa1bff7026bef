package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

/**
 * Stand-in for the C2DM client library's C2DMBaseReceiver: the app's C2DM service, which turns
 * the intents C2DMBroadcastReceiver hands it into onRegistered, onError and onMessage calls.
 */
public abstract class C2DMBaseReceiver extends IntentService {

    static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    public C2DMBaseReceiver(String senderId) {
        super(senderId);
    }

    protected abstract void onMessage(Context context, Intent intent);

    public abstract void onError(Context context, String errorId);

    public void onRegistered(Context context, String registrationId) throws IOException {
    }

    public void onUnregistered(Context context) {
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (C2DMessaging.REGISTRATION.equals(intent.getAction())) {
            // Unlike the C2DM library, which also handles an unregistered extra and retries after
            // SERVICE_NOT_AVAILABLE, this stub reports an error once and never calls
            // onUnregistered.
            String error = intent.getStringExtra("error");
            if (error != null) {
                onError(context, error);
                return;
            }
            try {
                onRegistered(context, intent.getStringExtra("registration_id"));
            } catch (IOException e) {
                onError(context, "SERVICE_NOT_AVAILABLE");
            }
        } else if (RECEIVE.equals(intent.getAction())) {
            onMessage(context, intent);
        }
    }
}
