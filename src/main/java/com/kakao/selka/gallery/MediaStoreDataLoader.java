/*
 * Queries external-storage images for their file path and date taken, either from every bucket or
 * from one bucket id, and compare orders them newest first.
 */
package com.kakao.selka.gallery;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.kakao.selka.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 갤러리 이미지의 정보를 쿼리하는 Loader
 */
public class MediaStoreDataLoader extends AbstractListLoader<MediaStoreData> {

    public static final String[] PROJECTION = new String[] {
        MediaStore.Images.Media.DATA,
        MediaStore.Images.Media.DATE_TAKEN
    };

    private String mBucketId;

    public MediaStoreDataLoader(Context context, String buckeId) {
        super(context);
        mBucketId = buckeId;
    }

    /**
     * Changes the filter for later queries; a query already running keeps the id it read.
     */
    public void setBucketId(String id){
        mBucketId = id;
    }

    @Override
    protected List<MediaStoreData> query() {
        return queryImages();
    }

    @Override
    public int compare(MediaStoreData lhs, MediaStoreData rhs) {
        // Swapped arguments give descending dates, so newer photos come first.
        return Long.valueOf(rhs.date).compareTo(lhs.date);
    }

    private List<MediaStoreData> queryImages() {
        return query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            PROJECTION, MediaStore.Images.Media.BUCKET_ID, mBucketId);
    }



    private List<MediaStoreData> query(Uri contentUri, String[] projection, String bucketCol, String buckeId){
        List<MediaStoreData> data = new ArrayList<MediaStoreData>();
        MediaStoreData storeData;

        // A blank id such as "" drops the selection entirely so all images return; otherwise the
        // id is bound as the argument of a BUCKET_ID = ? selection.
        boolean allBuckets = Util.stringIsBlank(buckeId);
        Cursor cursor = getContext().getContentResolver().query(
            contentUri,
            projection,
            allBuckets ? null : bucketCol + "=?",
            allBuckets ? null : new String[] { buckeId },
            null);

        if (cursor != null) {
            // Column indexes come from PROJECTION rather than the projection argument; they match
            // because queryImages passes PROJECTION.
            int dataColNum = cursor.getColumnIndexOrThrow(PROJECTION[0]);
            int dateTakenColNum = cursor.getColumnIndexOrThrow(PROJECTION[1]);

            while (cursor.moveToNext()) {
                String path = cursor.getString(dataColNum);
                long date = cursor.getLong(dateTakenColNum);

                storeData = new MediaStoreData(path, date);
                data.add(storeData);
            }
            // A null cursor yields an empty list.
            cursor.close();
        }
        return data;
    }
}
