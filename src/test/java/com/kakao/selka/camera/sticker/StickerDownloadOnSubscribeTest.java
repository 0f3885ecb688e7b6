/*
 * Checks sticker package downloads against StandInServer, with the results stored in Realm. Each
 * test first stores catalogue rows through store(), which sets a code, a fixed update time, and
 * the zip and icon URLs under the server's static sticker path. StickerManager.downloadItem or a
 * bare StickerDownloadOnSubscribe then fetches the package. The tests cover a full install, a
 * package the server lacks, an error that arrives after the observer is disposed, and a Realm
 * write made while a download is held waiting on the server.
 */
package com.kakao.selka.camera.sticker;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.kakao.selka.MainApplication;
import com.kakao.selka.V;
import com.kakao.selka.Waits;
import com.kakao.selka.camera.sticker.model.Sticker;
import com.kakao.selka.camera.sticker.model.StickerListItem;
import com.kakao.selka.host.StandInServer;
import com.kakao.selka.manager.StickerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.reactivex.Observable;
import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;
import io.realm.Realm;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StickerDownloadOnSubscribeTest {
    /**
     * Both URLs that store() writes point here: the code plus .zip for the package, and the code
     * plus .png for the icon.
     */
    private static final String STATIC = "https://" + V.CHEEZ_HOST + "/static/stickers/";

    @Test
    public void downloadInstallsThePackageAndIconUnderCodeAndUpdateTime() throws Exception {
        StandInServer.start();
        try {
            store("face_star");
            store("gone");
            File stickers = MainApplication.getInstance().getStickerDir();
            // Listing taken before the download and compared after it, to show the install leaves
            // nothing behind in the cache directory.
            String[] cache = MainApplication.getInstance().getCacheDir().list();
            // Not downloaded yet: the load asks for the download.
            TestObserver<Sticker> load = Observable.create(new StickerLoadOnSubscribe("face_star")).test();
            load.assertError(MissingResourceException.class);

            TestObserver<StickerListItem> download = StickerManager.downloadItem("face_star").test();
            Waits.until("the download", download::isTerminated);
            download.assertComplete();
            // The install folder is the code followed by the update time store() set, here
            // face_star plus 1510000000000.
            File dir = new File(stickers, "face_star1510000000000");
            assertEquals(dir.getAbsolutePath(), download.values().get(0).getLocalPath());
            // Exactly three entries, the unpacked package plus the icon; they are sorted because
            // File.list gives no fixed order.
            assertEquals(Arrays.asList("assets", "icon.png", "metadata.json"), Arrays.stream(dir.list()).sorted().collect(toList()));
            // The server's files on disk; each unpacked file and the icon are compared byte for
            // byte with their source.
            File server = new File("stubs/server/static/stickers");
            assertCopy(new File(server, "face_star/assets/crown.webp"), new File(dir, "assets/crown.webp"));
            assertCopy(new File(server, "face_star/metadata.json"), new File(dir, "metadata.json"));
            assertCopy(new File(server, "face_star.png"), new File(dir, "icon.png"));
            assertArrayEquals(cache, MainApplication.getInstance().getCacheDir().list());

            // A package the server does not have installs nothing.
            TestObserver<StickerListItem> missing = StickerManager.downloadItem("gone").test();
            Waits.until("the failed download", missing::isTerminated);
            missing.assertError(IllegalArgumentException.class);
            assertFalse(new File(stickers, "gone1510000000000").exists());
            Realm realm = Realm.getDefaultInstance();
            // The failed download leaves the row in place with an empty local path.
            assertEquals("", realm.where(StickerListItem.class).equalTo("code", "gone").findFirst().getLocalPath());
            realm.close();
        } finally {
            StandInServer.stop();
        }
    }

    @Test
    public void aFailedDownloadWhoseObserverIsGoneReportsNoUndeliverableError() throws Exception {
        StandInServer.start();
        List<Throwable> undeliverable = new ArrayList<>();
        // Errors with no observer to receive them go to the RxJava global handler; collecting them
        // lets the test assert that none were raised, and the finally block resets the handler for
        // later tests.
        RxJavaPlugins.setErrorHandler(undeliverable::add);
        try {
            store("gone");
            // The sticker panel that asked for it was destroyed and disposed its load first.
            Observable.create(new StickerDownloadOnSubscribe("gone")).test(true);
            assertEquals(new ArrayList<Throwable>(), undeliverable);
        } finally {
            RxJavaPlugins.setErrorHandler(null);
            StandInServer.stop();
        }
    }

    @Test
    public void otherWritesGoOnWhileAPackageDownloads() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            store("face_star");
            TestObserver<StickerListItem> download;
            // The server answers nothing while the test holds it, so the download waits there.
            synchronized (server) {
                download = StickerManager.downloadItem("face_star").test();
                // Polls every live thread's stack for a downloadSticker frame, which shows the
                // download has reached the held server before the write starts.
                Waits.until("the package download", () -> Thread.getAllStackTraces().values().stream()
                        .anyMatch(stack -> Arrays.stream(stack).anyMatch(f -> f.getMethodName().equals("downloadSticker"))));
                // The write runs on its own thread with its own Realm instance; if it is still
                // alive after 5 s, it was stuck behind the download.
                Thread writer = new Thread(() -> store("other"));
                writer.start();
                writer.join(5000);
                assertFalse("a write waited for the download", writer.isAlive());
            }
            // Leaving the synchronized block releases the server, so the download can finish.
            Waits.until("the download", download::isTerminated);
            download.assertComplete();
        } finally {
            StandInServer.stop();
        }
    }

    /**
     * Opens, writes and closes a Realm instance on each call, so it works from any thread, as the
     * writer thread above needs.
     */
    private static void store(String code) {
        StickerListItem item = new StickerListItem();
        item.setCode(code);
        item.setUpdatedAt(1510000000000L);
        item.setResource(STATIC + code + ".zip");
        item.setImage(STATIC + code + ".png");
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.insert(item);
        realm.commitTransaction();
        realm.close();
    }

    private static void assertCopy(File expected, File actual) throws Exception {
        // The installed file's path is the failure message; whole contents are compared byte for
        // byte.
        assertArrayEquals(actual.getPath(), Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }
}
