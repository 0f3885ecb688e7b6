/*
 * Stand-in for the Realm Java SDK (not loadable on the JVM): a handle on the in-memory store of
 * the default configuration. The store holds the app's model objects themselves, keyed by their
 * @PrimaryKey per class; objects returned from queries are the stored ones, so setters called on
 * them inside a transaction are the writes.
 */
package io.realm;

import android.content.Context;

public class Realm {
    static Context sApplicationContext;
    private static RealmConfiguration sDefaultConfiguration;

    final RealmStore store;
    private boolean mInTransaction;
    private volatile boolean mClosed;

    public interface Transaction {
        void execute(Realm realm);
    }

    Realm(RealmStore store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        sApplicationContext = context.getApplicationContext();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        sDefaultConfiguration = configuration;
    }

    /**
     * Each call returns a new instance, to be closed by its caller. The first call for a new store
     * runs the configuration's initial data first; other threads asking meanwhile wait for it.
     */
    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = sDefaultConfiguration;
        if (configuration == null) {
            throw new IllegalStateException("Call Realm.init(Context) and Realm.setDefaultConfiguration() first");
        }
        return RealmStore.open(configuration);
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz, null);
    }

    /**
     * Stores a copy of the object (and of the objects its lists hold); the object itself stays
     * unmanaged. Fails when its primary key is stored already.
     */
    public void insert(RealmModel object) {
        store.put(object, false);
    }

    /**
     * Like insert, but an object already stored under the same primary key takes the given
     * object's field values in place.
     */
    public void insertOrUpdate(RealmModel object) {
        store.put(object, true);
    }

    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        return store.create(clazz, primaryKeyValue);
    }

    /**
     * Waits while another instance of the same store is in a write transaction.
     */
    public void beginTransaction() {
        store.begin();
        mInTransaction = true;
    }

    /**
     * Change listeners of open instances are then called on the main looper.
     */
    public void commitTransaction() {
        mInTransaction = false;
        store.commit();
    }

    /**
     * Restores the stored objects and their field values to what they were at beginTransaction.
     */
    public void cancelTransaction() {
        mInTransaction = false;
        store.rollback();
    }

    public boolean isInTransaction() {
        return mInTransaction;
    }

    /**
     * A write transaction still open is cancelled. Results of this instance become invalid and
     * their change listeners are no longer called.
     */
    public void close() {
        if (mInTransaction) {
            cancelTransaction();
        }
        mClosed = true;
        store.unlisten(this);
    }

    public boolean isClosed() {
        return mClosed;
    }
}
