/*
 * Adds spacing around the items of a grid-like RecyclerView. Items in the first group get
 * firstPadding on the leading edge, and items in the final group get lastPadding on the trailing
 * edge. Cross-axis padding is split by column so neighbouring gaps add up to the full padding.
 */
package com.kakao.selka.camera.sticker;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int mSpanCount;
    private final int mOrientation;
    private final int mPaddingHorizontal;
    private final int mPaddingVertical;
    private final int mFirstPadding;
    private final int mLastPadding;

    public GridSpacingItemDecoration(int spanCount,int orientation, int paddingHorizontal, int paddingVertical, int firstPadding, int lastPadding) {
        this.mSpanCount = spanCount;
        this.mOrientation = orientation;
        this.mPaddingHorizontal = paddingHorizontal;
        this.mPaddingVertical = paddingVertical;
        this.mFirstPadding = firstPadding;
        this.mLastPadding = lastPadding;
    }
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int n = parent.getAdapter().getItemCount();
        int childPosition = parent.getChildAdapterPosition(view);
        // Adapter index where the final group starts. With 11 items and span 3 it is 11 - 1 - 1 =
        // 9, so items 9 and 10 get the last padding.
        int last = n - ((n - 1) % mSpanCount) - 1;
        int col = childPosition % mSpanCount;
        // Orientation 0 runs along x. Any other value is treated as vertical.
        if (mOrientation == 0) { // horizontal
            if (childPosition < mSpanCount) { // first
                outRect.left = mFirstPadding;
            } else {
                outRect.left = 0;
            }
            if(childPosition >= last) { // last
                outRect.right = mLastPadding;
            } else {
                outRect.right = mPaddingHorizontal;
            }
            // With padding 30 and span 3, columns 0, 1 and 2 get top/bottom of 0/20, 10/10 and
            // 20/0, so each gap between rows totals 30.
            outRect.top = col * mPaddingVertical / mSpanCount;
            outRect.bottom = mPaddingVertical - (col + 1) * mPaddingVertical / mSpanCount;
        } else {
            if (childPosition < mSpanCount) { // first
                outRect.top = mFirstPadding;
            } else {
                outRect.top = 0;
            }

            if(childPosition >= last) { // last
                outRect.bottom = mLastPadding;
            } else {
                outRect.bottom = mPaddingVertical;
            }
            // Same split as the horizontal case, across columns.
            outRect.left = col * mPaddingHorizontal / mSpanCount;
            outRect.right = mPaddingHorizontal - (col + 1) * mPaddingHorizontal / mSpanCount;
        }
    }
}
