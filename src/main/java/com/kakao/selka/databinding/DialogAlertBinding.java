/*
 * Connects the alert dialog's two buttons to one click-listener variable and exposes the icon,
 * title and message views for direct use. setListener stores the listener, sets its dirty bit and
 * requests a rebind. executeBindings then reads and clears the flags under the lock, and attaches
 * the listener to both buttons when either the listener bit or the full-rebind bit is set.
 * Instances come from inflate or bind, which check the root's layout tag first.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kakao.selka.BR;
import com.kakao.selka.R;

/**
 * Binding for the alert dialog. Both buttons pass clicks to the listener variable, which tells
 * them apart by view id; icon, title and message are filled in by AlertDialogFragment. Dirty bits:
 * 0x1 listener, 0x2 full rebind.
 */
public class DialogAlertBinding extends ViewDataBinding {

    @Nullable
    private static final IncludedLayouts sIncludes = null;

    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // The buttons are not listed here. They are reached in slots 1 and 2 through their own
        // tags, which the constructor then clears.
        sViewsWithIds.put(R.id.icon, 3);
        sViewsWithIds.put(R.id.title, 4);
        sViewsWithIds.put(R.id.message, 5);
    }

    public final ImageView icon;
    private final LinearLayout mboundView0;
    public final TextView message;
    public final Button popupCancel;
    public final Button popupOk;
    public final TextView title;
    private View.OnClickListener mListener;
    /**
     * Starts with every bit set; the constructor's invalidateAll replaces this with 0x2 alone.
     */
    private long mDirtyFlags = -1L;

    public DialogAlertBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
        this.icon = (ImageView) bindings[3];
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.message = (TextView) bindings[5];
        this.popupCancel = (Button) bindings[2];
        // The tag used to find this button during mapBindings is cleared once the button is held.
        this.popupCancel.setTag(null);
        this.popupOk = (Button) bindings[1];
        this.popupOk.setTag(null);
        this.title = (TextView) bindings[4];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // This replaces rather than ORs, so a pending listener bit is dropped; the full-rebind
            // bit still covers the listener in executeBindings.
            mDirtyFlags = 0x2L;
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
            // Set by id through the generic variable API; a value that is not a
            // View.OnClickListener throws ClassCastException.
            case BR.listener:
                setListener((View.OnClickListener) variable);
                return true;
        }
        return false;
    }

    public void setListener(@Nullable View.OnClickListener listener) {
        // The field is written before the flag is taken under the lock, so a pass that sees bit
        // 0x1 also sees the new listener.
        this.mListener = listener;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        // Notifies observers of the binding's own properties, separately from the view rebind
        // requested next.
        notifyPropertyChanged(BR.listener);
        super.requestRebind();
    }

    @Nullable
    public View.OnClickListener getListener() {
        return mListener;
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
            // Copy and clear happen under the lock, so a setter that runs during this pass sets
            // fresh bits that trigger another pass rather than being lost.
            mDirtyFlags = 0;
        }
        final View.OnClickListener listener = mListener;

        // 0x3 is a listener change or a full rebind. A null listener is passed on as well, so the
        // view stops forwarding clicks.
        if ((dirtyFlags & 0x3L) != 0) {
            this.popupCancel.setOnClickListener(listener);
            // For example, after setListener(l) the flags are 0x1; 0x1 & 0x3 = 0x1, so both
            // buttons get l.
            this.popupOk.setOnClickListener(listener);
        }
    }

    @NonNull
    public static DialogAlertBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static DialogAlertBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        return DataBindingUtil.<DialogAlertBinding>inflate(inflater, R.layout.dialog_alert, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static DialogAlertBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static DialogAlertBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(R.layout.dialog_alert, null, false), bindingComponent);
    }

    @NonNull
    public static DialogAlertBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static DialogAlertBinding bind(View view, DataBindingComponent bindingComponent) {
        // A view inflated from any other layout fails with a RuntimeException naming its tag.
        if (!"layout/dialog_alert_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new DialogAlertBinding(bindingComponent, view);
    }
}
