/*
 * Checks that the app's first launch, run through AppStart, copies the sticker and profile-con
 * assets into the app's storage and stores matching Realm rows whose local paths point at the
 * copies. It waits until every sticker reports downloaded and every profile-con has a non-empty
 * local path, then compares each copy byte for byte with the asset it came from. The codes are
 * expected in stored order, so the order of the rows is checked too. codes and assertSameBytes are
 * the helpers for those checks.
 */
package com.kakao.selka.migration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.res.AssetManager;

import com.kakao.selka.MainApplication;
import com.kakao.selka.Waits;
import com.kakao.selka.camera.sticker.model.StickerListItem;
import com.kakao.selka.host.AppStart;
import com.kakao.selka.manager.Item;
import com.kakao.selka.preview.ProfileCon.ProfileCon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AssetMigratorTest {

    @Test
    public void firstStartStoresTheListedItemsWithLocalPathsToCopiedFiles() throws Exception {
        new AppStart().launch(AppStart.launcherIntent());
        MainApplication app = MainApplication.getInstance();
        Realm realm = Realm.getDefaultInstance();
        List<StickerListItem> stickers = realm.where(StickerListItem.class).findAll();
        List<ProfileCon> cons = realm.where(ProfileCon.class).findAll();
        Waits.until("the copied files", () -> stickers.stream().allMatch(StickerListItem::isDownloaded)
                && cons.stream().allMatch(con -> !con.getLocalPath().isEmpty()));

        // Sticker rows come in the order bg_confetti, face_crown.
        assertEquals(Arrays.asList("bg_confetti", "face_crown"), codes(stickers));
        for (StickerListItem sticker : stickers) {
            File dir = new File(app.getStickerDir(), sticker.getCode());
            // A sticker's local path is its folder, named by its code under the app's sticker
            // directory.
            assertEquals(dir.getAbsolutePath(), sticker.getLocalPath());
            String asset = "stickers/" + sticker.getCode() + "/";
            assertSameBytes(asset + "metadata.json", new File(dir, "metadata.json"));
            assertSameBytes(asset + "icon.png", new File(dir, "icon.png"));
            // The webp name is taken from the asset listing rather than spelled out; only the
            // first file listed is checked.
            String webp = app.getAssets().list(asset + "assets")[0];
            assertSameBytes(asset + "assets/" + webp, new File(dir, "assets/" + webp));
        }
        assertEquals(Arrays.asList("con_sparkle", "con_sunny"), codes(cons));
        // Unlike a sticker, a profile-con's local path is the image file itself, inside a folder
        // named by its code; its extension may be webp or png.
        assertEquals(new File(app.getProfileConDir(), "con_sparkle/con_sparkle.webp").getAbsolutePath(), cons.get(0).getLocalPath());
        assertEquals(new File(app.getProfileConDir(), "con_sunny/con_sunny.png").getAbsolutePath(), cons.get(1).getLocalPath());
        for (ProfileCon con : cons) {
            // The asset path is rebuilt from the code and the copy's file name, so a copy under
            // the wrong name finds no asset.
            assertSameBytes("profilecons/" + con.getCode() + "/" + new File(con.getLocalPath()).getName(), new File(con.getLocalPath()));
        }
        realm.close();
    }

    /**
     * Keeps list order, so the assertions comparing codes also check order.
     */
    private static List<String> codes(List<? extends Item> items) {
        List<String> codes = new ArrayList<>();
        for (Item item : items) {
            codes.add(item.getCode());
        }
        return codes;
    }

    private static void assertSameBytes(String asset, File copy) throws Exception {
        AssetManager assets = MainApplication.getInstance().getAssets();
        try (InputStream in = assets.open(asset)) {
            // Reads both sides whole into memory; the failure message names the asset that
            // differs.
            assertArrayEquals(asset, in.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }
}
