/*
 * Stand-in for the Realm Java SDK (not loadable on the JVM): the objects a query found. The
 * contents are those of the query's last run; with change listeners added, the query runs again
 * on the main looper after each commit and the listeners are then called.
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmResults<E extends RealmModel> extends AbstractList<E> {
    final Realm realm;
    private final RealmQuery<E> mQuery;
    private final String mSortFieldName;
    private volatile List<E> mRows;
    private final List<RealmChangeListener<RealmResults<E>>> mListeners = new CopyOnWriteArrayList<>();

    RealmResults(RealmQuery<E> query, String sortFieldName, boolean run) {
        realm = query.realm;
        mQuery = query;
        mSortFieldName = sortFieldName;
        mRows = run ? query.find(sortFieldName) : Collections.<E>emptyList();
    }

    @Override
    public E get(int location) {
        return mRows.get(location);
    }

    @Override
    public int size() {
        return mRows.size();
    }

    /**
     * False once the Realm instance they came from is closed.
     */
    public boolean isValid() {
        return !realm.isClosed();
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(realm, mQuery.clazz, new ArrayList<>(mRows));
    }

    public E first() {
        return get(0);
    }

    /**
     * Needs a write transaction. Returns false when there was nothing to delete.
     */
    public boolean deleteAllFromRealm() {
        List<E> rows = mRows;
        for (E object : rows) {
            realm.store.delete(object);
        }
        mRows = Collections.emptyList();
        return !rows.isEmpty();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        mListeners.add(listener);
        realm.store.listen(this);
    }

    /**
     * Runs on the main looper: runs the query again and calls the listeners, unless the Realm
     * instance has been closed meanwhile.
     */
    void deliver() {
        if (realm.isClosed()) {
            return;
        }
        mRows = mQuery.find(mSortFieldName);
        for (RealmChangeListener<RealmResults<E>> listener : mListeners) {
            listener.onChange(this);
        }
    }
}
