/*
 * Provides shared behaviour for AppCompatActivity screens: the same stack of toasts cancelled in
 * onPause as the FragmentActivity base, permission and dialog helpers, and screen launchers. It
 * adds completeEvent, which settles a set of event ids either locally or through server requests
 * and reports back once after every id is handled. It also adds getMissionEventIds, which looks up
 * one Realm record by code and returns its event id when that record has the given mission. Up
 * navigation falls back to finishing the activity.
 */
package com.kakao.selka.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.kakao.selka.MainApplication;
import com.kakao.selka.api.CzCallback;
import com.kakao.selka.api.CzResponse;
import com.kakao.selka.common.AppPreferences;
import com.kakao.selka.common.ManagedToastInterface;
import com.kakao.selka.common.MediaInfo;
import com.kakao.selka.common.dialog.WaitingDialog;
import com.kakao.selka.event.EventModel;
import com.kakao.selka.manager.Item;
import com.kakao.selka.util.ActivityUtil;
import com.kakao.selka.util.EventHelper;
import com.kakao.selka.util.IntentUtils;
import com.kakao.selka.util.L;
import com.kakao.selka.util.Util;

import io.realm.Realm;
import io.realm.RealmModel;

import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

public class BaseAppcompatActivity extends AppCompatActivity implements ManagedToastInterface {
    private Stack<Toast> mToastStack;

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

        if (mToastStack != null && !mToastStack.isEmpty()) {
            while(!mToastStack.isEmpty()) {
                Toast toast = mToastStack.pop();
                if(toast != null) {
                    toast.cancel();
                }
            }
        }
    }

    @Override
    public boolean onNavigateUp() {
        // When there is no parent to navigate to, the activity just closes; true is always
        // returned so the event counts as handled.
        if (!super.onNavigateUp()) {
            finish();
        }

        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        if (!super.onSupportNavigateUp()) {
            finish();
        }

        return true;
    }

    protected void confirm(String message,
                           DialogInterface.OnClickListener action,
                           DialogInterface.OnClickListener cancel) {
        ActivityUtil.confirm(this, message, action, cancel);
    }

    protected boolean checkPermissions(String[] permissions,
                                       String rationaleMessage,
                                       int requestCode,
                                       DialogInterface.OnClickListener cancelListener) {
        return ActivityUtil.checkPermissions(this, permissions, rationaleMessage, requestCode, cancelListener);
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

    protected void startEditActivity(MediaInfo mediaInfo, int requestCode) {
        Intent intent = EditActivity.newInstance(this, mediaInfo);
        startActivityForResult(intent, requestCode);
    }

    protected void startPreviewProfileActivity(MediaInfo mediaInfo) {
        Intent intent = PreviewProfileActivity.newInstance(this, mediaInfo);
        startActivity(intent);
    }

    protected void startLoginActivity(int requestCode) {
        Intent intent = IntentUtils.newLogin(this);
        startActivityForResult(intent, requestCode);
    }

    protected boolean startTalkProfile() {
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

    protected void startBrowserActivity(String url) {
        Intent intent = new Intent(this, BrowserActivity.class);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Counts the ids down with an AtomicInteger. Ids missing from the stored management ids are
     * only cleared locally; the others are sent to the server. When the count reaches zero, the
     * EventModel is saved and callback.onSuccess runs exactly once. The callback always reports
     * success, even when requests failed. Example: ids {3, 7} with managed {"7"}: id 3 is cleared
     * at once and the count goes to 1; the reply for 7 brings it to 0, which saves and calls back.
     */
    protected void completeEvent(final Set<Integer> eventIds, CzCallback<Void> callback) {
        L.d("completeEvent %s", eventIds);

        final AtomicInteger cnt = new AtomicInteger(eventIds.size());
        // An empty set calls back immediately, without touching preferences or the network.
        if(cnt.get() == 0) {
            callback.onSuccess(null);
        } else {
            AppPreferences pref = MainApplication.getInstance().getAppPreferences();
            Set<String> managedIds = pref.readEventManagementIds();
            final EventModel eventModel = new EventModel(MainApplication.getInstance().getAppPreferences());

            final String _RESULT = "result";
            final String _MESSAGE = "message";

            L.d("event check %s %s", eventIds, managedIds);
            for (final int eventId : eventIds) {
                // Managed ids are stored as strings, so each int id is converted before the
                // lookup. If no id is managed, the callback runs synchronously inside this loop.
                if (!managedIds.contains(String.valueOf(eventId))) {
                    eventModel.clearEvent(eventId);
                    if (cnt.decrementAndGet() == 0) {
                        eventModel.save();
                        callback.onSuccess(null);
                    }
                    continue;
                }

                EventHelper.requestCompleteEvent(eventId).enqueue(new CzCallback<JsonObject>() {
                    @Override
                    public void onSuccess(JsonObject jsonObject) {
                        eventModel.clearEvent(eventId);

                        L.d("event complete %s %s", eventId, jsonObject);

                        // The message lives at result.message in the response; a missing or
                        // malformed field is ignored, and the count still goes down.
                        try {
                            String message = jsonObject.getAsJsonObject(_RESULT).get(_MESSAGE).getAsString();
                            L.d("event message %s", message);

                            if (!TextUtils.isEmpty(message)) {
                                showToast(message, true);
                            }
                        } catch (Exception e) {
                        }

                        // Only the callback that brings the count to zero saves the shared
                        // EventModel, so it is saved once with every clear applied.
                        if (cnt.decrementAndGet() == 0) {
                            eventModel.save();
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onFailed(Exception exception) {
                        showErrorToast(exception, false);

                        L.d("event error %s", eventId);

                        // A failed request leaves that event uncleared, but it still counts as
                        // finished so the callback is not held back.
                        if (cnt.decrementAndGet() == 0) {
                            eventModel.save();
                            callback.onSuccess(null);
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns the event id of the first record of clz whose "code" field equals code, or -1 when
     * code is empty, no record matches, or EventHelper.hasMission rejects it. Records of clz must
     * implement Item, because the result is cast to it.
     */
    protected <T extends RealmModel> int getMissionEventIds(Class<T> clz, String code, String eventType) {
        // No Realm instance is opened for an empty code, and the finally block then has nothing to
        // close.
        Realm realm = TextUtils.isEmpty(code) ? null : Realm.getDefaultInstance();
        try {
            T item = realm == null ? null : realm.where(clz).equalTo("code", code).findFirst();
            if (item != null && EventHelper.hasMission((Item) item, eventType)) {
                return ((Item)item).getEventId();

            } else {
                return -1;
            }
        } finally {
            // Closes the instance opened above on every path, including the return statements and
            // exceptions.
            if (realm != null) {
                realm.close();
            }
        }
    }

    @Override
    public void showToast(int message) {
        showToast(message, false);
    }

    @Override
    public void showToast(int message, boolean forceShow) {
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
        // As in the other base activity, nothing is shown while paused, whatever the value of
        // forceShow.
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
