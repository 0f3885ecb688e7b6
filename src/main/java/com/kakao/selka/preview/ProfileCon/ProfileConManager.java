/*
 * Supplies the profile con parts of the shared ItemManager: how to fetch the category and item
 * lists from the server, how to query them in Realm, when a fetched item must overwrite the stored
 * one, and how to build its download task. Each download task is wrapped so that the item code
 * sits in mDownloadingList from task creation until the task reports success or failure, which is
 * what isDownloading answers.
 */
package com.kakao.selka.preview.ProfileCon;

import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.kakao.selka.api.CzNetwork;
import com.kakao.selka.api.RequestListener;
import com.kakao.selka.manager.ItemManager;

import io.reactivex.Observable;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProfileConManager extends ItemManager<ProfileConCategory, ProfileCon> {
    /**
     * Holds the codes of items whose download task was created and has not yet reported back.
     * Duplicates are allowed, and each finished task removes one occurrence.
     */
    private List<String> mDownloadingList = new ArrayList<>();

    @Override
    protected Observable<Pair<List<ProfileConCategory>, List<ProfileCon>>> requestList() {
        // The response's categories are passed through unchanged, while its circle_items are
        // parsed into ProfileCon objects.
        return CzNetwork.czApi().profileCons()
                .map(res -> Pair.create(res.categories, ProfileCon.parseList(res.circle_items)));
    }

    @Override
    protected boolean manualSync(Realm realm, ProfileCon newItem, ProfileCon oldItem) {
        // Only these six fields decide whether the stored item is replaced. A change in any other
        // field alone leaves the stored row untouched and returns false.
        boolean needToRealmUpdate =
                newItem.getOrder() != oldItem.getOrder()
                        || newItem.isCompleted() != oldItem.isCompleted()
                        || !TextUtils.equals(newItem.getMessage(), oldItem.getMessage())
                        || !TextUtils.equals(newItem.getLockImage(), oldItem.getLockImage())
                        || !TextUtils.equals(newItem.getEventType(), oldItem.getEventType())
                        || newItem.getEventId() != oldItem.getEventId();

        if (needToRealmUpdate) {
            // When an update happens and a file was already downloaded, a completed item keeps the
            // old local path so the file is not fetched again, while an uncompleted one has its
            // old file deleted.
            if (!TextUtils.isEmpty(oldItem.getLocalPath())) {
                if (newItem.isCompleted()) {
                    newItem.setLocalPath(oldItem.getLocalPath());
                } else {
                    deleteFile(oldItem.getLocalPath());
                }
            }

            realm.insertOrUpdate(newItem);
        }

        return needToRealmUpdate;
    }

    @Override
    protected RealmQuery<ProfileConCategory> getCategoryQuery(Realm realm) {
        return realm.where(ProfileConCategory.class);
    }

    @Override
    protected Class<ProfileConCategory> getCategoryClass() {
        return ProfileConCategory.class;
    }

    @Override
    protected RealmResults<ProfileConCategory> getRealmCategoryList(Realm realm) {
        return getCategoryQuery(realm).findAll();
    }

    @Override
    protected RealmQuery<ProfileCon> getItemQuery(Realm realm) {
        return realm.where(ProfileCon.class);
    }

    @Override
    protected RealmResults<ProfileCon> getRealmList(Realm realm) {
        return getItemQuery(realm).findAll();
    }

    @Override
    protected AsyncTask<Void, Void, File> getItemDownloadTask(ProfileCon item, RequestListener<File> callback) {
        final String itemCode = item.getCode();
        // The code is registered before the task is returned, so isDownloading is already true
        // before the caller executes the task.
        mDownloadingList.add(itemCode);
        return new ProfileConDownloadTask(item, new RequestListener<File>() {
            @Override
            public void onSuccess(File file) {
                // The code is removed before the result is forwarded, so the caller's callback
                // already sees isDownloading as false.
                mDownloadingList.remove(itemCode);
                callback.onSuccess(file);
            }

            @Override
            public void onFailed(Exception e) {
                mDownloadingList.remove(itemCode);
                callback.onFailed(e);
            }
        });
    }

    public boolean isDownloading(String code) {
        return mDownloadingList.contains(code);
    }

}
