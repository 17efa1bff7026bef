/*
 * A MapView subclass whose three constructors only forward to the matching MapView constructors,
 * passing the API key or attributes through, and add no other behaviour.
 */
package com.valdedex.pingme.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.maps.MapView;

/**
 * Custom view for map.
 */
public class PingMeMapView extends MapView {

    public PingMeMapView(Context context, String apiKey) {
        super(context, apiKey);
    }

    public PingMeMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PingMeMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
