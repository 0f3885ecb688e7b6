/*
 * Seeds the Realm database with bundled items described by a JSON list in the app assets, then
 * copies each item's asset folder into local storage. Subclasses supply the asset root, list path,
 * target directory, JSON parsing, Realm lookup and how the local path is stored.
 * populateInitializeListData parses and inserts the records and returns them. That list is then
 * handed to populateInitializeFiles. On its own thread, it reloads each record by getRealmEqualTo,
 * copies its files, and records the local path in one transaction. Records whose stored updatedAt
 * is newer than the bundled one are left untouched.
 */
package com.kakao.selka.migration;

import android.content.res.AssetManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.kakao.selka.manager.Item;
import com.kakao.selka.util.FileUtil;
import com.kakao.selka.util.L;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public abstract class AssetMigrator<T extends Item> {
    protected abstract String getAssetRoot();

    protected abstract File getItemDir();

    protected abstract String getAssetListPath();

    protected abstract T parseFromJson(Gson gson, JsonElement json) throws JsonSyntaxException;

    protected abstract void setLocalPathFromAsset(T item, String localPath);

    protected abstract T getRealmEqualTo(Realm realm, T item);

    /**
     * Parses the JSON array at getAssetListPath, gives each element its array index as order, and
     * inserts it into bgRealm. It returns the parsed items, or null if the asset can't be opened
     * or the JSON is malformed. For example, a three-element list yields orders 0, 1 and 2.
     * Records inserted before a parse failure are not removed here.
     */
    public List<T> populateInitializeListData(Realm bgRealm, final AssetManager am) {
        final Gson gson = new Gson();
        JsonReader reader = null;
        final String filepath = getAssetListPath();
        List<T> itemList = new ArrayList<>();


        try {
            InputStream fileStream = am.open(filepath);
            reader = new JsonReader(new InputStreamReader(fileStream));
            JsonArray list = new JsonParser().parse(reader).getAsJsonArray();
            T item;
            for (int i = 0; i < list.size(); i++) {
                item = parseFromJson(gson, list.get(i));
                item.setOrder(i);
                itemList.add(item);
                bgRealm.insert(item);
            }
        } catch (IOException | JsonSyntaxException e) {
            e.printStackTrace();
            // Null, rather than a partial list, is how failure is reported to the caller.
            itemList = null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return itemList;
    }

    /**
     * Uses its own default Realm instance because it runs on a new thread. Entries of initialList
     * are used only for their code and updatedAt; local paths are written to the managed copies
     * found inside this transaction.
     */
    public void populateInitializeFiles(final List<T> initialList, final AssetManager am) {
        new Thread() {
            @Override
            public void run() {

                // synced data in background thread
                Realm bgRealm = Realm.getDefaultInstance();
                bgRealm.beginTransaction();

                final File itemTopDir = getItemDir();

                String assetRoot = getAssetRoot();
                for (T initialItem : initialList) {
                    T item = getRealmEqualTo(bgRealm, initialItem);

                    // A stored record newer than the bundled one (updatedAt 200 against a bundled
                    // 100, say) keeps its existing files and path.
                    if (item.getUpdatedAt() > initialItem.getUpdatedAt()) {
                        L.w("synced and new data arrivde");
                        continue;
                    }

                    // copy all assets file
                    String assertPath = (assetRoot + File.separator + item.getCode());
                    String localPath = (itemTopDir.getAbsolutePath() + File.separator + item.getCode());
                    boolean exist = false;

                    try {
                        // AssetManager.list returns the folder's entries; an empty array, or an
                        // IOException, is treated as "no asset folder for this code".
                        exist = am.list(assertPath).length > 0;
                    } catch (IOException ignore) {
                    }
                    // copyAsset targets itemTopDir, so the copied folder is expected at
                    // itemTopDir/code, which is localPath. The path is stored only when the copy
                    // succeeds.
                    if (exist && FileUtil.copyAsset(am, assertPath, itemTopDir.getAbsolutePath())) {
                        setLocalPathFromAsset(item, localPath);
                        L.d("copied : %s - %s", item.getCode(), localPath);
                    } else {
                        L.w("Initial item asset file copy fail: %s, exist: %b", item.getCode(), exist);
                    }
                }
                // All local paths are committed together once every item has been processed.
                bgRealm.commitTransaction();
                bgRealm.close();
            }
        }.start();
    }
}
