package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Stand-in for the old Facebook Android SDK's AsyncFacebookRunner: Facebook cannot be reached
 * here, so every request ends in the listener's onFacebookError.
 */
public class AsyncFacebookRunner {

    public AsyncFacebookRunner(Facebook facebook) {
    }

    public void request(String graphPath, RequestListener listener) {
        // Unlike the SDK's runner, which makes the request on a background thread, this stub calls
        // onFacebookError at once on the caller's thread, with null state.
        listener.onFacebookError(new FacebookError("Facebook cannot be reached: " + graphPath), null);
    }

    public void request(Bundle parameters, RequestListener listener) {
        listener.onFacebookError(new FacebookError("Facebook cannot be reached: " + parameters.getString("method")), null);
    }

    public static interface RequestListener {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }
}
