/*
 * Installs one sticker, found by code in Realm, when the observable is subscribed. It downloads
 * the sticker resource into a temporary cache directory, moves its metadata.json and assets into a
 * directory named from the code and update time, and fetches the thumbnail. It then records the
 * installed path on the Realm item and emits the item. Any exception along the way cancels an open
 * transaction and is sent as an error. The Realm instance is opened and closed within subscribe,
 * on the subscribing thread.
 */
package com.kakao.selka.camera.sticker;

import com.kakao.selka.MainApplication;
import com.kakao.selka.api.CzNetwork;
import com.kakao.selka.camera.sticker.model.StickerListItem;
import com.kakao.selka.util.FileUtil;
import com.kakao.selka.util.L;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.realm.Realm;

import java.io.File;
import java.io.IOException;

public class StickerDownloadOnSubscribe implements ObservableOnSubscribe<StickerListItem> {
    private final String mCode;

    public StickerDownloadOnSubscribe(String code) {
        mCode = code;
    }

    @Override
    public void subscribe(ObservableEmitter<StickerListItem> e) throws Exception {
        Realm realm = Realm.getDefaultInstance();

        try {
            // findFirst gives null for an unknown code; the next lines then throw, and the catch
            // turns that into an error signal.
            StickerListItem stickerListItem = realm.where(StickerListItem.class).equalTo("code", mCode).findFirst();
            File stickerTopDir = MainApplication.getInstance().getStickerDir();
            // Code and update time are joined with no separator, so a new update time installs
            // into a new directory.
            String stickerDirPath = stickerTopDir.getAbsolutePath() + File.separator
                    + stickerListItem.getCode() + stickerListItem.getUpdatedAt();

            // Download resource
            File st = downloadSticker(stickerListItem.getResource());
            if (st == null) {
                throw new IllegalArgumentException("Failed download Item");
            }

            File stickerPath = new File(stickerDirPath);
            if (stickerPath.exists()) {
                L.d("StickerDownloadTask:doInBackground - Sticker directory exist. delete it.");
                // 기존에 써진게 있을 수 있어서 폴더 삭제한번더함
                FileUtil.delete(stickerPath);
            }

            stickerPath.mkdirs();

            // On a failed move, both the download and the partly filled target are removed, so a
            // retry starts from nothing.
            boolean moveRet = moveToStickerDir(st, stickerPath);
            if (!moveRet) {
                if (st.exists()) {
                    FileUtil.delete(st);
                }
                if (stickerPath.exists()) {
                    FileUtil.delete(stickerPath);
                }

                throw new RuntimeException("Failed moved sticker on sd card");
            }

            L.d("StickerDownloadTask:doInBackground - Saved in: %s", stickerPath.toString());

            // The temporary download is deleted once its contents have moved.
            FileUtil.delete(st);

            // Download Thumbnail Image
            downloadThumbnail(stickerListItem.getImage(), stickerDirPath);

            // Finish installed. Only this write holds the write lock, not the downloads, and a
            // failure before it leaves localPath unchanged.
            realm.beginTransaction();
            stickerListItem.setLocalPath(stickerPath.getAbsolutePath());

            realm.commitTransaction();

            e.onNext(stickerListItem);
        } catch (Exception ex) {
            // Only a failure between begin and commit leaves a transaction open; cancelling it
            // drops the localPath change.
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }

            e.tryOnError(ex);
        }

        // After tryOnError the emitter is already terminated, so this onComplete takes effect only
        // on the success path.
        e.onComplete();
        realm.close();
    }

    /**
     * Returns the downloaded file or null; a null from CzNetwork.downloadFile counts as failure
     * and removes the fresh temp directory.
     */
    private File downloadSticker(String resourceUrl) {
        File downloadDir;
        try {
            downloadDir = FileUtil.createTempDir(MainApplication.getInstance().getCacheDir());
        } catch (IOException e) {
            L.e(e);
            return null;
        }

        File stickerFile = CzNetwork.downloadFile(resourceUrl, downloadDir);
        if (stickerFile == null) {
            if (downloadDir.exists()) {
                FileUtil.delete(downloadDir);
            }

            return null;
        }

        return stickerFile;
    }

    private File downloadThumbnail(String imageUrl, String stickerPath) {
        File thumbnailFile = new File(stickerPath + File.separator + "icon.png");
        // The result is only logged and the caller ignores the return value, so a missing
        // thumbnail never fails the install.
        File retFile = CzNetwork.downloadFile(imageUrl, thumbnailFile);
        if (retFile != null) {
            L.d("Thumbnail download success: %s", thumbnailFile.getAbsolutePath());
        } else {
            return null;
        }

        return thumbnailFile;
    }

    private boolean moveToStickerDir(File stickerFile, File outputPath) {
        // The download is treated as a directory that must hold metadata.json and an assets
        // directory; otherwise the method fails before anything moves.
        File stickerMetadataFile = new File(stickerFile.getAbsolutePath() + File.separator + "metadata.json");
        File stickerAssetsDir = new File(stickerFile.getAbsolutePath() + File.separator + "assets");
        if ( stickerMetadataFile.exists() == false || stickerAssetsDir.isDirectory() == false ) {
            L.e("Sticker file not found.");
            return false;
        }

        File stickerMetadataDestination = new File(outputPath.getAbsolutePath() + File.separator + stickerMetadataFile.getName());
        File stickerAssetsDestination = new File(outputPath.getAbsolutePath() + File.separator + stickerAssetsDir.getName());

        // renameTo returns false rather than throwing. If metadata moves but assets then fail, the
        // metadata stays in the target, which the caller deletes.
        if (!stickerMetadataFile.renameTo(stickerMetadataDestination)) {
            L.e("Cannot move metadata.json. from: %s, to: %s, %b",
                    stickerMetadataFile.getAbsolutePath(), stickerMetadataDestination.getAbsolutePath(), stickerMetadataFile.exists());
            return false;
        }

        if (!stickerAssetsDir.renameTo(stickerAssetsDestination)) {
            L.e("Cannot move asset dir. from: %s, to: %s",
                    stickerAssetsDir.getAbsolutePath(), stickerAssetsDestination.getAbsolutePath());
            return false;
        }

        L.d("%s, %b", stickerMetadataDestination.getAbsolutePath(), stickerMetadataDestination.exists());
        L.d("%s, %b", stickerAssetsDestination.getAbsolutePath(), stickerAssetsDestination.exists());
        // Lists the moved assets for the debug log only.
        for (File f : stickerAssetsDestination.listFiles()) {
            L.d("%s", f.getAbsolutePath());
        }

        return true;
    }
}
