package com.facebook.android;

/**
 * Stand-in for the old Facebook Android SDK's DialogError: a Facebook dialog that could not be
 * shown.
 */
public class DialogError extends Throwable {

    public DialogError(String message) {
        super(message);
    }
}
