/*
 * Stand-in for the Realm Java SDK (not loadable on the JVM): the in-memory store behind one
 * configuration, shared by every Realm instance of it in this process. Per model class it keeps
 * the stored objects by primary key; a stored object's persisted fields are its non-static,
 * non-transient fields without @Ignore.
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

final class RealmStore {
    /** Stores by configuration path. */
    private static final Map<String, RealmStore> sStores = new HashMap<>();
    /** The store each stored object was created by. */
    private static final Map<Object, RealmStore> sOwners = new IdentityHashMap<>();
    private static final Map<Class<?>, List<Field>> sFields = new ConcurrentHashMap<>();

    private final Map<Class<?>, LinkedHashMap<Object, RealmModel>> mTables = new HashMap<>();
    private final ReentrantLock mWriteLock = new ReentrantLock();
    /** Results with change listeners, in the order they were added. */
    private final List<RealmResults<?>> mListened = new ArrayList<>();

    // What the transaction in progress started from, for rollback.
    private Map<Class<?>, LinkedHashMap<Object, RealmModel>> mSavedTables;
    private Map<Object, Object[]> mSavedFields;
    private Map<RealmList<?>, List<?>> mSavedLists;

    private RealmStore() {
    }

    static Realm open(RealmConfiguration configuration) {
        synchronized (sStores) {
            RealmStore store = sStores.get(configuration.path);
            if (store != null) {
                return new Realm(store);
            }
            store = new RealmStore();
            sStores.put(configuration.path, store);
            Realm realm = new Realm(store);
            if (configuration.initialData != null) {
                realm.beginTransaction();
                try {
                    configuration.initialData.execute(realm);
                    realm.commitTransaction();
                } catch (RuntimeException | Error e) {
                    realm.close();
                    sStores.remove(configuration.path);
                    throw e;
                }
            }
            return realm;
        }
    }

    /**
     * Unlike Realm, which delivers change notifications on the looper thread of the Realm instance
     * the results belong to, this stub always posts them to the main looper, whichever thread
     * opened the Realm.
     */
    static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static boolean isValid(Object object) {
        RealmStore owner = owner(object);
        return owner == null || owner.contains(object);
    }

    static void deleteFromRealm(RealmModel object) {
        RealmStore owner = owner(object);
        if (owner == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed");
        }
        owner.delete(object);
    }

    private static RealmStore owner(Object object) {
        synchronized (sOwners) {
            return sOwners.get(object);
        }
    }

    /**
     * The value of the named persisted field.
     */
    static Object read(Object object, String fieldName) {
        for (Field field : fields(object.getClass())) {
            if (field.getName().equals(fieldName)) {
                return get(field, object);
            }
        }
        throw new IllegalArgumentException("No field '" + fieldName + "' in " + object.getClass().getSimpleName());
    }

    // region transactions

    void begin() {
        mWriteLock.lock();
        synchronized (this) {
            mSavedTables = new HashMap<>();
            mSavedFields = new IdentityHashMap<>();
            mSavedLists = new IdentityHashMap<>();
            for (Map.Entry<Class<?>, LinkedHashMap<Object, RealmModel>> table : mTables.entrySet()) {
                mSavedTables.put(table.getKey(), new LinkedHashMap<>(table.getValue()));
                for (RealmModel object : table.getValue().values()) {
                    List<Field> fields = fields(object.getClass());
                    Object[] values = new Object[fields.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = get(fields.get(i), object);
                        if (values[i] instanceof RealmList) {
                            mSavedLists.put((RealmList<?>) values[i], new ArrayList<>((RealmList<?>) values[i]));
                        }
                    }
                    mSavedFields.put(object, values);
                }
            }
        }
    }

    void commit() {
        synchronized (this) {
            mSavedTables = null;
            mSavedFields = null;
            mSavedLists = null;
        }
        mWriteLock.unlock();
        // Only results listened to at the time of the commit hear of it.
        List<RealmResults<?>> listened;
        synchronized (this) {
            listened = new ArrayList<>(mListened);
        }
        postToMain(() -> {
            for (RealmResults<?> results : listened) {
                results.deliver();
            }
        });
    }

    void rollback() {
        synchronized (this) {
            mTables.clear();
            mTables.putAll(mSavedTables);
            for (Map.Entry<Object, Object[]> saved : mSavedFields.entrySet()) {
                List<Field> fields = fields(saved.getKey().getClass());
                for (int i = 0; i < fields.size(); i++) {
                    set(fields.get(i), saved.getKey(), saved.getValue()[i]);
                }
            }
            for (Map.Entry<RealmList<?>, List<?>> saved : mSavedLists.entrySet()) {
                saved.getKey().replace(saved.getValue());
            }
            mSavedTables = null;
            mSavedFields = null;
            mSavedLists = null;
        }
        mWriteLock.unlock();
    }

    // endregion

    // region listeners

    synchronized void listen(RealmResults<?> results) {
        for (RealmResults<?> listened : mListened) {
            if (listened == results) {
                return;
            }
        }
        mListened.add(results);
    }

    synchronized void unlisten(Realm realm) {
        mListened.removeIf(results -> results.realm == realm);
    }

    // endregion

    // region objects

    @SuppressWarnings("unchecked")
    synchronized <E extends RealmModel> List<E> all(Class<E> clazz) {
        return new ArrayList<>((Collection<E>) table(clazz).values());
    }

    synchronized boolean contains(Object object) {
        return table(object.getClass()).get(primaryKey(object)) == object;
    }

    /**
     * Returns the stored object for the given one: the object itself when it is stored here,
     * otherwise a stored object with its field values (objects in its lists are put likewise).
     */
    @SuppressWarnings("unchecked")
    synchronized <E extends RealmModel> E put(E object, boolean update) {
        checkInTransaction();
        if (owner(object) == this) {
            return object;
        }
        Object key = primaryKey(object);
        LinkedHashMap<Object, RealmModel> table = table(object.getClass());
        E stored = (E) table.get(key);
        if (stored == null) {
            stored = (E) newInstance(object.getClass());
            own(stored);
            table.put(key, stored);
        } else if (!update) {
            throw new IllegalArgumentException("Primary key value already exists: " + key);
        }
        for (Field field : fields(object.getClass())) {
            Object value = get(field, object);
            if (RealmList.class.isAssignableFrom(field.getType())) {
                List<RealmModel> items = new ArrayList<>();
                if (value != null) {
                    for (Object item : (RealmList<?>) value) {
                        items.add(put((RealmModel) item, update));
                    }
                }
                RealmList<?> list = (RealmList<?>) get(field, stored);
                if (list == null) {
                    list = new RealmList<>();
                    set(field, stored, list);
                }
                list.replace(items);
            } else if (value instanceof RealmModel) {
                set(field, stored, put((RealmModel) value, update));
            } else {
                set(field, stored, value);
            }
        }
        return stored;
    }

    synchronized <E extends RealmModel> E create(Class<E> clazz, Object primaryKeyValue) {
        checkInTransaction();
        LinkedHashMap<Object, RealmModel> table = table(clazz);
        if (table.containsKey(primaryKeyValue)) {
            throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
        }
        E object = newInstance(clazz);
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                set(field, object, primaryKeyValue);
            } else if (RealmList.class.isAssignableFrom(field.getType()) && get(field, object) == null) {
                set(field, object, new RealmList<>());
            }
        }
        own(object);
        table.put(primaryKeyValue, object);
        return object;
    }

    synchronized void delete(RealmModel object) {
        checkInTransaction();
        if (!contains(object)) {
            return;
        }
        table(object.getClass()).remove(primaryKey(object));
        for (Field field : fields(object.getClass())) {
            if (RealmList.class.isAssignableFrom(field.getType())) {
                ((RealmList<?>) get(field, object)).invalidate();
            }
        }
        // A deleted object leaves every list that held it.
        for (LinkedHashMap<Object, RealmModel> table : mTables.values()) {
            for (RealmModel holder : table.values()) {
                for (Field field : fields(holder.getClass())) {
                    if (RealmList.class.isAssignableFrom(field.getType())) {
                        ((RealmList<?>) get(field, holder)).removeSame(object);
                    }
                }
            }
        }
    }

    private void checkInTransaction() {
        if (!mWriteLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
        }
    }

    private LinkedHashMap<Object, RealmModel> table(Class<?> clazz) {
        return mTables.computeIfAbsent(clazz, c -> new LinkedHashMap<>());
    }

    private void own(Object object) {
        synchronized (sOwners) {
            sOwners.put(object, this);
        }
    }

    // endregion

    // region reflection

    private static List<Field> fields(Class<?> clazz) {
        return sFields.computeIfAbsent(clazz, c -> {
            List<Field> fields = new ArrayList<>();
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                for (Field field : k.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
                            || field.isSynthetic() || field.isAnnotationPresent(Ignore.class)) {
                        continue;
                    }
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            return fields;
        });
    }

    private static Object primaryKey(Object object) {
        for (Field field : fields(object.getClass())) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return get(field, object);
            }
        }
        // Unlike Realm, where a model class needs no primary key, this stub keys every table by
        // one, so storing, checking or deleting an object of a class without a @PrimaryKey field
        // throws here.
        throw new IllegalArgumentException(object.getClass().getSimpleName() + " has no @PrimaryKey field");
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getSimpleName(), e);
        }
    }

    private static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // endregion
}
