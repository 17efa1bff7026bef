package com.google.android.maps;

import android.app.Activity;

/**
 * Stand-in for the Google Maps v1 add-on's MapActivity: the base of screens that show a MapView;
 * a plain Activity here.
 */
public abstract class MapActivity extends Activity {
}
