/*
 * On each draw it widens the left padding by the icon width plus spacing, so the superclass lays
 * out the label beside a reserved gap. It then paints the icon in that gap so that icon and label
 * are centered as one block. setIcon scales the icon so its longer side equals the iconSize
 * attribute; init reads the three attributes and then calls it. drawableStateChanged keeps a
 * stateful icon in step with the button's pressed and other states.
 */
package com.kakao.selka.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.databinding.BindingAdapter;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.kakao.selka.R;

/**
 * Button that draws an icon to the left of its centered label.
 */
public class IconButton extends AppCompatButton {

    /**
     * Reused on every draw to hold the icon bounds.
     */
    private Rect mRect;
    private Drawable mIcon;
    /**
     * Length of the icon's longer side in pixels. It is 0 when the iconSize attribute is absent,
     * which collapses the icon.
     */
    private int mIconSize;
    /**
     * Gap between the icon and the label, from the iconSpacing attribute.
     */
    private int mIconPadding;
    private int mIconSizeWidth;
    private int mIconSizeHeight;

    /**
     * Padding as it stood when the view was created. onDraw builds the left padding from this base
     * each time, so the icon gap is not added again on every draw.
     */
    private int mPaddingLeft;
    private int mPaddingRight;
    private int mPaddingTop;
    private int mPaddingBottom;

    public IconButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public IconButton(Context context) {
        super(context);
        init(context, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int iconSpacing = mIconSizeWidth + mIconPadding;
        canvas.save();
        setPadding(mPaddingLeft + iconSpacing, mPaddingTop, mPaddingRight, mPaddingBottom);
        super.onDraw(canvas);

        if (mIcon != null) {
            CharSequence label = getText();
            // Measured on the text as displayed, after any transformation such as all caps.
            CharSequence shown = (getTransformationMethod() == null || TextUtils.isEmpty(label))
                    ? label : getTransformationMethod().getTransformation(label, this);
            float labelWidth = (TextUtils.isEmpty(shown)) ? 0 : getPaint().measureText(shown, 0, shown.length());

            // Centers the block of icon, spacing and label between the original paddings, assuming
            // the label is centered. Width 300, paddings 20, icon 24, spacing 8 and label 100 give
            // l = 20 + (300 - 20 - 32 - 20 - 100) / 2 = 84, so the block spans 84 to 216 with 84
            // px free on each side.
            int l = (int) (mPaddingLeft + ((getWidth() - mPaddingLeft - iconSpacing - mPaddingRight - labelWidth) / 2));
            // Centers the icon vertically in the full view height.
            int t = (getHeight() / 2) - (mIconSizeHeight / 2);

            mRect.set(l, t, l + mIconSizeWidth, t + mIconSizeHeight);
            mIcon.setBounds(mRect);
            mIcon.draw(canvas);
        }
        canvas.restore();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (mIcon != null && mIcon.isStateful()) {
            mIcon.setState(getDrawableState());
        }
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
        if (mIcon != null) {
            // Matches the new icon to the current pressed or other state at once, without waiting
            // for the next state change.
            mIcon.setState(getDrawableState());

            int realWidth = mIcon.getIntrinsicWidth();
            int realHeight = mIcon.getIntrinsicHeight();

            // An icon with no intrinsic width or height gets no reserved space.
            if (realWidth == 0 || realHeight == 0) {
                mIconSizeWidth = 0;
                mIconSizeHeight = 0;
            } else {
                // Scales the longer side to mIconSize and the other side in proportion, with
                // integer division: a 48 by 24 icon with size 32 becomes 32 by 16.
                if (realWidth > realHeight) {
                    mIconSizeWidth = mIconSize;
                    mIconSizeHeight = mIconSize * realHeight / realWidth;
                } else {
                    mIconSizeWidth = mIconSize * realWidth / realHeight;
                    mIconSizeHeight = mIconSize;
                }
            }
        }
        invalidate();
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.IconButton);

        mRect = new Rect(0, 0, 0, 0);

        mPaddingLeft = getPaddingLeft();
        mPaddingRight = getPaddingRight();
        mPaddingTop = getPaddingTop();
        mPaddingBottom = getPaddingBottom();

        for (int i = 0; i < array.getIndexCount(); i++) {
            int attr = array.getIndex(i);
            switch (attr) {
                case R.styleable.IconButton_iconDrawable:
                    mIcon = array.getDrawable(attr);
                    break;
                case R.styleable.IconButton_iconSize:
                    mIconSize = array.getDimensionPixelSize(attr, 0);
                    break;
                case R.styleable.IconButton_iconSpacing:
                    mIconPadding = array.getDimensionPixelSize(attr, 0);
                    break;
            }
        }
        array.recycle();

        // Sizes are computed only after the loop, since iconSize may be read after iconDrawable.
        setIcon(mIcon);
    }

    /**
     * Lets data binding layouts set the icon through an iconSrc attribute.
     */
    @BindingAdapter("iconSrc")
    public static void setIconSrc(IconButton view, Drawable drawable){
        view.setIcon(drawable);
    }
}
