/*
 * Shows a centered event popup whose content is a remote image with rounded corners, plus a close
 * button. Builder collects the options; create stores the strings as arguments and copies the
 * cancelable flag and both listeners straight onto the new fragment. onCreateView starts a Glide
 * bitmap load while a progress bar spins. The fragment's own RequestListener callbacks hide the
 * bar on success or failure. Tapping the image reports a positive click and tapping close reports
 * a negative one, and both then dismiss.
 */
package com.kakao.selka.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.kakao.selka.R;

public class EventPopupDialogFragment2 extends DialogFragment implements View.OnClickListener, RequestListener<String, Bitmap> {

    /**
     * Holds options until create; nothing reaches the fragment before then.
     */
    public static class Builder {
        private Context context;
        private String message;
        private String url;
        private boolean cancelable;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
            // Unlike most dialogs, this popup is not cancelable unless setCancelable(true) is
            // called.
            this.cancelable = false;
        }

        public Builder setMessage(int messageRes) {
            return setMessage(context.getString(messageRes));
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setImageUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setPositiveClickListener(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeClickListener(DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        public EventPopupDialogFragment2 create() {
            EventPopupDialogFragment2 fragment = new EventPopupDialogFragment2();
            Bundle args = new Bundle();
            // Null strings are stored as empty strings, so later reads never see null from these
            // keys.
            args.putString(ARG_MESSAGE, message == null ? "" : message);
            args.putString(ARG_URL, url == null ? "" : url);
            fragment.setArguments(args);
            // Cancelable is set on the fragment before it is shown, so the dialog built later
            // picks it up.
            fragment.setCancelable(cancelable);

            // Listeners are assigned to fields directly instead of the bundle, so a fragment the
            // system re-creates from its arguments has none and clicks only dismiss.
            fragment.mPositiveListener = positiveListener;
            fragment.mNegativeListener = negativeListener;

            return fragment;
        }
    }

    private static final String ARG_MESSAGE = "message";
    private static final String ARG_URL = "url";

    private ContentLoadingProgressBar mProgressBar;
    private DialogInterface.OnClickListener mPositiveListener;
    private DialogInterface.OnClickListener mNegativeListener;

    public EventPopupDialogFragment2() {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_event_popup2, container);
        mProgressBar = (ContentLoadingProgressBar) view.findViewById(R.id.event_popup2_progress);
        final ImageView imageview = (ImageView) view.findViewById(R.id.event_popup2_image);
        final Button mCloseButton = (Button) view.findViewById(R.id.event_popup2_close);
        imageview.setOnClickListener(this);
        mCloseButton.setOnClickListener(this);

        Bundle args = getArguments();
        if (args != null) {
            String url = args.getString(ARG_URL, "");
            // With an empty URL nothing loads: the progress bar is never shown and the image view
            // keeps whatever the layout gives it.
            if (!TextUtils.isEmpty(url)) {
                mProgressBar.show();
                Glide.with(this)
                        .load(url)
                        .asBitmap()
                        .listener(this)
                        .into(new BitmapImageViewTarget(imageview) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(getResources(), resource);
                                // The corner radius is in pixels, so the visible rounding varies
                                // with screen density.
                                circularBitmapDrawable.setCornerRadius(16f);

                                // Scale the height to keep the image's aspect ratio at the view's width
                                ViewGroup.LayoutParams viewGroupParams = imageview.getLayoutParams();
                                // This needs a fixed pixel width in the image's layout params. For
                                // example, a width of 600 and a 1200x800 bitmap give 800 * 600 /
                                // 1200 = 400 as the height.
                                viewGroupParams.height = (int) ((double) (resource.getHeight() * viewGroupParams.width) / resource.getWidth());
                                imageview.setLayoutParams(viewGroupParams);
                                imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                imageview.setImageDrawable(circularBitmapDrawable);
                            }
                        });
            }
        }
        return view;
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // A 0.2 dim behind a transparent window background, so only the rounded image and the
            // close button are visible, centered on screen.
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.dimAmount=0.2f;
            window.setAttributes(lp);
            window.setGravity(Gravity.CENTER);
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
            // Both dimensions wrap the content, so the window takes the size the image resize
            // settles on.
            dialog.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onClick(View view) {
        // The image acts as the positive button and the close button as the negative one. Each
        // click calls its listener only if one was set, then dismisses.
        switch (view.getId()) {
            case R.id.event_popup2_image:
                if (mPositiveListener != null) {
                    mPositiveListener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
                }
                dismissAllowingStateLoss();
                break;
            case R.id.event_popup2_close:
                if (mNegativeListener != null) {
                    mNegativeListener.onClick(getDialog(), DialogInterface.BUTTON_NEGATIVE);
                }
                dismissAllowingStateLoss();
                break;
        }
    }

    @Override
    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
        mProgressBar.hide();
        // Returning false lets Glide go on with its default handling after the bar is hidden: on
        // failure its error path runs, and on success the target's setResource receives the
        // bitmap.
        return false;
    }

    @Override
    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
        mProgressBar.hide();
        return false;
    }
}
