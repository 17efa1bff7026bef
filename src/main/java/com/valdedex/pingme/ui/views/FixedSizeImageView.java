/*
 * Shows a bitmap in a square of 60 dp plus padding, scaling its shorter side to the square and
 * centring the longer side. Both image setters build a BitmapDrawable and pass its bitmap to
 * initDrawable, which sizes the bounds rectangle. onMeasure fixes the view size, and onDraw shifts
 * and draws that drawable itself instead of using the base class drawing.
 */
package com.valdedex.pingme.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valdedex.pingme.PingMeApplication;

/**
 * This view shows an image in a fixed-size square. All images are cropped to this size.
 */
public class FixedSizeImageView extends ImageView {

    /**
     * Side of the square in dp, turned into pixels with the application density in each
     * constructor.
     */
    private static final int LIST_IMG_SIZE = 60;

    private BitmapDrawable bmpDrawable;
    private int size;
    private Rect rect = new Rect();
    private float ratio;


    public FixedSizeImageView(Context context) {
        super(context);
        this.size = (int) (LIST_IMG_SIZE * PingMeApplication.density);
    }

    public FixedSizeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.size = (int) (LIST_IMG_SIZE * PingMeApplication.density);
    }

    public FixedSizeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.size = (int) (LIST_IMG_SIZE * PingMeApplication.density);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // A null bitmap is ignored and the previous image stays.
        if(bm != null) {
            this.bmpDrawable = new BitmapDrawable(PingMeApplication.getApplication().getResources(), bm);
            this.initDrawable(bm);
        }
    }

    /**
     * The method calculate rectangle's size for image
     *
     * @param bm - image
     */
    private void initDrawable(Bitmap bm) {
        // A zero-sized bitmap leaves rect and the drawable bounds as they were.
        if (bm.getWidth() > 0 && bm.getHeight() > 0) {
            this.ratio = (float) bm.getWidth() / bm.getHeight();
            int x = 0;
            int y = 0;
            int w = 0;
            int h = 0;
            // With size 60 and a 200x100 bitmap, ratio is 2, so h is 60 and w is 120; a square or
            // tall bitmap takes the else branch, and 100x200 gives w 60 and h 120.
            if (this.ratio > 1) {
                h = this.size;
                w = (int) (this.size * this.ratio);
            } else {
                w = this.size;
                h = (int) (this.size / this.ratio);
            }
            rect.set(x, y, w, h);
            bmpDrawable.setBounds(this.rect);
            postInvalidate();
        }
    }

    @Override
    public void setImageResource(int resId) {
        try {
            // Any failure here, such as a resource that is not a BitmapDrawable, is swallowed, and
            // the view keeps what it had.
            this.bmpDrawable = (BitmapDrawable) getContext().getResources().getDrawable(resId);
            this.initDrawable(this.bmpDrawable.getBitmap());
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The overridden setters keep the drawable from the base class, so the square is passed as
        // exact specs.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(this.size + this.getPaddingLeft() + this.getPaddingRight(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(this.size + this.getPaddingTop() + this.getPaddingBottom(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so only bmpDrawable is painted, and nothing is drawn until
        // an image is set.
        if (bmpDrawable != null) {
            canvas.save();
            canvas.translate(-this.getPaddingLeft(), -this.getPaddingTop());
            int dx = 0;
            int dy = 0;
            // Crops evenly from the longer side: with a 120-wide rect and size 60, dx is 30, so
            // the middle 60 pixels land in the square; for a square image both shifts stay 0.
            if (rect.right > this.size)
                dx = (rect.right - this.size) / 2;
            else
                dy = (rect.bottom - this.size) / 2;
            canvas.translate(-dx, -dy);
            canvas.clipRect(rect);
            bmpDrawable.draw(canvas);
            canvas.restore();
        }
    }

}
