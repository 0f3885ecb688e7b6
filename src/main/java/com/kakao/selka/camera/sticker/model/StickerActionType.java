/*
 * Action kinds a sticker item can carry; NONE means no action.
 */
package com.kakao.selka.camera.sticker.model;

public enum StickerActionType {
    NONE,
    M_OPEN,
    M_CLOSE,
    E_L_OPEN_FOLLOW,
    E_L_CLOSE_FOLLOW,
    E_R_OPEN_FOLLOW,
    E_R_CLOSE_FOLLOW
}
