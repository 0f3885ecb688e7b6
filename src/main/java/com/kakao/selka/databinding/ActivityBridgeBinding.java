/*
 * Binds the bridge screen's layout to three values (a click listener, a nullable path-enabled flag
 * and a media item) and wires its buttons to that listener. The setters record which value changed
 * as a bit in a shared dirty mask and request a rebind. executeBindings later reads and clears
 * that mask under the object's lock and touches only the views that depend on the changed bits.
 * Seven buttons get fixed callbacks that forward clicks to whatever listener is current at click
 * time, while sharePath gets the listener itself. The static inflate and bind methods build an
 * instance from the activity_bridge layout.
 */
package com.kakao.selka.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.generated.callback.OnClickListener;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.kakao.selka.BR;
import com.kakao.selka.R;
import com.kakao.selka.bridge.SwipeableViewPager;
import com.kakao.selka.common.MediaInfo;
import com.kakao.selka.common.widget.StatefulImageButton;

/**
 * Implements OnClickListener.Listener so that every button callback created in the constructor
 * routes back into _internalCallbackOnClick with its own source id.
 */
public class ActivityBridgeBinding extends ViewDataBinding implements OnClickListener.Listener {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps layout ids to binding-array slots 9 to 14 for views found by id rather than by binding
     * tag; slots 0 to 8 are the tagged views.
     */
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.bridge_preview, 9);
        sViewsWithIds.put(R.id.bridge_save_complete, 10);
        sViewsWithIds.put(R.id.bridge_profile_list_container, 11);
        sViewsWithIds.put(R.id.bridge_profile_list, 12);
        sViewsWithIds.put(R.id.controlPanel, 13);
        sViewsWithIds.put(R.id.bridge_bottom, 14);
    }

    //region VARIABLE
    public final RelativeLayout bridgeBottom;
    public final ImageButton bridgeBtnBack;
    public final ImageButton bridgeBtnGuide;
    public final StatefulImageButton bridgeBtnNext;
    public final ImageButton bridgeBtnRotate;
    public final ImageButton bridgeBtnSave;
    public final ImageButton bridgeBtnShare;
    public final ImageButton bridgeBtnShareTalk;
    public final SwipeableViewPager bridgePreview;
    public final RecyclerView bridgeProfileList;
    public final FrameLayout bridgeProfileListContainer;
    public final LinearLayout bridgeSaveComplete;
    public final FrameLayout controlPanel;
    /**
     * Root view held privately, in slot 0; the constructor clears its tag after it has been
     * mapped.
     */
    private final FrameLayout rootLayout;
    public final ImageButton sharePath;
    // values
    private View.OnClickListener mListener;
    /**
     * Tri-state: null leaves sharePath at visibility 0 (View.VISIBLE), true shows it and false
     * hides it with GONE.
     */
    private Boolean mIsEnablePath;
    /**
     * When null, or when it reports a video type, the rotate button is hidden.
     */
    private MediaInfo mMediaInfo;
    // runtime
    private long mDirtyFlags = -1;
    // listeners
    private final View.OnClickListener mCallback32;
    private final View.OnClickListener mCallback31;
    private final View.OnClickListener mCallback30;
    private final View.OnClickListener mCallback29;
    private final View.OnClickListener mCallback26;
    private final View.OnClickListener mCallback28;
    private final View.OnClickListener mCallback27;
    //endregion

    public ActivityBridgeBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Collects the 15 views into an array indexed by slot, and the casts below depend on those
        // slot numbers.
        final Object[] bindings = mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds);
        this.bridgeBottom = (RelativeLayout) bindings[14];
        this.bridgeBtnBack = (ImageButton) bindings[1];
        // Clears the binding tag after mapping, so the tag no longer marks this button for binding
        // lookup.
        this.bridgeBtnBack.setTag(null);
        this.bridgeBtnGuide = (ImageButton) bindings[2];
        this.bridgeBtnGuide.setTag(null);
        this.bridgeBtnNext = (StatefulImageButton) bindings[8];
        this.bridgeBtnNext.setTag(null);
        this.bridgeBtnRotate = (ImageButton) bindings[3];
        this.bridgeBtnRotate.setTag(null);
        this.bridgeBtnSave = (ImageButton) bindings[7];
        this.bridgeBtnSave.setTag(null);
        this.bridgeBtnShare = (ImageButton) bindings[6];
        this.bridgeBtnShare.setTag(null);
        this.bridgeBtnShareTalk = (ImageButton) bindings[4];
        this.bridgeBtnShareTalk.setTag(null);
        this.bridgePreview = (SwipeableViewPager) bindings[9];
        this.bridgeProfileList = (RecyclerView) bindings[12];
        this.bridgeProfileListContainer = (FrameLayout) bindings[11];
        this.bridgeSaveComplete = (LinearLayout) bindings[10];
        this.controlPanel = (FrameLayout) bindings[13];
        this.rootLayout = (FrameLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.sharePath = (ImageButton) bindings[5];
        this.sharePath.setTag(null);
        // Stores this binding on the root view so the binding can later be found from that view.
        setRootTag(root);
        // listeners
        mCallback32 = new OnClickListener(this, 7);
        // The ids 1 to 7 passed here are the source ids that _internalCallbackOnClick switches on:
        // 1 back, 2 guide, 3 rotate, 4 share-talk, 5 share, 6 save, 7 next.
        mCallback31 = new OnClickListener(this, 6);
        mCallback30 = new OnClickListener(this, 5);
        mCallback29 = new OnClickListener(this, 4);
        mCallback26 = new OnClickListener(this, 1);
        mCallback28 = new OnClickListener(this, 3);
        mCallback27 = new OnClickListener(this, 2);
        // Forces a first full pass, so the listeners and visibilities are applied even if no
        // setter is ever called.
        invalidateAll();
    }

    //region RUNTIME
    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 0x8 stands for everything: each check in executeBindings tests a mask that
            // includes it (0x9, 0xa, 0xc, 0x8). It overwrites the initial -1 rather than OR-ing
            // into it.
            mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True from construction until executeBindings clears the mask, and again after any
            // setter.
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returns false for an unknown variable id so that callers can tell the id was not handled
        // here; known ids are cast unchecked and throw ClassCastException on a wrong type.
        boolean variableSet = true;
        switch (variableId) {
            case BR.listener: {
                setListener((View.OnClickListener) variable);
                break;
            }
            case BR.isEnablePath: {
                setIsEnablePath((Boolean) variable);
                break;
            }
            case BR.mediaInfo: {
                setMediaInfo((MediaInfo) variable);
                break;
            }
            default: {
                variableSet = false;
            }
        }
        return variableSet;
    }

    public void setListener(View.OnClickListener listener) {
        // The field is written before the lock is taken, and only the dirty bit (0x1) is set
        // inside it; executeBindings later reads the field outside the lock.
        this.mListener = listener;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        // Notifies property observers first and then schedules the rebind, which runs
        // executeBindings later instead of applying the change right away.
        notifyPropertyChanged(BR.listener);
        super.requestRebind();
    }

    public View.OnClickListener getListener() {
        return mListener;
    }

    public void setIsEnablePath(Boolean isEnablePath) {
        this.mIsEnablePath = isEnablePath;
        synchronized (this) {
            // Bit 0x2 affects only the visibility of sharePath.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.isEnablePath);
        super.requestRebind();
    }

    public Boolean getIsEnablePath() {
        return mIsEnablePath;
    }

    public void setMediaInfo(MediaInfo mediaInfo) {
        this.mMediaInfo = mediaInfo;
        synchronized (this) {
            // Bit 0x4 affects only the visibility of the rotate button.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.mediaInfo);
        super.requestRebind();
    }

    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }
    //endregion

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked (the super constructor got a count of 0), so a change
        // inside a MediaInfo is not noticed until setMediaInfo is called again.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Takes and zeroes the mask atomically; a setter that runs while binding continues sets
        // fresh bits and schedules another pass instead of being lost.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        View.OnClickListener listener = mListener;
        Boolean isEnablePath = mIsEnablePath;
        // Both visibilities default to 0, which equals View.VISIBLE, and keep that value wherever
        // no branch below assigns them.
        int sharePathVisibility = 0;
        int bridgeBtnRotateVisibility = 0;
        boolean mediaInfoIsVideoType = false;
        boolean mediaInfoIsNull = false;
        MediaInfo mediaInfo = mMediaInfo;

        // 0xa is the isEnablePath bit (0x2) plus the full-refresh bit (0x8).
        if ((dirtyFlags & 0xaL) != 0) {
            if ((dirtyFlags & 0xaL) != 0) {
                // Bits 0x100 and 0x200 record which branch was taken; nothing later in this method
                // reads them.
                if (isEnablePath != null && isEnablePath) {
                    dirtyFlags |= 0x200L;
                } else {
                    dirtyFlags |= 0x100L;
                }
            }
            if (isEnablePath != null) {
                if (isEnablePath) {
                    sharePathVisibility = View.VISIBLE;
                } else {
                    sharePathVisibility = View.GONE;
                }
            }
        }
        if ((dirtyFlags & 0xcL) != 0) {

            // 0xc joins the mediaInfo bit (0x4) with 0x8; bit 0x20 marks a null item and bit 0x10
            // a non-null one.
            mediaInfoIsNull = (mediaInfo) == (null);
            if (((dirtyFlags & 0xcL) != 0)) {
                if (mediaInfoIsNull) {
                    dirtyFlags |= 0x20L;
                } else {
                    dirtyFlags |= 0x10L;
                }
            }
        }
        // Only a non-null item sets 0x10, so isVideoType is called only on a real MediaInfo; the
        // inner null check repeats that guard.
        if (((dirtyFlags & 0x10L) != 0)) {

            if (mediaInfo != null) {
                mediaInfoIsVideoType = mediaInfo.isVideoType();
            }
        }

        if ((dirtyFlags & 0xcL) != 0) {
            boolean bridgeBtnRotateHidden;
            // Example: a null item gives hidden, so GONE; a video item gives GONE; any other item
            // gives VISIBLE.
            if (mediaInfoIsNull) {
                bridgeBtnRotateHidden = true;
            } else {
                bridgeBtnRotateHidden = mediaInfoIsVideoType;
            }
            if ((dirtyFlags & 0xcL) != 0) {
                if (bridgeBtnRotateHidden) {
                    dirtyFlags |= 0x80L;
                } else {
                    dirtyFlags |= 0x40L;
                }
            }
            if (bridgeBtnRotateHidden) {
                bridgeBtnRotateVisibility = View.GONE;
            } else {
                bridgeBtnRotateVisibility = View.VISIBLE;
            }
        }

        // The fixed callbacks never change, so they are set only on a full refresh; a new listener
        // takes effect through mListener at click time.
        if ((dirtyFlags & 0x8L) != 0) {
            this.bridgeBtnBack.setOnClickListener(mCallback26);
            this.bridgeBtnGuide.setOnClickListener(mCallback27);
            this.bridgeBtnNext.setOnClickListener(mCallback32);
            this.bridgeBtnRotate.setOnClickListener(mCallback28);
            this.bridgeBtnSave.setOnClickListener(mCallback31);
            this.bridgeBtnShare.setOnClickListener(mCallback30);
            this.bridgeBtnShareTalk.setOnClickListener(mCallback29);
        }
        if ((dirtyFlags & 0xcL) != 0) {
            this.bridgeBtnRotate.setVisibility(bridgeBtnRotateVisibility);
        }
        // sharePath holds the listener object directly, so it must be set again whenever 0x1 is
        // dirty; a null listener leaves it with a null click listener.
        if ((dirtyFlags & 0x9L) != 0) {
            this.sharePath.setOnClickListener(listener);
        }
        if ((dirtyFlags & 0xaL) != 0) {
            this.sharePath.setVisibility(sharePathVisibility);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId, View callbackArg_0) {
        // Each case has the same body; ids outside 1 to 7 fall through and do nothing.
        switch (sourceId) {
            case 7: {
                // localize variables for thread safety
                android.view.View.OnClickListener listener = mListener;


                // listener != null
                boolean listenerJavaLangObjectNull = false;
                // Reading mListener once into a local means a concurrent setListener cannot change
                // the listener between the null check and the call, and a click with no listener
                // is dropped.
                listenerJavaLangObjectNull = (listener) != (null);
                if (listenerJavaLangObjectNull) {
                    listener.onClick(callbackArg_0);
                }
                break;
            }
            case 6: {
                // localize variables for thread safety
                android.view.View.OnClickListener listener = mListener;


                // listener != null
                boolean listenerJavaLangObjectNull = false;
                listenerJavaLangObjectNull = (listener) != (null);
                if (listenerJavaLangObjectNull) {
                    listener.onClick(callbackArg_0);
                }
                break;
            }
            case 5: {
                // localize variables for thread safety
                android.view.View.OnClickListener listener = mListener;


                // listener != null
                boolean listenerJavaLangObjectNull = false;
                listenerJavaLangObjectNull = (listener) != (null);
                if (listenerJavaLangObjectNull) {
                    listener.onClick(callbackArg_0);
                }
                break;
            }
            case 4: {
                // localize variables for thread safety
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
                // localize variables for thread safety
                android.view.View.OnClickListener listener = mListener;


                // listener != null
                boolean listenerJavaLangObjectNull = false;
                listenerJavaLangObjectNull = (listener) != (null);
                if (listenerJavaLangObjectNull) {
                    listener.onClick(callbackArg_0);
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                android.view.View.OnClickListener listener = mListener;


                // listener != null
                boolean listenerJavaLangObjectNull = false;
                listenerJavaLangObjectNull = (listener) != (null);
                if (listenerJavaLangObjectNull) {
                    listener.onClick(callbackArg_0);
                }
                break;
            }
            case 1: {
                // localize variables for thread safety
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
    //region L-I

    public static ActivityBridgeBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Delegates to DataBindingUtil, which inflates the layout into root and hands back the
        // matching binding class.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static ActivityBridgeBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        return (ActivityBridgeBinding) DataBindingUtil.inflate(inflater, R.layout.activity_bridge, root, attachToRoot, bindingComponent);
    }

    public static ActivityBridgeBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    public static ActivityBridgeBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // Inflates with no parent and then runs the tag check in bind; layout params that depend
        // on a parent are not applied.
        return bind(inflater.inflate(R.layout.activity_bridge, null, false), bindingComponent);
    }

    public static ActivityBridgeBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static ActivityBridgeBinding bind(View view, DataBindingComponent bindingComponent) {
        // Rejects any view that is not the root of this layout, including a view whose tag is
        // null, with a RuntimeException rather than binding it to the wrong slots.
        if (!"layout/activity_bridge_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityBridgeBinding(bindingComponent, view);
    }
    //endregion
}
