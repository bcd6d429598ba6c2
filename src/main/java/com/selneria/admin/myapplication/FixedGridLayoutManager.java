package com.selneria.admin.myapplication;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays the items out row by row in a fixed number of equal columns, scrolling vertically.
 */
public class FixedGridLayoutManager extends RecyclerView.LayoutManager {

    private int totalColumnCount = 1;
    private int scrollOffset;
    private int contentHeight;

    public void setTotalColumnCount(int count) {
        totalColumnCount = count;
        requestLayout();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int space = getWidth() - getPaddingLeft() - getPaddingRight();
        int columnWidth = space / totalColumnCount;
        int rowTop = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < state.getItemCount(); i++) {
            int column = i % totalColumnCount;
            if (column == 0) {
                rowTop += rowHeight;
                rowHeight = 0;
            }
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, space - columnWidth, 0);
            int left = getPaddingLeft() + column * columnWidth;
            int height = getDecoratedMeasuredHeight(child);
            layoutDecoratedWithMargins(child, left, rowTop - scrollOffset, left + columnWidth,
                    rowTop - scrollOffset + height);
            rowHeight = Math.max(rowHeight, height);
        }
        contentHeight = rowTop + rowHeight + getPaddingBottom();
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int maxOffset = Math.max(0, contentHeight - getHeight());
        int consumed = Math.max(-scrollOffset, Math.min(dy, maxOffset - scrollOffset));
        scrollOffset += consumed;
        offsetChildrenVertical(-consumed);
        return consumed;
    }
}
