package com.kakao.selka.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * Token set issued by POST oauth (and inside the users response). Gson reads a numeric expires_in
 * into the String field as its decimal text.
 */
public class OAuthToken {

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("token_type")
    private String tokenType;

    @SerializedName("expires_in")
    private String expiresIn;

    @SerializedName("refresh_token")
    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
