/*
 * Profile data filled from JSON by Gson and passed between Android components as a Parcelable.
 * writeToParcel and readFromParcel move the same six fields in the same order, and CREATOR
 * rebuilds an instance through the Parcel constructor, which calls readFromParcel. equals and
 * hashCode both cover all six fields null-safely, so profiles with identical values compare equal
 * and hash alike.
 */
package com.kakao.selka.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class TalkProfile implements Parcelable {

    @SerializedName("status_message")
    private String statusMessage;

    @SerializedName("profile_image_url")
    private String profileImageUrl;

    @SerializedName("background_image_url")
    private String backgroundImageUrl;

    /**
     * The JSON key "circle_item" is stored under the name profilCon.
     */
    @SerializedName("circle_item")
    private String profilCon;

    @SerializedName("nickname")
    private String nickname;

    @SerializedName("email")
    private String email;


    /**
     * This is the only constructor; CREATOR uses it to rebuild a profile from a parcel.
     */
    public TalkProfile(Parcel parcel) {
        readFromParcel(parcel);
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public String getProfilCon() {
        return profilCon;
    }

    public String getNickname() {
        return nickname;
    }

    public String getEmail() {
        return email;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TalkProfile that = (TalkProfile) o;

        // Each field check is null-safe: two nulls count as equal, and null against a non-null
        // value counts as different.
        if (statusMessage != null ? !statusMessage.equals(that.statusMessage) : that.statusMessage != null)
            return false;
        if (profileImageUrl != null ? !profileImageUrl.equals(that.profileImageUrl) : that.profileImageUrl != null)
            return false;
        if (backgroundImageUrl != null ? !backgroundImageUrl.equals(that.backgroundImageUrl) : that.backgroundImageUrl != null)
            return false;
        if (profilCon != null ? !profilCon.equals(that.profilCon) : that.profilCon != null)
            return false;
        if (nickname != null ? !nickname.equals(that.nickname) : that.nickname != null) return false;
        // The email check folds into the return, giving true only when the emails match, with two
        // nulls counting as a match.
        return !(email != null ? !email.equals(that.email) : that.email != null);

    }

    @Override
    public int hashCode() {
        // Fields are combined with the usual multiplier of 31, and a null field adds 0, matching
        // the null handling in equals.
        int result = statusMessage != null ? statusMessage.hashCode() : 0;
        result = 31 * result + (profileImageUrl != null ? profileImageUrl.hashCode() : 0);
        result = 31 * result + (backgroundImageUrl != null ? backgroundImageUrl.hashCode() : 0);
        result = 31 * result + (profilCon != null ? profilCon.hashCode() : 0);
        result = 31 * result + (nickname != null ? nickname.hashCode() : 0);
        result = 31 * result + (email != null ? email.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "TalkProfile{" +
                "statusMessage='" + statusMessage + '\'' +
                ", profileImageUrl='" + profileImageUrl + '\'' +
                ", backgroundImageUrl='" + backgroundImageUrl + '\'' +
                ", profilCon='" + profilCon + '\'' +
                ", nickname='" + nickname + '\'' +
                ", email='" + email + '\'' +
                '}';
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match readFromParcel exactly, or values land in the wrong fields; null
        // strings survive the round trip as null.
        dest.writeString(statusMessage);
        dest.writeString(profileImageUrl);
        dest.writeString(backgroundImageUrl);
        dest.writeString(profilCon);
        dest.writeString(nickname);
        dest.writeString(email);
    }


    public void readFromParcel(Parcel parcel) {
        statusMessage = parcel.readString();
        profileImageUrl = parcel.readString();
        backgroundImageUrl = parcel.readString();
        profilCon = parcel.readString();
        nickname = parcel.readString();
        email = parcel.readString();
    }


    /**
     * Android finds this field by its name CREATOR, so it must stay public, static and final.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public TalkProfile createFromParcel(Parcel in) {
            return new TalkProfile(in);
        }

        @Override
        public TalkProfile[] newArray(int size) {
            return new TalkProfile[size];
        }
    };
}
