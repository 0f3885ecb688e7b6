/*
 * Host callback that receives the gallery item the user tapped.
 */
package com.kakao.selka.gallery;

public interface GalleryPhotoInterface {
    public void onSelectedItem(MediaStoreData item);
}
