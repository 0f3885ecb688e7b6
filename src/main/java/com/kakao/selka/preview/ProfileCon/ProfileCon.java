/*
 * Models one profile con item as a Realm-stored object and turns server JSON into it. parse and
 * parseList go through a lazily built shared Gson whose registered ProfileConDeserializer reads
 * each object key by key, falls back to defaults for missing or null values, and uses
 * getFileNameByDpi to pick one resource file for the screen density. Public getters and setters
 * read and write through the realmGet$/realmSet$ accessor pairs, so the same object serves both
 * parsing and persistence. Identity is the code alone: equals and hashCode compare only it, and
 * the code "none" marks the NONE placeholder.
 */
package com.kakao.selka.preview.ProfileCon;

import android.text.TextUtils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.kakao.selka.MainApplication;
import com.kakao.selka.manager.Item;
import com.kakao.selka.util.Util;

import io.realm.ProfileConRealmProxyInterface;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

@RealmClass
public class ProfileCon implements Item, ProfileConRealmProxyInterface {

    private static final String CON_ITEMS = "circle_items";

    /**
     * Values the server sends in property.item_position; isItemPositionFront and
     * isItemPositionBackground compare against them exactly, case included.
     */
    private static final String ITEM_POSITION_FRONT = "front";
    private static final String ITEMP_POSITION_BACKGROUND = "background";

    public static final String CON_CODE_NONE = "none";
    /**
     * Shared placeholder built by the no-argument constructor, so its code is "none" and isNone
     * returns true; it is one static instance, so any change made to it is seen by every user.
     */
    public static final ProfileCon NONE = new ProfileCon();

    /**
     * Realm primary key, and also the only input to equals and hashCode.
     */
    @PrimaryKey
    private String code;

    private String type;

    private String image;

    private long updatedAt;

    private boolean completed;

    private String message;

    /**
     * Defaults to -1, both through the constructors and in the deserializer when
     * event_management_id is absent or JSON null.
     */
    private int eventId;

    private String eventType;

    private String itemPosition;

    private String lockImage;

    /**
     * Set after parsing through setLocalPath; while it is empty, isDownloaded and isValidFile both
     * return false.
     */
    private String localPath;
    /**
     * resourceUrl and resourceName are stored apart and joined only by getResource.
     */
    private String resourceUrl;
    private String resourceName;
    private long order;
    /**
     * True when the chosen resource file name ends in a webp extension; decided once while
     * parsing.
     */
    private boolean animated;

    /**
     * Built on first use and then reused by every parse. Registering ProfileConDeserializer means
     * each ProfileCon Gson meets, including list elements, is read by that class instead of by
     * field reflection; the underscore naming policy only affects other types parsed with this
     * instance.
     */
    private static Gson getGson() {
        if (gson == null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
            gsonBuilder.registerTypeAdapter(ProfileCon.class, new ProfileConDeserializer());
            gson = gsonBuilder.create();
        }
        return gson;
    }

    private static Gson gson;

    /**
     * Fills every field with an empty or zero default (eventId -1) so getters on a fresh object
     * never return null, then sets the code to "none"; NONE is built this way.
     */
    public ProfileCon() {
        realmSet$code("");
        realmSet$type("");
        realmSet$image("");
        realmSet$updatedAt(0);
        realmSet$completed(false);
        realmSet$message("");
        realmSet$eventId(-1);
        realmSet$eventType("");
        realmSet$resourceUrl("");
        realmSet$resourceName("");
        realmSet$itemPosition("");
        realmSet$lockImage("");
        realmSet$localPath("");
        realmSet$order(0);
        realmSet$animated(false);
        realmSet$code(CON_CODE_NONE);
    }

    /**
     * Same defaults as the no-argument constructor but with the given code; the deserializer uses
     * this one and passes "none" when the JSON has no code key.
     */
    public ProfileCon(String code) {
        realmSet$code("");
        realmSet$type("");
        realmSet$image("");
        realmSet$updatedAt(0);
        realmSet$completed(false);
        realmSet$message("");
        realmSet$eventId(-1);
        realmSet$eventType("");
        realmSet$resourceUrl("");
        realmSet$resourceName("");
        realmSet$itemPosition("");
        realmSet$lockImage("");
        realmSet$localPath("");
        realmSet$order(0);
        realmSet$animated(false);
        realmSet$code(code);
    }

    public boolean isNone() {
        return CON_CODE_NONE.equals(realmGet$code());
    }

    @Override
    public String getCode() {
        return realmGet$code();
    }

    @Override
    public String getType() {
        return realmGet$type();
    }

    public String getImage() {
        return realmGet$image();
    }

    @Override
    public long getUpdatedAt() {
        return realmGet$updatedAt();
    }

    @Override
    public boolean isCompleted() {
        return realmGet$completed();
    }

    @Override
    public String getMessage() {
        return realmGet$message();
    }

    @Override
    public int getEventId() {
        return realmGet$eventId();
    }

    @Override
    public String getEventType() {
        return realmGet$eventType();
    }

    public boolean hasResource() {
        return !TextUtils.isEmpty(getResource());
    }

    /**
     * Joins url and name with a slash only when both are non-empty, e.g. url "base" and name
     * "x.webp" give "base/x.webp"; otherwise returns "", which makes hasResource false.
     */
    @Override
    public String getResource() {
        if (!TextUtils.isEmpty(realmGet$resourceUrl()) && !TextUtils.isEmpty(realmGet$resourceName())) {
            return realmGet$resourceUrl() + "/" + realmGet$resourceName();
        }
        return "";
    }

    public String getResourceUrl() {
        return realmGet$resourceUrl();
    }

    public String getResourceName() {
        return realmGet$resourceName();
    }

    public String getItemPosition() {
        return realmGet$itemPosition();
    }

    /**
     * Exact, case-sensitive match; an itemPosition left at its "" default makes both this and
     * isItemPositionBackground false.
     */
    public boolean isItemPositionFront(){
        return realmGet$itemPosition().equals(ITEM_POSITION_FRONT);
    }

    public boolean isItemPositionBackground(){
        return realmGet$itemPosition().equals(ITEMP_POSITION_BACKGROUND);
    }

    public boolean isLocalPathEmpty() {
        return Util.stringIsBlank(realmGet$localPath());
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
     * Only checks that a path is recorded; isValidFile also checks the file on disk.
     */
    public boolean isDownloaded() {
        return !TextUtils.isEmpty(getLocalPath());
    }

    @Override
    public void setOrder(long order) {
        realmSet$order(order);
    }

    public long getOrder() {
        return realmGet$order();
    }


    @Override
    public String getLockImage() {
        return realmGet$lockImage();
    }

    public boolean isAnimated() {
        return realmGet$animated();
    }

    /**
     * True only when a local path is recorded and it names an existing regular file of at least
     * one byte, so an empty or missing download counts as invalid.
     */
    public boolean isValidFile() {
        boolean result = false;
        if (isDownloaded()) {
            File file = new File(realmGet$localPath());
            if (file.exists() && file.isFile() && file.length() > 0) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "ProfileCon{" +
                "code='" + realmGet$code() + '\'' +
                ", type='" + realmGet$type() + '\'' +
                ", image='" + realmGet$image() + '\'' +
                ", updatedAt=" + realmGet$updatedAt() +
                ", completed=" + realmGet$completed() +
                ", message='" + realmGet$message() + '\'' +
                ", lockImage='" + realmGet$lockImage() + '\'' +
                ", resourceUrl='" + realmGet$resourceUrl() + '\'' +
                ", resourceName='" + realmGet$resourceName() + '\'' +
                ", itemPosition='" + realmGet$itemPosition() + '\'' +
                ", localPath='" + realmGet$localPath() + '\'' +
                '}';
    }

    /**
     * Equality is by code only, so two parses of the same item are equal whatever their other
     * fields; a null code never equals another instance.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProfileCon that = (ProfileCon) o;

        return realmGet$code() != null ? realmGet$code().equals(that.realmGet$code()) : false;
    }

    @Override
    public int hashCode() {
        return realmGet$code() != null ? realmGet$code().hashCode() : 0;
    }

    /**
     * Parses a JSON array into ProfileCons, each element passing through ProfileConDeserializer.
     */
    public static List<ProfileCon> parseList(JsonElement json) throws JsonSyntaxException {
        java.lang.reflect.Type listType = new TypeToken<List<ProfileCon>>() {
        }.getType();
        List<ProfileCon> items = getGson().fromJson(json, listType);
        return items;
    }

    public static ProfileCon parse(JsonElement json) throws JsonSyntaxException {
        ProfileCon profileCon = getGson().fromJson(json, ProfileCon.class);
        return profileCon;
    }

    /**
     * Picks a file from the sorted list by screen density:
     * below 280 dpi the first, below 400 dpi the second, otherwise the third (or the last available).
     */
    public static String getFileNameByDpi(String[] files) {
        MainApplication app = MainApplication.getInstance();
        // Without an application instance the density falls back to 240, which picks the first
        // file.
        final int dpi = app == null ? 240 : app.getResources().getDisplayMetrics().densityDpi;
        String fileName = "";
        if (files != null && files.length != 0) {
            // Sorts the caller's array in place, lexicographically, so the chosen index follows
            // name order, not the order the server sent.
            Arrays.sort(files);
            // Math.min below clamps to this index, e.g. at 320 dpi a one-file array yields
            // files[0], and at 480 dpi a two-file array yields files[1].
            int maxIndex = files.length - 1;
            if (dpi < 280) {
                fileName = files[0];
            } else if (dpi < 400) {
                fileName = files[Math.min(1, maxIndex)];
            } else {
                fileName = files[Math.min(2, maxIndex)];
            }
        }
        return fileName;
    }

    /**
     * Plain field accessors required by ProfileConRealmProxyInterface; every public getter and
     * setter above reads or writes the fields only through these.
     */
    @Override
    public boolean realmGet$animated() {
        return animated;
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
    public int realmGet$eventId() {
        return eventId;
    }

    @Override
    public String realmGet$eventType() {
        return eventType;
    }

    @Override
    public String realmGet$image() {
        return image;
    }

    @Override
    public String realmGet$itemPosition() {
        return itemPosition;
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
    public String realmGet$resourceName() {
        return resourceName;
    }

    @Override
    public String realmGet$resourceUrl() {
        return resourceUrl;
    }

    @Override
    public String realmGet$type() {
        return type;
    }

    @Override
    public long realmGet$updatedAt() {
        return updatedAt;
    }

    @Override
    public void realmSet$animated(boolean animated) {
        this.animated = animated;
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
    public void realmSet$eventId(int eventId) {
        this.eventId = eventId;
    }

    @Override
    public void realmSet$eventType(String eventType) {
        this.eventType = eventType;
    }

    @Override
    public void realmSet$image(String image) {
        this.image = image;
    }

    @Override
    public void realmSet$itemPosition(String itemPosition) {
        this.itemPosition = itemPosition;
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
    public void realmSet$resourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    @Override
    public void realmSet$resourceUrl(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    @Override
    public void realmSet$type(String type) {
        this.type = type;
    }

    @Override
    public void realmSet$updatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }


    /**
     * Reads one JSON object into a ProfileCon by explicit snake_case keys rather than by field
     * names; note that completed is read from the "downloadable" key.
     */
    private static class ProfileConDeserializer implements JsonDeserializer<ProfileCon> {
        public static final String CODE = "code";
        public static final String TYPE = "type";
        public static final String IMAGE = "image";
        public static final String UPDATED_AT = "updated_at";
        public static final String COMPLETED = "downloadable";
        public static final String MESSAGE = "message";
        public static final String LOCK_IMAGE = "lock_image";
        public static final String RESOURCE = "resource";
        public static final String PROPERTY = "property";
        public static final String ITEM_POSITION = "item_position";
        public static final String URL = "url";
        public static final String FILES = "files";
        public static final String EVENT_MANAGEMENT_ID = "event_management_id";
        public static final String EVENT_MANAGEMENT_TYPE = "event_management_type";
        public static final String EXTENSION_WEBP = "webp";

        @Override
        public ProfileCon deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();

            // A missing code key gives the code "none", so isNone is true for the result.
            ProfileCon profileCon = new ProfileCon(jsonObject.has(CODE) ? jsonObject.get(CODE).getAsString() :
                    ProfileCon.CON_CODE_NONE);
            // Each scalar falls back to the constructor's default when its key is missing or JSON
            // null; a present value of the wrong kind throws from its getAs call.
            profileCon.realmSet$type(hasValue(jsonObject, TYPE) ? jsonObject.get(TYPE).getAsString() : "");
            profileCon.realmSet$image(hasValue(jsonObject, IMAGE) ? jsonObject.get(IMAGE).getAsString() : "");
            profileCon.realmSet$updatedAt(hasValue(jsonObject, UPDATED_AT) ? jsonObject.get(UPDATED_AT).getAsLong() : 0);
            profileCon.realmSet$completed(hasValue(jsonObject, COMPLETED) ? jsonObject.get(COMPLETED).getAsBoolean() : false);
            profileCon.realmSet$message(hasValue(jsonObject, MESSAGE) ? jsonObject.get(MESSAGE).getAsString() : "");
            profileCon.realmSet$lockImage(hasValue(jsonObject, LOCK_IMAGE) ? jsonObject.get(LOCK_IMAGE).getAsString() : "");
            profileCon.realmSet$eventId(hasValue(jsonObject, EVENT_MANAGEMENT_ID) ? jsonObject.get(EVENT_MANAGEMENT_ID).getAsInt() : -1);
            profileCon.realmSet$eventType(hasValue(jsonObject, EVENT_MANAGEMENT_TYPE) ? jsonObject.get(EVENT_MANAGEMENT_TYPE).getAsString() : "");

            // Sets resourceUrl, resourceName and animated; without a resource key these keep their
            // constructor defaults.
            deserializeResource(jsonObject, profileCon);

            // item_position sits in a nested property object; when property or that key is missing
            // or null, itemPosition stays "".
            JsonElement property = jsonObject.get(PROPERTY);
            if (property != null && !property.isJsonNull()) {
                JsonObject propertyObj = property.getAsJsonObject();
                if (hasValue(propertyObj, ITEM_POSITION)) {
                    profileCon.realmSet$itemPosition(propertyObj.get(ITEM_POSITION).getAsString());
                }
            }

            return profileCon;
        }

        /**
         * Treats a key holding JSON null the same as a missing key.
         */
        private static boolean hasValue(JsonObject obj, String key) {
            return obj.has(key) && !obj.get(key).isJsonNull();
        }

        /**
         * Reads resource.url and resource.files; the files array is reduced to one name by
         * getFileNameByDpi, and animated is derived from that name. A files array that parses to
         * null or to no elements gives the name "", whose extension is "" and so animated false.
         */
        private void deserializeResource(JsonObject jsonObject, ProfileCon profileCon) {
            //*** resource 부분 처리를 위한 로직 ***//
            if (hasValue(jsonObject, RESOURCE)) {
                JsonObject resource = jsonObject.get(RESOURCE).getAsJsonObject();
                profileCon.realmSet$resourceUrl(hasValue(resource, URL) ? resource.get(URL).getAsString() : "");

                String[] fileArray = ProfileCon.getGson().fromJson(resource.get(FILES), String[].class);
                String file = ProfileCon.getFileNameByDpi(fileArray);

                profileCon.realmSet$resourceName(file);
                profileCon.realmSet$animated(isAnimated(profileCon.realmGet$resourceName()));
            }
        }

        private boolean isAnimated(String file) {
            String extension = ProfileConDeserializer.getExtension(file);
            return extension.equals(EXTENSION_WEBP);
        }

        /**
         * Takes the text after the last dot, lowercased, e.g. "a.WEBP" gives "webp"; a name with
         * no dot yields the whole name lowercased, since lastIndexOf returns -1 and the substring
         * starts at 0.
         */
        private static String getExtension(String fileStr) {
            return fileStr.substring(fileStr.lastIndexOf(".") + 1, fileStr.length()).toLowerCase();
        }
    }
}
