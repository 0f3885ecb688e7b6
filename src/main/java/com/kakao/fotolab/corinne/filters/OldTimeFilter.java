/*
 * Renders the "oldTime" shader with inputs that change on every draw. Each draw advances a
 * wrapping frame counter and sends two fresh random 2D coordinates plus a fixed scratch factor. It
 * also binds a lookup texture, built once from a bundled image, on the texture unit indexed by the
 * input count. The lookup texture is created lazily inside the first draw. release deletes it
 * after the base class has released its own resources.
 */
package com.kakao.fotolab.corinne.filters;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.kakao.fotolab.corinne.FilterAssetManager;
import com.kakao.fotolab.corinne.core.Filter;
import com.kakao.fotolab.corinne.gl.GLContext;
import com.kakao.fotolab.corinne.gl.GLProgram;
import com.kakao.fotolab.corinne.gl.GLTexture;
import com.kakao.fotolab.corinne.gl.GLTextureRenderer;

import java.util.Map;
import java.util.Random;

public class OldTimeFilter extends Filter {

    public static final String MODULE = "oldTime";

    public static final String RES_OLDTIME_RANDOM = "res_oldtime_random256";

    private static final float SCRATCH_FACTOR = 60.0f;
    private static final int MAX_FRAME_COUNT = 100;

    private static final String UNIFORM_RANDOM_COORD1 = "randomCoord1";
    private static final String UNIFORM_RANDOM_COORD2 = "randomCoord2";
    private static final String UNIFORM_SCRATCH_FACTOR = "scratchFactor";
    private static final String UNIFORM_FRAME_COUNTER = "frameCounter";
    private static final String UNIFORM_TEX_LOOKUP = "lookup";

    private Random mRandom;

    private GLTexture mTexture;

    private int mFrameCounter;

    public OldTimeFilter(GLContext glContext) {
        super(glContext, MODULE);

        mRandom = new Random();
        // The counter starts at a random value in 0..100 inclusive, so separate instances do not
        // all begin on the same counter value.
        mFrameCounter = mRandom.nextInt(MAX_FRAME_COUNT + 1);
    }

    @Override
    public String[] getShader() {
        return FilterAssetManager.getInstance().getShader(MODULE);
    }

    @Override
    protected GLTextureRenderer createRenderer(final GLProgram program) {
        final int locRandomCoord1 = program.uniformLocation(UNIFORM_RANDOM_COORD1);
        final int locRandomCoord2 = program.uniformLocation(UNIFORM_RANDOM_COORD2);
        final int locFrameCounter = program.uniformLocation(UNIFORM_FRAME_COUNTER);
        final int locScratchFactor = program.uniformLocation(UNIFORM_SCRATCH_FACTOR);
        final int locLookup = program.uniformLocation(UNIFORM_TEX_LOOKUP);

        return new GLTextureRenderer(program) {
            @Override
            protected void onBeforeDraw(Map<String, GLTexture> inputs) {
                // The counter steps by 4 and drops to 0 once it passes 100. Starting from 97 the
                // next value is 101, which resets to 0, and after that the cycle is 0, 4, …, 100,
                // 0. The uniform therefore always stays within 0..100.
                mFrameCounter += 4;
                if (mFrameCounter > MAX_FRAME_COUNT) {
                    mFrameCounter = 0;
                }

                // New random values in [0,1) are drawn for both coordinates on each draw, so these
                // uniforms differ from frame to frame.
                GLES20.glUniform2f(locRandomCoord1, mRandom.nextFloat(), mRandom.nextFloat());
                GLES20.glUniform2f(locRandomCoord2, mRandom.nextFloat(), mRandom.nextFloat());
                GLES20.glUniform1f(locFrameCounter, mFrameCounter);
                GLES20.glUniform1f(locScratchFactor, SCRATCH_FACTOR);

                // The lookup texture goes on the texture unit indexed by the number of inputs;
                // with two inputs it uses TEXTURE_IDS[2].
                int index = inputs.size();
                GLES20.glActiveTexture(TEXTURE_IDS[index]);
                if (mTexture == null) {
                    // The image is loaded only while mTexture is null, and the bitmap is recycled
                    // right after the upload because only the GL texture is kept.
                    Bitmap bitmapImage = FilterAssetManager.getInstance().getImage(RES_OLDTIME_RANDOM);
                    mTexture = GLTexture.create(bitmapImage);
                    bitmapImage.recycle();
                }
                GLES20.glBindTexture(mTexture.getTarget(), mTexture.getName());
                // The sampler uniform takes the plain unit index, not the GL constant taken from
                // TEXTURE_IDS.
                GLES20.glUniform1i(locLookup, index);
            }
        };
    }

    @Override
    public void release() {
        super.release();

        // The texture is null if no draw ever ran, since it is only created inside onBeforeDraw.
        if (mTexture != null) {
            mTexture.delete();
        }
    }

}
