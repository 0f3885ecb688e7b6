/*
 * Lets a host choose which bucket the gallery lists, or make it reload.
 */
package com.kakao.selka.gallery;

public interface GalleryAlbumInterface {
    void setBucketId(String bucketId);
    void onRefreshData();
}
