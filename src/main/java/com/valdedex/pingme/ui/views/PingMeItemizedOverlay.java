package com.valdedex.pingme.ui.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Map overlay that draws items with their images and titles.
 */
public class PingMeItemizedOverlay extends ItemizedOverlay {
    
    private ArrayList<OverlayItem> overlayItems = new ArrayList<OverlayItem>();
    /**
     * Entry i belongs to entry i of overlayItems; null marks an item without an image.
     */
    private ArrayList<Drawable> placeHolders = new ArrayList<Drawable>();
    private Drawable placeHolder;
    Paint paint = new Paint();
    private Point screenPts;
    private TextPaint textPaint;
    private Drawable emptyDrawable;
    
    public PingMeItemizedOverlay(Drawable placeHolder, Drawable emptyDrawable) {
        // An empty BitmapDrawable serves as the base class's default marker, since draw paints the
        // markers itself.
        super(new BitmapDrawable());
        this.paint.setColor(Color.WHITE);
        this.screenPts = new Point();
        this.textPaint = new TextPaint();
        this.placeHolder = placeHolder;
        this.emptyDrawable = emptyDrawable;
    }
    
    public void addOverlayItem(OverlayItem overlay, Drawable placeHolderDrawable) {
        overlayItems.add(overlay);
        placeHolders.add(placeHolderDrawable);
        populate();
    }
    
    public void deleteOverlayItem(OverlayItem overlay) {
        // keep the item's drawable in step with the item list
        int index = overlayItems.indexOf(overlay);
        if (index >= 0) {
            overlayItems.remove(index);
            placeHolders.remove(index);
        }
        populate();
    }
    
    protected OverlayItem createItem(int i) {
        return overlayItems.get(i);
    }
    
    public int size() {
        return overlayItems.size();
    }
    
    
    @Override
    public boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView) {
        return super.onSnapToItem(x, y, snapPoint, mapView);
    }
    
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        int i = 0;
        for(OverlayItem item : this.overlayItems) {
            GeoPoint geoPoint = item.getPoint();
            // screenPts is reused for each item rather than allocating a new Point.
            mapView.getProjection().toPixels(geoPoint, screenPts);
            if(this.placeHolder != null) {
                // The frame is 60x80 px with its bottom centre on the point.
                this.placeHolder.setBounds(screenPts.x - 30, screenPts.y - 80, screenPts.x + 30, screenPts.y);
                this.placeHolder.draw(canvas);
            }
            
            Drawable currentDrawable = this.placeHolders.get(i);
            
            // The item image is a 50x50 square inside the frame, ending 25 px above the point; an
            // item without an image gets emptyDrawable in the same place, so that drawable must be
            // set.
            if(currentDrawable != null) {
                currentDrawable.setBounds(screenPts.x - 25, screenPts.y - 75, screenPts.x + 25, screenPts.y - 25);
                currentDrawable.draw(canvas);
            } else {
                this.emptyDrawable.setBounds(screenPts.x - 25, screenPts.y - 75, screenPts.x + 25, screenPts.y - 25);
                this.emptyDrawable.draw(canvas);
            }
            
            String titleItem = item.getTitle();
            
            // breakText returns how many leading characters fit in 50 px, and the title is cut
            // there.
            if(this.paint.measureText(titleItem) > 50) {
            	int index = paint.breakText(titleItem, true, 50, null);
            	titleItem = titleItem.substring(0, index);
            }
            canvas.drawText(titleItem,
                            screenPts.x - 25,
                            screenPts.y - 12,
                            paint);
            // i follows the loop so that it indexes placeHolders in step with the items.
            i++;
        }
    };
}
