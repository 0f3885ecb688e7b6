/*
 * Supplies ItemManager with the sticker-specific pieces: the network request for the sticker list,
 * Realm queries and classes for StickerCategory and StickerListItem, the rule for writing one item
 * during sync, and the download task for one item. Two static helpers wrap the sticker download
 * and load sources. Their work runs on the io scheduler, and their results arrive on the Android
 * main thread.
 */
package com.kakao.selka.manager;

import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.kakao.selka.api.CzNetwork;
import com.kakao.selka.api.RequestListener;
import com.kakao.selka.camera.sticker.StickerDownloadOnSubscribe;
import com.kakao.selka.camera.sticker.StickerDownloadTask;
import com.kakao.selka.camera.sticker.StickerLoadOnSubscribe;
import com.kakao.selka.camera.sticker.model.Sticker;
import com.kakao.selka.camera.sticker.model.StickerCategory;
import com.kakao.selka.camera.sticker.model.StickerListItem;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.File;
import java.util.List;

public class StickerManager extends ItemManager<StickerCategory, StickerListItem> {

    @Override protected Observable<Pair<List<StickerCategory>, List<StickerListItem>>> requestList() {
        // The pair holds categories first and stickers second, matching the Pair type parameters
        // in this method's return type.
        return CzNetwork.czApi().stickers()
            .map(res -> Pair.create(res.categories, res.stickers));
    }

    /**
     * Writes newItem only when it differs from oldItem, and returns that same result to the caller.
     */
    @Override protected boolean manualSync(Realm realm, StickerListItem newItem, StickerListItem oldItem) {

        // StickerListItem.equals decides whether the item changed. An unchanged item skips the
        // write and leaves its local file alone.
        boolean changed = !newItem.equals(oldItem);

        if (changed) {

            // When a changed item already had a downloaded file, that path is carried over if the
            // new item is completed. Otherwise the old file is deleted before the new item is
            // written.
            if (!TextUtils.isEmpty(oldItem.getLocalPath())) {
                if(newItem.isCompleted()) {
                    newItem.setLocalPath(oldItem.getLocalPath());
                } else {
                    deleteFile(oldItem.getLocalPath());
                }
            }

            realm.insertOrUpdate(newItem);
        }

        return changed;

    }

    @Override protected RealmQuery<StickerCategory> getCategoryQuery(Realm realm) {
        return realm.where(StickerCategory.class);
    }

    @Override protected Class<StickerCategory> getCategoryClass() {
        return StickerCategory.class;
    }

    @Override protected RealmResults<StickerCategory> getRealmCategoryList(Realm realm) {
        // No filter is applied, so every stored category row is returned; getRealmList does the
        // same for items.
        return getCategoryQuery(realm).findAll();
    }

    @Override protected RealmQuery<StickerListItem> getItemQuery(Realm realm) {
        return realm.where(StickerListItem.class);
    }

    @Override protected RealmResults<StickerListItem> getRealmList(Realm realm) {
        return getItemQuery(realm).findAll();
    }

    @Override protected AsyncTask<Void, Void, File> getItemDownloadTask(StickerListItem item, RequestListener<File> callback) {
        return new StickerDownloadTask(item, callback);
    }

    /**
     * The download is identified by code alone. subscribeOn puts the work on the io scheduler, and
     * observeOn moves emissions to the main thread.
     */
    public static Observable<StickerListItem> downloadItem(String code) {
        return Observable.create(new StickerDownloadOnSubscribe(code))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<Sticker> loadSticker(StickerListItem item) {
        // Only the item's code is passed to the load source; no other field of the item is used.
        String code = item.getCode();

        return Observable.create(new StickerLoadOnSubscribe(code))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
    }
}
