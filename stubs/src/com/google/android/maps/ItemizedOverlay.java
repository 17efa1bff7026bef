package com.google.android.maps;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps v1 add-on's ItemizedOverlay: an overlay of items that the subclass
 * supplies through size() and createItem(); populate() reads them and works out the centre and
 * the latitude/longitude span of their bounding box.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private static final int SNAP_RADIUS = 20;

    private final List<Item> items = new ArrayList<Item>();
    private int minLat, maxLat, minLon, maxLon;

    public ItemizedOverlay(Drawable defaultMarker) {
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        items.clear();
        int n = size();
        for (int i = 0; i < n; i++) {
            Item item = createItem(i);
            GeoPoint p = item.getPoint();
            if (i == 0) {
                minLat = maxLat = p.getLatitudeE6();
                minLon = maxLon = p.getLongitudeE6();
            } else {
                minLat = Math.min(minLat, p.getLatitudeE6());
                maxLat = Math.max(maxLat, p.getLatitudeE6());
                minLon = Math.min(minLon, p.getLongitudeE6());
                maxLon = Math.max(maxLon, p.getLongitudeE6());
            }
            items.add(item);
        }
    }

    public GeoPoint getCenter() {
        if (items.isEmpty()) {
            return null;
        }
        return new GeoPoint((int) (((long) minLat + maxLat) / 2), (int) (((long) minLon + maxLon) / 2));
    }

    public int getLatSpanE6() {
        return items.isEmpty() ? 0 : maxLat - minLat;
    }

    public int getLonSpanE6() {
        return items.isEmpty() ? 0 : maxLon - minLon;
    }

    /**
     * Snaps to the nearest item within a few pixels of (x, y), putting its position in snapPoint.
     */
    public boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView) {
        Point p = new Point();
        long best = (long) SNAP_RADIUS * SNAP_RADIUS + 1;
        for (Item item : items) {
            mapView.getProjection().toPixels(item.getPoint(), p);
            long d = (long) (p.x - x) * (p.x - x) + (long) (p.y - y) * (p.y - y);
            if (d < best) {
                best = d;
                snapPoint.set(p.x, p.y);
            }
        }
        return best <= (long) SNAP_RADIUS * SNAP_RADIUS;
    }
}
