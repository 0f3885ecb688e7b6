/*
 * Groups profile cons under a named category as a Realm-stored object keyed by the category
 * string. The server's code list sits in codes, which Realm does not store, while the stored item
 * list is profileCons: setItems fills it and getItems returns it. The realmGet$/realmSet$ pairs
 * back every public getter and setter except getCodes.
 */
package com.kakao.selka.preview.ProfileCon;

import com.google.gson.annotations.Expose;
import com.kakao.selka.camera.sticker.model.Category;
import com.kakao.selka.manager.Item;

import io.realm.ProfileConCategoryRealmProxyInterface;
import io.realm.RealmList;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import java.util.Arrays;
import java.util.List;

@RealmClass
public class ProfileConCategory implements Category, ProfileConCategoryRealmProxyInterface {
    @PrimaryKey
    public String category;
    public String image;
    public String image_off;
    public int order;

    @Ignore
    public String[] codes;

    @Expose
    public RealmList<ProfileCon> profileCons;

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

    @Override
    public String[] getCodes() {
        return codes;
    }

    @Override
    public RealmList<ProfileCon> getItems() {
        return realmGet$profileCons();
    }

    /**
     * When a list already exists its contents are replaced in place, so holders of that RealmList
     * see the new items; otherwise a list is created first. An empty input leaves an empty list
     * rather than null.
     */
    @Override
    public void setItems(List<? extends Item> items) {
        if (realmGet$profileCons() != null) {
            realmGet$profileCons().clear();
            realmGet$profileCons().addAll(items);
        } else {
            realmSet$profileCons(new RealmList<>());
            realmGet$profileCons().addAll(items);
        }
    }

    /**
     * Prints the list through each ProfileCon's own toString, so the output grows with the item
     * count.
     */
    @Override
    public String toString() {
        return "ProfileConCategory{" +
                "category='" + realmGet$category() + '\'' +
                ", image='" + realmGet$image() + '\'' +
                ", order=" + realmGet$order() +
                ", codes=" + Arrays.toString(codes) +
                ", profileCons=" + realmGet$profileCons() +
                '}';
    }

    /**
     * Plain field accessors for ProfileConCategoryRealmProxyInterface; the public getters and
     * setOrder go through them.
     */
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
    public RealmList realmGet$profileCons() {
        return profileCons;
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
    public void realmSet$profileCons(RealmList profileCons) {
        this.profileCons = profileCons;
    }
}
