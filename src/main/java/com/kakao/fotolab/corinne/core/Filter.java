/*
 * Base for GPU filters: the constructor takes a shader program from the context's program manager
 * and wraps it in a renderer built by the subclass, and execute renders the named inputs into a
 * pooled texture sized after "texOrigin", which every input map must contain. The parse helpers
 * and updateOrCreateTexture let subclasses convert loosely typed parameters and refresh their own
 * textures.
 */
package com.kakao.fotolab.corinne.core;

import android.graphics.Bitmap;

import com.kakao.fotolab.corinne.FilterAssetManager;
import com.kakao.fotolab.corinne.gl.GLContext;
import com.kakao.fotolab.corinne.gl.GLProgram;
import com.kakao.fotolab.corinne.gl.GLTexture;
import com.kakao.fotolab.corinne.gl.GLTextureRenderer;

import java.nio.IntBuffer;
import java.util.Map;

public abstract class Filter implements Adjustment<GLTexture> {
	public static final String MODULE = "default";
	
	protected final GLTextureRenderer mRenderer;
	
	private final GLContext mContext;
	private final GLProgram mProgram;
	private String mName;

	/**
	 * getShader and createRenderer run here, before subclass field initializers, so they must not
	 * rely on subclass fields; getShader must supply at least two sources.
	 */
	public Filter(GLContext context, String name) {
		mName = name;
		mContext = context;
		String[] shader = getShader();
		mProgram = mContext.getGLProgramManager().getProgram(shader[0], shader[1]);
		mRenderer = createRenderer(mProgram);
	}

	public String getName() {
		return mName;
	}

	@Override
	public GLTexture execute(Map<String, GLTexture> inputDatas) {
		final GLTexture origin = inputDatas.get("texOrigin");
		final int w = origin.getWidth();
		final int h = origin.getHeight();

		// A 1080x720 origin yields a 1080x720 pooled target, which the caller must return to the
		// pool.
		GLTexture ret = mContext.getGLTexturePool().get(w, h);

		mRenderer.setTexture(ret);
		mRenderer.render(inputDatas);

		return ret;
	}

	@Override
	public void updateParameter(String name, Object value) {

	}

	@Override
	public void release() {
		mContext.getGLProgramManager().evict(mProgram);
		mRenderer.release();
	}

	/**
	 * Doubles narrow through Number; any other non-String must be a Float, so an Integer 3 throws
	 * while the string "3" gives 3.0.
	 */
	protected float parseFloat(Object value) {
		float ret = 0f;

		if (value instanceof String) {
			ret = Float.parseFloat((String)value);
		} else if (value instanceof Double) {
			ret = ((Number)value).floatValue();
		} else {
			ret = ((Float)value).floatValue();
		}

		return ret;
	}

	/**
	 * intValue truncates, e.g. 2.9 gives 2; a value that is neither String nor Number reaches the
	 * Integer cast and throws.
	 */
	protected int parseInt(Object value) {
		int ret = 0;

		if (value instanceof String) {
			ret = Integer.parseInt((String)value);
		} else if (value instanceof Number) {
			ret = ((Number)value).intValue();
		} else {
			ret = ((Integer)value).intValue();
		}

		return ret;
	}

	/**
	 * A String is taken as an asset name; any type other than String or Bitmap yields null.
	 */
	protected Bitmap parseBitmap(Object value) {
		Bitmap ret = null;

		if (value instanceof String) {
			ret = FilterAssetManager.getInstance().getAssetImage((String)value);
		} else if (value instanceof Bitmap) {
			ret = (Bitmap)value;
		}

		return ret;
	}

	/**
	 * Same-size textures are updated in place, others deleted and recreated, so callers must keep
	 * the returned texture.
	 */
	protected GLTexture updateOrCreateTexture(GLTexture oldTexture, Bitmap bitmap) {
		if (oldTexture != null) {
			final int w = oldTexture.getWidth();
			final int h = oldTexture.getHeight();

			if (w == bitmap.getWidth() && h == bitmap.getHeight()) {
				oldTexture.update(bitmap);
			} else {
				oldTexture.delete();
				oldTexture = GLTexture.create(bitmap);
			}
		} else {
			oldTexture = GLTexture.create(bitmap);
		}
		// Recycled on every path, so the caller must not touch the bitmap afterwards.
		bitmap.recycle();

		return oldTexture;
	}

	protected GLTexture updateOrCreateTexture(GLTexture oldTexture, int width, int height, int[] rgba) {
		if (oldTexture != null) {
			final int w = width;
			final int h = height;

			if (w == oldTexture.getWidth() && h == oldTexture.getHeight()) {
				oldTexture.update(rgba);
			} else {
				oldTexture.delete();
				oldTexture = GLTexture.create(width, height, IntBuffer.wrap(rgba));
			}
		} else {
			oldTexture = GLTexture.create(width, height, IntBuffer.wrap(rgba));
		}

		return oldTexture;
	}

	protected abstract String[] getShader();

	protected abstract GLTextureRenderer createRenderer(GLProgram program);
}
