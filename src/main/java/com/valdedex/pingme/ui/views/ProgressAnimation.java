/*
 * Spinner view that cycles through eleven loading frames, optionally over a half-transparent
 * rounded backdrop. init loads the frames once and gives them all the same bounds, and onMeasure
 * always reports a fixed square. Each onDraw paints the current frame, steps to the next one when
 * more than 50 ms have passed, and invalidates itself, so the view keeps redrawing for as long as
 * it is drawn.
 */
package com.valdedex.pingme.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.valdedex.pingme.PingMeApplication;
import com.valdedex.pingme.R;

public class ProgressAnimation extends View
{
    
    /**
     * drawables[i] is loaded from drawableIds[i], so both arrays have the same length.
     */
    private Drawable[] drawables;
    private Rect boundsRect;
    private RectF backRect;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean showBackground;
    private long lastTime;
    private int currentIndex;
    private int size;
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text;
    private Handler handler = new Handler();
    
    private int[] drawableIds = new int[]
            {
                    R.drawable.loading_indicator_0,
                    R.drawable.loading_indicator_1,
                    R.drawable.loading_indicator_2,
                    R.drawable.loading_indicator_3,
                    R.drawable.loading_indicator_4,
                    R.drawable.loading_indicator_5,
                    R.drawable.loading_indicator_6,
                    R.drawable.loading_indicator_7,
                    R.drawable.loading_indicator_8,
                    R.drawable.loading_indicator_9,
                    R.drawable.loading_indicator_10,};
    
    public ProgressAnimation(Context context)
    {
        super(context);
        this.init(context);
    }
    
    public ProgressAnimation(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.init(context);
    }
    
    public ProgressAnimation(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.init(context);
    }
    
    private void init(Context context)
    {
        context.getResources();
        this.size = (int)(60 * PingMeApplication.density);
        int leftOffset = (int)(50 * PingMeApplication.density);
        // A 60 dp frame at a 50 dp offset on both axes sits centred in the 160 dp backdrop, since
        // 50 + 60 + 50 = 160.
        boundsRect = new Rect(leftOffset, leftOffset, this.size + leftOffset, this.size + leftOffset);
        this.backRect = new RectF(0, 0, (int)(160 * PingMeApplication.density), (int)(160 * PingMeApplication.density));
        this.drawables = new Drawable[this.drawableIds.length];
        for(int i = 0, n = drawables.length; i < n; i++)
        {
            drawables[i] = this.getContext().getResources().getDrawable(this.drawableIds[i]);
            drawables[i].setBounds(boundsRect);
        }
        
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(context.getResources().getColor(R.color.gray_half_transparent));
        textPaint.setColor(Color.WHITE);
    }
    
    public void showBackground(boolean v)
    {
        // No redraw is requested; the running draw loop picks the flag up on its next frame.
        this.showBackground = v;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The measure specs are ignored, and the view is always 160 dp square in pixels.
        this.setMeasuredDimension((int)this.backRect.width(), (int)this.backRect.height());
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if(this.showBackground)
        {
            canvas.drawRoundRect(this.backRect, 10, 10, paint);
            if(this.text != null)
                canvas.drawText(this.text, 0, 0, textPaint);
        }
        drawables[this.currentIndex].draw(canvas);
        // advance to the next frame at most every 50 ms
        if(System.currentTimeMillis() - this.lastTime > 50)
        {
            // lastTime starts at 0, so the first draw advances at once; a full cycle takes at
            // least 11 × 50 = 550 ms, and longer when frames arrive more slowly.
            this.lastTime = System.currentTimeMillis();
            this.currentIndex++;
            // After the eleventh frame the index wraps back to the first.
            if(this.currentIndex == this.drawableIds.length)
                this.currentIndex = 0;
        }
        // Invalidating from onDraw schedules the next frame, so the animation stops only when the
        // view is no longer drawn.
        this.invalidate();
    }
    
}
