package com.kakao.selka.api;

import com.google.gson.annotations.SerializedName;

/**
 * Plain response body of the Cheez API, read by Gson from success bodies (such as
 * {"success":true} from users/exist) and from error bodies ({"error":..., "error_description":...}).
 * Keys absent from the body leave success false and the error fields null.
 */
public class CzResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("error")
    private String error;

    @SerializedName("error_description")
    private String errorDescription;

    public boolean isSuccess() {
        return success;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    @Override
    public String toString() {
        return "CzResponse{" +
                "success=" + success +
                ", error='" + error + '\'' +
                ", errorDescription='" + errorDescription + '\'' +
                '}';
    }
}
