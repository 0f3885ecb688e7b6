/*
 * Turns loosely typed parameter maps into typed GLParameters for shader uniforms. A spec given at
 * construction supplies, for each key, a default value and a GLParameterType, and it fixes the set
 * of keys handled from then on. update overwrites stored defaults for those keys. convert builds a
 * fresh GLParameters per call, using a caller value where present and the stored default
 * otherwise, then casts it according to the key's type.
 */
package com.kakao.fotolab.corinne.gl;

import android.support.v4.util.Pair;

import java.util.HashMap;
import java.util.Map;

public class GLParameterConverter {

    /**
     * Both maps have exactly the spec's keys. Later calls never add keys, so entries for unknown
     * keys in input maps are ignored.
     */
    final Map<String, GLParameterType> mType;
    final Map<String, Object> mDefData;

    public GLParameterConverter(Map<String, Pair<Object, GLParameterType>> spec) {
        mType = new HashMap<String, GLParameterType>();
        mDefData = new HashMap<String, Object>();
        for (String key : spec.keySet()) {
            mType.put(key, spec.get(key).second);
            mDefData.put(key, spec.get(key).first);
        }
    }

    /**
     * Any key present in data replaces the stored default, even when its value is null, and the
     * change persists for later convert calls.
     */
    public void update(Map<String, Object> data) {
        for (String key : mDefData.keySet()) {
            if (data.containsKey(key)) {
                mDefData.put(key, data.get(key));
            }
        }
    }

    public GLParameters convert(Map<String, Object> data) {
        GLParameters params = new GLParameters();

        for (String key : mDefData.keySet()) {
            GLParameterType type = mType.get(key);

            Object value = mDefData.get(key);
            Object dataValue = data.get(key);
            // A value that is null, or whose toString() is empty, falls back to the stored
            // default. For example, with a spec of (0.5f, F1) for key "a", data {"a": ""} yields
            // 0.5, while data {"a": 1} yields 1.0.
            if(!(dataValue == null || dataValue.toString().isEmpty())) {
                value = (data.get(key));
            }

            convertValue(params, key, value, type);
        }

        return params;
    }

    /**
     * The object must match the type. F1 accepts any Number, I1 needs an Integer, and vector and
     * matrix types need float[] or int[] arrays with at least as many elements as the type reads.
     * Otherwise a ClassCastException or ArrayIndexOutOfBoundsException is thrown.
     */
    private void convertValue(GLParameters params, String key, Object obj, GLParameterType type) {
        switch (type) {
            case F1 : {
                float value = ((Number) obj).floatValue();
                params.set(key, value);
            } break;
            case F2 : {
                float[] value = (float[]) obj;
                params.set(key, value[0], value[1]);
            } break;
            case F3 : {
                float[] value = (float[]) obj;
                params.set(key, value[0], value[1], value[2]);
            } break;
            case F4 : {
                float[] value = (float[]) obj;
                params.set(key, value[0], value[1], value[2], value[3]);
            } break;
            case I1 : {
                int value = (Integer) obj;
                params.set(key, value);
            } break;
            case I2 : {
                int[] value = (int[]) obj;
                params.set(key, value[0], value[1]);
            } break;
            case I3 : {
                int[] value = (int[]) obj;
                params.set(key, value[0], value[1], value[2]);
            } break;
            case I4 : {
                int[] value = (int[]) obj;
                params.set(key, value[0], value[1], value[2], value[3]);
            } break;
            // Matrices pass the whole array through, so its length is not checked here.
            case MAT2 :
            case MAT3 :
            case MAT4 :
                float[] value = (float[]) obj;
                params.set(key, value);
                break;
        }
    }

}
