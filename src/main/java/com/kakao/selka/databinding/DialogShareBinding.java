/*
 * Binds the share sheet's three targets to four variables: one click listener shared by all three
 * targets and one enabled flag for each. Every setter stores its value, ORs in its own dirty bit
 * under the lock and requests a rebind. executeBindings takes a snapshot of the flags, clears
 * them, and then updates only the views whose bit, or the full-rebind bit, is set. Variables can
 * be set in any order, and each change only queues a pass.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kakao.selka.BR;
import com.kakao.selka.R;

/**
 * Binding for the share sheet. Each target passes clicks to the listener variable and is enabled
 * only when its isEnabled variable is true, so a target whose app is missing stays visible but
 * cannot be tapped. Dirty bits: 0x1 listener, 0x2 isEnabledFacebook, 0x4 isEnabledInstagram, 0x8
 * isEnabledStory, 0x10 full rebind.
 */
public class DialogShareBinding extends ViewDataBinding {

    @Nullable
    private static final IncludedLayouts sIncludes = null;

    /**
     * No view is looked up by id; the root and all three targets are reached through their tags.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;

    public final TextView bridgeShareFacebook;
    public final TextView bridgeShareInstagram;
    public final TextView bridgeShareStory;
    private final LinearLayout mboundView0;
    private View.OnClickListener mListener;
    /**
     * The enabled flags default to false, so after the first pass every target is disabled unless
     * its setter has run.
     */
    private boolean mIsEnabledFacebook;
    private boolean mIsEnabledInstagram;
    private boolean mIsEnabledStory;
    /**
     * All bits are set at first; the constructor's invalidateAll narrows the value to 0x10.
     */
    private long mDirtyFlags = -1L;

    public DialogShareBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // 4 slots: the root at 0 and the three targets at 1 to 3, in the order the constructor
        // reads them.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.bridgeShareFacebook = (TextView) bindings[1];
        this.bridgeShareFacebook.setTag(null);
        this.bridgeShareInstagram = (TextView) bindings[2];
        this.bridgeShareInstagram.setTag(null);
        this.bridgeShareStory = (TextView) bindings[3];
        this.bridgeShareStory.setTag(null);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // This is an assignment, not an OR: any pending variable bits are replaced, and 0x10
            // alone makes every branch of executeBindings run.
            mDirtyFlags = 0x10L;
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

    @Override
    public boolean setVariable(int variableId, Object variable) {
        switch (variableId) {
            case BR.listener:
                setListener((View.OnClickListener) variable);
                return true;
            case BR.isEnabledFacebook:
                // Unboxes the Object: a null value throws NullPointerException and a non-Boolean
                // throws ClassCastException.
                setIsEnabledFacebook((boolean) variable);
                return true;
            case BR.isEnabledInstagram:
                setIsEnabledInstagram((boolean) variable);
                return true;
            case BR.isEnabledStory:
                setIsEnabledStory((boolean) variable);
                return true;
        }
        return false;
    }

    public void setListener(@Nullable View.OnClickListener listener) {
        this.mListener = listener;
        synchronized (this) {
            // Bit 0x1 alone reaches only the listener branch in executeBindings.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.listener);
        super.requestRebind();
    }

    @Nullable
    public View.OnClickListener getListener() {
        return mListener;
    }

    public void setIsEnabledFacebook(boolean isEnabledFacebook) {
        this.mIsEnabledFacebook = isEnabledFacebook;
        synchronized (this) {
            // Bit 0x2 alone reaches only the Facebook enabled branch.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.isEnabledFacebook);
        super.requestRebind();
    }

    public boolean getIsEnabledFacebook() {
        return mIsEnabledFacebook;
    }

    public void setIsEnabledInstagram(boolean isEnabledInstagram) {
        this.mIsEnabledInstagram = isEnabledInstagram;
        synchronized (this) {
            // For example, this sets 0x4. Then 0x4 & 0x11, 0x4 & 0x12 and 0x4 & 0x18 are all 0,
            // while 0x4 & 0x14 = 0x4, so the pass touches only the Instagram target.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.isEnabledInstagram);
        super.requestRebind();
    }

    public boolean getIsEnabledInstagram() {
        return mIsEnabledInstagram;
    }

    public void setIsEnabledStory(boolean isEnabledStory) {
        this.mIsEnabledStory = isEnabledStory;
        synchronized (this) {
            // Bit 0x8 alone reaches only the Story enabled branch.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.isEnabledStory);
        super.requestRebind();
    }

    public boolean getIsEnabledStory() {
        return mIsEnabledStory;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            // The snapshot and the clear happen together under the lock, so bits set by a setter
            // during this pass survive for the next one.
            mDirtyFlags = 0;
        }
        final View.OnClickListener listener = mListener;
        final boolean isEnabledFacebook = mIsEnabledFacebook;
        final boolean isEnabledInstagram = mIsEnabledInstagram;
        // A setter that runs after the snapshot may already be read here, and its bit still causes
        // one more pass with the same value.
        final boolean isEnabledStory = mIsEnabledStory;

        // Each mask is that variable's bit plus the full rebind bit 0x10.
        if ((dirtyFlags & 0x11L) != 0) {
            this.bridgeShareFacebook.setOnClickListener(listener);
            this.bridgeShareInstagram.setOnClickListener(listener);
            // A null listener is set as well, which leaves taps on all three targets unhandled.
            this.bridgeShareStory.setOnClickListener(listener);
        }
        if ((dirtyFlags & 0x12L) != 0) {
            this.bridgeShareFacebook.setEnabled(isEnabledFacebook);
        }
        if ((dirtyFlags & 0x14L) != 0) {
            this.bridgeShareInstagram.setEnabled(isEnabledInstagram);
        }
        if ((dirtyFlags & 0x18L) != 0) {
            this.bridgeShareStory.setEnabled(isEnabledStory);
        }
    }

    @NonNull
    public static DialogShareBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static DialogShareBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        return DataBindingUtil.<DialogShareBinding>inflate(inflater, R.layout.dialog_share, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static DialogShareBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static DialogShareBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(R.layout.dialog_share, null, false), bindingComponent);
    }

    @NonNull
    public static DialogShareBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static DialogShareBinding bind(View view, DataBindingComponent bindingComponent) {
        // Rejects any view not inflated from dialog_share with a RuntimeException.
        if (!"layout/dialog_share_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new DialogShareBinding(bindingComponent, view);
    }
}
