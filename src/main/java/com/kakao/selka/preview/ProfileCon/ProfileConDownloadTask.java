/*
 * Downloads one profile con resource in the background into a temporary cache directory, then
 * moves it into a per-item directory under the app's profile con directory and reports the result
 * to a RequestListener. doInBackground calls downloadCon and then moveToCon. Any failure cancels
 * the task and returns null, so AsyncTask sends the outcome to onCancelled, which reports
 * onFailed(null), instead of onPostExecute, which reports onSuccess with the final file. The item
 * values are read once in the constructor, so the background step only uses final fields.
 */
package com.kakao.selka.preview.ProfileCon;

import android.os.AsyncTask;

import com.kakao.selka.MainApplication;
import com.kakao.selka.api.CzNetwork;
import com.kakao.selka.api.RequestListener;
import com.kakao.selka.util.FileUtil;
import com.kakao.selka.util.L;

import java.io.File;
import java.io.IOException;

public class ProfileConDownloadTask extends AsyncTask<Void, Void, File> {

    private final String mCode;
    private final long mUpdateAt;
    private final String mUrl;
    private final String mFileName;
    private final RequestListener<File> mCallback;

    public ProfileConDownloadTask(ProfileCon item, RequestListener<File> callback) {
        mCallback = callback;
        mCode = item.getCode();
        mUpdateAt = item.getUpdatedAt();
        mUrl = item.getResource();
        mFileName = item.getResourceName();
    }

    @Override
    protected File doInBackground(Void... params) {
        final File conTopDir = MainApplication.getInstance().getProfileConDir();
        final File downloadFile;
        // The directory name joins the code and the update time with no separator, so code "abc"
        // and updatedAt 1500 give "abc1500", and a newer version of the same item lands in a new
        // directory.
        final String conDirPath = conTopDir.getAbsolutePath() + File.separator + mCode + mUpdateAt;

        downloadFile = downloadCon(mUrl, mFileName);
        if (downloadFile == null) {
            cancel(true);
            return null;
        }

        File conDir = new File(conDirPath);
        // An existing directory for the same code and time is removed before it is re-created, so
        // files from an earlier attempt cannot remain beside the new one.
        if (conDir.exists()) {
            L.d("ConDownloadTask:doInBackground - Con directory exist. delete it.");
            FileUtil.delete(conDir);
        }

        conDir.mkdirs();

        final File conFile = new File(conDirPath + File.separator + mFileName);
        final boolean success = moveToCon(downloadFile, conFile);
        if (!success) {
            if (downloadFile.exists()) {
                FileUtil.delete(downloadFile);
            }

            if (conFile.exists()) {
                FileUtil.delete(conFile);
            }

            cancel(true);
            return null;
        }

        L.d("ConDownloadTask:doInBackground - Saved in: %s  %s %s", conFile.toString(), conFile.exists(), conFile.length());
        // On success the temporary directory made by downloadCon is removed, because the file has
        // already been moved out of it.
        FileUtil.delete(downloadFile.getParentFile());

        return conFile;
    }

    @Override
    protected void onCancelled() {
        mCallback.onFailed(null);
    }

    @Override
    protected void onPostExecute(File file) {
        mCallback.onSuccess(file);
    }

    private File downloadCon(String url, String fileName) {
        File downloadDir;
        try {
            downloadDir = FileUtil.createTempDir(MainApplication.getInstance().getCacheDir());
        } catch (IOException e) {
            L.e(e);
            return null;
        }

        final File conFile = new File(downloadDir + File.separator + fileName);
        File downloadedFile = CzNetwork.downloadFile(url, conFile);

        // A null result and a returned file that does not exist both count as failure. The
        // temporary directory is then deleted and null is returned, which makes doInBackground
        // cancel.
        if (downloadedFile == null || !downloadedFile.exists()) {
            if (downloadDir.exists()) {
                FileUtil.delete(downloadDir);
            }

            downloadedFile = null;
        } else {
            L.d("StickerLoader:loadInBackground Downloaded %s", url);
        }

        return downloadedFile;
    }

    private boolean moveToCon(File srcFile, File targetFile) {
        boolean result = true;

        // renameTo returns false instead of throwing, so the logged srcFile.exists() flag shows
        // whether the source was still in place after the failed move.
        if (srcFile.renameTo(targetFile) == false) {
            L.e("Cannot move conFile. from: %s, to: %s, %b",
                    srcFile.getAbsolutePath(),
                    targetFile.getAbsolutePath(),
                    srcFile.exists());
            result = false;
        }

        return result;
    }
}
