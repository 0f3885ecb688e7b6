/*
 * Configures the asset migration for profile-con items. Assets live under "profilecons", with the
 * list at "profilecons/list.json". Entries are parsed by ProfileCon.parse, copied into the
 * application's profile-con directory, and matched in Realm by "code". Unlike stickers, the stored
 * local path points to one file inside the copied folder.
 */
package com.kakao.selka.migration;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.kakao.selka.MainApplication;
import com.kakao.selka.preview.ProfileCon.ProfileCon;

import io.realm.Realm;

import java.io.File;

public class ProfileConAssetMigrator extends AssetMigrator<ProfileCon> {
    @Override
    protected String getAssetListPath() {
        return String.format("%s%slist.json", getAssetRoot(), File.separator);
    }

    @Override
    protected ProfileCon parseFromJson(Gson gson, JsonElement json) throws JsonSyntaxException {
        return ProfileCon.parse(json);
    }

    @Override
    protected File getItemDir() {
        MainApplication ma = MainApplication.getInstance();
        return ma.getProfileConDir();
    }

    @Override
    protected String getAssetRoot() {
        return "profilecons";
    }

    @Override
    protected ProfileCon getRealmEqualTo(Realm realm, ProfileCon item) {
        return realm.where(ProfileCon.class).equalTo("code", item.getCode()).findFirst();
    }

    @Override
    protected void setLocalPathFromAsset(ProfileCon item, String localPath) {
        File localPathFile = new File(localPath);
        // Lists the copied folder's entries and lets getFileNameByDpi pick one; the result becomes
        // localPath plus a separator plus that name.
        String fileName = ProfileCon.getFileNameByDpi(localPathFile.list());
        item.setLocalPath(localPath + File.separator + fileName);
    }
}
