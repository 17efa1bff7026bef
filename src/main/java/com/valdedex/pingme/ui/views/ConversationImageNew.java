/*
 * Square image view of a fixed 60 dp size that, when isGroup is set, tints the bottom third of its
 * drawing area and centres the word Group in it.
 */
package com.valdedex.pingme.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valdedex.pingme.PingMeApplication;

public class ConversationImageNew extends ImageView {

    private boolean isGroup = true;
    private Rect textRect = new Rect();
    private TextPaint paint = new TextPaint();
    private float groupTextWidth;

    public ConversationImageNew(Context context) {
        super(context);

        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setTextSize(20);
        // Text size 20 is in pixels, and the width is measured once here so onDraw can centre the
        // label without measuring again.
        groupTextWidth = paint.measureText("Group", 0, "Group".length());
    }

    public ConversationImageNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setTextSize(20);
        groupTextWidth = paint.measureText("Group", 0, "Group".length());
    }

    public ConversationImageNew(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setTextSize(20);
        groupTextWidth = paint.measureText("Group", 0, "Group".length());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reports the same square size regardless of the parent's constraints.
        setMeasuredDimension((int) (60 * PingMeApplication.density), (int) (60 * PingMeApplication.density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isGroup) {
            canvas.getClipBounds(textRect);
            canvas.clipRect(0, textRect.height() * 2 / 3, textRect.width(), textRect.height());

            canvas.drawColor(0x80000000);

            // The baseline sits one text size below the top of the band; with a width of 120 and a
            // text width of 50, the label starts at x 35.
            canvas.drawText("Group", (int) ((textRect.width() - groupTextWidth) / 2), textRect.height() * 2 / 3 + paint.getTextSize(), paint);
        }
    }
}
