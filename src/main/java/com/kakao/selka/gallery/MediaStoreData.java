/*
 * Holds one gallery entry: file path, date taken, media type (image by default) and whether it is
 * the talk profile cell.
 */
package com.kakao.selka.gallery;

import com.kakao.selka.common.MediaInfo;

/**
 * {@link MediaStore}에서 얻은 데이터
 */
public class MediaStoreData {
    public String path;
    public long date;
    public boolean isTalkProfile = false;
    public MediaInfo.Type type = MediaInfo.Type.IMAGE;

    public MediaStoreData() {
    }

    public MediaStoreData(String path, long date) {
        this.path = path;
        this.date = date;
    }
}
