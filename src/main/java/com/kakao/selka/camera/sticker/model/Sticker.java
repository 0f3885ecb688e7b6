/*
 * Holds one sticker: its category and name, two reference widths, a list of reshape presets and
 * the items to draw. StickerDeserializer builds it with the four-argument constructor, then calls
 * setReshapeType and setItems. setReshapeType also derives the cached cheek and eye presets behind
 * hasCheekReshape and hasEyeReshape, so the list and those fields match only when changes go
 * through it. Identity is category plus name.
 */
package com.kakao.selka.camera.sticker.model;

import java.util.ArrayList;
import java.util.List;

public class Sticker {
    /**
     * Fallback reference widths, used by the field initializers here and by StickerDeserializer
     * when the JSON omits them.
     */
    public static int DEFAULT_REF_FACE_WIDTH = 240;
    public static int DEFAULT_REF_BACKGROUND_WIDTH = 360;
    /**
     * Shared placeholder with category and name "none" and both widths 0; equals matches any
     * Sticker with those two strings.
     */
    public static Sticker NONE = new Sticker("none", "none", 0, 0);

    private String category = "";
    private String name = "";
    private int refFaceWidth = DEFAULT_REF_FACE_WIDTH;
    private int refBackgroundWidth = DEFAULT_REF_BACKGROUND_WIDTH;
    private List<ReshapeType> reshapeType = new ArrayList<>();

    /**
     * Set by setReshapeType from the last FACE* and the last EYE* entry; null when no such entry
     * was seen.
     */
    private ReshapeType cheekReshapeType;
    private ReshapeType eyeReshapeType;

    private List<StickerItem> items = new ArrayList<>();
    private String stickerPath = "";

    public Sticker() {
    }

    public Sticker(String category, String name, int refFaceWidth, int refBackgroundWidth) {
        this.category = category;
        this.name = name;
        this.refFaceWidth = refFaceWidth;
        this.refBackgroundWidth = refBackgroundWidth;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRefFaceWidth() {
        return refFaceWidth;
    }

    public void setRefFaceWidth(int refFaceWidth) {
        this.refFaceWidth = refFaceWidth;
    }

    public int getRefBackgroundWidth() {
        return refBackgroundWidth;
    }

    public void setRefBackgroundWidth(int refBackgroundWidth) {
        this.refBackgroundWidth = refBackgroundWidth;
    }

    public List<ReshapeType> getReshapeType() {
        return reshapeType;
    }

    public void setReshapeType(List<ReshapeType> reshapeType) {
        this.reshapeType = reshapeType;
        // The list is stored as given, null included; on null or empty input the two derived
        // fields keep their old values and are not cleared.
        if (reshapeType != null && reshapeType.size() > 0) {
            // Later entries win: for [FACE1, FACE3, EYE2] the cheek preset ends as FACE3 and the
            // eye preset as EYE2.
            for (ReshapeType r : reshapeType) {
                String rStr = r.toString();
                if (rStr.startsWith("FACE")) {
                    cheekReshapeType = r;
                } else if (rStr.startsWith("EYE")) {
                    eyeReshapeType = r;
                }
            }
        }
    }

    public boolean hasCheekReshape() {
        return cheekReshapeType != null;
    }

    public ReshapeType getCheekReshapeType() {
        return cheekReshapeType;
    }

    public boolean hasEyeReshape() {
        return eyeReshapeType != null;
    }

    public ReshapeType getEyeReshapeType() {
        return eyeReshapeType;
    }

    public List<StickerItem> getItems() {
        return items;
    }

    public void setItems(List<StickerItem> items) {
        this.items = items;
    }

    public String getStickerPath() {
        return stickerPath;
    }

    public void setStickerPath(String stickerPath) {
        this.stickerPath = stickerPath;
    }

    /**
     * True when any non-null item has StickerType.FACE; false for a null or empty list.
     */
    public boolean hasFaceItem() {
        if (items == null || items.size() == 0) {
            return false;
        }

        for (StickerItem item : items) {
            if (item != null && item.getStickerType() == StickerType.FACE) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when any non-null item has an action other than NONE; null items are skipped.
     */
    public boolean hasActionItem() {
        if (items == null || items.size() == 0) {
            return false;
        }

        for (StickerItem item : items) {
            if (item != null && item.getActionType() != StickerActionType.NONE) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only category and name take part, so stickers that differ in widths, items or path compare
     * equal; this sticker's category and name must be non-null.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        final Sticker that = (Sticker) obj;

        if (!this.category.equals(that.category)) {
            return false;
        }

        return this.name.equals(that.name);

    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals with the usual 31 multiplier, so equal stickers hash
        // alike.
        int result = category.hashCode();
        result = 31 * result + name.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Sticker{" +
                "category='" + category + '\'' +
                ", name='" + name + '\'' +
                ", refFaceWidth=" + refFaceWidth +
                ", refBackgroundWidth=" + refBackgroundWidth +
                ", reshapeType=" + reshapeType +
                ", items=" + items +
                ", stickerPath='" + stickerPath + '\'' +
                '}';
    }
}
