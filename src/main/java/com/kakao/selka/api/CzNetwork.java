/*
 * Builds and caches the Retrofit clients for two backends and downloads resource files through the
 * second one. defaultClient is the base OkHttpClient. czApi and kageApi each derive a client from
 * it, pair it with an https base URL in createAPI, and keep the resulting proxy in a static field
 * so later calls reuse it. downloadFile runs a blocking request through kageApi and passes the
 * body to either the plain file writer or the zip extractor, and both report any failure by
 * returning null.
 */
package com.kakao.selka.api;

import android.text.TextUtils;

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import com.kakao.selka.MainApplication;
import com.kakao.selka.V;
import com.kakao.selka.api.interceptors.CzRequestHeaderInjector;
import com.kakao.selka.api.interceptors.CzServerErrorHandler;
import com.kakao.selka.common.AppPreferences;
import com.kakao.selka.util.L;

import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Network Singleton
 */
public class CzNetwork {
    private static final String TAG = "NETWORK";

    /**
     * Lazily created by czApi and kageApi; once set, each instance is reused for the life of the
     * class and never rebuilt.
     */
    private static CzApi mCzApi;
    private static KageApi mKageApi;

    /**
     * 로깅 interceptor 가 추가된 기본 OkHttpClient 구성
     */
    public static OkHttpClient defaultClient() {
        // Each call builds a fresh client. The logging interceptor is added as a network
        // interceptor with level NONE, so it records nothing until the level is raised.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addNetworkInterceptor(logging);
        return builder.build();
    }

    /**
     * Synchronized so that concurrent first callers create only one CzApi instance. Its client
     * carries the two interceptors added in czHttpClient.
     */
    public static synchronized CzApi czApi() {
        if (mCzApi == null) {
            mCzApi = CzNetwork.<CzApi>createAPI(czBaseUrl(), czHttpClient(), CzApi.class);
        }
        return mCzApi;
    }

    private static final String DEFAULT_PROTOCOL = "https";

    /**
     * The base URL is the https scheme plus V.CHEEZ_HOST with the root path, so relative CzApi
     * paths such as users/logout resolve directly under the host root.
     */
    static HttpUrl czBaseUrl() {
        HttpUrl.Builder builder = new HttpUrl.Builder();
        builder.scheme(DEFAULT_PROTOCOL)
                .host(V.CHEEZ_HOST);
        return builder.build();
    }

    /**
     * Interceptors run in the order they are added, so the header injector sees each request
     * before the error handler. Both run as application interceptors, ahead of the logging network
     * interceptor inherited from defaultClient.
     */
    static OkHttpClient czHttpClient() {
        return defaultClient().newBuilder()
                .addInterceptor(new CzRequestHeaderInjector())
                .addInterceptor(new CzServerErrorHandler())
                .build();
    }

    /**
     * The call adapter subscribes Observable and Single results on Schedulers.io(), so CzApi
     * methods returning them run off the subscribing thread. Methods returning a plain Call are
     * not affected by it, and all bodies are parsed with a default Gson instance.
     */
    static <T> T createAPI(HttpUrl baseUrl, OkHttpClient httpClient, Class<T> service) {
        return new Retrofit.Builder()
                .client(httpClient)
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(service);
    }

    /**
     * Builds the upload client once, with 30-second read and write timeouts for media transfers
     * and an interceptor that redirects requests to URLs stored in preferences. V.KAGE_UPLOAD_HOST
     * is the base host.
     */
    public static KageApi kageApi() {
        if (mKageApi == null) {
            OkHttpClient.Builder builder = defaultClient().newBuilder();
            builder.readTimeout(30000L, TimeUnit.MILLISECONDS);
            builder.writeTimeout(30000L, TimeUnit.MILLISECONDS);
            // 저장된 설정의 업로드/트랜스코딩 URL 이 있으면 요청 URL 을 교체한다
            builder.addInterceptor((chain) -> {
                // Preferences are read on every request, so a URL stored after this client was
                // built still takes effect.
                AppPreferences appPreferences = MainApplication.getInstance().getAppPreferences();
                Request originRequest = chain.request();
                HttpUrl originUrl = originRequest.url();

                Request.Builder newBuilder = chain.request().newBuilder();

                // Image and video uploads are matched on the exact encoded path, which is why the
                // KageApi path constants carry both the leading and the trailing slash. A stored
                // replacement URL replaces the original URL entirely.
                switch (originUrl.encodedPath()) {
                    case KageApi.URL_POST_MEDIA_IMAGE:
                        String uploadUrl = appPreferences.readKageUploadUrl();
                        if (!TextUtils.isEmpty(uploadUrl)) {
                            newBuilder.url(uploadUrl);
                        }
                        break;
                    case KageApi.URL_POST_MEDIA_VIDEO:
                        String videoUrl = appPreferences.readKageVideoUrl();
                        if (!TextUtils.isEmpty(videoUrl)) {
                            newBuilder.url(videoUrl);
                        }
                        break;
                    default:
                        // Any other path is rewritten only when a transcoding URL is stored and
                        // the path contains the status segment. Everything else, including
                        // downloadFile requests, goes out unchanged.
                        String transcodingUrl = appPreferences.readKageTranscodingUrl();
                        if (!TextUtils.isEmpty(transcodingUrl) &&
                                originUrl.encodedPath().contains(KageApi.URL_GET_MEDIA_VIDEO_STATUS)) {
                            // For /selfie-talkp-ani/status/abc/ the trailing slash yields the
                            // segments [selfie-talkp-ani, status, abc, ""], so index size-2 picks
                            // abc and the request goes to transcodingUrl + "abc/". The stored URL
                            // therefore needs its own trailing slash for the key to become a
                            // separate path segment.
                            List<String> paths = originUrl.pathSegments();
                            newBuilder.url(transcodingUrl + paths.get(paths.size()-2) + "/");
                        }
                        break;
                }
                return chain.proceed(newBuilder.build());
            });

            HttpUrl.Builder hBuilder = new HttpUrl.Builder();
            hBuilder.scheme(DEFAULT_PROTOCOL).host(V.KAGE_UPLOAD_HOST);
            mKageApi = CzNetwork.<KageApi>createAPI(hBuilder.build(), builder.build(), KageApi.class);

        }
        return mKageApi;
    }

    private static final String RESPONSE_HEADER_X_KAKAO_APPCONFIG_UUID = "X-Kakao-AppConfig-UUID";

    /**
     * 리소스를 다운로드하고, zip 파일이면 unzip 한다.
     *
     * @return 성공시 저장된 File (zip 이면 압축 해제된 디렉터리) 을 반환하고 그렇지 않으면 null 을 반환한다.
     */
    public static File downloadFile(String srcFileUrl, File destFile) {
        // Stays null unless a writer succeeds, so HTTP error responses and IOExceptions both end
        // as a null return.
        File targetPath = null;

        try {
            // execute() blocks the calling thread until the response arrives. Because downloadFile
            // is declared with @Url, srcFileUrl may be an absolute URL on any host.
            retrofit2.Response<ResponseBody> res = kageApi().downloadFile(srcFileUrl).execute();
            if (res.isSuccessful()) {
                // Any ".zip" after index 0 counts, so a URL ending in pack.zip?v=2 is treated as
                // an archive, and destFile is then used as the extraction directory rather than as
                // a file.
                if (srcFileUrl.lastIndexOf(".zip") > 0) {
                    targetPath = writeZipResponseBodyToDisk(res.body(), destFile);
                } else {
                    targetPath = writeResponseBodyToDisk(res.body(), destFile);
                }
            } else {
                L.e(new HttpException(res));
            }
        } catch (IOException e) {
            L.w("Failed to download files.");
        }

        return targetPath;
    }

    /**
     * Copies the body to destFile in 4096-byte chunks. A failure while copying, or while closing
     * either stream, returns null instead of the file.
     */
    private static File writeResponseBodyToDisk(ResponseBody body, File destFile) {
        try {
            byte[] fileReader = new byte[4096];
            BufferedInputStream inputStream = null;
            BufferedOutputStream outputStream = null;

            try {
                inputStream = new BufferedInputStream(body.byteStream());
                outputStream = new BufferedOutputStream(new FileOutputStream(destFile));

                while (true) {
                    int read = inputStream.read(fileReader);
                    if (read == -1) {
                        break;
                    }
                    outputStream.write(fileReader, 0, read);
                }
                outputStream.flush();
            } catch (IOException e) {
                L.e(e);
                return null;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            L.e(e);
            return null;
        }
        return destFile;
    }

    /**
     * Extracts each accepted entry under destDir and returns the directory that holds both an
     * assets directory and metadata.json; if the archive lacks either one, or they are not side by
     * side, null is returned. For the entries pack/assets/ and pack/metadata.json, the result is
     * destDir/pack.
     */
    private static File writeZipResponseBodyToDisk(ResponseBody body, File destDir) {
        File rt = null;
        try {
            InputStream is = body.byteStream();
            ZipInputStream zin = new ZipInputStream(is);
            File assetDir = null;
            File metadataFile = null;
            try {
                ZipEntry ze = null;
                // Canonical paths resolve ".." segments, so an entry such as ../x falls outside
                // destDirPath, and the IOException below aborts the whole extraction with null.
                final String destDirPath = destDir.getCanonicalPath();
                while ((ze = zin.getNextEntry()) != null) {
                    final String zname = ze.getName();
                    File destFile = new File(destDir + File.separator + zname);
                    String destFilePath = destFile.getCanonicalPath();
                    if (!destFilePath.equals(destDirPath)
                            && !destFilePath.startsWith(destDirPath + File.separator)) {
                        throw new IOException("Zip entry is outside of the target dir: " + zname);
                    }
                    L.d("writeZipResponseBodyToDisk:unzip - files : src:%s, dst:%s", ze.getName(), destFile.getAbsolutePath());

                    if (ze.isDirectory()) {
                        // Directory entries whose name starts with __ are not created. Only a
                        // directory whose own name is assets is recorded, and when several match,
                        // the last one wins.
                        if (!zname.startsWith("__")) {
                            if (!destFile.isDirectory()) {
                                destFile.mkdirs();
                            }
                            if ("assets".equals(destFile.getName())) {
                                assetDir = destFile;
                            }
                        }
                    } else {
                        // Files whose name starts with a dot are not written; getNextEntry then
                        // moves past their unread data.
                        if (!destFile.getName().startsWith(".")) {
                            // The buffered reader wraps the shared ZipInputStream and is not
                            // closed here, because closing it would close the whole archive. read
                            // returns -1 at the end of the current entry, which ends the copy
                            // loop.
                            BufferedInputStream in = new BufferedInputStream(zin);
                            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(destFile));

                            try {
                                byte[] b = new byte[4096];
                                int n;
                                while ((n = in.read(b, 0, b.length)) >= 0) {
                                    out.write(b, 0, n);
                                }
                                zin.closeEntry();
                            } finally {
                                out.close();
                            }

                            // Recorded only after the file is fully written, and a later
                            // metadata.json entry replaces an earlier one.
                            if ("metadata.json".equals(destFile.getName())) {
                                metadataFile = destFile;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                L.e(e);
                return null;
            } finally {
                try {
                    zin.close();
                } catch (Exception e) {
                    is.close();
                }
            }

            if (assetDir == null) {
                L.e("assets dir not found");
                return null;
            }

            if (metadataFile == null) {
                L.e("metadata.json file not found");
                return null;
            }

            // Both must share the same parent directory, because that parent is the returned
            // resource root.
            if (!assetDir.getParentFile().getAbsolutePath().equals(
                    metadataFile.getParentFile().getAbsolutePath())) {
                L.e("Invalid directory structure. %s, %s",
                        assetDir.getAbsolutePath(), metadataFile.getAbsolutePath());
                return null;
            }

            rt = assetDir.getParentFile();

        } catch (IOException e) {
            L.e(e);
            return null;
        }
        return rt;
    }
}
