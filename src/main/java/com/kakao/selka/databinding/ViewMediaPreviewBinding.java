/*
 * Finds the video view and image view of the media preview once and exposes them as final fields,
 * with no bound variables. The dirty flag exists only so hasPendingBindings can report a due pass:
 * invalidateAll sets it and requests a rebind, and executeBindings just clears it. Every inflate
 * or bind overload ends in the constructor, after a tag check on the root when an existing view is
 * bound.
 */
package com.kakao.selka.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.kakao.selka.R;
import com.kakao.selka.common.TextureVideoView;

/**
 * Binding for the inside of MediaPreview: the video view and, drawn over it, the image view that
 * holds the still image, placeholder or video cover.
 */
public class ViewMediaPreviewBinding extends ViewDataBinding {

    /**
     * No included layouts to bind.
     */
    @Nullable
    private static final IncludedLayouts sIncludes = null;

    /**
     * The video view gets slot 1 and the image slot 2 in the mapBindings array; slot 0 is the
     * root.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.media_preview_video, 1);
        sViewsWithIds.put(R.id.media_preview_image, 2);
    }

    private final FrameLayout mboundView0;
    public final ImageView mediaPreviewImage;
    public final TextureVideoView mediaPreviewVideo;
    /**
     * With no variables there is a single bit, 0x1, meaning a full rebind.
     */
    private long mDirtyFlags = -1L;

    public ViewMediaPreviewBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Three slots: root, video, image.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.mboundView0 = (FrameLayout) bindings[0];
        // The root's binding tag only served to locate it; setRootTag then stores this binding on
        // the root.
        this.mboundView0.setTag(null);
        this.mediaPreviewImage = (ImageView) bindings[2];
        this.mediaPreviewVideo = (TextureVideoView) bindings[1];
        setRootTag(root);
        // A pass is queued even though it only clears the flag, so hasPendingBindings turns false
        // once that pass has run.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                // True between invalidateAll and the next executeBindings.
                return true;
            }
        }
        return false;
    }

    /**
     * The layout declares no variables.
     */
    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing observable is bound, so field changes never cause a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Nothing in this layout is bound to an expression, so a pass only clears the flags.
            mDirtyFlags = 0;
        }
    }

    @NonNull
    public static ViewMediaPreviewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ViewMediaPreviewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        // The parent gives the root its layout params; attachToRoot decides whether it is added.
        return DataBindingUtil.<ViewMediaPreviewBinding>inflate(inflater, R.layout.view_media_preview, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static ViewMediaPreviewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ViewMediaPreviewBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // Inflated without a parent, so the root's layout_ attributes are dropped.
        return bind(inflater.inflate(R.layout.view_media_preview, null, false), bindingComponent);
    }

    @NonNull
    public static ViewMediaPreviewBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ViewMediaPreviewBinding bind(View view, DataBindingComponent bindingComponent) {
        // Rejects with a RuntimeException any view not inflated from view_media_preview, including
        // one with a null tag.
        if (!"layout/view_media_preview_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ViewMediaPreviewBinding(bindingComponent, view);
    }
}
