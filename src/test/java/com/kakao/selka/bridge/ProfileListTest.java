/*
 * Checks the shared profile list's cap of five and its notifications. Adding to a full list drops
 * the oldest entry, and adding a shot already held moves it to the end. Each change is reported to
 * observers as a type and a position.
 */
package com.kakao.selka.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.kakao.selka.common.MediaInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfileListTest {

    /**
     * Shots built from the same n have equal fields, so shot(2) below stands for one already in
     * the list.
     */
    private static MediaInfo shot(int n) {
        return MediaInfo.create(MediaInfo.Type.IMAGE, "/shots/" + n + ".jpg", 0, 400, 300, "image/jpeg");
    }

    private static List<String> paths(ProfileList list) {
        List<String> paths = new ArrayList<>();
        for (MediaInfo info : list.getList()) {
            paths.add(info.getPath());
        }
        return paths;
    }

    @Test
    public void keepsTheFiveNewestAndMovesAShotAddedAgainToTheEnd() {
        ProfileList list = ProfileList.getInstance();
        list.deleteObservers();
        list.clear();
        List<String> told = new ArrayList<>();
        list.addObserver((o, data) -> told.add(((ProfileList.NotifyData) data).type + " "
                + ((ProfileList.NotifyData) data).position));
        for (int n = 0; n < 5; n++) {
            list.add(shot(n));
        }
        assertTrue(list.isFull());
        told.clear();

        // With five held, the sixth removes index 0 and is added at index 4, which is also the
        // returned position.
        assertEquals(4, list.add(shot(5)));
        assertEquals(Arrays.asList("Remove 0", "Add 4"), told);
        assertEquals(Arrays.asList("/shots/1.jpg", "/shots/2.jpg", "/shots/3.jpg", "/shots/4.jpg", "/shots/5.jpg"),
                paths(list));

        told.clear();
        // After the trim, shot(2) sits at index 1, so it is removed there and appended at 4.
        assertEquals(4, list.add(shot(2)));
        assertEquals(Arrays.asList("Remove 1", "Add 4"), told);
        assertEquals(Arrays.asList("/shots/1.jpg", "/shots/3.jpg", "/shots/4.jpg", "/shots/5.jpg", "/shots/2.jpg"),
                paths(list));
        // Observers are dropped so the list, which outlives the test, notifies nobody later.
        list.deleteObservers();
    }
}
