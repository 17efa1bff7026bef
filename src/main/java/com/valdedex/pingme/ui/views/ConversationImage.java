/*
 * Draws a fixed-size square avatar that rotates through drawables keyed by integer ids, sliding
 * each new one in from the left over the previous one. When it has nothing to show, it falls back
 * to a placeholder avatar. addImage and removeImage keep extIds and mediaDrawables index-aligned
 * and request a redraw. Each onDraw call advances the slide by one step; once a slide settles, the
 * next image starts at a later draw after two seconds have passed. When isGroup is set, a darkened
 * band with a group label covers the bottom third.
 */
package com.valdedex.pingme.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valdedex.pingme.PingMeApplication;
import com.valdedex.pingme.R;

import java.util.ArrayList;

public class ConversationImage extends ImageView {
    private Drawable placeholderDrawable;
    private Drawable previousDrawable;
    private int size;
    private Rect textRect = new Rect();
    private TextPaint paint = new TextPaint();
    private float sz;
    private boolean isGroup = true;
    private String groupText;
    private ArrayList<Drawable> mediaDrawables = new ArrayList<Drawable>();
    private ArrayList<Integer> extIds = new ArrayList<Integer>();
    private float ratio = 1.0f;
    private int currentDx;
    private int slideStep;
    private Rect clipRect = new Rect();
    private Rect drawableRect = new Rect();
    private int currentIndex;
    private long lastTransitionTime;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    private boolean needTransition = true;
    private static Drawable groupDrawable;

    public ConversationImage(Context context) {
        super(context);
        init(context);
    }

    public ConversationImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ConversationImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * An existing id keeps its slot in the rotation and has its drawable replaced, while a new id
     * is appended at the end; null entries are swapped for the placeholder when onDraw reaches
     * them.
     */
    public void addImage(int ext,  Drawable bmpDrawable) {
        int index = extIds.indexOf(ext);
        if (index == -1) {
            extIds.add(ext);
            checkNullBitmap(bmpDrawable);
            mediaDrawables.add(bmpDrawable);
        } else {
            mediaDrawables.remove(index);
            bmpDrawable = checkNullBitmap(bmpDrawable);
            mediaDrawables.add(index, bmpDrawable);
        }
        postInvalidate();
    }

    /**
     * Substitutes the avatar drawable for null and also recomputes size with the same formula init
     * uses.
     */
    private Drawable checkNullBitmap(Drawable bmpDrawable) {
        if(bmpDrawable == null) {
            Resources res = getContext().getResources();
            size = (int) (60 * PingMeApplication.density);
            bmpDrawable = res.getDrawable(R.drawable.avatar);
        }
        return bmpDrawable;
    }

    public void removeImage(int ext) {
        int index = extIds.indexOf(ext);
        if (index != -1) {
            extIds.remove(index);
            mediaDrawables.remove(index);
        }
        postInvalidate();
    }

    /**
     * With density 2.0, size is 120 px and slideStep 12, so a slide runs from -120 to 0 over
     * eleven draws.
     */
    private void init(Context context) {
        Resources res = context.getResources();
        size = (int) (60 * PingMeApplication.density);
        placeholderDrawable = res.getDrawable(R.drawable.avatar);
        placeholderDrawable.setBounds(getPaddingLeft(), getPaddingTop(), size - getPaddingRight(), size - getPaddingBottom());
        currentDx = -size;
        slideStep = size / 10;
        // Below density 1/6 the division gives zero, and currentDx would then never pass 0; the
        // floor of 1 keeps the slide moving.
        if (slideStep == 0) {
            slideStep = 1;
        }
        // Static, so every instance shares the group label drawable loaded last.
        groupDrawable = res.getDrawable(R.drawable.group_ping_label);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's constraints and always reports size by size.
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The placeholder shows only when the rotation is empty and ImageView has no drawable of
        // its own.
        if (mediaDrawables.size() == 0 && getDrawable() == null) {
            placeholderDrawable.draw(canvas);
        } else {
            super.onDraw(canvas);
        }
        if (mediaDrawables.size() > 0) {
            // Drawing the previous image first leaves it visible behind the one sliding in.
            if (previousDrawable != null && mediaDrawables.size() > 0) {
                previousDrawable.draw(canvas);
            }
            // Wraps currentIndex back to 0 if removals left it past the end.
            if (currentIndex >= mediaDrawables.size()) {
                currentIndex = 0;
            }
            if (currentIndex < mediaDrawables.size()) {
                Drawable drawable = mediaDrawables.get(currentIndex);
                if (drawable == null) {
                    mediaDrawables.set(currentIndex, placeholderDrawable);
                    drawable = mediaDrawables.get(currentIndex);
                }
                drawable.setBounds(getPaddingLeft(), getPaddingTop(), size - getPaddingRight(), size - getPaddingBottom());

                // With one image there is no slide and needTransition stays true, so the rotation
                // never advances.
                if (mediaDrawables.size() > 1 && needTransition) {
                    canvas.save();
                    canvas.translate(currentDx, 0);
                }
                drawable.draw(canvas);
                if (mediaDrawables.size() > 1 && needTransition) {
                    canvas.restore();
                    currentDx += slideStep;
                    // Once the offset passes 0 it is clamped there and the two-second hold begins.
                    if (currentDx > 0) {
                        currentDx = 0;
                        needTransition = false;
                        lastTransitionTime = System.currentTimeMillis();
                    }
                }
                // The check runs only during a draw, so the switch happens at the first redraw
                // after the hold rather than at exactly two seconds.
                if (!needTransition && System.currentTimeMillis() - lastTransitionTime > 2000) {
                    needTransition = true;
                    previousDrawable = drawable;
                    currentIndex++;
                    currentDx = -size;
                    if (currentIndex == mediaDrawables.size()) {
                        currentIndex = 0;
                    }
                }
            }
        }
        if (isGroup) {
            canvas.getClipBounds(clipRect);
            // Limits drawing to the bottom third inside the side and bottom padding, so the tint
            // and the label cover only that band.
            clipRect.set(getPaddingLeft(), clipRect.height() * 2 / 3,
                    clipRect.width() - getPaddingRight(), clipRect.height() - getPaddingBottom());

            canvas.clipRect(clipRect);

            canvas.drawColor(0x60000000);
            int dx =0;
            int dy = 0;
            
            if (groupDrawable != null) {
                // For a 120 px view with no padding, the band is 40 high, this rect 30, dy 8, the
                // label height 26 and its width 91, and dx 14 centres it.
                drawableRect.set(0, 0, clipRect.width(), clipRect.height() * 3 / 4);

                dy = drawableRect.height() - drawableRect.height() * 3 / 4;
                drawableRect.top = 0;
                drawableRect.bottom = drawableRect.height() - dy / 2;

                int width = (int) (drawableRect.height() * 3.5f);
                dx = (clipRect.width() - width) / 2;
                drawableRect.right = width;

                groupDrawable.setBounds(drawableRect);
            }

            if (groupDrawable != null) {
                canvas.save();

                canvas.translate(clipRect.left + dx, clipRect.top + dy);

                groupDrawable.draw(canvas);

                canvas.restore();
            }
        }
    }

    /**
     * Only swaps in empty lists and requests no redraw; onDraw resets currentIndex when it is out
     * of range.
     */
    public void removeAll() {
        mediaDrawables = new ArrayList<Drawable>();
        extIds = new ArrayList<Integer>();
    }

    public void setGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }
}
