/*
 * Hands out RGBA textures by size and keeps the ones given back for reuse, grouped under a key
 * computed from width and height. get() takes a stored texture of that size or creates one and
 * records it as in use; release() moves it back to the available list. destroy() deletes every
 * texture in both groups, including those callers still hold, and empties the pool.
 */
package com.kakao.fotolab.corinne.gl;

import android.util.SparseArray;

import com.kakao.fotolab.corinne.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for managing and reusing GLTexture
 */
public class GLTexturePool {
    /**
     * Textures ready for reuse, listed under the key derived from their width and height.
     */
    protected final SparseArray<List<GLTexture>> mAvailables = new SparseArray<List<GLTexture>>();
    protected final SparseArray<List<GLTexture>> mInUses = new SparseArray<List<GLTexture>>();

    public GLTexture get(int w, int h){
        int key = Utils.paring(w, h);
        List<GLTexture> availables = mAvailables.get(key);
        // Both lists for a key are created together, which lets release() add to mAvailables
        // directly whenever mInUses has a list for that key.
        if(availables == null){
            availables = new ArrayList<GLTexture>();
            mAvailables.put(key, availables);
            mInUses.put(key, new ArrayList<GLTexture>());
        }

        GLTexture texture;
        if (availables.size() == 0){
            texture = GLTexture.create(w, h);
        } else{
            // A reused texture keeps whatever pixels its previous user left in it.
            texture = availables.remove(0);
        }

        mInUses.get(key).add(texture);
        return texture;
    }

    public void release(GLTexture texture){
        int key = Utils.paring(texture.getWidth(), texture.getHeight());

        List<GLTexture> list = mInUses.get(key);
        // remove() returns false for a texture this pool never handed out or one already released,
        // so such calls change nothing.
        if(list != null && list.remove(texture)){
            mAvailables.get(key).add(texture);
        }
    }

    /**
     * Textures still in use are deleted as well, so their names become 0 in the callers' hands.
     */
    public void destroy(){
        for(int i = 0, len = mAvailables.size(); i < len; i++){
            for (GLTexture texture : mAvailables.valueAt(i)){
                texture.delete();
            }
        }

        for(int i = 0, len = mInUses.size(); i < len; i++){
            List<GLTexture> textures = mInUses.valueAt(i);
            for(GLTexture texture : textures){
                texture.delete();
            }
        }

        mAvailables.clear();
        mInUses.clear();
    }
}
