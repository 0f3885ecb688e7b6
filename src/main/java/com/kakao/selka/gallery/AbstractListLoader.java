package com.kakao.selka.gallery;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Loads a list in the background through query() and sorts it with the subclass's compare. The
 * last result is kept, so a restarted (not reset) loader delivers it again without re-querying.
 */
public abstract class AbstractListLoader<T> extends AsyncTaskLoader<List<T>> implements Comparator<T> {
    private List<T> mData;

    public AbstractListLoader(Context context) {
        super(context);
    }

    /**
     * Runs on the loader's background thread.
     */
    protected abstract List<T> query();

    @Override
    public List<T> loadInBackground() {
        List<T> data = query();
        if (data != null) {
            Collections.sort(data, this);
        }
        return data;
    }

    @Override
    public void deliverResult(List<T> data) {
        // A result that arrives after reset is dropped.
        if (isReset()) {
            return;
        }
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mData = null;
    }
}
