/*
 * Maps flash mode strings to the toggle states of the parent button. Only "off" and "torch" are
 * known, and "torch" is shown as the flash-on state. updateFlashModes narrows the button's states
 * to the known modes in a supported list. getFlashMode and setFlashMode translate between a string
 * and a state through the shared static map.
 */
package com.kakao.selka.camera.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.kakao.selka.R;
import com.kakao.selka.common.widget.MultiStateToggleButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlashButton extends MultiStateToggleButton {
    private static final Map<String, Integer> sFlashStatesMap = new HashMap<>();

    static {
        sFlashStatesMap.put("off", R.attr.state_flash_off);
        sFlashStatesMap.put("torch", R.attr.state_flash_on);
    }

    public FlashButton(Context context) {
        super(context);
    }

    public FlashButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getFlashMode() {
        final int state = getState();
        for (final String fm : sFlashStatesMap.keySet()) {
            // The boxed map value is unboxed to compare it with the int state. The two values are
            // distinct, so the HashMap's iteration order does not change the result.
            if (sFlashStatesMap.get(fm) == state) {
                return fm;
            }
        }

        return null;
    }

    public void setFlashMode(String flash) {
        setState(sFlashStatesMap.get(flash));
    }

    public void updateFlashModes(List<String> flashModes) {
        // A null list leaves the current states unchanged. Unknown modes are dropped, so ["off",
        // "auto", "torch"] gives the off and on states in that order.
        if (flashModes != null) {
            List<Integer> flashStates = new ArrayList<>();
            for (final String flashMode : flashModes) {
                Integer flashState = sFlashStatesMap.get(flashMode);
                if (flashState != null) flashStates.add(flashState);
            }
            setStateList(flashStates);
        }
    }
}
