/*
 * Builds a bottom-anchored alert with either a typed icon or a title, an optional message, and OK
 * and cancel buttons. Builder puts every option into an arguments bundle, and onCreate turns that
 * bundle into fields. onCreateDialog and onCreateView apply those fields to the window and the
 * inflated binding. Click listeners are held only in fields set after creation, and they decide
 * both what a click does and whether the cancel button appears.
 */
package com.kakao.selka.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.databinding.DataBindingUtil;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.kakao.selka.R;
import com.kakao.selka.databinding.DialogAlertBinding;

public class AlertDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * String resources for title and message are resolved right away with the builder's context,
     * while button labels are stored as resource ids and resolved only when the view is bound.
     */
    public static class Builder {
        private Context context;
        private Bundle args = new Bundle();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setType(IconType type) {
            // The icon is stored as its ordinal, so onCreate's switch depends on the order in
            // which IconType declares its values.
            args.putInt(ARG_ICON, type.ordinal());
            return this;
        }

        public Builder setTitle(@StringRes int titleRes) {
            return setTitle(context.getString(titleRes));
        }

        public Builder setTitle(String title) {
            args.putString(ARG_TITLE, title);
            return this;
        }

        public Builder setMessage(@StringRes int messageRes) {
            return setMessage(context.getString(messageRes));
        }

        public Builder setMessage(String message) {
            args.putString(ARG_MESSAGE, message);
            return this;
        }

        public Builder setPositiveButtonLabel(@StringRes int id) {
            args.putInt(ARG_POSITIVE_LABEL, id);
            return this;
        }

        public Builder setNegativeButtonLabel(@StringRes int id) {
            args.putInt(ARG_NEGATIVE_LABEL, id);
            return this;
        }

        public Builder setCancelable(boolean isCancelable) {
            args.putBoolean(ARG_CANCELABLE, isCancelable);
            return this;
        }

        public AlertDialogFragment create() {
            AlertDialogFragment fragment = new AlertDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

    /**
     * Declaration order maps to the icon switch in onCreate: INFO 0, WARNING 1, ERROR 2, SUCCESS
     * 3. Reordering these changes which drawable is shown.
     */
    public enum IconType{
        INFO, WARNING, ERROR, SUCCESS
    }
    private static final String ARG_TITLE = "title";
    private static final String ARG_ICON = "icon";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_CANCELABLE = "cancelable";
    private static final String ARG_POSITIVE_LABEL = "positive_label";
    private static final String ARG_NEGATIVE_LABEL = "negative_label";

    private String mTitle;
    private Drawable mIcon;
    private String mMessage;
    private boolean isCancelable;
    private int mPositiveLabelResId;
    private int mNegativeLabelResId;

    private DialogInterface.OnClickListener mPositiveListener;
    private DialogInterface.OnClickListener mNegativeListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mTitle = args.getString(ARG_TITLE);
            // The icon is loaded only when there is no title. If setType was never called, getInt
            // returns 0 and the info icon is used.
            if (TextUtils.isEmpty(mTitle)){
                switch (args.getInt(ARG_ICON)){
                    case 0:
                        mIcon = ContextCompat.getDrawable(getContext(), R.drawable.popup_icon_info);
                        break;
                    case 1:
                        mIcon = ContextCompat.getDrawable(getContext(), R.drawable.popup_icon_warning);
                        break;
                    case 2:
                        mIcon = ContextCompat.getDrawable(getContext(), R.drawable.popup_icon_error);
                        break;
                    case 3:
                        mIcon = ContextCompat.getDrawable(getContext(), R.drawable.popup_icon_success);
                        break;
                }
            }
            mMessage = args.getString(ARG_MESSAGE);
            // Defaults apply when a builder option was skipped: cancelable true, and the platform
            // OK and Cancel strings for the button labels.
            isCancelable = args.getBoolean(ARG_CANCELABLE, true);
            mPositiveLabelResId = args.getInt(ARG_POSITIVE_LABEL, android.R.string.ok);
            mNegativeLabelResId = args.getInt(ARG_NEGATIVE_LABEL, android.R.string.cancel);
        }
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
        // With arguments present, the fragment's cancelable flag follows the stored value, so a
        // builder without setCancelable(false) gives a cancelable dialog.
        setCancelable(args == null || isCancelable);
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Back-press cancelling and tap-outside cancelling both follow the same field, so a
        // non-cancelable alert can only be closed by its buttons.
        dialog.setCancelable(isCancelable);
        dialog.setCanceledOnTouchOutside(isCancelable);

        Window window = dialog.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount=0.2f;
        window.setAttributes(lp);
        // The window sits at the bottom of the screen over a 0.2 dim. The popup_dimmed drawable
        // replaces the default frame background.
        window.setGravity(Gravity.BOTTOM);
        window.setBackgroundDrawableResource(R.drawable.popup_dimmed);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogAlertBinding binding = DataBindingUtil.inflate(inflater, R.layout.dialog_alert, container, false);
        binding.setListener(this);

        // Title and icon exclude each other: an empty title shows the icon and hides the title
        // view, otherwise the icon is hidden.
        if(TextUtils.isEmpty(mTitle)) {
            binding.icon.setImageDrawable(mIcon);
            binding.title.setVisibility(View.GONE);
        } else {
            binding.icon.setVisibility(View.GONE);
            binding.title.setText(mTitle);
        }

        // A null or empty message hides the message view entirely rather than leaving an empty
        // gap.
        binding.message.setVisibility(TextUtils.isEmpty(mMessage) ? View.GONE : View.VISIBLE);
        binding.message.setText(mMessage);

        binding.popupOk.setText(mPositiveLabelResId);
        binding.popupCancel.setText(mNegativeLabelResId);

        // The cancel button shows only if a negative listener was set before the view was created;
        // setting one later does not reveal it.
        if(mNegativeListener == null) {
            binding.popupCancel.setVisibility(View.GONE);
        } else {
            binding.popupCancel.setVisibility(View.VISIBLE);
        }

        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Width is forced to match the parent on every resume, because the dialog window would
        // otherwise size itself to the content.
        getDialog().getWindow().setLayout(android.app.ActionBar.LayoutParams.MATCH_PARENT, android.app.ActionBar.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();

        // Each listener fires only for its own button id. Every click that reaches this method
        // dismisses the dialog, whether or not a listener ran.
        if(mPositiveListener != null && id == R.id.popup_ok) {
            mPositiveListener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
        }
        if(mNegativeListener != null && id == R.id.popup_cancel) {
            mNegativeListener.onClick(getDialog(), DialogInterface.BUTTON_NEGATIVE);
        }
        dismissAllowingStateLoss();
    }

    /**
     * Listeners are not saved in the arguments, so a fragment re-created by the system from its
     * arguments starts with both listeners null.
     */
    public AlertDialogFragment setPositiveClickListener(DialogInterface.OnClickListener listener) {
        mPositiveListener = listener;
        return this;
    }

    public AlertDialogFragment setNegativeClickListener(DialogInterface.OnClickListener listener) {
        mNegativeListener = listener;
        return this;
    }
}
