/*
 * Edit-mode profile view that turns touch gestures into crop and rotation edits and draws each
 * state through the preview matrix. Touches go to EditControl, whose onChange publishes the state
 * on the subject and redraws, and whose onAnimation starts EditAnimator. Animator frames replace
 * either the shown MediaInfo or the view-scale override. The end of the main animator goes back to
 * EditControl, which publishes the settled state. Touches stay ignored until the first onChange
 * after media load, and again once the view is disabled or given no media.
 */
package com.kakao.selka.edit;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.kakao.selka.bridge.ProfileWrapper;
import com.kakao.selka.common.MediaInfo;
import com.kakao.selka.util.Util;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

public class EditProfileWrapper extends ProfileWrapper {

    private static final int TOUCH_MODE_NONE = 0;
    private static final int TOUCH_MODE_MOVE = 1;
    private static final int TOUCH_MODE_ZOOM = 2;
    private static final int TOUCH_MODE_DISABLE = 3;

    /**
     * Starts disabled; the first onChange from the control enables touches.
     */
    private int mTouchMode = TOUCH_MODE_DISABLE;
    private Subject<MediaInfo> mSubject;
    private EditControl mControl;
    private EditAnimator mAnimator;

    private PointF mTouchDown = new PointF();
    private float mTouchDistance = 0f;

    /**
     * -1 means no override, so the preview uses the scale of mMediaInfo itself; the zoom animation
     * sets this value on each frame.
     */
    private float mViewScale = -1f;
    /**
     * Extra rotation shown on the first draw and then animated away, once.
     */
    private int mStartOrientation = 0;

    public EditProfileWrapper(Context context) {
        super(context);
    }

    public EditProfileWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditProfileWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initialize(Context context) {
        super.initialize(context);
        mSubject = PublishSubject.create();
        mControl = new EditControl(context, new EditControl.OnChangeListener() {
            @Override
            public void onChange(int mode, MediaInfo info) {
                if (mTouchMode == TOUCH_MODE_DISABLE) mTouchMode = TOUCH_MODE_NONE;
                // This is the control's live object, so later changes to it appear on the next
                // redraw.
                mMediaInfo = info;
                mSubject.onNext(mMediaInfo);
                updatePreviewMatrix();
            }

            @Override
            public void onAnimation(int mode, MediaInfo toInfo, MediaInfo fromInfo) {
                mAnimator.start(mode, toInfo, fromInfo);
            }
        });
        mAnimator = new EditAnimator(context, new EditAnimator.Listener() {
            @Override
            public void onAnimationStart(final int mode) {
            }

            @Override
            public void onAnimationEnd(final int mode) {
                // Publishes the settled state through onChange, replacing the last interpolated
                // copy held in mMediaInfo.
                mControl.onAnimationEnd();
            }

            @Override
            public void onAnimationUpdate(final int mode, final MediaInfo animationInfo) {
                mMediaInfo = animationInfo;
                updatePreviewMatrix();
            }

            @Override
            public void onZoomAnimationEnd() {
                // Dropping the override makes the preview use the current state's own scale again.
                mViewScale = -1f;
                updatePreviewMatrix();
            }

            @Override
            public void onZoomAnimationUpdate(final float scale) {
                mViewScale = scale;
                updatePreviewMatrix();
            }
        });
    }

    @Override
    public void setMediaInfo(MediaInfo mediaInfo) {
        super.setMediaInfo(mediaInfo);
        // With no media, touches and getMediaInfo stay off until the next onChange.
        if (mMediaInfo == null) mTouchMode = TOUCH_MODE_DISABLE;
    }

    public void setMediaInfo(MediaInfo mediaInfo, int startOrientation) {
        mStartOrientation = startOrientation;
        setMediaInfo(mediaInfo);
    }

    public Observable<MediaInfo> getObservable() {
        return mSubject;
    }

    public MediaInfo getMediaInfo() {
        return (mTouchMode == TOUCH_MODE_DISABLE ? null : mControl.getMediaInfo());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            mTouchMode = TOUCH_MODE_NONE;
        } else {
            // Cancels both animators first; a running main animation still reports its end, so the
            // settled state is published.
            stopAnimation();
            mTouchMode = TOUCH_MODE_DISABLE;
        }
    }

    public void rotate() {
        if (mTouchMode != TOUCH_MODE_DISABLE)
            mControl.rotate90degrees();
    }

    public void stopAnimation() {
        mAnimator.cancel(true);
    }

    @Override
    public void onCircleChange(RectF circle) {
        super.onCircleChange(circle);
        // The circle serves as the view rect for both the control's drag mapping and the
        // animator's scale measurement.
        mControl.setViewRect(circle);
        mAnimator.setViewRect(circle);
    }

    @Override
    public void onLoadComplete(int width, int height) {
        super.onLoadComplete(width, height);
        mControl.setMediaInfo(mMediaInfo);
    }

    @Override
    public void onDrawed() {
        super.onDrawed();
        if (mStartOrientation != 0) {
            // Jumps to the start orientation at once, then animates back by the same amount, so
            // the image turns from that orientation to its stored rotation.
            mControl.rotate(mStartOrientation, true);
            mControl.rotate(-mStartOrientation, false);
            mStartOrientation = 0;
        }
    }

    @Override
    protected void updatePreviewMatrix() {
        if (mMediaInfo == null || mViewRect == null) return;
        mBinding.profilePreview.setMatrix(Util.getMatrix(mMediaInfo.getBitmapCropRect(), mViewRect,
                mMediaInfo.getRotation(), (mViewScale == -1f ? mMediaInfo.getViewScaleFromBitmap(mViewRect) : mViewScale)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTouchMode == TOUCH_MODE_DISABLE) return false;

        final int act = event.getActionMasked();
        final PointF pos0 = new PointF(event.getX(0), event.getY(0));
        final PointF pos1;
        if (event.getPointerCount() >= 2) pos1 = new PointF(event.getX(1), event.getY(1));
        else pos1 = null;
        final int pointerCount = event.getPointerCount();
        final int pointerIndex = event.getActionIndex();

        // Every event stops a running settle. The zoom settle is kept while in move mode, which
        // includes the drag that follows a pinch.
        mAnimator.cancel((mTouchMode != TOUCH_MODE_MOVE));

        switch (act) {
            case MotionEvent.ACTION_DOWN:
                mTouchDown.set(pos0);
                mTouchMode = TOUCH_MODE_MOVE;
                mControl.moveStart();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a drag ends with moveEnd; a gesture still in zoom mode ends without a
                // settle.
                if (mTouchMode == TOUCH_MODE_MOVE) {
                    mControl.moveEnd();
                }
                mTouchMode = TOUCH_MODE_NONE;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (mTouchMode == TOUCH_MODE_ZOOM && pointerCount == 2) {
                    mTouchMode = TOUCH_MODE_MOVE;
                    PointF finger;
                    PointF remain;
                    if (pointerIndex == 0) {
                        finger = pos0;
                        remain = pos1;
                    } else {
                        finger = pos1;
                        remain = pos0;
                    }
                    // Shift the touch origin from the pinch center to the remaining finger
                    mTouchDown.offset((remain.x-finger.x)/2, (remain.y-finger.y)/2);
                    mControl.zoomEnd();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (mTouchMode == TOUCH_MODE_MOVE && pointerCount >= 2) {
                    mTouchMode = TOUCH_MODE_ZOOM;
                    PointF finger;
                    PointF remain;
                    if (pointerIndex == 0) {
                        finger = pos0;
                        remain = pos1;
                    } else {
                        finger = pos1;
                        remain = pos0;
                    }
                    // Moves the origin by half the finger gap so the pinch-centre delta continues
                    // the drag: origin A plus (B - R)/2, minus the centre (B + R)/2, equals A - R,
                    // the single-finger delta just before.
                    mTouchDown.offset((finger.x-remain.x)/2, (finger.y-remain.y)/2);
                    // Pinch scale is start distance over current distance: spreading the fingers
                    // from 200 to 400 gives 0.5, halving the crop size.
                    mTouchDistance = Util.getPointsDistance(pos0, pos1);
                    mControl.zoomStart();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTouchMode == TOUCH_MODE_MOVE) {
                    // The delta is origin minus current position, measured from the gesture start
                    // rather than from the previous event.
                    mControl.move(mTouchDown.x - pos0.x, mTouchDown.y - pos0.y);
                } else if (mTouchMode == TOUCH_MODE_ZOOM && pointerCount >= 2) {
                    final PointF posCenter = new PointF((pos0.x + pos1.x) / 2, (pos0.y + pos1.y) / 2);
                    final float distance = Util.getPointsDistance(pos0, pos1);
                    mControl.moveNZoom(mTouchDown.x - posCenter.x, mTouchDown.y - posCenter.y,
                            mTouchDistance / distance);
                }
                break;
        }

        // All events are consumed while touches are enabled.
        return true;
    }

}
