/*
 * Uploads a local image or video file as multipart form data together with a crop string, and
 * applies a profile image or profile con for the signed-in user. An upload's result goes from the
 * enqueued request to an inner callback. Image results go straight to the caller's listener. Video
 * results are held back while checkUploadVideoMediaInfoStatus polls a transcoding status endpoint
 * with one reused callback that re-enqueues itself until the status reaches 100 or its retries run
 * out. The profile methods check login first and hand the caller's CzCallback directly to the
 * request.
 */
package com.kakao.selka.manager;

import android.os.Handler;

import com.google.gson.JsonObject;
import com.kakao.selka.api.CzCallback;
import com.kakao.selka.api.CzNetwork;
import com.kakao.selka.api.CzServerException;
import com.kakao.selka.api.HttpException;
import com.kakao.selka.api.KageApi;
import com.kakao.selka.api.RequestListener;
import com.kakao.selka.util.L;
import com.kakao.selka.util.Util;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppController extends BaseManager {

    /**
     * The mimeType prefix picks the endpoint and also decides whether transcoding is polled. If
     * the type starts with neither "image" nor "video", no request is sent and the listener is
     * never called.
     */
    public void uploadMediaInfo(final String path, final String mimeType, String cropString, final RequestListener<JsonObject> callback) {
        L.d("upload mediaInfo %s %s %s", path, mimeType, cropString);

        final File mediaFile = new File(path);

        // The file is sent under the form field "file_1" with its own file name, and its content
        // type is parsed from mimeType.
        final MultipartBody.Part fileBody = MultipartBody.Part.createFormData("file_1", mediaFile.getName(), RequestBody.create(MediaType.parse(mimeType), mediaFile));
        // The crop string is sent as a part with no media type.
        final RequestBody crop = RequestBody.create(null, cropString);

        final Callback<JsonObject> apiCallback = new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    // A video's upload response is not passed on yet: it is delivered only once
                    // transcoding reports 100 percent.
                    if (mimeType.startsWith("video")) {
                        checkUploadVideoMediaInfoStatus(response.body(), callback);
                    } else {
                        callback.onSuccess(response.body());
                    }
                } else {
                    // A non-2xx reply is wrapped in CzServerException, but a transport failure in
                    // onFailure reports null, so listeners must accept a null exception.
                    callback.onFailed(new CzServerException(response));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                L.e(t);
                callback.onFailed(null);
            }
        };

        if (mimeType.startsWith("image")) {
            CzNetwork.kageApi().uploadImage(fileBody, crop).enqueue(apiCallback);

        } else if (mimeType.startsWith("video")) {
            CzNetwork.kageApi().uploadVideo(fileBody, crop).enqueue(apiCallback);
        }
    }

    /**
     * Keeps the upload response as the eventual success value and uses only its access_key to
     * poll. A "talkp/" part of the key is removed, so "talkp/abc" is polled as "abc".
     */
    private void checkUploadVideoMediaInfoStatus(JsonObject body, RequestListener<JsonObject> callback) {
        final JsonObject uploadResult = body;
        final String accessKey = body.get("access_key").getAsString().replace("talkp/", "");
        final Callback<JsonObject> statusCallback = new Callback<JsonObject>() {
            // remaining status polls before giving up
            private int count = 10;

            // Each successful status reply below 100 decrements count. Starting from 10, the tenth
            // such reply reaches 0 and reports failure, so there is the first request plus at most
            // nine delayed retries.
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    try {
                        // A missing or non-numeric "percent" field throws here and is reported as
                        // an HttpException below.
                        if (response.body().get("percent").getAsInt() == 100) {
                            callback.onSuccess(uploadResult);
                            return;

                        } else if (--count <= 0) {
                            callback.onFailed(new HttpException(response));
                            return;
                        }
                    } catch (Exception e) {
                        L.e(e);
                        callback.onFailed(new HttpException(response));
                        return;
                    }

                    // The Handler binds to the thread running this callback, which must have a
                    // Looper. The clone is needed because a Retrofit Call can run only once. The
                    // lambda's this is the anonymous callback, so the retry shares the same count.
                    new Handler().postDelayed(() -> {
                        call.clone().enqueue(this);
                    }, KageApi.STATUS_CHECK_MILLISECOND);
                } else {
                    callback.onFailed(new CzServerException(response));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                L.e(t);
                callback.onFailed(null);
            }
        };

        CzNetwork.kageApi().checkStatusTranscodingVideo(accessKey).enqueue(statusCallback);
    }

    /**
     * Without a login the failure is reported at once and no request is sent.
     */
    public void applyProfile(String id, String accessKey, final CzCallback<JsonObject> callback) {
        if (!UserManager.isLoginned()) {
            callback.onFailed(CzServerException.makeNonTokenException());
            return;
        }

        CzNetwork.czApi().userTalkProfileImage(id, accessKey).enqueue(callback);
    }

    public void applyProfileCon(final String conId, final CzCallback<JsonObject> callback) {
        if (!UserManager.isLoginned()) {
            callback.onFailed(CzServerException.makeNonTokenException());
            return;
        }

        // A blank id or the literal "none" removes the profile con through the delete endpoint
        // instead of setting one.
        if (Util.stringIsBlank(conId) || conId.equals("none")) {
            CzNetwork.czApi().deleteUserTalkProfileCon().enqueue(callback);
        } else {
            CzNetwork.czApi().userTalkProfileCon(conId).enqueue(callback);
        }
    }

}
