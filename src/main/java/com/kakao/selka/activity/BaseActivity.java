/*
 * Provides shared behaviour for FragmentActivity screens: lifecycle-aware toasts, a double-tap
 * guard, permission and waiting-dialog helpers, and shortcuts for launching the app's other
 * screens. Every toast shown through the ManagedToastInterface methods is pushed onto a stack, and
 * onPause cancels them all. isResuming, set in onResume and cleared in onPause, decides whether a
 * non-forced toast appears at all.
 */
package com.kakao.selka.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.kakao.selka.api.CzResponse;
import com.kakao.selka.bridge.ProfileList;
import com.kakao.selka.common.ManagedToastInterface;
import com.kakao.selka.common.MediaInfo;
import com.kakao.selka.common.dialog.WaitingDialog;
import com.kakao.selka.util.ActivityUtil;
import com.kakao.selka.util.IntentUtils;
import com.kakao.selka.util.L;
import com.kakao.selka.util.Util;

import java.util.Stack;

public class BaseActivity extends FragmentActivity implements ManagedToastInterface {
    /**
     * Time of the last click that was accepted, in milliseconds; 0 until the first call to
     * isSuccessiveClick.
     */
    private long mLastClickTime = 0;

    /**
     * Created in onCreate, so the toast methods must not be called before super.onCreate has run.
     */
    private Stack<Toast> mToastStack;

    /**
     * True between onResume and onPause; subclasses can read it to know whether the screen is in
     * the foreground.
     */
    protected boolean isResuming;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mToastStack = new Stack<>();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResuming = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResuming = false;

        // Cancels every toast this screen has shown, so none of them stays visible over the next
        // screen.
        if (mToastStack != null && !mToastStack.isEmpty()) {
            while(!mToastStack.isEmpty()) {
                Toast toast = mToastStack.pop();
                if(toast != null) {
                    toast.cancel();
                }
            }
        }
    }

    /**
     * Returns true for a click less than 300 ms after the last accepted one. The stored time
     * changes only when a click is accepted. For example, with an accepted click at 1000, a click
     * at 1200 returns true and leaves 1000 stored; a click at 1350 is 350 ms later, so it returns
     * false and stores 1350.
     */
    protected boolean isSuccessiveClick() {
        long newTime = System.currentTimeMillis();
        long oldTime = mLastClickTime;

        L.d("CameraActivity:isSuccessiveClick - old:%d, new:%d", oldTime, newTime);

        if(newTime - oldTime < 300) {
            return true;

        } else {
            mLastClickTime = newTime;
            return false;
        }
    }

    protected boolean checkPermissions(String[] permissions,
                                       String rationaleMessage,
                                       int requestCode,
                                       DialogInterface.OnClickListener rationaleCancelListener) {
        return ActivityUtil.checkPermissions(this, permissions, rationaleMessage, requestCode, rationaleCancelListener);
    }

    protected boolean checkPermissions2(String[] permissions, int requestCode) {
        return ActivityUtil.checkPermissions2(this, permissions, requestCode);
    }

    protected boolean hasPermission(String permission) {
        return ActivityUtil.hasPermission(this, permission);
    }

    protected void showWaitingDialog() {
        WaitingDialog.showWaitingDialog(this);
    }

    protected static void cancelWaitingDialog() {
        WaitingDialog.cancelWaitingDialog();
    }

    /**
     * Replaces this screen with another, without animation, and forwards this activity's data URI
     * so the target receives the same deep link.
     */
    protected void redirectActivity(Class<? extends Activity> activity) {
        Intent intent = new Intent(this, activity);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        Intent givenIntent = getIntent();
        if (givenIntent != null) {
            intent.setData(givenIntent.getData());
        }

        startActivity(intent);
        finish();
    }

    protected void startActivity(Class<?extends Activity> activity) {
        Intent intent = new Intent(this, activity);
        startActivity(intent);
    }

    protected void startActivityNoAnimation(Class<? extends Activity> activity) {
        Intent intent = new Intent(this, activity);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivity(intent);
    }

    protected void startActivityNoAnimation(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivity(intent);
    }

    protected void startStartActivity() {
        startActivityNoAnimation(StartActivity.class);
    }

    protected void startGalleryActivity(int requestCode) {
        Intent intent = new Intent(this, GalleryActivity.class);
        startActivityForResult(intent, requestCode);
    }

    protected void startBridgeActivity(MediaInfo info, boolean guide) {
        // Adds the media to the shared ProfileList singleton before the bridge screen is started.
        ProfileList.getInstance().add(info);
        Intent intent = BridgeActivity.newInstance(this, guide);
        startActivity(intent);
    }

    protected void startBridgeActivity(MediaInfo info, int displayOrientation, boolean guide) {
        ProfileList.getInstance().add(info);
        Intent intent = BridgeActivity.newInstance(this, displayOrientation, guide);
        startActivity(intent);
    }


    protected void startEditActivity(MediaInfo mediaInfo, int requestCode) {
        Intent intent = EditActivity.newInstance(this, mediaInfo);
        startActivityForResult(intent, requestCode);
    }

    protected void startPreviewProfileActivity(MediaInfo mediaInfo) {
        Intent intent = PreviewProfileActivity.newInstance(this, mediaInfo);
        startActivity(intent);
    }



    protected void startSettingActivity() {
        startActivity(IntentUtils.newSetting(this));
    }

    protected boolean startTalkProfile() {

        // Opens the KakaoTalk mini-profile only if Util.verifyApplication accepts the package. It
        // returns false when that check fails or when starting the activity throws.
        if (Util.verifyApplication(this, "com.kakao.talk")) {
            try {
                Uri uri = Uri.parse("kakaotalk://miniprofile/me");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return false;
    }

    /**
     * The URL is handed to BrowserActivity as the intent's data URI.
     */
    protected void startBrowserActivity(String url) {
        Intent intent = new Intent(this, BrowserActivity.class);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    @Override
    public void showToast(int message) {
        showToast(message, false);
    }

    @Override
    public void showToast(int message, boolean forceShow) {
        // A non-forced toast is dropped while the screen is paused; each toast that is shown is
        // pushed so that onPause can cancel it.
        if(forceShow || isResuming) {
            mToastStack.push(ActivityUtil.showToast(this, message));
        }
    }

    @Override
    public void showToast(CharSequence message) {
        showToast(message, false);
    }

    @Override
    public void showToast(CharSequence message, boolean forceShow) {
        if(forceShow || isResuming) {
            mToastStack.push(ActivityUtil.showToast(this, message));
        }
    }

    @Override
    public void showErrorToast(CzResponse czResponse, boolean forceShow) {
        // Unlike showToast, this shows nothing while paused, even with forceShow; the flag is only
        // passed on to ActivityUtil.showErrorToast.
        if(isResuming) {
            mToastStack.push(ActivityUtil.showErrorToast(this, czResponse, forceShow));
        }
    }

    @Override
    public void showErrorToast(Exception e, boolean forceShow) {
        if(isResuming) {
            mToastStack.push(ActivityUtil.showErrorToast(this, e, forceShow));
        }
    }
}
