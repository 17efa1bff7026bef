/*
 * Draws a bitmap over the base image, clipped on the right so that only the share matching
 * currentProgress out of maxValue shows. The bar runs between an 18 dp margin on each side.
 * setOverrideView supplies the bitmap, and setProgress moves the clip edge and asks for a redraw.
 */
package com.valdedex.pingme.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valdedex.pingme.PingMeApplication;

/**
 * Draws the override drawable clipped to the current progress (out of maxValue).
 */
public class EqualizerView extends ImageView {

    private int maxValue = 700;
    private int currentProgress;
    private int incValue;
    private BitmapDrawable overrideBitmap;
    int leftEdge = (int)(18 * PingMeApplication.density);
    int rightEdge = (int)(18 * PingMeApplication.density);
    private Paint paint = new Paint();

    public EqualizerView(Context context) {
        super(context);
    }

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EqualizerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setProgress(int value) {
        this.currentProgress = value;
        invalidate();
    }
    
    /**
     * The cast needs a BitmapDrawable, and any other drawable throws ClassCastException; no redraw
     * is requested, so a new bitmap shows on the next draw.
     */
    public void setOverrideView(Drawable bitmapDrawable) {
        this.overrideBitmap = (BitmapDrawable)bitmapDrawable;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Saving here and restoring at the end drops the clip, so drawing after this view is not
        // limited by it.
        canvas.save();
        if(this.overrideBitmap != null) {
            // The right margin mirrors the left one and is taken from the current width on each
            // draw.
            rightEdge = getWidth() - leftEdge;
            // Clamping also rewrites the stored progress, not just the value used for this frame.
            if(this.currentProgress > this.maxValue)
                this.currentProgress = this.maxValue;
            // Multiplying before dividing keeps precision: a width of 400 with 18 px margins
            // leaves 364, and progress 350 of 700 gives 364 × 350 / 700 = 182, so the clip ends at
            // 18 + 182 = 200.
            int width = (rightEdge - leftEdge) * currentProgress;
            int canvasWidth = width / this.maxValue;
            canvas.clipRect(0, 0, leftEdge + canvasWidth, canvas.getHeight());
            this.overrideBitmap.setBounds(0, 0, getWidth(), getHeight());
            this.overrideBitmap.draw(canvas);
        }
        canvas.restore();
    }
    

}
