/*
 * Lists the two sticker kinds, FACE and BG, as enum constants.
 */
package com.kakao.selka.camera.sticker.model;

public enum StickerType {
    FACE,
    BG
}
