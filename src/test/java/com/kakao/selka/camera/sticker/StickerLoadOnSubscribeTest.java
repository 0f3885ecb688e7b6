/*
 * Checks how a sticker's metadata.json becomes Sticker items. The test writes a metadata file into
 * a folder under the sticker directory, records that folder as the local path of a Realm row with
 * the code rules, and loads the sticker through StickerLoadOnSubscribe.
 */
package com.kakao.selka.camera.sticker;

import static org.junit.Assert.assertEquals;

import com.kakao.selka.MainApplication;
import com.kakao.selka.camera.sticker.model.Sticker;
import com.kakao.selka.camera.sticker.model.StickerItem;
import com.kakao.selka.camera.sticker.model.StickerListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.reactivex.Observable;
import io.realm.Realm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StickerLoadOnSubscribeTest {

    @Test
    public void metadataGivesItemTypesBasePointsAndActions() throws Exception {
        File dir = new File(MainApplication.getInstance().getStickerDir(), "rules");
        dir.mkdirs();
        // Six items that cover type names in either case, an unknown type, base points that do not
        // fit their type, unknown values and an empty object.
        Files.write(new File(dir, "metadata.json").toPath(), ("{\"name\": \"other\", \"items\": ["
                + "{\"file\": \"assets/a.webp\", \"stickerType\": \"face\", \"basePoint\": \"f_eye_l\", \"x\": 3, \"y\": -4, \"actionType\": \"m_open\"},"
                + "{\"stickerType\": \"FACE\", \"basePoint\": \"b_top\", \"actionType\": \"e_l_open_follow\"},"
                + "{\"stickerType\": \"bg\", \"basePoint\": \"f_top\"},"
                + "{\"stickerType\": \"hat\", \"basePoint\": \"f_nose\"},"
                + "{\"stickerType\": \"face\", \"basePoint\": \"chin\", \"actionType\": \"wink\"},"
                + "{}]}").getBytes(StandardCharsets.UTF_8));
        StickerListItem item = new StickerListItem("rules");
        item.setLocalPath(dir.getAbsolutePath());
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.insert(item);
        realm.commitTransaction();
        realm.close();

        // The name comes from the row's code, not from the file's name field, which says other.
        Sticker sticker = Observable.create(new StickerLoadOnSubscribe("rules")).blockingFirst();
        assertEquals("rules", sticker.getName());
        List<String> items = new ArrayList<>();
        for (StickerItem i : sticker.getItems()) {
            items.add(i.getFile() + " " + i.getStickerType() + " " + i.getBasePoint() + " " + i.getX() + "," + i.getY() + " " + i.getActionType());
        }
        // As the list shows: the unknown type hat becomes FACE; a face item given a b_ point or an
        // unknown point gets F_CENTER, and a bg item given an f_ point gets B_CENTER; unknown
        // actions become NONE; a missing file, x and y give an empty string and 0; and {} becomes
        // a BG item.
        assertEquals(Arrays.asList(
                "assets/a.webp FACE F_EYE_L 3,-4 M_OPEN",
                " FACE F_CENTER 0,0 E_L_OPEN_FOLLOW",
                " BG B_CENTER 0,0 NONE",
                " FACE F_NOSE 0,0 NONE",
                " FACE F_CENTER 0,0 NONE",
                " BG B_CENTER 0,0 NONE"), items);
    }
}
