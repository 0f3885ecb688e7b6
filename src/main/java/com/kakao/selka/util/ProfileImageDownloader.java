/*
 * An AsyncTask that downloads one URL into a fresh temporary directory under the app cache and
 * hands the file to a PostExecutor on the main thread. onPreExecute creates the directory before
 * doInBackground runs. A missing directory or a failed download yields null, and then the callback
 * is skipped.
 */
package com.kakao.selka.util;

import android.os.AsyncTask;

import com.kakao.selka.MainApplication;
import com.kakao.selka.api.CzNetwork;

import java.io.File;
import java.io.IOException;

public class ProfileImageDownloader extends AsyncTask<String, Integer, File> {

    private String BASE_TEMP_FILE_NAME = "temp_profile";

    private File mDownloadDir = null;
    private PostExecutor executor;


    public ProfileImageDownloader(PostExecutor executor) {
        this.executor = executor;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            mDownloadDir = FileUtil.createTempDir(MainApplication.getInstance().getCacheDir());
        } catch (IOException e) {
            L.e(e);
        }
    }


    @Override
    protected File doInBackground(String... params) {
        if (mDownloadDir == null) {
            return null;
        }
        String url = params[0];
        // The extension keeps its dot, so a URL ending in "b.jpg" is saved as "temp_profile.jpg".
        String ext = url.substring(url.lastIndexOf("."));
        return downloadFile(url, BASE_TEMP_FILE_NAME + ext);
    }

    @Override
    protected void onPostExecute(File file) {
        super.onPostExecute(file);
        if (file != null && executor != null) {
            executor.postExecute(file);
        }
    }

    private File downloadFile(String url, String fileName) {
        File profileFile = new File(mDownloadDir, fileName);
        File downloadedFile = CzNetwork.downloadFile(url, profileFile);

        // A failed download removes the whole temporary directory; after a success the directory
        // stays, holding the returned file.
        if ((downloadedFile == null) && mDownloadDir.exists()) {
            FileUtil.delete(mDownloadDir);
        }

        return downloadedFile != null ? profileFile : null;
    }

    public static interface PostExecutor {
        void postExecute(File file);
    }

}
