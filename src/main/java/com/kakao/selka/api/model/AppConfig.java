package com.kakao.selka.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * Kage upload URLs from the appconfigs response (url.kage.upload). image and video are absolute
 * upload URLs; transcoding is a prefix, ending in "/", to which the access key is appended.
 */
public class AppConfig {

    @SerializedName("image")
    private String image;

    @SerializedName("video")
    private String video;

    @SerializedName("transcoding")
    private String transcoding;

    public String getImage() {
        return image;
    }

    public String getVideo() {
        return video;
    }

    public String getTranscoding() {
        return transcoding;
    }
}
