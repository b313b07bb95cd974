/*
 * Draws solid bars over a RecyclerView's children after they are drawn. Orientation 1, the
 * default, puts a horizontal bar under each child, and any other value puts a vertical bar to the
 * right of each child. Colour, thickness and side insets come from the setters. size starts at 0,
 * so the bars have no thickness until setSize is called.
 */
package com.bratanex.extra;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerDecoration extends RecyclerView.ItemDecoration {
    private Paint paint;
    private int size;
    private int orientation;
    private int color;
    private int leftOffset;
    private int rightOffset;

    public DividerDecoration() {
        this(1);
    }

    public DividerDecoration(int orientation) {
        this.orientation = orientation;
        paint = new Paint();
    }

    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
    }

    /**
     * A negative value leaves that offset unchanged, so -1 sets only the other side. Only the
     * horizontal bars use these offsets.
     */
    public void setOffsets(int left, int right) {
        if (left >= 0) leftOffset = left;
        if (right >= 0) rightOffset = right;
    }

    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Drawing here, after the children, places the bars over the item content rather than
        // beneath it.
        super.onDrawOver(canvas, parent, state);
        if (orientation == 1) {
            drawHorizontalDividers(canvas, parent);
        } else {
            drawVerticalDividers(canvas, parent);
        }
    }

    protected void drawVerticalDividers(Canvas canvas, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        // Each vertical bar spans the parent's height inside its padding and starts just past the
        // child's right margin.
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            final int right = left + size;
            canvas.drawRect(left, top, right, bottom, paint);
        }
    }

    protected void drawHorizontalDividers(Canvas canvas, RecyclerView parent) {
        final int left = parent.getPaddingLeft() + leftOffset;
        final int right = parent.getWidth() - rightOffset - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // For example, a child with bottom 200, bottomMargin 0 and size 2 gets a bar from y
            // 200 to 202. It spans from paddingLeft + leftOffset to width - rightOffset -
            // paddingRight.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + size;
            canvas.drawRect(left, top, right, bottom, paint);
        }
    }
}
