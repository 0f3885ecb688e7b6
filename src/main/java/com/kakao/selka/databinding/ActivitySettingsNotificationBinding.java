/*
 * Gives the notification settings screen typed access to its push switch and marketing checkbox,
 * resolved from the inflated tree in one mapBindings pass. Instances come from inflate or bind,
 * which check the root's layout tag first. The layout has no variables or expressions, so the
 * dirty-flag cycle of invalidateAll, requestRebind and executeBindings only records whether a pass
 * is pending.
 */
package com.kakao.selka.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.kakao.selka.R;

/**
 * Binding for the notification settings screen: the push switch and the marketing checkbox, both
 * found by id and driven by SettingNotificationActivity.
 */
public class ActivitySettingsNotificationBinding extends ViewDataBinding {

    @Nullable
    private static final IncludedLayouts sIncludes = null;

    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // switchNotification goes to slot 1 and checkboxMarketingAgree to slot 2 of the bindings
        // array; slot 0 is the root LinearLayout.
        sViewsWithIds.put(R.id.switchNotification, 1);
        sViewsWithIds.put(R.id.checkboxMarketingAgree, 2);
    }

    public final CheckBox checkboxMarketingAgree;
    private final LinearLayout mboundView0;
    public final SwitchCompat switchNotification;
    /**
     * -1 sets every bit, so hasPendingBindings is true from the moment the field exists until the
     * first pass.
     */
    private long mDirtyFlags = -1L;

    public ActivitySettingsNotificationBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // 3 slots: the root plus the two ids registered above.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.checkboxMarketingAgree = (CheckBox) bindings[2];
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.switchNotification = (SwitchCompat) bindings[1];
        setRootTag(root);
        // Leaves only bit 0x1 set and asks for a pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Written under the same lock that executeBindings uses to clear the field.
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
        // Returning false tells the caller that the id was not applied.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so no change is handled here.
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
    public static ActivitySettingsNotificationBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivitySettingsNotificationBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates the layout and builds the binding for it; attachToRoot decides
        // whether the root is added to the parent.
        return DataBindingUtil.<ActivitySettingsNotificationBinding>inflate(inflater, R.layout.activity_settings_notification, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static ActivitySettingsNotificationBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivitySettingsNotificationBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // This path goes through bind, so the tag check below applies to it too.
        return bind(inflater.inflate(R.layout.activity_settings_notification, null, false), bindingComponent);
    }

    @NonNull
    public static ActivitySettingsNotificationBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivitySettingsNotificationBinding bind(View view, DataBindingComponent bindingComponent) {
        // A view not inflated from activity_settings_notification fails here with a
        // RuntimeException naming its tag, which may be null.
        if (!"layout/activity_settings_notification_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivitySettingsNotificationBinding(bindingComponent, view);
    }
}
