package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps v1 add-on's MapView, a map renderer that is not rebuilt: it paints
 * a plain coloured area and draws its overlays over it.
 */
public class MapView extends ViewGroup {

    private static final int MAP_COLOR = 0xFFB8D8B0;

    private final MapController controller = new MapController(this);
    private final Projection projection = new Projection(this);
    private final List<Overlay> overlays = new ArrayList<Overlay>();

    public MapView(Context context, String apiKey) {
        super(context);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return projection;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(MAP_COLOR);
        for (Overlay overlay : overlays) {
            // Each overlay gets only the non-shadow pass here; the add-on's MapView first also
            // draws each with shadow true.
            overlay.draw(canvas, this, false);
        }
    }
}
