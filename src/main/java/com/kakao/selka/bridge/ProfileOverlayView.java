/*
 * Draws the circular crop guide as an oval stroked twice: first a border paint, then the line
 * paint on top of it. The circle is computed in onSizeChanged from the view size and shared
 * constants in C. Each recomputation, and each newly set listener, receives a copy of the circle,
 * so listeners cannot alter the stored rect. Until the first size change, mCircle is null.
 */
package com.kakao.selka.bridge;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.kakao.selka.R;
import com.kakao.selka.common.C;

public class ProfileOverlayView extends View {
    public interface Listener {
        void onCircleChange(RectF rect);
    }

    /**
     * A no-op default, so mListener can be called without a null check.
     */
    private Listener mListener = new Listener() {
        @Override
        public void onCircleChange(RectF rect) {}
    };
    private RectF mCircle;
    private Paint mLinePaint, mLineBorderPaint;

    public ProfileOverlayView(Context context) {
        this(context, null);
    }

    public ProfileOverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProfileOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs, defStyle);
    }

    private void initialize(Context context, AttributeSet attrs, int defStyle) {
        final Resources res = getContext().getResources();

        mLinePaint = new Paint();
        mLinePaint.setAntiAlias(true);
        mLinePaint.setColor(res.getColor(R.color.profile_guide_line));
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(res.getDimension(R.dimen.profile_guide_line));

        mLineBorderPaint = new Paint();
        mLineBorderPaint.setAntiAlias(true);
        mLineBorderPaint.setColor(res.getColor(R.color.profile_guide_line_border));
        mLineBorderPaint.setStyle(Paint.Style.STROKE);
        mLineBorderPaint.setStrokeWidth(res.getDimension(R.dimen.profile_guide_line_border));
    }

    /**
     * If the view has already been measured, the new listener gets the current circle at once
     * instead of waiting for the next size change.
     */
    public void setListener(Listener listener) {
        mListener = listener;
        if (mCircle != null) {
            mListener.onCircleChange(new RectF(mCircle));
        }
    }

    public RectF getCircle() {
        return new RectF(mCircle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateCircle(w, h);
    }

    /**
     * The diameter is min(w, h) times C.CROP_RADIUS_2x, centred horizontally. When h/w exceeds
     * 1.2833, the top is a C.CROP_TOP fraction of a 16:9 height derived from the width; otherwise
     * the circle is centred vertically. Example: for a 1080x1920 view the ratio is 1.78, so yPos
     * is (int)(1920 * C.CROP_TOP). Both branches truncate yPos to an int.
     */
    private void updateCircle(int w, int h) {
        final double containerRatio = ((double) h / (double) w);
        float circleWidth = (float) Math.min(w, h) * C.CROP_RADIUS_2x;
        float xPos = (w - circleWidth) * 0.5f;
        float yPos;
        if (containerRatio > 1.2833333333333332) {
            yPos = (int) ((w * (16d / 9d)) * C.CROP_TOP);
        } else {
            yPos = (int) ((h - circleWidth) / 2d);
        }

        mCircle = new RectF(xPos, yPos, xPos + circleWidth, yPos + circleWidth);
        mListener.onCircleChange(new RectF(mCircle));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The border is drawn first so that the line paint lies on top of it.
        canvas.drawOval(mCircle, mLineBorderPaint);
        canvas.drawOval(mCircle, mLinePaint);
    }
}
