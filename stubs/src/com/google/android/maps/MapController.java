package com.google.android.maps;

import android.util.DisplayMetrics;

/**
 * Stand-in for the Google Maps v1 add-on's MapController: keeps the map's centre and zoom.
 */
public class MapController {

    static final int MAX_ZOOM = 21;

    private final MapView mapView;
    GeoPoint center = new GeoPoint(0, 0);
    int zoom = 1;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        center = point;
        mapView.invalidate();
    }

    /**
     * Takes the closest zoom at which both spans fit in the view (in the screen while the view
     * has no size yet).
     */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        DisplayMetrics metrics = mapView.getResources().getDisplayMetrics();
        int width = mapView.getWidth() > 0 ? mapView.getWidth() : metrics.widthPixels;
        int height = mapView.getHeight() > 0 ? mapView.getHeight() : metrics.heightPixels;
        int z = MAX_ZOOM;
        while (z > 1 && (lonSpanE6 * Projection.pixelsPerE6(z) > width
                || latSpanE6 * Projection.pixelsPerE6(z) > height)) {
            z--;
        }
        zoom = z;
        mapView.invalidate();
    }
}
