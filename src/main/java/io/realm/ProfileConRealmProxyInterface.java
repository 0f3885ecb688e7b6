/*
 * Declares a realmGet$ and realmSet$ pair for each of the fifteen fields of a single item record,
 * and the two methods of each pair share that field's type.
 */
package io.realm;

public interface ProfileConRealmProxyInterface {
    public String realmGet$code();
    public void realmSet$code(String value);
    public String realmGet$type();
    public void realmSet$type(String value);
    public String realmGet$image();
    public void realmSet$image(String value);
    /**
     * updatedAt and order are the two long fields, and eventId is the only int field.
     */
    public long realmGet$updatedAt();
    public void realmSet$updatedAt(long value);
    /**
     * completed and animated are the only boolean fields.
     */
    public boolean realmGet$completed();
    public void realmSet$completed(boolean value);
    public String realmGet$message();
    public void realmSet$message(String value);
    public int realmGet$eventId();
    public void realmSet$eventId(int value);
    public String realmGet$eventType();
    public void realmSet$eventType(String value);
    public String realmGet$itemPosition();
    public void realmSet$itemPosition(String value);
    public String realmGet$lockImage();
    public void realmSet$lockImage(String value);
    public String realmGet$localPath();
    public void realmSet$localPath(String value);
    public String realmGet$resourceUrl();
    public void realmSet$resourceUrl(String value);
    public String realmGet$resourceName();
    public void realmSet$resourceName(String value);
    /**
     * This order is a long, while the category record's order is an int.
     */
    public long realmGet$order();
    public void realmSet$order(long value);
    public boolean realmGet$animated();
    public void realmSet$animated(boolean value);
}
