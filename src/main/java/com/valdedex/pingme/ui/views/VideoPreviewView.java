/*
 * ImageView that overlays a square icon, centered, on top of its image. init loads the icon and a
 * default size of 40 times PingMeApplication.density, and setSize converts a new size the same
 * way. onDraw lets the image draw first and then paints the icon over it.
 */
package com.valdedex.pingme.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valdedex.pingme.PingMeApplication;
import com.valdedex.pingme.R;

public class VideoPreviewView extends ImageView {

    private Drawable icon;
    private Rect boundRect;
    private int size;
    private boolean showButton = true;

    //region init
    public VideoPreviewView(Context context) {
        super(context);
        init(context);
    }

    public VideoPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoPreviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // some resource init
        icon = context.getResources().getDrawable(R.drawable.play_audio_icon);
        size = (int) (40 * PingMeApplication.density);
        boundRect = new Rect();
    }
    //endregion

    public void setSize(int size) {
        // Multiplied by PingMeApplication.density; for example, 30 at 2.0 becomes 60.
        this.size = (int) (size * PingMeApplication.density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable mDrawable = getDrawable();

        // Drawn if showButton is set, or if both the icon and an image drawable exist. A 200x100
        // view with size 80 gets bounds 60,10 to 140,90.
        if (showButton || (icon != null && mDrawable != null)) {
            int scrWidth = getWidth();
            int scrHeight = getHeight();

            int left = (scrWidth - size) / 2;
            int top = (scrHeight - size) / 2;

            boundRect.set(left, top, left + size, top + size);

            icon.setBounds(boundRect);
            icon.draw(canvas);
        }
    }

    /**
     * Takes effect on the next draw, because this does not invalidate the view.
     */
    public void showPlayButton(boolean showButton) {
        this.showButton = showButton;
    }
}
