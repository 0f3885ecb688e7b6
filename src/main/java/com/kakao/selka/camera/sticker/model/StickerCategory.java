/*
 * Realm-stored sticker category implementing Category: the category string is the primary key, and
 * image, image_off, order and the sticker list are persisted. Every Category getter and setter
 * goes through the realmGet$ and realmSet$ methods rather than the fields, since the Realm proxy
 * overrides those methods for managed objects. codes is kept only in memory.
 */
package com.kakao.selka.camera.sticker.model;

import com.google.gson.annotations.Expose;
import com.kakao.selka.manager.Item;

import io.realm.RealmList;
import io.realm.StickerCategoryRealmProxyInterface;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import java.util.List;

@RealmClass
public class StickerCategory implements Category, StickerCategoryRealmProxyInterface {
    @PrimaryKey
    public String category;
    public String image;
    public String image_off;
    public int order;
    @Ignore
    public String[] codes;
    @Expose
    public RealmList<StickerListItem> stickers;

    public StickerCategory() {
    }

    @Override
    public String getCategory() {
        return realmGet$category();
    }

    @Override
    public String getImage() {
        return realmGet$image();
    }

    @Override
    public String getImageOff() {
        return realmGet$image_off();
    }

    @Override
    public void setOrder(int order) {
        realmSet$order(order);
    }

    public int getOrder() {
        return realmGet$order();
    }

    @Override
    public String[] getCodes() {
        return codes;
    }

    /**
     * Narrows the return type to StickerListItem; the raw RealmList from realmGet$stickers is
     * returned unchecked.
     */
    @Override
    public List<StickerListItem> getItems() {
        return realmGet$stickers();
    }

    @Override
    public void setItems(List<? extends Item> stickerItems) {
        // An existing list is emptied in place rather than replaced; a null one is replaced with a
        // new unmanaged RealmList.
        if (realmGet$stickers() != null) {
            realmGet$stickers().clear();
        } else {
            realmSet$stickers(new RealmList<>());
        }

        // Re-reads through the getter so the list just set is the one filled; the call replaces
        // the contents, e.g. three old stickers and two given leave two.
        if (realmGet$stickers() != null) {
            realmGet$stickers().addAll(stickerItems);
        }
    }

    // Field accessors used by the Realm proxy
    @Override
    public String realmGet$category() {
        return category;
    }

    @Override
    public String realmGet$image() {
        return image;
    }

    @Override
    public String realmGet$image_off() {
        return image_off;
    }

    @Override
    public int realmGet$order() {
        return order;
    }

    @Override
    public RealmList realmGet$stickers() {
        return stickers;
    }

    @Override
    public void realmSet$category(String category) {
        this.category = category;
    }

    @Override
    public void realmSet$image(String image) {
        this.image = image;
    }

    @Override
    public void realmSet$image_off(String image_off) {
        this.image_off = image_off;
    }

    @Override
    public void realmSet$order(int order) {
        this.order = order;
    }

    @Override
    public void realmSet$stickers(RealmList stickers) {
        this.stickers = stickers;
    }
}
