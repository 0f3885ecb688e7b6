/*
 * Parses a profile media URL into base, key, name and extension, then rebuilds URLs of other sizes
 * and formats from those parts. The constructor matches URL_PATTERN and sets every final field
 * there; if the match fails, the fields become empty strings and the type becomes UNKNOWN. The
 * three URL getters join base, key, "/" and a file name chosen by type.
 */
package com.kakao.selka.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KageImageUrl {

    private final String mBase;
    private final String mKey;
    private final String mName;
    private final String mExt;
    private final Type mType;
    private final boolean mIsValid;

    /**
     * Groups: 1 is the scheme, host and "/talkp/" prefix, 2 a two-part key such as "ab/cd", 3 the
     * file name and 4 the extension. The anchors require the whole string to match.
     */
    public static final String URL_PATTERN = "^(http://[\\w-]+\\.talk\\.kakao\\.co\\.kr/talkp/)(\\w+/\\w+)/(\\w+)\\.(\\w+)$";
    public static final String VIDEO_IMAGE_640S = "talkp_640x640_s.jpg";
    public static final String VIDEO_IMAGE_110C = "talkp_110x110_c.jpg";
    public static final String VIDEO_IMAGE = "talkp.jpg";
    public static final String IMAGE_640S = "_640x640_s.jpg";
    public static final String IMAGE_110C = "_110x110_c.jpg";
    public static final String VIDEO_VIDEO = "talkp_m1.mp4";
    public static final String VIDEO_VIDEO_HIGH = "talkp_m2.mp4";
    public static final String VIDEO_PROFILE = "talkp_p1.gif";
    public static final String VIDEO_PROFILE_S = "talkp_p3.gif";
    public static final String VIDEO_PROFILE_HIGH = "talkp_p2.mp4";
    public static final String VIDEO_PREVIEW = "talkp_m1.jpg";
    public static final String VIDEO_PREVIEW_HIGH = "talkp_m2.jpg";
    public static final String VIDEO_PREVIEW_PROFILE = "talkp_p1.jpg";
    public static final String VIDEO_PREVIEW_PROFILE_HIGH = "talkp_p2.jpg";
    public static final String VIDEO_ORIGIN = "origin.jpg";
    public static final String VIDEO_ORIGIN_C = "origin_c.jpg";

    public enum Type {
        IMAGE, VIDEO, UNKNOWN
    }

    public static KageImageUrl create(String url) {
        return new KageImageUrl(url);
    }

    public KageImageUrl(String url) {
        Pattern pattern = Pattern.compile(URL_PATTERN);
        Matcher matcher = null;

        if (url != null && !url.isEmpty()) {
            matcher = pattern.matcher(url);
            // The pattern always has four groups, so validity rests on find(), which with the
            // anchors means a full match.
            mIsValid = matcher.find() && matcher.groupCount() == 4;
        } else {
            mIsValid = false;
        }

        if (mIsValid) {
            mBase = matcher.group(1);
            mKey = matcher.group(2);
            mName = matcher.group(3);
            mExt = matcher.group(4);
            // Only the exact file name "talkp.jpg" marks a video; any other name, such as
            // "photo.png", is treated as an image.
            mType = VIDEO_IMAGE.equals(mName + "." + mExt) ? Type.VIDEO : Type.IMAGE;
        } else {
            mBase = "";
            mKey = "";
            mName = "";
            mExt = "";
            mType = Type.UNKNOWN;
        }
    }

    public boolean isValid() {
        return mIsValid;
    }

    public String getKey() {
        return mKey;
    }

    public String getName() {
        return mName;
    }

    public String getExt() {
        return mExt;
    }

    public Type getType() {
        return mType;
    }

    /**
     * Example: key "ab/cd" with name "photo" gives base + "ab/cd/photo_640x640_s.jpg", and a video
     * gives base + "ab/cd/talkp_640x640_s.jpg". An invalid instance yields "/_640x640_s.jpg", so
     * check isValid first.
     */
    public String getProfileThumbnailURL() {
        return new StringBuilder().append(mBase).append(mKey).append("/")
                .append(mType == Type.VIDEO ? VIDEO_IMAGE_640S : mName + IMAGE_640S).toString();
    }

    public String getProfileURL() {
        return new StringBuilder().append(mBase).append(mKey).append("/")
                .append(mType == Type.VIDEO ? VIDEO_PROFILE_HIGH : mName + IMAGE_640S).toString();
    }

    /**
     * Images map to name + ".jpg" whatever extension was parsed; videos map to the high-quality
     * mp4.
     */
    public String getOriginProfileUrl() {
        return new StringBuilder().append(mBase).append(mKey).append("/")
                .append(mType == Type.VIDEO ? VIDEO_VIDEO_HIGH : mName + ".jpg").toString();
    }
}
