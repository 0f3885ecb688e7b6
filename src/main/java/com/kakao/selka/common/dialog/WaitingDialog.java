/*
 * Shows and hides one process-wide waiting dialog with an animated spinner, callable from any
 * thread. Every change to the dialog is posted to the main thread through one Handler. Showing
 * first posts a cancel, so the earlier dialog is stopped and dropped before a new one is built for
 * the caller's context. The dialog instance is shared static state, created under a lock.
 */
package com.kakao.selka.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.ImageView;

import com.kakao.selka.R;
import com.kakao.selka.util.L;
import com.kakao.util.helper.log.Logger;

import java.lang.ref.WeakReference;

public class WaitingDialog {
    private static volatile Handler mainHandler = new Handler(Looper.getMainLooper());
    private final static Object waitingDialogLock = new Object();
    /**
     * At most one waiting dialog exists at a time; it is null whenever nothing is shown.
     */
    private static Dialog waitingDialog;

    /**
     * Lazily creates the dialog with the given context, or returns the existing one unchanged,
     * ignoring the new context.
     */
    private static Dialog getWaitingDialog(Context context) {
        synchronized (waitingDialogLock){
            if (waitingDialog != null) {
                return waitingDialog;
            } else {
                waitingDialog = new Dialog(context, R.style.CustomProgressDialog);
                return waitingDialog;
            }
        }
    }

    public static void showWaitingDialog(Context context){
        showWaitingDialog(context, false);
    }

    public static void showWaitingDialog(Context context, boolean cancelable){
        showWaitingDialog(context, cancelable, null);
    }

    public static void showWaitingDialog(Context context, boolean cancelable, final DialogInterface.OnCancelListener cancelListener){
        // A weak reference keeps the queued task from holding the context alive; if it has been
        // collected by run time, nothing is shown.
        final WeakReference<Context> c = new WeakReference<>(context);
        // The cancel is posted before the show task on the same main-thread queue, so it runs
        // first and a second show replaces the first dialog instead of stacking.
        cancelWaitingDialog();
        mainHandler.post(() -> {
            Context context1 = c.get();
            if(context1 != null) {
                waitingDialog = getWaitingDialog(context1);
                waitingDialog.setContentView(R.layout.dialog_wating);
                waitingDialog.setCancelable(cancelable);
                if (cancelListener != null) {
                    waitingDialog.setOnCancelListener(cancelListener);
                }
                WindowManager.LayoutParams lp = waitingDialog.getWindow().getAttributes();
                lp.dimAmount=0.3f;
                // The new flags are OR-ed in, so flags already in the window attributes stay set.
                lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                waitingDialog.getWindow().setAttributes(lp);
                try {
                    ImageView progress = (ImageView) waitingDialog.findViewById(R.id.progress_image);
                    // The spinner must be an AnimationDrawable. Any failure here is caught and
                    // logged so the dialog still shows, just without animation.
                    AnimationDrawable anim = (AnimationDrawable) progress.getDrawable();
                    anim.start();
                } catch (Exception e) {
                    L.w(e.getMessage());
                }
                try {
                    // A BadTokenException, for example from a context whose window is gone, is
                    // caught and dropped, and the dialog is simply not shown.
                    waitingDialog.show();
                } catch (WindowManager.BadTokenException e) {

                }
            }
        });
    }

    public static void cancelWaitingDialog(){
        mainHandler.post(() -> {
            try{
                if(waitingDialog != null){
                    synchronized (waitingDialogLock) {
                        try {
                            ImageView progress = (ImageView) waitingDialog.findViewById(R.id.progress_image);
                            AnimationDrawable anim = (AnimationDrawable) progress.getDrawable();
                            anim.stop();
                        } catch (Exception e) {
                            L.w(e.getMessage());
                        }
                        // cancel rather than dismiss, so an OnCancelListener passed to
                        // showWaitingDialog also runs when the dialog is closed here.
                        waitingDialog.cancel();
                        // Clearing the reference makes the next show build a fresh dialog bound to
                        // its own context.
                        waitingDialog = null;
                    }
                }
            } catch (Exception e) {
                Logger.d(e);
            }
        });
    }
}
