/*
 * Binds the activity_policy layout: five tappable rows, a progress bar, and a text view whose
 * contents decide whether the rights row is shown. Each row gets its own callback object carrying
 * a source id from 1 to 5. Every tap comes back through _internalCallbackOnClick, which forwards
 * it with the tapped view to whatever listener is held at that moment. A text watcher on
 * itemPolicyRightText sets a dirty bit when the text changes, and executeBindings then recomputes
 * that row's visibility from the text length.
 */
package com.kakao.selka.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kakao.selka.BR;
import com.kakao.selka.R;

public class ActivityPolicyBinding extends ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        // progressBar and itemPolicyRightText are found by id and go into slots 6 and 7. The other
        // views fill slots 0 to 5 by binding tag.
        sViewsWithIds.put(R.id.progressBar, 6);
        sViewsWithIds.put(R.id.itemPolicyRightText, 7);
    }
    // views
    public final android.widget.FrameLayout itemOpenSourceLicence;
    public final android.widget.FrameLayout itemPolicyOpPolicy;
    public final android.widget.FrameLayout itemPolicyPrivacy;
    public final android.widget.FrameLayout itemPolicyRight;
    public final android.widget.TextView itemPolicyRightText;
    public final android.widget.FrameLayout itemTerms;
    private final android.widget.FrameLayout mboundView0;
    public final android.support.v4.widget.ContentLoadingProgressBar progressBar;
    // variables
    private android.view.View.OnClickListener mListener;
    /**
     * Bits: 0x1 means the listener changed, 0x2 means the right-row text changed, and 0x4 means a
     * full rebind. Bits 0x8 and 0x10 are only ever set on the local copy inside executeBindings.
     */
    private long mDirtyFlags = -1L;
    // listeners
    private final android.view.View.OnClickListener mCallback11;
    private final android.view.View.OnClickListener mCallback10;
    private final android.view.View.OnClickListener mCallback12;
    private final android.view.View.OnClickListener mCallback9;
    private final android.view.View.OnClickListener mCallback8;
    // Inverse Binding Event Handlers
    private android.databinding.InverseBindingListener itemPolicyRightTextAttrChanged = new android.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // text of itemPolicyRightText changed: mark it dirty and rebind
            synchronized(this) {
                ActivityPolicyBinding.this.mDirtyFlags = ActivityPolicyBinding.this.mDirtyFlags | 0x2L;
            }
            ActivityPolicyBinding.this.requestRebind();
        }
    };

    public ActivityPolicyBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Gathers eight views. Tagged views have their tags cleared once they are found, while the
        // two views found by id keep theirs.
        final Object[] bindings = mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds);
        this.itemOpenSourceLicence = (android.widget.FrameLayout) bindings[5];
        this.itemOpenSourceLicence.setTag(null);
        this.itemPolicyOpPolicy = (android.widget.FrameLayout) bindings[3];
        this.itemPolicyOpPolicy.setTag(null);
        this.itemPolicyPrivacy = (android.widget.FrameLayout) bindings[2];
        this.itemPolicyPrivacy.setTag(null);
        this.itemPolicyRight = (android.widget.FrameLayout) bindings[4];
        this.itemPolicyRight.setTag(null);
        this.itemPolicyRightText = (android.widget.TextView) bindings[7];
        this.itemTerms = (android.widget.FrameLayout) bindings[1];
        this.itemTerms.setTag(null);
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.progressBar = (android.support.v4.widget.ContentLoadingProgressBar) bindings[6];
        setRootTag(root);
        // listeners
        mCallback11 = new android.databinding.generated.callback.OnClickListener(this, 4);
        mCallback10 = new android.databinding.generated.callback.OnClickListener(this, 3);
        mCallback12 = new android.databinding.generated.callback.OnClickListener(this, 5);
        mCallback9 = new android.databinding.generated.callback.OnClickListener(this, 2);
        mCallback8 = new android.databinding.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // A full rebind keeps only bit 0x4, which executeBindings treats as covering both
                // the click setup and the visibility check.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returns false for any variable id other than listener.
        boolean variableSet = true;
        switch(variableId) {
            case BR.listener:
                setListener((android.view.View.OnClickListener) variable);
                break;
            default:
                variableSet = false;
                break;
        }
        return variableSet;
    }

    /**
     * Sets bit 0x1 and requests a rebind. executeBindings only tests masks 0x4 and 0x6, so this
     * bit alone changes no view; the click callbacks read the new listener when a row is tapped.
     */
    public void setListener(android.view.View.OnClickListener Listener) {
        this.mListener = Listener;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.listener);
        super.requestRebind();
    }
    public android.view.View.OnClickListener getListener() {
        return mListener;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // This layout tracks no observable fields, so a field change never causes a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Reads and clears the flags in one locked step. Any change made while the views are
            // being updated therefore sets fresh bits for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.view.View.OnClickListener listener = mListener;
        java.lang.CharSequence itemPolicyRightTextText = null;
        int itemPolicyRightTextTextLength = 0;
        boolean itemPolicyRightTextTextNotEmpty = false;
        int itemPolicyRightVisibility = 0;

        // Mask 0x6 runs on a text change or on a full rebind. The text is read back from the view
        // itself rather than from a variable.
        if ((dirtyFlags & 0x6L) != 0) {

                itemPolicyRightTextText = itemPolicyRightText.getText();
                // Null text leaves the length at 0, so it counts as empty.
                if (itemPolicyRightTextText != null) {
                    itemPolicyRightTextTextLength = itemPolicyRightTextText.length();
                }

                // For example, text "Terms" has length 5, which makes the row VISIBLE. Empty or
                // null text gives length 0 and View.GONE.
                itemPolicyRightTextTextNotEmpty = itemPolicyRightTextTextLength != 0;

                if((dirtyFlags & 0x6L) != 0) {
                    // Records the branch taken in the local copy of the flags: 0x10 for non-empty
                    // text and 0x8 for empty text.
                    if(itemPolicyRightTextTextNotEmpty) {
                            dirtyFlags |= 0x10L;
                    }
                    else {
                            dirtyFlags |= 0x8L;
                    }
                }

                // show itemPolicyRight only when its text is not empty
                itemPolicyRightVisibility = (itemPolicyRightTextTextNotEmpty) ? (View.VISIBLE) : (View.GONE);
        }

        // Runs only on a full rebind. It attaches the five click callbacks and the text watcher,
        // so they are not installed again on every text change.
        if ((dirtyFlags & 0x4L) != 0) {
            this.itemOpenSourceLicence.setOnClickListener(mCallback12);
            this.itemPolicyOpPolicy.setOnClickListener(mCallback10);
            this.itemPolicyPrivacy.setOnClickListener(mCallback9);
            this.itemPolicyRight.setOnClickListener(mCallback11);
            android.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.itemPolicyRightText, (android.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (android.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (android.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, itemPolicyRightTextAttrChanged);
            this.itemTerms.setOnClickListener(mCallback8);
        }
        // In the same first pass, this sets the initial visibility of itemPolicyRight right after
        // the watcher is attached.
        if ((dirtyFlags & 0x6L) != 0) {
            this.itemPolicyRight.setVisibility(itemPolicyRightVisibility);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // Each case reads mListener into a local once and calls it only if it is non-null, so a
        // tap with no listener set does nothing. All five cases behave the same, so the listener
        // tells rows apart only by the view passed in.
        switch(sourceId) {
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
        }
    }
    public static ActivityPolicyBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static ActivityPolicyBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        return (ActivityPolicyBinding)DataBindingUtil.inflate(inflater, R.layout.activity_policy, root, attachToRoot, bindingComponent);
    }
    public static ActivityPolicyBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    public static ActivityPolicyBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // Inflates with no parent and binds the result directly.
        return bind(inflater.inflate(R.layout.activity_policy, null, false), bindingComponent);
    }
    public static ActivityPolicyBinding bind(android.view.View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    public static ActivityPolicyBinding bind(android.view.View view, DataBindingComponent bindingComponent) {
        // Throws a RuntimeException unless the view's tag names this layout.
        if (!"layout/activity_policy_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityPolicyBinding(bindingComponent, view);
    }
}
