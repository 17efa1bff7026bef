/*
 * Text view on a black background that covers the unfinished share of its width with gray, from
 * the right edge, and then draws its text on top. setCurrentPart stores the percentage, capped at
 * 100, and requests a redraw.
 */
package com.valdedex.pingme.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Method onDraw doesn't draw all view. The main task of method is drawing rectangle 
 * which shows progress of loading.
 */
public class ProgressSmsView extends TextView {
    
    private int currentPart;
    private int color = Color.GRAY;
    private Rect rect = new Rect();

    public ProgressSmsView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public ProgressSmsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public ProgressSmsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(Color.BLACK);
    }
    
    public void setCurrentPart(int part) {
        
        this.currentPart = part > 100 ? 100 : part;
        invalidate();
    }
    
    public int getCurrentPart() {
        return currentPart;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        int width = canvas.getWidth();
        // For width 300 and part 40, drawingWidth is 3 × 60 = 180, so gray covers x 120 to 300 and
        // the left 40 percent stays black; at 100 no gray is drawn.
        int drawingWidth = (int) ((width / 100f) * (100 - currentPart));
        
        rect.left = width - drawingWidth;
        rect.top = 0;
        rect.bottom = canvas.getHeight();
        rect.right = width;
        
        // The clip is restored before super.onDraw, so the text is drawn across the full width.
        canvas.save();
        canvas.clipRect(rect);
        canvas.drawColor(this.color);
        canvas.restore();
        super.onDraw(canvas);
    }

}
