/*
 * Plain user model holding a nickname and an optional profile image; the image getters return null
 * or 0 when no image is set.
 */
package com.kakao.selka.api.model;

public class User {

    public String nickName;
    public ProfileImage profileImage;

    public String getProfileImageUrl() {
        return profileImage != null ? profileImage.url : null ;
    }

    public int getProfileImageWidth() {
        return profileImage != null ? profileImage.width : 0 ;
    }

    public int getProfileImageHeight() {
        return profileImage != null ? profileImage.height : 0 ;
    }

    public static class ProfileImage {
        public String url;
        public int width;
        public int height;
    }

}
