/*
 * A text view that starts fully transparent and, each time show is called, fades in, holds, then
 * fades out. It does this with one AnimatorSet that is built at construction and restarted by
 * show.
 */
package com.kakao.selka.camera.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FilterSplashView extends TextView {
    private static final int HIDE_DELAY = 500;
    private static final int SHOW_DURATION = 200;
    private static final int HIDE_DURATION = 200;
    private AnimatorSet mAnimatorSet;

    public FilterSplashView(Context context) {
        super(context);
        init();
    }

    public FilterSplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setAlpha(0f);
        mAnimatorSet = new AnimatorSet();
        // Each animator is given only an end value, so it starts from whatever alpha the view has
        // when it begins.
        ObjectAnimator showAnimator = ObjectAnimator.ofFloat(this, "alpha", 1f)
                                                    .setDuration(SHOW_DURATION);
        ObjectAnimator hideAnimator = ObjectAnimator.ofFloat(this, "alpha", 0f)
                                                    .setDuration(HIDE_DURATION);
        // The 500 ms delay and the 200 ms fade-in both begin when the set starts and are both
        // predecessors of the fade-out. The fade-out therefore starts at 500 ms, when the longer
        // of the two ends, and the run finishes at about 700 ms.
        mAnimatorSet.play(hideAnimator)
                    .after(HIDE_DELAY)
                    .after(showAnimator);
    }

    public void show() {
        mAnimatorSet.start();
    }
}
