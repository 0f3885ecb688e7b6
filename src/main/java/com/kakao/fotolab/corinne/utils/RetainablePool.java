/*
 * Keeps, per key, a list of idle objects and a list of handed-out ones; get moves or creates an
 * object into the in-use list and release moves it back. The factory must be set before either
 * call, since get may create through it and release always asks it for the object's key.
 */
package com.kakao.fotolab.corinne.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RetainablePool<T, M> {

    public interface PooledObjectFactory<T, M> {
        public T create(M obj);
        public M key(T obj);
    }

    private PooledObjectFactory<T, M> mFactory;

    protected final Map<M, ArrayList<T>> mAvailables = new HashMap<>();
    protected final Map<M, ArrayList<T>> mInUses = new HashMap<>();

    public RetainablePool() {

    }

    public void setFactory(PooledObjectFactory<T, M> factory) {
        this.mFactory = factory;
    }

    public T get(M key) {
        ArrayList<T> available = mAvailables.get(key);
        if (available == null) {
            available = new ArrayList<>();
            mAvailables.put(key, available);
            mInUses.put(key, new ArrayList<T>());
        }

        T result;
        if (available.size() == 0) {
            result = mFactory.create(key);
        } else {
            // Reuses the oldest idle object first.
            result = available.remove(0);
        }

        mInUses.get(key).add(result);
        return result;
    }

    public void release(T item) {
        M key = mFactory.key(item);
        List<T> inUse = mInUses.get(key);

        // Items not in use under their key, including ones released twice, are ignored.
        if (inUse != null && inUse.remove(item)) {
            mAvailables.get(key).add(item);
        }
    }

    public ArrayList<T> availables(M key) {
        return mAvailables.get(key);
    }

    public ArrayList<T> inUses(M key) {
        return mInUses.get(key);
    }
}
