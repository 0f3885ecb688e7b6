/*
 * Shows a text bubble in a PopupWindow beside an anchor view, with an arrow aimed at the anchor's
 * horizontal center, and hides it on its own after DELAY_MILLIS. The constructor inflates the
 * layout once, and every show call reuses the same window and views, so one instance shows one
 * bubble at a time; a new show first hides a visible one. show measures the content, gets offsets
 * from getXDiff and getYDiff using the gravity bits, moves the matching arrow by a left margin,
 * then shows the window as a drop-down of the anchor. The tag stored on the content view goes with
 * it, so callers can tell which hint is up.
 */
package com.kakao.selka.common.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.kakao.selka.R;
import com.kakao.selka.util.L;

public class GuidePopup {

    public static final int DELAY_MILLIS = 7000;

    private View mContainer;
    private View mArrowUpView, mArrowDownView;
    private TextView mTextView;
    private PopupWindow mPopupWindow;

    /**
     * Bound to the Looper of the thread that builds this object, so the auto-hide runs there. hide
     * clears every message it holds, and the only thing posted to it is the pending auto-hide.
     */
    private final Handler mMainHandler;
    /**
     * Distance from the anchor center to the popup's near edge when the popup is pulled left or
     * right, so the arrow stays inside the bubble.
     */
    private final int mHorizontalMargin;
    /**
     * Screen width in pixels, read once here. It caps the measured width and centers the popup in
     * the fill case.
     */
    private final int mDisplayWidth;

    public GuidePopup(Context context) {
        mMainHandler = new Handler();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContainer = inflater.inflate(R.layout.popup_guide, null, false);
        mTextView = (TextView) mContainer.findViewById(R.id.popup_guide_textview);
        mArrowUpView = mContainer.findViewById(R.id.popup_guide_arrow_up);
        mArrowDownView = mContainer.findViewById(R.id.popup_guide_arrow_down);

        mPopupWindow = new PopupWindow(mContainer, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setAnimationStyle(R.style.GuidePopupAnimation);

        mHorizontalMargin = context.getResources().getDimensionPixelSize(R.dimen.guide_arrow_h_margin);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        mDisplayWidth = metrics.widthPixels;
    }

    public void show(@StringRes int stringRes, @NonNull View anchor, int gravity) {
        show(stringRes, anchor, gravity, 0, 0, null);
    }

    public void show(@StringRes int stringRes, @NonNull View anchor, int gravity, int xOff, int yOff, Object tag) {
        // The single window must be dismissed before reuse; hide also drops the earlier bubble's
        // pending auto-hide.
        if (isShowing()) {
            hide();
        }
        mTextView.setText(stringRes);
        // The width may not exceed the screen, so long text wraps, and the height is unbounded.
        // The measured size must be known before the offsets are computed.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(mDisplayWidth, View.MeasureSpec.AT_MOST);
        mContainer.measure(widthMeasureSpec, View.MeasureSpec.UNSPECIFIED);

        mContainer.setTag(tag);

        Rect anchorRect = new Rect();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // Only the visible part of the anchor counts toward its width and height.
        anchor.getLocalVisibleRect(anchorRect);
        int xDiff = getXDiff(mContainer.getMeasuredWidth(), anchorRect.width(), location[0], mDisplayWidth, mHorizontalMargin, gravity) + xOff;
        int yDiff = getYDiff(mContainer.getMeasuredHeight(), anchorRect.height(), gravity) + yOff;

        // Point the arrow at the horizontal center of the anchor
        if (getVerticalGravity(gravity) == Gravity.BOTTOM) {
            mArrowUpView.setVisibility(View.VISIBLE);
            mArrowDownView.setVisibility(View.GONE);

            mArrowUpView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mArrowUpView.getLayoutParams();
            // The popup's left edge sits xDiff to the right of the anchor's left edge, so the
            // anchor center lies at anchorWidth / 2 - xDiff in popup coordinates, and half the
            // arrow width is taken off to center it. With anchorWidth 100, margin 20 and LEFT
            // gravity, xDiff is 30 and the arrow center lands 20 px from the popup's left edge.
            lp.setMargins(-xDiff + anchorRect.width() / 2 - mArrowUpView.getMeasuredWidth() / 2, lp.topMargin, lp.rightMargin, lp.bottomMargin);
            mArrowUpView.setLayoutParams(lp);
        } else {
            mArrowUpView.setVisibility(View.GONE);
            mArrowDownView.setVisibility(View.VISIBLE);

            mArrowDownView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mArrowDownView.getLayoutParams();
            lp.setMargins(-xDiff + anchorRect.width() / 2 - mArrowDownView.getMeasuredWidth() / 2, lp.topMargin, lp.rightMargin, lp.bottomMargin);
            mArrowDownView.setLayoutParams(lp);
        }

        mPopupWindow.showAsDropDown(anchor, xDiff, yDiff);
        // The window was created with WRAP_CONTENT, so update sets it to the size measured above.
        mPopupWindow.update(mContainer.getMeasuredWidth(), mContainer.getMeasuredHeight());

        mMainHandler.postDelayed(() -> hide(), DELAY_MILLIS);
    }

    public void hide() {
        mMainHandler.removeCallbacksAndMessages(null);
        try {
            // If dismiss throws IllegalArgumentException, the error is logged and swallowed rather
            // than passed to the caller.
            mPopupWindow.dismiss();
        } catch (IllegalArgumentException e) {
            L.w("GuidePopup - hide illegalArgumentException : %s", e);
        }
    }

    public boolean isShowing() {
        return mPopupWindow.isShowing();
    }

    public Object getTag() {
        return mContainer.getTag();
    }

    public void setTag(Object tag) {
        mContainer.setTag(tag);
    }

    /**
     * Returns the x offset of the popup's left edge from the anchor's left edge. RIGHT ends the
     * popup horizontalMargin past the anchor center, LEFT starts it horizontalMargin before the
     * center, and CENTER_HORIZONTAL centers it over the anchor. The fill case starts right-aligned
     * and is clamped between that and the LEFT offset, toward the value that centers the popup on
     * screen. Width 300, an anchor 100 wide at x 100, margin 20 and display 1080 give max(290,
     * -230) = 290, capped to 30, which is the LEFT position.
     */
    private static int getXDiff(int width, int anchorWidth, int anchorLocation, int displayWidth, int horizontalMargin, int gravity) {
        int xDiff;
        switch (getHorizontalGravity(gravity)) {
            case Gravity.RIGHT:
                xDiff = -width + anchorWidth / 2 + horizontalMargin;
                break;
            case Gravity.LEFT:
                xDiff = anchorWidth / 2 - horizontalMargin;
                break;
            case Gravity.CENTER_HORIZONTAL:
                xDiff = (anchorWidth - width) / 2;
                break;
            default:
                xDiff = -width + anchorWidth / 2 + horizontalMargin;
                xDiff = Math.min(
                        anchorWidth / 2 - horizontalMargin,
                        Math.max(
                                (displayWidth - width) / 2 - anchorLocation,
                                xDiff));
        }
        return xDiff;
    }

    private static int getYDiff(int height, int anchorHeight, int gravity) {
        // BOTTOM keeps the drop-down position under the anchor. Otherwise the popup is raised by
        // its own height plus the anchor height, so it sits above the anchor.
        return (getVerticalGravity(gravity) == Gravity.BOTTOM) ? 0 : -(height + anchorHeight);
    }

    private static int getHorizontalGravity(int gravity) {
        // Keeps only the two horizontal pull bits. LEFT and START give 2, RIGHT and END give 4,
        // FILL_HORIZONTAL gives 6, and CENTER_HORIZONTAL or no gravity gives 0, which falls to the
        // default.
        switch (gravity & 6) {
            case 2:
                return Gravity.LEFT;
            case 4:
                return Gravity.RIGHT;
            case 6:
                return Gravity.FILL_HORIZONTAL;
            default:
                return Gravity.CENTER_HORIZONTAL;
        }
    }

    private static int getVerticalGravity(int gravity) {
        // Keeps the vertical pull bits. Only BOTTOM's pattern 0x40 maps to BOTTOM; TOP,
        // CENTER_VERTICAL, FILL_VERTICAL and no gravity all map to TOP.
        switch (gravity & 0x60) {
            case 64:
                return Gravity.BOTTOM;
            default:
                return Gravity.TOP;
        }
    }
}
