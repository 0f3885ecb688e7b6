/*
 * Builds a centered message popup in two stages: a Builder packs the message into the fragment's
 * arguments and sets whether it can be cancelled, and the framework then runs the fragment's
 * callbacks. onCreateView inflates the layout and fills it from those arguments. onCreateDialog
 * dims, centers and clears the window background, and onStart sizes the window to wrap its
 * content. The fragment itself is the close button's click listener.
 */
package com.kakao.selka.common.dialog;

import android.app.Dialog;
import android.content.Context;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kakao.selka.R;

/**
 * Centered text popup: the event message and a close button that dismisses it. The text
 * counterpart of {@link EventPopupDialogFragment2}, used when an event item has a message but no
 * image.
 */
public class EventPopupDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Holds the popup settings until a fragment exists. Each call to create builds a new fragment
     * from the values held at that moment.
     */
    public static class Builder {
        private Context context;
        private String message;
        private boolean cancelable;

        public Builder(Context context) {
            this.context = context;
            // By default the popup is not dismissed by a back press or an outside touch unless
            // setCancelable(true) is called.
            this.cancelable = false;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public EventPopupDialogFragment create() {
            EventPopupDialogFragment fragment = new EventPopupDialogFragment();
            Bundle args = new Bundle();
            // A null message is stored as an empty string so the view never shows "null".
            args.putString(ARG_MESSAGE, message == null ? "" : message);
            // Arguments, unlike fields, are kept when the framework recreates the fragment, so the
            // message survives a configuration change.
            fragment.setArguments(args);
            fragment.setCancelable(cancelable);
            return fragment;
        }
    }

    private static final String ARG_MESSAGE = "message";

    /**
     * The framework uses this empty public constructor to recreate the fragment, so all state must
     * come from the arguments.
     */
    public EventPopupDialogFragment() {}

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_event_popup, container, false);
        final TextView messageView = (TextView) view.findViewById(R.id.event_popup_message);
        final Button closeButton = (Button) view.findViewById(R.id.event_popup_close);
        closeButton.setOnClickListener(this);

        Bundle args = getArguments();
        // Without arguments, the text view keeps whatever text the layout gives it.
        if (args != null) {
            messageView.setText(args.getString(ARG_MESSAGE, ""));
        }
        return view;
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams lp = window.getAttributes();
            // A dim of 0.2 leaves the screen behind mostly visible; 0 would give no dim and 1 a
            // fully black backdrop.
            lp.dimAmount = 0.2f;
            window.setAttributes(lp);
            window.setGravity(Gravity.CENTER);
            // Transparent, so only the layout's own background shows over the dimmed backdrop.
            window.setBackgroundDrawableResource(R.color.transparent);
        }
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // This runs after super.onStart, once the dialog's window is set up. Wrapping content
            // sizes the popup to its layout instead of the dialog's default width.
            dialog.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.event_popup_close) {
            // Allowing state loss avoids an exception when the close tap arrives after the
            // activity has saved its state.
            dismissAllowingStateLoss();
        }
    }
}
