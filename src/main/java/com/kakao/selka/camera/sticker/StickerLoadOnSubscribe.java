/*
 * Loads a downloaded sticker's metadata as a single Rx emission. subscribe looks up the sticker
 * record in the default Realm by code, reads metadata.json from its local folder, attaches the
 * folder path and emits the parsed Sticker. parseMetadata builds a Gson instance with the custom
 * Sticker and StickerItem deserializers and overwrites the parsed name with the code.
 */
package com.kakao.selka.camera.sticker;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.kakao.selka.camera.sticker.model.Sticker;
import com.kakao.selka.camera.sticker.model.StickerDeserializer;
import com.kakao.selka.camera.sticker.model.StickerItem;
import com.kakao.selka.camera.sticker.model.StickerItemDeserializer;
import com.kakao.selka.camera.sticker.model.StickerListItem;
import com.kakao.selka.util.L;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.realm.Realm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.NoSuchElementException;

public class StickerLoadOnSubscribe implements ObservableOnSubscribe<Sticker> {

    private String mCode;

    public StickerLoadOnSubscribe(String code) {
        mCode = code;
    }

    @Override
    public void subscribe(ObservableEmitter<Sticker> e) throws Exception {
        // A Realm instance is opened per subscription and closed on every exit path below.
        Realm realm = Realm.getDefaultInstance();
        StickerListItem listItem = realm.where(StickerListItem.class).equalTo("code", mCode).findFirst();

        // A sticker that has not been downloaded has no local files, so the emitter fails with
        // MissingResourceException; a code with no stored item fails with NoSuchElementException.
        // Realm is closed before returning.
        if (listItem == null || !listItem.isDownloaded()) {
            e.onError(listItem == null ? new NoSuchElementException(mCode) : new MissingResourceException());
            realm.close();
            return;
        }

        String stickerPath = listItem.getLocalPath();
        String metadataPath = stickerPath + File.separator + "metadata.json";

        try {
            // Any exception from reading or parsing is routed to onError, and nothing is emitted
            // after the emitter is disposed.
            Sticker sticker = parseMetadata(listItem.getCode(), metadataPath);
            sticker.setStickerPath(stickerPath);
            if (!e.isDisposed()) {
                e.onNext(sticker);
            }
        } catch (Exception ex) {
            if (!e.isDisposed()) {
                e.onError(ex);
            }
        }

        realm.close();
        // Runs after the Realm is closed; once onError has been sent, RxJava ignores this
        // completion.
        e.onComplete();
    }

    /**
     * Unlike the AsyncTask loader, failures propagate as exceptions to subscribe instead of being
     * mapped to null.
     */
    private static Sticker parseMetadata(String code, String path) throws IOException {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Sticker.class, new StickerDeserializer());
        builder.registerTypeAdapter(StickerItem.class, new StickerItemDeserializer());
        Gson metadataGson = builder.create();

        File metadataJson = new File(path);
        JsonParser parser = new JsonParser();
        Reader reader = null;
        Sticker sticker = null;
        try {
            reader = new InputStreamReader(new FileInputStream(metadataJson));
            JsonElement element = parser.parse(reader);
            L.d(element.toString());
            sticker = metadataGson.fromJson(element, Sticker.class);
            // The code the caller asked for wins over the name in the file, so the emitted sticker
            // always carries the requested code.
            if (!TextUtils.equals(sticker.getName(), code)) {
                L.w("Sticker code is different");
                sticker.setName(code);
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return sticker;
    }
}
