/*
 * Holder for sticker categories and sticker list items returned in a single response.
 */
package com.kakao.selka.api.response;

import com.kakao.selka.camera.sticker.model.StickerCategory;
import com.kakao.selka.camera.sticker.model.StickerListItem;

import java.util.List;

public class StickersResponse {

    public List<StickerCategory> categories;
    public List<StickerListItem> stickers;
}
