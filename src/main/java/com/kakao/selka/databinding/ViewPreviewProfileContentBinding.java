/*
 * Maps the circular image view and circular video view of the profile content layout into typed
 * final fields, with no variables to bind. invalidateAll marks the single dirty bit and requests a
 * rebind; executeBindings only clears it, so the bit serves hasPendingBindings alone. Views are
 * found once in the constructor, which every inflate and bind path reaches, and the casts fail at
 * construction if the layout holds other view types under these ids.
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

import com.kakao.selka.R;
import com.kakao.selka.preview.CircularImageView;
import com.kakao.selka.preview.CircularTextureVideoView;

/**
 * Binding for the inside of ProfileContentLayout: MediaPreview's two views in their circular
 * forms, which ProfileContentLayout casts to.
 */
public class ViewPreviewProfileContentBinding extends ViewDataBinding {

    /**
     * The layout includes no other layouts.
     */
    @Nullable
    private static final IncludedLayouts sIncludes = null;

    /**
     * Same ids as view_media_preview, mapped to slot 1 for video and 2 for image; the root is slot
     * 0.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.media_preview_video, 1);
        sViewsWithIds.put(R.id.media_preview_image, 2);
    }

    private final FrameLayout mboundView0;
    public final CircularImageView mediaPreviewImage;
    public final CircularTextureVideoView mediaPreviewVideo;
    /**
     * One meaningful bit, 0x1; -1 is replaced by the constructor's invalidateAll.
     */
    private long mDirtyFlags = -1L;

    public ViewPreviewProfileContentBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Three slots: root, video, image.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.mboundView0 = (FrameLayout) bindings[0];
        // Clears the marker tag that let mapBindings find the root; setRootTag then puts this
        // binding there.
        this.mboundView0.setTag(null);
        this.mediaPreviewImage = (CircularImageView) bindings[2];
        this.mediaPreviewVideo = (CircularTextureVideoView) bindings[1];
        setRootTag(root);
        // Queues the single pass that brings the pending flag back to zero.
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
        // Returns false for every id, so setting any variable on this binding has no effect.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable is registered, so this never asks for a rebind.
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
    public static ViewPreviewProfileContentBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ViewPreviewProfileContentBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        // Parent layout params apply to the root; attachToRoot controls whether it is added.
        return DataBindingUtil.<ViewPreviewProfileContentBinding>inflate(inflater, R.layout.view_preview_profile_content, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static ViewPreviewProfileContentBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ViewPreviewProfileContentBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // No parent, so the root's layout_ attributes do not apply.
        return bind(inflater.inflate(R.layout.view_preview_profile_content, null, false), bindingComponent);
    }

    @NonNull
    public static ViewPreviewProfileContentBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ViewPreviewProfileContentBinding bind(View view, DataBindingComponent bindingComponent) {
        // The tag marks a root inflated from view_preview_profile_content; anything else throws.
        if (!"layout/view_preview_profile_content_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ViewPreviewProfileContentBinding(bindingComponent, view);
    }
}
