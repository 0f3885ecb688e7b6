/*
 * Declares a getter and a setter for each persisted field of a sticker category held in Realm:
 * three strings, an int order, and its stickers as a RealmList of StickerListItem objects.
 */
package io.realm;

public interface StickerCategoryRealmProxyInterface {
    public String realmGet$category();
    public void realmSet$category(String value);
    public String realmGet$image();
    public void realmSet$image(String value);
    public String realmGet$image_off();
    public void realmSet$image_off(String value);
    public int realmGet$order();
    public void realmSet$order(int value);
    public RealmList<com.kakao.selka.camera.sticker.model.StickerListItem> realmGet$stickers();
    public void realmSet$stickers(RealmList<com.kakao.selka.camera.sticker.model.StickerListItem> value);
}
