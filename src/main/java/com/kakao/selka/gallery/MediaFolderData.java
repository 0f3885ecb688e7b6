/*
 * Describes one image folder for the gallery: its bucket id, display title, image count and the
 * latest date taken in it.
 */
package com.kakao.selka.gallery;

public class MediaFolderData {
    public static final String DEFAULT_TITLE = "GALLERY";
    public final String id;
    public final String title;
    public int count;
    public final long dateTaken;

    /**
     * Builds a folder with an empty id and zero date; an empty bucket id makes
     * MediaStoreDataLoader query all buckets.
     */
    public MediaFolderData(String title, int count) {
        this.id = "";
        this.title = title;
        this.count = count;
        this.dateTaken = 0;

    }

    public MediaFolderData(String id, String title, int count, long dateTaken) {
        this.id = id;
        this.title = title;
        this.count = count;
        this.dateTaken = dateTaken;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MediaFolderData{");
        sb.append("title=").append(title);
        sb.append("count=").append(count);
        sb.append('}');
        return sb.toString();
    }
}
