package com.google.android.maps;

import android.graphics.Point;

/**
 * Stand-in for the Google Maps v1 add-on's Projection: maps points linearly around the view's
 * centre, at the controller's zoom (the world is 256 * 2^zoom pixels wide).
 */
public class Projection {

    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    static double pixelsPerE6(int zoom) {
        return 256.0 * (1 << zoom) / 360e6;
    }

    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) {
            out = new Point();
        }
        MapController controller = mapView.getController();
        GeoPoint center = controller.center;
        double scale = pixelsPerE6(controller.zoom);
        out.x = mapView.getWidth() / 2 + (int) Math.round((in.getLongitudeE6() - center.getLongitudeE6()) * scale);
        out.y = mapView.getHeight() / 2 - (int) Math.round((in.getLatitudeE6() - center.getLatitudeE6()) * scale);
        return out;
    }
}
