/*
 * Looks up the preview, overlay and progress bar of the profile wrapper once and exposes them as
 * typed final fields; there are no bound expressions. The single dirty bit is set by
 * invalidateAll, which also requests a rebind, and cleared by executeBindings, so
 * hasPendingBindings is true only between the two. All inflate and bind entry points end in the
 * constructor, the bind path after checking the root's tag.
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
import android.widget.ProgressBar;

import com.kakao.selka.R;
import com.kakao.selka.bridge.ProfileOverlayView;
import com.kakao.selka.common.MediaPreview;

/**
 * Binding for the inside of ProfileWrapper: the media preview, the profile circle overlay on top
 * of it and the loading spinner.
 */
public class ViewProfileWrapperBinding extends ViewDataBinding {

    /**
     * No included layouts.
     */
    @Nullable
    private static final IncludedLayouts sIncludes = null;

    /**
     * Slot numbers for mapBindings: preview 1, overlay 2, progress bar 3, root 0.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.profile_preview, 1);
        sViewsWithIds.put(R.id.profile_overlay, 2);
        sViewsWithIds.put(R.id.profile_progressbar, 3);
    }

    private final FrameLayout mboundView0;
    public final ProfileOverlayView profileOverlay;
    public final MediaPreview profilePreview;
    public final ProgressBar profileProgressbar;
    /**
     * Starts with all bits set; the constructor's invalidateAll leaves just 0x1.
     */
    private long mDirtyFlags = -1L;

    public ViewProfileWrapperBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Four slots: the root and the three id'd views.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.mboundView0 = (FrameLayout) bindings[0];
        // The root's tag was just a marker for mapBindings; setRootTag reuses it to point back to
        // this binding.
        this.mboundView0.setTag(null);
        this.profileOverlay = (ProfileOverlayView) bindings[2];
        // Fails with ClassCastException if the layout puts another view type under
        // profile_preview.
        this.profilePreview = (MediaPreview) bindings[1];
        this.profileProgressbar = (ProgressBar) bindings[3];
        setRootTag(root);
        // Queues the one pass this binding needs, which only resets the flag.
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
        // No variable exists, so every id is refused.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With nothing observed, no field change can trigger a rebind.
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
    public static ViewProfileWrapperBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ViewProfileWrapperBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        // Parent params apply to the root; attachToRoot decides whether it is added.
        return DataBindingUtil.<ViewProfileWrapperBinding>inflate(inflater, R.layout.view_profile_wrapper, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static ViewProfileWrapperBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ViewProfileWrapperBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // Inflated with no parent, so the root's layout_ attributes are ignored and nothing is
        // attached.
        return bind(inflater.inflate(R.layout.view_profile_wrapper, null, false), bindingComponent);
    }

    @NonNull
    public static ViewProfileWrapperBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ViewProfileWrapperBinding bind(View view, DataBindingComponent bindingComponent) {
        // A view from another layout, or one with no tag, throws instead of being bound.
        if (!"layout/view_profile_wrapper_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ViewProfileWrapperBinding(bindingComponent, view);
    }
}
