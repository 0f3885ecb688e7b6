/*
 * Holds one set of three lens parameters for each eye reshape type, registered once in the static
 * initializer and looked up by ReshapeType through DATA_MAP.
 */
package com.kakao.selka.camera.sticker;

import com.kakao.selka.camera.sticker.model.ReshapeType;

import java.util.HashMap;
import java.util.Map;

public class EyeWarpingData {
    /**
     * Only the six EYE keys are put here, so get returns null for any other ReshapeType; the map
     * is a public mutable HashMap.
     */
    public static final Map<ReshapeType, EyeWarpingData> DATA_MAP = new HashMap<>();

    static {
        DATA_MAP.put(ReshapeType.EYE0, new EyeWarpingData(0.12f, 1.3f, 0.5f));
        DATA_MAP.put(ReshapeType.EYE1, new EyeWarpingData(0.1f, 0.7f, 0.5f));
        DATA_MAP.put(ReshapeType.EYE2, new EyeWarpingData(0.15f, 1.1f, 0.5f));
        DATA_MAP.put(ReshapeType.EYE3, new EyeWarpingData(0.15f, 1.7f, 0.8f));
        DATA_MAP.put(ReshapeType.EYE4, new EyeWarpingData(0.2f, 1.7f, 1.2f));
        DATA_MAP.put(ReshapeType.EYE_DEFAULT, new EyeWarpingData(0.12f, 1.2f, 1.0f));
    }

    float lensSize;
    float lensScale;
    float eyeRatio;

    public EyeWarpingData(float lensSize, float lensScale, float eyeRatio) {
        this.lensSize = lensSize;
        this.lensScale = lensScale;
        this.eyeRatio = eyeRatio;
    }
}
