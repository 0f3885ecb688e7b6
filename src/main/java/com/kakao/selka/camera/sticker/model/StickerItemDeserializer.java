/*
 * Gson deserializer that reads one sticker item object field by field, keeping a default and
 * logging a warning whenever a field is missing or cannot be parsed, rather than failing. After
 * reading the type and base point it reconciles the two so their groups match, then reads x, y and
 * the action and builds the StickerItem with the constructor.
 */
package com.kakao.selka.camera.sticker.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.kakao.selka.util.L;

import java.lang.reflect.Type;

public class StickerItemDeserializer implements JsonDeserializer<StickerItem> {

    @Override
    public StickerItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject objectItem = json.getAsJsonObject();

        String file = "";
        StickerType stickerType = StickerType.BG;
        StickerBasePoint basePoint = StickerBasePoint.B_CENTER;
        int x = 0;
        int y = 0;
        StickerActionType actionType = StickerActionType.NONE;

        if (objectItem.has("file")) {
            try {
                file = objectItem.get("file").getAsString();
            } catch (Exception ex) {
                L.w(ex.getMessage());
            }
        }

        // Records whether stickerType failed to parse, which later decides whether the type or the
        // base point is corrected.
        boolean stickerTypeError = false;
        if (objectItem.has("stickerType")) {
            try {
                stickerType = StickerType.valueOf(objectItem.get("stickerType").getAsString().toUpperCase());
            } catch (Exception ex) {
                L.w(ex.getMessage());
                stickerTypeError = true;
            }
        }

        if (objectItem.has("basePoint")) {
            try {
                basePoint = StickerBasePoint.valueOf(objectItem.get("basePoint").getAsString().toUpperCase());
            } catch (Exception ex) {
                // A bad base point on a face item becomes F_CENTER; on a background item it stays
                // B_CENTER.
                if (stickerType == StickerType.FACE) basePoint = StickerBasePoint.F_CENTER;
                L.w(ex.getMessage());
            }
        }

        // Background stickers need a B_* base point, face stickers an F_* one
        boolean validType = stickerType == StickerType.BG && basePoint.name().startsWith("B")
                || stickerType == StickerType.FACE && basePoint.name().startsWith("F");

        if (!validType) {
            L.w("Invalid sticker type and base point: %s, %s", stickerType.toString(), basePoint.toString());
            // bgFlag gives the group of the base point; when the type failed to parse, the type is
            // made to follow the point, e.g. a bad type with F_NOSE becomes FACE.
            boolean bgFlag = basePoint.name().startsWith("B");
            if (stickerTypeError) {
                stickerType = bgFlag ? StickerType.BG : StickerType.FACE;
            } else {
                // Otherwise the point is replaced with the center of the other group: for type
                // FACE with point B_TOP, bgFlag is true and the point becomes F_CENTER.
                basePoint = bgFlag ? StickerBasePoint.F_CENTER : StickerBasePoint.B_CENTER;
            }
        }

        // A value that does not read as an int is logged and x or y stays 0.
        if (objectItem.has("x")) {
            try {
                x = objectItem.get("x").getAsInt();
            } catch (Exception ex) {
                L.w(ex.getMessage());
            }
        }
        if (objectItem.has("y")) {
            try {
                y = objectItem.get("y").getAsInt();
            } catch (Exception ex) {
                L.w(ex.getMessage());
            }
        }
        if (objectItem.has("actionType")) {
            try {
                // Action names are upper-cased like the others, so "m_open" reads as M_OPEN; an
                // unknown name keeps NONE.
                actionType = StickerActionType.valueOf(objectItem.get("actionType").getAsString().toUpperCase());
            } catch (Exception ex) {
                L.w(ex.getMessage());
            }
        }

        StickerItem item = new StickerItem(file, stickerType, basePoint, x, y, actionType);
        return item;
    }
}
