/*
 * Checks that the gallery's folder list groups photos into albums by folder, counts them and
 * orders the albums by their newest photo, and that a folder's id loads only that folder's photos.
 */
package com.kakao.selka.gallery;

import static com.kakao.selka.activity.GalleryActivityTest.dcim;
import static com.kakao.selka.activity.GalleryActivityTest.photo;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;

import com.kakao.selka.host.Devices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaFolderLoaderTest {

    @Test
    public void foldersAreTheMediaStoreBucketsWithTheirCountsNewestFirst() throws Exception {
        Devices.install();
        Context app = RuntimeEnvironment.getApplication();
        // The third argument is the time each album reports as dateTaken: DCIM/Camera gets 1000
        // and 4000, so it shows 2 photos and 4000.
        photo(dcim("Camera"), "a.jpg", 1000);
        photo(dcim("Screenshots"), "b.jpg", 2000);
        photo(dcim("Camera"), "c.jpg", 4000);
        // a folder of the same name elsewhere is an album of its own
        File otherCamera = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Camera");
        File d = photo(otherCamera, "d.jpg", 3000);

        List<MediaFolderData> folders = new MediaFolderLoader(app).loadInBackground();
        List<String> shown = new ArrayList<>();
        for (MediaFolderData folder : folders) {
            shown.add(folder.title + " " + folder.count + " " + folder.dateTaken);
        }
        // Albums sort by newest time, 4000, 3000, 2000, which puts the Pictures Camera album
        // second, between the two DCIM albums.
        assertEquals(Arrays.asList("Camera 2 4000", "Camera 1 3000", "Screenshots 1 2000"), shown);

        // folders.get(1) is that Pictures/Camera album, so only d comes back.
        List<MediaStoreData> photos = new MediaStoreDataLoader(app, folders.get(1).id).loadInBackground();
        assertEquals(1, photos.size());
        assertEquals(d.getPath(), photos.get(0).path);
    }
}
