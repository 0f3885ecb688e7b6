/*
 * Shows a sharing sheet pinned to the bottom of the screen, offering up to three target apps
 * identified by package name. Builder checks which of them are installed through
 * Util.verifyApplication and stores a true flag for each one in the arguments bundle, keyed by
 * package name. onCreateView reads those flags into the data binding so that only installed apps
 * are enabled. A tap reaches onClick, which maps the view id to a package name, passes it to the
 * listener given by setListener, and then closes the dialog.
 */
package com.kakao.selka.bridge;

import android.app.Dialog;
import android.content.Context;
import android.databinding.BindingAdapter;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.kakao.selka.R;
import com.kakao.selka.databinding.DialogShareBinding;
import com.kakao.selka.util.Util;

public class ShareDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Each package name is used twice: as the argument key for its enabled flag and as the value
     * handed to the listener.
     */
    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    private static final String INSTAGRAM_PACKAGE = "com.instagram.android";
    private static final String STORY_PACKAGE = "com.kakao.story";

    public interface OnShareClickListener {
        void onShareItemClick(String packageName);
    }

    private DialogShareBinding mBinding;
    private OnShareClickListener mListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks for no frame around the content; the window background and placement are set in
        // onCreateDialog instead.
        setStyle(STYLE_NO_FRAME, 0);
        setCancelable(true);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        // Passes false for attaching to the parent because the DialogFragment adds the returned
        // view itself.
        mBinding = DataBindingUtil.inflate(inflater, R.layout.dialog_share, container, false);
        mBinding.setListener(this);

        // Only installed apps have a key, so absent keys read as false through the default value.
        // Arguments are expected to come from Builder.create, which never sets an empty bundle.
        Bundle args = getArguments();
        mBinding.setIsEnabledFacebook(args.getBoolean(FACEBOOK_PACKAGE, false));
        mBinding.setIsEnabledInstagram(args.getBoolean(INSTAGRAM_PACKAGE, false));
        mBinding.setIsEnabledStory(args.getBoolean(STORY_PACKAGE, false));
        return mBinding.getRoot();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Dims what lies behind the dialog to 20%, anchors the window at the bottom, and applies a
        // custom background and enter/exit animation.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = 0.2f;
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM);
        window.setBackgroundDrawableResource(R.drawable.bridge_share_background);
        window.setWindowAnimations(R.style.DialogAnimation);

        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mBinding.unbind();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes the window span the full width while its height wraps the content; this runs on
        // every resume.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(final View v) {
        // With no listener set, taps do nothing and the dialog stays open.
        if (mListener != null) {
            switch (v.getId()) {
                case R.id.bridge_share_facebook:
                    mListener.onShareItemClick(FACEBOOK_PACKAGE);
                    break;
                case R.id.bridge_share_instagram:
                    mListener.onShareItemClick(INSTAGRAM_PACKAGE);
                    break;
                case R.id.bridge_share_story:
                    mListener.onShareItemClick(STORY_PACKAGE);
                    break;
                // Any other clicked view still reports to the listener, with an empty package
                // name.
                default:
                    mListener.onShareItemClick("");
                    break;
            }
            // Dismisses even if the fragment's state has already been saved, where a plain dismiss
            // would throw.
            dismissAllowingStateLoss();
        }
    }

    /**
     * Returns this for chaining. Builder.create can return null, so the caller must check for null
     * before chaining this call.
     */
    public ShareDialogFragment setListener(final OnShareClickListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Binding adapter that sets a float right margin from a layout expression. The cast needs a
     * LinearLayout parent, and the fraction is truncated, so 12.7 becomes 12.
     */
    @BindingAdapter("android:layout_marginRight")
    public static void setLayoutMargin(final View view, final float width) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        layoutParams.rightMargin = (int) width;
        view.setLayoutParams(layoutParams);
    }

    public static class Builder {
        private Bundle args = new Bundle();

        /**
         * Probes each package once, at construction, and adds a flag only for apps that are
         * installed.
         */
        public Builder(@NonNull Context context) {
            int enableAppCount = 0;

            if (Util.verifyApplication(context, FACEBOOK_PACKAGE)) {
                args.putBoolean(FACEBOOK_PACKAGE, true);
                enableAppCount++;
            }

            if (Util.verifyApplication(context, INSTAGRAM_PACKAGE)) {
                args.putBoolean(INSTAGRAM_PACKAGE, true);
                enableAppCount++;
            }

            if (Util.verifyApplication(context, STORY_PACKAGE)) {
                args.putBoolean(STORY_PACKAGE, true);
                enableAppCount++;
            }
        }

        @Nullable
        public ShareDialogFragment create() {
            // An empty bundle means none of the three apps is installed, so no dialog is created.
            if (args.isEmpty()) {
                return null;
            }

            ShareDialogFragment shareDialogFragment = new ShareDialogFragment();
            shareDialogFragment.setArguments(args);
            return shareDialogFragment;
        }
    }
}
