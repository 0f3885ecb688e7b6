/*
 * Declares the image and video upload, transcoding status and raw download calls used through
 * CzNetwork.kageApi. Annotation paths are relative to the upload host, while the URL_ constants
 * repeat them with a leading slash so the client interceptor can match them against encoded paths
 * and redirect them.
 */
package com.kakao.selka.api;

import com.google.gson.JsonObject;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Retrofit API definition related to Kage
 */
public interface KageApi {
    int STATUS_CHECK_MILLISECOND = 1000;
    String UPLOAD_PART_NAME = "file_1";

    /**
     * Each must equal the encoded request path exactly, leading slash included, or the interceptor
     * switch in CzNetwork will not redirect the request.
     */
    String URL_POST_MEDIA_IMAGE = "/up/selfie-talkp/";
    String URL_POST_MEDIA_VIDEO = "/up/selfie-talkp-ani/";
    String URL_GET_MEDIA_VIDEO_STATUS = "/selfie-talkp-ani/status/";

    @Multipart
    @POST("up/selfie-talkp/")
    Call<JsonObject> uploadImage(
            @Part MultipartBody.Part body,
            @Part("text_1") RequestBody text
    );

    @Multipart
    @POST("up/selfie-talkp-ani/")
    Call<JsonObject> uploadVideo(
            @Part MultipartBody.Part body,
            @Part("text_2") RequestBody text
    );

    @GET("selfie-talkp-ani/status/{accessKey}/")
    Call<JsonObject> checkStatusTranscodingVideo(@Path("accessKey") String accessKey);

    @GET
    @Streaming
    Call<ResponseBody> downloadFile(@Url String fileUrl);
}
