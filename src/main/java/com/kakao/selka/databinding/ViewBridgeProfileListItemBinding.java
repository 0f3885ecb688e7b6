/*
 * Binds a profile list slot that shows either a plus button, or a data container holding a
 * circular thumbnail and a delete button, depending on hasData. Setters store the listener and
 * hasData, mark dirty bits 0x1 and 0x2 and request a rebind; bit 0x4 marks a full invalidation,
 * which the constructor sets. executeBindings toggles visibility and, only on full invalidation,
 * installs three fixed click callbacks. Each callback calls back into _internalCallbackOnClick
 * with its own id, which reads mListener at click time, so changing the listener needs no view
 * update.
 */
package com.kakao.selka.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.generated.callback.OnClickListener;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.kakao.selka.BR;
import com.kakao.selka.R;
import com.kakao.selka.common.widget.StatefulImageButton;
import com.kakao.selka.preview.CircularImageView;

public class ViewBridgeProfileListItemBinding extends ViewDataBinding implements OnClickListener.Listener {

    @Nullable
    private static final IncludedLayouts sIncludes = null;

    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // The thumbnail wrapper is looked up by id into slot 5 and is not bound to any value, so
        // its tag is left alone.
        sViewsWithIds.put(R.id.thumbnail_wrapper, 5);
    }

    public final ImageButton delete;
    private final FrameLayout container;
    private final FrameLayout dataContainer;
    private long mDirtyFlags = -1L;
    public final StatefulImageButton plus;
    public final CircularImageView thumbnail;
    public final FrameLayout thumbnailWrapper;
    private View.OnClickListener mListener;
    private boolean mHasData;
    /**
     * Per-instance callbacks created once in the constructor; their ids 3, 2 and 1 select the
     * branch in _internalCallbackOnClick.
     */
    private final OnClickListener deleteCallback;
    private final OnClickListener thumbnailCallback;
    private final OnClickListener plusCallback;

    public ViewBridgeProfileListItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Slots 0 to 4 are tagged views whose tags are cleared after lookup; slot 5 comes from the
        // id table.
        final Object[] bindings = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
        this.delete = (ImageButton) bindings[4];
        this.delete.setTag(null);
        this.container = (FrameLayout) bindings[0];
        this.container.setTag(null);
        this.dataContainer = (FrameLayout) bindings[2];
        this.dataContainer.setTag(null);
        this.plus = (StatefulImageButton) bindings[1];
        this.plus.setTag(null);
        this.thumbnail = (CircularImageView) bindings[3];
        this.thumbnail.setTag(null);
        this.thumbnailWrapper = (FrameLayout) bindings[5];
        setRootTag(root);
        // listeners
        deleteCallback = new OnClickListener(this, 3);
        thumbnailCallback = new OnClickListener(this, 2);
        plusCallback = new OnClickListener(this, 1);
        // Runs after the callbacks exist, because the first binding pass installs them on the
        // views.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Overwrites the bits with 0x4, which is part of both masks in executeBindings, so
            // every view is rewritten.
            mDirtyFlags = 0x4L;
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
     * Unknown ids return false; a null hasData value throws when unboxed.
     */
    public boolean setVariable(int variableId, Object variable) {
        switch (variableId) {
            case BR.listener:
                setListener((android.view.View.OnClickListener) variable);
                return true;
            case BR.hasData:
                setHasData((boolean) variable);
                return true;
        }
        return false;
    }

    public void setListener(@Nullable android.view.View.OnClickListener listener) {
        this.mListener = listener;
        synchronized (this) {
            // No mask in executeBindings tests 0x1, so this only notifies observers; clicks pick
            // up the new listener because the callbacks read mListener when fired.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.listener);
        super.requestRebind();
    }

    @Nullable
    public android.view.View.OnClickListener getListener() {
        return mListener;
    }

    public void setHasData(boolean hasData) {
        this.mHasData = hasData;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.hasData);
        super.requestRebind();
    }

    public boolean getHasData() {
        return mHasData;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Snapshot and clear under the lock, so setters running during the pass set new bits
            // and request another rebind.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        final boolean hasData = mHasData;
        int plusVisibility = 0;
        int dataContainerVisibility = 0;

        // the plus button is shown only without data, the data container only with it
        if ((dirtyFlags & 0x6L) != 0) {
            // Mask 0x6 is hasData (0x2) or full invalidation (0x4); hasData true gives plus GONE
            // and data container VISIBLE, false gives the reverse, so exactly one of them is
            // shown.
            plusVisibility = hasData ? View.GONE : View.VISIBLE;
            dataContainerVisibility = hasData ? View.VISIBLE : View.GONE;
        }
        if ((dirtyFlags & 0x4L) != 0) {
            // Only a full invalidation reaches here, and the same callback objects are reattached
            // each time.
            this.delete.setOnClickListener(deleteCallback);
            this.plus.setOnClickListener(plusCallback);
            this.thumbnail.setOnClickListener(thumbnailCallback);
        }
        if ((dirtyFlags & 0x6L) != 0) {
            this.dataContainer.setVisibility(dataContainerVisibility);
            this.plus.setVisibility(plusVisibility);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId, android.view.View callbackArg_0) {
        // Ids 1, 2 and 3 come from the plus, thumbnail and delete callbacks; all three forward to
        // the current listener, which can tell them apart by the clicked view. Any other id does
        // nothing.
        switch (sourceId) {
            case 1: {
                // listener
                android.view.View.OnClickListener listener = mListener;
                // listener != null
                boolean listenerJavaLangObjectNull = false;

                listenerJavaLangObjectNull = (listener) != (null);
                // A click while no listener is set is dropped.
                if (listenerJavaLangObjectNull) {
                    listener.onClick(callbackArg_0);
                }
                break;
            }
            case 2: {
                // listener
                android.view.View.OnClickListener listener = mListener;
                // listener != null
                boolean listenerJavaLangObjectNull = false;

                listenerJavaLangObjectNull = (listener) != (null);
                if (listenerJavaLangObjectNull) {
                    listener.onClick(callbackArg_0);
                }
                break;
            }
            case 3: {
                // listener
                android.view.View.OnClickListener listener = mListener;
                // listener != null
                boolean listenerJavaLangObjectNull = false;

                listenerJavaLangObjectNull = (listener) != (null);
                if (listenerJavaLangObjectNull) {
                    listener.onClick(callbackArg_0);
                }
                break;
            }
        }
    }

    @NonNull
    public static ViewBridgeProfileListItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ViewBridgeProfileListItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates the layout and creates this binding, attaching to root only if
        // asked.
        return DataBindingUtil.<ViewBridgeProfileListItemBinding>inflate(inflater, R.layout.view_bridge_profile_list_item, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static ViewBridgeProfileListItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ViewBridgeProfileListItemBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // Inflates without a parent and goes through bind, so the layout tag check still runs.
        return bind(inflater.inflate(R.layout.view_bridge_profile_list_item, null, false), bindingComponent);
    }

    @NonNull
    public static ViewBridgeProfileListItemBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ViewBridgeProfileListItemBinding bind(View view, DataBindingComponent bindingComponent) {
        // Rejects any view whose tag is not this layout's tag, including an untagged view, with a
        // RuntimeException.
        if (!"layout/view_bridge_profile_list_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ViewBridgeProfileListItemBinding(bindingComponent, view);
    }


}
