/*
 * Loads a downloaded sticker's metadata.json on a background thread and reports the result to a
 * RequestListener on the main thread. doInBackground parses the file with the custom Sticker and
 * StickerItem deserializers, then attaches the local folder path. Every failure, including bad
 * JSON, I/O errors and an empty result, becomes null, which onPostExecute turns into
 * onFailed(null).
 */
package com.kakao.selka.camera.sticker;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.kakao.selka.api.RequestListener;
import com.kakao.selka.camera.sticker.model.Sticker;
import com.kakao.selka.camera.sticker.model.StickerDeserializer;
import com.kakao.selka.camera.sticker.model.StickerItem;
import com.kakao.selka.camera.sticker.model.StickerItemDeserializer;
import com.kakao.selka.camera.sticker.model.StickerListItem;
import com.kakao.selka.util.L;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class StickerLoadTask extends AsyncTask<Void, Void, Sticker> {

    private final RequestListener<Sticker> mCallback;
    private final String mStickerPath;
    private final String mStickerCode;

    /**
     * Copies only the path and code from the list item, so the task keeps no reference to it after
     * construction.
     */
    public StickerLoadTask(StickerListItem sticker, RequestListener<Sticker> callback) {
        mCallback = callback;
        mStickerPath = sticker.getLocalPath();
        mStickerCode = sticker.getCode();
    }

    @Override
    protected Sticker doInBackground(Void... params) {
        String jsonPath = mStickerPath + File.separator + "metadata.json";

        Sticker sticker = parseMetadata(jsonPath);
        if (sticker == null) {
            return null;
        }

        // Checked after the blocking parse; a cancelled task returns null, and AsyncTask then
        // calls onCancelled instead of onPostExecute, so the callback is not invoked.
        if (isCancelled()) {
            return null;
        }

        sticker.setStickerPath(mStickerPath);

        return sticker;
    }

    @Override
    protected void onCancelled() {
        L.d("StickerLoadTask:onCancelled");
    }

    @Override
    protected void onPostExecute(Sticker sticker) {
        if (mCallback != null) {
            if (sticker == null) {
                mCallback.onFailed(null);
            } else {
                mCallback.onSuccess(sticker);
            }
        }
    }

    /**
     * The file is read and the reader closed in finally; a close failure is ignored because the
     * sticker has already been parsed or failure already decided.
     */
    private Sticker parseMetadata(String path) {
        GsonBuilder b = new GsonBuilder();
        b.registerTypeAdapter(Sticker.class, new StickerDeserializer());
        b.registerTypeAdapter(StickerItem.class, new StickerItemDeserializer());
        Gson gson = b.create();

        File metadataJson = new File(path);
        JsonParser parser = new JsonParser();
        Reader reader = null;
        Sticker sticker = null;
        try {
            reader = new InputStreamReader(new FileInputStream(metadataJson));
            JsonElement element = parser.parse(reader);
            L.d(element.toString());
            sticker = gson.fromJson(element, Sticker.class);
            if (sticker == null) {
                return null;
            }
            // The list item's code replaces a mismatching name, so callers see the code they
            // loaded.
            if (!TextUtils.equals(sticker.getName(), mStickerCode)) {
                L.w("Sticker code is different");
                sticker.setName(mStickerCode);
            }
        } catch (JsonSyntaxException jse) {
            L.e("%s sticker JSON ERROR!", jse, metadataJson.getAbsolutePath());
            return null;
        } catch (IOException ie) {
            L.e(ie);
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
            }
        }

        return sticker;
    }
}
