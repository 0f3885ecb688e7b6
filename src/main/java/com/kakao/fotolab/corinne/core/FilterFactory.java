/*
 * Turns filter names from a FilterInfo graph into concrete Filter objects bound to one GL context.
 * create(FilterInfoNode) builds the filter named by the node and, when the node's data is a map,
 * feeds each entry to updateParameter as an initial value; FilterChain calls it from run, on the
 * render thread. create(String) picks the class by exact, case-sensitive name and throws for any
 * name it does not know.
 */
package com.kakao.fotolab.corinne.core;

import com.kakao.fotolab.corinne.filters.AlphaBlendFilter;
import com.kakao.fotolab.corinne.filters.BasicFilter;
import com.kakao.fotolab.corinne.filters.BrightnessFilter;
import com.kakao.fotolab.corinne.filters.Cartoon2Filter;
import com.kakao.fotolab.corinne.filters.CartoonFilter;
import com.kakao.fotolab.corinne.filters.ContrastFilter;
import com.kakao.fotolab.corinne.filters.CurveFilter;
import com.kakao.fotolab.corinne.filters.GridFilter;
import com.kakao.fotolab.corinne.filters.LightenBlendFilter;
import com.kakao.fotolab.corinne.filters.LokoFilter;
import com.kakao.fotolab.corinne.filters.LookupFilter;
import com.kakao.fotolab.corinne.filters.OESFilter;
import com.kakao.fotolab.corinne.filters.OldTimeFilter;
import com.kakao.fotolab.corinne.filters.OverlayFilter;
import com.kakao.fotolab.corinne.filters.RGB3DFilter;
import com.kakao.fotolab.corinne.filters.SaturationFilter;
import com.kakao.fotolab.corinne.filters.ScreenBlendFilter;
import com.kakao.fotolab.corinne.filters.SimpleLookupFilter;
import com.kakao.fotolab.corinne.filters.SketchFilter;
import com.kakao.fotolab.corinne.filters.StretchFilter;
import com.kakao.fotolab.corinne.filters.UnsharpFilter;
import com.kakao.fotolab.corinne.filters.VignetteColorburnFilter;
import com.kakao.fotolab.corinne.filters.VignetteFilter;
import com.kakao.fotolab.corinne.filters.VignetteMultiplyFilter;
import com.kakao.fotolab.corinne.filters.VignetteOverlayFilter;
import com.kakao.fotolab.corinne.filters.VignetteSoftlightFilter;
import com.kakao.fotolab.corinne.filters.basic.Lightness;
import com.kakao.fotolab.corinne.filters.blend.SoftLight;
import com.kakao.fotolab.corinne.gl.GLContext;
import com.kakao.fotolab.corinne.gl.GLTexture;

import java.util.Map;

public class FilterFactory implements AdjustmentFactory<GLTexture> {

	/**
	 * Passed to every filter built here; each takes its program manager and texture pool from it.
	 */
	private final GLContext mContext;

	public FilterFactory(GLContext context) {
		mContext = context;
	}

	@Override
	public Filter create(FilterInfoNode param) {
		Filter ret = create(param.name);
		// Data that is not a Map, including null, leaves the filter's parameters unset here.
		if (ret != null && param.data instanceof Map) {
			// The raw cast assumes String keys; a map with other key types fails with
			// ClassCastException in the loop below.
			Map<String, Object> data = (Map)param.data;
			// A "curve" node with two data entries yields a CurveFilter and two updateParameter
			// calls, in the map's iteration order.
			for (String key : data.keySet()) {
				ret.updateParameter(key, data.get(key));
			}
		}
		return ret;
	}

	/**
	 * Never returns null: an unknown name throws, and a null name fails on equals.
	 */
	public Filter create(String filterName) {
		Filter ret = null;
		if (filterName.equals("basic")) {
			ret = new BasicFilter(mContext);
		} else if (filterName.equals("alphablend")) {
			ret = new AlphaBlendFilter(mContext);
		} else if (filterName.equals("cartoon2")) {
			ret = new Cartoon2Filter(mContext);
		} else if (filterName.equals("cartoon")) {
			ret = new CartoonFilter(mContext);
		} else if (filterName.equals("curve")) {
			ret = new CurveFilter(mContext);
		} else if (filterName.equals("grid")) {
			ret = new GridFilter(mContext);
		} else if (filterName.equals("loko")) {
			ret = new LokoFilter(mContext);
		} else if (filterName.equals("lookup")) {
			ret = new LookupFilter(mContext);
		} else if (filterName.equals("simplelookup")) {
			ret = new SimpleLookupFilter(mContext);
		} else if (filterName.equals("OES")) {
			ret = new OESFilter(mContext);
		} else if (filterName.equals("oldTime")) {
			ret = new OldTimeFilter(mContext);
		} else if (filterName.equals("overlay")) {
			ret = new OverlayFilter(mContext);
		} else if (filterName.equals("rgb3d")) {
			ret = new RGB3DFilter(mContext);
		} else if (filterName.equals("sketch")) {
			ret = new SketchFilter(mContext);
		} else if (filterName.equals("unsharp")) {
			ret = new UnsharpFilter(mContext);
		} else if (filterName.equals("vignette_colorburn")) {
			ret = new VignetteColorburnFilter(mContext);
		} else if (filterName.equals("vignette")) {
			ret = new VignetteFilter(mContext);
		} else if (filterName.equals("vignette_multiply")) {
			ret = new VignetteMultiplyFilter(mContext);
		} else if (filterName.equals("vignette_overlay")) {
			ret = new VignetteOverlayFilter(mContext);
		} else if (filterName.equals("vignette_softlight")) {
			ret = new VignetteSoftlightFilter(mContext);
		} else if (filterName.equals("lightenblend")) {
			ret = new LightenBlendFilter(mContext);
		} else if (filterName.equals("screenblend")) {
			ret = new ScreenBlendFilter(mContext);
		} else if (filterName.equals("softlight")) {
			ret = new SoftLight(mContext);
		} else if (filterName.equals("saturation")) {
			ret = new SaturationFilter(mContext);
		} else if (filterName.equals("brightness")) {
			ret = new BrightnessFilter(mContext);
		} else if (filterName.equals("contrast")) {
			ret = new ContrastFilter(mContext);
		} else if (filterName.equals("stretch")) {
			ret = new StretchFilter(mContext);
		} else if (filterName.equals("lightness")) {
			ret = new Lightness(mContext);
		} else {
			// The message carries the unknown name, e.g. no module "blur".
			throw new RuntimeException("no module \"" + filterName + "\"");
		}

		return ret;
	}
}
