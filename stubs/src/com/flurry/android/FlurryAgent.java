package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics library's FlurryAgent: the calls the app makes, recording
 * nothing and sending nothing.
 */
public final class FlurryAgent {

    public static void setUseHttps(boolean useHttps) {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void onEvent(String eventId) {
    }

    public static void onEvent(String eventId, Map<String, String> parameters) {
    }

    public static void logEvent(String eventId) {
    }

    public static void onError(String errorId, String message, String errorClass) {
    }
}
