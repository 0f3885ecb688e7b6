/*
 * Realm model contract for a sticker category: its name, two image strings, ordering, codes and a
 * replaceable list of items.
 */
package com.kakao.selka.camera.sticker.model;

import com.kakao.selka.manager.Item;

import io.realm.RealmModel;

import java.util.List;

public interface Category extends RealmModel {
    String getCategory();

    String getImage();

    String getImageOff();

    void setOrder(int order);

    String[] getCodes();

    List<? extends Item> getItems();

    void setItems(List<? extends Item> items);
}
