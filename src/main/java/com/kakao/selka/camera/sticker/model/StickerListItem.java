/*
 * Stores one sticker entry as a Realm object that Gson can also fill from JSON, and exposes it
 * through the Item interface. Every public getter and setter goes through a realmGet$ or realmSet$
 * accessor instead of touching a field, and those accessors here simply read or write the matching
 * field. equals and hashCode use the same eight fields, so items that differ only in code, image,
 * resource, localPath or updated_at compare equal and share a hash. isDownloaded and the thumbnail
 * path are both derived from localPath.
 */
package com.kakao.selka.camera.sticker.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.kakao.selka.manager.Item;

import io.realm.StickerListItemRealmProxyInterface;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import java.io.File;

@RealmClass
public class StickerListItem implements Item, StickerListItemRealmProxyInterface {

    /**
     * Shared placeholder built with the one-argument constructor, so only code is set. Every other
     * string is null, the numbers are 0 and completed is false, unlike the no-argument defaults;
     * for instance the event id is 0 here versus -1 there.
     */
    public static final StickerListItem NONE = new StickerListItem("NONE");

    @PrimaryKey // PrimaryKey => Indexed
    private String code;
    private String category;
    private long updated_at;
    @SerializedName("downloadable")
    private boolean completed;
    private String type;
    private String image;
    private String resource;
    private String message;
    @SerializedName("lock_image")
    private String lockImage;
    private String localPath;
    private long order;
    private int event_management_id;
    private String event_management_type;


    // region Constructors

    public StickerListItem() {
        // Every field except lockImage starts empty or zero here, so lockImage stays null until
        // set. Values go through the setters, and so through the realm accessors, rather than
        // direct field writes.
        setCode("");
        setCategory("");
        setUpdatedAt(0L);
        setCompleted(false);
        setType("");
        setImage("");
        setResource("");
        setMessage("");
        setLocalPath("");
        setOrder(0);
        setEventId(-1);
        setEventType("");
    }

    /**
     * Sets only the primary key; all other fields keep Java defaults (null strings, 0, false).
     */
    public StickerListItem(String code) {
        setCode(code);
    }

    // endregion

    // region Getters & Setters

    public String getCategory() {
        return realmGet$category();
    }

    public void setCategory(String category) {
        realmSet$category(category);
    }

    @Override
    public String getCode() {
        return realmGet$code();
    }

    public void setCode(String code) {
        realmSet$code(code);
    }

    @Override
    public long getUpdatedAt() {
        return realmGet$updated_at();
    }

    public void setUpdatedAt(long updatedAt) {
        realmSet$updated_at(updatedAt);
    }

    @Override
    public boolean isCompleted() {
        return realmGet$completed();
    }

    public void setCompleted(boolean completed) {
        realmSet$completed(completed);
    }

    public String getImage() {
        return realmGet$image();
    }

    public void setImage(String image) {
        realmSet$image(image);
    }

    @Override
    public String getResource() {
        return realmGet$resource();
    }

    @Override
    public String getLockImage() {
        return realmGet$lockImage();
    }

    public void setLockImage(String lockImage) {
        realmSet$lockImage(lockImage);
    }

    public void setResource(String resource) {
        realmSet$resource(resource);
    }

    @Override
    public String getLocalPath() {
        return realmGet$localPath();
    }

    @Override
    public void setLocalPath(String localPath) {
        realmSet$localPath(localPath);
    }

    /**
     * Appends icon.png to the download folder with the platform separator. With an empty localPath
     * the result is just the separator followed by icon.png, and nothing checks that the file
     * exists.
     */
    public String getThumbnailPath() {
        return realmGet$localPath() + File.separator + "icon.png";
    }

    /**
     * TextUtils.isEmpty treats both null and an empty string as not downloaded, so NONE (null
     * path) and a default-constructed item (empty-string path) both report false.
     */
    public boolean isDownloaded() {
        return !TextUtils.isEmpty(getLocalPath());
    }

    public long getOrder() {
        return realmGet$order();
    }

    @Override
    public void setOrder(long order) {
        realmSet$order(order);
    }

    @Override
    public String getType() {
        return realmGet$type();
    }

    public void setType(String type) {
        realmSet$type(type);
    }

    @Override
    public String getMessage() {
        return realmGet$message();
    }

    public void setMessage(String message) {
        realmSet$message(message);
    }

    @Override
    public int getEventId() {
        return realmGet$event_management_id();
    }

    public void setEventId(int id) {
        realmSet$event_management_id(id);
    }

    @Override
    public String getEventType() {
        return realmGet$event_management_type();
    }

    public void setEventType(String type) {
        realmSet$event_management_type(type);
    }

    // endregion

    @Override
    public String toString() {
        // Reads every field through the realm accessors, including code, image, resource,
        // localPath and updated_at, which equals ignores.
        final StringBuilder sb = new StringBuilder("StickerListItem{");
        sb.append("code='").append(realmGet$code()).append('\'');
        sb.append(", category='").append(realmGet$category()).append('\'');
        sb.append(", updated_at=").append(realmGet$updated_at());
        sb.append(", completed=").append(realmGet$completed());
        sb.append(", type='").append(realmGet$type()).append('\'');
        sb.append(", image='").append(realmGet$image()).append('\'');
        sb.append(", resource='").append(realmGet$resource()).append('\'');
        sb.append(", message='").append(realmGet$message()).append('\'');
        sb.append(", lockImage='").append(realmGet$lockImage()).append('\'');
        sb.append(", localPath='").append(realmGet$localPath()).append('\'');
        sb.append(", order=").append(realmGet$order());
        sb.append(", event_management_id=").append(realmGet$event_management_id());
        sb.append(", event_management_type='").append(realmGet$event_management_type()).append('\'');
        sb.append('}');
        return sb.toString();
    }

    // Returns true when the other item matches in all of the compared fields.
    @Override
    public boolean equals(Object o) {

        // TextUtils.equals counts two null strings as equal. So NONE equals any item whose
        // compared strings are all null, whose order and event id are 0, and whose completed flag
        // is false.
        boolean result = false;

        if(o instanceof StickerListItem) {
            StickerListItem item = (StickerListItem) o;
            if(getOrder() == item.getOrder() &&
                    isCompleted() == item.isCompleted() &&
                    TextUtils.equals(getCategory(), item.getCategory()) &&
                    TextUtils.equals(getType(), item.getType()) &&
                    TextUtils.equals(getMessage(), item.getMessage()) &&
                    TextUtils.equals(getLockImage(), item.getLockImage()) &&
                    TextUtils.equals(getEventType(), item.getEventType()) &&
                    getEventId() == item.getEventId()) {
                result = true;
            }
        }
        else {
            result = false;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Mixes the same fields equals compares with a multiplier of 31, with null strings
        // contributing 0, so equal items always hash alike. Example: order 2 and completed true
        // give 2*31+1 = 63 before the strings are mixed in.
        int result = Long.hashCode(getOrder());
        result = 31 * result + (isCompleted() ? 1 : 0);
        result = 31 * result + (getCategory() != null ? getCategory().hashCode() : 0);
        result = 31 * result + (getType() != null ? getType().hashCode() : 0);
        result = 31 * result + (getMessage() != null ? getMessage().hashCode() : 0);
        result = 31 * result + (getLockImage() != null ? getLockImage().hashCode() : 0);
        result = 31 * result + (getEventType() != null ? getEventType().hashCode() : 0);
        result = 31 * result + getEventId();
        return result;
    }

    // region Realm accessors

    @Override
    public String realmGet$category() {
        // Plain field reads. The getters above call these rather than the fields, so a
        // Realm-generated proxy that overrides the accessors takes over every read.
        return category;
    }

    @Override
    public String realmGet$code() {
        return code;
    }

    @Override
    public boolean realmGet$completed() {
        return completed;
    }

    @Override
    public int realmGet$event_management_id() {
        return event_management_id;
    }

    @Override
    public String realmGet$event_management_type() {
        return event_management_type;
    }

    @Override
    public String realmGet$image() {
        return image;
    }

    @Override
    public String realmGet$localPath() {
        return localPath;
    }

    @Override
    public String realmGet$lockImage() {
        return lockImage;
    }

    @Override
    public String realmGet$message() {
        return message;
    }

    @Override
    public long realmGet$order() {
        return order;
    }

    @Override
    public String realmGet$resource() {
        return resource;
    }

    @Override
    public String realmGet$type() {
        return type;
    }

    @Override
    public long realmGet$updated_at() {
        return updated_at;
    }

    /**
     * Plain field writes, and the only place the fields change: the public setters and both
     * constructors all reach the fields through these.
     */
    @Override
    public void realmSet$category(String category) {
        this.category = category;
    }

    @Override
    public void realmSet$code(String code) {
        this.code = code;
    }

    @Override
    public void realmSet$completed(boolean completed) {
        this.completed = completed;
    }

    @Override
    public void realmSet$event_management_id(int event_management_id) {
        this.event_management_id = event_management_id;
    }

    @Override
    public void realmSet$event_management_type(String event_management_type) {
        this.event_management_type = event_management_type;
    }

    @Override
    public void realmSet$image(String image) {
        this.image = image;
    }

    @Override
    public void realmSet$localPath(String localPath) {
        this.localPath = localPath;
    }

    @Override
    public void realmSet$lockImage(String lockImage) {
        this.lockImage = lockImage;
    }

    @Override
    public void realmSet$message(String message) {
        this.message = message;
    }

    @Override
    public void realmSet$order(long order) {
        this.order = order;
    }

    @Override
    public void realmSet$resource(String resource) {
        this.resource = resource;
    }

    @Override
    public void realmSet$type(String type) {
        this.type = type;
    }

    @Override
    public void realmSet$updated_at(long updated_at) {
        this.updated_at = updated_at;
    }

    // endregion
}
