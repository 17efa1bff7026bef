/*
 * Lays out two children, a mic at index 0 and a plate at index 1, with the plate overlapping the
 * mic's bottom-right corner by half its own size. onMeasure first reads each child's natural size,
 * then measures both again, scaled by the factors that fit their combined size into the given
 * space. onLayout puts the mic at the top and the plate at the bottom right. Both methods need at
 * least two children; with fewer, getChildAt returns null and the calls on it throw.
 */
package com.valdedex.pingme.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class MicGroupView extends ViewGroup {
	
    public MicGroupView(Context context) {
        super(context);
    }

    public MicGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MicGroupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	final int cnt = getChildCount();
    	// UNSPECIFIED specs let each child report its natural size.
    	int maxSizeX = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    	int maxSizeY = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i != cnt; i++) {
            final View c = getChildAt(i);
            if (c != null && c.getVisibility() != GONE) {
                c.measure(maxSizeX, maxSizeY);
            }
        }
        
        View mic = getChildAt(0);
        int micMeasuredSizeX = mic.getMeasuredWidth();
        int micMeasuredSizeY = mic.getMeasuredHeight();
        
        View plate = getChildAt(1);
        int plateMeasuredSizeX = plate.getMeasuredWidth();
        int plateMeasuredSizeY = plate.getMeasuredHeight();
        
        // Half of the plate lies over the mic, so only the other half adds to the total on each
        // axis.
        int sizeTotalX = micMeasuredSizeX + plateMeasuredSizeX / 2;
        int sizeTotalY = micMeasuredSizeY + plateMeasuredSizeY / 2;
        
        int requestedSizeX = MeasureSpec.getSize(widthMeasureSpec);
        int requestedSizeY = MeasureSpec.getSize(heightMeasureSpec);
        
        boolean isLandscape = requestedSizeX > requestedSizeY;
        
        float propRequested = (float)sizeTotalY / (float)sizeTotalX;
        
        int newSizeX = requestedSizeX;
        int newSizeY = requestedSizeY;
        
        // When wider than tall, the width is derived from the height to keep the natural
        // proportion. For example, mic 100x100 and plate 60x40 give totals 130x120, so an 800x480
        // request gives newSizeX 520, kx and ky both 4, mic 400x400 and plate 240x160. In
        // portrait, width and height scale separately.
        if (isLandscape)
        {
        	newSizeX = (int)(newSizeY / propRequested);
        }
        
        float kx = newSizeX / (sizeTotalX * 1.f);
        float ky = newSizeY / (sizeTotalY * 1.f);
        maxSizeX = MeasureSpec.makeMeasureSpec((int)(micMeasuredSizeX * kx), MeasureSpec.EXACTLY);
        maxSizeY = MeasureSpec.makeMeasureSpec((int)(micMeasuredSizeY * ky), MeasureSpec.EXACTLY);
        mic.measure(maxSizeX, maxSizeY);
        
        maxSizeX = MeasureSpec.makeMeasureSpec((int)(plateMeasuredSizeX * kx), MeasureSpec.EXACTLY);
        maxSizeY = MeasureSpec.makeMeasureSpec((int)(plateMeasuredSizeY * ky), MeasureSpec.EXACTLY);
        plate.measure(maxSizeX, maxSizeY);
        
        for (int i = 0; i != cnt; i++) {
            final View c = getChildAt(i);
            if (c != null && c.getVisibility() == GONE) {
            }
        }
        
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	
        View mic = getChildAt(0);
        View plate = getChildAt(1);
        
        int dx = 0;
        
        // dx is half the excess of width over height, for example 160 for an 800x480 box; it
        // insets the mic from the left and the plate from the right.
        if ((r-l) > (b-t))
        {
        	dx = ((r-l) - (b-t))/2;
        }
        
        mic.layout(dx, 0, dx + mic.getMeasuredWidth(), mic.getMeasuredHeight());
        
        int pw = plate.getMeasuredWidth();
        int ph = plate.getMeasuredHeight();
        
        // The plate's bottom edge sits on the group's bottom edge.
        plate.layout((r-l) - pw - dx, (b-t)-ph, (r-l)-dx, (b-t));
        
	}

}
