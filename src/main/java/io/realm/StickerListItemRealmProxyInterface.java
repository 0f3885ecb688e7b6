/*
 * Declares a getter and a setter for each persisted field of a sticker list item held in Realm.
 * Nine fields are strings; updated_at and order are long, event_management_id is an int and
 * completed is a boolean. The item names its category only by a string, and its order is a long
 * while the category's order is an int.
 */
package io.realm;

public interface StickerListItemRealmProxyInterface {
    public String realmGet$code();
    public void realmSet$code(String value);
    public String realmGet$category();
    public void realmSet$category(String value);
    public long realmGet$updated_at();
    public void realmSet$updated_at(long value);
    public boolean realmGet$completed();
    public void realmSet$completed(boolean value);
    public String realmGet$type();
    public void realmSet$type(String value);
    public String realmGet$image();
    public void realmSet$image(String value);
    public String realmGet$resource();
    public void realmSet$resource(String value);
    public String realmGet$message();
    public void realmSet$message(String value);
    public String realmGet$lockImage();
    public void realmSet$lockImage(String value);
    public String realmGet$localPath();
    public void realmSet$localPath(String value);
    public long realmGet$order();
    public void realmSet$order(long value);
    public int realmGet$event_management_id();
    public void realmSet$event_management_id(int value);
    public String realmGet$event_management_type();
    public void realmSet$event_management_type(String value);
}
