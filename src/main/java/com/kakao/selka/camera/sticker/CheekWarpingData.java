/*
 * Supplies, for each face reshape type, a list of landmark warps that FaceCheekRenderer turns into
 * shader uniforms each frame. Each entry names one landmark, a target offset from it and a fade
 * radius, all as fractions of the face width. Most lists pair a landmark with its mirror and give
 * the two opposite amountX signs, so the face is reshaped symmetrically. The table is filled once,
 * when the class loads, in the static initializer.
 */
package com.kakao.selka.camera.sticker;

import com.kakao.selka.camera.sticker.model.ReshapeType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CheekWarpingData {
    /**
     * The renderer looks up one list per reshape type and falls back to FACE_DEFAULT when a type
     * has no entry, so it never reads a null list. Each entry fills one of the nine shader slots,
     * so a list may hold at most nine entries.
     */
    public static final Map<ReshapeType, List<CheekWarpingData>> DATA_MAP = new HashMap<>();

    static {
        DATA_MAP.put(ReshapeType.FACE0, Arrays.asList(
                new CheekWarpingData(8, 0.04f, 0.03f, 0.73f),
                new CheekWarpingData(10, -0.04f, 0.03f, 0.73f)));
        DATA_MAP.put(ReshapeType.FACE1, Arrays.asList(
                new CheekWarpingData(9, 0.0f, 0.1f, 0.8f),
                new CheekWarpingData(4, -0.04f, 0.0f, 0.4f),
                new CheekWarpingData(14, 0.04f, 0.0f, 0.4f)));
        // FACE2 fills all nine warp slots the renderer supports; adding an entry here would
        // overrun its arrays.
        DATA_MAP.put(ReshapeType.FACE2, Arrays.asList(
                new CheekWarpingData(9, 0.0f, 0.15f, 0.7f),
                new CheekWarpingData(2, -0.02f, 0.02f, 0.3f),
                new CheekWarpingData(16, 0.02f, 0.02f, 0.3f),
                new CheekWarpingData(3, -0.07f, -0.05f, 0.5f),
                new CheekWarpingData(15, 0.07f, -0.05f, 0.5f),
                new CheekWarpingData(7, -0.015f, 0.0f, 0.3f),
                new CheekWarpingData(11, 0.015f, 0.0f, 0.3f),
                new CheekWarpingData(49, 0.02f, 0.0f, 0.2f),
                new CheekWarpingData(55, -0.02f, 0.0f, 0.2f)));
        DATA_MAP.put(ReshapeType.FACE3, Arrays.asList(
                new CheekWarpingData(9, 0.0f, 0.1f, 0.8f),
                new CheekWarpingData(4, -0.06f, 0.0f, 0.4f),
                new CheekWarpingData(14, 0.06f, 0.0f, 0.4f),
                new CheekWarpingData(49, 0.02f, 0.0f, 0.2f),
                new CheekWarpingData(55, -0.02f, 0.0f, 0.2f)));
        DATA_MAP.put(ReshapeType.FACE4, Arrays.asList(
                new CheekWarpingData(9, 0.0f, 0.02f, 0.8f),
                new CheekWarpingData(8, 0.06f, 0.0f, 0.73f),
                new CheekWarpingData(10, -0.06f, 0.0f, 0.73f)));
        DATA_MAP.put(ReshapeType.FACE5, Arrays.asList(
                new CheekWarpingData(9, 0.0f, 0.02f, 0.8f),
                new CheekWarpingData(8, 0.03f, 0.0f, 0.73f),
                new CheekWarpingData(10, -0.03f, 0.0f, 0.73f)));
        DATA_MAP.put(ReshapeType.FACE6, Arrays.asList(
                new CheekWarpingData(9, 0.0f, 0.02f, 0.8f),
                new CheekWarpingData(8, 0.03f, 0.0f, 0.73f),
                new CheekWarpingData(10, -0.03f, 0.0f, 0.73f),
                new CheekWarpingData(4, -0.02f, 0.0f, 0.4f),
                new CheekWarpingData(14, 0.02f, 0.0f, 0.4f)));
        DATA_MAP.put(ReshapeType.FACE7, Arrays.asList(
                new CheekWarpingData(9, 0.0f, 0.02f, 0.8f),
                new CheekWarpingData(4, -0.035f, -0.02f, 0.4f),
                new CheekWarpingData(14, 0.035f, -0.02f, 0.4f)));
        DATA_MAP.put(ReshapeType.FACE8, Arrays.asList(
                new CheekWarpingData(9, 0.0f, 0.08f, 0.7f)));
        // On a face 400 units wide with no roll, landmark 8's target here lies 20 units right of
        // and 4 units above it, since amountY is negated.
        DATA_MAP.put(ReshapeType.FACE_DEFAULT, Arrays.asList(
                new CheekWarpingData(8, 0.05f, 0.01f, 0.73f),
                new CheekWarpingData(10, -0.05f, 0.01f, 0.73f)));
    }

    // index : 1-based face landmark index.
    // amountX, amountY, range : relative to the face width.
    int index;
    /**
     * With a face width of 400, FACE0's landmark 8 entry (0.04) puts its target 16 units away in x
     * before the offset is rotated by the face roll.
     */
    float amountX;
    float amountY; // negated before it is applied
    /**
     * Fade radius around the target point. It is scaled by the face width and by faceMatrix's
     * scale: 0.73 on a face 400 wide at unit matrix scale gives 292 pixels. A range of zero would
     * disable the slot in the shader.
     */
    float range;

    public CheekWarpingData(int index, float amountX, float amountY, float range) {
        this.index = index;
        this.amountX = amountX;
        this.amountY = amountY;
        this.range = range;
    }
}
