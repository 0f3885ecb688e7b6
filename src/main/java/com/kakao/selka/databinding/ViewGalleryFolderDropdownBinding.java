/*
 * Binds one folder row of a gallery dropdown. A MediaFolderData supplies the name and item count
 * shown in two text views, and a single click callback on the row forwards clicks to the current
 * listener. Setters store the value, mark bit 0x1 for the listener or 0x2 for the data, and
 * request a rebind; 0x4 is a full invalidation, which the constructor sets. executeBindings
 * rewrites both texts when the data changed or on full invalidation, and attaches the click
 * callback only on full invalidation.
 */
package com.kakao.selka.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.generated.callback.OnClickListener;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kakao.selka.BR;
import com.kakao.selka.R;
import com.kakao.selka.gallery.MediaFolderData;

public class ViewGalleryFolderDropdownBinding extends ViewDataBinding implements OnClickListener.Listener {

    @Nullable
    private static final IncludedLayouts sIncludes = null;

    @Nullable
    private static final SparseIntArray sViewsWithIds = null;

    public final TextView count;
    private final FrameLayout container;
    private final RelativeLayout folderItem;
    private long mDirtyFlags = -1L;
    public final TextView name;
    private View.OnClickListener mListener;
    private MediaFolderData mData;
    /**
     * Callback id 1; _internalCallbackOnClick ignores the id because this is the only callback.
     */
    private final OnClickListener folderCallback;

    public ViewGalleryFolderDropdownBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.count = (TextView) bindings[3];
        this.count.setTag(null);
        this.container = (FrameLayout) bindings[0];
        this.container.setTag(null);
        this.folderItem = (RelativeLayout) bindings[1];
        this.folderItem.setTag(null);
        this.name = (TextView) bindings[2];
        this.name.setTag(null);
        setRootTag(root);
        // listeners
        folderCallback = new OnClickListener(this, 1);
        // Must follow the creation of folderCallback, since the first binding pass attaches it to
        // the row.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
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
     * Unknown ids return false; the data cast throws ClassCastException for any object that is not
     * a MediaFolderData.
     */
    public boolean setVariable(int variableId, Object variable) {
        switch (variableId) {
            case BR.listener:
                setListener((android.view.View.OnClickListener) variable);
                return true;
            case BR.data:
                setData((com.kakao.selka.gallery.MediaFolderData) variable);
                return true;
        }
        return false;
    }

    public void setListener(@Nullable android.view.View.OnClickListener listener) {
        this.mListener = listener;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        // No mask in executeBindings tests 0x1; the callback reads mListener at click time, so a
        // new listener takes effect without rebinding views.
        notifyPropertyChanged(BR.listener);
        super.requestRebind();
    }

    @Nullable
    public android.view.View.OnClickListener getListener() {
        return mListener;
    }

    public void setData(@Nullable com.kakao.selka.gallery.MediaFolderData data) {
        this.mData = data;
        synchronized (this) {
            // Setting the same object again still marks it dirty, so the texts are reread from its
            // current fields.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.data);
        super.requestRebind();
    }

    @Nullable
    public com.kakao.selka.gallery.MediaFolderData getData() {
        return mData;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Copy and clear under the lock, so a setter running during the pass schedules another
            // rebind rather than being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        final MediaFolderData data = mData;
        int dataCount = 0;
        String dataTitle = null;
        String countText = null;
        String nameText = null;

        // Mask 0x6 is data (0x2) or full invalidation (0x4). Null data leaves count 0 and title
        // null, so the row shows "0" and the all-albums string; data with count 12 and title
        // Camera shows "12" and Camera.
        if ((dirtyFlags & 0x6L) != 0) {
            if (data != null) {
                dataCount = data.count;
                dataTitle = data.title;
            }
            countText = String.valueOf(dataCount);
            // a folder without a title stands for all media
            if (dataTitle == null) {
                // The label is read from the name view's resources.
                nameText = name.getResources().getString(R.string.gallery_album_name_all);
            } else {
                nameText = dataTitle;
            }
        }
        if ((dirtyFlags & 0x6L) != 0) {
            TextViewBindingAdapter.setText(this.count, countText);
            TextViewBindingAdapter.setText(this.name, nameText);
        }
        if ((dirtyFlags & 0x4L) != 0) {
            // Only a full invalidation attaches the callback; later data or listener changes keep
            // the one already set.
            this.folderItem.setOnClickListener(folderCallback);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId, android.view.View callbackArg_0) {
        // listener
        android.view.View.OnClickListener listener = mListener;
        // listener != null
        boolean listenerJavaLangObjectNull = false;

        // Clicks with no listener set do nothing; otherwise the row view is passed on as the
        // clicked view.
        listenerJavaLangObjectNull = (listener) != (null);
        if (listenerJavaLangObjectNull) {
            listener.onClick(callbackArg_0);
        }
    }

    @NonNull
    public static ViewGalleryFolderDropdownBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ViewGalleryFolderDropdownBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        return DataBindingUtil.<ViewGalleryFolderDropdownBinding>inflate(inflater, R.layout.view_gallery_folder_dropdown, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static ViewGalleryFolderDropdownBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ViewGalleryFolderDropdownBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // Inflates without a parent and runs the tag check in bind.
        return bind(inflater.inflate(R.layout.view_gallery_folder_dropdown, null, false), bindingComponent);
    }

    @NonNull
    public static ViewGalleryFolderDropdownBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ViewGalleryFolderDropdownBinding bind(View view, DataBindingComponent bindingComponent) {
        // Any view not tagged with this layout's tag throws a RuntimeException before
        // construction.
        if (!"layout/view_gallery_folder_dropdown_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ViewGalleryFolderDropdownBinding(bindingComponent, view);
    }


}
