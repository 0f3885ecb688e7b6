/*
 * Plain data for one part of a sticker: an image file, a BG or FACE type, the base point it is
 * placed from, integer x and y, and an action. StickerItemDeserializer fills it through the
 * six-argument constructor; Sticker reads its type and action to answer hasFaceItem and
 * hasActionItem.
 */
package com.kakao.selka.camera.sticker.model;

public class StickerItem {
    private String file = "";
    /**
     * The defaults form a matching pair, BG with the background point B_CENTER, which passes the
     * prefix check in StickerItemDeserializer.
     */
    private StickerType stickerType = StickerType.BG;
    private StickerBasePoint basePoint = StickerBasePoint.B_CENTER;
    private int x = 0;
    private int y = 0;
    private StickerActionType actionType = StickerActionType.NONE;

    public StickerItem() {
    }

    /**
     * Unlike setActionType, the constructor stores a null action as given.
     */
    public StickerItem(String file, StickerType stickerType, StickerBasePoint basePoint, int x, int y, StickerActionType actionType) {
        this.file = file;
        this.stickerType = stickerType;
        this.basePoint = basePoint;
        this.x = x;
        this.y = y;
        this.actionType = actionType;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public StickerType getStickerType() {
        return stickerType;
    }

    public void setStickerType(StickerType stickerType) {
        this.stickerType = stickerType;
    }

    public StickerBasePoint getBasePoint() {
        return basePoint;
    }

    public void setBasePoint(StickerBasePoint basePoint) {
        this.basePoint = basePoint;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public StickerActionType getActionType() {
        return actionType;
    }

    public void setActionType(StickerActionType actionType) {
        // Null becomes NONE, so hasActionItem in Sticker, which compares against NONE, treats it
        // as no action.
        if (actionType == null) actionType = StickerActionType.NONE;
        this.actionType = actionType;
    }

    @Override
    public String toString() {
        return "StickerItem{" +
                "file='" + file + '\'' +
                ", stickerType=" + stickerType +
                ", basePoint=" + basePoint +
                ", x=" + x +
                ", y=" + y +
                ", actionType=" + actionType +
                '}';
    }
}
