/*
 * Gson deserializer that turns one sticker JSON object into a Sticker. Missing scalar fields fall
 * back to empty strings and the Sticker default widths, reshape names are mapped onto ReshapeType
 * with group defaults for unknown ones, and each entry of items is handed back to Gson as a
 * StickerItem. The result is built with the constructor, then setReshapeType and setItems.
 */
package com.kakao.selka.camera.sticker.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.kakao.selka.util.L;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class StickerDeserializer implements JsonDeserializer<Sticker> {

    @Override
    public Sticker deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A root that is not an object makes getAsJsonObject throw, so the whole sticker fails
        // instead of falling back to defaults.
        JsonObject objectRoot = json.getAsJsonObject();

        String category = "";
        String name = "";
        int refFaceWidth = Sticker.DEFAULT_REF_FACE_WIDTH;
        int refBackgroundWidth = Sticker.DEFAULT_REF_BACKGROUND_WIDTH;
        if (objectRoot.has("category")) category = objectRoot.get("category").getAsString();
        if (objectRoot.has("name")) name = objectRoot.get("name").getAsString();
        if (objectRoot.has("refFaceWidth"))
            refFaceWidth = objectRoot.get("refFaceWidth").getAsInt();
        if (objectRoot.has("refBackgroundWidth"))
            refBackgroundWidth = objectRoot.get("refBackgroundWidth").getAsInt();

        List<ReshapeType> reshapeTypes = new ArrayList<>();
        if (objectRoot.has("reshapeType")) {
            JsonArray arrayReshapeType = objectRoot.get("reshapeType").getAsJsonArray();
            for (JsonElement eReshapeType : arrayReshapeType) {
                // Names are upper-cased first, so "eye2" and "EYE2" both map to EYE2; an unknown
                // "eye9" becomes EYE_DEFAULT, and an unknown "lips" is logged and dropped.
                String rType = eReshapeType.getAsString().toUpperCase();
                try {
                    reshapeTypes.add(ReshapeType.valueOf(rType));
                } catch (IllegalArgumentException ex) {
                    // Unknown variants fall back to the default of their group
                    if (rType.startsWith("EYE")) {
                        reshapeTypes.add(ReshapeType.EYE_DEFAULT);
                    } else if (rType.startsWith("FACE")) {
                        reshapeTypes.add(ReshapeType.FACE_DEFAULT);
                    } else {
                        L.w(ex.getMessage());
                    }
                }
            }
        }

        List<StickerItem> items = new ArrayList<>();
        if (objectRoot.has("items")) {
            JsonArray arrayItem = objectRoot.get("items").getAsJsonArray();
            for (JsonElement eItem : arrayItem) {
                try {
                    // Goes through the context, so the StickerItem deserializer registered with
                    // the same Gson does the parsing.
                    StickerItem stickerItem = context.deserialize(eItem, StickerItem.class);
                    items.add(stickerItem);
                } catch (IllegalArgumentException ex) {
                    L.w(ex.getMessage());
                }
            }
        }

        Sticker sticker = new Sticker(category, name, refFaceWidth, refBackgroundWidth);
        // Must run on the built sticker so its cheek and eye presets are derived from this list.
        sticker.setReshapeType(reshapeTypes);
        sticker.setItems(items);

        return sticker;
    }
}
