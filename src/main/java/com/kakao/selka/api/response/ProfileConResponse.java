/*
 * Holder for profile-con categories, with circle items kept as an unparsed Gson JsonArray.
 */
package com.kakao.selka.api.response;

import com.google.gson.JsonArray;
import com.kakao.selka.preview.ProfileCon.ProfileConCategory;

import java.util.List;

public class ProfileConResponse{

    public List<ProfileConCategory> categories;
    public JsonArray circle_items;
}
