/*
 * Gson model of the user's agreement status, mapping the JSON keys terms, privacy, location and
 * events to Agreement entries. Each Agreement records whether it was agreed, whether it is
 * required, a "shorten" string and a URL. Gson fills the private fields by reflection, and the
 * class exposes getters only. A key missing from the JSON leaves its field null, or false for the
 * booleans.
 */
package com.kakao.selka.api.model;

import com.google.gson.annotations.SerializedName;

public class Agreements {

    @SerializedName("terms")
    private Agreement terms;

    @SerializedName("privacy")
    private Agreement privacy;

    @SerializedName("location")
    private Agreement location;

    @SerializedName("events")
    private Agreement events;

    public Agreement getTerms() {
        return terms;
    }

    public Agreement getPrivacy() {
        return privacy;
    }

    public Agreement getLocation() {
        return location;
    }

    public Agreement getEvents() {
        return events;
    }

    @Override
    public String toString() {
        return "Agreements{" +
                "terms=" + terms +
                ", privacy=" + privacy +
                ", location=" + location +
                ", events=" + events +
                '}';
    }

    /**
     * Nested as static so Gson can create it without an enclosing Agreements instance.
     */
    public static class Agreement {
        @SerializedName("agreed")
        private boolean agreed;

        @SerializedName("required")
        private boolean required;

        @SerializedName("shorten")
        private String shorten;

        @SerializedName("url")
        private String url;

        public boolean isAgreed() {
            return agreed;
        }

        public boolean isRequired() {
            return required;
        }

        public String getShorten() {
            return shorten;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            return "Agreement{" +
                    "agreed=" + agreed +
                    ", required=" + required +
                    ", shorten='" + shorten + '\'' +
                    ", url='" + url + '\'' +
                    '}';
        }
    }

}
