/*
 * Replaces any drawable set on the button with a wrapped drawable tinted by a color state list.
 */
package com.kakao.selka.common.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import com.kakao.selka.R;

/**
 * An AppCompatImageButton that tints its drawable with a pressed-state selector.
 */
public class StatefulImageButton extends AppCompatImageButton {
    public StatefulImageButton(Context context) {
        super(context);
    }

    public StatefulImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatefulImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (drawable == null) {
            // Null clears the image with no wrapping or tint.
            super.setImageDrawable(null);
            return;
        }
        // Wrapping lets DrawableCompat apply a tint list on API levels without native drawable
        // tinting; getDrawable then returns the stored wrapper.
        super.setImageDrawable(DrawableCompat.wrap(drawable));
        Drawable wrappedDrawable = getDrawable();

        // selector_pressed_effect is a sort of compound selector
        ColorStateList tintList = ContextCompat.getColorStateList(getContext(), R.color.selector_pressed_effect);
        DrawableCompat.setTintList(wrappedDrawable, tintList);
        // SRC_ATOP paints the tint only over the drawable's opaque pixels, so its shape is kept.
        DrawableCompat.setTintMode(wrappedDrawable, PorterDuff.Mode.SRC_ATOP);
    }
}
