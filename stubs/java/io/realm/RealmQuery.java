/*
 * Stand-in for the Realm Java SDK (not loadable on the JVM): conditions on a model class, read
 * from the named Java fields of the stored objects. Without a sort, results keep the order the
 * objects were first stored in.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmModel> {
    final Realm realm;
    final Class<E> clazz;
    /** The objects a query on results chooses from; null for all stored objects of the class. */
    private final List<E> mBase;
    private final List<Predicate<Object>> mConditions = new ArrayList<>();
    private boolean mNot;

    RealmQuery(Realm realm, Class<E> clazz, List<E> base) {
        this.realm = realm;
        this.clazz = clazz;
        mBase = base;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(object -> Objects.equals(RealmStore.read(object, fieldName), value));
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        List<String> list = Arrays.asList(values);
        return add(object -> list.contains(RealmStore.read(object, fieldName)));
    }

    /**
     * Negates the next condition.
     */
    public RealmQuery<E> not() {
        mNot = true;
        return this;
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        mConditions.add(mNot ? condition.negate() : condition);
        mNot = false;
        return this;
    }

    public E findFirst() {
        List<E> found = find(null);
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, null, true);
    }

    public RealmResults<E> findAllSorted(String fieldName) {
        return new RealmResults<>(this, fieldName, true);
    }

    /**
     * The results are empty until the query has run on the main looper; their change listeners
     * are then called.
     */
    public RealmResults<E> findAllSortedAsync(String fieldName) {
        RealmResults<E> results = new RealmResults<>(this, fieldName, false);
        RealmStore.postToMain(results::deliver);
        return results;
    }

    private boolean matches(E object) {
        for (Predicate<Object> condition : mConditions) {
            if (!condition.test(object)) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    List<E> find(String sortFieldName) {
        List<E> candidates = mBase != null ? mBase : realm.store.all(clazz);
        List<E> found = new ArrayList<>();
        for (E object : candidates) {
            // Results keep the objects they were read with; deleted ones are left out here.
            if (mBase != null && !realm.store.contains(object)) {
                continue;
            }
            if (matches(object)) {
                found.add(object);
            }
        }
        if (sortFieldName != null) {
            Comparator<Comparable> ascending = Comparator.nullsFirst(Comparator.naturalOrder());
            found.sort((a, b) -> ascending.compare((Comparable) RealmStore.read(a, sortFieldName),
                    (Comparable) RealmStore.read(b, sortFieldName)));
        }
        return found;
    }
}
