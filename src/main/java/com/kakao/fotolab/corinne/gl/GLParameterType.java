package com.kakao.fotolab.corinne.gl;

/**
 * Maps the short type names used for shader uniforms, such as f3 or mat4, to constants. of()
 * matches the name exactly and case-sensitively, and returns UNSUPPORTED for null or any
 * unrecognised name.
 */
public enum GLParameterType {

    F1("f1"),
    F2("f2"),
    F3("f3"),
    F4("f4"),
    I1("i1"),
    I2("i2"),
    I3("i3"),
    I4("i4"),
    MAT2("mat2"),
    MAT3("mat3"),
    MAT4("mat4"),
    UNSUPPORTED("")
    ;

    private String mType;

    GLParameterType(String type) {
        mType = type;
    }

    public static GLParameterType of(String type) {
        if (type != null) {
            for (GLParameterType t : GLParameterType.values()) {
                if (t.mType.equals(type)) {
                    return t;
                }
            }
        }
        return GLParameterType.UNSUPPORTED;
    }
}
