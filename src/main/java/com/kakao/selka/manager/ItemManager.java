/*
 * Keeps a Realm database of items and their categories in line with the lists a subclass fetches,
 * and downloads item files. In syncItems, each category/item pair from requestList goes through
 * syncList, which upserts and deletes items. It then goes through syncCategory, which rebuilds the
 * categories from the items now stored. Each sync step runs on the io scheduler in its own Realm
 * instance and single transaction, rolls back and rethrows on error, and reports whether anything
 * changed. Subclasses supply the queries, model classes, download task and manualSync.
 * downloadItem runs the subclass task on the inherited pool and then records the file's path.
 */
package com.kakao.selka.manager;

import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.kakao.selka.api.RequestListener;
import com.kakao.selka.camera.sticker.model.Category;
import com.kakao.selka.util.FileUtil;
import com.kakao.selka.util.L;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class ItemManager<C extends Category, T extends Item> extends BaseManager {

    /**
     * item의 목록을 가져와 database상의 카테고리 및 목록을 최신화 한다. 목록 또는 카테고리가 변경되었으면 true를 리턴
     */
    public Observable<Boolean> syncItems() {
        // Each fetched pair syncs the items, then the categories, which look up the stored items.
        // The result is true when either changed, and it is emitted on the main thread.
        return requestList()
                .concatMap(data -> {
                    return
                            syncList(data.second)
                            .concatMap(isListChanged -> syncCategory(data.first).map(isCategoryChanged -> {
                                return isListChanged || isCategoryChanged;
                            }));
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * With a non-empty list, each category gets its position as order and a list of stored items
     * resolved from its codes. Codes with no stored item are skipped. Categories that are absent
     * from the list are deleted.
     */
    private Observable<Boolean> syncCategory(List<C> categoryList) {
        return Observable.just(categoryList).subscribeOn(Schedulers.io())
                .map(categories -> {
                    boolean isChanged = false;
                    Realm realm = Realm.getDefaultInstance();
                    // 카테고리가 없으면 전체 아이템으로 "all" 카테고리를 구성
                    if (categories == null || categories.isEmpty()) {
                        realm.beginTransaction();
                        RealmResults<C> categoryRealmList = getRealmCategoryList(realm);

                        C category;
                        if (categoryRealmList.isEmpty()) {
                            // "all" is given as the primary key. On later runs the first stored
                            // category is reused whatever its key, and it is refilled with every
                            // item.
                            category = realm.createObject(getCategoryClass(), "all");
                        } else {
                            category = categoryRealmList.first();
                        }
                        category.setItems(getRealmList(realm));
                        realm.insertOrUpdate(category);
                        realm.commitTransaction();
                        realm.close();

                        // An empty or null list always reports a change, even when the items are
                        // the same.
                        isChanged = true;
                        return isChanged;
                    }

                    try {
                        realm.beginTransaction();

                        final int categorySize = categories.size();
                        final String newCodes[] = new String[categorySize];
                        final ArrayList<T> newItemList = new ArrayList<>();
                        for (int categoryIdx = 0; categoryIdx < categorySize; categoryIdx++) {
                            C newCategory = categories.get(categoryIdx);
                            // Order is the list position, so the third category gets order 2.
                            newCategory.setOrder(categoryIdx);

                            newItemList.clear();
                            String[] codeArray = newCategory.getCodes();
                            if (codeArray != null && codeArray.length > 0) {
                                // The in-query only narrows the candidates. The per-code lookup
                                // below keeps the category's own code order, and a code listed
                                // twice adds the same item twice.
                                RealmResults<T> itemRealmList = getItemQuery(realm).in("code", newCategory.getCodes()).findAll();
                                if (!itemRealmList.isEmpty()) {
                                    for (String code : codeArray) {
                                        T tempEntity = itemRealmList.where().equalTo("code", code).findFirst();
                                        if (tempEntity != null) {
                                            newItemList.add(tempEntity);
                                        } else {
                                            L.w("%s is not exist in list.", code);
                                        }
                                    }
                                }
                            }

                            // A new category, or one whose items differ, is a change.
                            C oldCategory = getCategoryQuery(realm).equalTo("category", newCategory.getCategory()).findFirst();
                            // sameCodes compares position by position, so a reordering alone also
                            // counts as a change.
                            if (oldCategory == null || !sameCodes(oldCategory.getItems(), newItemList)) {
                                isChanged = true;
                            }
                            newCategory.setItems(newItemList);
                            // The collected keys let the query after the loop delete every stored
                            // category missing from this response.
                            newCodes[categoryIdx] = newCategory.getCategory();
                            realm.insertOrUpdate(newCategory);
                        }

                        RealmResults<C> oldDatas = getCategoryQuery(realm).not().in("category", newCodes).findAll();
                        if (!oldDatas.isEmpty()) {
                            isChanged = true;
                            oldDatas.deleteAllFromRealm();
                        }

                        realm.commitTransaction();
                    } catch (Throwable e) {
                        // Rolling back before rethrowing keeps a partial sync out of the database.
                        // The error then reaches the Observable's subscriber.
                        if (realm.isInTransaction()) {
                            realm.cancelTransaction();
                        }
                        throw e;
                    } finally {
                        realm.close();
                    }

                    return isChanged;
                });


    }

    /**
     * A null or empty list returns false without opening Realm, so stored items are kept rather
     * than deleted.
     */
    private Observable<Boolean> syncList(List<T> itemList) {
        return Observable.just(itemList).subscribeOn(Schedulers.io())
                .map(items -> {
                    if (items == null || items.isEmpty()) {
                        return false;
                    }

                    boolean isChanged = false;
                    Realm realm = Realm.getDefaultInstance();
                    try {
                        realm.beginTransaction();

                        final String newCodes[] = new String[items.size()];
                        final int size = items.size();
                        for (int idx = 0; idx < size; idx++) {
                            T newEntity = items.get(idx);
                            newEntity.setOrder(idx);
                            newCodes[idx] = newEntity.getCode();

                            T oldEntity = getItemQuery(realm).equalTo("code", newEntity.getCode()).findFirst();
                            if (oldEntity == null) {
                                L.d("new item: %s", newEntity.getCode());
                                realm.insertOrUpdate(newEntity);
                                isChanged = true;
                            } else if (newEntity.getUpdatedAt() > oldEntity.getUpdatedAt()) {
                                L.d("old item updated: %s, %d -> %d", oldEntity.getCode(), oldEntity.getUpdatedAt(), newEntity.getUpdatedAt());
                                deleteFile(oldEntity.getLocalPath());
                                realm.insertOrUpdate(newEntity);
                                isChanged = true;
                            } else {
                                // With an equal or older timestamp, the subclass decides inside
                                // the open transaction whether to patch the stored item, and it
                                // returns true if it did.
                                if (manualSync(realm, newEntity, oldEntity)) {
                                    L.d("old item changed - manually synced: %s", oldEntity.getCode());
                                    isChanged = true;
                                }
                            }
                        }

                        // Every stored item whose code is not in this response is removed along
                        // with its file.
                        RealmResults<T> oldDatas = getItemQuery(realm).not().in("code", newCodes).findAll();
                        if (!oldDatas.isEmpty()) {
                            isChanged = true;
                            final int oldDataCount = oldDatas.size();
                            // Walking backwards keeps deletions from shifting the indexes of
                            // entries not yet visited.
                            for (int idx = oldDataCount - 1; idx >= 0; idx--) {
                                T entity = oldDatas.get(idx);
                                L.d("old item deleted: %s", entity.getCode());
                                deleteFile(entity.getLocalPath());
                                RealmObject.deleteFromRealm(entity);
                            }
                        }

                        realm.commitTransaction();
                    } catch (Exception e) {
                        if (realm.isInTransaction()) {
                            realm.cancelTransaction();
                        }

                        throw e;
                    } finally {
                        realm.close();
                    }

                    return isChanged;

                });
    }

    /**
     * Returns false for a null or empty path or a missing file. Otherwise it returns
     * FileUtil.delete's result.
     */
    protected static boolean deleteFile(String path) {
        if (!TextUtils.isEmpty(path)) {
            final File file = new File(path);
            if (file.exists()) {
                return FileUtil.delete(file);
            }
        }

        return false;
    }

    /**
     * True only when old is non-null, both lists have the same length, and the codes match at
     * every index. newItems must not be null.
     */
    private static boolean sameCodes(List<? extends Item> oldItems, List<? extends Item> newItems) {
        if (oldItems == null || oldItems.size() != newItems.size()) {
            return false;
        }
        for (int i = 0; i < newItems.size(); i++) {
            if (!TextUtils.equals(oldItems.get(i).getCode(), newItems.get(i).getCode())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The pair's first holds the categories and its second holds the items, as syncItems reads
     * them.
     */
    protected abstract Observable<Pair<List<C>, List<T>>> requestList();

    protected abstract AsyncTask<Void, Void, File> getItemDownloadTask(final T item, final RequestListener<File> listener);

    protected abstract RealmQuery<T> getItemQuery(Realm realm);

    protected abstract RealmQuery<C> getCategoryQuery(Realm realm);

    protected abstract Class<C> getCategoryClass();

    protected abstract RealmResults<T> getRealmList(Realm realm);

    protected abstract RealmResults<C> getRealmCategoryList(Realm realm);

    protected abstract boolean manualSync(final Realm realm, final T newEntity, final T oldEntity);

    /**
     * The code is read before the task starts. On success the stored item with that code is looked
     * up again in a fresh Realm on the thread calling onSuccess, and its local path is set. If no
     * stored item has the code, the null lookup throws, the transaction is cancelled and the
     * exception reaches listener.onFailed.
     */
    public void downloadItem(final T item, final RequestListener<Void> listener) {
        final String itemCode = item.getCode();
        getItemDownloadTask(item, new RequestListener<File>() {

            @Override
            public void onSuccess(File file) {
                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();
                try {
                    getItemQuery(realm).equalTo("code", itemCode).findFirst().setLocalPath(file.getAbsolutePath());

                    realm.commitTransaction();

                    listener.onSuccess(null);
                } catch (Exception e) {
                    realm.cancelTransaction();
                    listener.onFailed(e);
                } finally {
                    realm.close();
                }
            }

            @Override
            public void onFailed(Exception e) {
                listener.onFailed(e);
            }
        }).executeOnExecutor(mThreadPool);
    }

}
