/*
 * Draws a ring centered in the view by stroking the same circle twice. onLayout fits a square into
 * the view's bounds and shrinks it by one border width into mRect. onDraw first strokes a wide
 * circle in the border color, then a narrower one in the fill color on top. The paint, rectangle,
 * stroke size and colors are set once in init and shared by both callbacks, so onDraw relies on
 * onLayout having filled mRect.
 */
package com.kakao.selka.camera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.kakao.selka.R;
import com.kakao.selka.util.Util;

public class CircleView extends View {
    private static final String TAG = CircleView.class.getSimpleName();

    private Paint mPaint;

    private RectF mRect;

    private float mBorderSize;

    private int mColor1;
    private int mColor2;

    public CircleView(Context context) {
        super(context);
        init();
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);

        mRect = new RectF();

        // The outer stroke is twice this width and the inner stroke equals it, so a band of the
        // border color half a border wide shows on each side of the inner stroke.
        mBorderSize = Util.dp2px(getContext(), 1);

        mColor1 = ContextCompat.getColor(getContext(), R.color.profile_focus_circle_border_color);
        mColor2 = ContextCompat.getColor(getContext(), R.color.profile_focus_circle_fill_color);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // mRect is only recomputed when the bounds change; otherwise it keeps its last value.
        if (changed) {
            int width = r - l;
            int height = b - t;
            // the circle is laid out in the view's own coordinates, centered on the longer side
            int left = 0;
            int top = 0;
            int right = width;
            int bottom = height;

            // Example: a 200x120 view gives pad 40 and a square from x=40 to 160 and y=0 to 120.
            // With a 3 px border, mRect becomes 43,3 to 157,117, which gives a radius of 57.
            if (width > height) {
                int pad = (width - height) / 2;
                left += pad;
                right = left + height;
            } else {
                int pad = (height - width) / 2;
                top += pad;
                bottom = top + width;
            }

            // The double-width outer stroke reaches one border width past the circle line, so
            // insetting by that much keeps it inside the square.
            mRect.set(left + mBorderSize, top + mBorderSize, right - mBorderSize, bottom - mBorderSize);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setStrokeWidth(mBorderSize * 2);
        mPaint.setColor(mColor1);
        canvas.drawCircle(mRect.centerX(), mRect.centerY(), mRect.width() / 2, mPaint);

        mPaint.setStrokeWidth(mBorderSize * 1);
        mPaint.setColor(mColor2);
        canvas.drawCircle(mRect.centerX(), mRect.centerY(), mRect.width() / 2, mPaint);
    }
}
