/*
 * Queries external-storage images grouped into folders. For each bucket it returns the id, display
 * name, image count and newest date taken, and compare orders the newest folder first.
 */
package com.kakao.selka.gallery;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * 갤러리 이미지 폴더(bucket) 정보를 쿼리하는 Loader
 */
public class MediaFolderLoader extends AbstractListLoader<MediaFolderData> {
    /**
     * Relies on the provider placing the selection inside parentheses, so the WHERE clause reads
     * (1) GROUP BY 1,(2) and rows are grouped by the first two projected columns, bucket id and
     * display name.
     */
    private static final String BUCKET_GROUP_BY =   "1) GROUP BY 1,(2";
    private static final String[] FOLDER_PROJECTION
        = new String[] { MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            "COUNT(" + MediaStore.Images.Media.BUCKET_ID + ")",
            "MAX(" + MediaStore.Images.Media.DATE_TAKEN + ")"} ;


    public MediaFolderLoader(Context context) {
        super(context);
    }

    @Override
    protected List<MediaFolderData> query(){
        List<MediaFolderData> data = new ArrayList<MediaFolderData>();
        MediaFolderData folderData ;

        Cursor cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            FOLDER_PROJECTION,
            BUCKET_GROUP_BY,
            null,
            null);

       // A null cursor yields an empty list; an error while reading is printed and the rows read
       // so far are returned, with the cursor closed in finally.
       if (cursor != null) {

        try {
            int bucketIdColNum = cursor.getColumnIndexOrThrow(FOLDER_PROJECTION[0]);
            int displayNameColNum = cursor.getColumnIndexOrThrow(FOLDER_PROJECTION[1]);
            int countColNum = cursor.getColumnIndexOrThrow(FOLDER_PROJECTION[2]);
            int dateTakenColNum = cursor.getColumnIndexOrThrow(FOLDER_PROJECTION[3]);

            while (cursor.moveToNext()) {
                String id = cursor.getString(bucketIdColNum);
                String title = cursor.getString(displayNameColNum);
                int count = cursor.getInt(countColNum);
                long date = cursor.getLong(dateTakenColNum);
                folderData = new MediaFolderData(id, title, count, date);
                data.add(folderData);
            }
        } catch(Exception e) {
            e.printStackTrace();
            } finally {
            cursor.close();
            }
        }

        return data;
    }

    @Override
    public int compare(MediaFolderData lhs, MediaFolderData rhs) {
        // Arguments are swapped for descending order: a folder dated 200 sorts before one dated
        // 100.
        return Long.valueOf(rhs.dateTaken).compareTo(lhs.dateTaken);
    }
}
