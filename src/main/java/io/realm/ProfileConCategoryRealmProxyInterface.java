/*
 * Declares a matching realmGet$ and realmSet$ pair for each field of a category record.
 */
package io.realm;

public interface ProfileConCategoryRealmProxyInterface {
    public String realmGet$category();
    public void realmSet$category(String value);
    public String realmGet$image();
    public void realmSet$image(String value);
    public String realmGet$image_off();
    public void realmSet$image_off(String value);
    public int realmGet$order();
    public void realmSet$order(int value);
    /**
     * The category's items are a RealmList of ProfileCon records.
     */
    public RealmList<com.kakao.selka.preview.ProfileCon.ProfileCon> realmGet$profileCons();
    public void realmSet$profileCons(RealmList<com.kakao.selka.preview.ProfileCon.ProfileCon> value);
}
