/*
 * Response holder pairing an OAuth token with its user.
 */
package com.kakao.selka.api.model;

public class UsersResponse {

    public OAuthToken token;
    public User user;

}
