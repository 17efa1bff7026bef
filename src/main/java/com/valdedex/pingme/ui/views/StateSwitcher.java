/*
 * Draws a two-state toggle: a background image, the label for the current state, and a slider that
 * glides between the left and right ends. init reads the drawables, texts, colors and size caps
 * from XML attributes. onMeasure derives the view size, the slider rect and the text positions
 * from the background bitmap, and onDraw paints them while stepping the slider toward its target.
 * Lifting a finger calls switchState, which flips the state only when canSwitch is set. It then
 * stores the state under preferenceKey if one is given, notifies the weakly held activity and
 * moves the slider target through fixSliderRect.
 */
package com.valdedex.pingme.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valdedex.pingme.CommonActivity;
import com.valdedex.pingme.MessageThreadActivity;
import com.valdedex.pingme.R;
import com.valdedex.pingme.utils.SharedPreferencesHelper;

import java.lang.ref.WeakReference;

/**
 * Two-state switcher with a sliding thumb.
 * The state is switched when the user touches the switcher.
 */
public class StateSwitcher extends View {
    private Drawable backImage;
    private Drawable sliderBackground;
    private Drawable slider;
    /**
     * A WeakReference does not keep the activity reachable, so callbacks stop once it is
     * collected.
     */
    private WeakReference<Context> listener;
    /**
     * Empty until onMeasure sizes it from the slider background, and stays so without one.
     */
    private Rect sliderBoundsRect = new Rect();
    /**
     * Where the slider is drawn right now; onDraw moves it 4px per frame until its left edge
     * matches sliderBoundsRect.
     */
    private Rect animationRect = new Rect();
    /**
     * Set in onMeasure to the measured size; fixSliderRect reads its width, so it is null until
     * the first measure pass.
     */
    private Rect backImageBoundsRect;
    /**
     * Recomputed every frame in onDraw; it stays null until onMeasure runs with a slider
     * background, and the icon is not drawn while it is null.
     */
    private Rect sliderIconBoundsRect;
    private TextPaint paint;
    private int textColorOn;
    private int textColorOff;
    private String onText;
    private String offText;
    /**
     * Label positions are computed in onMeasure from the text widths and the slider width.
     */
    private int onTextX;
    private int offTextX;
    private int textY;
    /**
     * Caps on the measured size, 400px unless the attributes set them.
     */
    private int maxWidth;
    private int maxHeight;
    private String preferenceKey;
    private boolean isSwitchedOn = true;
    /**
     * Slider icon width over height, 1 when no slider drawable is given; onDraw uses it to center
     * the icon horizontally.
     */
    private float ratio = 1;
    /**
     * False until setCanSwitch(true), so a new switcher does not flip on taps and only sends the
     * disabled callback.
     */
    private boolean canSwitch;

    /**
     * Skips init, so no drawables or texts are loaded and maxWidth and maxHeight stay 0, which
     * caps the measured size at 0x0.
     */
    public StateSwitcher(Context context) {
        super(context);
    }

    public StateSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public StateSwitcher(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // The index arguments below are positions in the StateSwitcher styleable array.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.StateSwitcher);

        onText = a.getString(2);
        offText = a.getString(3);
        backImage = a.getDrawable(0);
        slider = a.getDrawable(4);
        if (slider != null) {
            // Intrinsic size gives the icon's aspect ratio; for example, a 60x30 drawable yields
            // 2.0.
            ratio = (float) slider.getIntrinsicWidth() / slider.getIntrinsicHeight();
        }
        sliderBackground = a.getDrawable(1);

        maxWidth = a.getDimensionPixelSize(5, 400);
        maxHeight = a.getDimensionPixelSize(6, 400);

        // Label colors default to white for the on text and gray for the off text.
        textColorOn = a.getInteger(7, Color.WHITE);
        textColorOff = a.getInteger(8, Color.GRAY);

        // Returns the TypedArray for reuse; it must not be read after this.
        a.recycle();
    }

    /**
     * Each axis is chosen from its measure spec, then capped by maxWidth or maxHeight. EXACTLY
     * takes the given size, AT_MOST takes the background bitmap's size if it is smaller than the
     * limit, and UNSPECIFIED takes the bitmap size or 0. The slider and label positions are then
     * laid out inside that area.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float width = 0;
        float height = 0;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        float widthSize = MeasureSpec.getSize(widthMeasureSpec);
        float heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            // backImage must be a BitmapDrawable, because it is cast to read the bitmap's pixel
            // size; for example, a 300px bitmap under AT_MOST 500 gives a width of 300.
            if (backImage != null && ((BitmapDrawable) backImage).getBitmap().getWidth() < widthSize) {
                width = ((BitmapDrawable) backImage).getBitmap().getWidth();
            } else {
                width = widthSize;
            }
        } else if (widthMode == MeasureSpec.UNSPECIFIED) {
            if (backImage != null) {
                width = ((BitmapDrawable) backImage).getBitmap().getWidth();
            } else {
                width = 0;
            }
        }

        // The cap applies after every mode, so even an EXACTLY width above maxWidth is reduced.
        if (width > maxWidth) {
            width = maxWidth;
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            if (backImage != null && ((BitmapDrawable) backImage).getBitmap().getHeight() < heightSize) {
                height = ((BitmapDrawable) backImage).getBitmap().getHeight();
            } else {
                height = heightSize;
            }
        } else if (heightMode == MeasureSpec.UNSPECIFIED) {
            if (backImage != null) {
                height = ((BitmapDrawable) backImage).getBitmap().getHeight();
            } else {
                height = 0;
            }
        }

        if (height > maxHeight) {
            height = maxHeight;
        }

        backImageBoundsRect = new Rect(0, 0, (int) width, (int) height);

        if (backImage != null) {
            backImage.setBounds(backImageBoundsRect);
        }

        if (sliderBackground != null) {
            // sliderBackground must also be a BitmapDrawable for these casts.
            int realSliderWidth = ((BitmapDrawable) sliderBackground).getBitmap().getWidth();
            int realSliderHeight = ((BitmapDrawable) sliderBackground).getBitmap().getHeight();
            float realSliderRatio = (float) realSliderWidth / realSliderHeight;

            float sliderWidth, sliderHeight;

            // A wide slider bitmap is scaled to the view height, keeping its ratio: a 120x60
            // bitmap in a 40px-high view gives 80x40. Otherwise the bitmap width is kept and the
            // height becomes the view height times the ratio.
            if (realSliderRatio > 1) {
                sliderWidth = height * realSliderRatio;
                sliderHeight = height;
            } else {
                sliderWidth = realSliderWidth;
                sliderHeight = height * realSliderRatio;
            }

            sliderBoundsRect = new Rect(0, 0, (int) sliderWidth, (int) sliderHeight);
            // Places the rect at the end for the current state before animationRect copies it, so
            // the first frame shows the slider already in place, without sliding.
            fixSliderRect();

            sliderBackground.setBounds(sliderBoundsRect);
            animationRect = new Rect(sliderBoundsRect);
            sliderIconBoundsRect = new Rect(animationRect);
            fixSliderRect();
            invalidate();
        }

        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // Text size is half the view height, and the space left for labels is the track width
        // minus the slider width.
        paint.setTextSize(height / 2);
        int onTextWidth = onText == null ? 0 : (int) paint.measureText(onText);
        int offTextWidth = offText == null ? 0 : (int) paint.measureText(offText);
        int totalWidthForText = backImageBoundsRect.width() - sliderBoundsRect.width();

        // Each label is centered in the free space: the on text in the left part, the off text to
        // the right of the slider. With a 200px track, a 60px slider and on text 50px wide,
        // onTextX = (140-50)/2 = 45.
        onTextX = (totalWidthForText - onTextWidth) / 2;
        offTextX = sliderBoundsRect.width() + (totalWidthForText - offTextWidth) / 2;

        // Top of a text-height band centered vertically; onDraw adds the text size to reach the
        // baseline.
        textY = (int) ((height - paint.getTextSize()) / 2);

        setMeasuredDimension((int) width, (int) height);
    }

    /**
     * Uses the paint created in onMeasure, so a measure pass must come before drawing. Only the
     * label for the current state is drawn, then the slider at animationRect, then a dimming layer
     * while switching is disabled.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (backImage != null) {
            backImage.draw(canvas);
        }

        if (onText != null && isSwitchedOn) {
            paint.setColor(textColorOn);
            canvas.drawText(onText, 0, onText.length(), onTextX, textY + paint.getTextSize() - 1, paint);
        }
        if (offText != null && !isSwitchedOn) {
            paint.setColor(textColorOff);
            canvas.drawText(offText, 0, offText.length(), offTextX, textY + paint.getTextSize() - 1, paint);
        }

        // Steps of 4px are clamped to the target; for example, left 138 with target 140 steps to
        // 142 and snaps back to 140. invalidate requests another frame only while the slider is
        // still moving.
        if (animationRect.left < sliderBoundsRect.left) {
            animationRect.left = animationRect.left + 4;
            animationRect.right = animationRect.right + 4;
            if (animationRect.left > sliderBoundsRect.left) {
                animationRect.left = sliderBoundsRect.left;
                animationRect.right = sliderBoundsRect.right;
            }
            invalidate();
        } else if (animationRect.left > sliderBoundsRect.left) {
            animationRect.left = animationRect.left - 4;
            animationRect.right = animationRect.right - 4;
            if (animationRect.left < sliderBoundsRect.left) {
                animationRect.left = sliderBoundsRect.left;
                animationRect.right = sliderBoundsRect.right;
            }
            invalidate();
        }

        if (sliderBackground != null) {
            sliderBackground.setBounds(animationRect);
            sliderBackground.draw(canvas);
        }
        if (slider != null && sliderIconBoundsRect != null) {
            // The icon is inset 4px top and bottom, with its horizontal inset set so the width is
            // (height-5)*ratio. For a 60x40 rect with ratio 1, the inset is (60-35)/2 = 12, so the
            // icon spans left+12 to right-12.
            int iconSize = (animationRect.height() - 5);
            iconSize = (int) ((animationRect.width() - iconSize * ratio) / 2f);

            sliderIconBoundsRect.set(animationRect.left + iconSize,
                                     animationRect.top + 4,
                                     animationRect.right - iconSize,
                                     animationRect.bottom - 4);
            slider.setBounds(sliderIconBoundsRect);
            slider.draw(canvas);
        }

        if (!canSwitch) {
            // Multiplies the frame by half-transparent white to dim the view while canSwitch is
            // false.
            canvas.drawColor(0x80FFFFFF, PorterDuff.Mode.MULTIPLY);
        }

        super.onDraw(canvas);
    }

    /**
     * Returning true on ACTION_DOWN keeps the rest of the gesture coming to this view. ACTION_UP
     * then toggles wherever the finger is lifted, and moves and cancels return false.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP:
                switchState();
                return true;
            case MotionEvent.ACTION_CANCEL:
                return false;
            default:
                break;
        }
        return false;
    }

    /**
     * Method changes the state of the button.
     * If the state is "on" -> switches to "off" and vice versa.
     * If there is any listener -> his method notifies that state has been changed.
     */
    public void switchState() {
        if (canSwitch) {
            // change state
            isSwitchedOn = !isSwitchedOn;

            // update preference
            if (preferenceKey != null) {
                // With no key set, only the in-memory state changes.
                SharedPreferencesHelper.getInstance(getContext()).putPreference(preferenceKey, isSwitchedOn);
            }

            // notifies listeners if they exist
            if (listener != null && listener.get() != null) {
                // Only these two activity types are called; any other Context passed to
                // setSwitcherTouchListener gets no callback.
                if (listener.get() instanceof CommonActivity) {
                    ((CommonActivity) listener.get()).onTouchSwitcherListener(isSwitchedOn);
                } else if (listener.get() instanceof MessageThreadActivity) {
                    ((MessageThreadActivity) listener.get()).onTouchSwitcherListener(isSwitchedOn);
                }
            }

            // Moves the target rect to the new side; onDraw then slides animationRect toward it.
            fixSliderRect();
            invalidate();
        } else {
            // notifies listeners if they exist
            if (listener != null && listener.get() != null) {
                // When disabled, the state stays unchanged and the listener only learns that a tap
                // arrived. CommonActivity receives the current state, while MessageThreadActivity
                // receives no argument.
                if (listener.get() instanceof CommonActivity) {
                    ((CommonActivity) listener.get()).onTouchSwitcherListenerDisabled(isSwitchedOn);
                } else if (listener.get() instanceof MessageThreadActivity) {
                    ((MessageThreadActivity) listener.get()).onTouchSwitcherListenerDisabled();
                }
            }
        }
    }

    /**
     * Keeps the slider's size and places it at the right end when on, at the left when off. With a
     * 200px track and a 60px slider, "on" spans 140..200. It needs onMeasure to have sized both
     * rects first.
     */
    private void fixSliderRect() {
        int sliderWidth = sliderBoundsRect.width();
        int sliderHeight = sliderBoundsRect.height();
        int newTotalWidth = backImageBoundsRect.width() - sliderWidth;

        if (isSwitchedOn) {
            sliderBoundsRect.set(newTotalWidth, 0, newTotalWidth + sliderWidth, sliderHeight);
        } else {
            sliderBoundsRect.set(0, 0, sliderWidth, sliderHeight);
        }
    }

    public boolean getState() {
        return isSwitchedOn;
    }

    public void setSwitcherTouchListener(Context listener) {
        // Replaces any earlier listener.
        this.listener = new WeakReference<Context>(listener);
    }

    /**
     * Sets the state without persisting it, notifying the listener, invalidating or moving the
     * slider; the slider follows only when onMeasure next calls fixSliderRect.
     */
    public void setCurrentState(boolean isSwitchedOn) {
        this.isSwitchedOn = isSwitchedOn;
    }

    /**
     * whether the switcher is enabled or not
     */
    public void setCanSwitch(boolean canSwitch) {
        this.canSwitch = canSwitch;
    }

    /**
     * sets the shared preference key for the switcher state.
     */
    public void setPreferenceKey(String value) {
        preferenceKey = value;
    }

    public interface SwitcherTouchListener {
        /**
         * Method allows to notify the listener that the state has been switched.
         * Listener should update the content accordingly
         *
         * @param isSwitchedOn current state of the switcher
         */
        void onTouchSwitcherListener(boolean isSwitchedOn);
        /**
         * Counterpart for taps that arrive while switching is disabled; it carries no state.
         */
        void onTouchSwitcherListenerDisabled();
    }

}
