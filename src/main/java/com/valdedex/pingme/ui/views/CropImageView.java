package com.valdedex.pingme.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.valdedex.pingme.PingMeApplication;

/**
 * This view shows you an image in some box. Also you rectangle which you can move in this box from
 * top to down and from left to right.
 */
public class CropImageView extends ImageView {
    
    /**
     * Border width in pixels. The crop square is inset by this amount on each edge so its whole
     * stroke stays over the image.
     */
    private static final int STROKE_WITH = 4;
    
    private Paint paint;
    private Bitmap imageForCrop;
    private Rect imageForCropBound = new Rect();
    private Rect cropBound = new Rect();
    private float lastPointY;
    private float lastPointX;
    private int dx;
    private int dy;
    private BitmapDrawable drawable;
    private float ratio;
    private int dxConst;
    private int dyConst;

    public CropImageView(Context context) {
        super(context);
        this.paint = new Paint();
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setColor(Color.WHITE);
        this.paint.setStrokeWidth(STROKE_WITH);
        this.ratio = 1f;
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.paint = new Paint();
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setColor(Color.WHITE);
        this.paint.setStrokeWidth(STROKE_WITH);
        this.ratio = 1f;
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.paint = new Paint();
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setColor(Color.WHITE);
        this.paint.setStrokeWidth(STROKE_WITH);
        this.ratio = 1f;
    }
    
    /**
     * The width/height ratio sets the image box in onMeasure, which requestLayout re-runs. For
     * example, 800x600 gives a ratio of 1.333.
     */
    public void setImage(Bitmap b) {
        this.imageForCrop = b;
        this.drawable = new BitmapDrawable(PingMeApplication.getApplication().getResources(), b);
        this.ratio = (float)b.getWidth() / b.getHeight();
        // A new ratio may move the box to the other axis, so no offset of the last image stays.
        this.dx = this.dy = this.dxConst = this.dyConst = 0;
        requestLayout();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        int boundX = 0;
        int boundY = 0;
        // In an area at least as wide in proportion as the image, it fills the height and is
        // centred horizontally. For
        // example, a 1000x600 area with ratio 1.333 gives boundX 800 and dx 100. dxConst keeps
        // that offset as the lowest value a drag may give dx.
        if(sizeWidth >= sizeHeight * ratio) {
            boundY = sizeHeight;
            boundX = (int) (sizeHeight * ratio);
            dx = (sizeWidth - boundX)  / 2;
            dxConst = dx;
        } else {
            boundX = sizeWidth;
            boundY = (int) (sizeWidth / ratio);
            dy = (sizeHeight - boundY) / 2;
            dyConst = dy;
        }
        
        // The crop square's side is the image's shorter side less one stroke width per edge. For
        // example, minBound 600 gives a 592 px square.
        int minBound = Math.min(boundX, boundY);
        this.cropBound.set(dx + STROKE_WITH, STROKE_WITH, minBound - STROKE_WITH + dx, minBound - STROKE_WITH);
        
        // The drawable uses the same box that the drag clamps use, so the frame and the picture
        // stay aligned.
        this.imageForCropBound.set(dxConst, dyConst, dxConst + boundX, dyConst + boundY);
        if(drawable != null)
            this.drawable.setBounds(imageForCropBound);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    /**
     * First check if user clicks on crop rectangle.
     * In onDraw method the rectangle is adjusted with new coordinates
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;
        // A press inside the square starts a drag by recording the point. Returning true keeps the
        // MOVE events coming to this view.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            float y = event.getY();
            float x = event.getX();
            if(this.cropBound.contains((int)x, (int)y)) {
                this.lastPointX = x;
                this.lastPointY = y;
                invalidate();
            } else
                result = super.onTouchEvent(event);
        } else if(event.getAction() == MotionEvent.ACTION_MOVE) {
            float y = event.getY();
            float dy = this.lastPointY - y;
            
            // Moves of 10 px or less are ignored, and the last point is not updated, so slow
            // motion builds up until it crosses the threshold.
            if(Math.abs(dy) > 10) {
                this.dy -= dy;
                // Clamp so the square stays inside the image. For example, image height 600,
                // square 592 and dyConst 0 allow dy from 0 to 8.
                if(this.dy < dyConst)
                    this.dy = dyConst;
                if(this.dy > dyConst + imageForCropBound.height() - cropBound.height())
                    this.dy = dyConst + imageForCropBound.height() - cropBound.height();
                this.lastPointY = y;
                
            }
            float x = event.getX();
            float dx = this.lastPointX - x;
            
            if(Math.abs(dx) > 10) {
                this.dx -= dx;
                if(this.dx < dxConst)
                    this.dx = dxConst;
                if(this.dx > dxConst + imageForCropBound.width() - cropBound.width())
                    this.dx = dxConst + imageForCropBound.width() - cropBound.width();
                this.lastPointX = x;
                
            }
            invalidate();
        } else
            result = super.onTouchEvent(event);
        return result;
    }
    
    
    protected void onDraw(android.graphics.Canvas canvas) {
        super.onDraw(canvas);
        
        if(this.drawable != null)
            this.drawable.draw(canvas);
        
        // Only the size set in onMeasure is kept here; the position always comes from the current
        // dx and dy.
        int height = this.cropBound.height();
        int width = this.cropBound.width();
        
        this.cropBound.top = dy;
        this.cropBound.bottom = dy + height;
        this.cropBound.left = dx;
        this.cropBound.right = dx + width;
        canvas.drawRect(cropBound, paint);
    };
    
    /**
     * If you need bitmap 
     * @return the cropped square bitmap, or null if it could not be created
     */
    public Bitmap getBitmap() {
        Bitmap bmp = null;
        try {
            // The output is a square whose side is the bitmap's shorter side, at full resolution.
            // scale maps view pixels to bitmap pixels. For example, a 1600x1200 bitmap shown
            // 800x600 gives scale 2, so a 50 px drag draws the bitmap at -100.
            int size = Math.min(this.imageForCrop.getWidth(), this.imageForCrop.getHeight());
            bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bmp);
            float scale = (float) this.imageForCrop.getHeight() / this.imageForCropBound.height();
            canvas.drawBitmap(this.imageForCrop, (-dx + dxConst) * scale, (-dy + dyConst) * scale, new Paint());
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return bmp;
    }
    
    /**
     * Frees the pixels and drops the drawable, so onDraw then shows only the crop frame.
     */
    public void recicleBitmap() {
        if (this.imageForCrop != null && !this.imageForCrop.isRecycled())
            this.imageForCrop.recycle();
        this.drawable = null;
    }

}
