package com.kakao.selka.api;

import com.google.gson.JsonObject;
import com.kakao.selka.api.model.Agreements;
import com.kakao.selka.api.model.OAuthToken;
import com.kakao.selka.api.model.TalkProfile;
import com.kakao.selka.api.model.UsersResponse;
import com.kakao.selka.api.response.ProfileConResponse;
import com.kakao.selka.api.response.StickersResponse;

import io.reactivex.Observable;
import io.reactivex.Single;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

/**
 * Cheez Retrofit Api definition
 *
 * Rx2 Call Adapter 사용
 */
public interface CzApi {

    /**
     * Sent as grant_type by oauth and oauthRefreshToken along with the refresh_token field. Call
     * methods in this interface run wherever they are executed or enqueued. Observable and Single
     * methods are subscribed on Schedulers.io() by the adapter set in CzNetwork.createAPI, so
     * their results arrive off the main thread unless observed elsewhere.
     */
    String TYPE_GRANT_REFRESH_TOKEN = "refresh_token";
    /**
     * Sent as grant_type by oauthObservable, which pairs it with the login code and the "from"
     * field. Both putAgreements methods use PUT users/agreements, and each call sends only its own
     * field. usersExist sends the access token under the "code" field, the same field name the
     * login code uses. main and mainObservable send the same request and differ only in return
     * type.
     */
    String TYPE_GRANT_AUTHORIZATION = "authorization_code";

    /**
     * refresh token 으로 oauth 토큰발행 시도
     */
    @FormUrlEncoded
    @POST("oauth")
    Call<OAuthToken> oauth(
            @Field("grant_type") String grantType,
            @Field("client_id") String clientId,
            @Field("refresh_token") String refreshToken
    );

    /**
     * Device 에 저장된 refresh token 으로 oauth 토큰발행 시도
     */
    @FormUrlEncoded
    @POST("oauth")
    Observable<OAuthToken> oauthRefreshToken(
            @Field("grant_type") String grantType,
            @Field("client_id") String clientId,
            @Field("refresh_token") String refreshToken
    );

    /**
     * 로그인 코드로 oauth 토큰발행 시도
     */
    @FormUrlEncoded
    @POST("oauth")
    Observable<OAuthToken> oauthObservable(
            @Field("grant_type") String grantType,
            @Field("from") String from,
            @Field("code") String code,
            @Field("client_id") String clientId
    );

    /**
     * 유저 정보 요청 (json body)
     */
    @Headers("Content-Type: application/json")
    @POST("users")
    Call<UsersResponse> users(
            @Body JsonObject body
    );

    /**
     * 로그아웃 처리
     */
    @POST("users/logout")
    Call<CzResponse> usersLogout();

    /**
     * 사용자의 약관 동의 상태를 조회한다
     */
    @GET("agreements")
    Call<Agreements> agreements();

    /**
     * 위치 정보 제공 동의 처리
     * {@link Agreements}
     */
    @FormUrlEncoded
    @PUT("users/agreements")
    Call<Agreements> putAgreementsLocation(@Field("location_agreed") boolean locationAgreed);

    /**
     * 이벤트 정보 수신 동의 처리
     * {@link Agreements}
     */
    @FormUrlEncoded
    @PUT("users/agreements")
    Call<Agreements> putAgreementsEvents(@Field("events_agreed") boolean eventsAgreed);


    /**
     * 앱푸시 수신을 위해 디바이스의 푸시토큰을 등록
     *
     * @param token 푸시토큰
     */
    @FormUrlEncoded
    @POST("push_tokens")
    Single<CzResponse> pushTokens(@Field("push_token") String token);

    /**
     * 유저 생성 전 이미 가입된 계정인지 확인한다.
     */
    @FormUrlEncoded
    @POST("users/exist")
    Call<CzResponse> usersExist(@Field("from") String from, @Field("code") String accessToken);

    /**
     * 유저 얍프로필 정보 조회
     */
    @GET("users/talk")
    Call<TalkProfile> usersTalk();

    /**
     * 유저 미션
     */
    @FormUrlEncoded
    @POST("users/mission/event_item")
    Call<JsonObject> usersMissionEvent(@Field("event_management_id") int eventManagementId);

    /**
     * 유저가 얍프로필을 등록한다.
     *
     * @param code 얍프로필 코드
     *             See {@link #profileCons()}
     */
    @FormUrlEncoded
    @POST("users/talk/circle_item")
    Call<JsonObject> userTalkProfileCon(@Field("code") String code);

    /**
     * 유저가 등록한 얍프로필을 삭제
     */
    @DELETE("users/talk/circle_item")
    Call<JsonObject> deleteUserTalkProfileCon();

    /**
     * 유저 얍 프로필 사진 업데이트
     */
    @FormUrlEncoded
    @POST("users/talk/profile_image")
    Call<JsonObject> userTalkProfileImage(
            @Field("path") String path,
            @Field("media_type") String mediaType);

    /**
     * 스티커 목록을 가져온다.
     */
    @GET("stickers")
    Observable<StickersResponse> stickers();

    /**
     * 현재 등록 된 모든 얍프로필 캐릭터 목록을 받아온다.
     */
    @GET("circle_items")
    Observable<ProfileConResponse> profileCons();

    /**
     * 서비스 탈퇴
     */
    @DELETE("users")
    Call<CzResponse> deleteUsers();

    /**
     * 메인 화면에서 보여줄 배너 목록과 얍프로필 이벤트 목록을 조회한다.
     *
     * @param noticeSince 배너 id
     * @param eventSince  이벤트 id
     */
    @GET("main")
    Call<JsonObject> main(@Query("notice_since") int noticeSince, @Query("event_since") int eventSince);

    /**
     * 메인 화면에서 보여줄 배너 목록과 얍프로필 이벤트 목록을 조회한다.
     *
     * @param noticeSince 배너 id
     * @param eventSince  이벤트 id
     */
    @GET("main")
    Observable<JsonObject> mainObservable(@Query("notice_since") int noticeSince, @Query("event_since") int eventSince);

    /**
     * 앱을 실행 하기 위해 필요한 설정 값들을 조회한다.
     *
     * @param os         운영체제
     * @param appVersion 현재 동작하는 버전의 버전명
     * @param mccmnc     단말기의 국가코드 및 이동통신사 코드 키
     */
    @GET("appconfigs")
    Single<JsonObject> appConfigsSingle(
            @Query("os") String os, @Query("app_version") String appVersion,
            @Query("mccmnc") String mccmnc
    );


}
