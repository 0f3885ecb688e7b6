package com.kakao.selka.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows every bitmap set on it through CircularBitmapDrawable, clipped to the
 * largest centred circle. Other drawables, such as the placeholder, are shown as they are.
 */
public class CircularImageView extends ImageView {

    public CircularImageView(Context context) {
        this(context, null);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // CircularBitmapDrawable sizes its circle from the canvas it draws on. A software layer
        // gives this view a canvas of exactly its own size, also when the window is drawn in
        // software.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * The bitmap starts with the drawable's default crop, a centred square of its shorter side,
     * until setEditInfo is called.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        setImageDrawable(bm != null ? CircularBitmapDrawable.create(bm) : null);
    }

    /**
     * Crop rect in the pixels of the bitmap currently shown, and its clockwise rotation in degrees.
     * Has no effect while no bitmap is shown.
     */
    public void setEditInfo(RectF cropRect, int orientation) {
        Drawable drawable = getDrawable();
        if (cropRect != null && drawable instanceof CircularBitmapDrawable) {
            ((CircularBitmapDrawable) drawable).setEditInfo(cropRect, orientation);
        }
    }
}
