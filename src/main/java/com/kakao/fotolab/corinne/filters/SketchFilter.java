/*
 * Renders the "sketch" shader. On each draw it sends the size of the "texOrigin" input as integer
 * width and height uniforms. It also binds a curve lookup texture on the texture unit indexed by
 * the input count. The lookup texture is loaded from a bundled image on the first draw and kept
 * for later draws. release deletes it after the base class releases its own resources.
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

public class SketchFilter extends Filter {

    public static final String MODULE = "sketch";

    public static final String RES_SKETCH_CURVE = "res_sketch_curve_lookup";

    public static final String UNIFORM_TEX_LOOKUP = "lookup";

    private GLTexture mLookupTexture;

    public SketchFilter(GLContext glContext) {
        super(glContext, MODULE);
    }

    @Override
    public String[] getShader() {
        return FilterAssetManager.getInstance().getShader(MODULE);
    }

    @Override
    protected GLTextureRenderer createRenderer(GLProgram program) {
        // The uniforms "width" and "height" are looked up by literal name, since no constants are
        // declared for them.
        final int locWidth = program.uniformLocation("width");
        final int locHeight = program.uniformLocation("height");
        final int locLookup = program.uniformLocation(UNIFORM_TEX_LOOKUP);

        return new GLTextureRenderer(program) {
            @Override
            protected void onBeforeDraw(Map<String, GLTexture> inputs) {
                // An input named "texOrigin" is required; without it source is null and the
                // getWidth call throws.
                GLTexture source = inputs.get("texOrigin");
                GLES20.glUniform1i(locWidth, source.getWidth());
                GLES20.glUniform1i(locHeight, source.getHeight());

                // The lookup goes on the texture unit after counting the inputs; with one input it
                // uses TEXTURE_IDS[1].
                int index = inputs.size();
                GLES20.glActiveTexture(TEXTURE_IDS[index]);
                // The image is loaded only while the texture is null. The bitmap is recycled once
                // uploaded, because only the GL texture is needed afterward.
                if (mLookupTexture == null) {
                    Bitmap bitmapImage = FilterAssetManager.getInstance().getImage(RES_SKETCH_CURVE);
                    mLookupTexture = GLTexture.create(bitmapImage);
                    bitmapImage.recycle();
                }
                GLES20.glBindTexture(mLookupTexture.getTarget(), mLookupTexture.getName());
                // The sampler gets the unit index, not the GL constant from TEXTURE_IDS.
                GLES20.glUniform1i(locLookup, index);
            }
        };
    }

    @Override
    public void release() {
        super.release();

        // The texture is null if no draw ran, since it is only created in onBeforeDraw.
        if (mLookupTexture != null) {
            mLookupTexture.delete();
        }
    }

}
