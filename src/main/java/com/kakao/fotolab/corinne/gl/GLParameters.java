/*
 * Collects uniform values by name and later writes them all into a GL program. Each set overload
 * stores, under its key, a small applier that holds the captured values. When the applier runs, it
 * looks up the uniform's location on the given GLProgram and calls the matching GLES20 glUniform
 * function. Nothing touches GL until apply, so values can be set before any program exists, and a
 * later set with the same key replaces the earlier applier.
 */
package com.kakao.fotolab.corinne.gl;

import android.opengl.GLES20;

import com.kakao.fotolab.corinne.utils.L;

import java.util.HashMap;
import java.util.Set;

public class GLParameters {
    public static final String UNIFORM_MVP_MATRIX = "u_mvpMatrix";

    /**
     * Keyed by uniform name with at most one applier per name, so the last set for a name wins
     * whichever overload it used.
     */
    HashMap<String, GLUniformApplier> mUniformAppliers = new HashMap<>();

    /**
     * Because of this seed, apply always asks for u_mvpMatrix, and GLProgram.uniformLocation
     * throws IllegalArgumentException if the program has no such active uniform.
     */
    public GLParameters() {
        setIdentityMVP();
    }

    public void set(String key, GLUniformApplier applier) {
        mUniformAppliers.put(key, applier);
    }

    /**
     * The value is captured now but sent only when apply runs. The int overloads below differ only
     * in calling glUniform*i, which a sampler uniform needs for its texture unit index.
     */
    public void set(final String key, final float value) {
        mUniformAppliers.put(key, new GLUniformApplier() {
            @Override
            public void apply(GLProgram glProgram) {
                GLES20.glUniform1f(glProgram.uniformLocation(key), value);
            }
        });
    }

    public void set(final String key, final float value1, final float value2) {
        mUniformAppliers.put(key, new GLUniformApplier() {
            @Override
            public void apply(GLProgram glProgram) {
                GLES20.glUniform2f(glProgram.uniformLocation(key), value1, value2);
            }
        });
    }

    public void set(final String key, final float value1, final float value2, final float value3) {
        mUniformAppliers.put(key, new GLUniformApplier() {
            @Override
            public void apply(GLProgram glProgram) {
                GLES20.glUniform3f(glProgram.uniformLocation(key), value1, value2, value3);
            }
        });
    }

    public void set(final String key, final float value1, final float value2, final float value3, final float value4) {
        mUniformAppliers.put(key, new GLUniformApplier() {
            @Override
            public void apply(GLProgram glProgram) {
                GLES20.glUniform4f(glProgram.uniformLocation(key), value1, value2, value3, value4);
            }
        });
    }

    public void set(final String key, final int value) {
        mUniformAppliers.put(key, new GLUniformApplier() {
            @Override
            public void apply(GLProgram glProgram) {
                GLES20.glUniform1i(glProgram.uniformLocation(key), value);
            }
        });
    }

    public void set(final String key, final int value1, final int value2) {
        mUniformAppliers.put(key, new GLUniformApplier() {
            @Override
            public void apply(GLProgram glProgram) {
                GLES20.glUniform2i(glProgram.uniformLocation(key), value1, value2);
            }
        });
    }

    public void set(final String key, final int value1, final int value2, final int value3) {
        mUniformAppliers.put(key, new GLUniformApplier() {
            @Override
            public void apply(GLProgram glProgram) {
                GLES20.glUniform3i(glProgram.uniformLocation(key), value1, value2, value3);
            }
        });
    }

    public void set(final String key, final int value1, final int value2, final int value3, final int value4) {
        mUniformAppliers.put(key, new GLUniformApplier() {
            @Override
            public void apply(GLProgram glProgram) {
                GLES20.glUniform4i(glProgram.uniformLocation(key), value1, value2, value3, value4);
            }
        });
    }

    /**
     * The array length picks the type: 4 floats become a mat2, 9 a mat3 and 16 a mat4. Any other
     * length stores nothing and keeps an earlier entry for the key. The array is captured, not
     * copied, so changes made to it after this call are what apply sends. Transpose is false, so
     * the values must already be in column-major order.
     */
    public void set(final String key, final float[] matrix) {
        int count = matrix.length;
        if (count == 4) {
            mUniformAppliers.put(key, new GLUniformApplier() {
                @Override
                public void apply(GLProgram glProgram) {
                    GLES20.glUniformMatrix2fv(glProgram.uniformLocation(key), 1, false, matrix, 0);
                }
            });
        } else if (count == 9) {
            mUniformAppliers.put(key, new GLUniformApplier() {
                @Override
                public void apply(GLProgram glProgram) {
                    GLES20.glUniformMatrix3fv(glProgram.uniformLocation(key), 1, false, matrix, 0);
                }
            });
        } else if (count == 16) {
            mUniformAppliers.put(key, new GLUniformApplier() {
                @Override
                public void apply(GLProgram glProgram) {
                    GLES20.glUniformMatrix4fv(glProgram.uniformLocation(key), 1, false, matrix, 0);
                }
            });
        }
    }

    /**
     * Sends the whole array to a float uniform array with count values.length. For example, a
     * 3-element array fills elements 0 to 2 starting at the key's location.
     */
    public void setArray(final String key, final float[] values) {
        mUniformAppliers.put(key, new GLUniformApplier() {
            @Override
            public void apply(GLProgram glProgram) {
                GLES20.glUniform1fv(glProgram.uniformLocation(key), values.length, values, 0);
            }
        });
    }

    /**
     * The 16 values are in column-major order, as glUniformMatrix4fv expects; for the identity the
     * order makes no difference. Calling this after a custom MVP replaces that matrix.
     */
    public void setIdentityMVP() {
        set(UNIFORM_MVP_MATRIX, new float[]{1.0f, 0.0f, 0.0f, 0.0f,
                0.0f, 1.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 1.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 1.0f});
    }

    /**
     * A string cannot be a uniform value, so this overload only logs an error and stores nothing.
     */
    public void set(String key, String value) {
        L.e("invalid parameters key : " + key + ", value : " + value);
    }

    /**
     * glUniform* writes to the program currently in use, so glProgram must be installed with
     * glUseProgram before this call. HashMap iteration order is unspecified, but each write is
     * independent. A key the program lacks throws and leaves the remaining uniforms unwritten.
     */
    public void apply(GLProgram glProgram) {
        Set<String> keys = mUniformAppliers.keySet();
        for (String key : keys) {
            GLUniformApplier applier = mUniformAppliers.get(key);
            applier.apply(glProgram);
        }
    }

    /**
     * One deferred uniform write; each implementation keeps its values in captured final
     * variables.
     */
    private interface GLUniformApplier {
        void apply(GLProgram glProgram);
    }
}
