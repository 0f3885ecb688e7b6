/*
 * Keeps one process-wide registry that maps filter names to vertex/fragment shader sources and
 * image names to bitmap locations, and loads them on request. initialize must run before
 * getInstance; it creates the instance once and registers the built-in raw-resource shaders and
 * lookup images, and later calls, including their asset path, are ignored. A shader module is
 * stored as two keys into a shared shader map, each entry tagged with where its content lives, and
 * content is read again on every get rather than cached. getAssetImage is a separate path that
 * prefixes the asset directory and skips the registry.
 */
package com.kakao.fotolab.corinne;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.RawRes;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.kakao.fotolab.corinne.utils.Utils;

import java.io.File;
import java.util.HashMap;

public class FilterAssetManager {

    /**
     * Where a registered entry's content lives; getShaderSource and getImage switch on it to pick
     * a loader.
     */
    private enum Type {
        FILE,
        ASSET,
        RAW_RES,
        TEXT
    }

    private final Context mContext;
    /**
     * Module name to its two shader-map keys, vertex key at index 0 and fragment key at index 1;
     * all three shader getters rely on that order.
     */
    private final HashMap<String, String[]> mModules;
    /**
     * Shader key to (type, value); for RAW_RES the value is the name from getResourceName, not the
     * id, and getResIdFromName turns it back into an id.
     */
    private final HashMap<String, Pair<Type, String>> mShaders;
    /**
     * Image name to (type, value), where value is a resource name, an asset-relative path or a
     * file path depending on the type.
     */
    private final HashMap<String, Pair<Type, String>> mImages;

    /**
     * Set by the first initialize and never cleared, so a later initialize with another context or
     * path has no effect.
     */
    private static FilterAssetManager mInstance;

    private final String VS_KEY_POSTFIX = "_vs";
    private final String FS_KEY_POSTFIX = "_fs";

    FilterAssetManager(Context ctx) {
        this.mContext = ctx;
        this.mModules = new HashMap<String, String[]>();
        this.mShaders = new HashMap<String, Pair<Type, String>>();
        this.mImages = new HashMap<String, Pair<Type, String>>();
        this.mAssetPath = "";
        // The built-ins are registered here, so getShader("basic") works as soon as the instance
        // exists.
        this.initializeFilterShader();
        this.initializeImage();
    }

    public static FilterAssetManager getInstance() {
        // Fails when initialize has not run, since no Context is available to build an instance.
        if (mInstance == null) {
            throw new IllegalStateException();
        }
        return mInstance;
    }

    public static void initialize(Context ctx) {
        FilterAssetManager.initialize(ctx, "");
    }

    public static void initialize(Context ctx, String asset_path) {
        if (mInstance == null) {
            mInstance = new FilterAssetManager(ctx);
            mInstance.setAssetPath(asset_path);
        }
    }

    /**
     * Every built-in module shares the same vertex shader resource and differs only in its
     * fragment shader.
     */
    private void initializeFilterShader() {
        this.putShader("alphablend", R.raw.cor_basic_vs, R.raw.cor_alphablend_fs);
        this.putShader("basic", R.raw.cor_basic_vs, R.raw.cor_basic_fs);
        this.putShader("cartoon2", R.raw.cor_basic_vs, R.raw.cor_cartoon2_fs);
        this.putShader("cartoon", R.raw.cor_basic_vs, R.raw.cor_cartoon_fs);
        this.putShader("curve", R.raw.cor_basic_vs, R.raw.cor_curve_fs);
        this.putShader("grid", R.raw.cor_basic_vs, R.raw.cor_grid_fs);
        this.putShader("loko", R.raw.cor_basic_vs, R.raw.cor_loko_fs);
        this.putShader("lookup", R.raw.cor_basic_vs, R.raw.cor_lookup_fs);
        this.putShader("OES", R.raw.cor_basic_vs, R.raw.cor_oes_fs);
        this.putShader("oldTime", R.raw.cor_basic_vs, R.raw.cor_oldtime_fs);
        this.putShader("overlay", R.raw.cor_basic_vs, R.raw.cor_overlay_fs);
        this.putShader("rgb3d", R.raw.cor_basic_vs, R.raw.cor_rgb3d_fs);
        this.putShader("sketch", R.raw.cor_basic_vs, R.raw.cor_sketch_fs);
        this.putShader("unsharp", R.raw.cor_basic_vs, R.raw.cor_unsharp_fs);
        this.putShader("vignette_colorburn", R.raw.cor_basic_vs, R.raw.cor_vignette_colorburn_fs);
        this.putShader("vignette", R.raw.cor_basic_vs, R.raw.cor_vignette_fs);
        this.putShader("vignette_multiply", R.raw.cor_basic_vs, R.raw.cor_vignette_multiply_fs);
        this.putShader("vignette_overlay", R.raw.cor_basic_vs, R.raw.cor_vignette_overlay_fs);
        this.putShader("vignette_softlight", R.raw.cor_basic_vs, R.raw.cor_vignette_softlight_fs);
        this.putShader("brightness", R.raw.cor_basic_vs, R.raw.cor_brightness_fs);
        this.putShader("contrast", R.raw.cor_basic_vs, R.raw.cor_contrast_fs);
        this.putShader("simplelookup", R.raw.cor_basic_vs, R.raw.cor_simplelookup_fs);
        this.putShader("lightenblend", R.raw.cor_basic_vs, R.raw.cor_lightenblend_fs);
        this.putShader("screenblend", R.raw.cor_basic_vs, R.raw.cor_screenblend_fs);
        this.putShader("saturation", R.raw.cor_basic_vs, R.raw.cor_saturation_fs);
        this.putShader("softlight", R.raw.cor_basic_vs, R.raw.cor_softlight_fs);
        this.putShader("lightness", R.raw.cor_basic_vs, R.raw.cor_lightness_fs);
        this.putShader("stretch", R.raw.cor_basic_vs, R.raw.cor_stretch_fs);
    }

    private void initializeImage() {
        this.putImage("res_sketch_curve_lookup", R.raw.cor_sketch_curves);
        this.putImage("res_contrast_lookup", R.raw.cor_contrast_lookup);
        this.putImage("res_loko_lookup", R.raw.cor_loko_lookup);
        this.putImage("res_oldtime_random256", R.raw.cor_oldtime_random256);
    }

    public void putShader(String name, @RawRes int vs_name, @RawRes int fs_name) {
        // Keys come from the suffixes, e.g. "lookup" gives "lookup_vs" and "lookup_fs";
        // registering a name again overwrites both entries and the module.
        String[] keys = {name + VS_KEY_POSTFIX, name + FS_KEY_POSTFIX};
        // getResourceName throws if the id does not exist, so a bad id fails here at registration
        // rather than at load time.
        String vs_value = mContext.getResources().getResourceName(vs_name);
        String fs_value = mContext.getResources().getResourceName(fs_name);
        mShaders.put(keys[0], new Pair<Type, String>(Type.RAW_RES, vs_value));
        mShaders.put(keys[1], new Pair<Type, String>(Type.RAW_RES, fs_value));
        mModules.put(name, keys);
    }

    public void putShader(String name, String vs_source, String fs_source) {
        // A null or empty source on either side throws before anything is stored, so a module
        // never gets only one half.
        if (TextUtils.isEmpty(vs_source) || TextUtils.isEmpty(fs_source)) {
            throw new IllegalArgumentException();
        }
        String[] keys = {name + VS_KEY_POSTFIX, name + FS_KEY_POSTFIX};
        mShaders.put(keys[0], new Pair<Type, String>(Type.TEXT, vs_source));
        mShaders.put(keys[1], new Pair<Type, String>(Type.TEXT, fs_source));
        mModules.put(name, keys);
    }

    public String[] getShader(String name) {
        String[] ss;
        // An unknown name gives null; a known one returns {vertex, fragment}, reading raw
        // resources anew on each call.
        String[] keys = mModules.get(name);
        if (keys == null) {
            ss = null;
        } else {
            Pair<Type, String> pair = mShaders.get(keys[0]);
            Pair<Type, String> pfs = mShaders.get(keys[1]);
            String vs = getShaderSource(pair.first, pair.second);
            String fs = getShaderSource(pfs.first, pfs.second);
            ss = new String[] {vs, fs};
        }
        return ss;
    }

    public String getVertexShader(String name) {
        String s;
        String[] keys = mModules.get(name);
        if (keys == null) {
            s = null;
        } else {
            Pair<Type, String> pair = mShaders.get(keys[0]);
            s = getShaderSource(pair.first, pair.second);
        }
        return s;
    }

    public String getFragmentShader(String name) {
        String s;
        String[] keys = mModules.get(name);
        if (keys == null) {
            s = null;
        } else {
            Pair<Type, String> pair = mShaders.get(keys[1]);
            s = getShaderSource(pair.first, pair.second);
        }
        return s;
    }

    public void putImage(String name, @RawRes int res_id) {
        String res_name = mContext.getResources().getResourceName(res_id);
        mImages.put(name, new Pair<Type, String>(Type.RAW_RES, res_name));
    }

    public void putImage(String name, String path) {
        if (path.startsWith("assets://")) {
            String _path = path.substring("assets://".length());
            mImages.put(name, new Pair<Type, String>(Type.ASSET, _path));
        } else if (path.startsWith("file://")) {
            String _path = path.substring("file://".length());
            mImages.put(name, new Pair<Type, String>(Type.FILE, _path));
        } else {
            mImages.put(name, new Pair<Type, String>(Type.FILE, path));
        }
    }

    public Bitmap getImage(String name) {
        Bitmap bitmap;
        // Unknown names give null, and a TEXT entry reaches the default branch and gives null too;
        // each call decodes a new Bitmap.
        Pair<Type, String> pair = mImages.get(name);
        if (pair == null) {
            bitmap = null;
        } else {
            switch (pair.first) {
                case FILE:
                    bitmap = Utils.loadBitmap(mContext, pair.second);
                    break;
                case ASSET:
                    bitmap = Utils.loadBitmapFromAsset(mContext, pair.second);
                    break;
                case RAW_RES:
                    int res_id = getResIdFromName(pair.second);
                    bitmap = Utils.loadBitmapFromRawResource(mContext, res_id);
                    break;
                default:
                    bitmap = null;
            }
        }
        return bitmap;
    }

    private String mAssetPath = "";

    public void setAssetPath(String asset_path) {
        // Normalises the directory for plain prefixing: null or "" stays "", "filters" gets
        // File.separator appended, and a path already ending in it is kept.
        if (TextUtils.isEmpty(asset_path)) {
            asset_path = "";
        } else if (!File.separator.equals(asset_path.substring(asset_path.length() - 1))) {
            asset_path = asset_path + File.separator;
        }
        mAssetPath = asset_path;
    }

    public Bitmap getAssetImage(String name) {
        // Simple concatenation: with asset path "filters/" and name "a.png" this loads the asset
        // "filters/a.png".
        return Utils.loadBitmapFromAsset(mContext, mAssetPath + name);
    }

    /**
     * Only RAW_RES values are resolved and read as text; TEXT and any other type return the stored
     * string unchanged.
     */
    private String getShaderSource(Type type, String value) {
        switch (type) {
            case RAW_RES:
                int res_id = getResIdFromName(value);
                value = Utils.readTextFileFromRawResource(mContext, res_id);
            default:
                break;
        }
        return value;
    }

    private int getResIdFromName(String name) {
        // Splits a name of the form package:type/entry on ':' and '/', e.g. "app:raw/cor_basic_vs"
        // gives ["app", "raw", "cor_basic_vs"], then looks the id up as entry, type, package;
        // getIdentifier returns 0 when nothing matches.
        String[] comp = name.split("[\\:\\/]");
        return mContext.getResources().getIdentifier(comp[2], comp[1], comp[0]);
    }
}
