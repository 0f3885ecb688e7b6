/*
 * Configures the asset migration for stickers: assets under "stickers", list at
 * "stickers/list.json", Gson reflection for parsing, the application's sticker directory as the
 * target, and lookup by "code". The copied folder path itself is stored as the local path.
 */
package com.kakao.selka.migration;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.kakao.selka.MainApplication;
import com.kakao.selka.camera.sticker.model.StickerListItem;

import io.realm.Realm;

import java.io.File;

public class StickerAssetMigrator extends AssetMigrator<StickerListItem> {
    @Override
    protected String getAssetListPath() {
        return String.format("%s%slist.json", getAssetRoot(), File.separator);
    }

    @Override
    protected StickerListItem parseFromJson(Gson gson, JsonElement json) {
        // Gson maps JSON fields onto StickerListItem fields by name.
        return gson.fromJson(json, StickerListItem.class);
    }

    @Override
    protected File getItemDir() {
        MainApplication ma = MainApplication.getInstance();
        return ma.getStickerDir();
    }

    @Override
    protected String getAssetRoot() {
        return "stickers";
    }

    @Override
    protected StickerListItem getRealmEqualTo(Realm realm, StickerListItem item) {
        return realm.where(StickerListItem.class).equalTo("code", item.getCode()).findFirst();
    }

    @Override
    protected void setLocalPathFromAsset(StickerListItem item, String localPath) {
        item.setLocalPath(localPath);
    }
}
