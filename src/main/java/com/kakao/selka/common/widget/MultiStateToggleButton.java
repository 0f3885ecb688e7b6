/*
 * An image button that steps through a list of state attribute ids on each click and adds the
 * current one to its drawable state, so a state-list drawable can show a different image at each
 * step. mCurrent indexes mStates, and -1 means no state; each setter resets or moves it and then
 * refreshes the drawable state.
 */
package com.kakao.selka.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

public class MultiStateToggleButton extends ImageButton {

    private List<Integer> mStates;
    private int mCurrent;

    public MultiStateToggleButton(Context context) {
        super(context);
        init(context);
    }

    public MultiStateToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    public boolean performClick() {
        if(mStates.size() == 0) {
            mCurrent = -1;
        } else {
            // Wraps around: with three states, a click at index 2 goes to 0.
            mCurrent = (mCurrent + 1) % mStates.size();
        }
        refreshDrawableState();
        return super.performClick();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        final int[] drawableState;
        // The null check covers any call made during the superclass constructor, before init has
        // created the list.
        if (mStates != null && mStates.size() > 0 &&
                mCurrent >= 0 && mCurrent < mStates.size()) {
            // One extra slot is reserved for the current state id merged in below.
            drawableState = super.onCreateDrawableState(extraSpace + 1);
            mergeDrawableStates(drawableState, new int[] {
                    mStates.get(mCurrent)
            });

        } else {
            drawableState = super.onCreateDrawableState(extraSpace);
        }
        return drawableState;
    }

    private void init(Context context) {
        mStates = new ArrayList<>();
        mCurrent = -1;
    }

    public void setStateList(List<Integer> stateList) {
        mStates.clear();
        mCurrent = -1;
        if(stateList != null) {
            mStates.addAll(stateList);
            if (mStates.size() > 0) {
                mCurrent = 0;
            }
        }
        refreshDrawableState();
    }

    public void clearStateList() {
        mStates.clear();
        mCurrent = -1;
        refreshDrawableState();
    }

    public List<Integer> getStateList() {
        // Returns the live list; changing it directly neither refreshes the drawable state nor
        // adjusts mCurrent.
        return mStates;
    }

    public int getState() {
        return mCurrent >= 0 ? mStates.get(mCurrent) : -1;
    }

    public void setState(int state) {
        // A state that is not in the list leaves the current index unchanged.
        int pos = mStates.indexOf(state);
        if(pos != -1) {
            mCurrent = pos;
        }
        refreshDrawableState();
    }
}
