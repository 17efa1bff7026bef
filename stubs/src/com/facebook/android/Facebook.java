package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the old Facebook Android SDK's Facebook class, a sign-in service that is not
 * rebuilt: no Facebook account can be reached here, so no session is ever valid and sign-in and
 * dialogs report failure through the listener the caller passes.
 */
public class Facebook {

    private static final String UNREACHABLE = "Facebook cannot be reached";

    private String accessToken;
    private long accessExpires;

    public Facebook(String appId) {
    }

    public void authorize(Activity activity, DialogListener listener) {
        listener.onError(new DialogError(UNREACHABLE));
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        listener.onError(new DialogError(UNREACHABLE));
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        listener.onFacebookError(new FacebookError(UNREACHABLE));
    }

    public boolean extendAccessTokenIfNeeded(Context context, ServiceListener listener) {
        return false;
    }

    public boolean isSessionValid() {
        return false;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessExpires(long expires) {
        accessExpires = expires;
    }

    public static interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public static interface ServiceListener {
    }
}
