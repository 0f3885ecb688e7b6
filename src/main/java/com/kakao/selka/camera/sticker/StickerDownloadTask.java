/*
 * Downloads one sticker package in the background and installs it under the app's sticker
 * directory, then hands the result to a RequestListener. doInBackground fetches the package into a
 * temporary cache directory, then moves its metadata.json and assets into a directory named from
 * the sticker code and update time. It then fetches the thumbnail beside them. Any failure calls
 * cancel(true), so AsyncTask runs onCancelled instead of onPostExecute and the listener gets
 * onFailed(null). Otherwise it gets onSuccess with the installed directory.
 */
package com.kakao.selka.camera.sticker;

import android.os.AsyncTask;

import com.kakao.selka.MainApplication;
import com.kakao.selka.api.CzNetwork;
import com.kakao.selka.api.RequestListener;
import com.kakao.selka.camera.sticker.model.StickerListItem;
import com.kakao.selka.util.FileUtil;
import com.kakao.selka.util.L;

import java.io.File;
import java.io.IOException;

public class StickerDownloadTask extends AsyncTask<Void, Void, File> {
    /**
     * All values are copied from the StickerListItem at construction, so later changes to the item
     * do not affect a running task.
     */
    private final RequestListener<File> mCallback;
    private final String mCode;
    private final long mUpdateAt;
    private final String mUrl;
    private final String mThumbnailUrl;

    public StickerDownloadTask(StickerListItem item, RequestListener<File> callback) {
        mCallback = callback;
        mCode = item.getCode();
        mUpdateAt = item.getUpdatedAt();
        mUrl = item.getResource();
        mThumbnailUrl = item.getImage();
    }

    @Override
    protected File doInBackground(Void... params) {
        final File stickerTopDir = MainApplication.getInstance().getStickerDir();
        // Code and timestamp are joined with no separator, e.g. code "abc" updated at 1500 gives
        // "<stickerDir>/abc1500", so a newer version of a sticker lands in a different directory.
        String stickerPath = stickerTopDir.getAbsolutePath() + File.separator
                + mCode + mUpdateAt;

        File downloadDir = downloadSticker(mUrl);
        File stickerDir = null;

        if (downloadDir == null) {
            // Cancelling from inside doInBackground makes AsyncTask skip onPostExecute and call
            // onCancelled, which reports failure to the callback.
            cancel(true);
        } else {
            stickerDir = new File(stickerPath);

            // A leftover directory for the same code and timestamp is removed first, so old files
            // cannot mix with the new package.
            if (stickerDir.exists()) {
                L.d("StickerDownloadTask:doInBackground - Sticker directory exist. delete it.");
                FileUtil.delete(stickerDir);
            }

            stickerDir.mkdirs();
            boolean success = moveToStickerDir(downloadDir, stickerDir);
            // On a failed move both the download and the half-filled target are removed, and null
            // is returned, so no partial sticker stays on disk.
            if (!success) {
                if (downloadDir.exists()) {
                    FileUtil.delete(downloadDir);
                }

                if (stickerDir.exists()) {
                    FileUtil.delete(stickerDir);
                }

                stickerDir = null;
                cancel(true);
            } else {
                L.d("StickerDownloadTask:doInBackground - Saved in: %s", stickerDir.toString());
                FileUtil.delete(downloadDir);
                // The thumbnail result is not checked, so a failed icon download still reports
                // success.
                downloadThumbnail(mThumbnailUrl, stickerPath);
            }
        }

        return stickerDir;
    }

    @Override
    protected void onCancelled() {
        mCallback.onFailed(null);
    }

    @Override
    protected void onPostExecute(File file) {
        mCallback.onSuccess(file);
    }

    /**
     * Returns the downloaded file, or null if the temporary directory cannot be created or the
     * download fails. In the latter case the temporary directory is deleted first.
     */
    private File downloadSticker(String url) {
        File downloadDir;
        try {
            downloadDir = FileUtil.createTempDir(MainApplication.getInstance().getCacheDir());
        } catch (IOException e) {
            L.e(e);
            return null;
        }

        File sticker = CzNetwork.downloadFile(url, downloadDir);

        if (sticker == null) {
            if (downloadDir.exists()) {
                FileUtil.delete(downloadDir);
            }

            sticker = null;
        }

        return sticker;
    }

    private File downloadThumbnail(String url, String dir) {
        File thumbnail = new File(dir + File.separator + "icon.png");
        File result = CzNetwork.downloadFile(url, thumbnail);
        if (result != null) {
            L.d("Thumbnail download success: %s", thumbnail.getAbsolutePath());
        } else {
            thumbnail = null;
        }
        return thumbnail;
    }

    /**
     * Returns true only when metadata.json exists, assets is a directory, and both renames
     * succeed. renameTo reports failure by returning false rather than throwing.
     */
    private boolean moveToStickerDir(File srcDir, File targetDir) {
        boolean moved = false;

        final File srcMetadataFile = new File(srcDir.getAbsolutePath() + File.separator + "metadata.json");
        final File srcAssetDir = new File(srcDir.getAbsolutePath() + File.separator + "assets");

        if (srcMetadataFile.exists() && srcAssetDir.isDirectory()) {
            final File targetMetadataFile = new File(targetDir.getAbsolutePath() + File.separator + srcMetadataFile.getName());
            final File targetAssetDir = new File(targetDir.getAbsolutePath() + File.separator + srcAssetDir.getName());
            boolean success = true;

            // The metadata file is moved before the assets. If that move fails, the asset move is
            // not tried.
            if (!srcMetadataFile.renameTo(targetMetadataFile)) {
                L.e("Cannot move metadata.json. from: %s, to: %s, %b",
                        srcMetadataFile.getAbsolutePath(), targetMetadataFile.getAbsolutePath(),
                        srcMetadataFile.exists());
                success = false;
            } else if (!srcAssetDir.renameTo(targetAssetDir)) {
                L.e("Cannot move asset dir. from: %s, to: %s", srcAssetDir.getAbsolutePath(), targetAssetDir.getAbsolutePath());
                success = false;
            }

            if (success) {
                L.d("%s, %b", targetMetadataFile.getAbsolutePath(), targetMetadataFile.exists());
                L.d("%s, %b", targetAssetDir.getAbsolutePath(), targetAssetDir.exists());

                for (File f : targetAssetDir.listFiles()) {
                    L.d("%s", f.getAbsolutePath());
                }

                moved = true;
            }
        } else {
            L.e("Sticker file not found.");
        }

        return moved;
    }
}
