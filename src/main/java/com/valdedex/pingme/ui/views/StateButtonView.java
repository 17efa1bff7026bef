package com.valdedex.pingme.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image button of the recorder: its owner swaps the image for each state (record, stop, play,
 * pause, enabled or disabled).
 */
public class StateButtonView extends ImageView {

    public StateButtonView(Context context) {
        super(context);
    }

    public StateButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StateButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
