/*
 * Lays children out left to right in rows with 10 px gaps between children and rows, wrapping to a
 * new row when the next child would pass the available width. onMeasure computes the height by
 * simulating the same wrapping, and onLayout then places the children at those positions.
 */
package com.valdedex.pingme.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ConversationUsersLayout extends ViewGroup {

	private int numRows;
	private static final int MAX_CHILD_IN_ROW = 3;
	private static final int HORISONTAL_MEASURE = 10;
	private static final int VERTICAL_MEASURE = 10;
	private boolean isReady;

	public ConversationUsersLayout(Context context) {
		super(context);
	}

	public ConversationUsersLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ConversationUsersLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		numRows = 1;
		int cnt = getChildCount();
		for (int i = 0; i != cnt; ++i) {
			View c = getChildAt(i);
			if (c == null || c.getVisibility() == GONE)
				continue;
			// Children are first measured with the parent's own specs; any that come out wider
			// than the available width are measured again with that width as an upper bound.
			c.measure(widthMeasureSpec, heightMeasureSpec); // measures childview
		}

		int widthSpec = MeasureSpec.getSize(widthMeasureSpec);
		int totalH = VERTICAL_MEASURE;
		for ( int i = 0; i != cnt; ++i) {
			View c = getChildAt(i);
			if (c == null || c.getVisibility() == GONE)
				continue;
			if (c.getMeasuredWidth() > widthSpec) {
				int widthChildMeasureSpec = MeasureSpec.makeMeasureSpec(widthSpec, MeasureSpec.AT_MOST);
				c.measure(widthChildMeasureSpec, heightMeasureSpec);
			}
		}

		int maxH = 0;
		if (cnt > 0) {
			for (int z = 0; z < getChildCount(); z++) {
				View ch = getChildAt(z);
				if (ch != null && ch.getVisibility() != GONE)
					maxH = Math.max(maxH, ch.getMeasuredHeight());
			}
		}
		// Height starts as the top gap plus the tallest visible child, and each extra row adds the
		// tallest child again plus a gap.
		totalH = totalH + maxH;

		int totalW = 0;
		for (int i = 0; i < cnt; ++i) {
			// get the size of the child
			// calculate wxh of children
			View c = getChildAt(i);
			if (c == null || c.getVisibility() == GONE)
				continue;
			totalW = c.getMeasuredWidth() + HORISONTAL_MEASURE + totalW;

			// The trailing gap is not counted: with a width of 300 and children 100 wide, the
			// third child gives 330 - 10 = 320, so it starts a second row.
			if (totalW - HORISONTAL_MEASURE > widthSpec) {
				totalW = c.getMeasuredWidth() + HORISONTAL_MEASURE;
				++numRows;
				totalH = totalH + maxH + VERTICAL_MEASURE;
			}
		}

		// Width is taken straight from the spec size, whatever its mode.
		this.setMeasuredDimension(widthSpec, totalH);

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		int cnt = getChildCount();
		int w = getWidth();
		int h = getHeight();
		int cx = 0;
		int cy = 0;
		int x = 0;
		int y = VERTICAL_MEASURE;

		if (cnt > 0) {
			for (int i = 0; i < getChildCount(); i++) {
				cy = Math.max(cy, getChildAt(i).getMeasuredHeight());
			}
		}

		for (int i = 0; i < cnt; ++i) {
			View v = getChildAt(i);
			if (v == null || v.getVisibility() == GONE)
				continue;
			cx = v.getMeasuredWidth();
			cy = v.getMeasuredHeight();
			
			// Mirrors the measuring rule: with a width of 300, the third 100-wide child at x 220
			// would end at 320, so it wraps.
			if ((x + cx) > w) {
				x = 0;
				// The next row starts below the wrapping child's own height rather than the
				// tallest child's.
				y = v.getMeasuredHeight() + y + VERTICAL_MEASURE;
			}
			
            v.layout(x, y, x + cx, y+cy);
			
            // set x index to next
            x = cx+x+HORISONTAL_MEASURE;
		}
	}

	@Override
	public void removeAllViews() {
		isReady = true;
		super.removeAllViews();
	}
}
