/*
 * Event and mission helpers for items. It chooses the badge icon for an item, tests whether an
 * item has an open mission of a given kind, builds the mission completion request, shows event
 * popups with an optional login prompt, and records a locally applied event. The popups are shown
 * as dialog fragments through the supplied FragmentManager, each under its own tag.
 */
package com.kakao.selka.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.kakao.selka.MainApplication;
import com.kakao.selka.R;
import com.kakao.selka.api.CzNetwork;
import com.kakao.selka.common.dialog.AlertDialogFragment;
import com.kakao.selka.common.dialog.EventPopupDialogFragment;
import com.kakao.selka.common.dialog.EventPopupDialogFragment2;
import com.kakao.selka.event.EventModel;
import com.kakao.selka.manager.Item;
import com.kakao.selka.manager.UserManager;

import retrofit2.Call;

public class EventHelper {

    /**
     * Returned by getBadgeResIdByType when no badge should be drawn; it is not a drawable id.
     */
    public static final int EMPTY_BADGE = -1;

    /**
     * Request code for the login activity started from the login prompt; the outcome comes back in
     * the activity's onActivityResult with this code.
     */
    public static final int REQUEST_LOGIN = 1000;

    private static final String FRAGMENT_TAG_POPUP = "FRAGMENT_TAG_POPUP";
    private static final String FRAGMENT_TAG_POPUP2 = "FRAGMENT_TAG_POPUP2";
    private static final String FRAGMENT_TAG_LOGIN = "FRAGMENT_TAG_LOGIN";

    /**
     * Completed items show no badge once downloaded, a download badge when a resource exists, and
     * a lock otherwise. Uncompleted items are matched by type ignoring case: "event" always shows
     * the event badge, "mission" shows the mission badge only when there is a resource, and any
     * other or empty type keeps the lock. For example, an uncompleted "Mission" item with no
     * resource gets the lock.
     */
    public static int getBadgeResIdByType(Item item) {
        int badgeResId = R.drawable.icon_sticker_lock; // For default
        boolean isDownloaded = !TextUtils.isEmpty(item.getLocalPath());
        boolean hasResource = !TextUtils.isEmpty(item.getResource());

        if (item.isCompleted()) { // Completed
            badgeResId = isDownloaded ? EMPTY_BADGE : hasResource ? R.drawable.icon_sticker_down : R.drawable.icon_sticker_lock;
        } else if (!TextUtils.isEmpty(item.getType())) {
            switch (item.getType().toLowerCase()) {
                case "event":
                    badgeResId = R.drawable.icon_sticker_event;
                    break;
                case "mission":
                    badgeResId = hasResource ? R.drawable.icon_sticker_mission : R.drawable.icon_sticker_lock;
                    break;
            }

        }
        return badgeResId;
    }

    /**
     * The type and event type are compared in lower case, but applyType is compared as given, so
     * it must be passed in lower case to match.
     */
    public static boolean hasMission(Item item, String applyType) {
        final String type = item.getType().toLowerCase();
        final String eventType = item.getEventType().toLowerCase();
        return !item.isCompleted()
                && TextUtils.equals(type, "mission")
                && TextUtils.equals(eventType, applyType);
    }

    /**
     * The call is only built here; it is sent when the caller executes or enqueues it.
     */
    public static Call<JsonObject> requestCompleteEvent(int eventId) {
        return CzNetwork.czApi().usersMissionEvent(eventId);
    }

    public static void popupEventDialog(Context context, FragmentManager fragmentManager, String message) {
        EventPopupDialogFragment dialog =
                new EventPopupDialogFragment.Builder(context)
                        .setMessage(message)
                        .setCancelable(false)
                        .create();
        dialog.show(fragmentManager, FRAGMENT_TAG_POPUP);
    }

    public static void popupEventDialog2(Activity activity, FragmentManager fragmentManager, String url, boolean supportDontShow) {
        final EventPopupDialogFragment2.Builder builder =
                new EventPopupDialogFragment2.Builder(activity)
                        .setImageUrl(url)
                        .setCancelable(true)
                        .setPositiveClickListener(supportDontShow ? getLoginListener(activity, fragmentManager) : null);
        builder.create().show(fragmentManager, FRAGMENT_TAG_POPUP2);
    }

    private static DialogInterface.OnClickListener getLoginListener(Activity activity, FragmentManager fragmentManager) {
        return (dialog, which) -> {
            if (UserManager.isLoginned()) {
                // while already logged-in, stop processing
                return;
            }

            AlertDialogFragment loginDialog = new AlertDialogFragment.Builder(activity)
                .setTitle(R.string.popup_event_login_title)
                .setMessage(R.string.popup_event_login_message)
                .setPositiveButtonLabel(R.string.popup_skip_login_positive)
                .setNegativeButtonLabel(R.string.common_cancel)
                .setCancelable(false)
                .create();

            // Pressing the positive button starts the login screen with REQUEST_LOGIN; cancel just
            // dismisses the dialog.
            loginDialog.setPositiveClickListener(
                (dialogInterface, i) -> activity.startActivityForResult(IntentUtils.newLogin(activity), REQUEST_LOGIN)
            );
            loginDialog.setNegativeClickListener(
                (dialogInterface, i) -> dialogInterface.dismiss()
            );

            loginDialog.show(fragmentManager, FRAGMENT_TAG_LOGIN);
        };
    }

    /**
     * 로컬에 적용된 이벤트를 저장
     */
    public static void applyEvent(Item item) {
        // Only uncompleted items of type "event" with event type "profile" or "share" are
        // recorded, and these comparisons are case-sensitive, unlike the badge and mission checks.
        // The event id and type are applied to a model backed by the app preferences, which is
        // then saved.
        if (!item.isCompleted() && item.getType().equals("event")
                && (item.getEventType().equals("profile") || item.getEventType().equals("share"))) {
            EventModel eventModel = new EventModel(MainApplication.getInstance().getAppPreferences());
            eventModel.applyEvent(item.getEventId(), item.getEventType());
            eventModel.save();
        }
    }
}
