/*
 * Stand-in for the Realm Java SDK (not loadable on the JVM): a list of model objects. A stored
 * object keeps the same list instance for its life, and the store refills it in place, so holders
 * of the list see later writes.
 */
package io.realm;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmList<E extends RealmModel> extends AbstractList<E> {
    private volatile CopyOnWriteArrayList<E> mItems = new CopyOnWriteArrayList<>();
    private volatile boolean mValid = true;

    public RealmList() {
    }

    @Override
    public E get(int location) {
        return mItems.get(location);
    }

    @Override
    public int size() {
        return mItems.size();
    }

    @Override
    public void add(int location, E object) {
        mItems.add(location, object);
    }

    @Override
    public boolean addAll(Collection<? extends E> collection) {
        return mItems.addAll(collection);
    }

    @Override
    public void clear() {
        mItems.clear();
    }

    @Override
    public Iterator<E> iterator() {
        return mItems.iterator();
    }

    /**
     * False once the stored object owning this list was deleted; a list of no stored object is
     * valid.
     */
    public boolean isValid() {
        return mValid;
    }

    @SuppressWarnings("unchecked")
    void replace(List<?> items) {
        mItems = new CopyOnWriteArrayList<>((List<E>) items);
        mValid = true;
    }

    void removeSame(Object object) {
        mItems.removeIf(item -> item == object);
    }

    void invalidate() {
        mValid = false;
    }
}
